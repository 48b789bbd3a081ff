package unnamed;

/**
 * Receives the radar alerts of RadarAlertDispatcher: one call per radar ahead on each position
 * update, and onFinish once when the alerts stop.
 */
public interface RouteListener {

    /**
     * rank is the radar's place among the alerts of the same update, starting at 0.
     */
    public void onInstruction(RadarRoute radar, int rank);

    /**
     * Called once when the alerts stop, not once per radar.
     */
    public void onFinish();
}
