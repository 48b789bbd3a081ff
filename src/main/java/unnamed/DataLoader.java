package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

/**
 * Fills what AppSettings needs before it reads the configuration: the country list (from the
 * CountryTable tables) and the POI category tree kept in the record store since the last download.
 */
public final class DataLoader {
    private final CountryTable countryTable;

    /**
     * Takes the table from the caller instead of calling CountryTable.getInstance.
     */
    public DataLoader(CountryTable countryTable) {
        this.countryTable = countryTable;
    }

    /**
     * Fills MainMidlet.countries with one Token a country: key the code, label its English name.
     */
    public final void loadCountries() {
        Vector codes = this.countryTable.getCodes();
        // Cleared first, so calling this again does not add duplicate countries.
        MainMidlet.countries.removeAllElements();
        for (int i = 0; i < codes.size(); i++) {
            Token country = new Token((String) codes.elementAt(i));
            String name = this.countryTable.getCountryName(country.key);
            // Falls back to the code when the table has no English name.
            country.label = name != null ? name : country.key;
            MainMidlet.countries.addElement(country);
        }
    }

    /**
     * Reads the stored category tree ("_categorytree") into MainMidlet.categoryTree; nothing when
     * none was stored yet.
     */
    public final void loadCategoryTree() {
        try {
            CompressedDataInput input = RecordStoreManager.loadData("_categorytree");
            // A null result means no tree was stored; MainMidlet.categoryTree is then left as it
            // is.
            if (input != null) {
                // The handler fills the existing tree object in place rather than replacing it.
                SAXParserFactory.newInstance().newSAXParser().parse(input, new CategoryXmlHandler(MainMidlet.categoryTree));
            }
        } catch (Exception e) {
            // Any failure, parse errors included, is only logged and the method returns normally.
            System.out.println("No stored category tree: " + e.toString());
        }
    }
}
