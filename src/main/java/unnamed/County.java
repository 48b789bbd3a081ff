/*
 * Holds a fixed table of county names with optional short forms, published as the static counties
 * array and identified by position. The private constructor means the entries of that array are
 * the only instances.
 */
package unnamed;

public final class County {

    /**
     * Empty only in the closing no-county entry. Both fields are public and assignable while the
     * array is shared by every caller, so a write to one entry is seen by all readers.
     */
    public String name;
    /**
     * The empty string when an entry has no short form; it is never null in the table, so callers
     * can test for emptiness rather than null.
     */
    public String abbreviation;

    /**
     * The position of an entry in this array is its index. Inserting, removing or reordering
     * entries shifts every index after that point, and any stored or transmitted index would then
     * point at a different county. New entries therefore belong only at the end, just before the
     * closing empty entry. The final entry has both fields empty and stands for no county; it must
     * stay last.
     */
    public static final County[] counties = {
            new County("Avon", ""),
            new County("Bedfordshire", "Beds"),
            new County("Berkshire", "Berks"),
            new County("Buckinghamshire", "Bucks"),
            new County("Cheshire", ""),
            new County("Cleveland", ""),
            new County("Cornwall", "Corn"),
            new County("Cumbria", ""),
            new County("Derbyshire", "Derbys"),
            new County("Devon", ""),
            new County("Dorset", ""),
            new County("Durham", ""),
            new County("East Sussex", ""),
            new County("Essex", ""),
            new County("Gloucestershire", "Glos"),
            new County("Greater London", ""),
            new County("Greater Manchester", ""),
            new County("Hampshire", "Hants"),
            new County("Hereford and Worcester", ""),
            new County("Hertfordshire", "Herts"),
            new County("Humberside", ""),
            new County("Isle of Wight", "I.O.W."),
            new County("Kent", ""),
            new County("Lancashire", "Lancs"),
            new County("Leicestershire", "Leics"),
            new County("Lincolnshire", "Lincs"),
            new County("Merseyside", ""),
            new County("Norfolk", ""),
            new County("Northamptonshire", "Northants"),
            new County("Northumberland", "Northumb"),
            new County("North Yorkshire", "N. Yorks"),
            new County("Nottinghamshire", "Notts"),
            new County("Oxfordshire", "Oxon"),
            new County("Shropshire", "Salop"),
            new County("Somerset", ""),
            new County("South Yorkshire", "S. Yorks"),
            new County("Staffordshire", "Staffs"),
            new County("Suffolk", ""),
            new County("Surrey", ""),
            new County("Tyne and Wear", ""),
            new County("Warwickshire", "Warks"),
            new County("West Midlands", ""),
            new County("West Sussex", ""),
            new County("West Yorkshire", "W. Yorks"),
            new County("Wiltshire", "Wilts"),
            new County("Clwyd", ""),
            new County("Dyfed", ""),
            new County("Gwent", ""),
            new County("Gwynedd", ""),
            new County("Mid Glamorgan", ""),
            new County("Powys", ""),
            new County("South Glamorgan", ""),
            new County("West Glamorgan", ""),
            new County("Borders", ""),
            new County("Central", ""),
            new County("Dumfries and Galloway", ""),
            new County("Fife", ""),
            new County("Grampian", ""),
            new County("Highland", ""),
            new County("Lothian", ""),
            new County("Orkney", ""),
            new County("Shetland", ""),
            new County("Strathclyde", ""),
            new County("Tayside", ""),
            new County("Western Isles", ""),
            new County("Isle of Man", "I.O.M."),
            new County("Alderney", ""),
            new County("Guernsey", ""),
            new County("Jersey", ""),
            new County("Sark", ""),
            new County("Antrim", ""),
            new County("Ards", ""),
            new County("Armagh", ""),
            new County("Ballymena", ""),
            new County("Ballymoney", ""),
            new County("Banbridge", ""),
            new County("Belfast", ""),
            new County("Carrickfergus", ""),
            new County("Castlereagh", ""),
            new County("Coleraine", ""),
            new County("Cookstown", ""),
            new County("Craigavon", ""),
            new County("Down", ""),
            new County("Dungannon", ""),
            new County("Fermanagh", ""),
            new County("Larne", ""),
            new County("Limavady", ""),
            new County("Lisburn", ""),
            new County("Derry", ""),
            new County("Magherafelt", ""),
            new County("Moyle", ""),
            new County("Newry and Mourne", ""),
            new County("Newtonabbey", ""),
            new County("North Down", ""),
            new County("Omagh", ""),
            new County("Strabane", ""),
            new County("Carlow", ""),
            new County("Cavan", ""),
            new County("Clare", ""),
            new County("Cork", ""),
            new County("Donegal", ""),
            new County("Dublin", ""),
            new County("Galway", ""),
            new County("Kerry", ""),
            new County("Kildare", ""),
            new County("Kilkenny", ""),
            new County("Laois", ""),
            new County("Leitrim", ""),
            new County("Limerick", ""),
            new County("Longford", ""),
            new County("Louth", ""),
            new County("Mayo", ""),
            new County("Meath", ""),
            new County("Monaghan", ""),
            new County("Offaly", ""),
            new County("Roscommon", ""),
            new County("Sligo", ""),
            new County("Tipperary", ""),
            new County("Waterford", ""),
            new County("Westmeath", ""),
            new County("Wexford", ""),
            new County("Wicklow", ""),
            new County("", "")
    };

    /**
     * Private, so no County exists outside the table and a position in it is enough to name a
     * county.
     */
    private County(String countyName, String countyAbbr) {
        name = countyName;
        abbreviation = countyAbbr;
    }
}
