/*
 * Runs a point-of-interest search on the midlet's POI form. It walks a tree of Snapshot categories
 * and, for each one, shows either a single category entry or one input item per category
 * attribute. collectFormValues reads those items back into RouteEntry objects in form order.
 * searchPois passes the non-empty entries and the query text to a RouteQuerier query centred on
 * currentPoi's location, with this object registered as the query's progress listener. onStart
 * then fills the result screen with sorted, wrapped POI descriptions; fields must line up
 * one-to-one with form items 1 onward, and pois and poiLinks are parallel lists read by the same
 * index.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;
import com.webraska.nav.midlet.ItemSelectionListener;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Of the Listener methods, only onStart does work here; onStop, onUpdate and onReset are empty.
 */
public final class PoiSearchScreen implements Listener {
    private MainMidlet mainMidlet;
    /**
     * One RouteEntry per input item appended by showFormFields, in form order, so entry i belongs
     * to form item i + 1.
     */
    private Vector fields;
    /**
     * The entries filled by the last collectFormValues call; these are the same objects held in
     * fields, not copies.
     */
    private Vector values;
    public Snapshot category;
    private UniqueNameVector lastAttributes;
    public String categoryName;
    /**
     * pois and poiLinks are recreated by each startSearch and handed to the query, which fills
     * them; entry i of one pairs with entry i of the other.
     */
    private Vector pois;
    private Vector poiLinks;
    /**
     * Static, so it is shared by every instance. openCategoryFromPoi reads its countryCode and
     * startSearch reads its location as the search centre.
     */
    public static PostalAddress currentPoi;
    /**
     * Starts empty and is replaced from the query field on each collectFormValues call.
     */
    private String queryText;

    public PoiSearchScreen(MainMidlet mainMidlet) {
        this.fields = new Vector();
        this.values = new Vector();
        this.queryText = "";
        this.mainMidlet = mainMidlet;
    }

    /**
     * Deleting from the last index down to 1 keeps the remaining indices valid and leaves item 0
     * in place; a form of size 4 loses items 3, 2, then 1. category must already be set. Children
     * take priority over attributes, and a leaf with neither just shows the bare form.
     */
    public final void refresh() {
        this.mainMidlet.getPoiForm().removeCommand(this.mainMidlet.getSelectCommand());
        if (this.mainMidlet.getPoiForm().size() > 1) {
            for (int i = this.mainMidlet.getPoiForm().size() - 1; i > 0; i--) {
                this.mainMidlet.getPoiForm().delete(i);
            }
        }
        if (!this.category.children.isEmpty()) {
            this.showCategoryItems();
        } else if (this.category.attributes.size() > 0) {
            this.showFormFields();
        } else {
            this.mainMidlet.getDisplay().setCurrent(this.mainMidlet.getPoiForm());
        }

    }

    /**
     * The selected row indexes the current category's children directly, because listPois appends
     * them in the same order.
     */
    public final void onCategorySelected() {
        this.category = (Snapshot) this.category.children.elementAt(((Screen) this.mainMidlet.getCategoryScreen()).selectedIndex);
        this.refresh();

    }

    public final void openCategoryFromPoi() {
        AppSettings.getInstance();
        CategoryList categoryList;
        // The country screen's selected row picks the category set from the app settings.
        PoiCategoryIndex poiCategoryIndex = (PoiCategoryIndex) (categoryList = AppSettings.getInstance().getCategories()).elementAt(((Screen) this.mainMidlet.getCountryScreen()).selectedIndex);
        if (currentPoi == null) {
            this.mainMidlet.getDisplay().setCurrent(new Alert((String) null, (String) MainMidlet.labels.get("MSG_ERR_POI_NO_CATEGORY_FOR_COUNTRY"), (Image) null, AlertType.INFO), this.mainMidlet.getPoiForm());
        } else {
            int index;
            // findCountry returns -1 when the POI's country has no categories in this set, which
            // shows the same alert as a missing POI and then returns to the POI form.
            if ((index = poiCategoryIndex.findCountry(currentPoi.countryCode)) == -1) {
                this.mainMidlet.getDisplay().setCurrent(new Alert((String) null, (String) MainMidlet.labels.get("MSG_ERR_POI_NO_CATEGORY_FOR_COUNTRY"), (Image) null, AlertType.INFO), this.mainMidlet.getPoiForm());
            } else {
                this.category = (Snapshot) poiCategoryIndex.elementAt(index);
                this.refresh();
            }
        }
    }

