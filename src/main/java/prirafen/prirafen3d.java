/*
 * Renders X3D scenes into an applet and serves them through the Browser interface. SceneBuilder
 * parses a scene, the first Viewpoint, navigation and Background nodes found are bound, and a
 * render thread advances time, updates the scene graph and rasterises shapes into an int pixel
 * array with a depth buffer, shown through a MemoryImageSource. Each triangle passes through
 * transformVertices, outcode clipping, computeGradients, two edge walkers and a span drawer, which
 * hand results on through instance fields, so one triangle must finish before the next starts.
 * External scene changes take sceneLock, which the render loop holds while updating and drawing.
 * init must run before start, as it allocates the buffers and tables.
 */
package prirafen;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import netscape.javascript.JSObject;

import x3d.Browser;
import x3d.EventObserver;
import x3d.Field;
import x3d.Node;
import x3d.PickInfo;
import x3d.X3DException;

public class prirafen3d extends Applet implements Runnable, ImageObserver, Browser, X3DNameTable {
	/**
	 * Scene time in seconds, taken from the wall clock or advanced per frame in run, and used as
	 * the start time of viewpoint transitions.
	 */
	protected double time;
	private boolean showTooltip;
	private Color tooltipBackground;
	private Color tooltipForeground;
	/**
	 * Non-null only when the matching applet parameter is set; prepareFrame then renders into this
	 * array and writes a blurred copy into framePixels.
	 */
	private int[] previousPixels;
	private Vector awtObservers;
	/**
	 * Scratch corners of a bounding box in camera space, filled by projectPoint in pickNodes and
	 * reused on every pick.
	 */
	private float[] cornerA;
	private float[] cornerB;
	private float[] cornerC;
	private float[] cornerD;
	private float[] cornerE;
	private float[] cornerF;
	private float[] cornerG;
	private float[] cornerH;
	/**
	 * While true, paint covers the composed image with the background colour and image; run clears
	 * it after the first rendered frame.
	 */
	private boolean showBackground;
	private Color backgroundColor;
	private MediaNode boundBackground;
	private Image backgroundImage;
	protected boolean loading;
	/**
	 * Download progress from 0 to 1, updated by downloadBytes only while loading is true and drawn
	 * by paint as a bar.
	 */
	protected float loadProgress;
	/**
	 * The viewpoint that run makes active once the transition timer stops, so the animated camera
	 * hands over to the real node.
	 */
	private MediaNode pendingViewpoint;
	private Image logoImage;
	private Image progressImage;
	private Vector browserObservers;
	private Vector browserScriptObservers;
	/**
	 * Unit direction of the current pick ray in camera space; eyeX to eyeZ hold its origin.
	 */
	float pickDirX;
	private static final byte[] progressImageBytes;
	Frame parentFrame;
	/**
	 * Filled from a class resource by initImages, checked against a byte sum, and turned into
	 * progressImage.
	 */
	private static final byte[] logoImageBytes = new byte[1045];
	float pickDirY;
	float pickDirZ;
	/**
	 * World-to-camera transform in the 12-float layout used throughout: entries 0 to 8 are three
	 * rows of a 3x3 matrix and 9 to 11 a translation, so a point maps to
	 * x*m[0]+y*m[3]+z*m[6]+m[9], and likewise for the other two axes.
	 */
	protected float[] viewMatrix;
	/**
	 * Winding flag of the current shape, read by drawTexturedTriangles to decide which faces point
	 * at the camera.
	 */
	private boolean counterClockwise;
	/**
	 * Screen centre in pixels, added after the perspective division so the camera axis lands
	 * mid-viewport.
	 */
	protected float centerX;
	protected float centerY;
	private boolean mouseInside;
	private int[] backgroundPixels;
	/**
	 * Two 20-slot arrays that the five clip stages alternate between as input and output, so no
	 * stage reads and writes the same array.
	 */
	private ChildEntry[] clipBufferA;
	private ChildEntry[] clipBufferB;
	/**
	 * Preallocated vertices handed out, in order of clipOutputCount, for the points each clip
	 * stage creates; the count restarts at zero for each clipped triangle or line.
	 */
	private ChildEntry[] vertexPool;
	private ChildEntry[] clipInput;
	/**
	 * Holds the triangle given to scanTriangle, which copies its three entries into slots 3 to 5,
	 * so it needs at least six slots.
	 */
	private ChildEntry[] triangleVertices;
	private ChildEntry[] clipOutput;
	/**
	 * AWT cursor constants indexed by cursorIndex, or by 2 while the pointer is over the link
	 * area.
	 */
	int[] cursorTypes;
	protected MediaNode defaultBackground;
	protected MediaNode defaultFog;
	protected MediaNode defaultViewpoint;
	protected int cursorIndex;
	protected int colorBlue;
	protected int colorAlpha;
	protected int colorGreen;
	protected int colorRed;
	/**
	 * When true, each load hands the parsed builder to a LoaderThread instead of initialising the
	 * nodes at once.
	 */
	protected boolean asyncLoading;
	/**
	 * Distance of the nearest hit found so far during pickNodes; reset to Float.MAX_VALUE for each
	 * pick.
	 */
	float hitDistance;
	private String documentUrl;
	protected int ambientBlue;
	/**
	 * Packed colour written by opaque unlit spans, by lines and by points.
	 */
	protected int wireColor;
	protected int ambientGreen;
	protected int ambientRed;
	/**
	 * Counts the triangles passed to drawTriangle this frame, shown by paint in the debug overlay.
	 */
	private int triangleCount;
	private String statusMessage;
	/**
	 * Number of frames between explicit System.gc calls in run; an applet parameter can set it.
	 */
	protected int gcInterval;
	/**
	 * Perspective scale from updateCamera; it is negative, so dividing by camera z, which is
	 * negative in front of the camera, gives positive factors.
	 */
	protected float focalLength;
	private int framesPerSecond;
	private long frameCounter;
	/**
	 * Rounding bias, 32767 or 32768, chosen by computeGradients for the shade gradient in the same
	 * way as zOffsetX and zOffsetY for texture coordinates.
	 */
	private long colorOffset;
	/**
	 * Per-pixel screen gradients set by computeGradients: each dXdx and dXdy changes its value by
	 * one pixel right or down, and each Step field holds sixteen times the x gradient, one span
	 * block.
	 */
	private float dColorDx;
	private float dColorDxStep;
	private float dColorDy;
	private float dInvZdx;
	private float dInvZdxStep;
	private float dInvZdy;
	/**
	 * Bias added to the 16.16 texture coordinates in drawTexturedSpans before truncation, so
	 * coordinates round in step with the direction of the texture gradient.
	 */
	private long zOffsetX;
	private float dUdx;
	private float dUdxStep;
	private float dUdy;
	private long zOffsetY;
	private float dVdx;
	private float dVdxStep;
	private float dVdy;
	/**
	 * Graphics of the applet itself, taken in run and used by refreshPixels to paint without
	 * waiting for a repaint.
	 */
	private Graphics appletGraphics;
	private String hostAddress;
	private Image pixelImage;
	/**
	 * True until run has loaded the world named by the applet parameter once.
	 */
	private boolean firstRun;
	/**
	 * Left edge walker state from initLeftEdge: scanX and scanY give the pixel where the current
	 * row's span starts, edgeRemainder over edgeDenominator is the fractional part of x,
	 * edgeSpanCount counts the rows left, and edgeX, edgeU, edgeV and shadeIntensity are the
	 * interpolated values at that pixel with their per-row and per-x steps.
	 */
	private int edgeDenominator;
	private int edgeRemainder;
	private int edgeSpanCount;
	private float shadeIntensity;
	private float shadeStepY;
	private float shadeStepX;
	private int edgeRemainderStep;
	private float edgeX;
	private float edgeXStepY;
	private float edgeXStep;
	private float edgeU;
	private float edgeUStepY;
	private float edgeUStep;
	private float edgeV;
	private float edgeVStepY;
	private float edgeVStep;
	private int scanX;
	private int scanXStepY;
	private int scanY;
	/**
	 * Object-to-camera matrix in the layout of viewMatrix, read by transformVertices and
	 * projectPoint; pickNodes sets it to each shape's transform.
	 */
	protected float[] transformMatrix;
	/**
	 * When true, shapes are lit per vertex and the span drawers scale colours by the interpolated
	 * shade.
	 */
	protected boolean perVertexColor;
	/**
	 * 65536-entry table where index a + (b << 8) holds a*b/255, so scaling a channel by a factor
	 * is one lookup; filled by init.
	 */
	private int[] multiplyTable;
	/**
	 * Rotation used by computeLightIntensities to bring normals into camera space.
	 */
	protected float[] rotationMatrix;
	private boolean noColor;
	/**
	 * Twenty reusable light records; in each, minX holds the intensity and minY, maxX and maxY the
	 * direction in camera space. The first lightCount of them are active this frame.
	 */
	protected Bounds[] lights;
	protected int lightCount;
	private boolean overLink;
	/**
	 * Guards busyCount, which beginBusy and endBusy change from loading code while paint reads it
	 * to decide whether to show the busy image.
	 */
	private Object busyLock;
	private int busyCount;
	/**
	 * reciprocals[i] holds 1/i for i from 0 to 16, used to divide by the final block length in
	 * drawTexturedSpans; that length is never 0 there, so index 0 is not read.
	 */
	private float[] reciprocals;
	/**
	 * Set by a mouse-up event and cleared when run copies it into clickPrevious for one scene
	 * update.
	 */
	private boolean clickPending;
	protected boolean pointerDown;
	protected boolean clickPrevious;
	private int mouseX;
	private int mouseY;
	private String hostName;
	private MediaNode boundNavigationInfo;
	/**
	 * Pixel under the mouse at the start of the frame, and the depth of the nearest shape drawn
	 * there so far; renderShape uses them to find the hovered shape.
	 */
	protected int pickX;
	protected int pickY;
	protected int pickDepth;
	Node pickedNode;
	protected AbstractNode hoveredNode;
	/**
	 * Shape that last lowered the depth at the pick pixel during the current frame.
	 */
	private AbstractNode pickCandidate;
	/**
	 * Normals of the current shape held in Bounds records: minY, maxX and maxY give the direction,
	 * and computeLightIntensities stores the resulting intensity in minX.
	 */
	private Bounds[] vertexNormals;
	private int transformedCount;
	/**
	 * True when the current shape is not solid, so both faces are drawn and lit.
	 */
	private boolean twoSided;
	private Graphics bufferGraphics;
	private Image bufferImage;
	protected int targetFrameRate;
	protected SceneBuilder worldLoader;
	protected String currentUrl;
	/**
	 * Nearest geometry hit during the current pick; hitX to hitZ hold its camera-space hit point.
	 */
	AbstractNode hitNode;
	float hitX;
	float hitY;
	float hitZ;
	/**
	 * Single result object filled and returned by every successful pick, so callers see it change
	 * on the next pick.
	 */
	private PickInfo pickInfo = new PickInfo();
	private ChildEntry[] vertexArray;
	private int transformedVertexCount;
	/**
	 * Texture pixels keyed by location string; cleared whenever the world is loaded or replaced.
	 */
	private Hashtable imageCache;
	protected double lastFrameTime;
	protected String lastStatus;
	private MemoryImageSource pixelSource;
	float[] tmpVecA;
	float[] tmpVecB;
	/**
	 * Intersection point written by intersectsTriangle on each test, including tests that are then
	 * rejected.
	 */
	float hitPointX;
	float hitPointY;
	float hitPointZ;
	/**
	 * Set by loadURL and replaceWorld so bindSceneNodes binds only the first node of each kind it
	 * finds; loadURL clears the viewpoint flag when its URL names a viewpoint.
	 */
	private boolean pendingViewpointBind;
	private boolean pendingNavigationInfoBind;
	private boolean pendingBackgroundBind;
	/**
	 * True once the host check in init passes; while false, paint draws progressImage at the
	 * bottom and handleEvent makes that area a link.
	 */
	private boolean unlocked;
	/**
	 * Cleared by beginUpdate and set by endUpdate; while false, run neither updates nor renders
	 * the scene.
	 */
	private boolean updatesEnabled;
	/**
	 * Set when a world is loaded or replaced; run then restarts its timing, and bindNode switches
	 * viewpoints at once instead of animating.
	 */
	private boolean worldChanged;
	/**
	 * Lock held by run for each scene update and frame and by the external calls that read or
	 * change the scene.
	 */
	protected Object sceneLock;
	/**
	 * Set by any change that needs a new frame; run renders only while it is set and otherwise
	 * just refreshes the hover pick.
	 */
	protected boolean needsRedraw;
	/**
	 * Right edge walker state, mirroring the left edge fields and set by initRightEdge.
	 */
	private int rightEdgeDenominator;
	private int rightEdgeRemainder;
	private int rightEdgeSpanCount;
	private float rightEdgeShade;
	private float rightShadeStepY;
	private float rightShadeStepX;
	private int rightEdgeRemainderStep;
	private float rightEdgeX;
	private float rightEdgeXStepY;
	private float rightEdgeXStep;
	private float rightEdgeU;
	private float rightEdgeUStepY;
	private float rightEdgeUStep;
	private float rightEdgeV;
	private float rightEdgeVStepY;
	private float rightEdgeVStep;
	private int rightScanX;
	private int rightScanXStepY;
	private int rightScanY;
	/**
	 * Audio clips started by the scene; stopAudioClips stops and forgets them when the world
	 * changes or the applet stops.
	 */
	protected Vector audioClips;
	private ContainerNode world;
	/**
	 * Colour buffer of the frame, wrapped by pixelSource, so this exact array must be back in the
	 * field whenever pixels are sent; prepareFrame may swap it out while rendering and restores it
	 * before returning.
	 */
	private int[] framePixels;
	protected int height;
	protected int pixelCount;
	protected int width;
	/**
	 * rowOffsets[y] is y * width, the index of the first pixel of row y.
	 */
	private int[] rowOffsets;
	private Color linkColor;
	/**
	 * Selects the span path that replaces pixels and writes depth; when false the span drawers
	 * blend with the stored pixel. renderShape draws a shape only in the pass whose flag equals
	 * this value.
	 */
	protected boolean flatShading;
	private long lastFpsTime;
	protected double fpsTime;
	protected boolean showDebugInfo;
	/**
	 * Cleared at the start of each loop in run; paint shows it as a tooltip and run as status
	 * text.
	 */
	protected String hoverText;
	/**
	 * Number of vertexPool entries handed out so far for the current primitive.
	 */
	private int clipOutputCount;
	protected float[] projectedMatrix;
	private Color textColor;
	private Font statusFont;
	/**
	 * Current texture in rows, indexed through textureMask and textureShiftY.
	 */
	protected int[] texturePixels;
	protected boolean textured;
	private boolean useSleepTiming;
	private Thread loaderThread;
	private Toolkit toolkit;
	private Thread renderThread;
	protected int textureMask;
	private int frameNumber;
	/**
	 * Offsets into multiplyTable of the form factor << 8: colorTableBase scales the stored pixel
	 * and colorTableOffset the new colour. Shifting colorTableOffset left by 16 puts that factor
	 * in the alpha byte, so for 128 << 8 the alpha written is 0x80.
	 */
	protected int colorTableBase;
	protected int colorTableOffset;
	protected int textureShiftX;
	protected int textureShiftY;
	protected float textureScale;
	private static final int VERSION_MAJOR = 1;
	private static final int VERSION_MINOR = 18;
	/**
	 * Interpolators for the viewpoint transition set up by bindNode: sensorA for position, sensorB
	 * for orientation and sensorC for field of view.
	 */
	private InterpolatorNode sensorC;
	/**
	 * Viewpoint whose position, orientation and field of view updateCamera reads; during an
	 * animated change it is transitionStart.
	 */
	private MediaNode activeViewpoint;
	private InterpolatorNode sensorA;
	private InterpolatorNode sensorB;
	/**
	 * Timer node whose fraction output drives the three interpolators; transitionStart is the
	 * camera they move, active while the transition runs.
	 */
	private MediaNode transitionViewpoint;
	private MediaNode transitionStart;
	float eyeX;
	float eyeY;
	float eyeZ;
	/**
	 * Factor applied to every projected invZ, including those made by clipNear, so all 1/z values
	 * share one scale.
	 */
	private float nearDistance;
	/**
	 * Clip distances set by updateCamera: nearClip is half the avatar size and farClip comes from
	 * the visibility limit.
	 */
	private float farClip;
	private float nearClip;
	/**
	 * Depth per pixel in 16.16 form, where smaller is nearer; prepareFrame fills it with
	 * Integer.MAX_VALUE each frame.
	 */
	private int[] depthBuffer;

	static {
		progressImageBytes = new byte[103];
	}

	/**
	 * Subtracts the key character at position i modulo the key length from each character, adding
	 * 127 to any result that is zero or negative.
	 */
	private static String decodeString(String encoded) {
		char text[] = encoded.toCharArray();
		char key[] = "".toCharArray();
		int length = text.length;
		int keyLength = key.length;
		for (int i = 0; i < length; i++) {
			int keyIndex = i % keyLength;
			int value = text[i] - key[keyIndex];
			if (value <= 0) {
				value += 127;
			}
			text[i] = (char) value;
		}
		return new String(text);
	}

	/**
	 * Duplicates are ignored, so an observer registered twice still receives each event once.
	 */
	public void addAWTObserver(EventObserver observer) throws X3DException {
		if (!awtObservers.contains(observer)) {
			awtObservers.addElement(observer);
		}
	}

	public void addBrowserObserver(EventObserver observer) throws X3DException {
		if (!browserObservers.contains(observer)) {
			browserObservers.addElement(observer);
		}
	}

	/**
	 * Script observers are strings; notifyObservers builds a script from each one and hands it to
	 * loadInBackground.
	 */
	public void addBrowserScriptObserver(String script) {
		if (!browserScriptObservers.contains(script)) {
			browserScriptObservers.addElement(script);
		}
	}

