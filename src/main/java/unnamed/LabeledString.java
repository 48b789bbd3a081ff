/*
 * A final PoiKey subtype whose constructor passes label, items key and values key unchanged to the
 * PoiKey constructor. It also declares its own public label field.
 */
package unnamed;

public final class LabeledString extends PoiKey{

  // -------------------------------------------------------------------------
  // Constructor
  // -------------------------------------------------------------------------
  public LabeledString(String label, String itemsKey, String valuesKey)
  { 
    super(label, itemsKey, valuesKey); 
  }

  // -------------------------------------------------------------------------
  // Member Variables
  // -------------------------------------------------------------------------
  public String label;
	
}
