/*
 * Computes keyframe interpolation for five node types selected by the type code: colour,
 * coordinate, orientation, position and scalar. The constructor creates a fraction field (59), a
 * key field (60) and a value/output field pair chosen by type, and pre-sizes the output buffer
 * where its length is fixed. When a fraction arrives, fieldChanged picks an interpolator by the
 * output field's index. That interpolator clamps to the first or last value outside the key range,
 * otherwise finds the bracketing keys with findKeyIndex and blends them into output before
 * output.propagateChanges runs.
 */
package prirafen;

class InterpolatorNode extends AbstractNode {
   /**
    * The interpolators read keys as ascending times; values are stored back to back per key: 3
    * floats for colour and position, 4 (x, y, z, angle) for orientation, 1 for scalar, and a whole
    * block per key for coordinates.
    */
   protected FieldValue keyList;
   protected FieldValue valueList;
   protected FieldValue fraction;
   protected FieldValue output;

   protected InterpolatorNode(String name, int type, prirafen3d browser) {
      super(name, type, browser);

      // Only one branch of the switch uses either buffer, so each node gets its own output array;
      // the buffer length matches what the chosen interpolator writes.
      float[] floatBuffer3 = new float[3];
      float[] floatBuffer4 = new float[4];

      fraction = new FieldValue(this, 59);                                // fieldIndex=59
      keyList = new FieldValue(this, 60);                                 // fieldIndex=60

      // Type codes outside 25 to 29 leave valueList and output unset.
      switch (type) {
	case 25 :                                                          // ColorInterpolator
	 valueList = new FieldValue(this, 61);                             // fieldIndex=61
	 output = new FieldValue(this, 62);                                // fieldIndex=62
	 output.floatValues = floatBuffer3;
	 break;
	case 26 :                                                          // CoordinateInterpolator
	 valueList = new FieldValue(this, 63);                             // fieldIndex=63
	 output = new FieldValue(this, 64);                                // fieldIndex=64
	 // No buffer here because the block size per key is only known from the data; interpolateArray
	 // allocates it on first use.
	 break;
	case 27 :                                                          // OrientationInterpolator
	 valueList = new FieldValue(this, 65);                             // fieldIndex=65
	 output = new FieldValue(this, 66);                                // fieldIndex=66
	 output.floatValues = floatBuffer4;
	 break;
	case 28 :                                                          // PositionInterpolator
	 valueList = new FieldValue(this, 67);                             // fieldIndex=67
	 output = new FieldValue(this, 68);                                // fieldIndex=68
	 output.floatValues = floatBuffer3;
	 break;
	case 29 :                                                          // ScalarInterpolator
	 valueList = new FieldValue(this, 69);                             // fieldIndex=69
	 output = new FieldValue(this, 70);                                // fieldIndex=70
	 // A scalar result lives in floatValue rather than floatValues, which is why interpolateFloat
	 // writes that field.
	 output.floatValue = (float) 0;                                    // fieldIndex=70
	 break;
      }
   }

   protected void fieldChanged(FieldValue field) {
      switch (field.fieldIndex) {
	case 59 :                                                          // set_fraction
	 {
	    float fractionValue = field.floatValue;

	    // Dispatch is by output field index, which is fixed by the constructor's type switch;
	    // colour and position share interpolateVector because both are 3-float vectors.
	    switch (output.fieldIndex) {
	      case 62 :                                                    //ColorInterpolator
		interpolateVector(fractionValue, keyList.floatValues, valueList.floatValues);

		break;

	      case 64 :                                                    // CoordinateInterpolator
		interpolateArray(fractionValue, keyList.floatValues, valueList.floatValues);

		break;

	      case 66 :                                                    // OrientationInterpolator
		interpolateRotation(fractionValue, keyList.floatValues, valueList.floatValues);

		break;

	      case 68 :                                                    // PositionInterpolator
		interpolateVector(fractionValue, keyList.floatValues, valueList.floatValues);

		break;

	      case 70 :                                                    // ScalarInterpolator
		interpolateFloat(fractionValue, keyList.floatValues, valueList.floatValues);

		break;

	      default :
		break;
	    }

	    // Propagation runs after every fraction event, so listeners see a new output even when the
	    // fraction falls outside the keys and the result is a clamped end value.
	    output.propagateChanges();
	    return;
	 }

	// Key and value list changes are only forwarded; nothing is recomputed until the next fraction
	// arrives.
	case 60 :                                                          // keyList
	case 61 :
	case 63 :
	case 65 :
	case 67 :
	case 69 :
	 field.propagateChanges();
	 return;

	default :
	 return;
      }
   }

