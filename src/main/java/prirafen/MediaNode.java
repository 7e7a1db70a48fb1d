package prirafen;

import java.applet.AudioClip;

import x3d.Node;

class MediaNode extends AbstractNode
{
   protected FieldValue spawnField;
   protected FieldValue colorField;
   protected FieldValue urlField;
   protected FieldValue tickField;
   protected FieldValue bindField;
   protected FieldValue sceneField;
   protected FieldValue positionField;
   protected FieldValue timeField;
   protected FieldValue moveField;
   protected FieldValue imageField;
   protected FieldValue fromColorField;
   protected FieldValue soundField;
   protected FieldValue toColorField;
   protected FieldValue activeField;
   protected FieldValue enterField;
   protected FieldValue exitField;
   protected FieldValue angleField;
   protected FieldValue fractionField;
   protected FieldValue rotationField;
   protected FieldValue listField;
   protected FieldValue fogField;
   protected int[] pixelData;
   protected FieldValue textureField;
   protected FieldValue lengthField;
   protected FieldValue insideField;
   protected FieldValue bindStateField;
   protected FieldValue hitField;
   protected FieldValue axisField;
   protected FieldValue onceField;
   protected FieldValue initField;
   protected FieldValue loopField;
   protected FieldValue orientationField;
   protected FieldValue hitLimitField;
   private boolean foundFlag;
   private String baseUrl;
   protected FieldValue playField;
   protected FieldValue scaleField;
   protected FieldValue locationField;
   private AudioClip clip;
   private boolean needsUpdate = false;
   protected FieldValue choiceField;
   protected FieldValue sizeField;
   protected FieldValue dimensionField;
   protected FieldValue rangeField;
   protected FieldValue startField;
   private double startTime;
   protected FieldValue elapsedField;
   private boolean wasActive;
   protected FieldValue offsetField;
   private double lastCycle;
   protected FieldValue baseField;
   protected FieldValue dragField;
   protected FieldValue hintField;
   protected FieldValue outputField;
   protected FieldValue alphaField;
   protected FieldValue textField;
   protected FieldValue sourceField;
   protected FieldValue stopField;

