/*
 * Builds a prirafen3d with no host page and calls it through the x3d Browser, Node and Field
 * interfaces, plus a few of its matrix helpers. Each test parses VRML97 text with
 * createX3DFromString and checks the result: typed nodes and parsed values, observer calls on
 * world replacement, AWT input and field changes, node and index updates, the LOD level chosen,
 * rigid-transform inversion, and routes from interpolators into fields. A Recorder observer logs
 * every event it is told.
 */
package prirafen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import x3d.Browser;
import x3d.EventObserver;
import x3d.Field;
import x3d.Node;
import x3d.X3DException;

// The browser applet's scene API, as a page's script or the control applet calls it.
// The applet's init() is not run: it stops at a key that the code hides.
class BrowserTest {
	/**
	 * JUnit makes a new test instance per test method, so each test gets a fresh browser with no
	 * world, observers or routes left over.
	 */
	private final Browser browser = new prirafen3d();

	private Node[] parse(String vrml) {
		return browser.createX3DFromString(vrml);
	}

	private static Node child(Node node, String field) {
		return node.getField(field).getValueNode();
	}

	private static float[] floats(Node node, String field) {
		// The arguments are start and count, with -1 meaning up to the end: (0, -1) reads
		// everything, and (1, 2) on {4, 5, 6} gives {5, 6}.
		return node.getField(field).getValueFloatArray(0, -1);
	}

	private static class Recorder implements EventObserver {
		final List<Object[]> events = new ArrayList<>();
		final List<java.awt.Event> awtEvents = new ArrayList<>();

		public boolean onEvent(java.awt.Event awtEvent) {
			awtEvents.add(awtEvent);
			return false;
		}

		/**
		 * Stores the event id, the event data and the user data given at registration, in that
		 * order.
		 */
		public boolean onEvent(int eventId, Object eventData, Object observerData) {
			events.add(new Object[] {eventId, eventData, observerData});
			return false;
		}
	}

