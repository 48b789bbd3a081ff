package javax.microedition.location;

/**
 * Stand-in for JSR-179: receives the periodic locations and the state changes of a provider.
 */
public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
