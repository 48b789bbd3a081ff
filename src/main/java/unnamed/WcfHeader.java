/*
 * Bundles one RouteSettings, one RouteAvoidOptions and one RouteFlags, each newly created by the
 * constructor.
 */
package unnamed;

public final class WcfHeader {
    public RouteSettings settings;
    public RouteAvoidOptions mapState;
    public RouteFlags logger;

    public WcfHeader() {
        settings = new RouteSettings();
        mapState = new RouteAvoidOptions();
        logger = new RouteFlags();
    }
}
