/*
 * Holds one field of a scene node: its type and access kind, and a value kept in whichever scalar
 * or array member that type uses. The type and access kind come from fieldTypeInfo, at the same
 * index used for fieldNames. The constructor registers the field with its owning node so getField
 * can find it by name. Each setter checks the type, stores the value and calls the owner's
 * fieldChanged. propagateChanges copies the value into linked fields, notifies registered
 * observers and sends one message per route to the browser. Array getters and setters share one
 * convention: a count of -1 means the whole array.
 */
package prirafen;

import x3d.EventObserver;
import x3d.Field;
import x3d.Node;

class FieldValue implements Field, X3DNameTable
{
	/**
	 * Only the member chosen by type holds data: SFBool uses boolValue, SFFloat floatValue,
	 * SFInt32 intValue, SFNode nodeValue, SFString stringValue and SFTime doubleValue. Every
	 * color, rotation and vector type, single or multiple, and MFFloat use floatValues, flattened
	 * so that an SFVec3f is stored as three floats. MFInt32, MFNode, MFString and MFTime use their
	 * own arrays.
	 */
	protected boolean boolValue;
	protected float floatValue;
	protected int intValue;
	protected Node nodeValue;
	protected String stringValue;
	protected double doubleValue;
	/**
	 * The array members start null, and the array setters and getLength read their length, so each
	 * must be given an array before those calls.
	 */
	protected float[] floatValues;
	protected int[] intValues;
	protected Node[] nodeValues;
	protected String[] stringValues;
	protected double[] doubleValues;
	/**
	 * Placeholder until the constructor overwrites type and accessType from fieldTypeInfo.
	 */
	protected int type = UNKNOWN_FIELD;
	protected int accessType = EXPOSEDFIELD;
	protected String fieldName = null;
	protected AbstractNode owner = null;
	protected int fieldIndex;
	/**
	 * Fields that receive a copy of this value in propagateChanges; only the first linkedCount
	 * entries are read.
	 */
	FieldValue[] linkedFields = new FieldValue[0];

	int linkedCount = 0;
	/**
	 * Each row pairs an observer with the userData it registered with. Only the first
	 * observerCount rows are live, and the array grows five rows at a time.
	 */
	Object[][] observers = new Object[0][2];
	int observerCount = 0;
	/**
	 * Route destinations, kept unique by equals; only the first routeCount slots are live, and the
	 * array grows five slots at a time.
	 */
	String[] routes = new String[0];
	int routeCount = 0;

