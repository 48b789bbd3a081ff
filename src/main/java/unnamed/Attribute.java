/*
 * Adds a value type, initially UNKNOWN, and an option list to NamedPair.
 */
package unnamed;

/** Attribute
*/
public final    class   Attribute   extends NamedPair   {

	public ValueType valueType = ValueType.UNKNOWN;
	public PairVector options = new PairVector();
}