   /**
    * Blends whole arrays of equal length, one block per key, stored consecutively in
    * desiredValueList. Example: 4 keys and 24 values give 6 floats per key, so key 2's block
    * starts at offset 12.
    */
   private void interpolateArray(float desiredFraction, float[] desiredKeyList, float[] desiredValueList) {
      // The output array is created only while it is null, from the lengths seen on that first
      // call; later calls reuse it and take dataLength from it.
      if (output.floatValues == null) {
	 output.floatValues = new float[desiredValueList.length
	                                / desiredKeyList.length];
      }

      float[] out = output.floatValues;
      int keyIndex1, keyIndex2;
      float fraction;

      int dataIndex;
      int dataLength = out.length;
      int keyLength = desiredKeyList.length;

      // A fraction at or before the first key copies the first block unchanged, so no division
      // happens below the key range.
      if (desiredFraction <= desiredKeyList[0]) {
	 // less than the first key
	 // -> Result = Value(0)
	 System.arraycopy(desiredValueList, 0,
	                  out, 0,
	                  dataLength);
	 return;
      }

      int lastKey = keyLength - 1;

      // Past the last key the last block is copied; its offset is lastKey * dataLength, e.g. 3 * 6
      // = 18 for 4 keys of 6 floats.
      if (desiredFraction >= desiredKeyList[lastKey]) {
	 // greater than the last key
	 // -> Result = Value(Count-1)
	 System.arraycopy(desiredValueList, lastKey * dataLength,
	                  out, 0,
	                  dataLength);
	 return;
      }

      // get the the two surrounding keyframes
      keyIndex1 = findKeyIndex(desiredFraction, desiredKeyList);
      keyIndex2 = keyIndex1 + 1;

      // these keyframes form a 2-tuple with 'fraction'
      fraction = (desiredFraction - desiredKeyList[keyIndex1]) /
                 (desiredKeyList[keyIndex2] - desiredKeyList[keyIndex1]);

      // Index into the values
      keyIndex1 *= dataLength;
      keyIndex2 = keyIndex1 + dataLength;

      // Both offsets advance together so each float is blended with the float at the same position
      // in the next block.
      for (dataIndex = 0; dataIndex < dataLength; dataIndex++) {
	 out[dataIndex] =
	    (desiredValueList[keyIndex2] - desiredValueList[keyIndex1]) * fraction
	    + desiredValueList[keyIndex1];

	 keyIndex1++;
	 keyIndex2++;
      }
   }

   /**
    * Scalar version: one value per key, result written to output.floatValue. Example: keys [0, 1],
    * values [10, 20], fraction 0.25 gives (20 - 10) * 0.25 + 10 = 12.5.
    */
   private void interpolateFloat(float desiredFraction, float[] desiredKeyList, float[] desiredValueList) {
      int keyIndex1, keyIndex2;
      float fraction;

      int lastKey = desiredKeyList.length - 1;

      if (desiredFraction <= desiredKeyList[0]) {
	 // less than the first key
	 // -> Result = Value(0)
	 output.floatValue = desiredValueList[0];

	 return;
      }

      // Values beyond the key range are clamped to the last value, so the result never
      // extrapolates.
      if (desiredFraction >= desiredKeyList[lastKey]) {
	 // greater than the last key
	 // -> Result = Value(Count-1)
	 output.floatValue = desiredValueList[lastKey];

	 return;
      }

      // get the the two surrounding keyframes
      keyIndex1 = findKeyIndex(desiredFraction, desiredKeyList);
      keyIndex2 = keyIndex1 + 1;

      // these keyframes form a 2-tuple with 'fraction'
      fraction = (desiredFraction - desiredKeyList[keyIndex1]) /
                 (desiredKeyList[keyIndex2] - desiredKeyList[keyIndex1]);

      output.floatValue =
	 (desiredValueList[keyIndex2] - desiredValueList[keyIndex1]) * fraction
	 + desiredValueList[keyIndex1];

      return;
   }