    /**
     * Uses the values gathered by the most recent collectFormValues call, so that call must come
     * first, or stale or empty values are sent.
     */
    public final void searchPois() {
        this.categoryName = this.category.label;
        this.startSearch(this.category, this.getFilledValues(), this.queryText);
    }

    /**
     * Rows are appended in children order, so row n maps back to children element n in
     * onCategorySelected.
     */
    public final void listPois() {
        this.mainMidlet.getCategoryScreen().clear();
        Vector children = this.category.children;
        for (int i = 0; i < children.size(); ++i) {
            Snapshot snapshot;
            // Prints each child's value and label to standard output for every listed row.
            System.out.println("Name :" + (snapshot = (Snapshot) children.elementAt(i)).value + "IconID" + snapshot.label);
            this.mainMidlet.getCategoryScreen().append(snapshot.value);
        }

        this.mainMidlet.getDisplay().setCurrent(this.mainMidlet.getCategoryScreen());
    }

    /**
     * Appearance mode 1 is Item.HYPERLINK. The item's command is forwarded to the midlet's
     * commandAction with the POI form as the source, so it is handled like the form's own Select
     * command.
     */
    private void showCategoryItems() {
        StringItem poiCategory;
        (poiCategory = new StringItem((String) null, (String) MainMidlet.labels.get("LBL_POI_CATEGORIES"), 1)).setDefaultCommand(this.mainMidlet.getSelectCommand());
        poiCategory.setItemCommandListener(new ItemCommandListener() {
            public final void commandAction(Command command, Item item) {
                PoiSearchScreen.getMidlet(PoiSearchScreen.this).commandAction(command, PoiSearchScreen.getMidlet(PoiSearchScreen.this).getPoiForm());
            }
        });
        this.mainMidlet.getPoiForm().append(poiCategory);
        // The form offers the item's Select as well: MicroEmulator never focuses a StringItem.
        this.mainMidlet.getPoiForm().addCommand(this.mainMidlet.getSelectCommand());
        this.mainMidlet.getDisplay().setCurrent(this.mainMidlet.getPoiForm());
    }

