/*
 * Builds the query string of a geocoding request from a postal address and URL-encodes each field,
 * sending the address name as number; a null address sends only the action, and there is no
 * payload.
 */
package unnamed;

public final class GeoRequest implements RouteRequest {
    private PostalAddress query;

    public GeoRequest(PostalAddress address) {
        this.query = address;
    }

    public final String getQuery() {
        return this.query == null?"action=geo":"action=geo&number=" + UrlEncoder.encode(this.query.name) + "&street=" + UrlEncoder.encode(this.query.street) + "&city=" + UrlEncoder.encode(this.query.city) + "&country=" + UrlEncoder.encode(this.query.countryCode) + "&areacode=" + UrlEncoder.encode(this.query.district) + "&state=" + UrlEncoder.encode(this.query.state);
    }

    public final ByteChunk payload() {
        return null;
    }
}