	@Test
	void createX3DFromStringBuildsTypedNodesWithParsedValues() {
		// The unknown node's body nests a second brace pair, which the parser must skip as a
		// whole; choice and keyValue give single values without brackets.
		Node[] nodes = parse("Transform { translation 1 2 3 rotation 0 1 0 1.5 scale 2 2 2\n"
				+ "  children [ Shape { appearance Appearance { material Material { diffuseColor 1 0.5 0 transparency 0.25 } }\n"
				+ "    geometry IndexedFaceSet { coord Coordinate { point [0 0 0, 1 0 0, 0 1 0] } coordIndex [0 1 2 -1] } } ] }\n"
				+ "Unknown { size 1 { nested 2 } }\n"
				+ "Switch { whichChoice 1 choice Viewpoint { description \"front\" fieldOfView 0.5 } }\n"
				+ "TimeSensor { cycleInterval 2.5 }\n"
				+ "ScalarInterpolator { key [0 0.5 1] keyValue 7 }\n"
				+ "Anchor { url \"next.wrl\" parameter [\"a\" \"b\"] }");
		// The text has six top-level nodes and five come back, in text order.
		assertEquals(5, nodes.length, "the unknown node and its body are skipped");
		String[] types = {"Transform", "Switch", "TimeSensor", "ScalarInterpolator", "Anchor"};
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], nodes[i].getType());

		Node transform = nodes[0];
		assertArrayEquals(new float[] {1, 2, 3}, floats(transform, "translation"));
		assertArrayEquals(new float[] {0, 1, 0, 1.5f}, floats(transform, "rotation"));
		assertArrayEquals(new float[] {2, 2, 2}, floats(transform, "scale"));
		Node[] children = transform.getField("children").getValueNodeArray(0, -1);
		assertEquals(1, children.length);
		Node shape = children[0];
		assertEquals("Shape", shape.getType());
		Node material = child(child(shape, "appearance"), "material");
		assertEquals("Material", material.getType());
		assertArrayEquals(new float[] {1, 0.5f, 0}, floats(material, "diffuseColor"));
		assertEquals(0.25f, material.getField("transparency").getValueFloat());
		Node faces = child(shape, "geometry");
		assertEquals("IndexedFaceSet", faces.getType());
		// The -1 face terminators are kept as values, not dropped.
		assertArrayEquals(new int[] {0, 1, 2, -1}, faces.getField("coordIndex").getValueIntArray(0, -1));
		assertArrayEquals(new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}, floats(child(faces, "coord"), "point"));

		assertEquals(1, nodes[1].getField("whichChoice").getValueInt());
		Node[] choice = nodes[1].getField("choice").getValueNodeArray(0, -1);
		assertEquals(1, choice.length, "an MFNode without brackets holds one node");
		assertEquals("front", choice[0].getField("description").getValueString());
		assertEquals(0.5f, choice[0].getField("fieldOfView").getValueFloat());
		assertEquals(2.5, nodes[2].getField("cycleInterval").getValueDouble());
		assertArrayEquals(new float[] {0, 0.5f, 1}, floats(nodes[3], "key"));
		assertArrayEquals(new float[] {7}, floats(nodes[3], "keyValue"), "an MF value without brackets");
		assertArrayEquals(new String[] {"next.wrl"}, nodes[4].getField("url").getValueStringArray(0, -1));
		assertArrayEquals(new String[] {"a", "b"}, nodes[4].getField("parameter").getValueStringArray(0, -1));
		assertArrayEquals(new String[] {"b"}, nodes[4].getField("parameter").getValueStringArray(1, 1));
	}

	@Test
	void replaceWorldTellsObserversShutdownThenInitialized() {
		assertEquals(null, browser.getWorld());
		Recorder recorder = new Recorder();
		browser.addBrowserObserver(recorder);
		browser.addBrowserObserver(recorder);
		Node[] world = parse("Group { } Viewpoint { }");
		// getWorld() gives back the very array passed in.
		browser.replaceWorld(world);
		assertSame(world, browser.getWorld());
		assertEquals(2, recorder.events.size(), "an observer added twice is told once");
		// SHUTDOWN comes before INITIALIZED even for the first world, when nothing was loaded
		// before.
		assertEquals(EventObserver.SHUTDOWN, recorder.events.get(0)[0]);
		assertEquals(EventObserver.INITIALIZED, recorder.events.get(1)[0]);

		browser.removeBrowserObserver(recorder);
		browser.replaceWorld(parse("Group { }"));
		assertEquals(2, recorder.events.size());
	}

	@Test
	void awtObserversAreToldTheAppletsInputEvents() {
		prirafen3d applet = (prirafen3d) browser;
		Recorder recorder = new Recorder();
		browser.addAWTObserver(recorder);
		browser.addAWTObserver(recorder);
		// A MouseEvent sent to the applet reaches AWT observers as an old-style java.awt.Event:
		// MOUSE_PRESSED becomes MOUSE_DOWN with the same x and y.
		applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, 0, 0, 12, 34, 1, false, MouseEvent.BUTTON1));
		assertEquals(1, recorder.awtEvents.size(), "an observer added twice is told once");
		java.awt.Event event = recorder.awtEvents.get(0);
		assertEquals(java.awt.Event.MOUSE_DOWN, event.id);
		assertEquals(12, event.x);
		assertEquals(34, event.y);

		browser.removeAWTObserver(recorder);
		applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_RELEASED, 0, 0, 12, 34, 1, false, MouseEvent.BUTTON1));
		assertEquals(1, recorder.awtEvents.size());
	}

	@Test
	void fieldsReadWriteAndTellTheirObservers() {
		Node transform = parse("Transform { }")[0];
		Field translation = transform.getField("translation");
		assertEquals(Field.SFVec3f, translation.getType());
		assertEquals(Field.EXPOSEDFIELD, translation.getAccessType());
		assertEquals(3, translation.getLength());

		Recorder recorder = new Recorder();
		Object userData = "mine";
		translation.addObserver(recorder, userData);
		// The same observer with the same user data, registered twice, is told once per change.
		translation.addObserver(recorder, userData);
		translation.setValueFloatArray(0, 3, new float[] {4, 5, 6});
		assertArrayEquals(new float[] {4, 5, 6}, translation.getValueFloatArray(0, -1));
		assertArrayEquals(new float[] {5, 6}, translation.getValueFloatArray(1, 2));
		assertEquals(1, recorder.events.size());
		assertEquals(EventObserver.FIELD_CHANGED, recorder.events.get(0)[0]);
		// The event data is the Field itself, and the observer data is the user data given to
		// addObserver.
		assertSame(translation, recorder.events.get(0)[1]);
		assertSame(userData, recorder.events.get(0)[2]);

		// Removal names the observer and the user data together.
		translation.removeObserver(recorder, userData);
		translation.setValueFloatArray(0, 3, new float[] {7, 8, 9});
		assertEquals(1, recorder.events.size());

		Recorder others = new Recorder();
		for (String data : new String[] {"a", "b", "c"})
			translation.addObserver(others, data);
		// Only the registration with user data a goes; b and c keep their order and d joins at the
		// end, so one change yields b, c, d.
		translation.removeObserver(others, "a");
		translation.addObserver(others, "d");
		translation.setValueFloatArray(0, 3, new float[] {1, 1, 1});
		assertEquals(List.of("b", "c", "d"), others.events.stream().map(event -> event[2]).toList(),
				"an observer added after a removal leaves the others in place");

		// A typed accessor of the wrong type throws IllegalArgumentException, while an unknown
		// field name throws X3DException.
		assertThrows(IllegalArgumentException.class, () -> translation.setValueFloat(1));
		assertThrows(IllegalArgumentException.class, () -> translation.getValueString());
		assertThrows(X3DException.class, () -> transform.getField("nonexistent"));
	}

	@Test
	void shapeFieldsTakeNewNodesAndIndexLists() {
		Node shape = parse("Shape { appearance Appearance { }\n"
				+ "  geometry IndexedFaceSet { coord Coordinate { point [0 0 0, 1 0 0, 0 1 0, 0 0 1] } coordIndex [0 1 2] } }")[0];
		Recorder recorder = new Recorder();
		Field appearance = shape.getField("appearance");
		appearance.addObserver(recorder, null);
		// A node field accepts null, and clearing it counts as a change.
		appearance.setValueNode(null);
		assertEquals(null, appearance.getValueNode());
		assertEquals(1, recorder.events.size(), "clearing a node field is reported");

		Node faces = child(shape, "geometry");
		Node coordinate = parse("Coordinate { point [0 0 0, 2 0 0, 0 2 0, 0 0 2] }")[0];
		// The face list [0 1 2] has no closing -1, and a new Coordinate with four points is still
		// accepted.
		faces.getField("coord").setValueNode(coordinate);
		assertSame(coordinate, child(faces, "coord"), "the last face may leave out its -1");

		int[] longer = {0, 1, 2, -1, 0, 2, 3, -1};
		// Writing the set_coordIndex event changes coordIndex: the list of eight grows it, and the
		// list of four after it replaces it whole, with no old entries left behind.
		faces.getField("set_coordIndex").setValueIntArray(0, -1, longer);
		assertArrayEquals(longer, faces.getField("coordIndex").getValueIntArray(0, -1));
		faces.getField("set_coordIndex").setValueIntArray(0, -1, new int[] {1, 2, 3, -1});
		assertArrayEquals(new int[] {1, 2, 3, -1}, faces.getField("coordIndex").getValueIntArray(0, -1));
	}

	@Test
	void lodShowsTheLevelForTheViewersDistance() {
		prirafen3d applet = (prirafen3d) browser;
		// With ranges 10 and 20, distance 15 picks level 1 and distance 25 picks level 2;
		// animateTo writes the chosen level into children, whose first entry is checked.
		ContainerNode lod = (ContainerNode) parse("LOD { range [10 20] level [ Group { } Group { } Group { } ] }")[0];
		Node[] levels = lod.getField("level").getValueNodeArray(0, -1);
		float[] distances = {15, 25};
		for (int i = 0; i < distances.length; i++) {
			applet.transformMatrix = identity();
			// Only element 11 of the 12-float matrix differs from identity, holding -distance.
			applet.transformMatrix[11] = -distances[i];
			lod.animateTo(identity(), identity(), true);
			assertSame(levels[i + 1], lod.getField("children").getValueNodeArray(0, -1)[0], "at distance " + distances[i]);
		}

		ContainerNode noRanges = (ContainerNode) parse("LOD { level [ Group { } ] }")[0];
		// With no ranges, the first level is the one shown.
		noRanges.animateTo(identity(), identity(), true);
		assertSame(noRanges.getField("level").getValueNodeArray(0, -1)[0], noRanges.getField("children").getValueNodeArray(0, -1)[0]);
	}

	@Test
	void aTransformsInverseUndoesItsRotationAndTranslation() {
		prirafen3d applet = (prirafen3d) browser;
		ContainerNode transform = (ContainerNode) parse("Transform { rotation 0 1 0 1.5707964 translation 1 2 3 }")[0];
		// updateMatrix() builds transformMatrix from the rotation, a quarter turn about y, and the
		// translation; its product with its inverse must be identity to within 1e-6.
		transform.updateMatrix();
		float[] inverse = new float[12], product = new float[12];
		applet.invertRigidTransform(transform.transformMatrix, inverse);
		applet.multiplyMatrix(transform.transformMatrix, inverse, product);
		assertArrayEquals(identity(), product, 1e-6f);
	}

	private static float[] identity() {
		float[] matrix = new float[12];
		prirafen3d.setIdentityMatrix(matrix);
		return matrix;
	}

	@Test
	void routesCarryInterpolatorOutputsIntoFields() {
		Node[] nodes = parse("Transform { }\n"
				+ "Shape { appearance Appearance { material Material { } }\n"
				+ "  geometry IndexedFaceSet { coord Coordinate { point [0 0 0, 1 0 0, 0 1 0] } coordIndex [0 1 2 -1] } }\n"
				+ "PositionInterpolator { key [0 1] keyValue [0 0 0, 2 4 8] }\n"
				+ "OrientationInterpolator { key [0 1] keyValue [0 1 0 0, 0 1 0 1.5707964] }\n"
				+ "ColorInterpolator { key [0 1] keyValue [1 0 0, 0 0 1] }\n"
				+ "ScalarInterpolator { key [0 0.5 1] keyValue [0 0.2 1] }\n"
				+ "CoordinateInterpolator { key [0 1] keyValue [0 0 0, 1 0 0, 0 1 0, 0 0 2, 2 0 2, 0 2 2] }");
		Node transform = nodes[0];
		Node material = child(child(nodes[1], "appearance"), "material");
		Node coordinate = child(child(nodes[1], "geometry"), "coord");
		// Each route runs from an interpolator's value_changed to a field; addRoute takes the
		// source node and field, then the target node and field.
		browser.addRoute(nodes[2], "value_changed", transform, "translation");
		browser.addRoute(nodes[3], "value_changed", transform, "rotation");
		browser.addRoute(nodes[4], "value_changed", material, "diffuseColor");
		browser.addRoute(nodes[5], "value_changed", material, "transparency");
		browser.addRoute(nodes[6], "value_changed", coordinate, "point");
		// Setting set_fraction pushes the new value through its route at once, so the asserts
		// below can read the targets directly.
		for (int i = 2; i <= 6; i++)
			nodes[i].getField("set_fraction").setValueFloat(0.25f);

		// Position: a quarter of the way from (0, 0, 0) to (2, 4, 8) is (0.5, 1, 2).
		assertArrayEquals(new float[] {0.5f, 1, 2}, floats(transform, "translation"), 1e-6f);
		// Orientation: both keys share the y axis, so the angle goes a quarter of the way from 0
		// to pi/2, giving pi/8.
		assertArrayEquals(new float[] {0, 1, 0, (float) (Math.PI / 8)}, floats(transform, "rotation"), 1e-5f);
		// Color: a quarter of the way from (1, 0, 0) to (0, 0, 1) is (0.75, 0, 0.25).
		assertArrayEquals(new float[] {0.75f, 0, 0.25f}, floats(material, "diffuseColor"), 1e-6f);
		// Scalar: 0.25 is halfway through the first key interval [0, 0.5], and halfway from 0 to
		// 0.2 is 0.1.
		assertEquals(0.1f, material.getField("transparency").getValueFloat(), 1e-6f);
		// Coordinate: each key holds three points, six over two keys, so point 2 moves a quarter
		// of the way from (1, 0, 0) toward (2, 0, 2), to (1.25, 0, 0.5).
		assertArrayEquals(new float[] {0, 0, 0.5f, 1.25f, 0, 0.5f, 0, 1.25f, 0.5f}, floats(coordinate, "point"), 1e-6f);

		nodes[5].getField("set_fraction").setValueFloat(0.75f);
		// 0.75 lies halfway through the second interval [0.5, 1], so the value is 0.2 + 0.5 × 0.8
		// = 0.6.
		assertEquals(0.6f, material.getField("transparency").getValueFloat(), 1e-6f, "the key interval found by search");
		// Fractions outside the keys clamp to the first or last key value.
		nodes[2].getField("set_fraction").setValueFloat(-1);
		assertArrayEquals(new float[] {0, 0, 0}, floats(transform, "translation"), "below the first key");
		nodes[2].getField("set_fraction").setValueFloat(2);
		assertArrayEquals(new float[] {2, 4, 8}, floats(transform, "translation"), "past the last key");

		browser.deleteRoute(nodes[2], "value_changed", transform, "translation");
		nodes[2].getField("set_fraction").setValueFloat(0.5f);
		// After deleteRoute the translation keeps its last routed value, (2, 4, 8).
		assertArrayEquals(new float[] {2, 4, 8}, floats(transform, "translation"));

		// Routing into another node's value_changed, or out of set_fraction, is refused with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> browser.addRoute(nodes[2], "value_changed", nodes[3], "value_changed"));
		assertThrows(IllegalArgumentException.class,
				() -> browser.addRoute(nodes[2], "set_fraction", transform, "translation"));
	}
}
