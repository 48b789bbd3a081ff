/*
 * Groups Snapshot entries into PoiCategoryIndex lists, one list per distinct name, and turns
 * chosen groups into merged RouteOptions keys. addEntry builds the groups. copyTrimmed returns a
 * separate copy that is filtered and sorted by field i. collectMatches folds the entries of the
 * groups named in a list into an output vector through addMerged, and indexOfCategory maps a name
 * to its position in a fixed table.
 */
package unnamed;

import java.util.Vector;

public final class CategoryList extends Vector {
	/**
	 * Lookup table for indexOfCategory, where a name's index is its position: "DEFAULT" is 0,
	 * "TRAIN_GENERIC" is 1 and "BICYCLE", the last of 71, is 70; inserting or reordering names
	 * shifts every later index.
	 */
	private static final String CATEGORY_NAMES[] = {
		"DEFAULT", "TRAIN_GENERIC", "FERRY_GENERIC", "PLANE_GENERIC", "CAR_RENTAL", "CAR_PETROL", "RESTAURANT_GENERIC", "NIGHT_GENERIC", "ADMINISTRATION_CITYHALL", "SHOPPING_GENERIC", 
		"HOTEL_GENERIC", "TOURIST_INFO", "CAR_GENERIC", "CAR_PARKINGLOT", "CAR_PARKING", "CINEMA_GENERIC", "SPORT_GOLF", "AMUSEMENT_PARK", "REST_GENERIC", "SPORT_GENERIC", 
		"TOURIST_GENERIC", "HOSPITAL_GENERIC", "MUSEUM_GENERIC", "TOURIST_SHOW", "SHOPPING_FLORIST", "RESTAURANT_FASTFOOD", "BANK_GENERIC", "TOURIST_BAYBEACH", "ADMINISTRATION_POSTOFFICE", "RESTAURANT_CAFE", 
		"NEWSAGENT_GENERIC", "SHOPPING_CHEMIST", "SHOPPING_WINE", "CAR_CONCESSIONAIRE", "RESTAURANT_WINE_CELLAR_AND_BAR", "BORDER_CROSSING_GENERIC", "BUS_GENERIC", "CAR_GARAGE_MECHANIC", "HISTORICAL_MONUMENT_GENERIC", "SHOPPING_CENTER", 
		"SPORT_SKI", "PLANE_AERODROME", "EDUCATION_SCHOOL", "EDUCATION_HIGHSCHOOL", "THEATRE_GENERIC", "AMUSEMENT_CASINO", "SPORT_ICE_SKATING", "CAR_CLUB", "ADMINISTRATION_POLICE", "MOTO_CONCESSIONAIRE", 
		"ADMINISTRATION_JUSTICE", "EDUCATION_LIBRARY", "SPORT_BOWLING", "INDUSTRY_GENERIC", "TRAIN_COMMUTER", "HAMLET_GENERIC", "BANK_ATM", "CULTURE_GENERIC", "EXHIBITION_GENERIC", "MARINA_GENERIC", 
		"CAR_PARK_AND_RIDE", "GARDEN_GENERIC", "SPORT_COMPLEX", "CHAMPERARD_GENERIC", "HOTSPOT_GENERIC", "BED_BREAKFAST", "BAKERY", "DOCTOR", "MOTEL", "TOILET", 
		"BICYCLE"
	};

	public CategoryList() {
	}

	/**
	 * Builds new PoiCategoryIndex lists holding new Snapshot objects, so filtering and sorting the
	 * copy leave this list's groups as they were.
	 */
	private CategoryList(final CategoryList categorylist) {
		for (int i = 0; i < categorylist.size(); i++) {
			final PoiCategoryIndex categoryPOI = new PoiCategoryIndex();
			final Vector vector = (PoiCategoryIndex)categorylist.elementAt(i);
			for (int j = 0; j < vector.size(); j++)
				categoryPOI.addElement(new Snapshot((Snapshot)vector.elementAt(j)));

			addElement(categoryPOI);
		}

	}

	private static boolean containsName(final Vector vector, final String s) {
		for (int i = 0; i < vector.size(); i++)
			if (s.compareTo((String)vector.elementAt(i)) == 0)
				return true;

		return false;
	}

	/**
	 * If an existing key matches this one in category, subCategory and code (ignoring case), in
	 * its active flag and in its children, the key's first item is added to that key's items.
	 * Otherwise a new RouteOptions built from the argument is stored instead of the argument
	 * itself, because collectMatches keeps reusing and changing its two keys.
	 */
	private static void addMerged(final Vector vector, final RouteOptions routeoptions) {
		for (int i = 0; i < vector.size(); i++) {
			final RouteOptions routeoptions1 = (RouteOptions)vector.elementAt(i);
			if (routeoptions1.matchesIgnoreCase(routeoptions) && routeoptions1.active == routeoptions.active && routeoptions1.children.sameElements(routeoptions.children)) {
				routeoptions1.items.add(routeoptions.items.get(0));
				return;
			}
		}

		vector.addElement(new RouteOptions(routeoptions));
	}

