package unnamed;

/**
 * A rectangle: corner x, y and its width and height.
 */
public final class Box {
   public int x;
   public int y;
   public int width;
   public int height;

   public Box() {
   }

   public Box(Box other) {
      this.copyFrom(other);
   }

   public Box(int x, int y, int width, int height) {
      this.set(x, y, width, height);
   }

   public final void set(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public final void copyFrom(Box other) {
      this.set(other.x, other.y, other.width, other.height);
   }

   /**
    * Keeps only the part that lies inside other; no overlap leaves a width or height of 0.
    */
   public final void intersect(Box other) {
      int left = Math.max(this.x, other.x);
      int top = Math.max(this.y, other.y);
      // right and bottom are one past the last pixel: x 2 with width 4 covers 2 to 5 and gives
      // right 6.
      int right = Math.min(this.x + this.width, other.x + other.width);
      int bottom = Math.min(this.y + this.height, other.y + other.height);
      // For boxes 0..10 and 20..30, left is 20 and right is 10, so width becomes 0 while x moves
      // to 20.
      this.set(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
   }
}
