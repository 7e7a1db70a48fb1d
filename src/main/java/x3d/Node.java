package x3d;

/**
 * A Node is an X3D element containing a set of Fields.<br>
 * Fields can be retrieved (get) or changed (set) at
 * runtime
 */

public interface Node
{
  /**
   * Gets a Field.<br>
   *
   * @see Field
   * @param fieldName the Field name.
   * @return an instance of Field.
   * @exception X3DException if an error happen.
   */
  public Field getField(String fieldName)
    throws X3DException;

  /**
   * Gets the name of this Node.<br>
   *
   * @return a string representing the name.
   * @exception X3DException if an error happen.
   */
  public String getName()
    throws X3DException;

  /**
   * Gets the type of this Node.<br>
   *
   * @return a string representing the type.
   * @exception X3DException if an error happen.
   */
  public String getType()
    throws X3DException;
}
