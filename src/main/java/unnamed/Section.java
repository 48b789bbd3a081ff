/*
 * Address subclass carrying a title, a label and two lazily created lists of TextItem wrappers.
 * containsPrefixIgnoreCase and addNote each ignore k, wrap v in a TextItem and append it to
 * entries or notes respectively.
 */
package unnamed;

import java.util.Vector;

public final class Section extends PostalAddress
{
  public Section(){}
  public String   title;
  public Vector   entries;
  public Vector   notes;
  public String   label;

  public final class TextItem {
    public String text;

    /**
     * Needs text to be set; true for any string of nonzero length.
     */
    public boolean hasText() {
      if (this.text.length()!=0) return true;
      return false;
    }
  }

  //----------------------------------------------------------------------------

  public final void containsPrefixIgnoreCase( String k, String v ){
    TextItem B = new TextItem();
    B.text = v;
    if (this.entries==null) this.entries = new Vector();
    entries.addElement( B );
  }

  public final void addNote( String k, String v ){
    TextItem B = new TextItem();
    B.text = v;
    if (this.notes==null) this.notes = new Vector();
    notes.addElement( B );
  }
	
}