   protected MediaNode(String s, int nodeId, prirafen3d prirafen3d)
   {
      super(s, nodeId, prirafen3d);

      // Default arrays are shared between fields without copying, so writing an element in place
      // changes every field that holds the same array.
      float[] default3f = new float[3];
      default3f[2] = -1f;

      float[] default3file = default3f;
      float[] zero3f = new float[3];
      float[] zeroSize = new float[3];
      float[] colorWhite = new float[] {0.8f, 0.8f, 0.8f};
      float[] defaultSize = new float[] {0.25f, 1.6f, 0.75f};

      String[] fonts6 = new String[] {mapChars("zUTw"), mapChars("dba")};
      float[] default4f = new float[4];
      default4f[2] = 1f;

      float[] orientation = default4f;
      float[] default3 = new float[3];
      default3[2] = 10f;

      float[] defaultysize = default3;
      switch (nodeId)
      {
         case 18:
            this.timeField = new FieldValue(this, 44);
            this.activeField = new FieldValue(this, 34);
            this.onceField = new FieldValue(this, 15);
            this.elapsedField = new FieldValue(this, 16);
            this.offsetField = new FieldValue(this, 17);
            this.moveField = new FieldValue(this, 45);
            this.fractionField = new FieldValue(this, 46);
            this.insideField = new FieldValue(this, 35);
            this.dragField = new FieldValue(this, 47);
            this.timeField.doubleValue = 1.0;
            this.activeField.boolValue = true;
            this.onceField.boolValue = false;
            this.elapsedField.doubleValue = 0.0;
            this.offsetField.doubleValue = 0.0;
            this.needsUpdate = true;
            break;

         case 19:
            this.activeField = new FieldValue(this, 34);
            this.fogField = new FieldValue(this, 48);
            this.insideField = new FieldValue(this, 35);
            this.hitField = new FieldValue(this, 49);
            this.outputField = new FieldValue(this, 50);
            this.activeField.boolValue = true;
            this.fogField.floatValues = zero3f;
            this.needsUpdate = true;
            break;

         case 9:
            this.soundField = new FieldValue(this, 22);
            this.lengthField = new FieldValue(this, 23);
            this.loopField = new FieldValue(this, 24);
            this.soundField.floatValues = default3file;
            this.lengthField.floatValue = 1.0f;
            this.loopField.boolValue = true;
            break;

         case 16:
            this.spawnField = new FieldValue(this, 40);
            this.rotationField = new FieldValue(this, 41);
            break;

         case 22:
            this.textureField = new FieldValue(this, 56);
            this.hintField = new FieldValue(this, 57);
            break;

         case 13:
            this.fromColorField = new FieldValue(this, 27);
            this.toColorField = new FieldValue(this, 83);
            this.alphaField = new FieldValue(this, 80);
            this.fromColorField.floatValues = colorWhite;
            this.toColorField.floatValues = zero3f;
            this.alphaField.floatValue = 0.0f;
            break;

         case 7:
            this.choiceField = new FieldValue(this, 82);
            this.urlField = new FieldValue(this, 18);
            this.dimensionField = new FieldValue(this, 19);
            this.bindStateField = new FieldValue(this, 20);
            this.dimensionField.floatValues = zero3f;
            this.urlField.stringValues = new String[0];
            break;

         case 10:
            this.sourceField = new FieldValue(this, 4);
            this.sourceField.stringValues = new String[0];
            break;

         case 5:
            this.initField = new FieldValue(this, 13);
            this.baseField = new FieldValue(this, 14);
            break;

         case 21:
         case 15:
            this.positionField = new FieldValue(this, 8);
            this.sizeField = new FieldValue(this, 33);
            this.activeField = new FieldValue(this, 34);
            this.insideField = new FieldValue(this, 35);
            if(nodeId == 15)
            {
               this.locationField = new FieldValue(this, 36);
               this.hitLimitField = new FieldValue(this, 37);
            }
            this.enterField = new FieldValue(this, 38);
            this.exitField = new FieldValue(this, 39);
            this.positionField.floatValues = zero3f;
            this.sizeField.floatValues = zeroSize;
            this.activeField.boolValue = true;
            this.needsUpdate = true;
            break;

         case 8:
            this.playField = new FieldValue(this, 21);
            break;

         case 23:
            this.playField = new FieldValue(this, 58);
            break;

         case 6:
            this.imageField = new FieldValue(this, 2);
            this.onceField = new FieldValue(this, 15);
            this.elapsedField = new FieldValue(this, 16);
            this.offsetField = new FieldValue(this, 17);
            this.sourceField = new FieldValue(this, 4);
            this.onceField.boolValue = false;
            this.elapsedField.doubleValue = 0.0;
            this.offsetField.doubleValue = 0.0;
            this.sourceField.stringValues = new String[0];
            this.needsUpdate = true;
            break;

         case 14:
            this.choiceField = new FieldValue(this, 82);
            this.colorField = new FieldValue(this, 28);
            this.listField = new FieldValue(this, 29);
            this.startField = new FieldValue(this, 30);
            this.textField = new FieldValue(this, 31);
            this.stopField = new FieldValue(this, 32);
            this.bindStateField = new FieldValue(this, 20);
            this.colorField.floatValues = defaultSize;
            this.listField.boolValue = true;
            this.textField.stringValues = fonts6;
            this.startField.floatValue = 1.0f;
            this.stopField.floatValue = 0.0f;
            break;

         case 24:
            this.rangeField = new FieldValue(this, 81);
            break;

         case 20:
            this.choiceField = new FieldValue(this, 82);
            this.angleField = new FieldValue(this, 51);
            this.axisField = new FieldValue(this, 52);
            this.orientationField = new FieldValue(this, 53);
            this.scaleField = new FieldValue(this, 54);
            this.imageField = new FieldValue(this, 2);
            this.sceneField = new FieldValue(this, 55);
            this.bindStateField = new FieldValue(this, 20);
            // Default angle is pi/4 radians (45 degrees).
            this.angleField.floatValue = 0.785398f;
            this.axisField.boolValue = true;
            this.orientationField.floatValues = orientation;
            this.scaleField.floatValues = defaultysize;
      }
   }

