package javax.microedition.location;

/**
 * Stand-in for JSR-179: the provider selection criteria. The stand-in has one provider, so the
 * default criteria (no requirement) are all there is.
 */
public class Criteria {

    public Criteria() {
    }
}