	/**
	 * Errors such as an unknown node or field are swallowed, so the call does nothing for bad
	 * names.
	 */
	public void addFieldScriptObserver(String nodeName, String fieldName, String script) {
		synchronized (sceneLock) {
			try {
				((FieldValue) ((AbstractNode) getNode(nodeName)).getField(fieldName)).addRoute(script);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Pairs with endBusy around each download; paint shows the busy image while the count is above
	 * zero.
	 */
	private void beginBusy() {
		synchronized (busyLock) {
			busyCount++;
		}
		repaint();
	}

	/**
	 * Links source to target so the target receives the source's events. The source must be an
	 * eventOut or exposedField and the target an eventIn or exposedField, else
	 * IllegalArgumentException; a route already present is left as it is.
	 */
	public void addRoute(Node fromNode, String fromField, Node toNode, String toField) throws IllegalArgumentException {
		FieldValue source = (FieldValue) ((AbstractNode) fromNode).getField(fromField);
		FieldValue target = (FieldValue) ((AbstractNode) toNode).getField(toField);
		if (source.accessType != Field.EVENTOUT && source.accessType != Field.EXPOSEDFIELD) {
			throw new IllegalArgumentException();
		}
		if (target.accessType != Field.EVENTIN && target.accessType != Field.EXPOSEDFIELD) {
			throw new IllegalArgumentException();
		}
		int count = source.linkedCount;
		for (int i = 0; i < count; i++) {
			if (source.linkedFields[i] == target) {
				return;
			}
		}
		// Grows the link array by five when full, so a source holding five targets gets room for
		// ten.
		if (count == source.linkedFields.length) {
			FieldValue grown[] = new FieldValue[count + 5];
			System.arraycopy(source.linkedFields, 0, grown, 0, count);
			source.linkedFields = grown;
		}
		source.linkedFields[count] = target;
		source.linkedCount++;
	}

	// Returns true unless all eight box corners lie outside the same clip plane.
	protected boolean isBoxCulled(float[] center, float[] size) {
		// A size of -1 on every axis marks a box with no bounds, which is treated as visible.
		if (size[0] == -1.0F && size[1] == -1.0F && size[2] == -1.0F) {
			return true;
		}
		float boxX = center[0];
		float boxY = center[1];
		float boxZ = center[2];
		float halfX = size[0] / 2.0F;
		float halfY = size[1] / 2.0F;
		float halfZ = size[2] / 2.0F;
		float minX = boxX - halfX;
		float maxX = boxX + halfX;
		float minY = boxY - halfY;
		float maxY = boxY + halfY;
		float minZ = boxZ - halfZ;
		float maxZ = boxZ + halfZ;
		// Each corner's outcode is ANDed into code; once the AND is zero no single plane excludes
		// every corner, so the method returns at once. For example codes 0x1 (left) and 0x2
		// (right) AND to zero.
		int code = projectPoint(minX, minY, minZ, null, true);
		if (code == 0) {
			return true;
		}
		code &= projectPoint(minX, minY, maxZ, null, true);
		if (code == 0) {
			return true;
		}
		code &= projectPoint(minX, maxY, minZ, null, true);
		if (code == 0) {
			return true;
		}
		code &= projectPoint(minX, maxY, maxZ, null, true);
		if (code == 0) {
			return true;
		}
		code &= projectPoint(maxX, minY, minZ, null, true);
		if (code == 0) {
			return true;
		}
		code &= projectPoint(maxX, minY, maxZ, null, true);
		if (code == 0) {
			return true;
		}
		code &= projectPoint(maxX, maxY, minZ, null, true);
		if (code == 0) {
			return true;
		}
		// Only when the last corner still shares a plane bit with all the others does the box
		// count as outside.
		if ((code & projectPoint(maxX, maxY, maxZ, null, true)) != 0) {
			return false;
		}
		return true;
	}

	/**
	 * Until endUpdate, run skips scene updates and rendering, so several changes appear together
	 * in one frame.
	 */
	public void beginUpdate() throws X3DException {
		synchronized (sceneLock) {
			updatesEnabled = false;
		}
	}

	/**
	 * Binds a node by its type index: 7 a Background, 14 the node read by updateCamera and
	 * prepareFrame for avatar size, visibility limit and headlight, 20 a Viewpoint. Any other type
	 * throws IllegalArgumentException. A bind requests a redraw unless it returns early.
	 */
	public void bindNode(Node node) throws IllegalArgumentException, X3DException {
		switch (((AbstractNode) node).typeIndex) {
			case 7: { // Background
				boundBackground = (MediaNode) node;
				// A background with prepared pixel data is copied whole; otherwise the screen is
				// filled with the first sky colour packed as RGB, so (1, 0.5, 0) becomes 0xFF7F00.
				if (boundBackground.pixelData != null) {
					System.arraycopy(boundBackground.pixelData, 0, backgroundPixels, 0, pixelCount);
					break;
				}
				int color = (int) (boundBackground.skyColorField.floatValues[0] * 255F) << 16 | (int) (boundBackground.skyColorField.floatValues[1] * 255F) << 8 | (int) (boundBackground.skyColorField.floatValues[2] * 255F);
				for (int i = pixelCount; --i >= 0;) {
					backgroundPixels[i] = color;
				}
				break;
			}
			case 14:
				// Rebinding the node already bound returns early without requesting a redraw.
				if (boundNavigationInfo == node) {
					return;
				}
				boundNavigationInfo = (MediaNode) node;
				break;
			case 20: // Viewpoint
				if (activeViewpoint == node) {
					return;
				}
				// Animates only when a world has already been shown and the new viewpoint's jump
				// field is false; otherwise the camera switches at once.
				if (!worldChanged && !((MediaNode) node).jumpField.boolValue) {
					// Animate from the current camera to the new viewpoint.
					if (sensorA.output.linkedFields.length == 0) {
						// On the first transition the interpolator and timer link arrays are
						// empty, so one slot per interpolator and three for the timer are made
						// once and reused.
						sensorA.output.linkedFields = new FieldValue[1];
						sensorB.output.linkedFields = new FieldValue[1];
						sensorC.output.linkedFields = new FieldValue[1];
						transitionViewpoint.fractionField.linkedFields = new FieldValue[3];
					}
					sensorA.output.linkedFields[0] = transitionStart.positionField;
					sensorA.output.linkedCount = 1;
					sensorB.output.linkedFields[0] = transitionStart.orientationField;
					sensorB.output.linkedCount = 1;
					sensorC.output.linkedFields[0] = transitionStart.fieldOfViewField;
					sensorC.output.linkedCount = 1;
					transitionViewpoint.fractionField.linkedFields[0] = sensorA.fraction;
					transitionViewpoint.fractionField.linkedFields[1] = sensorB.fraction;
					transitionViewpoint.fractionField.linkedFields[2] = sensorC.fraction;
					transitionViewpoint.fractionField.linkedCount = 3;
					// Key times 0 and 1, shared by all three interpolators, so each blends
					// linearly from the current camera to the target as the timer fraction runs
					// from 0 to 1.
					float keys[] = new float[2];
					keys[1] = 1.0F;
					sensorC.keyList.floatValues = sensorB.keyList.floatValues = sensorA.keyList.floatValues = keys;
					float angles[] = new float[2];
					angles[0] = activeViewpoint.fieldOfViewField.floatValue;
					angles[1] = ((MediaNode) node).fieldOfViewField.floatValue;
					sensorC.valueList.floatValues = angles;
					// The target camera is found by making the new viewpoint active and running
					// updateCamera, so both ends include the transforms of each viewpoint's parent
					// groups. getCamera returns position then axis and angle, split here into the
					// 3-value position keys and 4-value orientation keys.
					float from[] = getCamera();
					activeViewpoint = (MediaNode) node;
					updateCamera();
					float to[] = getCamera();
					float positions[] = new float[6];
					positions[0] = from[0];
					positions[1] = from[1];
					positions[2] = from[2];
					positions[3] = to[0];
					positions[4] = to[1];
					positions[5] = to[2];
					sensorA.valueList.floatValues = positions;
					float orientations[] = new float[8];
					orientations[0] = from[3];
					orientations[1] = from[4];
					orientations[2] = from[5];
					orientations[3] = from[6];
					orientations[4] = to[3];
					orientations[5] = to[4];
					orientations[6] = to[5];
					orientations[7] = to[6];
					sensorB.valueList.floatValues = orientations;
					// The timer runs two seconds from the current scene time, while the camera
					// follows transitionStart, whose fields the interpolators drive.
					transitionViewpoint.cycleIntervalField.doubleValue = 2.0D;
					transitionViewpoint.startTimeField.setValueDouble(time);
					transitionViewpoint.setActive(false);
					activeViewpoint = transitionStart;
					updateCamera();
				} else {
					activeViewpoint = (MediaNode) node;
				}
				// run makes this node the camera once the timer is no longer active; for a direct
				// switch it is already active.
				pendingViewpoint = (MediaNode) node;
				break;
			default:
				throw new IllegalArgumentException();
		}
		needsRedraw = true;
	}

	/**
	 * Sets defaults only; pixel buffers, tables and clip vertices are allocated in init once the
	 * applet size is known.
	 */
	public prirafen3d() {
		cornerA = new float[3];
		cornerB = new float[3];
		cornerC = new float[3];
		cornerD = new float[3];
		cornerE = new float[3];
		cornerF = new float[3];
		cornerG = new float[3];
		cornerH = new float[3];
		tmpVecA = new float[3];
		tmpVecB = new float[3];
		imageCache = new Hashtable();
		zOffsetX = 0L;
		zOffsetY = 0L;
		colorOffset = 0L;
		firstRun = true;
		sceneLock = new Object();
		updatesEnabled = true;
		needsRedraw = true;
		worldChanged = true;
		loadProgress = 0.0F;
		loading = false;
		statusFont = new Font(decodeString(""), 0, 12);
		showBackground = true;
		framesPerSecond = 1;
		frameNumber = 0;
		// Default nodes bound when a world loads, so a scene without its own Viewpoint, navigation
		// or Background node still has a camera and settings.
		defaultViewpoint = new MediaNode(decodeString(""), 20, this);
		defaultBackground = new MediaNode(decodeString(""), 7, this);
		defaultFog = new MediaNode(decodeString(""), 14, this);
		browserObservers = new Vector();
		browserScriptObservers = new Vector();
		awtObservers = new Vector();
		audioClips = new Vector();
		useSleepTiming = true;
		asyncLoading = false;
		targetFrameRate = 5;
		gcInterval = 10000;
		currentUrl = "";
		mouseX = 0;
		mouseY = 0;
		showTooltip = false;
		viewMatrix = new float[12];
		projectedMatrix = new float[12];
		focalLength = 1.0F;
		nearClip = 1.0F;
		farClip = 32767.0F;
		textured = false;
		perVertexColor = false;
		flatShading = true;
		triangleVertices = new ChildEntry[10];
		nearDistance = 0.1F;
		// The three interpolators and two viewpoint nodes that bindNode uses for animated
		// viewpoint changes.
		sensorA = new InterpolatorNode(decodeString(""), 28, this);
		sensorB = new InterpolatorNode(decodeString(""), 27, this);
		sensorC = new InterpolatorNode(decodeString(""), 29, this);
		transitionStart = new MediaNode(decodeString(""), 20, this);
		transitionViewpoint = new MediaNode(decodeString(""), 18, this);
		showDebugInfo = false;
		unlocked = false;
		overLink = false;
		noColor = false;
		statusMessage = null;
		hostName = null;
		documentUrl = null;
		hostAddress = null;
		busyLock = new Object();
		busyCount = 0;
	}

	/**
	 * Sutherland-Hodgman stage against the bottom edge: walks each edge from the previous vertex
	 * to the current one, emits a new vertex where the edge crosses y = height, and keeps the
	 * current vertex when it lies inside. Reads clipInput, writes clipOutput and returns the new
	 * count.
	 */
	private int clipBottom(int count) {
		ChildEntry previous = clipInput[count - 1];
		float previousDistance = height - previous.screenY;
		boolean previousInside = previousDistance >= 0.0F;
		int outCount = 0;
		for (int i = 0; i < count; i++) {
			ChildEntry current = clipInput[i];
			float distance = height - current.screenY;
			boolean inside = distance >= 0.0F;
			if (previousInside ^ inside) {
				// t is the fraction of the edge before the crossing: previous distance 4 and
				// current -2 give t = 4 / 6, about 0.67. Screen x, invZ, scaledU, scaledV and
				// shade are interpolated linearly in screen space, matching how the span drawers
				// step them.
				float t = previousDistance / (previousDistance - distance);
				ChildEntry clipped = vertexPool[clipOutputCount++];
				clipped.screenX = previous.screenX + (current.screenX - previous.screenX) * t;
				// Fixed-point coordinates carry four fraction bits, sixteen units per pixel, as
				// the edge walkers expect.
				clipped.fixedX = (int) (clipped.screenX * 16F);
				clipped.screenY = height;
				clipped.fixedY = height * 16;
				clipped.invZ = previous.invZ + (current.invZ - previous.invZ) * t;
				if (textured) {
					clipped.scaledU = previous.scaledU + (current.scaledU - previous.scaledU) * t;
					clipped.scaledV = previous.scaledV + (current.scaledV - previous.scaledV) * t;
				}
				if (perVertexColor) {
					clipped.shade = previous.shade + (current.shade - previous.shade) * t;
				}
				clipOutput[outCount++] = clipped;
			}
			if (inside) {
				clipOutput[outCount++] = current;
			}
			previousInside = inside;
			previous = current;
			previousDistance = distance;
		}
		return outCount;
	}

	/**
	 * Same stage as clipBottom, against x = 0.
	 */
	private int clipLeft(int count) {
		ChildEntry previous = clipInput[count - 1];
		float previousDistance = previous.screenX;
		boolean previousInside = previousDistance >= 0.0F;
		int outCount = 0;
		for (int i = 0; i < count; i++) {
			ChildEntry current = clipInput[i];
			float distance = current.screenX;
			boolean inside = distance >= 0.0F;
			if (previousInside ^ inside) {
				float t = previousDistance / (previousDistance - distance);
				ChildEntry clipped = vertexPool[clipOutputCount++];
				clipped.screenX = 0.0F;
				clipped.fixedX = 0;
				clipped.screenY = previous.screenY + (current.screenY - previous.screenY) * t;
				clipped.fixedY = (int) (clipped.screenY * 16F);
				clipped.invZ = previous.invZ + (current.invZ - previous.invZ) * t;
				if (textured) {
					clipped.scaledU = previous.scaledU + (current.scaledU - previous.scaledU) * t;
					clipped.scaledV = previous.scaledV + (current.scaledV - previous.scaledV) * t;
				}
				if (perVertexColor) {
					clipped.shade = previous.shade + (current.shade - previous.shade) * t;
				}
				clipOutput[outCount++] = clipped;
			}
			if (inside) {
				clipOutput[outCount++] = current;
			}
			previousInside = inside;
			previous = current;
			previousDistance = distance;
		}
		return outCount;
	}

	/**
	 * Same stage as clipBottom, against x = width.
	 */
	private int clipRight(int count) {
		ChildEntry previous = clipInput[count - 1];
		float previousDistance = width - previous.screenX;
		boolean previousInside = previousDistance >= 0.0F;
		int outCount = 0;
		for (int i = 0; i < count; i++) {
			ChildEntry current = clipInput[i];
			float distance = width - current.screenX;
			boolean inside = distance >= 0.0F;
			if (previousInside ^ inside) {
				float t = previousDistance / (previousDistance - distance);
				ChildEntry clipped = vertexPool[clipOutputCount++];
				clipped.screenX = width;
				clipped.fixedX = width * 16;
				clipped.screenY = previous.screenY + (current.screenY - previous.screenY) * t;
				clipped.fixedY = (int) (clipped.screenY * 16F);
				clipped.invZ = previous.invZ + (current.invZ - previous.invZ) * t;
				if (textured) {
					clipped.scaledU = previous.scaledU + (current.scaledU - previous.scaledU) * t;
					clipped.scaledV = previous.scaledV + (current.scaledV - previous.scaledV) * t;
				}
				if (perVertexColor) {
					clipped.shade = previous.shade + (current.shade - previous.shade) * t;
				}
				clipOutput[outCount++] = clipped;
			}
			if (inside) {
				clipOutput[outCount++] = current;
			}
			previousInside = inside;
			previous = current;
			previousDistance = distance;
		}
		return outCount;
	}

	/**
	 * Same stage as clipBottom, against y = 0.
	 */
	private int clipTop(int count) {
		ChildEntry previous = clipInput[count - 1];
		float previousDistance = previous.screenY;
		boolean previousInside = previousDistance >= 0.0F;
		int outCount = 0;
		for (int i = 0; i < count; i++) {
			ChildEntry current = clipInput[i];
			float distance = current.screenY;
			boolean inside = distance >= 0.0F;
			if (previousInside ^ inside) {
				float t = previousDistance / (previousDistance - distance);
				ChildEntry clipped = vertexPool[clipOutputCount++];
				clipped.screenX = previous.screenX + (current.screenX - previous.screenX) * t;
				clipped.fixedX = (int) (clipped.screenX * 16F);
				clipped.screenY = 0.0F;
				clipped.fixedY = 0;
				clipped.invZ = previous.invZ + (current.invZ - previous.invZ) * t;
				if (textured) {
					clipped.scaledU = previous.scaledU + (current.scaledU - previous.scaledU) * t;
					clipped.scaledV = previous.scaledV + (current.scaledV - previous.scaledV) * t;
				}
				if (perVertexColor) {
					clipped.shade = previous.shade + (current.shade - previous.shade) * t;
				}
				clipOutput[outCount++] = clipped;
			}
			if (inside) {
				clipOutput[outCount++] = current;
			}
			previousInside = inside;
			previous = current;
			previousDistance = distance;
		}
		return outCount;
	}

	/**
	 * Near-plane stage, run first and in camera space because vertices behind the near plane have
	 * no valid screen position. A vertex is inside when camZ is at most -nearClip.
	 */
	private int clipNear(int count) {
		ChildEntry previous = clipInput[count - 1];
		float previousDistance = previous.camZ + nearClip;
		boolean previousInside = previousDistance <= 0.0F;
		int outCount = 0;
		for (int i = 0; i < count; i++) {
			ChildEntry current = clipInput[i];
			float distance = current.camZ + nearClip;
			boolean inside = distance <= 0.0F;
			if (previousInside ^ inside) {
				float t = previousDistance / (previousDistance - distance);
				// The new vertex lies on the near plane, so it is projected here with the same
				// scale and nearDistance factor as transformVertices; its texture coordinates are
				// interpolated in camera space and only then multiplied by invZ.
				ChildEntry clipped = vertexPool[clipOutputCount++];
				clipped.camZ = -nearClip;
				clipped.camX = previous.camX + (current.camX - previous.camX) * t;
				clipped.camY = previous.camY + (current.camY - previous.camY) * t;
				float scale = focalLength / -nearClip;
				clipped.screenX = clipped.camX * scale + centerX;
				clipped.screenY = -clipped.camY * scale + centerY;
				clipped.fixedX = (int) (clipped.screenX * 16F);
				clipped.fixedY = (int) (clipped.screenY * 16F);
				clipped.invZ = scale * nearDistance;
				if (textured) {
					clipped.texU = previous.texU + (current.texU - previous.texU) * t;
					clipped.scaledU = clipped.texU * clipped.invZ * textureScale;
					clipped.texV = previous.texV + (current.texV - previous.texV) * t;
					clipped.scaledV = -clipped.texV * clipped.invZ * textureScale;
				}
				if (perVertexColor) {
					clipped.shade = previous.shade + (current.shade - previous.shade) * t;
				}
				clipOutput[outCount++] = clipped;
			}
			if (inside) {
				clipOutput[outCount++] = current;
			}
			previousInside = inside;
			previous = current;
			previousDistance = distance;
		}
		return outCount;
	}

	/**
	 * Composes two affine transforms in the 12-float layout: the result applies child first, then
	 * parent. All products are computed before any store, so result may be the same array as
	 * either input, as updateCamera uses.
	 */
	protected final void multiplyMatrix(float child[], float parent[], float result[]) {
		float m0 = child[0] * parent[0] + child[1] * parent[3] + child[2] * parent[6];
		float m1 = child[0] * parent[1] + child[1] * parent[4] + child[2] * parent[7];
		float m2 = child[0] * parent[2] + child[1] * parent[5] + child[2] * parent[8];
		float m3 = child[3] * parent[0] + child[4] * parent[3] + child[5] * parent[6];
		float m4 = child[3] * parent[1] + child[4] * parent[4] + child[5] * parent[7];
		float m5 = child[3] * parent[2] + child[4] * parent[5] + child[5] * parent[8];
		float m6 = child[6] * parent[0] + child[7] * parent[3] + child[8] * parent[6];
		float m7 = child[6] * parent[1] + child[7] * parent[4] + child[8] * parent[7];
		float m8 = child[6] * parent[2] + child[7] * parent[5] + child[8] * parent[8];
		float m9 = child[9] * parent[0] + child[10] * parent[3] + child[11] * parent[6] + parent[9];
		float m10 = child[9] * parent[1] + child[10] * parent[4] + child[11] * parent[7] + parent[10];
		float m11 = child[9] * parent[2] + child[10] * parent[5] + child[11] * parent[8] + parent[11];
		result[0] = m0;
		result[1] = m1;
		result[2] = m2;
		result[3] = m3;
		result[4] = m4;
		result[5] = m5;
		result[6] = m6;
		result[7] = m7;
		result[8] = m8;
		result[9] = m9;
		result[10] = m10;
		result[11] = m11;
	}

	/**
	 * Parses source into a new root without touching the current world and returns its children.
	 * With asyncLoading a LoaderThread is given the builder; otherwise node initialisation runs
	 * here.
	 */
	public Node[] createX3DFromString(String source) throws IllegalArgumentException, X3DException {
		SceneBuilder builder = new SceneBuilder(this);
		ContainerNode root = (ContainerNode) (builder.parse(source));
		if (asyncLoading) {
			loaderThread = new LoaderThread(builder);
		} else {
			builder.initializeNodes();
		}
		root.setActive(true);
		System.gc();
		return root.childrenField.nodeValues;
	}

	/**
	 * Loads a scene from a URL for the caller rather than replacing the world; the observer
	 * receives URL_LOADED with the root, or URL_ERROR with the URL if any step throws.
	 */
	public void createX3DFromURL(String url, EventObserver observer, Object userData) throws IllegalArgumentException, X3DException {
		SceneBuilder builder = new SceneBuilder(this);
		try {
			ContainerNode root = (ContainerNode) (builder.parseURL(url));
			if (asyncLoading) {
				loaderThread = new LoaderThread(builder);
			} else {
				builder.initializeNodes();
			}
			root.setActive(true);
			System.gc();
			observer.onEvent(EventObserver.URL_LOADED, root, userData);
		} catch (Exception e) {
			observer.onEvent(EventObserver.URL_ERROR, url, userData);
		}
	}

	/**
	 * Does nothing when init found no enclosing Frame.
	 */
	protected void setCursorType(int typeIndex) {
		if (parentFrame != null) {
			parentFrame.setCursor(cursorTypes[typeIndex]);
		}
	}

	/**
	 * Checks the same access rules as addRoute, then removes the target by shifting the later
	 * links down one place.
	 */
	public void deleteRoute(Node fromNode, String fromField, Node toNode, String toField) throws IllegalArgumentException {
		FieldValue source = (FieldValue) ((AbstractNode) fromNode).getField(fromField);
		FieldValue target = (FieldValue) ((AbstractNode) toNode).getField(toField);
		if (source.accessType != Field.EVENTOUT && source.accessType != Field.EXPOSEDFIELD) {
			throw new IllegalArgumentException();
		}
		if (target.accessType != Field.EVENTIN && target.accessType != Field.EXPOSEDFIELD) {
			throw new IllegalArgumentException();
		}
		int count = source.linkedCount;
		boolean found = false;
		// Scans from the end; when the match is the last entry nothing needs moving, and the drop
		// in linkedCount alone removes it.
		for (int i = count; --i >= 0;) {
			if (source.linkedFields[i] == target) {
				found = true;
				if (i != count - 1) {
					System.arraycopy(source.linkedFields, i + 1, source.linkedFields, i, source.linkedCount - i - 1);
				}
			}
		}
		if (found) {
			source.linkedCount -= 1;
		}
	}

	/**
	 * Draws one untextured row of the current triangle from scanX up to rightScanX on row scanY.
	 * edgeX and rightEdgeX hold invZ at the span ends; depth is 1 / invZ scaled to 16.16.
	 */
	private void drawFlatSpans() {
		int spanLength = rightScanX - scanX;
		if (spanLength <= 0) {
			return;
		}
		int offset = rowOffsets[scanY] + scanX;
		float invZ = edgeX + dInvZdxStep;
		// Exact depth comes from 1 / invZ at each block boundary, and the 4096 factor turns the
		// difference into a 16.16 step per pixel over sixteen pixels (65536 / 16).
		float currentZ = 1F / edgeX;
		// A span of 20 pixels gives one block of 16 and a final part of 4.
		int blocks = spanLength >> 4;
		int remainder = spanLength & 0xf;
		// Moves the factor held in colorTableOffset into the alpha byte of the written pixels.
		int alpha = colorTableOffset << 16 & ~0xffffff;
		int red = 0;
		int green = 0;
		int blue = 0;
		// In the blending path the constant colour is the ambient colour already scaled by the
		// new-colour factor: ambient 200 with factor 128 gives 100.
		if (!flatShading) {
			red = multiplyTable[ambientRed + colorTableOffset];
			green = multiplyTable[ambientGreen + colorTableOffset];
			blue = multiplyTable[ambientBlue + colorTableOffset];
		}
		int shade = 0;
		int shadeStep = 0;
		// Per-vertex lighting replaces that: shade is the interpolated intensity in 16.16 and the
		// colour channels come from colorRed, colorGreen and colorBlue.
		if (perVertexColor) {
			shade = (int) (shadeIntensity * 65536F);
			shadeStep = (int) (dColorDx * 65536F);
			red = colorRed;
			green = colorGreen;
			blue = colorBlue;
		}
		// When the span is an exact multiple of 16, the last full block becomes the final part, so
		// the final step always ends on the right edge's own invZ; 32 pixels become one block plus
		// a final 16.
		if (remainder == 0) {
			blocks--;
			remainder = 16;
		}
		boolean moreBlocks = true;
		do {
			int depth;
			int depthStep;
			int end;
			// Perspective-correct depth is computed every 16 pixels and interpolated linearly between.
			if (blocks-- > 0) {
				float nextZ = 1F / invZ;
				depth = (int) (currentZ * 65536F);
				depthStep = (int) ((nextZ - currentZ) * 4096F);
				currentZ = nextZ;
				invZ += dInvZdxStep;
				end = offset + 16;
			} else {
				if (remainder == 0) {
					return;
				}
				// Backs up one pixel from the right edge so the final part ends on the last pixel
				// drawn.
				invZ = rightEdgeX - dInvZdx;
				float nextZ = 1F / invZ;
				depth = (int) (currentZ * 65536F);
				depthStep = (int) ((nextZ - currentZ) * 65536F / remainder);
				end = offset + remainder;
				moreBlocks = false;
			}
			// Opaque unlit path: write wireColor and depth for each nearer pixel.
			if (!perVertexColor) {
				if (flatShading) {
					while (offset < end) {
						if (depth < depthBuffer[offset]) {
							framePixels[offset] = wireColor;
							depthBuffer[offset] = depth;
						}
						offset++;
						depth += depthStep;
					}
					continue;
				}
				// Blending path: the stored pixel scaled by colorTableBase plus the scaled
				// constant colour, each channel clamped at 255.
				while (offset < end) {
					if (depth < depthBuffer[offset]) {
						int pixel = framePixels[offset];
						int r = multiplyTable[(pixel >> 16 & 0xff) + colorTableBase] + red;
						int g = multiplyTable[(pixel >> 8 & 0xff) + colorTableBase] + green;
						int b = multiplyTable[(pixel & 0xff) + colorTableBase] + blue;
						if (r > 255) {
							r = 255;
						}
						if (g > 255) {
							g = 255;
						}
						if (b > 255) {
							b = 255;
						}
						framePixels[offset] = alpha | r << 16 | g << 8 | b;
						depthBuffer[offset] = depth;
					} else {
						int pixelAlpha;
						if ((pixelAlpha = framePixels[offset] >>> 24) != 255) {
							int pixel = framePixels[offset];
							int r = multiplyTable[(pixel >> 16 & 0xff) + colorTableBase] + red;
							int g = multiplyTable[(pixel >> 8 & 0xff) + colorTableBase] + green;
							int b = multiplyTable[(pixel & 0xff) + colorTableBase] + blue;
							if (r > 255) {
								r = 255;
							}
							if (g > 255) {
								g = 255;
							}
							if (b > 255) {
								b = 255;
							}
							framePixels[offset] = pixelAlpha << 24 | r << 16 | g << 8 | b;
						}
					}
					offset++;
					depth += depthStep;
				}
			} else {
				// Lit opaque path: colour times shade plus ambient, clamped per channel.
				if (flatShading) {
					while (offset < end) {
						if (depth < depthBuffer[offset]) {
							int r = (red * shade >>> 16) + ambientRed;
							int g = (green * shade >>> 16) + ambientGreen;
							int b = (blue * shade >>> 16) + ambientBlue;
							if (r > 255) {
								r = 255;
							}
							if (g > 255) {
								g = 255;
							}
							if (b > 255) {
								b = 255;
							}
							framePixels[offset] = alpha | r << 16 | g << 8 | b;
							depthBuffer[offset] = depth;
						}
						offset++;
						depth += depthStep;
						shade += shadeStep;
					}
					continue;
				}
				// With a zero alpha factor this path draws nothing.
				if (alpha != 0) {
					while (offset < end) {
						if (depth < depthBuffer[offset]) {
							int r = (red * shade >>> 16) + ambientRed;
							int g = (green * shade >>> 16) + ambientGreen;
							int b = (blue * shade >>> 16) + ambientBlue;
							if (r > 255) {
								r = 255;
							}
							if (g > 255) {
								g = 255;
							}
							if (b > 255) {
								b = 255;
							}
							int pixel = framePixels[offset];
							// The lit colour is scaled by colorTableOffset and added to the stored
							// pixel scaled by colorTableBase, then clamped.
							int mixedR = multiplyTable[(pixel >> 16 & 0xff) + colorTableBase] + multiplyTable[r + colorTableOffset];
							int mixedG = multiplyTable[(pixel >> 8 & 0xff) + colorTableBase] + multiplyTable[g + colorTableOffset];
							int mixedB = multiplyTable[(pixel & 0xff) + colorTableBase] + multiplyTable[b + colorTableOffset];
							if (mixedR > 255) {
								mixedR = 255;
							}
							if (mixedG > 255) {
								mixedG = 255;
							}
							if (mixedB > 255) {
								mixedB = 255;
							}
							framePixels[offset] = alpha | mixedR << 16 | mixedG << 8 | mixedB;
						} else {
							int pixelAlpha;
							if ((pixelAlpha = framePixels[offset] >>> 24) != 255) {
								int r = (red * shade >>> 16) + ambientRed;
								int g = (green * shade >>> 16) + ambientGreen;
								int b = (blue * shade >>> 16) + ambientBlue;
								if (r > 255) {
									r = 255;
								}
								if (g > 255) {
									g = 255;
								}
								if (b > 255) {
									b = 255;
								}
								int pixel = framePixels[offset];
								int mixedR = multiplyTable[(pixel >> 16 & 0xff) + colorTableBase] + multiplyTable[r + colorTableOffset];
								int mixedG = multiplyTable[(pixel >> 8 & 0xff) + colorTableBase] + multiplyTable[g + colorTableOffset];
								int mixedB = multiplyTable[(pixel & 0xff) + colorTableBase] + multiplyTable[b + colorTableOffset];
								if (mixedR > 255) {
									mixedR = 255;
								}
								if (mixedG > 255) {
									mixedG = 255;
								}
								if (mixedB > 255) {
									mixedB = 255;
								}
								framePixels[offset] = pixelAlpha << 24 | mixedR << 16 | mixedG << 8 | mixedB;
							}
						}
						offset++;
						depth += depthStep;
						shade += shadeStep;
					}
				}
			}
		} while (moreBlocks);
	}

	/**
	 * Clips a triangle when any vertex has an outcode bit, then fan-splits the result and
	 * rasterises each piece. The stages run near, left, top, right, bottom; near comes first
	 * because the others need valid screen positions, and a stage leaving fewer than three
	 * vertices means nothing is visible.
	 */
	private final void drawTriangle(ChildEntry first, ChildEntry second, ChildEntry third) {
		int count = 3;
		if ((first.outCode | second.outCode | third.outCode) != 0) {
			clipInput = clipBufferA;
			clipOutput = clipBufferB;
			clipOutputCount = 0;
			clipInput[0] = first;
			clipInput[1] = second;
			clipInput[2] = third;
			int nearCount;
			if ((nearCount = clipNear(count)) < 3) {
				return;
			}
			clipInput = clipBufferB;
			clipOutput = clipBufferA;
			int leftCount;
			if ((leftCount = clipLeft(nearCount)) < 3) {
				return;
			}
			clipInput = clipBufferA;
			clipOutput = clipBufferB;
			int topCount;
			if ((topCount = clipTop(leftCount)) < 3) {
				return;
			}
			clipInput = clipBufferB;
			clipOutput = clipBufferA;
			int rightCount;
			if ((rightCount = clipRight(topCount)) < 3) {
				return;
			}
			clipInput = clipBufferA;
			clipOutput = clipBufferB;
			if ((count = clipBottom(rightCount)) < 3) {
				return;
			}
		} else {
			// Unclipped triangles go straight into clipBufferA with a count of 3.
			clipOutput = clipBufferA;
			clipOutput[0] = first;
			clipOutput[1] = second;
			clipOutput[2] = third;
		}
		// Fan-triangulate the clipped polygon.
		triangleVertices[0] = clipOutput[0];
		for (int i = 1; i < count - 1; i++) {
			triangleVertices[1] = clipOutput[i];
			triangleVertices[2] = clipOutput[i + 1];
			computeGradients(triangleVertices[0], triangleVertices[1], triangleVertices[2]);
			scanTriangle(triangleVertices, 3);
		}
	}

	/**
	 * Draws faces listed in coordIndex style: vertex indices with each face ended by -1, fanned
	 * from its first vertex. Texture indices default to the coordinate indices, and with no
	 * texture coordinates the textured flag is cleared.
	 */
	private final void drawTexturedTriangles(int indices[], float texCoords[], int texIndices[], int normalIndices[]) {
		if (texIndices == null) {
			texIndices = indices;
		}
		if (texCoords == null) {
			textured = false;
		}
		int length = indices.length;
		int i = 0;
		while (i < length) {
			ChildEntry first = vertexArray[indices[i]];
			ChildEntry second = vertexArray[indices[i + 1]];
			ChildEntry third = vertexArray[indices[i + 2]];
			if (textured) {
				// Texture coordinates are stored two floats per entry; u and v times invZ times
				// textureScale give values that vary linearly in screen space, with v negated.
				int tex = texIndices[i] << 1;
				first.texU = texCoords[tex];
				first.scaledU = first.texU * first.invZ * textureScale;
				first.texV = texCoords[tex + 1];
				first.scaledV = -first.texV * first.invZ * textureScale;
				tex = texIndices[i + 1] << 1;
				second.texU = texCoords[tex];
				second.scaledU = second.texU * second.invZ * textureScale;
				second.texV = texCoords[tex + 1];
				second.scaledV = -second.texV * second.invZ * textureScale;
				tex = texIndices[i + 2] << 1;
				third.texU = texCoords[tex];
				third.scaledU = third.texU * third.invZ * textureScale;
				third.texV = texCoords[tex + 1];
				third.scaledV = -third.texV * third.invZ * textureScale;
			}
			if (perVertexColor) {
				// The per-vertex shade is the intensity computed by computeLightIntensities for
				// that normal index.
				first.shade = vertexNormals[normalIndices[i]].minX;
				second.shade = vertexNormals[normalIndices[i + 1]].minX;
				third.shade = vertexNormals[normalIndices[i + 2]].minX;
			}
			i += 3;
			while (true) {
				float x0 = first.camX;
				float y0 = first.camY;
				float z0 = first.camZ;
				float ex1 = second.camX - x0;
				float ey1 = second.camY - y0;
				float ez1 = second.camZ - z0;
				float ex2 = third.camX - x0;
				float ey2 = third.camY - y0;
				float ez2 = third.camZ - z0;
				// Sign of the view vector against the face normal decides which side faces the camera.
				float facing = x0 * (ey1 * ez2 - ez1 * ey2) + y0 * (ez1 * ex2 - ex1 * ez2) + z0 * (ex1 * ey2 - ey1 * ex2);
				// Drawn when the facing sign disagrees with the winding flag, or always for
				// two-sided shapes. Vertices are reordered so every triangle reaches scanTriangle
				// with the same screen winding, which scanTriangle relies on to tell its left edge
				// from its right.
				if (((facing > 0) ^ counterClockwise) || twoSided) {
					if (!twoSided) {
						if (counterClockwise) {
							drawTriangle(first, second, third);
						} else {
							drawTriangle(first, third, second);
						}
					} else if (facing > 0) {
						drawTriangle(first, third, second);
					} else {
						drawTriangle(first, second, third);
					}
					triangleCount++;
				}
				// Advances the fan: the third vertex becomes the second and the next index the
				// third. Each face, the last included, must end with -1, because the index after
				// every triangle is read here.
				second = third;
				int next;
				if ((next = indices[i]) == -1) {
					i++;
					break;
				}
				third = vertexArray[next];
				if (textured) {
					int tex = texIndices[i] << 1;
					third.texU = texCoords[tex];
					third.scaledU = third.texU * third.invZ * textureScale;
					third.texV = texCoords[tex + 1];
					third.scaledV = -third.texV * third.invZ * textureScale;
				}
				if (perVertexColor) {
					third.shade = vertexNormals[normalIndices[i]].minX;
				}
				i++;
			}
		}
	}

	/**
	 * Draws one shape from its own vertex cache. In the opaque pass it transforms the coordinates,
	 * skips the shape when all vertices lie beyond one clip plane, and computes lighting; the
	 * other pass uses the values that pass left. The shape is drawn only in the pass whose flag
	 * equals flatShading.
	 */
	protected final void renderShape(SensorNode shape, boolean opaquePass) {
		vertexArray = shape.vertexInfo;
		vertexNormals = shape.faceNormals;
		counterClockwise = shape.ccw.boolValue;
		twoSided = !shape.solid.boolValue;
		if (noColor) {
			perVertexColor = false;
		}
		if (opaquePass) {
			if (transformVertices(((MediaNode) shape.coord.nodeValue).pointField.floatValues)) {
				return;
			}
			if (perVertexColor) {
				computeLightIntensities();
			}
		}
		if (flatShading == opaquePass) {
			float texCoords[] = null;
			MediaNode texCoordNode = (MediaNode) shape.texCoord.nodeValue;
			if (texCoordNode != null) {
				texCoords = texCoordNode.pointField.floatValues;
			}
			drawTexturedTriangles(shape.coordIndexField.intValues, texCoords, shape.texCoordIndex.intValues, shape.normalIndices);
			// After drawing, a lower depth at the mouse pixel means this shape covers it, so the
			// last shape to lower that depth becomes the hover candidate.
			int depth = depthBuffer[rowOffsets[pickY] + pickX];
			if (depth < pickDepth) {
				pickCandidate = shape;
				pickDepth = depth;
			}
		}
	}

	/**
	 * Transforms a line shape and draws its polylines, skipping the shape when all vertices lie
	 * beyond one clip plane.
	 */
	protected final void renderLineShape(SensorNode shape) {
		vertexArray = shape.vertexInfo;
		if (transformVertices(((MediaNode) shape.coord.nodeValue).pointField.floatValues)) {
			return;
		}
		drawLineIndexed(shape.coordIndexField.intValues);
	}

	/**
	 * Draws a line with a DDA in 24.8 fixed point, one pixel per step along the longer axis; from
	 * (0,0) to (10,4) there are 10 steps, y rising 102/256 pixel each. Depth is invZ / 65536
	 * stepped linearly and inverted, giving the 65536 / invZ scale the span drawers use.
	 */
	public void drawLine(ChildEntry start, ChildEntry end) {
		int x = (int) (start.screenX * 256F);
		int y = (int) (start.screenY * 256F);
		int endX = (int) (end.screenX * 256F);
		int endY = (int) (end.screenY * 256F);
		float depth = start.invZ / 65536F;
		float endDepth = end.invZ / 65536F;
		int dx = endX - x;
		int dy = endY - y;
		float depthDelta = endDepth - depth;
		int absDx = dx < 0 ? -dx : dx;
		int absDy = dy < 0 ? -dy : dy;
		// Lines shorter than one pixel on both axes draw nothing, which also keeps steps above
		// zero for the divisions below.
		if (absDx >> 8 == 0 && absDy >> 8 == 0) {
			return;
		}
		int stepX = 256;
		int stepY = 256;
		int steps;
		if (absDx > absDy) {
			if (dx < 0) {
				dx = -dx;
				stepX = -256;
			}
			steps = dx >> 8;
			stepY = dy / steps;
		} else {
			if (dy < 0) {
				dy = -dy;
				stepY = -256;
			}
			steps = dy >> 8;
			stepX = dx / steps;
		}
		float depthStep = depthDelta / steps;
		int maxX = width << 8;
		int maxY = height << 8;
		for (int i = 0; i < steps; i++) {
			// No clipping happens here, so each pixel is bounds-checked; the end pixel itself is
			// not drawn.
			if (x >= 0 && x < maxX && y >= 0 && y < maxY) {
				int offset = rowOffsets[y >> 8] + (x >> 8);
				int z = (int) (1F / depth);
				// Ties pass, so a line at the same depth as a surface already drawn shows on top
				// of it.
				if (z <= depthBuffer[offset]) {
					framePixels[offset] = wireColor;
					depthBuffer[offset] = z;
				}
			}
			x += stepX;
			y += stepY;
			depth += depthStep;
		}
	}

	/**
	 * Clips a segment with the triangle clipper by passing start, end, start as a degenerate
	 * triangle, then draws between the first two vertices left.
	 */
	private void drawClippedLine(ChildEntry start, ChildEntry end) {
		if ((start.outCode | end.outCode) != 0) {
			int count = 3;
			clipInput = clipBufferA;
			clipOutput = clipBufferB;
			clipOutputCount = 0;
			clipInput[0] = start;
			clipInput[1] = end;
			clipInput[2] = start;
			int nearCount;
			if ((nearCount = clipNear(count)) < 3) {
				return;
			}
			clipInput = clipBufferB;
			clipOutput = clipBufferA;
			int leftCount;
			if ((leftCount = clipLeft(nearCount)) < 3) {
				return;
			}
			clipInput = clipBufferA;
			clipOutput = clipBufferB;
			int topCount;
			if ((topCount = clipTop(leftCount)) < 3) {
				return;
			}
			clipInput = clipBufferB;
			clipOutput = clipBufferA;
			int rightCount;
			if ((rightCount = clipRight(topCount)) < 3) {
				return;
			}
			clipInput = clipBufferA;
			clipOutput = clipBufferB;
			if (clipBottom(rightCount) < 3) {
				return;
			}
		} else {
			clipOutput = clipBufferA;
			clipOutput[0] = start;
			clipOutput[1] = end;
			clipOutput[2] = start;
		}
		drawLine(clipOutput[0], clipOutput[1]);
	}

	/**
	 * Indices form polylines ended by -1, and the outer loop's increment steps past each -1. A
	 * segment is skipped when both ends lie beyond the same clip plane; the rest reach drawLine
	 * unclipped.
	 */
	private final void drawLineIndexed(int indices[]) {
		int length = indices.length;
		for (int i = 0; i < length; i++) {
			ChildEntry previous = vertexArray[indices[i++]];
			while (indices[i] != -1) {
				ChildEntry current = vertexArray[indices[i++]];
				if ((previous.outCode & current.outCode) == 0) {
					drawLine(previous, current);
				}
				previous = current;
			}
		}
	}

	/**
	 * Plots each vertex with no outcode bit as one wireColor pixel when it is nearer than the
	 * stored depth.
	 */
	protected final void drawPointCloud(SensorNode shape) {
		vertexArray = shape.vertexInfo;
		if (transformVertices(((MediaNode) shape.coord.nodeValue).pointField.floatValues)) {
			return;
		}
		int count = ((MediaNode) shape.coord.nodeValue).pointField.floatValues.length / 3;
		for (int i = 0; i < count; i++) {
			if (vertexArray[i].outCode == 0) {
				int x = (int) vertexArray[i].screenX;
				int y = (int) vertexArray[i].screenY;
				int depth = (int) (1F / (vertexArray[i].invZ / 65535F));
				int offset = y * width + x;
				if (x > 0 && x < width && y > 0 && y < height && depth < depthBuffer[offset]) {
					framePixels[offset] = wireColor;
				}
			}
		}
	}

	/**
	 * Textured counterpart of drawFlatSpans. u and v carry scaledU and scaledV, which vary
	 * linearly on screen; multiplying them by z = 65536 / invZ at each block boundary gives 16.16
	 * texture coordinates, stepped linearly inside the block.
	 */
	private void drawTexturedSpans() {
		int spanLength = rightScanX - scanX;
		if (spanLength <= 0) {
			return;
		}
		int offset = rowOffsets[scanY] + scanX;
		float invZ = edgeX + dInvZdxStep;
		float u = edgeU + dUdxStep;
		float v = edgeV + dVdxStep;
		float currentZ = 65536F / edgeX;
		float currentU = edgeU * currentZ;
		float currentV = edgeV * currentZ;
		int blocks = spanLength >> 4;
		int remainder = spanLength & 0xf;
		int alpha = colorTableOffset << 16 & ~0xffffff;
		int shade = 0;
		int shadeStep = 0;
		if (perVertexColor) {
			shade = (int) (shadeIntensity * 65536F);
			shadeStep = (int) (dColorDx * 65536F);
		}
		if (remainder == 0) {
			blocks--;
			remainder = 16;
		}
		int mask = textureMask;
		int shiftY = textureShiftY;
		boolean moreBlocks = true;
		do {
			int depth;
			int texU;
			int texV;
			int depthStep;
			int uStep;
			int vStep;
			int end;
			if (blocks-- > 0) {
				float nextZ = 65536F / invZ;
				float nextU = u * nextZ;
				float nextV = v * nextZ;
				depth = (int) currentZ;
				// Coordinates are biased by zOffsetX or zOffsetY and then masked to 25 bits before
				// stepping.
				texU = (int) ((long) (currentU + zOffsetX) & 0x1ffffffL);
				texV = (int) ((long) (currentV + zOffsetY) & 0x1ffffffL);
				// Shifting the block difference right by 4 divides it by 16 for the per-pixel
				// step.
				depthStep = (int) (nextZ - currentZ) >> 4;
				uStep = (int) (nextU - currentU) >> 4;
				vStep = (int) (nextV - currentV) >> 4;
				currentZ = nextZ;
				currentU = nextU;
				currentV = nextV;
				invZ += dInvZdxStep;
				u += dUdxStep;
				v += dVdxStep;
				end = offset + 16;
			} else {
				if (remainder == 0) {
					return;
				}
				invZ = rightEdgeX - dInvZdx;
				float nextZ = 65536F / invZ;
				float nextU = nextZ * (rightEdgeU - dUdx);
				float nextV = nextZ * (rightEdgeV - dVdx);
				depth = (int) currentZ;
				texU = (int) ((long) (currentU + zOffsetX) & 0x1ffffffL);
				texV = (int) ((long) (currentV + zOffsetY) & 0x1ffffffL);
				// The final part divides by its length through the reciprocals table.
				float reciprocal = reciprocals[remainder];
				depthStep = (int) ((nextZ - currentZ) * reciprocal);
				uStep = (int) ((nextU - currentU) * reciprocal);
				vStep = (int) ((nextV - currentV) * reciprocal);
				end = offset + remainder;
				moreBlocks = false;
			}
			if (!perVertexColor) {
				if (flatShading) {
					while (offset < end) {
						if (depth < depthBuffer[offset]) {
							// textureMask keeps the integer bits of each coordinate: with a mask
							// of 0xFF0000 and a shift of 8, texU 0x123456 selects column 0x12 and
							// texV 0x340000 the row starting at 0x3400.
							int texel = texturePixels[(texV & mask) >> shiftY | (texU & mask) >> 16];
							// A texel with alpha zero is skipped, leaving the colour and depth
							// behind it untouched.
							if ((texel & ~0xffffff) != 0) {
								framePixels[offset] = alpha | texel;
								depthBuffer[offset] = depth;
							}
						}
						offset++;
						depth += depthStep;
						texU += uStep;
						texV += vStep;
					}
					continue;
				}
				while (offset < end) {
					if (depth < depthBuffer[offset]) {
						int pixel = framePixels[offset];
						int texel = texturePixels[(texV & mask) >> shiftY | (texU & mask) >> 16];
						// Blending adds the stored pixel scaled by colorTableBase to the texel
						// scaled by colorTableOffset, clamped per channel.
						int r = multiplyTable[(pixel >> 16 & 0xff) + colorTableBase] + multiplyTable[(texel >> 16 & 0xff) + colorTableOffset];
						int g = multiplyTable[(pixel >> 8 & 0xff) + colorTableBase] + multiplyTable[(texel >> 8 & 0xff) + colorTableOffset];
						int b = multiplyTable[(pixel & 0xff) + colorTableBase] + multiplyTable[(texel & 0xff) + colorTableOffset];
						if (r > 255) {
							r = 255;
						}
						if (g > 255) {
							g = 255;
						}
						if (b > 255) {
							b = 255;
						}
						framePixels[offset] = alpha | r << 16 | g << 8 | b;
						depthBuffer[offset] = depth;
					} else {
						int pixelAlpha;
						if ((pixelAlpha = framePixels[offset] >>> 24) != 255) {
							int pixel = framePixels[offset];
							int texel = texturePixels[(texV & mask) >> shiftY | (texU & mask) >> 16];
							int r = multiplyTable[(pixel >> 16 & 0xff) + colorTableBase] + multiplyTable[(texel >> 16 & 0xff) + colorTableOffset];
							int g = multiplyTable[(pixel >> 8 & 0xff) + colorTableBase] + multiplyTable[(texel >> 8 & 0xff) + colorTableOffset];
							int b = multiplyTable[(pixel & 0xff) + colorTableBase] + multiplyTable[(texel & 0xff) + colorTableOffset];
							if (r > 255) {
								r = 255;
							}
							if (g > 255) {
								g = 255;
							}
							if (b > 255) {
								b = 255;
							}
							framePixels[offset] = pixelAlpha << 24 | r << 16 | g << 8 | b;
						}
					}
					offset++;
					depth += depthStep;
					texU += uStep;
					texV += vStep;
				}
			} else {
				if (flatShading) {
					while (offset < end) {
						if (depth < depthBuffer[offset]) {
							int texel = texturePixels[(texV & mask) >> shiftY | (texU & mask) >> 16];
							// Lit opaque path: each texel channel times shade plus ambient,
							// clamped at 255.
							int r = ((texel >> 16 & 0xff) * shade >>> 16) + ambientRed;
							int g = ((texel >> 8 & 0xff) * shade >>> 16) + ambientGreen;
							int b = ((texel & 0xff) * shade >>> 16) + ambientBlue;
							if (r > 255) {
								r = 255;
							}
							if (g > 255) {
								g = 255;
							}
							if (b > 255) {
								b = 255;
							}
							framePixels[offset] = alpha | r << 16 | g << 8 | b;
							depthBuffer[offset] = depth;
						}
						offset++;
						depth += depthStep;
						texU += uStep;
						texV += vStep;
						shade += shadeStep;
					}
					continue;
				}
				if (alpha != 0) {
					while (offset < end) {
						if (depth < depthBuffer[offset]) {
							int pixel = framePixels[offset];
							int texel = texturePixels[(texV & mask) >> shiftY | (texU & mask) >> 16];
							int r = ((texel >> 16 & 0xff) * shade >>> 16) + ambientRed;
							int g = ((texel >> 8 & 0xff) * shade >>> 16) + ambientGreen;
							int b = ((texel & 0xff) * shade >>> 16) + ambientBlue;
							if (r > 255) {
								r = 255;
							}
							if (g > 255) {
								g = 255;
							}
							if (b > 255) {
								b = 255;
							}
							int mixedR = multiplyTable[(pixel >> 16 & 0xff) + colorTableBase] + multiplyTable[r + colorTableOffset];
							int mixedG = multiplyTable[(pixel >> 8 & 0xff) + colorTableBase] + multiplyTable[g + colorTableOffset];
							int mixedB = multiplyTable[(pixel & 0xff) + colorTableBase] + multiplyTable[b + colorTableOffset];
							if (mixedR > 255) {
								mixedR = 255;
							}
							if (mixedG > 255) {
								mixedG = 255;
							}
							if (mixedB > 255) {
								mixedB = 255;
							}
							framePixels[offset] = alpha | mixedR << 16 | mixedG << 8 | mixedB;
							depthBuffer[offset] = depth;
						} else {
							int pixelAlpha;
							if ((pixelAlpha = framePixels[offset] >>> 24) != 255) {
								int pixel = framePixels[offset];
								int texel = texturePixels[(texV & mask) >> shiftY | (texU & mask) >> 16];
								int r = ((texel >> 16 & 0xff) * shade >>> 16) + ambientRed;
								int g = ((texel >> 8 & 0xff) * shade >>> 16) + ambientGreen;
								int b = ((texel & 0xff) * shade >>> 16) + ambientBlue;
								if (r > 255) {
									r = 255;
								}
								if (g > 255) {
									g = 255;
								}
								if (b > 255) {
									b = 255;
								}
								int mixedR = multiplyTable[(pixel >> 16 & 0xff) + colorTableBase] + multiplyTable[r + colorTableOffset];
								int mixedG = multiplyTable[(pixel >> 8 & 0xff) + colorTableBase] + multiplyTable[g + colorTableOffset];
								int mixedB = multiplyTable[(pixel & 0xff) + colorTableBase] + multiplyTable[b + colorTableOffset];
								if (mixedR > 255) {
									mixedR = 255;
								}
								if (mixedG > 255) {
									mixedG = 255;
								}
								if (mixedB > 255) {
									mixedB = 255;
								}
								framePixels[offset] = pixelAlpha << 24 | mixedR << 16 | mixedG << 8 | mixedB;
							}
						}
						offset++;
						depth += depthStep;
						texU += uStep;
						texV += vStep;
						shade += shadeStep;
					}
				}
			}
		} while (moreBlocks);
	}

	/**
	 * Re-enables scene updates and requests a redraw so changes made since beginUpdate appear.
	 */
	public void endUpdate() throws X3DException {
		synchronized (sceneLock) {
			updatesEnabled = true;
			needsRedraw = true;
		}
	}

	/**
	 * Starts a new LoaderThread with the given text and this applet.
	 */
	protected void loadInBackground(String text) {
		new LoaderThread(text, this).start();
	}

	/**
	 * Runs a script in the page through LiveConnect only when the window exists and one of its
	 * members is itself an object; any failure is printed.
	 */
	protected void evalJavaScript(String script) {
		try {
			JSObject window = JSObject.getWindow(this);
			if (window == null || !(window.getMember(decodeString("")) instanceof JSObject)) {
				return;
			}
			window.eval(script);
		} catch (Exception e) {
			System.out.println("" + e);
		}
	}

	/**
	 * A non-null message switches paint to a plain message screen instead of the rendered image.
	 */
	private void setStatusMessage(String message) {
		statusMessage = message;
		repaint();
	}

	public String getAppletInfo() {
		return decodeString("");
	}

	/**
	 * Returns the camera as seven floats: world position, then rotation axis and angle, the layout
	 * bindNode feeds to the transition interpolators. Position comes from undoing the view
	 * translation; the angle from the trace via atan2(|axis|/2, (trace - 1)/2), the axis from the
	 * antisymmetric part. With an identity rotation the axis is zero, so (0, 0, 1) and angle 0 are
	 * returned.
	 */
	public float[] getCamera() throws X3DException {
		float camera[] = new float[7];
		float matrix[] = viewMatrix;
		float tx = matrix[9];
		float ty = matrix[10];
		float tz = matrix[11];
		float x = tx * matrix[0] + ty * matrix[1] + tz * matrix[2];
		float y = tx * matrix[3] + ty * matrix[4] + tz * matrix[5];
		float z = tx * matrix[6] + ty * matrix[7] + tz * matrix[8];
		camera[0] = -x;
		camera[1] = -y;
		camera[2] = -z;
		float axisX = matrix[7] - matrix[5];
		float axisY = matrix[2] - matrix[6];
		float axisZ = matrix[3] - matrix[1];
		double length = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
		camera[6] = (float) Math.atan2(0.5D * length, 0.5D * (matrix[0] + matrix[4] + matrix[8] - 1D));
		if (length != 0) {
			double inverse = 1D / length;
			camera[3] = (float) (axisX * inverse);
			camera[4] = (float) (axisY * inverse);
			camera[5] = (float) (axisZ * inverse);
		} else {
			camera[3] = 0;
			camera[4] = 0;
			camera[5] = 1;
		}
		return camera;
	}

	/**
	 * Reads an RRGGBB hex parameter: "FF8000" gives (255, 128, 0). A missing parameter gives the
	 * default colour, a malformed one null.
	 */
	private Color parseColorParameter(String name, int red, int green, int blue) {
		try {
			String value = getParameter(name);
			if (value == null) {
				return new Color(red, green, blue);
			}
			int rgb = Integer.valueOf(value, 16).intValue();
			return new Color(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Searches the current world for a node with this name, throwing IllegalArgumentException when
	 * there is no world or no match; pickedNode is the search's result slot.
	 */
	public Node getNode(String name) throws IllegalArgumentException, X3DException {
		pickedNode = null;
		if (world != null) {
			findNodeByName(world.childrenField.nodeValues, name);
			if (pickedNode != null) {
				return pickedNode;
			}
			throw new IllegalArgumentException();
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns the field's text form, or null for an unknown node or field.
	 */
	public String getNodeField(String nodeName, String fieldName) {
		synchronized (sceneLock) {
			try {
				return ((FieldValue) ((AbstractNode) getNode(nodeName)).getField(fieldName)).toString();
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Compares the name against a set of encoded keys and returns a string, including one built
	 * from VERSION_MAJOR and VERSION_MINOR, or the bound Background, navigation or Viewpoint node;
	 * any other name gives null.
	 */
	public Object getProperty(String name) {
		if (name.equals(decodeString(""))) {
			return decodeString("");
		}
		if (name.equals(decodeString(""))) {
			return decodeString("") + VERSION_MAJOR + "" + "" + VERSION_MINOR + decodeString("");
		}
		if (name.equals(decodeString(""))) {
			return decodeString("");
		}
		if (name.equals(decodeString(""))) {
			if (boundNavigationInfo != null) {
				if (boundNavigationInfo.headlightField.boolValue) {
					return decodeString("");
				} else {
					return decodeString("");
				}
			} else {
				return decodeString("");
			}
		}
		if (name.equals(decodeString(""))) {
			return boundBackground;
		}
		if (name.equals(decodeString(""))) {
			return boundNavigationInfo;
		}
		if (name.equals(decodeString(""))) {
			return activeViewpoint;
		} else {
			return null;
		}
	}

	/**
	 * Returns the root's children, or null before any world is loaded.
	 */
	public Node[] getWorld() throws X3DException {
		if (world != null) {
			return world.childrenField.nodeValues;
		} else {
			return null;
		}
	}

	/**
	 * Resolves the loader's URL against the page; null when no world was loaded by URL or the URL
	 * cannot be built.
	 */
	public String getWorldURL() throws X3DException {
		if (worldLoader != null) {
			try {
				return new URL(getDocumentBase(), worldLoader.url).toString();
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Computes per-pixel screen gradients of invZ and, when enabled, of texture and shade values
	 * across the triangle's plane. Coordinates are in sixteenths of a pixel: scale works out to 1
	 * over the triangle's doubled area in square pixels, and the Scaled deltas are lengths in
	 * pixels, so each gradient is per one-pixel step.
	 */
	private void computeGradients(ChildEntry a, ChildEntry b, ChildEntry c) {
		float dx1 = b.fixedX - c.fixedX;
		float dy0 = a.fixedY - c.fixedY;
		float dx0 = a.fixedX - c.fixedX;
		float dy1 = b.fixedY - c.fixedY;
		float scale = 16F / (dx1 * dy0 / 16F - dx0 * dy1 / 16F);
		float negativeScale = -scale;
		float dx1Scaled = dx1 * 0.0625F;
		float dy0Scaled = dy0 * 0.0625F;
		float dx0Scaled = dx0 * 0.0625F;
		float dy1Scaled = dy1 * 0.0625F;
		dInvZdx = scale * ((b.invZ - c.invZ) * dy0Scaled - (a.invZ - c.invZ) * dy1Scaled);
		dInvZdy = negativeScale * ((b.invZ - c.invZ) * dx0Scaled - (a.invZ - c.invZ) * dx1Scaled);
		// Sixteen-pixel step, one span block.
		dInvZdxStep = dInvZdx * 16F;
		if (textured) {
			dUdx = scale * ((b.scaledU - c.scaledU) * dy0Scaled - (a.scaledU - c.scaledU) * dy1Scaled);
			dUdy = negativeScale * ((b.scaledU - c.scaledU) * dx0Scaled - (a.scaledU - c.scaledU) * dx1Scaled);
			dVdx = scale * ((b.scaledV - c.scaledV) * dy0Scaled - (a.scaledV - c.scaledV) * dy1Scaled);
			dVdy = negativeScale * ((b.scaledV - c.scaledV) * dx0Scaled - (a.scaledV - c.scaledV) * dx1Scaled);
			// Rounding bias for the texture coordinates depends on the gradient direction.
			float direction = dUdx * a.invZ - a.scaledU * dInvZdx;
			// The sign of dUdx*invZ - scaledU*dInvZdx is the sign of the true u gradient along x,
			// so coordinates rising to the right get 32768 and falling ones 32767; a zero x
			// gradient falls back to the y gradient.
			if (direction > 0) {
				zOffsetX = 32768;
			} else if (direction < 0) {
				zOffsetX = 32767;
			} else if (dUdy * a.invZ - a.scaledU * dInvZdy >= 0) {
				zOffsetX = 32768;
			} else {
				zOffsetX = 32767;
			}
			direction = dVdx * a.invZ - a.scaledV * dInvZdx;
			if (direction > 0) {
				zOffsetY = 32768;
			} else if (direction < 0) {
				zOffsetY = 32767;
			} else if (dVdy * a.invZ - a.scaledV * dInvZdy >= 0) {
				zOffsetY = 32768;
			} else {
				zOffsetY = 32767;
			}
			dUdxStep = dUdx * 16F;
			dVdxStep = dVdx * 16F;
		}
		// Shade gradients, with the same rounding choice kept in colorOffset.
		if (perVertexColor) {
			dColorDx = scale * ((b.shade - c.shade) * dy0Scaled - (a.shade - c.shade) * dy1Scaled);
			dColorDy = negativeScale * ((b.shade - c.shade) * dx0Scaled - (a.shade - c.shade) * dx1Scaled);
			float direction = dColorDx * a.invZ - a.shade * dInvZdx;
			if (direction > 0) {
				colorOffset = 32768;
			} else if (direction < 0) {
				colorOffset = 32767;
			} else if (dColorDy * a.invZ - a.shade * dInvZdy >= 0) {
				colorOffset = 32768;
			} else {
				colorOffset = 32767;
			}
			dColorDxStep = dColorDx * 16F;
		}
	}

	/**
	 * Tracks button state, pointer position and whether the pointer is inside; moves outside the
	 * viewport keep the last position. Every event then goes to each AWT observer, and true is
	 * always returned, marking it handled.
	 */
	public boolean handleEvent(Event evt) {
		switch (evt.id) {
			case Event.MOUSE_DOWN:
				pointerDown = true;
				break;
			case Event.MOUSE_UP:
				clickPending = true;
				pointerDown = false;
				break;
			case Event.MOUSE_MOVE:
			case Event.MOUSE_DRAG: {
				int x = evt.x;
				int y = evt.y;
				if (x >= 0 && x < width && y >= 0 && y < height) {
					mouseX = x;
					mouseY = y;
				}
				break;
			}
			case Event.MOUSE_ENTER:
				mouseInside = true;
				break;
			case Event.MOUSE_EXIT:
				mouseInside = false;
				break;
			default:
				break;
		}
		if (!unlocked) {
			// While locked, a 194-pixel strip over the bottom 41 rows at the centre, where paint
			// draws progressImage, acts as a link opened on mouse-up.
			if (mouseY >= height - 41 && mouseInside && mouseX > width / 2 - 97 && mouseX < width / 2 + 97) {
				overLink = true;
			} else {
				overLink = false;
			}
			if (clickPending && overLink) {
				clickPending = false;
				try {
					URL link = new URL(decodeString(""));
					getAppletContext().showDocument(link, decodeString(""));
				} catch (Exception e) {
				}
			}
		}
		for (int i = 0; i < awtObservers.size(); i++) {
			((EventObserver) awtObservers.elementAt(i)).onEvent(evt);
		}
		return true;
	}

	/**
	 * Sizes every buffer from the applet size, reads colour and option parameters, checks the
	 * host, builds the lookup tables and loads the images. An early return leaves the buffers
	 * unallocated and a status message set, which run then shows for good.
	 */
	public void init() {
		System.out.println((String) getProperty(decodeString("")));
		toolkit = getToolkit();
		Dimension dimension = size();
		width = dimension.width;
		height = dimension.height;
		pixelCount = width * height;
		// Integer division: a width of 401 gives a centre of 200.
		centerX = width / 2;
		centerY = height / 2;
		textColor = parseColorParameter(decodeString(""), 255, 255, 255);
		linkColor = parseColorParameter(decodeString(""), 128, 128, 128);
		backgroundColor = parseColorParameter(decodeString(""), 80, 80, 80);
		setBackground(backgroundColor);
		String version;
		try {
			version = System.getProperty(decodeString(""));
		} catch (SecurityException e) {
			version = decodeString("");
		}
		// A matching version prefix ends init with a status message before any buffer is made.
		if (version.startsWith(decodeString(""))) {
			setStatusMessage(decodeString(""));
			return;
		}
		String protocol;
		try {
			protocol = getDocumentBase().getProtocol();
		} catch (SecurityException e) {
			protocol = decodeString("");
		}
		try {
			hostName = getDocumentBase().getHost();
		} catch (SecurityException e) {
			hostName = "";
		}
		try {
			hostAddress = InetAddress.getByName(hostName).getHostAddress();
		} catch (Exception e) {
			hostAddress = "";
		}
		try {
			documentUrl = getDocumentBase().toString();
		} catch (Exception e) {
			documentUrl = "";
		}
		// Licence check: pages served from a host must match one of the encoded keys.
		try {
			// A protocol or host matching the encoded values, or an empty host, unlocks at once;
			// any other host needs a key that names the page.
			if (!protocol.equalsIgnoreCase(decodeString("")) && hostName.length() != 0 && !hostName.equalsIgnoreCase(decodeString("")) && !hostName.equals(decodeString(""))) {
				if (documentUrl.startsWith(decodeString(""))) {
					// Drops a leading 11- or 7-character prefix when present, so the page text can
					// match the decoded key.
					documentUrl = documentUrl.substring(11);
				}
				if (documentUrl.startsWith(decodeString(""))) {
					documentUrl = documentUrl.substring(7);
				}
				String keys = getParameter(decodeString(""));
				if (keys != null) {
					// Keys are separated by ';', and a trailing ';' adds no key, so "a;b;" yields
					// two.
					int keyCount = 1;
					for (int i = 0; i < keys.length(); i++) {
						if (keys.charAt(i) == ';' && i < keys.length() - 1) {
							keyCount++;
						}
					}
					String keyList[] = new String[keyCount];
					int start = 0;
					for (int k = 0; k < keyCount; k++) {
						for (int i = start; i < keys.length(); i++) {
							if (keys.charAt(i) == ';') {
								keyList[k] = keys.substring(start, i);
								start = i + 1;
								break;
							}
							if (i == keys.length() - 1) {
								keyList[k] = keys.substring(start);
								break;
							}
						}
					}
					for (int k = 0; k < keyList.length; k++) {
						String key = keyList[k];
						int keyLength = key.length();
						// + binds tighter than ^ and & is lower than +, so this is ((keyLength &
						// 15) + (((keyLength + 1) & 15) << 4)) XOR the first three digits, giving
						// the length of the host part.
						int hostChars = (keyLength & 0xf) + ((keyLength + 1 & 0xf) << 4) ^ Integer.valueOf(key.substring(0, 3)).intValue();
						String body = key.substring(3);
						int checksumDigits = 4;
						String encodedHost = "";
						String checksumText = "";
						int hostLength = hostChars;
						// Splits the key body between host characters and a four-digit hex
						// checksum, taking characters by position parity until each part is full.
						for (int i = 0; i < body.length(); i++) {
							String character = body.substring(i, i + 1);
							if (i % 2 == 0) {
								if (hostChars > 0) {
									hostChars--;
									encodedHost = encodedHost + character;
								} else {
									if (checksumDigits <= 0) {
										break;
									}
									checksumDigits--;
									checksumText = checksumText + character;
								}
							} else if (checksumDigits > 0) {
								checksumDigits--;
								checksumText = checksumText + character;
							} else {
								if (hostChars <= 0) {
									break;
								}
								hostChars--;
								encodedHost = encodedHost + character;
							}
						}
						int checksum = Integer.valueOf(checksumText, 16).intValue();
						int sum = 0;
						char single[] = new char[1];
						for (int i = 0; i < hostLength; i++) {
							encodedHost.getChars(i, i + 1, single, 0);
							sum += single[0];
						}
						// The low 16 bits of the sum of the host characters must equal the
						// checksum before the host part is decoded.
						if ((sum & 0xffff ^ checksum) == 0) {
							char chars[] = new char[hostLength];
							encodedHost.getChars(0, hostLength, chars, 0);
							int shift = hostLength / 3;
							int shiftStep = hostLength / 2;
							String decoded = "";
							// Decodes from the last character back: '.' and '-' swap, and digits
							// and letters rotate within their range by a shift that grows by
							// hostLength / 2 per character.
							for (int i = hostLength - 1; i >= 0; i--) {
								char c = chars[i];
								if (c == '.') {
									c = '-';
								} else if (c == '-') {
									c = '.';
								} else if (c >= '0' && c <= '9') {
									c = rotateChar(c, shift, 48, 57);
								} else if (c >= 'A' && c <= 'Z') {
									c = rotateChar(c, shift, 65, 90);
								} else if (c >= 'a' && c <= 'z') {
									c = rotateChar(c, shift, 97, 122);
								}
								decoded = decoded + c;
								shift += shiftStep;
							}
							// The first two decoded characters must form a number of at least 1
							// and the rest must equal the page address, ignoring case. An
							// exception ends the check with unlocked as it was.
							if (Integer.valueOf(decoded.substring(0, 2)).intValue() >= 1 && documentUrl.equalsIgnoreCase(decoded.substring(2))) {
								unlocked = true;
							}
						}
					}
				}
			} else {
				unlocked = true;
			}
		} catch (Exception e) {
		}
		// Default, wait and hand cursors.
		cursorTypes = new int[3];
		cursorTypes[0] = 0;
		cursorTypes[1] = 3;
		cursorTypes[2] = 12;
		Container container;
		// Walks up the containers to the enclosing Frame, used for cursor changes.
		for (container = getParent(); !(container instanceof Frame); container = ((Component) container).getParent()) {
		}
		parentFrame = (Frame) container;
		// Wait cursor while loading.
		setCursorType(1);
		framePixels = new int[pixelCount];
		backgroundPixels = new int[pixelCount];
		depthBuffer = new int[pixelCount];
		rowOffsets = new int[height];
		int rowStart = 0;
		for (int y = 0; y < height; y++) {
			rowOffsets[y] = rowStart;
			rowStart += width;
		}
		reciprocals = new float[17];
		for (int i = 0; i < 17; i++) {
			reciprocals[i] = 1F / i;
		}
		multiplyTable = new int[65536];
		for (int a = 0; a < 256; a++) {
			for (int b = 0; b < 256; b++) {
				// For a = 200 and b = 128 the entry is 100, and b = 255 returns a unchanged.
				multiplyTable[a + (b << 8)] = a * b / 255;
			}
		}
		// Twenty slots bound the vertices a clipped triangle can grow to across the five stages.
		clipBufferA = new ChildEntry[20];
		clipBufferB = new ChildEntry[20];
		vertexPool = new ChildEntry[20];
		for (int i = 0; i < 20; i++) {
			vertexPool[i] = new ChildEntry();
		}
		lights = new Bounds[20];
		for (int i = 0; i < 20; i++) {
			lights[i] = new Bounds();
		}
		// Chooses wall-clock or stepped timing in run; an unrecognised value keeps the default.
		String parameter = getParameter(decodeString(""));
		if (parameter != null) {
			if (parameter.equals(decodeString(""))) {
				useSleepTiming = true;
			} else if (parameter.equals(decodeString(""))) {
				useSleepTiming = false;
			}
		}
		// Chooses whether parsing is followed by a LoaderThread or by immediate node
		// initialisation.
		parameter = getParameter(decodeString(""));
		if (parameter != null) {
			if (parameter.equals(decodeString(""))) {
				asyncLoading = true;
			} else if (parameter.equals(decodeString(""))) {
				asyncLoading = false;
			}
		}
		parameter = getParameter(decodeString(""));
		if (parameter != null && parameter.equals("")) {
			showDebugInfo = true;
		}
		parameter = getParameter(decodeString(""));
		if (parameter != null && parameter.equals(decodeString(""))) {
			noColor = true;
		}
		parameter = getParameter(decodeString(""));
		if (parameter != null && parameter.equals("")) {
			// Allocating this buffer turns on the blur in prepareFrame.
			previousPixels = new int[pixelCount];
		}
		tooltipForeground = parseColorParameter(decodeString(""), 0, 0, 0);
		tooltipBackground = parseColorParameter(decodeString(""), 0, 255, 32);
		parameter = getParameter(decodeString(""));
		if (parameter != null && parameter.equals("")) {
			showTooltip = true;
		}
		parameter = getParameter(decodeString(""));
		if (parameter != null) {
			// A non-numeric value throws NumberFormatException out of init.
			targetFrameRate = Integer.valueOf(parameter).intValue();
		}
		parameter = getParameter(decodeString(""));
		if (parameter != null) {
			gcInterval = Integer.valueOf(parameter).intValue();
		}
		initImages();
	}

	/**
	 * Wraps framePixels in an animated MemoryImageSource with a 24-bit colour model, so the alpha
	 * byte the rasterisers store affects only blending, never display. The two small images come
	 * from class resources checked by byte sum, unless a parameter gives a URL for logoImage.
	 */
	private void initImages() {
		try {
			pixelSource = new MemoryImageSource(width, height, new DirectColorModel(24, 0xff0000, 0xff00, 0xff), framePixels, 0, width);
			pixelSource.setAnimated(true);
			// Full-buffer updates make each newPixels call send the whole frame.
			pixelSource.setFullBufferUpdates(true);
			pixelImage = toolkit.createImage(pixelSource);
			pixelSource.newPixels();
			bufferImage = createImage(width, height);
			// Off-screen image in which paint composes the frame and overlays before one drawImage
			// to the screen.
			bufferGraphics = bufferImage.getGraphics();
		} catch (Exception e) {
			setStatusMessage(decodeString(""));
		}
		MediaTracker tracker = new MediaTracker(this);
		try {
			loadResource(decodeString(""), logoImageBytes, -2667);
			progressImage = getToolkit().createImage(logoImageBytes);
			prepareImage(progressImage, this);
			String parameter = getParameter(decodeString(""));
			if (parameter != null) {
				try {
					logoImage = getImage(resolveUrl(parameter));
				} catch (Exception e) {
				}
			} else {
				loadResource(decodeString(""), progressImageBytes, 426);
				logoImage = getToolkit().createImage(progressImageBytes);
				prepareImage(logoImage, this);
			}
			tracker.addImage(progressImage, 0);
			tracker.addImage(logoImage, 0);
			// Blocks until both images have loaded or failed.
			tracker.waitForAll();
		} catch (Exception e) {
		}
	}

	/**
	 * Intersects the ray with a triangle: finds the ray parameter t on the triangle's plane,
	 * rejects a parallel ray or a hit behind the origin, then measures the hit along each edge
	 * direction from v1. The point is inside when both measures lie in 0 to 1 and their sum is at
	 * most 1. The hit point is stored in hitPointX to hitPointZ.
	 */
	private boolean intersectsTriangle(float originX, float originY, float originZ, float dirX, float dirY, float dirZ, float v1x, float v1y, float v1z, float v2x, float v2y, float v2z, float v3x, float v3y, float v3z) {
		float uX = v2x - v1x;
		float uY = v2y - v1y;
		float uZ = v2z - v1z;
		float vX = v3x - v1x;
		float vY = v3y - v1y;
		float vZ = v3z - v1z;
		float nX = uY * vZ - uZ * vY;
		float nY = uZ * vX - uX * vZ;
		float nZ = uX * vY - uY * vX;
		float normalLength = (float) Math.sqrt(nX * nX + nY * nY + nZ * nZ);
		if (normalLength != 0) {
			float inverse = 1F / normalLength;
			nX *= inverse;
			nY *= inverse;
			nZ *= inverse;
		}
		float planeDistance = -(v1x * nX + v1y * nY + v1z * nZ);
		float denominator = dirX * nX + dirY * nY + dirZ * nZ;
		if (denominator == 0) {
			return false;
		}
		float t = -(planeDistance + (nX * originX + nY * originY + nZ * originZ)) / denominator;
		if (t < 0) {
			return false;
		}
		hitPointX = originX + dirX * t;
		hitPointY = originY + dirY * t;
		hitPointZ = originZ + dirZ * t;
		// edgeN is perpendicular to the first edge within the plane, so the distance along it,
		// divided by the second edge's component on it, gives the coordinate s along the second
		// edge; r is found the same way along the first edge.
		float edgeNX = uY * nZ - uZ * nY;
		float edgeNY = uZ * nX - uX * nZ;
		float edgeNZ = uX * nY - uY * nX;
		float edgeLength = (float) Math.sqrt(edgeNX * edgeNX + edgeNY * edgeNY + edgeNZ * edgeNZ);
		if (edgeLength != 0) {
			float inverse = 1F / edgeLength;
			edgeNX *= inverse;
			edgeNY *= inverse;
			edgeNZ *= inverse;
		}
		float s = -(-(edgeNX * hitPointX + edgeNY * hitPointY + edgeNZ * hitPointZ) + (edgeNX * v1x + edgeNY * v1y + edgeNZ * v1z)) / (edgeNX * vX + edgeNY * vY + edgeNZ * vZ);
		if (!(s < 0) && !(s > 1)) {
			float otherNX = vY * nZ - vZ * nY;
			float otherNY = vZ * nX - vX * nZ;
			float otherNZ = vX * nY - vY * nX;
			float otherLength = (float) Math.sqrt(otherNX * otherNX + otherNY * otherNY + otherNZ * otherNZ);
			if (otherLength != 0) {
				float inverse = 1F / otherLength;
				otherNX *= inverse;
				otherNY *= inverse;
				otherNZ *= inverse;
			}
			float r = -(-(otherNX * hitPointX + otherNY * hitPointY + otherNZ * hitPointZ) + (otherNX * v1x + otherNY * v1y + otherNZ * v1z)) / (otherNX * uX + otherNY * uY + otherNZ * uZ);
			if (!(r < 0) && !(r > 1)) {
				if (s + r > 1) {
					return false;
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Sets up the left edge walker from top to bottom vertex. Rows start at the first pixel row at
	 * or below top: fixedY 8, half a pixel, gives row 1, and a bottom of 40 gives row 3, so two
	 * rows are walked. Top must lie above bottom; with no rows nothing else is set.
	 */
	private void initLeftEdge(ChildEntry top, ChildEntry bottom) {
		scanY = top.fixedY + 15 >> 4;
		edgeSpanCount = (bottom.fixedY + 15 >> 4) - scanY;
		if (edgeSpanCount != 0) {
			int dy = bottom.fixedY - top.fixedY;
			int denominator = dy << 4;
			int dx = bottom.fixedX - top.fixedX;
			int dxScaled = dx << 4;
			// Ceiling of the edge's x at row scanY, as floor((n + d - 1) / d) with denominator d =
			// 16*dy; the remainder adjustment below turns Java's truncation toward zero into floor
			// for negative numerators.
			int numerator = dxScaled * scanY - dx * top.fixedY + dy * top.fixedX - 1 + denominator;
			scanX = numerator / denominator;
			edgeRemainder = numerator % denominator;
			if (numerator < 0) {
				edgeRemainder = -edgeRemainder;
				if (edgeRemainder != 0) {
					scanX--;
					edgeRemainder = denominator - edgeRemainder;
				}
			}
			// Whole-pixel x step per row plus a remainder that adds one more pixel whenever it
			// reaches the denominator, as in Bresenham's method.
			scanXStepY = dxScaled / denominator;
			edgeRemainderStep = dxScaled % denominator;
			if (dxScaled < 0) {
				edgeRemainderStep = -edgeRemainderStep;
				if (edgeRemainderStep != 0) {
					scanXStepY--;
					edgeRemainderStep = denominator - edgeRemainderStep;
				}
			}
			edgeDenominator = denominator;
			// Pre-steps invZ, u, v and shade from the top vertex to the first pixel, so span
			// starts carry the values at pixel coordinates rather than at the vertex.
			float subY = ((scanY << 4) - top.fixedY) * 0.0625F;
			float subX = ((scanX << 4) - top.fixedX) * 0.0625F;
			edgeX = top.invZ + subY * dInvZdy + subX * dInvZdx;
			edgeXStepY = scanXStepY * dInvZdx + dInvZdy;
			edgeXStep = dInvZdx;
			if (textured) {
				edgeU = top.scaledU + subY * dUdy + subX * dUdx;
				edgeUStepY = scanXStepY * dUdx + dUdy;
				edgeUStep = dUdx;
				edgeV = top.scaledV + subY * dVdy + subX * dVdx;
				edgeVStepY = scanXStepY * dVdx + dVdy;
				edgeVStep = dVdx;
			}
			if (perVertexColor) {
				shadeIntensity = top.shade + subY * dColorDy + subX * dColorDx;
				shadeStepY = scanXStepY * dColorDx + dColorDy;
				shadeStepX = dColorDx;
			}
		}
	}

	/**
	 * Moves to the next row, taking the extra pixel and its x gradient whenever the fraction
	 * overflows.
	 */
	public void stepLeftEdge() {
		scanX += scanXStepY;
		scanY++;
		edgeSpanCount--;
		edgeX += edgeXStepY;
		if (textured) {
			edgeU += edgeUStepY;
			edgeV += edgeVStepY;
		}
		if (perVertexColor) {
			shadeIntensity += shadeStepY;
		}
		edgeRemainder += edgeRemainderStep;
		if (edgeRemainder >= edgeDenominator) {
			scanX++;
			edgeRemainder -= edgeDenominator;
			edgeX += edgeXStep;
			if (textured) {
				edgeU += edgeUStep;
				edgeV += edgeVStep;
			}
			if (perVertexColor) {
				shadeIntensity += shadeStepX;
			}
		}
	}

	/**
	 * Downloads a location in 512-byte chunks, updating loadProgress while loading is set. Data
	 * starting with the GZIP magic bytes 31 and -117 goes through the decompressor and is read
	 * again by the same loop. Returns null on any failure, including an empty response, and calls
	 * endBusy on each path.
	 */
	protected byte[] downloadBytes(String location) {
		URL url = null;
		beginBusy();
		try {
			url = resolveUrl(location);
			URLConnection connection = url.openConnection();
			connection.connect();
			float total = connection.getContentLength();
			// An unknown length of -1 makes progress negative, clamped to 0 below; a length of 0
			// is replaced so progress stays near 0 rather than becoming infinite.
			if (total == 0) {
				total = Float.MAX_VALUE;
			}
			InputStream in = url.openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
			byte buffer[] = new byte[512];
			float received = 0;
			while (true) {
				int read = in.read(buffer);
				if (read != -1) {
					out.write(buffer, 0, read);
					out.flush();
					if (loading) {
						received += read;
						loadProgress = received / total;
						if (loadProgress > 1) {
							loadProgress = 1;
						}
						if (loadProgress < 0) {
							loadProgress = 0;
						}
						repaint();
					}
					continue;
				}
				if (loading) {
					loadProgress = 1;
					repaint();
				}
				byte data[] = out.toByteArray();
				in.close();
				if (data[0] != 31 || data[1] != -117) {
					endBusy();
					System.gc();
					return data;
				}
				// GZIP data: read it again through the decompressor.
				in = LoaderThread.decompressStream(new ByteArrayInputStream(data));
				// Decompressed bytes keep adding to received, so progress may pass 1 and is
				// clamped there.
				out.reset();
			}
		} catch (Exception e) {
			if (url == null) {
				System.out.println(decodeString("") + location);
			} else {
				System.out.println(decodeString("") + url);
			}
			endBusy();
			return null;
		}
	}

	/**
	 * Reads exactly data.length bytes of a class resource and compares the sum of its signed bytes
	 * with expectedSum. On a missing resource or a wrong sum the calling thread prints a message
	 * and sleeps in an endless loop, never returning.
	 */
	private void loadResource(String name, byte data[], int expectedSum) {
		try {
			new DataInputStream(getClass().getResourceAsStream(name)).readFully(data);
			int sum = 0;
			for (int i = data.length; --i >= 0;) {
				sum += data[i];
			}
			if (sum != expectedSum) {
				throw new Exception();
			}
		} catch (Exception e) {
			System.out.println(decodeString("") + name);
			while (true) {
				try {
					while (true) {
						Thread.sleep(10000L);
					}
				} catch (Exception interrupted) {
				}
			}
		}
	}

	/**
	 * Waits for the image; a negative width or height after loading counts as failure, reported
	 * and returned as null.
	 */
	private Image loadImage(String location) {
		URL url = null;
		try {
			url = resolveUrl(location);
			Image image = getToolkit().getImage(url);
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(image, 0);
			tracker.waitForAll();
			if (image.getWidth(this) >= 0 && image.getHeight(this) >= 0) {
				return image;
			}
			throw new Exception();
		} catch (Exception e) {
			System.out.println(decodeString("") + (url == null ? location : url.toString()));
			return null;
		}
	}

	/**
	 * Returns cached pixels for a location already loaded. With fitPowerOfTwo the size becomes a
	 * square chosen by the larger side, so 200 by 100 gives 256 by 256; other sizes are resampled
	 * by nearest pixel. A failed load is not cached and is retried on the next call.
	 */
	protected int[] loadTexture(String location, int textureWidth, int textureHeight, boolean fitPowerOfTwo) {
		int cached[] = (int[]) imageCache.get(location);
		if (cached != null) {
			return cached;
		}
		beginBusy();
		Image image = loadImage(location);
		if (image != null) {
			int imageWidth = image.getWidth(this);
			int imageHeight = image.getHeight(this);
			if (fitPowerOfTwo) {
				int largest = Math.max(imageWidth, imageHeight);
				if (largest > 256) {
					textureHeight = textureWidth = 512;
				} else if (largest > 128) {
					textureHeight = textureWidth = 256;
				} else if (largest > 64) {
					textureHeight = textureWidth = 128;
				} else if (largest > 32) {
					textureHeight = textureWidth = 64;
				} else {
					textureHeight = textureWidth = 32;
				}
			}
			int pixels[] = new int[textureWidth * textureHeight];
			if (imageWidth != textureWidth || imageHeight != textureHeight) {
				int source[] = new int[imageWidth * imageHeight];
				grabPixels(image, 0, 0, imageWidth, imageHeight, source, 0, imageWidth);
				for (int y = 0; y < textureHeight; y++) {
					for (int x = 0; x < textureWidth; x++) {
						// Nearest source column and row by integer scaling: texture x 100 of 256
						// from a 200-pixel-wide image reads column 78.
						int sourceX = x * imageWidth / textureWidth;
						pixels[y * textureWidth + x] = source[y * imageHeight / textureHeight * imageWidth + sourceX];
					}
				}
			} else {
				grabPixels(image, 0, 0, textureWidth, textureHeight, pixels, 0, textureWidth);
			}
			System.gc();
			endBusy();
			imageCache.put(location, pixels);
			return pixels;
		}
		endBusy();
		return null;
	}

	/**
	 * Replaces the world with the scene at url. Audio, observers and the texture cache are shut
	 * down first; parsing runs outside sceneLock so the current world keeps rendering during the
	 * download, and a parse failure sends URL_ERROR and keeps it.
	 */
	public void loadURL(String url) throws IllegalArgumentException, X3DException {
		String viewpointName = null;
		int separator = url.lastIndexOf("");
		// Text after the last separator names a viewpoint to bind instead of the first one found.
		if (separator != -1) {
			viewpointName = url.substring(separator + 1);
			url = url.substring(0, separator);
		}
		synchronized (sceneLock) {
			stopAudioClips();
			notifyObservers(EventObserver.SHUTDOWN, null, null);
			imageCache.clear();
		}
		SceneBuilder builder = new SceneBuilder(this);
		ContainerNode root;
		try {
			root = (ContainerNode) (builder.parseURL(url));
		} catch (Exception e) {
			synchronized (sceneLock) {
				notifyObservers(EventObserver.URL_ERROR, url, null);
			}
			return;
		}
		if (asyncLoading) {
			loaderThread = new LoaderThread(builder);
		} else {
			builder.initializeNodes();
		}
		synchronized (sceneLock) {
			world = root;
			worldLoader = builder;
			notifyObservers(EventObserver.URL_LOADED, root, null);
			worldChanged = true;
			needsRedraw = true;
			// Defaults are bound first so any kind the scene lacks still has a node;
			// bindSceneNodes then replaces them with the first scene node of each kind.
			bindNode(defaultViewpoint);
			bindNode(defaultFog);
			bindNode(defaultBackground);
			try {
				if (viewpointName != null) {
					// Sets a boolean field on the named viewpoint; any failure is ignored, leaving
					// the default viewpoint bound.
					getNode(viewpointName).getField(decodeString("")).setValueBool(true);
				}
			} catch (Exception e) {
			}
			pendingViewpointBind = viewpointName == null;
			pendingNavigationInfoBind = true;
			pendingBackgroundBind = true;
			bindSceneNodes(root.childrenField.nodeValues);
			notifyObservers(EventObserver.INITIALIZED, null, null);
			System.gc();
		}
	}

	// Puts base before a location that is relative: one with no scheme before its first path separator.
	protected static String relativeTo(String base, String location) {
		// With base "dir/", "a.png" becomes "dir/a.png" and "x:y/z" is kept as it is; "a/b:c"
		// counts as relative because its colon follows a slash.
		int colon = location.indexOf(':'), slash = location.indexOf('/');
		return colon == -1 || slash != -1 && colon > slash ? base + location : location;
	}

	/**
	 * Treats the location as absolute only when a colon comes before the first slash, otherwise
	 * resolves it against the page, so a location with a colon but no slash is also resolved
	 * against the page.
	 */
	protected URL resolveUrl(String location) throws Exception {
		URL url;
		if (location.indexOf(':') != -1 && location.indexOf(':') < location.indexOf('/')) {
			url = new URL(location);
		} else {
			url = new URL(getDocumentBase(), location);
		}
		return url;
	}

	/**
	 * Without a status message, composes bufferImage from the rendered pixels, hover tooltip,
	 * background cover while showBackground is set, debug text, load bar or progressImage, and
	 * busy image, then copies it to the screen in one call. With a message, draws only the message
	 * centred on a band.
	 */
	public void paint(Graphics g) {
		if (statusMessage == null) {
			if (g == null || bufferGraphics == null) {
				return;
			}
			if (pixelImage != null) {
				bufferGraphics.drawImage(pixelImage, 0, 0, this);
			}
			bufferGraphics.setFont(statusFont);
			if (showTooltip && hoverText != null) {
				int textWidth = toolkit.getFontMetrics(statusFont).charsWidth(hoverText.toCharArray(), 0, hoverText.length());
				int fontSize = statusFont.getSize();
				// The tooltip box sits above and left of the pointer, font size plus 4 pixels
				// high.
				int boxX = mouseX - 2;
				int boxY = mouseY - fontSize - 2;
				int boxWidth = textWidth + 4;
				int boxHeight = fontSize + 4;
				bufferGraphics.setColor(tooltipBackground);
				bufferGraphics.fillRect(boxX, boxY, boxWidth, boxHeight);
				bufferGraphics.setColor(Color.lightGray);
				bufferGraphics.drawLine(boxX, boxY, boxX + boxWidth, boxY);
				bufferGraphics.drawLine(boxX, boxY + boxHeight, boxX, boxY);
				bufferGraphics.setColor(Color.black);
				bufferGraphics.drawLine(boxX, boxY + boxHeight, boxX + boxWidth, boxY + boxHeight);
				bufferGraphics.drawLine(boxX + boxWidth, boxY + boxHeight, boxX + boxWidth, boxY);
				bufferGraphics.setColor(tooltipForeground);
				bufferGraphics.drawString(hoverText, mouseX, mouseY - 2);
			}
			// Drawn after the frame, so until the first frame clears showBackground it hides the
			// rendered image.
			if (showBackground) {
				bufferGraphics.setColor(backgroundColor);
				bufferGraphics.fillRect(0, 0, width, height);
				if (backgroundImage != null) {
					bufferGraphics.drawImage(backgroundImage, 0, 0, width, height, this);
				}
			}
			if (showDebugInfo) {
				bufferGraphics.setColor(textColor);
				bufferGraphics.drawString(decodeString("") + framesPerSecond, 0, 10);
				bufferGraphics.drawString(decodeString("") + transformedVertexCount, 80, 10);
				bufferGraphics.drawString(decodeString("") + triangleCount, 160, 10);
				bufferGraphics.drawString(decodeString("") + transformedCount, 240, 10);
				bufferGraphics.drawString(decodeString("") + frameNumber, 0, 20);
				bufferGraphics.drawString(decodeString("") + hostName, 0, 30);
				bufferGraphics.drawString(decodeString("") + hostAddress, 0, 40);
				bufferGraphics.drawString((String) getProperty(decodeString("")), 0, 50);
			}
			if (loading) {
				int halfWidth = width / 2;
				int halfHeight = height / 2;
				int barHeight = height / 40;
				bufferGraphics.setColor(linkColor);
				// A bar half the width starting a quarter in; at width 400 and progress 0.5 it
				// fills 100 of its 200 pixels.
				bufferGraphics.fillRect(halfWidth - width / 4, halfHeight + 1, width / 2, barHeight);
				bufferGraphics.setColor(textColor);
				bufferGraphics.fillRect(halfWidth - width / 4, halfHeight + 1, (int) (halfWidth * loadProgress), barHeight);
				bufferGraphics.drawImage(progressImage, width / 2 - 97, height - 41, this);
				if (logoImage != null) {
					bufferGraphics.drawImage(logoImage, 10, height - 23, this);
				}
			} else {
				if (!unlocked) {
					bufferGraphics.drawImage(progressImage, width / 2 - 97, height - 41, this);
				}
				if (busyCount > 0 && logoImage != null) {
					bufferGraphics.drawImage(logoImage, 10, height - 23, this);
				}
			}
			g.drawImage(bufferImage, 0, 0, this);
		} else {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, width, height);
			g.setFont(statusFont);
			int fontSize = statusFont.getSize();
			g.setColor(linkColor);
			g.fillRect(0, height / 2 - fontSize + 1, width, fontSize + 2);
			g.setColor(textColor);
			int textWidth = toolkit.getFontMetrics(statusFont).charsWidth(statusMessage.toCharArray(), 0, statusMessage.length());
			g.drawString(statusMessage, width / 2 - textWidth / 2, height / 2);
		}
	}

	/**
	 * Shared picking: when the flag is set, origin and direction are first transformed by
	 * viewMatrix, then the ray is tested against the camera-space vertices left by the last frame.
	 * Bit 1 of info asks for the hit node, bit 2 for the path to the root and 0x10 for the
	 * transform of the hit's grandparent; hit points in world and local space are always filled.
	 * Returns the shared pickInfo, or null when nothing is hit or a transformed direction has zero
	 * length.
	 */
	private PickInfo pickInternal(int info, float origin[], float direction[], boolean viewRelative) throws IllegalArgumentException {
		synchronized (sceneLock) {
			float matrix[] = viewMatrix;
			float startX;
			float startY;
			float startZ;
			float dirX;
			float dirY;
			float dirZ;
			if (viewRelative) {
				float x = origin[0];
				float y = origin[1];
				float z = origin[2];
				startX = x * matrix[0] + y * matrix[3] + z * matrix[6] + matrix[9];
				startY = x * matrix[1] + y * matrix[4] + z * matrix[7] + matrix[10];
				startZ = x * matrix[2] + y * matrix[5] + z * matrix[8] + matrix[11];
				float dx = direction[0];
				float dy = direction[1];
				float dz = direction[2];
				float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
				if (length == 0) {
					return null;
				}
				float inverse = 1F / length;
				float nx = dx * inverse;
				float ny = dy * inverse;
				float nz = dz * inverse;
				dirX = nx * matrix[0] + ny * matrix[3] + nz * matrix[6];
				dirY = nx * matrix[1] + ny * matrix[4] + nz * matrix[7];
				dirZ = nx * matrix[2] + ny * matrix[5] + nz * matrix[8];
			} else {
				startX = origin[0];
				startY = origin[1];
				startZ = origin[2];
				dirX = direction[0];
				dirY = direction[1];
				dirZ = direction[2];
			}
			hitNode = null;
			hitDistance = Float.MAX_VALUE;
			eyeX = startX;
			eyeY = startY;
			eyeZ = startZ;
			pickDirX = dirX;
			pickDirY = dirY;
			pickDirZ = dirZ;
			float length = (float) Math.sqrt(pickDirX * pickDirX + pickDirY * pickDirY + pickDirZ * pickDirZ);
			if (length != 0) {
				float inverse = 1F / length;
				pickDirX *= inverse;
				pickDirY *= inverse;
				pickDirZ *= inverse;
			}
			if (world != null) {
				pickNodes(world.childrenField.nodeValues);
			}
			if (hitNode != null) {
				PickInfo result = pickInfo;
				result.info = info;
				if ((info & 1) != 0) {
					result.nodePath = new Node[1];
					result.nodePath[0] = hitNode;
				}
				if ((info & 2) != 0) {
					int depth = 1;
					AbstractNode node = hitNode;
					while ((node = node.parent) != null) {
						depth++;
					}
					result.nodePath = new Node[depth];
					result.nodePath[0] = hitNode;
					int index = 1;
					AbstractNode ancestor = hitNode;
					while ((ancestor = ancestor.parent) != null) {
						result.nodePath[index++] = ancestor;
					}
				}
				// Takes the hit geometry's parent's parent as a ContainerNode holding the shape's
				// transforms.
				ContainerNode transform = (ContainerNode) hitNode.parent.parent;
				if ((info & 0x10) != 0) {
					result.matrix[0][0] = transform.transformMatrix[0];
					result.matrix[0][1] = transform.transformMatrix[1];
					result.matrix[0][2] = transform.transformMatrix[2];
					result.matrix[1][0] = transform.transformMatrix[3];
					result.matrix[1][1] = transform.transformMatrix[4];
					result.matrix[1][2] = transform.transformMatrix[5];
					result.matrix[2][0] = transform.transformMatrix[6];
					result.matrix[2][1] = transform.transformMatrix[7];
					result.matrix[2][2] = transform.transformMatrix[8];
					result.matrix[3][0] = transform.transformMatrix[9];
					result.matrix[3][1] = transform.transformMatrix[10];
					result.matrix[3][2] = transform.transformMatrix[11];
				}
				float view[] = viewMatrix;
				float relX = hitX - view[9];
				float relY = hitY - view[10];
				float relZ = hitZ - view[11];
				// Undoes the view transform: subtract its translation, then multiply by the
				// transposed rotation.
				result.hitGlobal[0] = relX * view[0] + relY * view[1] + relZ * view[2];
				result.hitGlobal[1] = relX * view[3] + relY * view[4] + relZ * view[5];
				result.hitGlobal[2] = relX * view[6] + relY * view[7] + relZ * view[8];
				// The same inversion with the shape's object-to-camera matrix gives the hit in the
				// shape's own coordinates.
				float local[] = transform.currentMatrix;
				float localX = hitX - local[9];
				float localY = hitY - local[10];
				float localZ = hitZ - local[11];
				result.hitLocal[0] = localX * local[0] + localY * local[1] + localZ * local[2];
				result.hitLocal[1] = localX * local[3] + localY * local[4] + localZ * local[5];
				result.hitLocal[2] = localX * local[6] + localY * local[7] + localZ * local[8];
				return result;
			}
			return null;
		}
	}

	/**
	 * Picks with a ray given by origin and direction, marking the result with 0x100.
	 */
	public PickInfo pick(int info, float origin[], float direction[]) throws IllegalArgumentException {
		PickInfo result = pickInternal(info, origin, direction, true);
		if (result != null) {
			result.info |= 0x100;
		}
		return result;
	}

	/**
	 * Picks through a pixel: builds a camera-space ray from the pixel's point on the near plane to
	 * its point on the far plane and marks the result with 0x200. Pixels outside the viewport give
	 * null.
	 */
	public PickInfo pick(int info, int x, int y) throws IllegalArgumentException {
		if (x >= 0 && x < width && y >= 0 && y < height) {
			float offsetX = x - centerX;
			float offsetY = y - centerY;
			float nearScale = focalLength / -nearClip;
			float nearX = offsetX / nearScale;
			float nearY = -offsetY / nearScale;
			float farScale = focalLength / -farClip;
			float farX = offsetX / farScale;
			float farY = -offsetY / farScale;
			float start[] = new float[3];
			float ray[] = new float[3];
			ray[2] = -1F;
			start[0] = nearX;
			start[1] = nearY;
			start[2] = -nearClip;
			ray[0] = farX - nearX;
			ray[1] = farY - nearY;
			ray[2] = -farClip + nearClip;
			PickInfo result = pickInternal(info, start, ray, false);
			if (result != null) {
				result.info |= 0x200;
			}
			return result;
		}
		return null;
	}

	/**
	 * Blocks until the pixels are copied; an interrupt or abort returns without any signal to the
	 * caller.
	 */
	private void grabPixels(Image image, int x, int y, int grabWidth, int grabHeight, int pixels[], int offset, int scanSize) {
		PixelGrabber grabber = new PixelGrabber(image, x, y, grabWidth, grabHeight, pixels, offset, scanSize);
		try {
			grabber.grabPixels();
		} catch (InterruptedException e) {
		}
		if ((grabber.status() & ImageObserver.ABORT) != 0) {
		}
	}

	/**
	 * Fills a convex polygon by walking its left and right edges down from the topmost vertex. The
	 * left walker moves forward through the list and the right one backward, so the polygon must
	 * arrive with the winding drawTexturedTriangles sets up. Rows stop at the bottom of the screen
	 * or when all edges are used.
	 */
	private void scanTriangle(ChildEntry vertices[], int count) {
		// Duplicate the vertex list so both edge walkers can wrap around.
		System.arraycopy(vertices, 0, vertices, count, count);
		int left = 0;
		// Topmost vertex is the one with the smallest fixedY; ties keep the first.
		for (int i = 1; i < count; i++) {
			if (vertices[i].fixedY < vertices[left].fixedY) {
				left = i;
			}
		}
		int right = left + count;
		initLeftEdge(vertices[left++], vertices[left]);
		initRightEdge(vertices[right--], vertices[right]);
		// Two edges start at once and count - 1 edge ends are allowed, so a triangle walks its
		// three edges and then stops.
		int edgesLeft = count - 1;
		while (true) {
			if (edgeSpanCount > 0 && rightEdgeSpanCount > 0) {
				// Rows at or below height are off screen, so the rest of the polygon is skipped.
				if (scanY >= height) {
					return;
				}
				if (textured) {
					drawTexturedSpans();
				} else {
					drawFlatSpans();
				}
				stepLeftEdge();
				stepRightEdge();
				continue;
			}
			if (edgeSpanCount == 0) {
				if (--edgesLeft == 0) {
					return;
				}
				initLeftEdge(vertices[left++], vertices[left]);
			}
			if (rightEdgeSpanCount == 0) {
				if (--edgesLeft == 0) {
					return;
				}
				initRightEdge(vertices[right--], vertices[right]);
			}
		}
	}

	/**
	 * Transforms a point by transformMatrix. With clipCodeOnly it returns the outcode built as in
	 * transformVertices, or 0x10 alone for a point not in front of the near plane; otherwise it
	 * stores the camera-space point with y negated in result and returns 0.
	 */
	protected int projectPoint(float x, float y, float z, float result[], boolean clipCodeOnly) {
		float matrix[] = transformMatrix;
		float camX = x * matrix[0] + y * matrix[3] + z * matrix[6] + matrix[9];
		float camY = x * matrix[1] + y * matrix[4] + z * matrix[7] + matrix[10];
		float camZ = x * matrix[2] + y * matrix[5] + z * matrix[8] + matrix[11];
		if (clipCodeOnly) {
			if (camZ <= -nearClip) {
				float scale = focalLength / camZ;
				float screenX = camX * scale + centerX;
				float screenY = -camY * scale + centerY;
				int code = 0;
				if (screenX < 0) {
					code |= 0x1;
				} else if (screenX > width) {
					code |= 0x2;
				}
				if (screenY < 0) {
					code |= 0x4;
				} else if (screenY > height) {
					code |= 0x8;
				}
				if (camZ > -nearClip) {
					code |= 0x10;
				} else if (camZ < -farClip) {
					code |= 0x20;
				}
				return code;
			}
			return 0x10;
		}
		result[0] = camX;
		result[1] = -camY;
		result[2] = camZ;
		return 0;
	}

	/**
	 * Binds the first Viewpoint, navigation node and Background found in depth-first order through
	 * container children, each only while its pending flag is set.
	 */
	private void bindSceneNodes(Node[] nodes) {
		int length = nodes.length;
		for (int i = 0; i < length; i++) {
			AbstractNode node = (AbstractNode) nodes[i];
			if (node != null) {
				if (node instanceof ContainerNode) {
					bindSceneNodes(((ContainerNode) node).childrenField.nodeValues);
				} else if (node.typeIndex == 20 && pendingViewpointBind) {
					bindNode(node);
					pendingViewpointBind = false;
				} else if (node.typeIndex == 14 && pendingNavigationInfoBind) {
					bindNode(node);
					pendingNavigationInfoBind = false;
				} else if (node.typeIndex == 7 && pendingBackgroundBind) {
					bindNode(node);
					pendingBackgroundBind = false;
				}
			}
		}
	}

	/**
	 * Depth-first search by name that also looks inside SFNode and MFNode fields of non-container
	 * nodes; once pickedNode is set, deeper calls return at once.
	 */
	private void findNodeByName(Node[] nodes, String name) {
		if (nodes == null) {
			return;
		}
		if (pickedNode != null) {
			return;
		}
		int length = nodes.length;
		for (int i = 0; i < length; i++) {
			AbstractNode node = (AbstractNode) nodes[i];
			if (node == null) {
				continue;
			}
			if (node.name.equals(name)) {
				pickedNode = node;
			} else if (!(node instanceof ContainerNode)) {
				Enumeration fields = node.fields.elements();
				while (fields.hasMoreElements()) {
					FieldValue field = (FieldValue) (fields.nextElement());
					switch (field.type) {
						case Field.SFNode: {
							Node single[] = new Node[1];
							single[0] = field.nodeValue;
							findNodeByName(single, name);
							break;
						}
						case Field.MFNode:
							findNodeByName(field.nodeValues, name);
							break;
						default:
							break;
					}
				}
			} else {
				findNodeByName(((ContainerNode) node).childrenField.nodeValues, name);
			}
		}
	}

	/**
	 * For each shape of type 16 with geometry of type 30, tests the ray first against the twelve
	 * triangles of its bounding box, then against its faces using the camera-space vertices of the
	 * last frame, keeping the nearest hit. Shapes whose box size is -1 are never picked.
	 */
	private void pickNodes(Node[] nodes) {
		int length = nodes.length;
		for (int i = 0; i < length; i++) {
			AbstractNode node = (AbstractNode) nodes[i];
			if (node != null) {
				if (node instanceof ContainerNode) {
					pickNodes(((ContainerNode) node).childrenField.nodeValues);
				} else if (node.typeIndex == 16) {
					SensorNode geometry = (SensorNode) (((MediaNode) node).geometryField.nodeValue);
					if (geometry != null && ((AbstractNode) geometry).typeIndex == 30) {
						transformMatrix = ((ContainerNode) geometry.parent.parent).currentMatrix;
						float boxX = geometry.center[0];
						float boxY = geometry.center[1];
						float boxZ = geometry.center[2];
						float sizeX = geometry.size[0];
						float sizeY = geometry.size[1];
						float sizeZ = geometry.size[2];
						if (sizeX != -1.0F && sizeY != -1.0F && sizeZ != -1.0F) {
							float halfX = (float) (sizeX * 0.5);
							float halfY = (float) (sizeY * 0.5);
							float halfZ = (float) (sizeZ * 0.5);
							float minX = boxX - halfX;
							float maxX = boxX + halfX;
							float minY = boxY - halfY;
							float maxY = boxY + halfY;
							float minZ = boxZ - halfZ;
							float maxZ = boxZ + halfZ;
							projectPoint(minX, minY, minZ, cornerA, false);
							projectPoint(minX, minY, maxZ, cornerB, false);
							projectPoint(minX, maxY, minZ, cornerC, false);
							projectPoint(minX, maxY, maxZ, cornerD, false);
							projectPoint(maxX, minY, minZ, cornerE, false);
							projectPoint(maxX, minY, maxZ, cornerF, false);
							projectPoint(maxX, maxY, minZ, cornerG, false);
							projectPoint(maxX, maxY, maxZ, cornerH, false);
							// projectPoint stores y negated, so flipping it back puts the corners
							// in the same camera space as the vertex cache.
							cornerA[1] = -cornerA[1];
							cornerB[1] = -cornerB[1];
							cornerC[1] = -cornerC[1];
							cornerD[1] = -cornerD[1];
							cornerE[1] = -cornerE[1];
							cornerF[1] = -cornerF[1];
							cornerG[1] = -cornerG[1];
							cornerH[1] = -cornerH[1];
							// Test the ray against the bounding box faces before the actual triangles.
							boolean hit0 = intersectsTriangle(eyeX, eyeY, eyeZ, pickDirX, pickDirY, pickDirZ, cornerA[0], cornerA[1], cornerA[2], cornerB[0], cornerB[1], cornerB[2], cornerC[0], cornerC[1], cornerC[2]);
							boolean hit1 = intersectsTriangle(eyeX, eyeY, eyeZ, pickDirX, pickDirY, pickDirZ, cornerD[0], cornerD[1], cornerD[2], cornerB[0], cornerB[1], cornerB[2], cornerC[0], cornerC[1], cornerC[2]);
							boolean hit2 = intersectsTriangle(eyeX, eyeY, eyeZ, pickDirX, pickDirY, pickDirZ, cornerA[0], cornerA[1], cornerA[2], cornerB[0], cornerB[1], cornerB[2], cornerF[0], cornerF[1], cornerF[2]);
							boolean hit3 = intersectsTriangle(eyeX, eyeY, eyeZ, pickDirX, pickDirY, pickDirZ, cornerA[0], cornerA[1], cornerA[2], cornerE[0], cornerE[1], cornerE[2], cornerF[0], cornerF[1], cornerF[2]);
							boolean hit4 = intersectsTriangle(eyeX, eyeY, eyeZ, pickDirX, pickDirY, pickDirZ, cornerA[0], cornerA[1], cornerA[2], cornerC[0], cornerC[1], cornerC[2], cornerG[0], cornerG[1], cornerG[2]);
							boolean hit5 = intersectsTriangle(eyeX, eyeY, eyeZ, pickDirX, pickDirY, pickDirZ, cornerA[0], cornerA[1], cornerA[2], cornerE[0], cornerE[1], cornerE[2], cornerG[0], cornerG[1], cornerG[2]);
							boolean hit6 = intersectsTriangle(eyeX, eyeY, eyeZ, pickDirX, pickDirY, pickDirZ, cornerD[0], cornerD[1], cornerD[2], cornerB[0], cornerB[1], cornerB[2], cornerH[0], cornerH[1], cornerH[2]);
							boolean hit7 = intersectsTriangle(eyeX, eyeY, eyeZ, pickDirX, pickDirY, pickDirZ, cornerF[0], cornerF[1], cornerF[2], cornerB[0], cornerB[1], cornerB[2], cornerH[0], cornerH[1], cornerH[2]);
							boolean hit8 = intersectsTriangle(eyeX, eyeY, eyeZ, pickDirX, pickDirY, pickDirZ, cornerC[0], cornerC[1], cornerC[2], cornerD[0], cornerD[1], cornerD[2], cornerG[0], cornerG[1], cornerG[2]);
							boolean hit9 = intersectsTriangle(eyeX, eyeY, eyeZ, pickDirX, pickDirY, pickDirZ, cornerD[0], cornerD[1], cornerD[2], cornerH[0], cornerH[1], cornerH[2], cornerG[0], cornerG[1], cornerG[2]);
							boolean hit10 = intersectsTriangle(eyeX, eyeY, eyeZ, pickDirX, pickDirY, pickDirZ, cornerF[0], cornerF[1], cornerF[2], cornerG[0], cornerG[1], cornerG[2], cornerH[0], cornerH[1], cornerH[2]);
							boolean hit11 = intersectsTriangle(eyeX, eyeY, eyeZ, pickDirX, pickDirY, pickDirZ, cornerE[0], cornerE[1], cornerE[2], cornerF[0], cornerF[1], cornerF[2], cornerG[0], cornerG[1], cornerG[2]);
							if (hit0 || hit1 || hit2 || hit3 || hit4 || hit5 || hit6 || hit7 || hit8 || hit9 || hit10 || hit11) {
								int indices[] = geometry.coordIndexField.intValues;
								ChildEntry vertices[] = geometry.vertexInfo;
								if (indices != null && vertices != null && vertices.length != 0) {
									int count = indices.length;
									int index = 0;
									// Faces are fans ended by -1, walked as in
									// drawTexturedTriangles.
									ChildEntry first = vertices[indices[index++]];
									ChildEntry second = vertices[indices[index++]];
									ChildEntry third = vertices[indices[index++]];
									while (index < count) {
										if (intersectsTriangle(eyeX, eyeY, eyeZ, pickDirX, pickDirY, pickDirZ, first.camX, first.camY, first.camZ, second.camX, second.camY, second.camZ, third.camX, third.camY, third.camZ)) {
											// Hits are compared by the square root of the hit
											// point's projection on the ray direction; a negative
											// projection gives NaN and fails the test.
											float distance = (float) Math.sqrt(hitPointX * pickDirX + hitPointY * pickDirY + hitPointZ * pickDirZ);
											if (distance >= 0 && distance < hitDistance) {
												hitNode = geometry;
												hitDistance = distance;
												hitX = hitPointX;
												hitY = hitPointY;
												hitZ = hitPointZ;
											}
										}
										if (indices[index] == -1) {
											if (++index < count) {
												first = vertices[indices[index++]];
												second = vertices[indices[index++]];
												third = vertices[indices[index++]];
											}
											continue;
										}
										if (index < count) {
											second = third;
											third = vertices[indices[index++]];
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Removing an observer that is not registered does nothing.
	 */
	public void removeAWTObserver(EventObserver observer) throws X3DException {
		awtObservers.removeElement(observer);
	}

	public void removeBrowserObserver(EventObserver observer) throws X3DException {
		browserObservers.removeElement(observer);
	}

	public void removeBrowserScriptObserver(String script) {
		browserScriptObservers.removeElement(script);
	}

	/**
	 * Errors are swallowed as in addFieldScriptObserver.
	 */
	public void removeFieldScriptObserver(String nodeName, String fieldName, String script) {
		synchronized (sceneLock) {
			try {
				((FieldValue) ((AbstractNode) getNode(nodeName)).getField(fieldName)).removeRoute(script);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Prepares and draws one frame: clears colour and depth, resets counters, adds the headlight,
	 * sets the camera, traverses the world twice, records the hovered shape and, when
	 * previousPixels exists, writes a blurred copy of the result.
	 */
	private final void prepareFrame() {
		int pixels[] = framePixels;
		// While blur is on the frame renders into previousPixels, and framePixels is restored
		// afterwards because pixelSource wraps that array.
		if (previousPixels != null) {
			framePixels = previousPixels;
		}
		System.arraycopy(backgroundPixels, 0, framePixels, 0, pixelCount);
		for (int i = pixelCount; --i >= 0;) {
			depthBuffer[i] = Integer.MAX_VALUE;
		}
		transformedVertexCount = 0;
		triangleCount = 0;
		transformedCount = 0;
		lightCount = 0;
		if (boundNavigationInfo.headlightField.boolValue) {
			// Headlight pointing along the view direction.
			Bounds headlight = lights[lightCount++];
			// Headlight of intensity 1 pointing along camera -z.
			headlight.minY = 0;
			headlight.maxX = 0;
			headlight.maxY = -1;
			headlight.minX = 1;
		}
		pickCandidate = null;
		pickX = mouseX;
		pickY = mouseY;
		// Starts at Integer.MAX_VALUE from the clear, so any shape drawn at the mouse pixel
		// becomes the candidate.
		pickDepth = depthBuffer[rowOffsets[pickY] + pickX];
		updateCamera();
		// The world is traversed twice, first with the flag true and then false, both starting
		// from the view matrix.
		world.animateTo(viewMatrix, viewMatrix, true);
		world.animateTo(viewMatrix, viewMatrix, false);
		if (mouseInside) {
			hoveredNode = pickCandidate;
		} else {
			hoveredNode = null;
		}
		framePixels = pixels;
		if (previousPixels != null) {
			// Blend the rendered frame with its neighbours into the displayed buffer.
			System.arraycopy(previousPixels, 0, framePixels, 0, width);
			// Top and bottom rows are copied unblurred, having no row beyond them.
			System.arraycopy(previousPixels, rowOffsets[height - 1], framePixels, rowOffsets[height - 1], width);
			for (int y = 1; y < height - 1; y++) {
				int rowStart = rowOffsets[y];
				for (int p = rowStart; p < rowStart + width; p++) {
					// Each output pixel is half the centre plus an eighth of each of four
					// neighbours, per channel; the masks clear low bits so shifted channels do not
					// spill into each other, and a flat grey of 200 stays 200. Left and right
					// columns read across into the adjacent row.
					framePixels[p] = ((previousPixels[p + 1] & 0xf8f8f8) >>> 3) + ((previousPixels[p - 1] & 0xf8f8f8) >>> 3) + ((previousPixels[p + width] & 0xf8f8f8) >>> 3) + ((previousPixels[p - width] & 0xf8f8f8) >>> 3) + ((previousPixels[p] & 0xfefefe) >>> 1);
				}
			}
		}
	}

	/**
	 * Replaces the world with the given nodes under a new container and binds nodes as loadURL
	 * does; worldLoader is kept, so getWorldURL still reports the previous URL.
	 */
	public void replaceWorld(Node[] nodes) throws IllegalArgumentException, X3DException {
		synchronized (sceneLock) {
			stopAudioClips();
			notifyObservers(EventObserver.SHUTDOWN, null, null);
			imageCache.clear();
			world = new ContainerNode(decodeString(""), 2, this);
			world.childrenField.nodeValues = nodes;
			worldChanged = true;
			needsRedraw = true;
			bindNode(defaultViewpoint);
			bindNode(defaultFog);
			bindNode(defaultBackground);
			pendingViewpointBind = true;
			pendingNavigationInfoBind = true;
			pendingBackgroundBind = true;
			bindSceneNodes(world.childrenField.nodeValues);
			notifyObservers(EventObserver.INITIALIZED, null, null);
		}
		System.gc();
	}

	/**
	 * Right edge walker: the same arithmetic as initLeftEdge on its own fields, so both walkers
	 * are active on one row.
	 */
	private void initRightEdge(ChildEntry top, ChildEntry bottom) {
		rightScanY = top.fixedY + 15 >> 4;
		rightEdgeSpanCount = (bottom.fixedY + 15 >> 4) - rightScanY;
		if (rightEdgeSpanCount != 0) {
			int dy = bottom.fixedY - top.fixedY;
			int denominator = dy << 4;
			int dx = bottom.fixedX - top.fixedX;
			int dxScaled = dx << 4;
			int numerator = dxScaled * rightScanY - dx * top.fixedY + dy * top.fixedX - 1 + denominator;
			rightScanX = numerator / denominator;
			rightEdgeRemainder = numerator % denominator;
			if (numerator < 0) {
				rightEdgeRemainder = -rightEdgeRemainder;
				if (rightEdgeRemainder != 0) {
					rightScanX--;
					rightEdgeRemainder = denominator - rightEdgeRemainder;
				}
			}
			rightScanXStepY = dxScaled / denominator;
			rightEdgeRemainderStep = dxScaled % denominator;
			if (dxScaled < 0) {
				rightEdgeRemainderStep = -rightEdgeRemainderStep;
				if (rightEdgeRemainderStep != 0) {
					rightScanXStepY--;
					rightEdgeRemainderStep = denominator - rightEdgeRemainderStep;
				}
			}
			rightEdgeDenominator = denominator;
			float subY = ((rightScanY << 4) - top.fixedY) * 0.0625F;
			float subX = ((rightScanX << 4) - top.fixedX) * 0.0625F;
			rightEdgeX = top.invZ + subY * dInvZdy + subX * dInvZdx;
			rightEdgeXStepY = rightScanXStepY * dInvZdx + dInvZdy;
			rightEdgeXStep = dInvZdx;
			if (textured) {
				rightEdgeU = top.scaledU + subY * dUdy + subX * dUdx;
				rightEdgeUStepY = rightScanXStepY * dUdx + dUdy;
				rightEdgeUStep = dUdx;
				rightEdgeV = top.scaledV + subY * dVdy + subX * dVdx;
				rightEdgeVStepY = rightScanXStepY * dVdx + dVdy;
				rightEdgeVStep = dVdx;
			}
			if (perVertexColor) {
				rightEdgeShade = top.shade + subY * dColorDy + subX * dColorDx;
				rightShadeStepY = rightScanXStepY * dColorDx + dColorDy;
				rightShadeStepX = dColorDx;
			}
		}
	}

	/**
	 * Right counterpart of stepLeftEdge.
	 */
	private void stepRightEdge() {
		rightScanX += rightScanXStepY;
		rightScanY++;
		rightEdgeSpanCount--;
		rightEdgeX += rightEdgeXStepY;
		if (textured) {
			rightEdgeU += rightEdgeUStepY;
			rightEdgeV += rightEdgeVStepY;
		}
		if (perVertexColor) {
			rightEdgeShade += rightShadeStepY;
		}
		rightEdgeRemainder += rightEdgeRemainderStep;
		if (rightEdgeRemainder >= rightEdgeDenominator) {
			rightScanX++;
			rightEdgeRemainder -= rightEdgeDenominator;
			rightEdgeX += rightEdgeXStep;
			if (textured) {
				rightEdgeU += rightEdgeUStep;
				rightEdgeV += rightEdgeVStep;
			}
			if (perVertexColor) {
				rightEdgeShade += rightShadeStepX;
			}
		}
	}

	/**
	 * Adds shift and wraps into low..high when the result passes high: 'y' plus 5 gives 'd'.
	 */
	private char rotateChar(char c, int shift, int low, int high) {
		int value = c + shift;
		if (value <= high) {
			return (char) value;
		}
		return (char) (low + (value - low) % (high - low + 1));
	}

	/**
	 * Builds a rotation in the layout of viewMatrix with Rodrigues' formula for -angle about the
	 * normalised axis; an axis shorter than 1e-8 gives the identity. Only entries 0 to 8 are
	 * written.
	 */
	protected final void axisAngleToMatrix(float axisX, float axisY, float axisZ, float angle, float matrix[]) {
		float length = (float) Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
		if (length < 1.0E-8D) {
			matrix[0] = 1;
			matrix[1] = 0;
			matrix[2] = 0;
			matrix[3] = 0;
			matrix[4] = 1;
			matrix[5] = 0;
			matrix[6] = 0;
			matrix[7] = 0;
			matrix[8] = 1;
			return;
		}
		float inverse = 1F / length;
		float x = axisX * inverse;
		float y = axisY * inverse;
		float z = axisZ * inverse;
		float sin = (float) Math.sin(-angle);
		float cos = (float) Math.cos(-angle);
		float oneMinusCos = 1F - cos;
		float xz = x * z;
		float xy = x * y;
		float yz = y * z;
		matrix[0] = oneMinusCos * x * x + cos;
		matrix[1] = oneMinusCos * xy - sin * z;
		matrix[2] = oneMinusCos * xz + sin * y;
		matrix[3] = oneMinusCos * xy + sin * z;
		matrix[4] = oneMinusCos * y * y + cos;
		matrix[5] = oneMinusCos * yz - sin * x;
		matrix[6] = oneMinusCos * xz - sin * y;
		matrix[7] = oneMinusCos * yz + sin * x;
		matrix[8] = oneMinusCos * z * z + cos;
	}

	/**
	 * Render thread body: loads the world on the first run, then loops while renderThread is set,
	 * advancing time, updating the scene under sceneLock, drawing when needsRedraw is set and
	 * otherwise refreshing the hover pick, then setting status text and cursor. An
	 * OutOfMemoryError ends the loop with a message.
	 */
	public void run() {
		String parameter = getParameter(decodeString(""));
		if (parameter != null) {
			try {
				backgroundImage = getImage(resolveUrl(parameter));
			} catch (Exception e) {
			}
		}
		// A message set during init means the applet could not start; the thread just repaints it
		// every second.
		if (statusMessage != null) {
			while (true) {
				repaint();
				try {
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
			}
		}
		try {
			if (firstRun) {
				// loading is true only while the first world downloads, so downloadBytes drives
				// the progress bar just then.
				loading = true;
				String worldUrl = getParameter(decodeString(""));
				if (worldUrl != null) {
					loadURL(worldUrl);
				}
				loading = false;
				firstRun = false;
			}
			appletGraphics = getGraphics();
			repaint();
			int framesSinceGc = 0;
			while (renderThread != null) {
				if (world == null) {
					setStatusMessage(decodeString(""));
					repaint();
					return;
				}
				// New world: timing restarts from the wall clock and the world is activated once
				// with true.
				if (worldChanged) {
					lastFpsTime = System.currentTimeMillis();
					fpsTime = lastFpsTime / 1000.0;
					frameCounter = 0L;
					framesPerSecond = 10;
					time = fpsTime;
					lastFrameTime = 0.0;
					world.setActive(true);
					worldChanged = false;
				}
				cursorIndex = 0;
				hoverText = null;
				frameCounter += 1L;
				long currentTime = System.currentTimeMillis();
				// Frame rate over the last second or more: 30 frames in 1.5 seconds gives 20.
				if (currentTime - lastFpsTime > 1000L) {
					framesPerSecond = (int) (frameCounter / ((currentTime - lastFpsTime) / 1000.0));
					lastFpsTime = currentTime;
					frameCounter = 0L;
				}
				if (useSleepTiming) {
					// Wall-clock mode: waits in 8 ms sleeps until the millisecond clock moves, so
					// time never repeats between frames.
					while ((time = System.currentTimeMillis() / 1000.0) == lastFrameTime) {
						try {
							Thread.sleep(8L);
						} catch (InterruptedException e) {
						}
					}
					lastFrameTime = time;
				} else {
					// Advance by the frame rate and drift towards real time.
					double rate = framesPerSecond;
					// At 20 frames per second time gains 0.05 s per frame; if it then runs 0.1 s
					// ahead of the clock, a fifth of that, 0.02 s, is taken back.
					if (rate > 60.0) {
						rate = 60.0;
					}
					if (rate < 1.0) {
						rate = 1.0;
					}
					time += 1.0 / rate;
					double actualTime = currentTime / 1000.0;
					if (time > actualTime) {
						time -= (time - actualTime) / 5.0;
					}
					if (time < actualTime) {
						time += (actualTime - time) / 5.0;
					}
				}
				synchronized (sceneLock) {
					if (updatesEnabled) {
						// The click is exposed through clickPrevious only during this scene
						// update.
						clickPrevious = clickPending;
						clickPending = false;
						transitionViewpoint.setActive(false);
						// Once the transition timer is inactive, the pending viewpoint becomes the
						// camera.
						if (!transitionViewpoint.isActiveField.boolValue) {
							activeViewpoint = pendingViewpoint;
						}
						world.setActive(false);
						clickPrevious = false;
						if (needsRedraw) {
							frameNumber++;
							// An observer returning true for START_RENDERING takes over drawing
							// and prepareFrame is skipped; the pixels are still pushed to the
							// screen.
							if (!notifyObservers(EventObserver.START_RENDERING, null, null)) {
								prepareFrame();
							}
							notifyObservers(EventObserver.END_RENDERING, null, null);
							showBackground = false;
							refreshPixels();
							needsRedraw = false;
						} else {
							// Without a redraw, hover comes from a ray pick at the mouse, and the
							// loop sleeps 100 ms.
							if (mouseInside) {
								PickInfo info = pick(1, mouseX, mouseY);
								if (info != null) {
									hoveredNode = (AbstractNode) info.nodePath[0];
								} else {
									hoveredNode = null;
								}
							} else {
								hoveredNode = null;
							}
							try {
								Thread.sleep(100L);
							} catch (InterruptedException e) {
							}
							repaint();
						}
					}
				}
				// hoverText may be set by the scene during the update; the status bar changes only
				// when the reference differs and is cleared when it is null.
				if (hoverText != lastStatus) {
					showStatus(hoverText);
					lastStatus = hoverText;
				}
				if (hoverText == null) {
					showStatus("");
				}
				// Hand cursor over the link area, otherwise the cursor the scene chose.
				if (overLink) {
					setCursorType(2);
				} else {
					setCursorType(cursorIndex);
				}
				pauseFrame();
				framesSinceGc++;
				// Explicit collection every gcInterval frames.
				if (framesSinceGc > gcInterval) {
					System.gc();
					framesSinceGc = 0;
				}
			}
		} catch (OutOfMemoryError e) {
			setStatusMessage(decodeString(""));
			repaint();
		}
	}

	/**
	 * Calls every browser observer, even after one returns true, and reports whether any did. For
	 * events other than 6 and 7 it also starts a script for each script observer, built from its
	 * text and the event number.
	 */
	protected boolean notifyObservers(int event, Object value, Object userData) {
		boolean handled = false;
		int count = browserObservers.size();
		for (int i = 0; i < count; i++) {
			boolean result = ((EventObserver) (browserObservers.elementAt(i))).onEvent(event, value, userData);
			if (!handled && result) {
				handled = true;
			}
		}
		if (event != 6 && event != 7) {
			int scriptCount = browserScriptObservers.size();
			for (int i = 0; i < scriptCount; i++) {
				loadInBackground(((String) browserScriptObservers.elementAt(i)) + "" + event + decodeString(""));
			}
			return handled;
		}
		return handled;
	}

	/**
	 * Parses value into the named field and notifies the node; prints a message and returns false
	 * for an unknown node or a parse error. needsRedraw is set even when it fails.
	 */
	public boolean setNodeField(String nodeName, String fieldName, String value) {
		synchronized (sceneLock) {
			needsRedraw = true;
			AbstractNode node;
			try {
				node = (AbstractNode) (getNode(nodeName));
			} catch (Exception e) {
				System.out.println(decodeString("") + nodeName + decodeString(""));
				return false;
			}
			try {
				FieldValue field = (FieldValue) node.getField(fieldName);
				new SceneBuilder().parseText(field, value);
				node.fieldChanged(field);
				return true;
			} catch (Exception e) {
				System.out.println(decodeString("") + fieldName + " " + e);
				return false;
			}
		}
	}

	/**
	 * Sets clip distances and focal length from the bound navigation node and viewpoint, then
	 * builds viewMatrix: the inverse of the viewpoint's position and orientation, composed with
	 * the inverse transform of each ancestor group from nearest outward.
	 */
	private final void updateCamera() {
		float visibilityLimit = boundNavigationInfo.visibilityLimitField.floatValue;
		// A visibility limit of 0 is taken as 32767.
		if (visibilityLimit == 0) {
			farClip = 32767;
		} else {
			farClip = visibilityLimit;
		}
		nearClip = 0.5f * boundNavigationInfo.avatarSizeField.floatValues[0];
		// A zero avatar size gives a near plane of 0.00001 instead of zero.
		if (nearClip == 0) {
			nearClip = 0.00001f;
		}
		MediaNode viewpoint = activeViewpoint;
		// Negative so that, with camera z negative in front of the camera, projected x grows to
		// the right; a 400 by 300 viewport at 0.785 radians gives about -362.
		focalLength = (float) -Math.min(width >> 1, height >> 1) / (float) Math.tan(viewpoint.fieldOfViewField.floatValue / 2.0F);
		float x = viewpoint.positionField.floatValues[0];
		float y = viewpoint.positionField.floatValues[1];
		float z = viewpoint.positionField.floatValues[2];
		float axisX = viewpoint.orientationField.floatValues[0];
		float axisY = viewpoint.orientationField.floatValues[1];
		float axisZ = viewpoint.orientationField.floatValues[2];
		float angle = viewpoint.orientationField.floatValues[3];
		float matrix[] = viewMatrix;
		// axisAngleToMatrix negates the angle again, and the resulting matrix, applied to row
		// vectors, undoes the viewpoint's orientation; the translation entries then map the
		// viewpoint position to the origin.
		axisAngleToMatrix(axisX, axisY, axisZ, -angle, matrix);
		matrix[9] = -x * matrix[0] - y * matrix[3] - z * matrix[6];
		matrix[10] = -x * matrix[1] - y * matrix[4] - z * matrix[7];
		matrix[11] = -x * matrix[2] - y * matrix[5] - z * matrix[8];
		// Each ancestor's transform is inverted in place and applied before the matrix built so
		// far.
		for (ContainerNode group = (ContainerNode) ((AbstractNode) activeViewpoint).parent; group != null; group = (ContainerNode) ((AbstractNode) group).parent) {
			group.updateMatrix();
			invertRigidTransform(group.transformMatrix, group.transformMatrix);
			multiplyMatrix(group.transformMatrix, matrix, matrix);
		}
	}

	/**
	 * Starts the render thread once; a second call while it runs does nothing.
	 */
	public synchronized void start() {
		if (renderThread == null) {
			renderThread = new Thread(this);
			renderThread.start();
		}
	}

	/**
	 * Stops audio and any live loader, then stops the render thread and clears renderThread, which
	 * run's loop also watches.
	 */
	public synchronized void stop() {
		stopAudioClips();
		try {
			if (loaderThread != null && loaderThread.isAlive()) {
				loaderThread.stop();
			}
			if (renderThread == null) {
				return;
			}
			renderThread.stop();
			renderThread = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Failures on single clips are ignored, and the list is emptied.
	 */
	private void stopAudioClips() {
		int count = audioClips.size();
		for (int i = 0; i < count; i++) {
			try {
				((AudioClip) (audioClips.elementAt(i))).stop();
			} catch (Exception e) {
			}
		}
		audioClips.removeAllElements();
	}

	private void endBusy() {
		synchronized (busyLock) {
			busyCount--;
		}
		repaint();
	}

	/**
	 * Sends the new pixels to the image and paints at once on the applet's Graphics instead of
	 * waiting for a repaint.
	 */
	private void refreshPixels() {
		pixelSource.newPixels();
		paint(appletGraphics);
	}

	/**
	 * Lights each normal of the current shape: rotates it by rotationMatrix, then sums intensity
	 * times the dot product with each active light. One-sided shapes drop negative terms,
	 * two-sided ones take their absolute value. With the headlight along -z, a normal facing -z
	 * gets 1 and one facing +z gets 0, or 1 when two-sided.
	 */
	private final void computeLightIntensities() {
		float m0 = rotationMatrix[0];
		float m1 = rotationMatrix[1];
		float m2 = rotationMatrix[2];
		float m3 = rotationMatrix[3];
		float m4 = rotationMatrix[4];
		float m5 = rotationMatrix[5];
		float m6 = rotationMatrix[6];
		float m7 = rotationMatrix[7];
		float m8 = rotationMatrix[8];
		int count = vertexNormals.length;
		int i = 0;
		while (i < count) {
			Bounds normal = vertexNormals[i++];
			float nx = normal.minY;
			float ny = normal.maxX;
			float nz = normal.maxY;
			float x = nx * m0 + ny * m3 + nz * m6;
			float y = nx * m1 + ny * m4 + nz * m7;
			float z = nx * m2 + ny * m5 + nz * m8;
			float intensity = 0;
			if (twoSided) {
				for (int l = 0; l < lightCount; l++) {
					Bounds light = lights[l];
					float contribution = light.minX * (x * light.minY + y * light.maxX + z * light.maxY);
					intensity += contribution > 0 ? contribution : -contribution;
				}
			} else {
				for (int l = 0; l < lightCount; l++) {
					Bounds light = lights[l];
					float contribution = light.minX * (x * light.minY + y * light.maxX + z * light.maxY);
					intensity += contribution > 0 ? contribution : 0;
				}
			}
			normal.minX = intensity;
		}
		transformedCount += i;
	}

	// Transforms and projects all vertices; returns true when they all lie outside the same clip plane.
	private final boolean transformVertices(float coords[]) {
		float m0 = transformMatrix[0];
		float m1 = transformMatrix[1];
		float m2 = transformMatrix[2];
		float m3 = transformMatrix[3];
		float m4 = transformMatrix[4];
		float m5 = transformMatrix[5];
		float m6 = transformMatrix[6];
		float m7 = transformMatrix[7];
		float m8 = transformMatrix[8];
		float m9 = transformMatrix[9];
		float m10 = transformMatrix[10];
		float m11 = transformMatrix[11];
		int length = coords.length;
		int i = 0;
		int vertex = 0;
		// Starts with all bits set so the AND keeps only the planes every vertex lies beyond; an
		// empty coordinate array leaves it at -1 and the shape is rejected.
		int combinedCode = -1;
		int maxX = width;
		int maxY = height;
		float near = -nearClip;
		float far = -farClip;
		while (i < length) {
			float x = coords[i++];
			float y = coords[i++];
			float z = coords[i++];
			ChildEntry entry = vertexArray[vertex];
			float camX = entry.camX = x * m0 + y * m3 + z * m6 + m9;
			float camY = entry.camY = x * m1 + y * m4 + z * m7 + m10;
			float camZ = entry.camZ = x * m2 + y * m5 + z * m8 + m11;
			int code;
			// In front of the near plane: invZ is focalLength / camZ, positive because both are
			// negative.
			if (camZ <= near) {
				float scale;
				entry.invZ = scale = focalLength / camZ;
				float screenX = entry.screenX = camX * scale + centerX;
				float screenY = entry.screenY = -camY * scale + centerY;
				entry.fixedX = (int) (screenX * 16F);
				entry.fixedY = (int) (screenY * 16F);
				code = 0;
				if (screenX < 0) {
					code |= 0x1;
				} else if (screenX > maxX) {
					code |= 0x2;
				}
				if (screenY < 0) {
					code |= 0x4;
				} else if (screenY > maxY) {
					code |= 0x8;
				}
				if (camZ > near) {
					code |= 0x10;
				} else if (camZ < far) {
					code |= 0x20;
				}
			} else {
				// Behind the near plane: no screen position is computed and only the near bit is
				// set, so drawTriangle passes these through clipNear before screen coordinates are
				// used.
				entry.invZ = 1;
				code = 0x10;
			}
			entry.invZ *= nearDistance;
			entry.outCode = code;
			combinedCode &= code;
			vertex++;
		}
		transformedVertexCount += vertex;
		if (combinedCode == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Inverts a transform whose 3x3 part is a pure rotation by transposing it and rotating the
	 * negated translation; scale in the matrix is not undone. Every input is read before any
	 * write, so source and result may be the same array.
	 */
	protected final void invertRigidTransform(float source[], float result[]) {
		float m0 = source[0];
		float m1 = source[1];
		float m2 = source[2];
		float m3 = source[3];
		float m4 = source[4];
		float m5 = source[5];
		float m6 = source[6];
		float m7 = source[7];
		float m8 = source[8];
		float m9 = source[9];
		float m10 = source[10];
		float m11 = source[11];
		result[0] = m0;
		result[1] = m3;
		result[2] = m6;
		result[3] = m1;
		result[4] = m4;
		result[5] = m7;
		result[6] = m2;
		result[7] = m5;
		result[8] = m8;
		result[9] = -(m9 * m0 + m10 * m1 + m11 * m2);
		result[10] = -(m9 * m3 + m10 * m4 + m11 * m5);
		result[11] = -(m9 * m6 + m10 * m7 + m11 * m8);
	}

	protected static final void setIdentityMatrix(float matrix[]) {
		matrix[0] = 1;
		matrix[1] = 0;
		matrix[2] = 0;
		matrix[3] = 0;
		matrix[4] = 1;
		matrix[5] = 0;
		matrix[6] = 0;
		matrix[7] = 0;
		matrix[8] = 1;
		matrix[9] = 0;
		matrix[10] = 0;
		matrix[11] = 0;
	}

	/**
	 * Paints without AWT's default clearing of the applet, so each frame replaces the last without
	 * a blank between them.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	/**
	 * Yields and sleeps 10 ms so other threads, such as loaders and AWT, get time between frames.
	 */
	private void pauseFrame() {
		Thread.yield();
		try {
			Thread.sleep(10L);
		} catch (InterruptedException e) {
		}
	}
}