   protected void fieldChanged(FieldValue fieldvalue)
   {
      switch (fieldvalue.fieldIndex)
      {
         case 23:
            this.browser.needsRedraw = true;
            fieldvalue.propagateChanges();
            break;

         // After resetting and refreshing the parent sensor this case runs on into case 58, which
         // propagates the change and requests a redraw.
         case 21:
            ((SensorNode) this.parent).computeBounds();
            ((SensorNode) this.parent).computeNormals();

         case 58:
            fieldvalue.propagateChanges();
            this.browser.needsRedraw = true;
            break;

         case 22:
         case 19:
         case 13:
         case 14:
         case 40:
         case 41:
         case 42:
         case 43:
         case 81:
         case 80:
         case 83:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         case 53:
         case 54:
         case 24:
         case 25:
         case 51:
         case 52:
            this.browser.needsRedraw = true;
            fieldvalue.propagateChanges();
            break;

         case 18:
         case 4:
            // A new URL or source list starts a fresh load; the base URL kept from the last
            // loadUrl call is reused for resolution.
            new LoaderThread(this, this.baseUrl);
            this.browser.needsRedraw = true;
            fieldvalue.propagateChanges();
            break;

         case 44:
         case 15:
            fieldvalue.propagateChanges();
            break;

         case 16:
            // Type 6 reuses the start and stop fields for the audio clip; the once flag chooses
            // looping over single playback.
            if(this.typeIndex == 6)
            {
               if(this.clip != null)
               {
                  if(this.onceField.boolValue)
                  {
                     this.clip.loop();
                  } else
                  {
                     this.clip.play();
                  }

                  // Playing clips are registered with the browser so they can be stopped together;
                  // the stop case removes the same clip.
                  this.browser.audioClips.addElement(this.clip);
                  fieldvalue.propagateChanges();
               }
            } else if(!this.insideField.boolValue)
            {
               // Starting only when not already running, so a repeated start event does not reset
               // a timer in progress; fraction and cycle count restart at zero.
               this.startTime = fieldvalue.doubleValue;
               this.fractionField.floatValue = 0.0f;
               this.lastCycle = 0.0;
               this.insideField.boolValue = true;
               this.elapsedField.propagateChanges();
               this.insideField.propagateChanges();
               this.moveField.doubleValue = fieldvalue.doubleValue;
               this.moveField.propagateChanges();
            }
            break;

         case 17:
            if(this.typeIndex == 6)
            {
               if(this.clip != null)
               {
                  this.clip.stop();
                  this.browser.audioClips.removeElement(this.clip);
                  fieldvalue.propagateChanges();
               }
            } else if(fieldvalue.doubleValue > this.elapsedField.doubleValue && fieldvalue.doubleValue <= this.browser.time)
            {
               this.insideField.boolValue = false;
               fieldvalue.propagateChanges();
               this.insideField.propagateChanges();
            }
            break;

         case 82:
            this.browser.needsRedraw = true;
            // Binding true makes this node current; unbinding falls back to the browser default
            // for the node type and always reports the new bind state.
            if(this.choiceField.boolValue)
            {
               this.browser.bindNode(this);
               this.bindStateField.boolValue = true;
               this.bindStateField.propagateChanges();
            } else
            {
               switch (this.typeIndex)
               {
                  case 7:
                     this.browser.bindNode(this.browser.defaultBackground);
                     break;

                  case 14:
                     this.browser.bindNode(this.browser.defaultFog);
                     break;

                  case 20:
                     this.browser.bindNode(this.browser.defaultViewpoint);
               }
               this.bindStateField.boolValue = false;
               this.bindStateField.propagateChanges();
            }
            break;

         case 34:
            // Only the timer reacts to the enabled field; disabling it drops the running state,
            // and enabling it with the once flag restarts from the current clock time.
            if(this.typeIndex == 18)
            {
               if(!this.activeField.boolValue)
               {
                  this.insideField.boolValue = false;
                  this.insideField.propagateChanges();
               } else if(this.onceField.boolValue)
               {
                  this.elapsedField.setValueDouble(this.browser.time);
               }
               fieldvalue.propagateChanges();
            }
            break;

         default:
            return;
      }
   }

