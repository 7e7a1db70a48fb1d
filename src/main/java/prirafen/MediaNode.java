/*
 * Implements one node class that takes on many roles, chosen by a type number: the constructor
 * allocates and sets defaults for only the fields that type uses, and leaves every other field
 * null. fieldChanged reacts to an edited field by its index, raising the browser's redraw flag,
 * forwarding the change with propagateChanges, starting a LoaderThread, binding nodes, or running
 * the timer and sound start and stop logic. loadUrl fetches a sound clip, texture pixels or a
 * background image relative to a base URL. animateTo copies material, texture and shape state into
 * the browser's rendering variables. setActive, gated by needsUpdate, drives the per-frame timer,
 * pointer and box sensor logic, so these methods share state through the browser object and
 * through private fields such as clip, pixelData, startTime and lastCycle.
 */
package prirafen;

import java.applet.AudioClip;

import x3d.Node;

class MediaNode extends AbstractNode
{
   protected FieldValue appearanceField;
   protected FieldValue avatarSizeField;
   protected FieldValue backUrlField;
   protected FieldValue tickField;
   protected FieldValue bindField;
   protected FieldValue bindTimeField;
   protected FieldValue centerField;
   protected FieldValue cycleIntervalField;
   protected FieldValue cycleTimeField;
   protected FieldValue descriptionField;
   protected FieldValue diffuseColorField;
   protected FieldValue directionField;
   protected FieldValue emissiveColorField;
   protected FieldValue enabledField;
   protected FieldValue enterTimeField;
   protected FieldValue exitTimeField;
   protected FieldValue fieldOfViewField;
   protected FieldValue fractionField;
   protected FieldValue geometryField;
   protected FieldValue headlightField;
   protected FieldValue hitPointField;
   /**
    * Pixels filled by loadUrl for a texture (type 10) or a background image (type 7); animateTo
    * hands the type 10 array to the browser, and its length selects the texture size values.
    */
   protected int[] pixelData;
   protected FieldValue infoField;
   protected FieldValue intensityField;
   protected FieldValue isActiveField;
   protected FieldValue isBoundField;
   protected FieldValue isOverField;
   protected FieldValue jumpField;
   protected FieldValue loopField;
   protected FieldValue materialField;
   protected FieldValue onField;
   protected FieldValue orientationField;
   protected FieldValue orientationChangedField;
   /**
    * Set by scanNodes when a shape's geometry is the picked node, and cleared at the start of each
    * pointer-sensor frame in setActive.
    */
   private boolean foundFlag;
   /**
    * Base passed to the last loadUrl call; fieldChanged reuses it when a URL field change starts a
    * new LoaderThread, and it is null before the first load.
    */
   private String baseUrl;
   protected FieldValue pointField;
   protected FieldValue positionField;
   protected FieldValue positionChangedField;
   /**
    * Sound for type 6, loaded in loadUrl; it is null when loading failed, and then start and stop
    * events do nothing.
    */
   private AudioClip clip;
   /**
    * Set by the constructor only for types 18, 19, 21, 15 and 6; setActive returns at once for
    * every other type.
    */
   private boolean needsUpdate = false;
   protected FieldValue setBindField;
   protected FieldValue sizeField;
   protected FieldValue skyColorField;
   protected FieldValue colorField;
   protected FieldValue speedField;
   /**
    * Timer start captured when the timer becomes active; it is not rewritten while active, so a
    * later startTime change does not shift a running cycle.
    */
   private double startTime;
   protected FieldValue startTimeField;
   /**
    * pointerDown value from the previous frame, so the pointer sensor acts only on press and
    * release edges.
    */
   private boolean wasActive;
   protected FieldValue stopTimeField;
   /**
    * Index of the last cycle the timer has seen; each start resets it to 0.
    */
   private double lastCycle;
   protected FieldValue textureField;
   protected FieldValue timeField;
   protected FieldValue titleField;
   protected FieldValue touchTimeField;
   protected FieldValue transparencyField;
   protected FieldValue typeField;
   protected FieldValue urlField;
   protected FieldValue visibilityLimitField;

