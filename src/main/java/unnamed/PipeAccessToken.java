/*
 * An empty type, passed only as null to the pipe classes' public constructors.
 */
package unnamed;

public final class PipeAccessToken {
}