   /**
    * Each key holds an axis-angle rotation as 4 floats (x, y, z, angle in radians). The two
    * bracketing rotations are turned into unit quaternions, blended spherically, and turned back
    * into axis-angle in output.floatValues.
    */
   private void interpolateRotation(float desiredFraction, float[] desiredKeyList, float[] desiredValueList) {
      int lastKey = desiredKeyList.length - 1;

      if (desiredFraction <= desiredKeyList[0]) {
	 // less than the first key
	 // -> Result = Value(0)
	 output.floatValues[0] = desiredValueList[0];
	 output.floatValues[1] = desiredValueList[1];
	 output.floatValues[2] = desiredValueList[2];
	 output.floatValues[3] = desiredValueList[3];
	 return;
      }

      if (desiredFraction >= desiredKeyList[lastKey]) {
	 // greater than the last key
	 // -> Result = Value(Count-1)
	 int biggestKeyIndex = lastKey << 2;
	 output.floatValues[0] = desiredValueList[biggestKeyIndex];
	 output.floatValues[1] = desiredValueList[biggestKeyIndex + 1];
	 output.floatValues[2] = desiredValueList[biggestKeyIndex + 2];
	 output.floatValues[3] = desiredValueList[biggestKeyIndex + 3];
	 return;
      }

      // get the the two surrounding keyframes
      int keyIndex1 = findKeyIndex(desiredFraction, desiredKeyList);

      // these keyframes form a 2-tuple with 'fraction'
      float fraction = (desiredFraction - desiredKeyList[keyIndex1]) /
                       (desiredKeyList[keyIndex1 + 1] - desiredKeyList[keyIndex1])
                       ;

      {
	 // Index into the values
	 keyIndex1 = keyIndex1 << 2;
      }

      // Build the Quaternions
      float kX = desiredValueList[keyIndex1];
      float kY = desiredValueList[keyIndex1 + 1];
      float kZ = desiredValueList[keyIndex1 + 2];
      float kA = desiredValueList[keyIndex1 + 3];

      float product, inv;

      // Quaternion of the first key rotation
      float qi1, qj1, qk1, qs1;

      // Quaternion (axis / |axis| * sin(a/2), cos(a/2)); e.g. axis (0, 2, 0) with angle pi gives
      // (0, 1, 0, 0). An axis shorter than 1e-6 cannot be normalised and becomes the identity (0,
      // 0, 0, 1).
      product = (float) Math.sqrt(kX * kX + kY * kY + kZ * kZ);

      if (product < 1.0E-6) {
	 // axis is invalid, so no rotation
	 qi1 = (float) 0;
	 qj1 = (float) 0;
	 qk1 = (float) 0;
	 qs1 = (float) 1;
      } else {
	 inv = (float) 1 / product;

	 product = (float) Math.sin(kA / 2.0);
	 qs1 = (float) Math.cos(kA / 2.0);

	 qi1 = kX * inv * product;
	 qj1 = kY * inv * product;
	 qk1 = kZ * inv * product;
      }

      // Moves to the following key's rotation, which holds the upper end of the interval.
      keyIndex1 += 4;

      float kX2 = desiredValueList[keyIndex1];
      float kY2 = desiredValueList[keyIndex1 + 1];
      float kZ2 = desiredValueList[keyIndex1 + 2];
      float kA2 = desiredValueList[keyIndex1 + 3];

      // Quaternion of the second key rotation
      float qi2, qj2, qk2, qs2;

      product = (float) Math.sqrt(kX2 * kX2 + kY2 * kY2 + kZ2 * kZ2);

      if (product < 1.0E-6) {
	 // axis is invalid, so no rotation
	 qi2 = (float) 0;
	 qj2 = (float) 0;
	 qk2 = (float) 0;

	 qs2 = (float) 1;
      } else {
	 inv = (float) 1 / product;
	 product = (float) Math.sin(kA2 / 2.0);

	 qs2 = (float) Math.cos(kA2 / 2.0);

	 qi2 = kX2 * inv * product;
	 qj2 = kY2 * inv * product;
	 qk2 = kZ2 * inv * product;
      }

      // Now we have the 2 quaternions...interpolate them
      float quatAngle;
      float sign;
      float k;

      // Calculate the angle between the quaternions
      quatAngle = qi1 * qi2 + qj1 * qj2 + qk1 * qk2 + qs1 * qs2;
      // Overcome the double cover of quaternions by negating one
      if (quatAngle < (float) 0) {
	 quatAngle = -quatAngle;
	 sign = (float) -1;
      } else {
	 sign = (float) 1;
      }

      // interpolate
      if (((float) 1 - quatAngle) > 1.0E-5f) {
	 // spherical interpolation
	 float theta = (float) Math.acos(quatAngle);
	 float sintheta = (float) Math.sin(theta);

	 k = (float) Math.sin((1 - fraction) * theta) / sintheta;
	 quatAngle = (float) Math.sin(fraction * theta) / sintheta;
      } else {
	 // quaternions are close...go straight interpolation
	 k = (float) 1 - fraction;
	 quatAngle = fraction;
      }

      // apply the double cover correction to the second weight
      quatAngle *= sign;

      // get the product of the interpolation
      qi2 = qi1 * k + quatAngle * qi2;
      qj2 = qj1 * k + quatAngle * qj2;
      qk2 = qk1 * k + quatAngle * qk2;
      qs2 = qs1 * k + quatAngle * qs2;

      // Now convert this quaternion to an axis/angle

      double axisLength = Math.sqrt(qi2 * qi2 + qj2 * qj2 + qk2 * qk2);

      // A vanishing vector part means no rotation, so the axis is zeroed; atan2 below then returns
      // an angle of 0 or 2pi depending on the sign of qs2.
      if (axisLength < 1.0E-6) {
	 output.floatValues[0] = (float) 0;
	 output.floatValues[1] = (float) 0;
	 output.floatValues[2] = (float) 0;
      } else {
	 double invLength = 1.0 / axisLength;
	 output.floatValues[0] = (float) (qi2 * invLength);
	 output.floatValues[1] = (float) (qj2 * invLength);
	 output.floatValues[2] = (float) (qk2 * invLength);
      }

      output.floatValues[3] = (float) (2.0 * Math.atan2(axisLength, qs2));
   }