	public final CategoryList copyTrimmed(final int i) {
		final CategoryList categorylist = new CategoryList(this);
		categorylist.applyOffset(i, 0L);
		categorylist.sortAndShift(i);
		return categorylist;
	}

	private void applyOffset(final int i, final long l) {
		// j advances only when nothing is removed, since removeElementAt shifts the next group
		// into slot j; a group is dropped when its sort value for field i equals l, or when
		// removeMatching leaves it empty.
		for (int j = 0; j < size();)
			if (((PoiCategoryIndex)elementAt(j)).getSortValue(i) == l) {
				removeElementAt(j);
			} else {
				((PoiCategoryIndex)elementAt(j)).removeMatching(i, l);
				if (((PoiCategoryIndex)elementAt(j)).size() <= 0)
					removeElementAt(j);
				else
					j++;
			}

	}

	private void sortAndShift(final int i) {
		if (size() > 1) {
			final FieldComparator fieldcomparator = new FieldComparator(i);
			fieldcomparator.sort(this, 0, size() - 1);
		}
		for (int j = 0; j < size(); j++)
			((PoiCategoryIndex)elementAt(j)).sortByKey(i);

	}

	/**
	 * Clears vector, then visits only the groups whose name is in vector1. Each entry with a label
	 * other than " " becomes an inactive, hidden key whose children are that label, and the same
	 * labels also gather in poikey.children. Entries labelled " " are emitted afterwards under the
	 * active key, which carries all of the group's labels and is visible only when there were
	 * none. For example, B labelled "L" plus A labelled " " give one key for B and a hidden key
	 * for A, both with children [L].
	 */
	public final void collectMatches(final Vector vector, final Vector vector1) {
		vector.removeAllElements();
		final PVector pVec = new PVector();
		final RouteOptions poikey = new RouteOptions((LabeledString)null);
		final RouteOptions poikey1 = new RouteOptions((LabeledString)null);
		poikey.active = true;
		poikey.items.setSize(1);
		for (int i = 0; i < size(); i++)
			if (containsName(vector1, ((PoiCategoryIndex)elementAt(i)).getName())) {
				pVec.setSize(0);
				poikey.children.removeAllElements();
				final PoiCategoryIndex poicategoryPOI = (PoiCategoryIndex)elementAt(i);
				for (int k = 0; k < poicategoryPOI.size(); k++) {
					final Snapshot pOIListEntryData = (Snapshot)poicategoryPOI.elementAt(k);
					final LabeledString poiextensions = pOIListEntryData.context;
					if (poiextensions.label.equals(" "))
						pVec.add(new Integer(k));
					else {
						poikey.children.addElement(poiextensions.label);
						((PoiKey) poikey1).category = poiextensions.category;
						((PoiKey) poikey1).subCategory = poiextensions.subCategory;
						poikey1.code = poiextensions.code;
						poikey1.active = false;
						poikey1.visible = false;
						poikey1.children.removeAllElements();
						poikey1.children.addElement(poiextensions.label);
						poikey1.items.setSize(0);
						poikey1.items.add(pOIListEntryData.name);
						addMerged(vector, poikey1);
					}
				}

				if (pVec.size > 0) {
					poikey.visible = poikey.children.size() == 0;
					for (int l = 0; l < pVec.size; l++) {
						final Snapshot pOIListEntryData1 = (Snapshot)poicategoryPOI.elementAt(((Integer)pVec.get(l)).intValue());
						final String poikey2 = pOIListEntryData1.name;
						final LabeledString poiextensions1 = pOIListEntryData1.context;
						((PoiKey) poikey).category = poiextensions1.category;
						((PoiKey) poikey).subCategory = poiextensions1.subCategory;
						poikey.code = poiextensions1.code;
						poikey.items.set(0, poikey2);
						addMerged(vector, poikey);
					}

				}
			}

	}

	/**
	 * Adds the entry to the first group whose name equals the entry's name, or else starts a new
	 * group, so group names stay unique.
	 */
	public final void addEntry(final Snapshot pOIListEntryData) {
		for (int i = 0; i < size(); i++)
			if (((PoiCategoryIndex)elementAt(i)).getName().compareTo(pOIListEntryData.name) == 0) {
				((PoiCategoryIndex)elementAt(i)).addElement(pOIListEntryData);
				return;
			}

		addElement(new PoiCategoryIndex(pOIListEntryData));
	}

	/**
	 * Exact, case-sensitive match; null or an unknown name gives -1.
	 */
	public static int indexOfCategory(final String s) {
		if (s == null)
			return -1;
		for (int i = 0; i < CATEGORY_NAMES.length; i++)
			if (CATEGORY_NAMES[i].equals(s))
				return i;

		return -1;
	}
}
