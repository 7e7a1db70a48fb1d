package prirafen;

import x3d.EventObserver;
import x3d.Field;
import x3d.Node;

class FieldValue implements Field, X3DNameTable
{
	protected boolean boolValue;
	protected float floatValue;
	protected int intValue;
	protected Node nodeValue;
	protected String stringValue;
	protected double doubleValue;
	protected float[] floatValues;
	protected int[] intValues;
	protected Node[] nodeValues;
	protected String[] stringValues;
	protected double[] doubleValues;
	protected int type = -1;
	protected int accessType = 3;
	protected String fieldName = null;
	protected AbstractNode owner = null;
	protected int fieldIndex;
	FieldValue[] linkedFields = new FieldValue[0];

	int linkedCount = 0;
	Object[][] observers = new Object[0][2];
	int observerCount = 0;
	String[] routes = new String[0];
	int routeCount = 0;

	private static final int[][] fieldTypeInfo =
	{
		{-1, 0}, {15, 3}, {8, 3}, {17, 3}, {17, 3}, {11, 0}, {11, 0}, {11, 3},
		{11, 3}, {7, 3}, {11, 3}, {7, 3}, {11, 3}, {6, 3}, {6, 3}, {1, 3},
		{9, 3}, {9, 3}, {17, 3}, {12, 3}, {1, 2}, {20, 3}, {11, 3}, {3, 3},
		{1, 3}, {15, 3}, {13, 0}, {2, 3}, {13, 3}, {1, 3}, {3, 3}, {17, 3},
		{3, 3}, {11, 3}, {1, 3}, {1, 2}, {11, 2}, {7, 2}, {9, 2}, {9, 2},
		{6, 3}, {6, 3}, {15, 3}, {5, 3}, {9, 3}, {9, 2}, {3, 2}, {9, 2},
		{11, 2}, {1, 2}, {9, 2}, {3, 3}, {1, 3}, {7, 3}, {11, 3}, {9, 2},
		{17, 0}, {8, 0}, {19, 3}, {3, 1}, {13, 3}, {12, 3}, {2, 2}, {20, 3},
		{20, 2}, {16, 3}, {7, 2}, {20, 3}, {11, 2}, {13, 3}, {3, 2}, {14, 1},
		{14, 1}, {6, 3}, {6, 3}, {1, 0}, {14, 0}, {3, 0}, {1, 0}, {14, 0},
		{3, 3}, {12, 3}, {1, 1}, {2, 3}
	};

	protected FieldValue(AbstractNode nodeParamob, int fieldParamnd)
	{
		owner = nodeParamob;
		fieldIndex = fieldParamnd;
		fieldName = fieldNames[fieldIndex];
		type = fieldTypeInfo[fieldIndex][0];
		accessType = fieldTypeInfo[fieldIndex][1];
		owner.putField(fieldName, this);
	}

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

	protected void propagateChanges()
	{
		for (int i = 0; i < linkedCount; ++i)
		{
			FieldValue linkedField = (FieldValue)linkedFields[i];
			switch(type)
			{
				case 1:
					linkedField.boolValue = boolValue;
					break;
				case 3:
					linkedField.floatValue = floatValue;
					break;
				case 6:
					linkedField.nodeValue = nodeValue;
					break;
				case 5:
					linkedField.intValue = intValue;
					break;
				case 8:
					linkedField.stringValue = stringValue;
					break;
				case 9:
					linkedField.doubleValue = doubleValue;
					break;
				case 2:
				case 7:
				case 10:
				case 11:
				case 12:
				case 13:
				case 16:
				case 19:
				case 20:
					System.arraycopy(floatValues, 0, 
						linkedField.floatValues, 0,
						floatValues.length);
					break;
				case 14:
					System.arraycopy(intValues, 0, 
						linkedField.intValues, 0,
						intValues.length);
					break;
				case 15:
					System.arraycopy(nodeValues, 0, 
						linkedField.nodeValues, 0,
						nodeValues.length);
					break;
				case 17:
					System.arraycopy(stringValues, 0, 
						linkedField.stringValues, 0,
						stringValues.length);
					break;
				case 18:
					System.arraycopy(doubleValues, 0, 
						linkedField.doubleValues, 0,
						doubleValues.length);
					break;
			}
			linkedField.owner.fieldChanged(linkedField);
		}

		if(observerCount != 0)
		{
			for(int i = 0; i < observerCount; ++i)
			{
				((EventObserver)observers[i][0]).onEvent(
					4, this, observers[i][1]);
			}
		}

		if(routeCount != 0)
		{
			for(int i = 0; i < routeCount; ++i)
			{
				((AbstractNode)owner).browser.loadInBackground(
					routes[i] + "" + 4 + 
					mapChars("") + 
					((AbstractNode)owner).name + 
					mapChars("") + 
					fieldName + "");
			}
		}		
	}

	public int getAccessType()
	{
		return accessType;
	}