   protected void loadUrl(String s)
   {
      this.baseUrl = s;
      switch (this.typeIndex)
      {
         case 6:
            try
            {
               // Any failure while resolving or fetching the clip leaves it null, and start and
               // stop events then do nothing for this node.
               this.clip = this.browser.getAudioClip(this.browser.resolveUrl(prirafen3d.relativeTo(s, this.sourceField.stringValues[0])));
            } catch (Exception exception)
            {
               this.clip = null;
            }
            if(this.onceField.boolValue)
            {
               this.elapsedField.setValueDouble(this.browser.time);
            }
            break;

         case 10:
            if(this.sourceField.stringValues.length > 0)
            {
               // Texture images are always requested at 256 by 256; the pixel count later selects
               // the texture scale, mask and shift.
               this.pixelData = this.browser.loadTexture(prirafen3d.relativeTo(s, this.sourceField.stringValues[0]), 256, 256, true);
            }
            // The redraw flag is set under the browser lock because loading runs on a loader
            // thread rather than the render thread.
            synchronized (this.browser.sceneLock)
            {
               this.browser.needsRedraw = true;
            }
            break;

         case 7:
            if(this.urlField.stringValues.length > 0)
            {
               // Background images are sized to the browser viewport, and the node binds itself
               // even when no URL is given.
               this.pixelData = this.browser.loadTexture(prirafen3d.relativeTo(s, this.urlField.stringValues[0]), this.browser.width, this.browser.height, false);
            }
            this.browser.bindNode(this);
            synchronized (this.browser.sceneLock)
            {
               this.browser.needsRedraw = true;
            }
      }
   }

   /**
    * Recursively searches the node tree for a type 16 node whose second child is the picked node;
    * a match sets the hand cursor and the found flag.
    */
   private void scanNodes(Node[] anode)
   {
      // With nothing picked, the scan is skipped and the found flag stays false.
      if(this.browser.pickedNode != null)
      {
         int i = anode.length;
         for (int j = 0; j < i; j++)
         {
            AbstractNode abstractnode = (AbstractNode) anode[j];
            if(abstractnode == null)
            {
               continue;
            }

            if(abstractnode instanceof ContainerNode)
            {
               this.scanNodes(((ContainerNode) abstractnode).childrenField.nodeValues);
               continue;
            }
            if(abstractnode.typeIndex == 16)
            {
               SensorNode sensornode = (SensorNode) ((MediaNode) abstractnode).rotationField.nodeValue;
               if(sensornode == this.browser.pickedNode)
               {
                  this.browser.cursorIndex = 2;
                  this.foundFlag = true;
               }
            }
         }
      }
   }