   /**
    * Builds the shared default arrays first and then allocates, per node id, only the fields that
    * type reads; code that touches a field must therefore run only for types that create it.
    */
   protected MediaNode(String name, int nodeId, prirafen3d browser)
   {
      super(name, nodeId, browser);

      // Default direction (0, 0, -1): only the z component is set, and the others stay 0.
      float[] defaultDirection = new float[3];
      defaultDirection[2] = -1f;

      float[] zero3f = new float[3];
      // Kept separate from zero3f so a node's center and size never share one array.
      float[] zeroSize = new float[3];
      float[] colorWhite = new float[] {0.8f, 0.8f, 0.8f};
      float[] defaultAvatarSize = new float[] {0.25f, 1.6f, 0.75f};

      // Default typeField strings, both produced by mapChars from stored literals.
      String[] fonts6 = new String[] {mapChars("zUTw"), mapChars("dba")};
      // Default orientation (0, 0, 1, 0): an axis along z with a zero angle.
      float[] defaultOrientation = new float[4];
      defaultOrientation[2] = 1f;

      // Default position (0, 0, 10).
      float[] defaultPosition = new float[3];
      defaultPosition[2] = 10f;

      switch (nodeId)
      {
         // Timer fields with a 1 second cycle, enabled, not looping, and start and stop at 0;
         // needsUpdate lets setActive advance it every frame.
         case 18:
            this.cycleIntervalField = new FieldValue(this, 44);
            this.enabledField = new FieldValue(this, 34);
            this.loopField = new FieldValue(this, 15);
            this.startTimeField = new FieldValue(this, 16);
            this.stopTimeField = new FieldValue(this, 17);
            this.cycleTimeField = new FieldValue(this, 45);
            this.fractionField = new FieldValue(this, 46);
            this.isActiveField = new FieldValue(this, 35);
            this.timeField = new FieldValue(this, 47);
            this.cycleIntervalField.doubleValue = 1.0;
            this.enabledField.boolValue = true;
            this.loopField.boolValue = false;
            this.startTimeField.doubleValue = 0.0;
            this.stopTimeField.doubleValue = 0.0;
            this.needsUpdate = true;
            break;

         // Pointer sensor, enabled, with its hit point starting at the origin.
         case 19:
            this.enabledField = new FieldValue(this, 34);
            this.hitPointField = new FieldValue(this, 48);
            this.isActiveField = new FieldValue(this, 35);
            this.isOverField = new FieldValue(this, 49);
            this.touchTimeField = new FieldValue(this, 50);
            this.enabledField.boolValue = true;
            this.hitPointField.floatValues = zero3f;
            this.needsUpdate = true;
            break;

         // Direction (0, 0, -1), intensity 1 and switched on.
         case 9:
            this.directionField = new FieldValue(this, 22);
            this.intensityField = new FieldValue(this, 23);
            this.onField = new FieldValue(this, 24);
            this.directionField.floatValues = defaultDirection;
            this.intensityField.floatValue = 1.0f;
            this.onField.boolValue = true;
            break;

         // Appearance and geometry slots, read by animateTo for type 16 and by scanNodes when
         // matching the picked geometry.
         case 16:
            this.appearanceField = new FieldValue(this, 40);
            this.geometryField = new FieldValue(this, 41);
            break;

         case 22:
            this.infoField = new FieldValue(this, 56);
            this.titleField = new FieldValue(this, 57);
            break;

         // Material colours: diffuse 0.8 grey, no emission and fully opaque.
         case 13:
            this.diffuseColorField = new FieldValue(this, 27);
            this.emissiveColorField = new FieldValue(this, 83);
            this.transparencyField = new FieldValue(this, 80);
            this.diffuseColorField.floatValues = colorWhite;
            this.emissiveColorField.floatValues = zero3f;
            this.transparencyField.floatValue = 0.0f;
            break;

         // Bindable background with no image URL and a black sky colour; loadUrl reads backUrl.
         case 7:
            this.setBindField = new FieldValue(this, 82);
            this.backUrlField = new FieldValue(this, 18);
            this.skyColorField = new FieldValue(this, 19);
            this.isBoundField = new FieldValue(this, 20);
            this.skyColorField.floatValues = zero3f;
            this.backUrlField.stringValues = new String[0];
            break;

         // Texture with an empty URL list, so loadUrl skips loading until a URL is set.
         case 10:
            this.urlField = new FieldValue(this, 4);
            this.urlField.stringValues = new String[0];
            break;

         case 5:
            this.materialField = new FieldValue(this, 13);
            this.textureField = new FieldValue(this, 14);
            break;

         // Two box sensors share the center, size, enabled, active, enter and exit fields, and
         // only type 15 also gets the position and orientation output fields; both start enabled
         // with a zero-size box at the origin.
         case 21:
         case 15:
            this.centerField = new FieldValue(this, 8);
            this.sizeField = new FieldValue(this, 33);
            this.enabledField = new FieldValue(this, 34);
            this.isActiveField = new FieldValue(this, 35);
            if(nodeId == 15)
            {
               this.positionChangedField = new FieldValue(this, 36);
               this.orientationChangedField = new FieldValue(this, 37);
            }
            this.enterTimeField = new FieldValue(this, 38);
            this.exitTimeField = new FieldValue(this, 39);
            this.centerField.floatValues = zero3f;
            this.sizeField.floatValues = zeroSize;
            this.enabledField.boolValue = true;
            this.needsUpdate = true;
            break;

         // Index 21 makes fieldChanged rebuild the parent's bounds and normals, while the index 58
         // used by type 23 only redraws and propagates.
         case 8:
            this.pointField = new FieldValue(this, 21);
            break;

         case 23:
            this.pointField = new FieldValue(this, 58);
            break;

         // Sound node with an empty URL list, no loop and zero start and stop times; loadUrl fills
         // clip.
         case 6:
            this.descriptionField = new FieldValue(this, 2);
            this.loopField = new FieldValue(this, 15);
            this.startTimeField = new FieldValue(this, 16);
            this.stopTimeField = new FieldValue(this, 17);
            this.urlField = new FieldValue(this, 4);
            this.loopField.boolValue = false;
            this.startTimeField.doubleValue = 0.0;
            this.stopTimeField.doubleValue = 0.0;
            this.urlField.stringValues = new String[0];
            this.needsUpdate = true;
            break;

         // Bindable node with avatar size (0.25, 1.6, 0.75), headlight on, speed 1, visibility
         // limit 0 and the two mapChars strings as its type list.
         case 14:
            this.setBindField = new FieldValue(this, 82);
            this.avatarSizeField = new FieldValue(this, 28);
            this.headlightField = new FieldValue(this, 29);
            this.speedField = new FieldValue(this, 30);
            this.typeField = new FieldValue(this, 31);
            this.visibilityLimitField = new FieldValue(this, 32);
            this.isBoundField = new FieldValue(this, 20);
            this.avatarSizeField.floatValues = defaultAvatarSize;
            this.headlightField.boolValue = true;
            this.typeField.stringValues = fonts6;
            this.speedField.floatValue = 1.0f;
            this.visibilityLimitField.floatValue = 0.0f;
            break;

         case 24:
            this.colorField = new FieldValue(this, 81);
            break;

         // Bindable camera fields: a field of view of 0.785398 radians (about pi/4), jump on, and
         // the default orientation and position; an id matched by no case gets no fields.
         case 20:
            this.setBindField = new FieldValue(this, 82);
            this.fieldOfViewField = new FieldValue(this, 51);
            this.jumpField = new FieldValue(this, 52);
            this.orientationField = new FieldValue(this, 53);
            this.positionField = new FieldValue(this, 54);
            this.descriptionField = new FieldValue(this, 2);
            this.bindTimeField = new FieldValue(this, 55);
            this.isBoundField = new FieldValue(this, 20);
            this.fieldOfViewField.floatValue = 0.785398f;
            this.jumpField.boolValue = true;
            this.orientationField.floatValues = defaultOrientation;
            this.positionField.floatValues = defaultPosition;
      }
   }

