package unnamed;

public final class AppState2 {
    public RouteSettings settings;
    public RouteAvoidOptions mapState;
    public RouteFlags logger;

    public AppState2() {
        settings = new RouteSettings();
        mapState = new RouteAvoidOptions();
        logger = new RouteFlags();
    }
}