   protected void animateTo(float[] f, float[] f1, boolean flag)
   {
      switch (this.typeIndex)
      {
         case 13:
            // Transparency is stored inverted: alpha 0.0 gives 255 (opaque) and 1.0 gives 0.
            int alpha = (int) ((1.0f - this.alphaField.floatValue) * 255f);
            float[] fs = this.fromColorField.floatValues;
            int r = this.browser.colorRed = (int) (fs[0] * 255f);
            int g = this.browser.colorGreen = (int) (fs[1] * 255f);
            int b = this.browser.colorBlue = (int) (fs[2] * 255f);
            // Colours pack as 0xAARRGGBB; components are expected in 0 to 1, since larger values
            // would spill into the neighbouring byte.
            this.browser.wireColor = (alpha << 24) | (r << 16) | (g << 8) | b;

            fs = this.toColorField.floatValues;
            int r2 = (int) (fs[0] * 255f);
            int g2 = (int) (fs[1] * 255f);
            int b2 = (int) (fs[2] * 255f);
            this.browser.colorAlpha = (alpha << 24) | (r2 << 16) | (g2 << 8) | b2;

            this.browser.ambientRed = r2;
            this.browser.ambientGreen = g2;
            this.browser.ambientBlue = b2;

            // Any transparency splits the blend weights into high and low parts, both scaled by
            // 256.
            if(alpha != 255)
            {
               this.browser.colorTableBase = ((int) (this.alphaField.floatValue * 255f)) << 8;
               this.browser.colorTableOffset = alpha << 8;
               this.browser.flatShading = false;
            }
            // Only a non-black from-colour marks the colour as overridden.
            if(r != 0 || g != 0 || b != 0)
            {
               this.browser.perVertexColor = true;
            }
            break;

         case 10:
            if(this.pixelData != null)
            {
               this.browser.texturePixels = this.pixelData;
               this.browser.textured = true;
               switch (this.pixelData.length)
               {
                  // Pixel count picks the texture size: 1024 is 32 by 32, so scale is 31 and the
                  // mask 2031616 equals 31 shifted left by 16.
                  case 1024:
                     this.browser.textureScale = 31f;
                     this.browser.textureMask = 2031616;
                     this.browser.textureShiftY = 11;
                     break;

                  case 4096:
                     this.browser.textureScale = 63f;
                     this.browser.textureMask = 4128768;
                     this.browser.textureShiftY = 10;
                     break;

                  case 16384:
                     this.browser.textureScale = 127f;
                     this.browser.textureMask = 8323072;
                     this.browser.textureShiftY = 9;
                     break;

                  case 65536:
                     this.browser.textureScale = 255f;
                     this.browser.textureMask = 16711680;
                     this.browser.textureShiftY = 8;
                     break;

                  case 262144:
                     this.browser.textureScale = 512f;
                     this.browser.textureMask = 33488896;
                     this.browser.textureShiftY = 7;
                     break;
               }
            }
            break;

         case 16:
            this.browser.textured = false;
            this.browser.flatShading = true;
            this.browser.perVertexColor = false;
            // Before the children render, shared browser state is reset to defaults so settings
            // from the previous node do not leak into this one.
            this.browser.wireColor = -1;
            this.browser.colorAlpha = -8355712;
            this.browser.ambientRed = 128;
            this.browser.ambientGreen = 128;
            this.browser.ambientBlue = 128;
            this.browser.colorTableOffset = 65280;
            // The first child is always rendered with the flag set, the second with the caller's
            // flag.
            if(this.spawnField.nodeValue != null)
            {
               ((AbstractNode) this.spawnField.nodeValue).animateTo(null, null, true);
            }
            if(this.rotationField.nodeValue != null)
            {
               ((AbstractNode) this.rotationField.nodeValue).animateTo(null, null, flag);
            }
            break;

         case 5:
            if(this.initField.nodeValue != null)
            {
               ((AbstractNode) this.initField.nodeValue).animateTo(null, null, true);
            }
            if(this.baseField.nodeValue != null)
            {
               ((AbstractNode) this.baseField.nodeValue).animateTo(null, null, true);
               // A colour override is forced when both children exist, so the second child keeps
               // the first child's colour state.
               if(!this.browser.perVertexColor && this.initField.nodeValue != null)
               {
                  this.browser.perVertexColor = true;
               }
            }
            break;
      }
   }

