/*
 * Holds geometry nodes for three type codes: indexed faces (30), indexed lines (31) and points
 * (32), all reading vertex positions from a coord node's point field. Field events copy new index
 * arrays, recompute the bounding box and normals, and mark the browser for redraw. On the first
 * draw animateTo computes bounds and cleans the face index list. Each later draw culls against the
 * bounding box, grows the per-vertex entry array and hands the node to the browser renderer
 * matching its type. Normals are computed lazily: clearing normalIndices forces a recomputation
 * before the next face render.
 */
package prirafen;

class SensorNode extends AbstractNode {
   /**
    * Only ever grows, by appending fresh entries; existing entries are kept across frames.
    */
   protected ChildEntry[] vertexInfo = new ChildEntry[0];    //one entry per vertex, grown on demand

   /**
    * Filled by computeBounds; size starts at -1 in every axis until the first computation.
    */
   protected float[] center;           //center and size of bounding box of the coordinates
   protected float[] size;
   private boolean boundsComputed;

   protected FieldValue coordIndexEvent;              //fieldID=71
   protected FieldValue texCoordIndexEvent;             //fieldID=72
   protected FieldValue coord;                             //fieldID=73
   protected FieldValue texCoord;                             //fieldID=74
   protected FieldValue ccw;                      //fieldID=75
   protected FieldValue coordIndexField;              //fieldID=76
   protected FieldValue creaseAngle;                 //fieldID=77
   protected FieldValue solid;            //fieldID=78
   protected FieldValue texCoordIndex;                  //fieldID=79

   /**
    * normalIndices has one entry per coordIndex slot and points into faceNormals; a null value
    * tells animateTo to recompute normals.
    */
   protected int[] normalIndices;       //array of normal indices, see faceNormals
   protected Bounds[] faceNormals;      //array of normals
   protected int normalCount; //number of facet normals computed

   protected SensorNode(String name, int type, prirafen3d browser) {
      super(name, type, browser); 

      normalIndices = null;
      faceNormals = null;
      center = new float[3];
      size = new float[] { -1, -1, -1 };
      boundsComputed = false;

      // Type 30 creates all nine fields with defaults ccw = true, solid = true and creaseAngle =
      // 0; type 31 creates only the coordinate and index fields, and type 32 only coord.
      switch (type) {
      case 30 :
	 coordIndexEvent = new FieldValue(this, 71);
	 texCoordIndexEvent = new FieldValue(this, 72);
	 coord = new FieldValue(this, 73);
	 texCoord = new FieldValue(this, 74);
	 ccw = new FieldValue(this, 75);
	 coordIndexField = new FieldValue(this, 76);
	 creaseAngle = new FieldValue(this, 77);
	 solid = new FieldValue(this, 78);
	 texCoordIndex = new FieldValue(this, 79);

	 ccw.boolValue = true;                          //default
	 solid.boolValue = true;                    //default
	 creaseAngle.floatValue = (float) 0.0;                //default
	 coordIndexEvent.intValues = new int[0];
	 texCoordIndexEvent.intValues = new int[0];
         break;

      case 31: //IndexedLineSet
	 coordIndexEvent = new FieldValue(this, 71);
	 coord = new FieldValue(this, 73);
	 coordIndexField = new FieldValue(this, 76);
	 coordIndexEvent.intValues = new int[0];
	 break;

      case 32: //PointSet
        coord = new FieldValue(this, 73);
	break;
      }
   }

   /**
    * Axis-aligned box over the packed x, y, z floats. The first point seeds min and max, so at
    * least one point is needed, and the loop reads whole triples. Example: points (0,0,0) and
    * (2,4,-2) give center (1, 2, -1) and size (2, 4, 2).
    */
   protected void computeBounds() {
      boundsComputed = true;

      float[] data = ((MediaNode) coord.nodeValue).pointField.floatValues;

      int dataLength = data.length;
      float maxX, minX, maxY, minY, maxZ, minZ;
      int i = 0; //index into data

      maxX = minX = data[i++];
      maxY = minY = data[i++];
      maxZ = minZ = data[i++];

      while (i < dataLength) {
	 float d = data[i++];                      //X
	 if (d > maxX) { maxX = d; }
	 if (d < minX) { minX = d; }

	 d = data[i++];                            //Y
	 if (d > maxY) { maxY = d; }
	 if (d < minY) { minY = d; }

	 d = data[i++];                            //Z
	 if (d > maxZ) { maxZ = d; }
	 if (d < minZ) { minZ = d; }
      }

      center[0] = (maxX + minX) / 2f;
      center[1] = (maxY + minY) / 2f;
      center[2] = (maxZ + minZ) / 2f;

      size[0] = Math.abs(maxX - minX);
      size[1] = Math.abs(maxY - minY);
      size[2] = Math.abs(maxZ - minZ);
   }