   /**
    * Dispatches on the index the field was created with: most cases set the browser's redraw flag
    * and forward the change, while start, stop, bind and enabled run type-specific logic first;
    * indexes not listed return without propagating.
    */
   protected void fieldChanged(FieldValue field)
   {
      switch (field.fieldIndex)
      {
         case 23:
            this.browser.needsRedraw = true;
            field.propagateChanges();
            break;

         // For index 21 the parent, which must be a SensorNode, rebuilds its bounds and normals,
         // and control then falls through to the propagate-and-redraw step shared with index 58.
         case 21:
            ((SensorNode) this.parent).computeBounds();
            ((SensorNode) this.parent).computeNormals();

         case 58:
            field.propagateChanges();
            this.browser.needsRedraw = true;
            break;

         // Fields whose change affects only rendering: request a redraw, then forward the change.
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
            field.propagateChanges();
            break;

         // A new backUrl (18) or url (4) starts a LoaderThread with the base kept by the last
         // loadUrl call.
         case 18:
         case 4:
            new LoaderThread(this, this.baseUrl);
            this.browser.needsRedraw = true;
            field.propagateChanges();
            break;

         // Cycle interval and loop only forward the change; the timer reads them again on its next
         // frame.
         case 44:
         case 15:
            field.propagateChanges();
            break;

         case 16:
            // Type 6 reuses the start and stop fields for the audio clip; the loop flag chooses
            // looping over single playback.
            if(this.typeIndex == 6)
            {
               // With no loaded clip nothing plays and the change is not propagated.
               if(this.clip != null)
               {
                  if(this.loopField.boolValue)
                  {
                     this.clip.loop();
                  } else
                  {
                     this.clip.play();
                  }

                  // The browser's clip list holds the playing sound; the stop case removes the
                  // same clip.
                  this.browser.audioClips.addElement(this.clip);
                  field.propagateChanges();
               }
            } else if(!this.isActiveField.boolValue)
            {
               // Other types start only when not already running, so a start time that arrives
               // while active is ignored; the start is copied to startTime, fraction and cycle
               // counter reset, and startTime, isActive and cycleTime events go out.
               this.startTime = field.doubleValue;
               this.fractionField.floatValue = 0.0f;
               this.lastCycle = 0.0;
               this.isActiveField.boolValue = true;
               this.startTimeField.propagateChanges();
               this.isActiveField.propagateChanges();
               this.cycleTimeField.doubleValue = field.doubleValue;
               this.cycleTimeField.propagateChanges();
            }
            break;

         // For the sound, stop halts and unregisters the clip, again only when one was loaded.
         case 17:
            if(this.typeIndex == 6)
            {
               if(this.clip != null)
               {
                  this.clip.stop();
                  this.browser.audioClips.removeElement(this.clip);
                  field.propagateChanges();
               }
            } else if(field.doubleValue > this.startTimeField.doubleValue && field.doubleValue <= this.browser.time)
            {
               // For other types the stop counts only if it is after the start field and not in
               // the future: start 5 and stop 8 at clock 10 deactivates, while stop 12 at clock 10
               // is ignored here.
               this.isActiveField.boolValue = false;
               field.propagateChanges();
               this.isActiveField.propagateChanges();
            }
            break;

         // setBind true makes this node the browser's bound node; false rebinds the browser
         // default for type 7, 14 or 20 and clears isBound, and both paths request a redraw and
         // send isBound.
         case 82:
            this.browser.needsRedraw = true;
            if(this.setBindField.boolValue)
            {
               this.browser.bindNode(this);
               this.isBoundField.boolValue = true;
               this.isBoundField.propagateChanges();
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
               this.isBoundField.boolValue = false;
               this.isBoundField.propagateChanges();
            }
            break;

         case 34:
            // Only the timer reacts to the enabled field; disabling it drops the running state,
            // and enabling it with the loop flag restarts from the current clock time.
            if(this.typeIndex == 18)
            {
               if(!this.enabledField.boolValue)
               {
                  this.isActiveField.boolValue = false;
                  this.isActiveField.propagateChanges();
               } else if(this.loopField.boolValue)
               {
                  this.startTimeField.setValueDouble(this.browser.time);
               }
               field.propagateChanges();
            }
            break;

         default:
            return;
      }
   }