	/**
	 * Row i describes the field at index i in fieldNames: column 0 is its type and column 1 its
	 * access kind, so the rows must stay in the same order as fieldNames. Several rows give 0 as
	 * the access kind, which the constructor stores as it is.
	 */
	private static final int[][] fieldTypeInfo =
	{
		{UNKNOWN_FIELD, 0}, {MFNode, EXPOSEDFIELD}, {SFString, EXPOSEDFIELD}, {MFString, EXPOSEDFIELD},
		{MFString, EXPOSEDFIELD}, {SFVec3f, 0}, {SFVec3f, 0}, {SFVec3f, EXPOSEDFIELD},
		{SFVec3f, EXPOSEDFIELD}, {SFRotation, EXPOSEDFIELD}, {SFVec3f, EXPOSEDFIELD}, {SFRotation, EXPOSEDFIELD},
		{SFVec3f, EXPOSEDFIELD}, {SFNode, EXPOSEDFIELD}, {SFNode, EXPOSEDFIELD}, {SFBool, EXPOSEDFIELD},
		{SFTime, EXPOSEDFIELD}, {SFTime, EXPOSEDFIELD}, {MFString, EXPOSEDFIELD}, {MFColor, EXPOSEDFIELD},
		{SFBool, EVENTOUT}, {MFVec3f, EXPOSEDFIELD}, {SFVec3f, EXPOSEDFIELD}, {SFFloat, EXPOSEDFIELD},
		{SFBool, EXPOSEDFIELD}, {MFNode, EXPOSEDFIELD}, {MFFloat, 0}, {SFColor, EXPOSEDFIELD},
		{MFFloat, EXPOSEDFIELD}, {SFBool, EXPOSEDFIELD}, {SFFloat, EXPOSEDFIELD}, {MFString, EXPOSEDFIELD},
		{SFFloat, EXPOSEDFIELD}, {SFVec3f, EXPOSEDFIELD}, {SFBool, EXPOSEDFIELD}, {SFBool, EVENTOUT},
		{SFVec3f, EVENTOUT}, {SFRotation, EVENTOUT}, {SFTime, EVENTOUT}, {SFTime, EVENTOUT},
		{SFNode, EXPOSEDFIELD}, {SFNode, EXPOSEDFIELD}, {MFNode, EXPOSEDFIELD}, {SFInt32, EXPOSEDFIELD},
		{SFTime, EXPOSEDFIELD}, {SFTime, EVENTOUT}, {SFFloat, EVENTOUT}, {SFTime, EVENTOUT},
		{SFVec3f, EVENTOUT}, {SFBool, EVENTOUT}, {SFTime, EVENTOUT}, {SFFloat, EXPOSEDFIELD},
		{SFBool, EXPOSEDFIELD}, {SFRotation, EXPOSEDFIELD}, {SFVec3f, EXPOSEDFIELD}, {SFTime, EVENTOUT},
		{MFString, 0}, {SFString, 0}, {MFVec2f, EXPOSEDFIELD}, {SFFloat, EVENTIN},
		{MFFloat, EXPOSEDFIELD}, {MFColor, EXPOSEDFIELD}, {SFColor, EVENTOUT}, {MFVec3f, EXPOSEDFIELD},
		{MFVec3f, EVENTOUT}, {MFRotation, EXPOSEDFIELD}, {SFRotation, EVENTOUT}, {MFVec3f, EXPOSEDFIELD},
		{SFVec3f, EVENTOUT}, {MFFloat, EXPOSEDFIELD}, {SFFloat, EVENTOUT}, {MFInt32, EVENTIN},
		{MFInt32, EVENTIN}, {SFNode, EXPOSEDFIELD}, {SFNode, EXPOSEDFIELD}, {SFBool, 0},
		{MFInt32, 0}, {SFFloat, 0}, {SFBool, 0}, {MFInt32, 0},
		{SFFloat, EXPOSEDFIELD}, {MFColor, EXPOSEDFIELD}, {SFBool, EVENTIN}, {SFColor, EXPOSEDFIELD}
	};

	/**
	 * fieldIndexParam must be a valid row of both fieldNames and fieldTypeInfo, or the lookup
	 * throws ArrayIndexOutOfBoundsException, and nodeParam must not be null. The last step
	 * registers this object in the owner's table under its name, so a second FieldValue with the
	 * same index on the same node replaces the first there.
	 */
	protected FieldValue(AbstractNode nodeParam, int fieldIndexParam)
	{
		owner = nodeParam;
		fieldIndex = fieldIndexParam;
		fieldName = fieldNames[fieldIndex];
		type = fieldTypeInfo[fieldIndex][0];
		accessType = fieldTypeInfo[fieldIndex][1];
		owner.putField(fieldName, this);
	}

	/**
	 * Registration is keyed by the identity of both observer and userData, so the same observer
	 * may be added again with different userData, while a repeated pair is ignored. For example,
	 * the array starts with no rows, so the first call makes room for 5 and the sixth grows it to
	 * 10, copying the existing rows.
	 */
	public void addObserver(EventObserver observer, Object userData)
	{
		for(int i = 0; i < observerCount; ++i)
		{
			if(observers[i][0] == observer &&
			   observers[i][1] == userData)
			{
				return;
			}
		}

		if(observerCount == observers.length)
		{
			Object[][] newObservers = 
				new Object[observerCount + 5][2];
			System.arraycopy(observers, 0, newObservers, 0, 
				observerCount);
			observers = newObservers;
		}
		observers[observerCount][0] = observer;
		observers[observerCount][1] = userData;
		++observerCount;
	}

	/**
	 * Works like addObserver, but duplicates are detected with equals on the destination string
	 * rather than by identity.
	 */
	protected void addRoute(String destination)
	{
		for(int i = 0; i < routeCount; ++i)
		{
			if(routes[i].equals(destination))
				return;
		}

		if(routeCount == routes.length)
		{
			String[] newRoutes = new String[routeCount + 5];
			System.arraycopy(routes, 0, newRoutes, 0, 
				routeCount);
			routes = newRoutes;
		}
		routes[routeCount] = destination;
		++routeCount;
	}