   //compute facet normals, or averaged per-vertex normals when creaseAngle > 0
   protected void computeNormals() {
      if (super.typeIndex != 30) {
         return;
      }

      boolean useCreaseAngle = (creaseAngle.floatValue > 0);

      float[] data = ((MediaNode) coord.nodeValue).pointField.floatValues;
      int[] coordIndex = coordIndexField.intValues;
      int coordIndexCount = coordIndex.length;

      if (coordIndexCount == 0) {
	 return;
      }

      // Allocated before the empty-index check can no longer return, so an empty index list leaves
      // earlier normals in place.
      normalIndices = new int[coordIndexCount];

      float[] normAvg = null;
      Bounds[] avgNorm = null;

      normalCount = 0;

      int vertexCount = data.length / 3;

      if (useCreaseAngle) {
	 // allocate average array
	 avgNorm = new Bounds[vertexCount];

	 for (int j = 0; j < vertexCount; j++) {
	    avgNorm[j] = new Bounds();
	 }

	 normAvg = new float[vertexCount];
      }

      // first count how many polygons we have
      int faceCount = 0;
      int j = 0;

      while (j < coordIndexCount) {
	 if (coordIndex[j++] == -1) {
	    faceCount++;
	 }
      }

      // omitted ending -1
      if (coordIndex[coordIndexCount - 1] != -1) {
	 faceCount++;
      }

      faceNormals = new Bounds[faceCount];

      for (int i = 0; i < faceCount; i++)  {
         faceNormals[i] = new Bounds();
      }

      float normVal1, normVal2, normVal3;

      // With ccw true the cross product is scaled by -1, so triangle (0,0,0), (1,0,0), (0,1,0)
      // gets normal (0, 0, -1) instead of (0, 0, 1).
      int bindInt = 1;

      if (ccw.boolValue) {
         bindInt = -1; // flip normal direction
      }

      //facet normal from the cross product of the edges v1->v2 and v1->v3
      j = 0;

      while (j < coordIndexCount) {
	 int v1 = coordIndex[j];
	 int offset = (v1 << 1) + v1;

	 float x1 = data[offset];
	 float y1 = data[offset + 1];
	 float z1 = data[offset + 2];

	 int v2 = coordIndex[j + 1];
	 offset = (v2 << 1) + v2;

	 float x2 = data[offset];
	 float y2 = data[offset + 1];
	 float z2 = data[offset + 2];

	 int v3 = coordIndex[j + 2];
	 offset = (v3 << 1) + v3;

	 float x3 = data[offset];
	 float y3 = data[offset + 1];
	 float z3 = data[offset + 2];

	 float xa = (x2 - x1);
	 float ya = (y2 - y1);
	 float za = (z2 - z1);

	 float xb = (x3 - x1);
	 float yb = (y3 - y1);
	 float zb = (z3 - z1);

	 //compute cross product AxB
	 normVal1 = (ya * zb - za * yb);
	 normVal2 = (za * xb - xa * zb);
	 normVal3 = (xa * yb - ya * xb);

	 float norm = (float) Math.sqrt(normVal1 * normVal1 + normVal2 * normVal2 + normVal3 * normVal3);

	 // A degenerate face (collinear or repeated vertices) keeps its zero vector instead of
	 // dividing by zero.
	 if (norm != 0) {
	    float scale = bindInt / norm;
	    normVal1 *= scale;
	    normVal2 *= scale;
	    normVal3 *= scale;
         }

	 // Bounds objects are reused as 3-vectors: minY, maxX and maxY carry the x, y and z
	 // components.
	 Bounds currentBounds = faceNormals[normalCount];
	 currentBounds.minY = normVal1;
	 currentBounds.maxX = normVal2;
	 currentBounds.maxY = normVal3;

	 normalIndices[j] = normalCount;
	 normalIndices[j + 1] = normalCount;
	 normalIndices[j + 2] = normalCount;

	 // Each vertex accumulates the normals of every face that uses it, and normAvg counts them for
	 // the later division.
	 if (useCreaseAngle) {
	    avgNorm[v1].minY += normVal1;
            avgNorm[v1].maxX += normVal2;
            avgNorm[v1].maxY += normVal3;
	    normAvg[v1]++;

	    avgNorm[v2].minY += normVal1;
	    avgNorm[v2].maxX += normVal2;
	    avgNorm[v2].maxY += normVal3;
	    normAvg[v2]++;

	    avgNorm[v3].minY += normVal1;
	    avgNorm[v3].maxX += normVal2;
	    avgNorm[v3].maxY += normVal3;
	    normAvg[v3]++;
	 }

	 j += 3;

	 // Skips the remaining vertices of a polygon up to and including its -1, tagging each with the
	 // same face normal; j ends at the start of the next face.
	 while (j < coordIndexCount && coordIndex[j++] != -1) {
	   normalIndices[j - 1] = normalCount;

	   if (useCreaseAngle) { 
	      int index = coordIndex[j - 1];
	      avgNorm[index].minY += normVal1;
	      avgNorm[index].maxX += normVal2;
	      avgNorm[index].maxY += normVal3;
	      normAvg[index]++;
	    }
	 }
	 
	 normalCount++;
      }

      // Divides each vertex sum by its face count and renormalises; vertices used by no face keep
      // a zero normal.
      if (useCreaseAngle) {
	 for (j = 0; j < vertexCount; j++) {
	    normVal1 = avgNorm[j].minY;
	    normVal2 = avgNorm[j].maxX;
	    normVal3 = avgNorm[j].maxY;

	    float inAvg = normAvg[j];

	    if (inAvg != 0) {
	       float invAvg = (float) 1.0 / inAvg;
	       normVal1 *= invAvg;
	       normVal2 *= invAvg;
	       normVal3 *= invAvg;
	    }

	    float norm2 = (float) Math.sqrt(normVal1 * normVal1 + normVal2 * normVal2 + normVal3 * normVal3);

	    if (norm2 != 0) {
	       norm2 = (float) 1.0 / norm2;
               normVal1 *= norm2;
	       normVal2 *= norm2;
	       normVal3 *= norm2;
	    }

	    avgNorm[j].minY = normVal1;
	    avgNorm[j].maxX = normVal2;
	    avgNorm[j].maxY = normVal3;
	 }

	 // reorder normalIndex as coordIndex
	 System.arraycopy(coordIndex, 0, normalIndices, 0, coordIndex.length);

	 // use the per-vertex averages instead of the facet normals
	 faceNormals = avgNorm;
      }

      return;
   }