    /**
     * fields and values are reset even when no items are appended, so a form that already holds
     * extra items leaves fields empty and collectFormValues then reads nothing.
     */
    private void showFormFields() {
        this.fields = new Vector();
        this.values = new Vector();
        // Input items are appended when the form holds none but the name field: refresh removes
        // them before each category's form is built.
        if (this.mainMidlet.getPoiForm().size() == 1) {
            this.lastAttributes = this.category.attributes;

            for (int i = 0; i < this.lastAttributes.size(); ++i) {
                Attribute attribute;
                ValueType valueType = (attribute = (Attribute) this.lastAttributes.elementAt(i)).valueType;
                RouteEntry routeEntry;
                DateField dateField;
                // Attribute type names select the input item. An attribute whose type matches none
                // of the checks adds neither an item nor an entry, which keeps items and fields
                // aligned.
                if (valueType.typeName.compareTo(ValueType.BOOLEAN.typeName) == 0) {
                    // Choice type 2 is MULTIPLE; with a single element it works as a checkbox that
                    // collectFormValues reads with isSelected(0).
                    this.mainMidlet.getPoiForm().append(new ChoiceGroup("", 2, new String[]{attribute.value}, (Image[]) null));
                    routeEntry = new RouteEntry(((NamedPair) attribute).name, attribute.value, attribute.valueType, "");
                    this.fields.addElement(routeEntry);
                }

                if (valueType.typeName.compareTo(ValueType.DATE.typeName) == 0) {
                    (dateField = new DateField(attribute.value, 1)).setDate((Date) null);
                    this.mainMidlet.getPoiForm().append(dateField);
                    routeEntry = new RouteEntry(((NamedPair) attribute).name, attribute.value, attribute.valueType, "");
                    this.fields.addElement(routeEntry);
                }

                if (valueType.typeName.compareTo(ValueType.DATETIME.typeName) == 0) {
                    (dateField = new DateField(attribute.value, 3)).setDate((Date) null);
                    this.mainMidlet.getPoiForm().append(dateField);
                    routeEntry = new RouteEntry(((NamedPair) attribute).name, attribute.value, attribute.valueType, "");
                    this.fields.addElement(routeEntry);
                }

                if (valueType.typeName.compareTo(ValueType.ENUM.typeName) == 0) {
                    this.addOptionRow(attribute.value, attribute.options);
                    routeEntry = new RouteEntry(((NamedPair) attribute).name, attribute.value, attribute.valueType, "");
                    this.fields.addElement(routeEntry);
                }

                if (valueType.typeName.compareTo(ValueType.FLOAT.typeName) == 0) {
                    // Constraint 5 is DECIMAL with a 120-character limit; INTEGER attributes below
                    // get the same kind of field.
                    this.mainMidlet.getPoiForm().append(new TextField(attribute.value, "", 120, 5));
                    routeEntry = new RouteEntry(((NamedPair) attribute).name, attribute.value, attribute.valueType, "");
                    this.fields.addElement(routeEntry);
                }

                if (valueType.typeName.compareTo(ValueType.INTEGER.typeName) == 0) {
                    this.mainMidlet.getPoiForm().append(new TextField(attribute.value, "", 120, 5));
                    routeEntry = new RouteEntry(((NamedPair) attribute).name, attribute.value, attribute.valueType, "");
                    this.fields.addElement(routeEntry);
                }

                if (valueType.typeName.compareTo(ValueType.STRING.typeName) == 0) {
                    // Constraint 0 is ANY, for free text.
                    this.mainMidlet.getPoiForm().append(new TextField(attribute.value, "", 120, 0));
                    routeEntry = new RouteEntry(((NamedPair) attribute).name, attribute.value, attribute.valueType, "");
                    this.fields.addElement(routeEntry);
                }

                if (valueType.typeName.compareTo(ValueType.TIME.typeName) == 0) {
                    (dateField = new DateField(attribute.value, 2)).setDate((Date) null);
                    this.mainMidlet.getPoiForm().append(dateField);
                    routeEntry = new RouteEntry(((NamedPair) attribute).name, attribute.value, attribute.valueType, "");
                    this.fields.addElement(routeEntry);
                }

                if (valueType.typeName.compareTo(ValueType.UNKNOWN.typeName) == 0) {
                    this.mainMidlet.getPoiForm().append(new TextField(attribute.value, "", 120, 0));
                    routeEntry = new RouteEntry(((NamedPair) attribute).name, attribute.value, attribute.valueType, "");
                    this.fields.addElement(routeEntry);
                }
            }

        }
        this.mainMidlet.getDisplay().setCurrent(this.mainMidlet.getPoiForm());
    }

    /**
     * collectFormValues treats selection 0 of this group as no value and maps selection n to
     * getValue(n - 1).
     */
    private void addOptionRow(String label, PairVector options) {
        NamedChoiceGroup choiceGroup;
        (choiceGroup = new NamedChoiceGroup()).setLabel(label);
        choiceGroup.setChoices(options);
        this.mainMidlet.getPoiForm().append(choiceGroup);

    }