	/**
	 * Fan-out runs in a fixed order. First each linked field gets the value, followed by its
	 * owner's fieldChanged; then observers are notified in registration order; then routes are
	 * sent. Array values are copied into the linked field's existing array rather than replacing
	 * it, so each linked array must already be at least as long as this one. Otherwise
	 * System.arraycopy throws and the later stages are skipped.
	 */
	protected void propagateChanges()
	{
		for (int i = 0; i < linkedCount; ++i)
		{
			FieldValue linkedField = linkedFields[i];
			// SFImage and unknown types match no case, so nothing is copied, yet the linked owner
			// is still told its field changed.
			switch(type)
			{
				case SFBool:
					linkedField.boolValue = boolValue;
					break;
				case SFFloat:
					linkedField.floatValue = floatValue;
					break;
				case SFNode:
					linkedField.nodeValue = nodeValue;
					break;
				case SFInt32:
					linkedField.intValue = intValue;
					break;
				case SFString:
					linkedField.stringValue = stringValue;
					break;
				case SFTime:
					linkedField.doubleValue = doubleValue;
					break;
				case SFColor:
				case SFRotation:
				case SFVec2f:
				case SFVec3f:
				case MFColor:
				case MFFloat:
				case MFRotation:
				case MFVec2f:
				case MFVec3f:
					System.arraycopy(floatValues, 0, 
						linkedField.floatValues, 0,
						floatValues.length);
					break;
				case MFInt32:
					System.arraycopy(intValues, 0, 
						linkedField.intValues, 0,
						intValues.length);
					break;
				case MFNode:
					System.arraycopy(nodeValues, 0, 
						linkedField.nodeValues, 0,
						nodeValues.length);
					break;
				case MFString:
					System.arraycopy(stringValues, 0, 
						linkedField.stringValues, 0,
						stringValues.length);
					break;
				case MFTime:
					System.arraycopy(doubleValues, 0, 
						linkedField.doubleValues, 0,
						doubleValues.length);
					break;
			}
			linkedField.owner.fieldChanged(linkedField);
		}

		if(observerCount != 0)
		{
			// Each observer gets FIELD_CHANGED with this field as the source and the userData it
			// registered with.
			for(int i = 0; i < observerCount; ++i)
			{
				((EventObserver)observers[i][0]).onEvent(
					EventObserver.FIELD_CHANGED, this, observers[i][1]);
			}
		}

		if(routeCount != 0)
		{
			for(int i = 0; i < routeCount; ++i)
			{
				// One background load per route. The request string joins the destination, the
				// digit 4, the owner's name and this field's name, separated by mapped literals,
				// so it carries the field's identity but not its value.
				owner.browser.loadInBackground(
					routes[i] + "" + 4 + 
					mapChars("") + 
					owner.name + 
					mapChars("") + 
					fieldName + "");
			}
		}		
	}

	public int getAccessType()
	{
		return accessType;
	}

	/**
	 * Counts stored elements, not logical items: vector, color and rotation types return the
	 * number of floats, so an SFVec3f reports 3 and an MFVec3f holding two vectors reports 6.
	 * Single-value types, including SFImage, return 1, and a type outside every case returns -1.
	 */
	public int getLength()
	{
		switch(type)
		{
		case SFBool:
		case SFFloat:
		case SFImage:
		case SFInt32:
		case SFNode:
		case SFString:
		case SFTime:
			return 1;
		case SFColor:
		case SFRotation:
		case SFVec2f:
		case SFVec3f:
		case MFColor:
		case MFFloat:
		case MFRotation:
		case MFVec2f:
		case MFVec3f:
			return floatValues.length;
		case MFInt32:
			return intValues.length;
		case MFNode:
			return nodeValues.length;
		case MFString:
			return stringValues.length;
		case MFTime:
			return doubleValues.length;
		}
		return -1;
	}

