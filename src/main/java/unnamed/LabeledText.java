/*
 * Pairs a constructor-supplied text, returned as subtitle, with a publicly assigned label,
 * returned as title.
 */
package unnamed;

public final class LabeledText extends LabelledSite {
   private String text;
   public String label;

   public LabeledText(String text) {
      this.text = text;
   }

   public final String getTitle() {
      return this.label;
   }

   public final String getSubtitle() {
      return this.text;
   }
}