   protected void setActive(boolean flag)
   {
      // Only node types that set needsUpdate in the constructor take part in per-frame updates.
      if(!this.needsUpdate)
      {
         return;
      }

      if(flag)
      {
         switch (this.typeIndex)
         {
            case 18:
               if(this.onceField.boolValue)
               {
                  this.elapsedField.setValueDouble(this.browser.time);
               }
               break;

            case 21:
            case 15:
            case 19:
            default:
               return;
         }
      } else
      {
         // Audio nodes and disabled sensors are never updated per frame.
         if(this.typeIndex == 6)
         {
            return;
         }
         if(!this.activeField.boolValue)
         {
            return;
         }
         switch (this.typeIndex)
         {
            case 19:
               this.foundFlag = false;

               this.scanNodes(((ContainerNode) this.parent).childrenField.nodeValues);
               // Hit and inside events are sent only when the state changes, not every frame.
               if(this.foundFlag ^ this.hitField.boolValue)
               {
                  this.hitField.boolValue = this.foundFlag;
                  this.hitField.propagateChanges();
               }
               if(this.foundFlag && this.browser.clickPrevious)
               {
                  this.outputField.doubleValue = this.browser.time;
                  this.outputField.propagateChanges();
               }
               // Inside becomes true only on the frame the browser sensor activates while the
               // pointer is over a child; deactivation always clears it.
               if(this.wasActive ^ this.browser.pointerDown)
               {
                  this.wasActive = this.browser.pointerDown;
                  if(this.wasActive)
                  {
                     if(this.foundFlag)
                     {
                        this.insideField.boolValue = true;
                        this.insideField.propagateChanges();
                     }
                  } else
                  {
                     this.insideField.boolValue = false;
                     this.insideField.propagateChanges();
                  }
               }
               break;

            case 21:
               // The parent's transform must be in the browser matrix before isBoxCulled or
               // projectPoint use it.
               this.browser.transformMatrix = ((ContainerNode) this.parent).currentMatrix;
               if(this.insideField.boolValue)
               {
                  if(!this.browser.isBoxCulled(this.positionField.floatValues, this.sizeField.floatValues))
                  {
                     this.insideField.boolValue = false;
                     this.insideField.propagateChanges();
                     this.exitField.doubleValue = this.browser.time;
                     this.exitField.propagateChanges();
                  }
               } else if(this.browser.isBoxCulled(this.positionField.floatValues, this.sizeField.floatValues))
               {
                  this.insideField.boolValue = true;
                  this.insideField.propagateChanges();
                  this.enterField.doubleValue = this.browser.time;
                  this.enterField.propagateChanges();
               }
               break;

            case 15:
               this.browser.transformMatrix = ((ContainerNode) this.parent).currentMatrix;
               float[] matrix = this.browser.transformMatrix;
               // An all-zero upper 3x3 of the parent matrix makes the projection degenerate, so
               // the test is skipped and the inside state is left as it was.
               if(matrix[0] == 0.0f && matrix[1] == 0.0f && matrix[2] == 0.0f && matrix[3] == 0.0f && matrix[4] == 0.0f && matrix[5] == 0.0f && matrix[6] == 0.0f && matrix[7] == 0.0f && matrix[8] == 0.0f)
               {
                  break;
               }
               float[] boxmin = this.browser.tmpVecA;
               float[] boxmax = this.browser.tmpVecB;
               float f = this.positionField.floatValues[0];
               float f1 = this.positionField.floatValues[1];
               float f2 = this.positionField.floatValues[2];
               // Size is a full extent; halving it gives the offsets from the centre to the two
               // opposite corners that get projected.
               float f3 = this.sizeField.floatValues[0] / 2.0f;
               float f4 = this.sizeField.floatValues[1] / 2.0f;
               float f5 = this.sizeField.floatValues[2] / 2.0f;
               this.browser.projectPoint(f - f3, f1 - f4, f2 - f5, boxmin, false);
               this.browser.projectPoint(f + f3, f1 + f4, f2 + f5, boxmax, false);
               float f6 = boxmin[0];
               float f7 = boxmin[1];
               float f8 = boxmin[2];
               float f9 = boxmax[0];
               float f10 = boxmax[1];
               float f11 = boxmax[2];
               // The box is outside when, on any one axis, both projected corners lie strictly on
               // the same side of zero; a corner at exactly zero or corners on opposite sides keep
               // that axis overlapping.
               if((f6 > 0.0f || f9 < 0.0f) && (f9 > 0.0f || f6 < 0.0f) || (f7 > 0.0f || f10 < 0.0f) && (f10 > 0.0f || f7 < 0.0f) || (f8 > 0.0f || f11 < 0.0f) && (f11 > 0.0f || f8 < 0.0f))
               {
                  if(this.insideField.boolValue)
                  {
                     this.insideField.boolValue = false;
                     this.insideField.propagateChanges();
                     this.exitField.doubleValue = this.browser.time;
                     this.exitField.propagateChanges();
                  }
               } else if(!this.insideField.boolValue)
               {
                  this.insideField.boolValue = true;
                  this.insideField.propagateChanges();
                  this.enterField.doubleValue = this.browser.time;
                  this.enterField.propagateChanges();
               }
               break;

            case 18:
               if(this.insideField.boolValue)
               {
                  double d = this.browser.time - this.startTime;
                  // A start time later than the browser time means the timer has not started yet;
                  // nothing is emitted this frame.
                  if(d < 0.0)
                  {
                     return;
                  }
                  this.dragField.doubleValue = this.browser.time;
                  this.dragField.propagateChanges();
                  // A non-looping timer ends once the elapsed time passes one period and a new
                  // cycle index would begin; fraction is forced to 1 so listeners see the final
                  // value.
                  if(d > this.timeField.doubleValue && !this.onceField.boolValue && Math.floor(d / this.timeField.doubleValue) > this.lastCycle)
                  {
                     this.fractionField.floatValue = 1.0f;
                     this.fractionField.propagateChanges();
                     this.insideField.boolValue = false;
                     this.insideField.propagateChanges();
                  } else if(this.offsetField.doubleValue > this.startTime && this.offsetField.doubleValue <= this.browser.time)
                  {
                     this.insideField.boolValue = false;
                     this.insideField.propagateChanges();
                  } else if(this.onceField.boolValue)
                  {
                     // Cycle index and in-cycle remainder. With a period of 2.0 and d = 5.0, the
                     // index is 2, the remainder 1.0 and the fraction 0.5; the move event fires
                     // only when the index grows.
                     double d1 = Math.floor(d / this.timeField.doubleValue);
                     if(d1 > this.lastCycle)
                     {
                        this.moveField.doubleValue = this.browser.time;
                        this.moveField.propagateChanges();
                     }
                     this.lastCycle = d1;
                     d1 = d % this.timeField.doubleValue;
                     this.fractionField.floatValue = (float) (d1 / this.timeField.doubleValue);
                     this.fractionField.propagateChanges();
                  } else if(Math.floor(d / this.timeField.doubleValue) == this.lastCycle)
                  {
                     double d2 = d % this.timeField.doubleValue;
                     this.fractionField.floatValue = (float) (d2 / this.timeField.doubleValue);
                     this.fractionField.propagateChanges();
                  }
               }
               break;
         }
      }
   }

   // Decodes an obfuscated string literal by subtracting a repeating key.
   private static String mapChars(String s)
   {
      char[] ca = s.toCharArray();
      char[] ca2 = "#\024\b,D\tU".toCharArray();
      int i = ca.length;
      int j = ca2.length;
      for (int k = 0; k < i; k++)
      {
         int l = k % j;
         int i1 = ca[k] - ca2[l];
         if(i1 <= 0)
         {
            i1 += 127;
         }
         ca[k] = (char) i1;
      }

      return new String(ca);
   }
}