	public String getName()
	{
		return fieldName;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * Each single-value getter throws IllegalArgumentException when type is not the one it serves.
	 */
	public boolean getValueBool()
		throws IllegalArgumentException
	{
		if (type != SFBool)
			throw new IllegalArgumentException();
		return (boolValue);
	}

	public double getValueDouble()
	throws IllegalArgumentException
	{
		if(type != SFTime)
			throw new IllegalArgumentException();
		return doubleValue;
	}

	/**
	 * A count of -1 returns the backing array itself, so writes into it change the field without
	 * fieldChanged being called. Any other count returns a fresh copy of numberOfItems elements
	 * from startIndex; for example, start 2 with count 3 copies elements 2, 3 and 4. A range past
	 * the end throws from System.arraycopy.
	 */
	public double[] getValueDoubleArray(int startIndex, 
			int numberOfItems) 
		throws IllegalArgumentException, 
		ArrayIndexOutOfBoundsException
	{
		if(type != MFTime)
			throw new IllegalArgumentException();
		if (numberOfItems == -1) 
			return doubleValues;
		double[] result = new double[numberOfItems];
		System.arraycopy(doubleValues, startIndex, 
			result, 0, numberOfItems);
		return result;
	}	

	public float getValueFloat()
		throws IllegalArgumentException
	{
		if (type != SFFloat)
			throw new IllegalArgumentException();
		return (floatValue);
	}

	/**
	 * Indexes count floats, not vectors: for MFVec3f, startIndex 3 with count 3 returns the second
	 * vector. The -1 and copy rules are those of getValueDoubleArray.
	 */
	public float[] getValueFloatArray(int startIndex, int numberOfItems)
		throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if ((type != SFColor) && (type != SFRotation) &&
			(type != SFVec2f) && (type != SFVec3f) &&
			(type != MFColor) && (type != MFFloat) &&
			(type != MFRotation) && (type != MFVec2f) &&
			(type != MFVec3f))
			throw new IllegalArgumentException();
		if (numberOfItems == -1)
			return (floatValues);
		else
		{
			float[] values = new float[numberOfItems];
			System.arraycopy(floatValues, startIndex, values, 0, numberOfItems);
			return (values);
		}
	}

	public int getValueInt()
		throws IllegalArgumentException
	{
		if (type != SFInt32)
			throw new IllegalArgumentException();
		return (intValue);
	}

