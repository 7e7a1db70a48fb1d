package x3d;

/**
 * A value of a Field can be retrieved (get) or changed (set) at
 * runtime, or be subscribe (send and event to a DOM operation) to
 * X3D.
 */

public interface Field
{

  /**
   * Unknown value.
   */
  public static final int UNKNOWN_FIELD = -1;

  /**
   * Field access: an event can be received.
   */
  public static final int EVENTIN  = 0x1;

  /**
   * Field access not readable and not writable, an event can be only send.
   */
  public static final int EVENTOUT = 0x2;

  /**
   * Field access readable, writable, an event can be send and received.
   */
  public static final int EXPOSEDFIELD = 0x3;

  /**
   * Field type boolean.
   */
  public static final int SFBool = 0x1;

  /**
   * Field type color.
   */
  public static final int SFColor = 0x2;

  /**
   * Field type float.
   */
  public static final int SFFloat = 0x3;

  /**
   * Field type image.
   */
  public static final int SFImage = 0x4;

  /**
   * Field type integer.
   */
  public static final int SFInt32 = 0x5;

  /**
   * Field type node.
   */
  public static final int SFNode = 0x6;

  /**
   * Field type rotation.
   */
  public static final int SFRotation = 0x7;

  /**
   * Field type string.
   */
  public static final int SFString = 0x8;

  /**
   * Field type time.
   */
  public static final int SFTime = 0x9;

  /**
   * Field type vector 2D.
   */
  public static final int SFVec2f = 0xa;

  /**
   * Field type vector 3D.
   */
  public static final int SFVec3f = 0xb;

  /**
   * Field type multiple color.
   */
  public static final int MFColor = 0xc;

  /**
   * Field type multiple float.
   */
  public static final int MFFloat = 0xd;

  /**
   * Field type multiple integer.
   */
  public static final int MFInt32 = 0xe;

  /**
   * Field type multiple node.
   */
  public static final int MFNode = 0xf;

  /**
   * Field type multiple rotation.
   */
  public static final int MFRotation = 0x10;

  /**
   * Field type multiple string.
   */
  public static final int MFString = 0x11;

  /**
   * Field type multiple time.
   */
  public static final int MFTime = 0x12;

  /**
   * Field type multiple vector 2D.
   */
  public static final int MFVec2f = 0x13;

  /**
   * Field type multiple vector 3D.
   */
  public static final int MFVec3f = 0x14;

  /**
   * Subscribe an obeserver to a property, so it will be notified when
   * the property is about to change.
   * @param observer an interface that should be implemented by who is interested by
   * changes in exposedFields and eventIns/eventOuts
   * @param userData An object that will be passed to the observer.
   */
  public void addObserver(EventObserver observer, Object userData);
  
  /**
   * Gets the access type for this Field object.<br>
   * @see EVENTIN
   * @see EVENTOUT
   * @see EXPOSEDFIELD
   */
  public int getAccessType();

  /**
   * Gets the length, in number of elements,
   * for this Field object.<br>
   * This method will returns -1 if the field is a SINGLE value field.
   * In that case methods ending with "Array" should not be called.
   */
  public int getLength();

  /**
   * Gets the name for this Field object.
   */
  public String getName();

  /**
   * Gets the type for this Field object.<br>
   * @see SFBool
   * @see SFColor
   * @see SFFloat
   * @see SFImage
   * @see SFInt32
   * @see SFNode
   * @see SFRotation
   * @see SFString
   * @see SFTime
   * @see SFVec2f
   * @see SFVec3f
   * @see MFColor
   * @see MFFloat
   * @see MFInt32
   * @see MFNode
   * @see MFRotation
   * @see MFString
   * @see MFTime
   * @see MFVec2f
   * @see MFVec3f
   */
  public int getType();


  /**
   * Gets a boolean representation of this Field value.
   */
  public boolean getValueBool()
    throws IllegalArgumentException;

  /**
   * Gets a double precision representation of this Field value.
   * This method makes sense only for single numerical values.
   */
  public double getValueDouble()
    throws IllegalArgumentException;
  
  /**
   * Gets an array of double precision representation of this Field value.
   * This method makes sense only for Multiple numerical values.
   */
  public double[] getValueDoubleArray(int start, int count)
    throws IllegalArgumentException, ArrayIndexOutOfBoundsException;

  /**
   * Gets a float representation of this Field value.
   * This method makes sense only for single numerical values.
   */
  public float getValueFloat()
    throws IllegalArgumentException;

