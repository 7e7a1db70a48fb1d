/*
 * Holds the name tables that node and field numbers index. nodeNames and nodeTypes run in
 * parallel, so one node number picks both its VRML97 name and its type code, while fieldNames
 * turns a field number into its name.
 */
package prirafen;

// The VRML97 node and field names that the node classes index by number.
interface X3DNameTable {
	// nodeTypes: 0 ContainerNode, 1 MediaNode, 2 InterpolatorNode, 3 SensorNode.
	// Index 0 is no node: '#' starts a comment, so no file can name it.
	String[] nodeNames = {
		"#", "Transform", "Group", "Anchor", "Billboard", "Appearance", "AudioClip",
		"Background", "Coordinate", "DirectionalLight", "ImageTexture", "Inline", "LOD",
		"Material", "NavigationInfo", "ProximitySensor", "Shape", "Switch", "TimeSensor",
		"TouchSensor", "Viewpoint", "VisibilitySensor", "WorldInfo", "TextureCoordinate",
		"Color", "ColorInterpolator", "CoordinateInterpolator", "OrientationInterpolator",
		"PositionInterpolator", "ScalarInterpolator", "IndexedFaceSet", "IndexedLineSet",
		"PointSet"
	};

	/**
	 * One entry per nodeNames entry, 33 each: index 16, Shape, has 1, the five interpolators at 25
	 * to 29 have 2, IndexedFaceSet, IndexedLineSet and PointSet at 30 to 32 have 3, and only index
	 * 0 has -1.
	 */
	int[] nodeTypes = {
		-1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1,
		2, 2, 2, 2, 2, 3, 3, 3
	};

	/**
	 * Index 0 is null; "point" appears twice and "keyValue" and "value_changed" five times each,
	 * so a name alone cannot tell those entries apart.
	 */
	String[] fieldNames = {
		null, "children", "description", "parameter", "url", "bboxCenter", "bboxSize",
		"axisOfRotation", "center", "rotation", "scale", "scaleOrientation", "translation",
		"material", "texture", "loop", "startTime", "stopTime", "backUrl", "skyColor",
		"isBound", "point", "direction", "intensity", "on", "level", "range", "diffuseColor",
		"avatarSize", "headlight", "speed", "type", "visibilityLimit", "size", "enabled",
		"isActive", "position_changed", "orientation_changed", "enterTime", "exitTime",
		"appearance", "geometry", "choice", "whichChoice", "cycleInterval", "cycleTime",
		"fraction_changed", "time", "hitPoint_changed", "isOver", "touchTime", "fieldOfView",
		"jump", "orientation", "position", "bindTime", "info", "title", "point",
		"set_fraction", "key", "keyValue", "value_changed", "keyValue", "value_changed",
		"keyValue", "value_changed", "keyValue", "value_changed", "keyValue", "value_changed",
		"set_coordIndex", "set_texCoordIndex", "coord", "texCoord", "ccw", "coordIndex",
		"creaseAngle", "solid", "texCoordIndex", "transparency", "color", "set_bind",
		"emissiveColor"
	};
}
