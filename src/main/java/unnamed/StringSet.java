/*
 * Vector of strings with set-style helpers: the copy constructor keeps only the first occurrence
 * of each string from v0.
 */
package unnamed;

import java.util.Vector;

public final class StringSet extends Vector
{
  public StringSet(){}
  
  public StringSet( StringSet v0 )
  {
    for (int i=0; i<v0.size(); i++)
      this.addIfAbsent( (String)v0.elementAt(i) );
  }

  private void addIfAbsent( String s ) {
    if (!this.contains(s)) this.addElement(s);
  }

  //----------------------------------------------------------------------------
  
  public final boolean sameElements( StringSet v0 )
  {
    if (v0==this) return true;
    if (v0.size()!=this.size())
      return false;
    // Order is ignored and only v0's elements are looked up in this, so with duplicates [a,a,b]
    // and [a,b,b] still compare equal.
    for (int i=0; i<this.size(); i++)
      if (!this.contains(v0.elementAt(i)))
        return false;
    return true;
  }

} //---- end StringSet