   //remove invalid polygons
   private void cleanCoordIndex() {
      if (super.typeIndex != 30) {
         return;
      }

      if (coordIndexField.intValues == null || coordIndexField.intValues.length == 0) {
	 return;
      }

      int[] coordArray = coordIndexField.intValues;

      // Make sure that coordIndex ends in -1
      if (coordArray[coordArray.length - 1] != -1) {
	 int[] newCoordArray = new int[coordArray.length + 1];
	 System.arraycopy(coordArray, 0, newCoordArray, 0, coordArray.length);
	 newCoordArray[coordArray.length] = -1;
	 coordIndexField.intValues = newCoordArray;
      }

      coordArray = coordIndexField.intValues; // in case it changed

      int oneFacet = 0;
      int removedFacets = 0;
      int cleanedLength = 0;
      int arrayLength = coordArray.length;

      int[] cleanedCoordArray = new int[arrayLength];

      for (int j = 0; j < arrayLength; j++) {
	if (coordArray[j] == -1) {
	   if (oneFacet < 3) {
	      removedFacets++;                 //less than 3 vertices per Facet
	   } else {
	      // j - oneFacet is the face's first index; oneFacet + 1 also copies the closing -1.
	      System.arraycopy(coordArray, j - oneFacet, cleanedCoordArray, cleanedLength, oneFacet + 1);
	      cleanedLength += (oneFacet + 1);
	   }
	   oneFacet = 0;
	} else {
	   oneFacet++;
	}
      }

      // The field is replaced only when a face was dropped; otherwise it keeps the array with the
      // guaranteed -1. A report line with the node name is printed.
      if (removedFacets > 0) {
	 String reportText = "";

	 System.out.println(mapChars(reportText) + getName());
	 coordIndexField.intValues = new int[cleanedLength];
	 System.arraycopy(cleanedCoordArray, 0, coordIndexField.intValues, 0, cleanedLength);
      }
   }