	public int[] getValueIntArray(int startIndex, int numberOfItems)
		throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (type != MFInt32)
			throw new IllegalArgumentException();
		if (numberOfItems == -1)
			return (intValues);
		else
		{
			int[] values = new int[numberOfItems];
			System.arraycopy(intValues, startIndex, values, 0, numberOfItems);
			return (values);
		}
	}

	public Node getValueNode()
		throws IllegalArgumentException
	{
		if (type != SFNode)
			throw new IllegalArgumentException();
		return (nodeValue);
	}

	public Node[] getValueNodeArray(int startIndex, int numberOfItems)
		throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (type != MFNode)
			throw new IllegalArgumentException();
		if (numberOfItems == -1)
			return (nodeValues);
		else
		{
			Node[] nodes = new Node[numberOfItems];
			System.arraycopy(nodeValues, startIndex, nodes, 0, numberOfItems);
			return (nodes);
		}
	}

	public String getValueString()
		throws IllegalArgumentException
	{
		if (type != SFString)
			throw new IllegalArgumentException();
		return (stringValue);
	}

	public String[] getValueStringArray(int startIndex, int numberOfItems)
		throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (type != MFString)
			throw new IllegalArgumentException();
		if (numberOfItems == -1)
			return (stringValues);
		else
		{
			String[] values = new String[numberOfItems];
			System.arraycopy(stringValues, startIndex, values, 0, numberOfItems);
			return values;
		}
	}

	/**
	 * Walks a node list depth first. Each non-null element gets parent as its parent, and any
	 * ContainerNode among them has its own children relinked to itself in the same way. Every
	 * element must be an AbstractNode, or the cast throws ClassCastException.
	 */
	private void linkNodes(Node parent, Node[] nodes)
	{
		int max=nodes.length;
		for (int i=0; i<max; i++) 
		{
			AbstractNode node = (AbstractNode)nodes[i];
			if (node != null) 
			{
				node.parent = (AbstractNode)parent;
				if (node instanceof ContainerNode) {
					linkNodes(node, ((ContainerNode)node).childrenField.nodeValues);
				}
			}
		}
	}

	/**
	 * Searches from the end and returns quietly when the pair was never registered. For example,
	 * with 4 rows and a match at row 1, rows 2 and 3 shift down to 1 and 2, row 3 is replaced by
	 * an empty row and the count drops to 3.
	 */
	public void removeObserver(EventObserver observer, Object userData)
	{
		int i;
		for(i = observerCount; --i >= 0;)
		{
			if(observers[i][0] == observer && observers[i][1] == userData)
				break;
		}
		if(i < 0)
			return;
		if(i != observerCount - 1)
		{
			System.arraycopy(observers, i + 1, observers, i, 
				observerCount - i - 1);
			observers[observerCount - 1] = new Object[2];
		}
		--observerCount;
	}

	/**
	 * Removes one matching destination, found by equals, and shifts the later ones down one slot
	 * as removeObserver does.
	 */
	protected void removeRoute(String destination)
	{
		int i;
		for(i = routeCount; --i >= 0;)
		{
			if(routes[i].equals(destination))
				break;
		}
		if(i < 0)
			return;
		if(i != routeCount - 1)
		{
			System.arraycopy(routes, i + 1, routes, i, 
				routeCount - i - 1);
		}
		--routeCount;
	}

	/**
	 * The scalar setters reject a mismatched type with IllegalArgumentException, store the value,
	 * then call the owner's fieldChanged; they do not call propagateChanges themselves.
	 */
	public void setValueBool(boolean value)
		throws IllegalArgumentException
	{
		if (type != SFBool)
			throw new IllegalArgumentException();
		boolValue = value;
		owner.fieldChanged(this);
	}

	public void setValueDouble(double value)
	throws IllegalArgumentException
	{
		if(type != SFTime)
			throw new IllegalArgumentException();
		doubleValue = value;
		owner.fieldChanged(this);
	}

	/**
	 * A count of -1 means all of values. With startIndex 0 the backing array is also reallocated
	 * to exactly that length, so the field can shrink, while any other start only ever grows it.
	 * When the range runs past the end, the array is extended to startIndex plus count, keeping
	 * earlier elements. Example: length 4, start 3 and count 3 grow it to 6, keep elements 0 to 2
	 * and write 3 to 5.
	 */
	public void setValueDoubleArray(int startIndex, int numberOfItems, 
			double[] values) 
		throws IllegalArgumentException, 
		ArrayIndexOutOfBoundsException
	{
		if(type != MFTime)
			throw new IllegalArgumentException();
		if (numberOfItems == -1)
		{
			numberOfItems = values.length;
			if (startIndex == 0 && doubleValues.length != numberOfItems)
				doubleValues = new double[numberOfItems];
		}
		if (numberOfItems + startIndex > doubleValues.length)
		{
			double[] newValues = new double[numberOfItems + startIndex];
			System.arraycopy(doubleValues, 0, newValues, 0, 
					doubleValues.length);
			doubleValues = newValues;
		}
		System.arraycopy(values, 0, doubleValues, startIndex, numberOfItems);
		owner.fieldChanged(this);
	}	

	public void setValueFloat(float value)
		throws IllegalArgumentException
	{
		if (type != SFFloat)
			throw new IllegalArgumentException();
		floatValue = value;
		owner.fieldChanged(this);
	}

	/**
	 * Same sizing rules as setValueDoubleArray, with start and count measured in floats rather
	 * than in vectors.
	 */
	public void setValueFloatArray(int startIndex, int numberOfItems, float[] values)
		throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if ((type != SFColor) && (type != SFRotation) &&
			(type != SFVec2f) && (type != SFVec3f) &&
			(type != MFColor) && (type != MFFloat) &&
			(type != MFRotation) && (type != MFVec2f) &&
			(type != MFVec3f))
			throw new IllegalArgumentException();
		if (numberOfItems == -1)
		{
			numberOfItems = values.length;
			if (startIndex == 0 && floatValues.length != numberOfItems)
				floatValues = new float[numberOfItems];
		}
		if (numberOfItems + startIndex > floatValues.length)
		{
			float[] newValues = new float[numberOfItems + startIndex];
			System.arraycopy(floatValues, 0, newValues, 0, 
					floatValues.length);
			floatValues = newValues;
		}
		System.arraycopy(values, 0, floatValues, startIndex, numberOfItems);
		owner.fieldChanged(this);
	}

	public void setValueInt(int value)
		throws IllegalArgumentException
	{
		if (type != SFInt32)
			throw new IllegalArgumentException();
		intValue = value;
		owner.fieldChanged(this);
	}

	public void setValueIntArray(int startIndex, int numberOfItems, int[] values)
		throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (type != MFInt32)
			throw new IllegalArgumentException();
		if (numberOfItems == -1)
		{
			numberOfItems = values.length;
			if (startIndex == 0 && intValues.length != numberOfItems)
				intValues = new int[numberOfItems];
		}
		if (numberOfItems + startIndex > intValues.length)
		{
			int[] newValues = new int[numberOfItems + startIndex];
			System.arraycopy(intValues, 0, newValues, 0, 
					intValues.length);
			intValues = newValues;
		}
		System.arraycopy(values, 0, intValues, startIndex, numberOfItems);
		owner.fieldChanged(this);
	}

	/**
	 * When the new node is not null it gets the owner as its parent; the node held before keeps
	 * whatever parent it had. value must be an AbstractNode, or the cast throws.
	 */
	public void setValueNode(Node value)
		throws IllegalArgumentException
	{
		if (type != SFNode)
			throw new IllegalArgumentException();
		nodeValue = value;
		if (nodeValue != null)
			((AbstractNode)nodeValue).parent = owner;
		owner.fieldChanged(this);
	}

	/**
	 * After the copy, linkNodes runs over the whole array, not just the written range. Every node
	 * it holds is re-parented to the owner, and each ContainerNode's children to that container,
	 * down the whole tree.
	 */
	public void setValueNodeArray(int startIndex, int numberOfItems, Node[] values)
		throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (type != MFNode)
			throw new IllegalArgumentException();
		if (numberOfItems == -1)
		{
			numberOfItems = values.length;
			if (startIndex == 0 && nodeValues.length != numberOfItems)
				nodeValues = new Node[numberOfItems];
		}
		if (numberOfItems + startIndex > nodeValues.length)
		{
			Node[] newValues = new Node[numberOfItems + startIndex];
			System.arraycopy(nodeValues, 0, newValues, 0, 
					nodeValues.length);
			nodeValues = newValues;
		}
		System.arraycopy(values, 0, nodeValues, startIndex, numberOfItems);
		linkNodes(owner, nodeValues);
		owner.fieldChanged(this);
	}

	public void setValueString(String value)
		throws IllegalArgumentException
	{
		if (type != SFString)
			throw new IllegalArgumentException();
		// Copies the string into a new object; a null value throws NullPointerException from the
		// String constructor.
		stringValue = new String(value);
		owner.fieldChanged(this);
	}

	public void setValueStringArray(int startIndex, int numberOfItems, String[] values)
		throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (type != MFString)
			throw new IllegalArgumentException();
		if (numberOfItems == -1)
		{
			numberOfItems = values.length;
			if (startIndex == 0 && stringValues.length != numberOfItems)
				stringValues = new String[numberOfItems];
		}
		if (numberOfItems + startIndex > stringValues.length)
		{
			String[] newValues = new String[numberOfItems + startIndex];
			System.arraycopy(stringValues, 0, newValues, 0, 
					stringValues.length);
			stringValues = newValues;
		}
		System.arraycopy(values, 0, stringValues, startIndex, numberOfItems);
		owner.fieldChanged(this);
	}

	/**
	 * Renders the value by type: SFBool picks one of two mapped literals, vector types write each
	 * float after a space, and the multi-value types wrap their elements in fixed literals.
	 * SFNode, MFNode and SFImage match no case, so nothing is appended for them.
	 */
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		int i;

		switch(type)
		{
		case SFBool:
			s.append(boolValue ? mapChars("") : mapChars(""));
			break;
		case SFColor:
		case SFRotation:
		case SFVec2f:
		case SFVec3f:
			for(i = 0; i < floatValues.length; ++i)
				s.append(" " + floatValues[i]);
			break;
		case SFFloat:
			s.append("" + floatValue);
			break;
		case SFInt32:
			s.append("" + intValue);
			break;
		case SFString:
			s.append("" + stringValue + "");
			break;
		case SFTime:
			s.append("" + doubleValue);
			break;
		case MFColor:
		case MFFloat:
		case MFRotation:
		case MFVec2f:
		case MFVec3f:
			s.append("");
			for(i = 0; i < floatValues.length; ++i)
				s.append(" " + floatValues[i]);
			s.append("");
			break;
		case MFInt32:
			s.append("");
			for(i = 0; i < intValues.length; ++i)
				s.append(" " + intValues[i]);
			s.append("");
			break;
		case MFString:
			s.append("");
			for(i = 0; i < stringValues.length; ++i)
				s.append("" + stringValues[i] + "");
			s.append("");
			break;
		case MFTime:
			s.append("");
			for(i = 0; i < doubleValues.length; ++i)
				s.append(" " + doubleValues[i]);
			s.append("");
		}
		return s.toString();
	}

	// shifts each character back by the matching key character, wrapping non-positive results by 127
	private static String mapChars(String decrypt) {
        char[] w1 = decrypt.toCharArray();
        char[] w2 = "".toCharArray();
        int m = w1.length;
        int n = w2.length;
        int j;
        for (int i = 0; i < m; i++) {
            j = (i % n);
            int c = w1[i] - w2[j];
            if (c <= 0) c += 127;
            w1[i] = (char) c;
        }
        return new String(w1);
    }

}