    /**
     * values is rebuilt from scratch on each call, and queryText is refreshed from the query
     * field.
     */
    public final void collectFormValues() {
        this.values.removeAllElements();

        int size = this.fields.size();
        this.queryText = this.mainMidlet.getQueryField().getString();

        // Form items are walked from position 1, one per entry in fields, skipping item 0: item
        // index goes with field index - 1.
        for (int index = 1;index < size + 1;index++) {
            Item item;
            // Example: with three fields, form items 1, 2 and 3 are read into entries 0, 1 and 2.
            if ((item = this.mainMidlet.getPoiForm().get(index)) instanceof TextField) {
                String fieldValue = ((TextField) item).getString();
                this.setFieldValue(index - 1, fieldValue);
            } else if (item instanceof NamedChoiceGroup) {
                NamedChoiceGroup namedChoiceGroup;
                String fieldValue;
                // the first choice means "no value"
                if ((namedChoiceGroup = (NamedChoiceGroup) item).getSelectedIndex() == 0) {
                    fieldValue = "";
                } else {
                    fieldValue = namedChoiceGroup.getValue(namedChoiceGroup.getSelectedIndex() - 1);
                }

                this.setFieldValue(index - 1, fieldValue);
            } else if (item instanceof ChoiceGroup) {
                boolean checked;
                ChoiceGroup choiceGroup;
                // A boolean always yields "1" or "0", never an empty string, so getFilledValues
                // always keeps it.
                if (checked = (choiceGroup = (ChoiceGroup) item).isSelected(0)) {
                    this.setFieldValue(index - 1, String.valueOf(1));
                } else {
                    this.setFieldValue(index - 1, String.valueOf(0));
                }
            } else if (item instanceof DateField) {
                // A date item whose entry type is none of TIME, DATE or DATETIME adds nothing to
                // values.
                this.storeDateValue(index - 1, (DateField) item);
            }
        }

    }

    /**
     * Writes the text into the entry's name2 and appends that same entry to values.
     */
    private void setFieldValue(int index, String value) {
        RouteEntry entry = (RouteEntry) this.fields.elementAt(index);
        entry.name2 = value;
        this.values.addElement(entry);
    }

    // Times are stored as minutes since midnight, dates as yyyy-mm-dd
    private void storeDateValue(int index, DateField field) {
        DateField dateField;
        ValueType type = ((RouteEntry) this.fields.elementAt(index)).type;
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        String value;
        if (type.typeName.compareTo(ValueType.TIME.typeName) == 0) {
            // A field with no date set has no value.
            if ((dateField = field).getDate() == null) {
                value = "";
            } else {
                try {
                    date.setTime(dateField.getDate().getTime());
                    calendar.setTime(date);
                    int minutes = calendar.get(11) * 60 + calendar.get(12);
                    value = String.valueOf(minutes);
                } catch (NullPointerException e) {
                    value = "";
                }
            }

            this.setFieldValue(index, value);
        }

        if (type.typeName.compareTo(ValueType.DATE.typeName) == 0) {
            if ((dateField = field).getDate() == null) {
                value = "";
            } else {
                try {
                    date.setTime(dateField.getDate().getTime());
                    calendar.setTime(date);
                    value = fourDigits(calendar.get(1)) + "-" + twoDigits(calendar.get(2) + 1) + "-" + twoDigits(calendar.get(5));
                } catch (NullPointerException e) {
                    value = "";
                }
            }

            this.setFieldValue(index, value);
        }

        if (type.typeName.compareTo(ValueType.DATETIME.typeName) == 0) {
            if ((dateField = field).getDate() == null) {
                value = "";
            } else {
                try {
                    date.setTime(dateField.getDate().getTime());
                    calendar.setTime(date);
                    int minutes = calendar.get(11) * 60 + calendar.get(12);
                    // The date and the four-digit minute count are joined by "!"; 870 minutes
                    // becomes the suffix "!0870".
                    value = fourDigits(calendar.get(1)) + "-" + twoDigits(calendar.get(2) + 1) + "-" + twoDigits(calendar.get(5)) + "!" + fourDigits(minutes);
                } catch (NullPointerException e) {
                    value = "";
                }
            }

            this.setFieldValue(index, value);
        }

    }

    /**
     * Example: 7 gives "07", while 12 stays "12".
     */
    private static String twoDigits(int value) {
        String result;
        if (value < 10) {
            result = "0" + Integer.toString(value);
        } else {
            result = Integer.toString(value);
        }

        return result;
    }