	public int getLength()
	{
		switch(type)
		{
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 9:
			return 1;
		case 2:
		case 7:
		case 10:
		case 11:
		case 12:
		case 13:
		case 16:
		case 19:
		case 20:
			return floatValues.length;
		case 14:
			return intValues.length;
		case 15:
			return nodeValues.length;
		case 17:
			return stringValues.length;
		case 18:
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

	public boolean getValueBool()
		throws IllegalArgumentException
	{
		if (type != 1)
			throw new IllegalArgumentException();
		return (boolValue);
	}

	public double getValueDouble()
	throws IllegalArgumentException
	{
		if(type != 9)
			throw new IllegalArgumentException();
		return doubleValue;
	}

	public double[] getValueDoubleArray(int startIndex, 
			int numberOfItems) 
		throws IllegalArgumentException, 
		ArrayIndexOutOfBoundsException
	{
		if(type != 18)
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
		if (type != 3)
			throw new IllegalArgumentException();
		return (floatValue);
	}

	public float[] getValueFloatArray(int startIndex, int numberOfItems)
		throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if ((type != 2) && (type != 7) &&
			(type != 10) && (type != 11) &&
			(type != 12) && (type != 13) &&
			(type != 16) && (type != 19) &&
			(type != 20))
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
		if (type != 5)
			throw new IllegalArgumentException();
		return (intValue);
	}

	public int[] getValueIntArray(int startIndex, int numberOfItems)
		throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (type != 14)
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
		if (type != 6)
			throw new IllegalArgumentException();
		return (nodeValue);
	}

	public Node[] getValueNodeArray(int startIndex, int numberOfItems)
		throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (type != 15)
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
		if (type != 8)
			throw new IllegalArgumentException();
		return (stringValue);
	}

	public String[] getValueStringArray(int startIndex, int numberOfItems)
		throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (type != 17)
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

	public void setValueBool(boolean value)
		throws IllegalArgumentException
	{
		if (type != 1)
			throw new IllegalArgumentException();
		boolValue = value;
		owner.fieldChanged(this);
	}

	public void setValueDouble(double value)
	throws IllegalArgumentException
	{
		if(type != 9)
			throw new IllegalArgumentException();
		doubleValue = value;
		owner.fieldChanged(this);
	}

	public void setValueDoubleArray(int startIndex, int numberOfItems, 
			double[] values) 
		throws IllegalArgumentException, 
		ArrayIndexOutOfBoundsException
	{
		if(type != 18)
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
		if (type != 3)
			throw new IllegalArgumentException();
		floatValue = value;
		owner.fieldChanged(this);
	}

	public void setValueFloatArray(int startIndex, int numberOfItems, float[] values)
		throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if ((type != 2) && (type != 7) &&
			(type != 10) && (type != 11) &&
			(type != 12) && (type != 13) &&
			(type != 16) && (type != 19) &&
			(type != 20))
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
		if (type != 5)
			throw new IllegalArgumentException();
		intValue = value;
		owner.fieldChanged(this);
	}

	public void setValueIntArray(int startIndex, int numberOfItems, int[] values)
		throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (type != 14)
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

	public void setValueNode(Node value)
		throws IllegalArgumentException
	{
		if (type != 6)
			throw new IllegalArgumentException();
		nodeValue = value;
		if (nodeValue != null)
			((AbstractNode)nodeValue).parent = owner;
		owner.fieldChanged(this);
	}

	public void setValueNodeArray(int startIndex, int numberOfItems, Node[] values)
		throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (type != 15)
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
		if (type != 8)
			throw new IllegalArgumentException();
		stringValue = new String(value);
		owner.fieldChanged(this);
	}

	public void setValueStringArray(int startIndex, int numberOfItems, String[] values)
		throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (type != 17)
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

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		int i;

		switch(type)
		{
		case 1:
			s.append(boolValue ? mapChars("") : mapChars(""));
			break;
		case 2:
		case 7:
		case 10:
		case 11:
			for(i = 0; i < floatValues.length; ++i)
				s.append(" " + floatValues[i]);
			break;
		case 3:
			s.append("" + floatValue);
			break;
		case 5:
			s.append("" + intValue);
			break;
		case 8:
			s.append("" + stringValue + "");
			break;
		case 9:
			s.append("" + doubleValue);
			break;
		case 12:
		case 13:
		case 16:
		case 19:
		case 20:
			s.append("");
			for(i = 0; i < floatValues.length; ++i)
				s.append(" " + floatValues[i]);
			s.append("");
			break;
		case 14:
			s.append("");
			for(i = 0; i < intValues.length; ++i)
				s.append(" " + intValues[i]);
			s.append("");
			break;
		case 17:
			s.append("");
			for(i = 0; i < stringValues.length; ++i)
				s.append("" + stringValues[i] + "");
			s.append("");
			break;
		case 18:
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
