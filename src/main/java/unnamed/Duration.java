package unnamed;

/**
 * A length of time in milliseconds.
 */
public final class Duration {
   public long millis;

   public Duration(long millis) {
      this.millis = millis;
   }

   public Duration(Duration other) {
      this.millis = other.millis;
   }

   public final long getMillis() {
      return this.millis;
   }

   public final long getTotalSeconds() {
      return this.millis / 1000L;
   }

   /**
    * Returns a new duration of this one less other.
    */
   public final Duration minus(Duration other) {
      return new Duration(this.millis - other.millis);
   }

   /**
    * Adds other to this duration.
    */
   public final void addTo(Duration other) {
      this.millis += other.millis;
   }
}
