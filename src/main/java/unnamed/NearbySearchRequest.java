/*
 * Holds the parameters of a nearby search around a GeoPoint and renders them as a URL query
 * string. The request has no body. Text values are URL-encoded one by one, and attributes are sent
 * as two parallel pipe-separated lists.
 */
package unnamed;

import java.util.Vector;

public final class NearbySearchRequest implements RouteRequest {

    private GeoPoint location;
    private String provider;
    private String directory;
    private String versionProvider;
    private String type;
    private Vector attributes;
    private int maxResults;
    private String name;
    private boolean poiDetails;

    public NearbySearchRequest(GeoPoint location, String provider, String directory, String versionProvider, String type, Vector attributes, int maxResults, String name, boolean poiDetails) {
        this.location = location;
        this.provider = provider;
        this.directory = directory;
        this.versionProvider = versionProvider;
        this.type = type;
        this.maxResults = maxResults;
        this.name = name;
        this.poiDetails = poiDetails;
        // A null attributes argument leaves the field null, and getQuery's null check covers that
        // case.
        if (null != attributes) {
            this.attributes = attributes;
        }
    }


    public final ByteChunk payload() {
        // Everything the request carries goes in getQuery, so there is no body to send.
        return null;
    }

    public final String getQuery() {
        // provider, directory and versionProvider are always encoded and sent, while name and type
        // are added only when they are non-null and non-empty. poidetails is sent as 1 or 0.
        String query = "action=nearby" + "&latitude=" + this.location.formatLatitude() + "&longitude=" + this.location.formatLongitude() + "&maxresults=" + this.maxResults
                + "&provider=" + UrlEncoder.encode(this.provider) + "&directory=" + UrlEncoder.encode(this.directory) + "&versionprovider=" + UrlEncoder.encode(this.versionProvider)
                + "&poidetails=" + ((this.poiDetails) ? 1 : 0)
                + ((this.name==null)?"":(this.name.length()==0)?"":"&name=" + UrlEncoder.encode(this.name))
                + ((this.type == null) ? "" : ((this.type.length() == 0) ? "" : "&type=" + UrlEncoder.encode(this.type)));

        if (this.attributes != null && this.attributes.size() > 0) {
            StringBuffer attrNames = new StringBuffer();
            StringBuffer attrValues = new StringBuffer();

            // Each part is encoded before the pipes are added, so the pipes stay literal
            // separators. Example: entries (a, x) and (b, y) give "&attribute=a|b&value=x|y". Each
            // element must be a RouteEntry, or the cast throws ClassCastException.
            for (int i = 0; i < this.attributes.size(); i++) {
                if (i > 0) {
                    attrNames.append('|');
                    attrValues.append('|');
                }
                attrNames.append(UrlEncoder.encode(((NamedPair) (RouteEntry) this.attributes.elementAt(i)).name));
                attrValues.append(UrlEncoder.encode(((RouteEntry) this.attributes.elementAt(i)).name2));
            }

            query += "&attribute=";
            query += attrNames.toString();
            query += "&value=";
            query = query + attrValues.toString();
        }
        return query;
    }
}