  /**
   * Gets an array of float representation of this Field value.
   * This method makes sense only for Multiple numerical values.
   * Note that if the Field passed to the getData method of the
   * Observer is of a Single numerical type the method does not
   * throw any exception!
   */
  public float[] getValueFloatArray(int start, int count)
    throws IllegalArgumentException, ArrayIndexOutOfBoundsException;

  /**
   * Gets a integer representation of this Field value.
   * This method makes sense only for single numerical values.
   */
  public int getValueInt()
    throws IllegalArgumentException;

  /**
   * Gets an array of integer representation of this Field value.
   * This method makes sense only for Multiple numerical values.
   */
  public int[] getValueIntArray(int start, int count)
    throws IllegalArgumentException, ArrayIndexOutOfBoundsException;

  /**
   * Gets the node representation of this Field value.
   * This method is the same as calling getData with a single
   * element Node array.
   *
   * @see Node
   */
  public Node getValueNode()
    throws IllegalArgumentException;
  
  /**
   * Gets an array of node representation of this Field value.
   *
   * @see Node
   */
  public Node[] getValueNodeArray(int start, int count)
    throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
  
  /**
   * Gets a String representation of this Field value.
   * This method makes sense only for single String values.
   */
  public String getValueString()
    throws IllegalArgumentException;
  
  /**
   * Gets an array of String representation of this Field value.
   * This method makes sense only for Multiple String values.
   */
  public String[] getValueStringArray(int start, int count)
    throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
  
  /**
   * Unsubscribe an obeserver to a property, so it will not be notified when
   * the property is about to change.
   * @param observer an interface that should be implemented by who is interested by
   * changes in exposedFields and eventIns/eventOuts.
   * @param userData An object to identify the passed observer.
   */
  public void removeObserver(EventObserver observer,
                             Object userData);
  
  /**
   * Sets a boolean value for this field.
   * This method makes sense only for single boolean values.
   */
  public void setValueBool(boolean value)
    throws IllegalArgumentException;

  /**
   * Sets a double value for this field.
   * This method makes sense only for single double values.
   */
  public void setValueDouble(double value)
    throws IllegalArgumentException;

  /**
   * Sets an array of values for this field.
   * This method makes sense only for Multiple double values.
   * Note that if the Field on which this method has been call
   * is a Single double type the method does not throw any exception!
   */
  public void setValueDoubleArray(int start, int count, double[] data)
    throws IllegalArgumentException,
           ArrayIndexOutOfBoundsException;

  /**
   * Sets a float value for this field.
   * This method makes sense only for single float values.
   */
  public void setValueFloat(float value)
    throws IllegalArgumentException;

  /**
   * Sets an array of values for this field.
   * This method makes sense only for Multiple float values.
   * Note that if the Field on which this method has been call
   * is a Single float type the method does not throw any exception!
   */
  public void setValueFloatArray(int start, int count, float[] data)
    throws IllegalArgumentException,
           ArrayIndexOutOfBoundsException;

  /**
   * Sets an integer value for this field.
   * This method makes sense only for single int values.
   */
  public void setValueInt(int value)
    throws IllegalArgumentException;

  /**
   * Sets an array of values for this field.
   * This method makes sense only for Multiple int values.
   * Note that if the Field on which this method has been call
   * is a Single int type the method does not throw any exception!
   */
  public void setValueIntArray(int start, int count, int[] data)
    throws IllegalArgumentException,
           ArrayIndexOutOfBoundsException;

  /**
   * Sets a single value Node for this field.
   */
  public void setValueNode(Node value)
    throws IllegalArgumentException;

  /**
   * Sets an array of values for this field.
   * This method makes sense only for Multiple node values.
   * Note that if the Field on which this method has been call
   * is a Single node type the method does not throw any exception!
   */
  public void setValueNodeArray(int start, int count, Node[] data)
    throws IllegalArgumentException,
           ArrayIndexOutOfBoundsException;

  /**
   * Sets a String value for this field.
   * This method makes sense only for single String values.
   */
  public void setValueString(String value)
    throws IllegalArgumentException;
  
  /**
   * Sets an array of values for this field.
   * This method makes sense only for Multiple String values.
   * Note that if the Field on which this method has been call
   * is a Single string type the method does not throw any exception!
   */
  public void setValueStringArray(int start, int count, String[] data)
    throws IllegalArgumentException,
           ArrayIndexOutOfBoundsException;
}