   /**
    * Loads media from URLs taken relative to base and stores base for later reloads; only types 6,
    * 10 and 7 load anything.
    */
   protected void loadUrl(String base)
   {
      this.baseUrl = base;
      switch (this.typeIndex)
      {
         case 6:
            try
            {
               // Any failure leaves clip null, including an empty URL list, whose index 0 throws
               // inside the try.
               this.clip = this.browser.getAudioClip(this.browser.resolveUrl(prirafen3d.relativeTo(base, this.urlField.stringValues[0])));
            } catch (Exception exception)
            {
               this.clip = null;
            }
            // A looping sound starts at once, with its start time set to the current clock.
            if(this.loopField.boolValue)
            {
               this.startTimeField.setValueDouble(this.browser.time);
            }
            break;

         case 10:
            if(this.urlField.stringValues.length > 0)
            {
               // Textures are requested at 256 by 256 with the last flag true; the background
               // below uses the browser's width and height with it false.
               this.pixelData = this.browser.loadTexture(prirafen3d.relativeTo(base, this.urlField.stringValues[0]), 256, 256, true);
            }
            // Holding sceneLock makes the new pixels and the flag visible to any thread that
            // synchronizes on the same lock.
            synchronized (this.browser.sceneLock)
            {
               this.browser.needsRedraw = true;
            }
            break;

         case 7:
            if(this.backUrlField.stringValues.length > 0)
            {
               this.pixelData = this.browser.loadTexture(prirafen3d.relativeTo(base, this.backUrlField.stringValues[0]), this.browser.width, this.browser.height, false);
            }
            // The background binds itself after every load, even when no image URL was given.
            this.browser.bindNode(this);
            synchronized (this.browser.sceneLock)
            {
               this.browser.needsRedraw = true;
            }
      }
   }