    /**
     * Left-pads to four digits: 5 gives "0005" and 870 gives "0870"; values of 1000 and above are
     * returned unchanged.
     */
    private static String fourDigits(int value) {
        String result;
        if (value < 10) {
            result = "000" + Integer.toString(value);
        } else if (value < 100) {
            result = "00" + Integer.toString(value);
        } else if (value < 1000) {
            result = "0" + Integer.toString(value);
        } else {
            result = Integer.toString(value);
        }

        return result;
    }

    /**
     * Keeps non-null entries whose name2 is not empty. Example: entries holding "" and "1" yield a
     * one-element vector. When nothing is kept, the method returns null rather than an empty
     * vector.
     */
    private Vector getFilledValues() {
        Vector vector = new Vector();

        for (int i = 0; i < this.values.size(); ++i) {
            RouteEntry entry;
            if ((entry = (RouteEntry) this.values.elementAt(i)) != null && entry.name2.compareTo("") != 0) {
                vector.addElement(entry);
            }
        }

        if (vector.isEmpty()) {
            vector = null;
        }

        return vector;
    }

    /**
     * Fresh result vectors are passed to buildFull so that the query fills them. This object is
     * registered as the progress listener before the query starts, so its callbacks arrive here.
     */
    private void startSearch(Snapshot category, Vector attributes, String text) {
        this.pois = new Vector();
        this.poiLinks = new Vector();
        PoiKey poiKey;
        String categoryKey = (poiKey = category.context).category;
        String subCategory = poiKey.subCategory;
        String code = poiKey.code;
        String name = ((NamedPair) category).name;
        RouteQuerier querier = RouteQuerier.getInstance(this.mainMidlet.getDisplay(), false);
        RouteQuerier.setProgressListener(this);
        // The search is centred on currentPoi's location and uses the category's key parts, its
        // name, the filled attributes and the free text.
        querier.startQuery(querier.getQueryFactory().buildFull(this.pois, this.poiLinks, ((PostalAddress) currentPoi).location, categoryKey, subCategory, code, name, attributes, 50, text, false));
    }

    /**
     * Indexes pois after sortPois, so index n is also row n of the result screen.
     */
    public final Section getPoi(int index) {
        return (Section) this.pois.elementAt(index);
    }

    private Index getPoiLink(int index) {
        return (Index) this.poiLinks.elementAt(index);
    }

    /**
     * PairSorter receives poiLinks as keys and pois as values, and both vectors are replaced by
     * its output so each pair stays matched.
     */
    private void sortPois() {
        PairSorter poiSorter = new PairSorter(this.poiLinks, this.pois);
        this.pois = poiSorter.values;
        this.poiLinks = poiSorter.keys;
    }

    /**
     * Builds the lines in this order: title, phone if any, street line, district, city and
     * postcode, email if any, country, then distance. The house number N and street S give "N, S",
     * and a street line appears only when the street is non-empty. The distance is the paired
     * link's value, followed by the first note's text when the POI has notes.
     */
    private String buildPoiText(int index) {
        Section section = this.getPoi(index);
        PostalAddress postalAddress = section;

        Vector vector = section.notes;
        // The POI's name is the readers' fax field; name is the house number, shown below.
        String poiTitle = wrapText(postalAddress.fax);
        String poiPhone = postalAddress.phone;

        String streetAddress;
        // A non-empty street line gets its own newline; an empty one adds nothing.
        if (!(streetAddress = wrapText(!postalAddress.street.equals("") ? (!postalAddress.name.equals("") ? postalAddress.name + ", " : "") + postalAddress.street : "")).equals("")) {
            streetAddress = streetAddress + '\n';
        }

        // The postcode is appended after a comma only when present.
        String poiLocationInfo = wrapText(postalAddress.district + " " + postalAddress.city + (!postalAddress.postcode.equals("") ? ", " + postalAddress.postcode : ""));
        poiLocationInfo = poiLocationInfo + '\n';
        poiLocationInfo = streetAddress + poiLocationInfo;

        String poiEmail;
        if (!(poiEmail = wrapText(postalAddress.email.equals("") ? "" : postalAddress.email)).equals("")) {
            poiEmail = poiEmail + '\n';
        }

        poiEmail = poiLocationInfo + poiEmail;
        String poiCountry = MainMidlet.getCountryName(postalAddress.countryCode) + '\n';
        poiCountry = poiEmail + poiCountry;
        // The link at the same index gives the distance, so pois and poiLinks must still be
        // aligned here.
        String poiDistance = MainMidlet.formatDistance(this.getPoiLink(index).value);
        if (vector != null && vector.size() > 0) {
            poiDistance = poiDistance + " - " + ((Section.TextItem) vector.elementAt(0)).text;
        }

        poiDistance = poiCountry + poiDistance;
        return poiTitle + '\n' + (poiPhone.equals("") ? "" : poiPhone + '\n') + poiDistance;
    }

