/*
 * Holds a pick result in public fields: two 3-element hit points, a 4x4 matrix, a node path and an
 * info word.
 */
package x3d;

public class PickInfo
{
		      public float[] hitLocal;
		      public float[] hitGlobal;
		public float[][] matrix;
		public Node[] nodePath;
          public int info;

          /**
           * Each flag sits in its own bit, so no two flags share a value.
           */
          public static final int PICK_NODE = 0x1;
          public static final int PICK_PATH = 0x2;
          public static final int PICK_MATRIX = 0x10;

          public static final int PICK_RAY = 0x100;
          public static final int PICK_MOUSE = 0x200;


    public PickInfo() {
                             info = 0;
                      hitLocal    = new float[3];
                   hitGlobal      = new float[3];
                   matrix  = new float[4][4];
                   // Unlike the arrays above, nodePath starts null, so readers must check it
                   // before use.
                   nodePath = null;
    }
  
}
