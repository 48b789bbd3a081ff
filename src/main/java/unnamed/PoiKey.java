/*
 * Holds a category, subCategory and code triple, which matchesIgnoreCase compares field by field,
 * ignoring case.
 */
package unnamed;

public class PoiKey {
	public String category;
	public String subCategory;
	public String code;


	public PoiKey(final PoiKey poikey) {
		// A null source leaves all three fields null.
		if (poikey != null) {
			category = poikey.category;
			subCategory = poikey.subCategory;
			code = poikey.code;
		}
	}

	public PoiKey(final String s, final String s1, final String s2) {
		category = s;
		subCategory = s1;
		code = s2;
	}

	public final boolean matchesIgnoreCase(final PoiKey poikey) {
		if (category.equalsIgnoreCase(poikey.category) && subCategory.equalsIgnoreCase(poikey.subCategory) && code.equalsIgnoreCase(poikey.code))
			return true;
		return false;
	}
}