    public final void onStart() {
        // The count is read before sorting; an empty result shows the empty list, which Back leaves.
        int size = this.pois.size();
        this.sortPois();
        ((Screen) this.mainMidlet.getResultScreen()).clear();
        ((Displayable) this.mainMidlet.getResultScreen()).setTitle((String) MainMidlet.labels.get("LBL_POI_LONG"));

        int i;
        // Each row is built from the sorted pois, so row order matches getPoi indices.
        for (i = 0; i < size; ++i) {
            ((Screen) this.mainMidlet.getResultScreen()).append(this.buildPoiText(i));
        }

        CommandMenu commandMenu;
        MenuItem menuItem;
        // In mode 16, the result screen's screen field is a new menu labelled with the
        // LBL_MY_FILES text; in other modes it is the main menu.
        if (MainMidlet.getMode() == 16) {
            commandMenu = this.mainMidlet.getResultScreen();
            menuItem = this.mainMidlet.createMenu((String) MainMidlet.labels.get("LBL_MY_FILES"));
        } else {
            commandMenu = this.mainMidlet.getResultScreen();
            menuItem = this.mainMidlet.getMainMenu();
        }

        commandMenu.screen = menuItem;
        // A selected row's index goes straight to the midlet's selectPoi.
        this.mainMidlet.getResultScreen().callback = new ItemSelectionListener() {
            public final void onItemSelected(int index) {
                PoiSearchScreen.getMidlet(PoiSearchScreen.this).selectPoi(index);
            }
        };
        // Sets the result screen's text field to a help page path before the screen is shown.
        this.mainMidlet.getResultScreen().text = "/help_poi_list.htm";
        this.mainMidlet.showScreen(this.mainMidlet.getResultScreen());

    }

    public final void onStop() {
    }


    public final void onUpdate(int first, int second) {
    }

    // Looks for a separator near the middle of the text, 0 if none is found (no split)
    private int findSplitIndex(String text) {
        int splitIndex = 0;
        int middle;
        int limit = (middle = text.length() / 2) / 2 - 1;
        for (int offset = 0; offset < limit; ++offset) {
            if (isSeparator(text.charAt(middle - offset))) {
                splitIndex = middle - offset;
                break;
            }

            if (isSeparator(text.charAt(middle + offset))) {
                splitIndex = middle + offset;
                break;
            }
        }

        return splitIndex;
    }

    /**
     * Space, period, hyphen and slash count as break points.
     */
    private static boolean isSeparator(char c) {
        return c == ' ' || c == '.' || c == '-' || c == '/';
    }

    // Breaks the text into two lines when it is wider than the result screen
    private String wrapText(String text) {
        String result = text;
        int splitIndex;
        // Width is measured with the default font against the result screen's width. The separator
        // itself is replaced by the newline, since the second part starts at splitIndex + 1. Only
        // one break is made, so either line may still be wider than the screen.
        if (Font.getDefaultFont().stringWidth(text) > ((Canvas) this.mainMidlet.getResultScreen()).getWidth() && (splitIndex = findSplitIndex(text)) > 0) {
            result = text.substring(0, splitIndex) + '\n' + text.substring(splitIndex + 1);
        }

        return result;
    }

    public final void onReset() {

    }

    /**
     * Lets the anonymous listeners above reach the midlet.
     */
    public static MainMidlet getMidlet(PoiSearchScreen instance) {
        return instance.mainMidlet;
    }
}