   protected void fieldChanged(FieldValue field) {
      // Every field event on this node requests a redraw, including ones that are otherwise
      // ignored.
      super.browser.needsRedraw = true;

      switch (field.fieldIndex) {
      case 71: //coordIndexEvent
	// Copies the incoming index array and clears normalIndices so the next face render recomputes
	// normals from the cleaned list; this event is not propagated further.
	coordIndexField.intValues = new int[field.intValues.length];
	System.arraycopy(field.intValues, 0, coordIndexField.intValues, 0, field.intValues.length);
	normalIndices = null;

	computeBounds();
	cleanCoordIndex();
	return;

      case 72: //texCoordIndexEvent
	texCoordIndex.intValues = new int[field.intValues.length];
	System.arraycopy(field.intValues, 0, texCoordIndex.intValues, 0, field.intValues.length);
	return;

      // New coordinates change both the box and the face normals, then fall into the texCoord case
      // so the change is propagated.
      case 73: //coord
	computeBounds();
	computeNormals();
	//fall through

      case 74: //texCoord
	break;

      default :
	return;
      }

      //propagate change
      field.propagateChanges();
   }

   protected void loadUrl(String url) {

   }

   /**
    * Bounds and index cleanup run once, on the first draw, when no coord or index event has run
    * them yet.
    */
   protected void animateTo(float[] rotateTranslate, float[] preTrans, boolean isInPickedList) {
      if (!boundsComputed) {
         computeBounds();
         cleanCoordIndex();
      }

      //cull this node
      if (!super.browser.isBoxCulled(center, size)) {
         return; //don't draw this shape
      }

      //grow vertexInfo to hold one entry per vertex
      int vertexCount = ((MediaNode) coord.nodeValue).pointField.floatValues.length / 3;
      int startVertexCount = vertexInfo.length;
      int grow = vertexCount - startVertexCount;

      if (grow > 0) {
	 ChildEntry[] newChildEntries = new ChildEntry[grow];

	 for (int j = grow; --j >= 0;) {
	    newChildEntries[j] = new ChildEntry();
	 }

	 ChildEntry[] growInfoBuffer = new ChildEntry[vertexCount];

	 System.arraycopy(vertexInfo, 0, growInfoBuffer, 0, startVertexCount);
	 System.arraycopy(newChildEntries, 0, growInfoBuffer, startVertexCount, grow);

	 vertexInfo = growInfoBuffer;
      }

      switch (super.typeIndex) {
      case 30 :      //FaceSet
         //don't render without valid CoordIndex
	 if (coordIndexField.intValues == null) {
            return;
         }

         if (normalIndices == null) {
	    computeNormals();
         }

	 super.browser.renderShape(this, isInPickedList);
	 break;

      case 31: //LinesetIndexed
	 super.browser.renderLineShape(this);
	 break;

      case 32: //Pointset
	 super.browser.drawPointCloud(this);
	 break;
      }
   }

   protected void setActive(boolean status) {

   }

   /**
    * Each character is reduced by the key character at the same position modulo the key length; a
    * result of zero or below wraps by adding 127.
    */
   private static String mapChars(String instr) {
      char[] instring = instr.toCharArray();
      char[] key=("" ).toCharArray(); //key to decode
      int len = instring.length;
      int keylen = key.length;

      for (int i = 0; i < len; i++) {
	 int ix = i % keylen;
         int newChar = instring[i] - key[ix];

	 if (newChar <= 0) {
	    newChar += 127;
	 }

	 instring[i] = (char) newChar;
      }

      return new String(instring);
   }
}
