/*
 * Base for scene nodes. It keeps the node's name, its type name looked up from nodeNames by index,
 * its parent, its browser and a table of fields keyed by name, which FieldValue fills through
 * putField. Subclasses supply the animation, change, loading and activation behaviour. getField
 * resolves names, falling back to a retry after trimming a marker prefix or suffix.
 */
package prirafen;

import java.util.Hashtable;

import x3d.Field;
import x3d.Node;
import x3d.X3DException;

abstract class AbstractNode implements Node, X3DNameTable, Cloneable 
{
	protected String typeName = null;
	protected String name = null;
	protected Hashtable fields = new Hashtable();
	protected AbstractNode parent = null;
	protected prirafen3d browser;
	protected int typeIndex;

	protected AbstractNode(String nameParam, int nodeTypeIndex, prirafen3d browserParam)
	{
		name = nameParam;
		// nodeTypeIndex must be a valid index into nodeNames, or this throws
		// ArrayIndexOutOfBoundsException.
		typeName = nodeNames[nodeTypeIndex];
		typeIndex = nodeTypeIndex;
		browser = browserParam;
	}

	protected abstract void animateTo(float[] values, float[] destValues, boolean up);

	protected AbstractNode cloneNode()
	{
		try 
		{
			// On failure this prints a message and returns null, so callers must check the result.
			return (AbstractNode)this.clone();
		}
		catch (Exception e)
		{
			System.out.println(mapChars(""));
			return null;
		}
	}

	protected abstract void fieldChanged(FieldValue theField);

	public Field getField(String fieldName)
		throws X3DException
	{
		Object f = fields.get(fieldName);
		if (f == null)
		{
			// In the fallback, a name that starts with the first marker loses its first four
			// characters, and one that ends with the second loses its last eight; any miss throws
			// X3DException rather than returning null.
			if (fieldName.startsWith(mapChars(""))) {
				f = fields.get(fieldName.substring(4));
			} else if (fieldName.endsWith(mapChars(""))) {
				int l=fieldName.length();
				f = fields.get(fieldName.substring(0,l-8));
			}
		}
		
		if (f == null)
			throw new X3DException();
		else
			return ((Field)f);
	}

	public String getName()
		throws X3DException
	{
		return name;
	}

	public String getType()
		throws X3DException
	{
		return typeName;
	}

	protected abstract void loadUrl(String uri);
	protected abstract void setActive(boolean active);

	protected void putField(String fieldName, Field f)
	{
		fields.put(fieldName,f);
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