   /**
    * Recursively searches the node tree for a Shape whose geometry is the picked node;
    * a match sets the hand cursor and the found flag.
    */
   private void scanNodes(Node[] nodes)
   {
      // With no picked node there is nothing to match, so the tree is not walked.
      if(this.browser.pickedNode != null)
      {
         int i = nodes.length;
         for (int j = 0; j < i; j++)
         {
            AbstractNode node = (AbstractNode) nodes[j];
            if(node == null)
            {
               continue;
            }

            // Containers are descended into before the type test, so shapes nested at any depth
            // are checked.
            if(node instanceof ContainerNode)
            {
               this.scanNodes(((ContainerNode) node).childrenField.nodeValues);
               continue;
            }
            // Type 16 nodes are read as MediaNode shapes; the scan continues after a match, so
            // foundFlag stays true once any shape matches.
            if(node.typeIndex == 16)
            {
               SensorNode geometry = (SensorNode) ((MediaNode) node).geometryField.nodeValue;
               if(geometry == this.browser.pickedNode)
               {
                  this.browser.cursorIndex = 2;
                  this.foundFlag = true;
               }
            }
         }
      }
   }

   /**
    * Writes this node's look into the browser's current render state: a shape (16) resets that
    * state and calls its appearance (5), which calls its material (13) and texture (10). The
    * transform arguments are not used here, and children receive null.
    */
   protected void animateTo(float[] rotateTranslate, float[] preTrans, boolean isInPickedList)
   {
      switch (this.typeIndex)
      {
         case 13:
            // Transparency is stored inverted: transparency 0.0 gives alpha 255 (opaque), 1.0 gives 0.
            int alpha = (int) ((1.0f - this.transparencyField.floatValue) * 255f);
            // Channels are scaled from 0..1 to 0..255 by truncation, so diffuse 0.8 gives 204; the
            // packed colour holds alpha in the top byte, then red, green and blue.
            float[] color = this.diffuseColorField.floatValues;
            int r = this.browser.colorRed = (int) (color[0] * 255f);
            int g = this.browser.colorGreen = (int) (color[1] * 255f);
            int b = this.browser.colorBlue = (int) (color[2] * 255f);
            this.browser.wireColor = (alpha << 24) | (r << 16) | (g << 8) | b;

            // The emissive colour supplies the ambient components and a second packed colour with
            // the same alpha.
            color = this.emissiveColorField.floatValues;
            int r2 = (int) (color[0] * 255f);
            int g2 = (int) (color[1] * 255f);
            int b2 = (int) (color[2] * 255f);
            this.browser.colorAlpha = (alpha << 24) | (r2 << 16) | (g2 << 8) | b2;

            this.browser.ambientRed = r2;
            this.browser.ambientGreen = g2;
            this.browser.ambientBlue = b2;

            // Only translucent materials change the colour tables: transparency 0.25 gives alpha
            // 191, colorTableBase 63 << 8 = 16128 and colorTableOffset 191 << 8 = 48896, and turns
            // flat shading off.
            if(alpha != 255)
            {
               this.browser.colorTableBase = ((int) (this.transparencyField.floatValue * 255f)) << 8;
               this.browser.colorTableOffset = alpha << 8;
               this.browser.flatShading = false;
            }
            // Only a non-black diffuse colour marks the colour as overridden.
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
               // The array length gives a square size: 1024 entries is 32 by 32, giving scale 31,
               // mask 31 << 16 = 2031616 and Y shift 11, and each larger size doubles the side and
               // lowers the shift by 1. A length not listed keeps the previous size values but
               // still turns texturing on.
               switch (this.pixelData.length)
               {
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

         // Shape defaults before its children run: untextured, flat, no colour override, wire
         // colour -1, colorAlpha -8355712 (0xFF808080, opaque grey matching the ambient 128
         // values) and table offset 65280 (255 << 8, the value an opaque material sets).
         case 16:
            this.browser.textured = false;
            this.browser.flatShading = true;
            this.browser.perVertexColor = false;
            this.browser.wireColor = -1;
            this.browser.colorAlpha = -8355712;
            this.browser.ambientRed = 128;
            this.browser.ambientGreen = 128;
            this.browser.ambientBlue = 128;
            this.browser.colorTableOffset = 65280;
            // The appearance is always rendered with the flag set, the geometry with the caller's
            // flag.
            if(this.appearanceField.nodeValue != null)
            {
               ((AbstractNode) this.appearanceField.nodeValue).animateTo(null, null, true);
            }
            if(this.geometryField.nodeValue != null)
            {
               ((AbstractNode) this.geometryField.nodeValue).animateTo(null, null, isInPickedList);
            }
            break;

         // Material first, then texture, so the texture step can test the colour override the
         // material left.
         case 5:
            if(this.materialField.nodeValue != null)
            {
               ((AbstractNode) this.materialField.nodeValue).animateTo(null, null, true);
            }
            if(this.textureField.nodeValue != null)
            {
               ((AbstractNode) this.textureField.nodeValue).animateTo(null, null, true);
               // A colour override is forced when a material and a texture both exist, so the texture
               // keeps the material's colour state.
               if(!this.browser.perVertexColor && this.materialField.nodeValue != null)
               {
                  this.browser.perVertexColor = true;
               }
            }
            break;
      }
   }

   /**
    * Per-frame update for types flagged by needsUpdate. With true, only a looping timer acts,
    * restarting at the current clock; with false, enabled pointer, box and timer nodes evaluate
    * their state and send events only on changes, while sound nodes return.
    */
   protected void setActive(boolean active)
   {
      if(!this.needsUpdate)
      {
         return;
      }

      if(active)
      {
         switch (this.typeIndex)
         {
            case 18:
               if(this.loopField.boolValue)
               {
                  this.startTimeField.setValueDouble(this.browser.time);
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
         if(this.typeIndex == 6)
         {
            return;
         }
         // Disabled sensors and timers skip the frame, and their outputs keep their last values.
         if(!this.enabledField.boolValue)
         {
            return;
         }
         switch (this.typeIndex)
         {
            case 19:
               this.foundFlag = false;

               // The parent must be a ContainerNode, and its children are the siblings searched
               // for the picked geometry.
               this.scanNodes(((ContainerNode) this.parent).childrenField.nodeValues);
               // isOver and isActive events are sent only when the state changes, not every frame.
               if(this.foundFlag ^ this.isOverField.boolValue)
               {
                  this.isOverField.boolValue = this.foundFlag;
                  this.isOverField.propagateChanges();
               }
               // touchTime is stamped on a frame where the pointer is over a sibling shape and the
               // browser's clickPrevious flag is set.
               if(this.foundFlag && this.browser.clickPrevious)
               {
                  this.touchTimeField.doubleValue = this.browser.time;
                  this.touchTimeField.propagateChanges();
               }
               // isActive becomes true only on the frame the browser sensor activates while the
               // pointer is over a child; deactivation always clears it.
               if(this.wasActive ^ this.browser.pointerDown)
               {
                  this.wasActive = this.browser.pointerDown;
                  if(this.wasActive)
                  {
                     if(this.foundFlag)
                     {
                        this.isActiveField.boolValue = true;
                        this.isActiveField.propagateChanges();
                     }
                  } else
                  {
                     this.isActiveField.boolValue = false;
                     this.isActiveField.propagateChanges();
                  }
               }
               break;

            case 21:
               // The parent's transform must be in the browser matrix before isBoxCulled or
               // projectPoint use it.
               this.browser.transformMatrix = ((ContainerNode) this.parent).currentMatrix;
               // Here a true result from isBoxCulled counts as the box being in range: the sensor
               // enters when it turns true and exits when it turns false, stamping the clock time
               // on each change.
               if(this.isActiveField.boolValue)
               {
                  if(!this.browser.isBoxCulled(this.centerField.floatValues, this.sizeField.floatValues))
                  {
                     this.isActiveField.boolValue = false;
                     this.isActiveField.propagateChanges();
                     this.exitTimeField.doubleValue = this.browser.time;
                     this.exitTimeField.propagateChanges();
                  }
               } else if(this.browser.isBoxCulled(this.centerField.floatValues, this.sizeField.floatValues))
               {
                  this.isActiveField.boolValue = true;
                  this.isActiveField.propagateChanges();
                  this.enterTimeField.doubleValue = this.browser.time;
                  this.enterTimeField.propagateChanges();
               }
               break;

            case 15:
               this.browser.transformMatrix = ((ContainerNode) this.parent).currentMatrix;
               float[] matrix = this.browser.transformMatrix;
               // An all-zero upper 3x3 of the parent matrix makes the projection degenerate, so
               // the test is skipped and the isActive state is left as it was.
               if(matrix[0] == 0.0f && matrix[1] == 0.0f && matrix[2] == 0.0f && matrix[3] == 0.0f && matrix[4] == 0.0f && matrix[5] == 0.0f && matrix[6] == 0.0f && matrix[7] == 0.0f && matrix[8] == 0.0f)
               {
                  break;
               }
               // Only the minimum and maximum corners are projected, into the browser's scratch
               // vectors tmpVecA and tmpVecB.
               float[] boxmin = this.browser.tmpVecA;
               float[] boxmax = this.browser.tmpVecB;
               float centerX = this.centerField.floatValues[0];
               float centerY = this.centerField.floatValues[1];
               float centerZ = this.centerField.floatValues[2];
               float halfX = this.sizeField.floatValues[0] / 2.0f;
               float halfY = this.sizeField.floatValues[1] / 2.0f;
               float halfZ = this.sizeField.floatValues[2] / 2.0f;
               this.browser.projectPoint(centerX - halfX, centerY - halfY, centerZ - halfZ, boxmin, false);
               this.browser.projectPoint(centerX + halfX, centerY + halfY, centerZ + halfZ, boxmax, false);
               float lowX = boxmin[0];
               float lowY = boxmin[1];
               float lowZ = boxmin[2];
               float highX = boxmax[0];
               float highY = boxmax[1];
               float highZ = boxmax[2];
               // Per axis the test is true when zero lies outside the projected low-to-high range,
               // in either order, and any such axis means outside; with x from -1 to 2 zero is
               // inside, but with y from 0.5 to 3 it is not, so the sensor exits or stays
               // inactive.
               if((lowX > 0.0f || highX < 0.0f) && (highX > 0.0f || lowX < 0.0f) || (lowY > 0.0f || highY < 0.0f) && (highY > 0.0f || lowY < 0.0f) || (lowZ > 0.0f || highZ < 0.0f) && (highZ > 0.0f || lowZ < 0.0f))
               {
                  if(this.isActiveField.boolValue)
                  {
                     this.isActiveField.boolValue = false;
                     this.isActiveField.propagateChanges();
                     this.exitTimeField.doubleValue = this.browser.time;
                     this.exitTimeField.propagateChanges();
                  }
               } else if(!this.isActiveField.boolValue)
               {
                  this.isActiveField.boolValue = true;
                  this.isActiveField.propagateChanges();
                  this.enterTimeField.doubleValue = this.browser.time;
                  this.enterTimeField.propagateChanges();
               }
               break;

            case 18:
               if(this.isActiveField.boolValue)
               {
                  // d is the time elapsed since the captured start; a negative value means the
                  // start is still ahead, so nothing is sent this frame.
                  double d = this.browser.time - this.startTime;
                  if(d < 0.0)
                  {
                     return;
                  }
                  this.timeField.doubleValue = this.browser.time;
                  this.timeField.propagateChanges();
                  // A non-looping timer ends when d passes a full interval into a new cycle: with
                  // interval 1.0 and d = 1.2, floor is 1, above lastCycle 0, so fraction becomes 1
                  // and isActive is cleared.
                  if(d > this.cycleIntervalField.doubleValue && !this.loopField.boolValue && Math.floor(d / this.cycleIntervalField.doubleValue) > this.lastCycle)
                  {
                     this.fractionField.floatValue = 1.0f;
                     this.fractionField.propagateChanges();
                     this.isActiveField.boolValue = false;
                     this.isActiveField.propagateChanges();
                  } else if(this.stopTimeField.doubleValue > this.startTime && this.stopTimeField.doubleValue <= this.browser.time)
                  {
                     // A stop time after the captured start that has already been reached ends the
                     // timer without a final fraction.
                     this.isActiveField.boolValue = false;
                     this.isActiveField.propagateChanges();
                  } else if(this.loopField.boolValue)
                  {
                     // Cycle index and in-cycle remainder. With a period of 2.0 and d = 5.0, the
                     // index is 2, the remainder 1.0 and the fraction 0.5; the cycleTime event fires
                     // only when the index grows.
                     double d1 = Math.floor(d / this.cycleIntervalField.doubleValue);
                     if(d1 > this.lastCycle)
                     {
                        this.cycleTimeField.doubleValue = this.browser.time;
                        this.cycleTimeField.propagateChanges();
                     }
                     this.lastCycle = d1;
                     d1 = d % this.cycleIntervalField.doubleValue;
                     this.fractionField.floatValue = (float) (d1 / this.cycleIntervalField.doubleValue);
                     this.fractionField.propagateChanges();
                  } else if(Math.floor(d / this.cycleIntervalField.doubleValue) == this.lastCycle)
                  {
                     // A non-looping timer still in the cycle it last saw: with interval 2.0 and d
                     // = 0.5, floor 0 equals lastCycle, so the fraction is 0.25.
                     double d2 = d % this.cycleIntervalField.doubleValue;
                     this.fractionField.floatValue = (float) (d2 / this.cycleIntervalField.doubleValue);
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
      // Each character has the key character at its position modulo the key length subtracted, so
      // the key repeats over longer input.
      for (int k = 0; k < i; k++)
      {
         int l = k % j;
         int i1 = ca[k] - ca2[l];
         // A difference of 0 or below wraps by adding 127, so a difference of -3 becomes 124.
         if(i1 <= 0)
         {
            i1 += 127;
         }
         ca[k] = (char) i1;
      }

      return new String(ca);
   }
}