   /**
    * Linear blend of 3-float vectors (colours or positions), written into the 3-element output
    * buffer.
    */
   private void interpolateVector(float desiredFraction, float[] desiredKeyList, float[] desiredValueList) {
      int keyIndex1, keyIndex2;
      float fraction;

      int lastKey = desiredKeyList.length - 1;

      if (desiredFraction <= desiredKeyList[0]) {
	 // less than the first key
	 // -> Result = Value(0)
	 output.floatValues[0] = desiredValueList[0];
	 output.floatValues[1] = desiredValueList[1];
	 output.floatValues[2] = desiredValueList[2];
	 return;
      }

      if (desiredFraction >= desiredKeyList[lastKey]) {
	 // greater than the last key
	 // -> Result = Value(Count-1)
	 int biggestKeyIndex = (lastKey << 1) + lastKey;
	 output.floatValues[0] = desiredValueList[biggestKeyIndex];
	 output.floatValues[1] = desiredValueList[biggestKeyIndex + 1];
	 output.floatValues[2] = desiredValueList[biggestKeyIndex + 2];

	 return;
      }

      // get the the two surrounding keyframes
      keyIndex1 = findKeyIndex(desiredFraction, desiredKeyList);
      keyIndex2 = keyIndex1 + 1;

      // these keyframes form a 2-tuple with 'fraction'
      fraction = (desiredFraction - desiredKeyList[keyIndex1]) /
                 (desiredKeyList[keyIndex2] - desiredKeyList[keyIndex1])
                 ;

      // Index into the values (*3 cause 3 numbers per vector)
      keyIndex1 = (keyIndex1 << 1) + keyIndex1;
      keyIndex2 = keyIndex1 + 3;

      output.floatValues[0] =
	 (desiredValueList[keyIndex2] - desiredValueList[keyIndex1]) * fraction
	 + desiredValueList[keyIndex1];

      output.floatValues[1] =
	 (desiredValueList[keyIndex2 + 1] - desiredValueList[keyIndex1 + 1]) * fraction
	 + desiredValueList[keyIndex1 + 1];

      output.floatValues[2] =
	 (desiredValueList[keyIndex2 + 2] - desiredValueList[keyIndex1 + 2]) * fraction
	 + desiredValueList[keyIndex1 + 2];

      return;
   }

   /**
    * Interpolators draw nothing; their work happens only in fieldChanged.
    */
   protected void animateTo(float[] rotateTranslate, float[] preTrans, boolean isInPickedList) {}

   // binary search for the key interval containing val
   private int findKeyIndex(float val, float[] keyValues) {
      int l = 0;
      int u = keyValues.length - 1;
      int index = 0;

      // Stops once l and u are adjacent; the interval [l, l+1] then brackets val.
      while (l + 1 < u) {
	 index = (l + u) >> 1;

	 if (val < keyValues[index]) {
	    u = index;
         } else if (val > keyValues[index]) {
	    l = index;
	 } else {
	    return index;
	 }
      }

      return l;
   }

   /**
    * No activation state to track for interpolators.
    */
   protected void setActive(boolean status) {

   }

   /**
    * Interpolators load nothing from a URL.
    */
   protected void loadUrl(String url) {

   }
}
