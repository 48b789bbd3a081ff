/*
 * Fixed set of value-type constants, each carrying a type name string. The constructor is private,
 * so these nine instances are the only ones, and they can be compared by reference.
 */
package unnamed;

public final class ValueType
{
  /**
   * BOOLEAN and UNKNOWN carry names that differ from their field names.
   */
  public static final ValueType BOOLEAN = new ValueType("BOOLEAN_VALUE");
  public static final ValueType INTEGER = new ValueType("INTEGER");
  public static final ValueType FLOAT = new ValueType("FLOAT");
  public static final ValueType STRING = new ValueType("STRING");
  public static final ValueType DATE = new ValueType("DATE");
  public static final ValueType TIME = new ValueType("TIME");
  public static final ValueType DATETIME = new ValueType("DATETIME");
  public static final ValueType ENUM = new ValueType("ENUM");
  public static final ValueType UNKNOWN = new ValueType("UNKNOWN_VALUE");

  public String typeName;
  
  private ValueType(String typeName)
  {
    this.typeName = typeName;    
  }
}
