/*
 * Implements grouping scene nodes whose behaviour depends on a type index: a transform, a
 * billboard that turns toward the viewer, a clickable link, a url-loaded subtree, a choice switch
 * and a distance-based level picker. The constructor creates only the fields each type reads. Each
 * frame, animateTo derives this node's accumulated matrix and its rotation-only normal matrix from
 * the parent's, picks which children are visible, records enabled directional lights among the
 * children in the browser, and recurses; updateMatrix and computeBillboard supply the local
 * matrix. setActive walks the tree, and on release a link-type node checks for a hovered sensor
 * beneath it and follows its first url. Matrices are 12 floats: a 3×3 block in 0..8 and a
 * translation in 9..11.
 */
package prirafen;

import java.net.URL;

import x3d.EventObserver;
import x3d.Node;

class ContainerNode extends AbstractNode implements X3DNameTable {

    /**
     * Every type gets an empty children array, a zero bounding-box center and a size of -1 per
     * axis. The switch then adds only the fields that type uses, so any other field stays null and
     * must not be read for that type.
     */
    protected ContainerNode(String name, int nodeTypeIndex, prirafen3d browser) {
        super(name, nodeTypeIndex, browser);
        currentMatrix = new float[12];
        currentNormalMatrix = new float[12];
        float[] defaultVector = new float[3],
                negativeOnes = {-1f, -1f, -1f},
                defaultNormal = new float[3];
        defaultNormal[1] = 1f;
        float[] defaultCenter = new float[3],
                defaultOrientation = new float[4];
        // Both orientation defaults are axis (0,0,1) with angle 0, which updateMatrix treats as no
        // scale orientation.
        defaultOrientation[2] = 1f;
        float[] defaultScale = {1f, 1f, 1f},
                defaultRotation = new float[4];
        defaultRotation[2] = 1f;
        float[] defaultTranslation = new float[3];
        childrenField = new FieldValue(this, 1);
        bboxCenterField = new FieldValue(this, 5);
        bboxSizeField = new FieldValue(this, 6);
        childrenField.nodeValues = new AbstractNode[0];
        bboxCenterField.floatValues = defaultVector;
        bboxSizeField.floatValues = negativeOnes;
        switch (nodeTypeIndex) {
            // Transform type: updateMatrix builds the local matrix from these five fields.
            case 1 -> {
                centerField = new FieldValue(this, 8);
                rotationField = new FieldValue(this, 9);
                scaleField = new FieldValue(this, 10);
                scaleOrientationField = new FieldValue(this, 11);
                translationField = new FieldValue(this, 12);
                centerField.floatValues = defaultCenter;
                rotationField.floatValues = defaultOrientation;
                scaleField.floatValues = defaultScale;
                scaleOrientationField.floatValues = defaultRotation;
                translationField.floatValues = defaultTranslation;
            }
            case 11 -> {
                urlField = new FieldValue(this, 4);
                urlField.stringValues = new String[0];
            }
            case 3 -> {
                descriptionField = new FieldValue(this, 2);
                parameterField = new FieldValue(this, 3);
                urlField = new FieldValue(this, 4);
                parameterField.stringValues = new String[0];
                descriptionField.stringValue = "";
                urlField.stringValues = new String[0];
            }
            case 4 -> {
                // Default axis (0,1,0); a zero axis makes computeBillboard cancel the parent's
                // rotation entirely.
                axisOfRotationField = new FieldValue(this, 7);
                axisOfRotationField.floatValues = defaultNormal;
            }
            // whichChoice -1 selects nothing, so animateTo shows savedChildren, the children array
            // present at construction.
            case 17 -> {
                choiceField = new FieldValue(this, 42);
                whichChoiceField = new FieldValue(this, 43);
                whichChoiceField.intValue = -1;
                childrenBuffer = new AbstractNode[1];
                savedChildren = childrenField.nodeValues;
            }
            // animateTo writes the chosen level into the one-slot childrenBuffer and shows that
            // buffer as the children.
            case 12 -> {
                levelField = new FieldValue(this, 25);
                centerField = new FieldValue(this, 8);
                rangeField = new FieldValue(this, 26);
                rangeField.floatValues = new float[0];
                centerField.floatValues = defaultVector;
                childrenBuffer = new AbstractNode[1];
            }
        }
    }

    // Builds a rotation about the node's axis that turns it towards the viewer.
    private void computeBillboard(float[] parentMatrix, float[] parentNormalMatrix) {
        float ax, ay, az, bx, by, bz, by2, bx2, bz2, cx, cy, cz, blen, alen, angle, clen, len, dot,
                ox = 0f,
                oy = 0f,
                oz = -1f;
        ax = axisOfRotationField.floatValues[0];
        ay = axisOfRotationField.floatValues[1];
        az = axisOfRotationField.floatValues[2];
        len = (float) Math.sqrt(
                (ax * parentNormalMatrix[0] + ay * parentNormalMatrix[3] + az * parentNormalMatrix[6]) * (ax * parentNormalMatrix[0] + ay * parentNormalMatrix[3] + az * parentNormalMatrix[6]) +
                        (ax * parentNormalMatrix[1] + ay * parentNormalMatrix[4] + az * parentNormalMatrix[7]) * (ax * parentNormalMatrix[1] + ay * parentNormalMatrix[4] + az * parentNormalMatrix[7]) +
                        (ax * parentNormalMatrix[2] + ay * parentNormalMatrix[5] + az * parentNormalMatrix[8]) * (ax * parentNormalMatrix[2] + ay * parentNormalMatrix[5] + az * parentNormalMatrix[8]));
        // An axis whose component magnitudes sum below 0.001 counts as zero: the result is the
        // inverse of the parent rotation with its translation cleared.
        if (Math.abs(ax) + Math.abs(ay) + Math.abs(az) < 0.001f) {
            browser.invertRigidTransform(parentNormalMatrix, transformMatrix);
            transformMatrix[9] = 0f;
            transformMatrix[10] = 0f;
            transformMatrix[11] = 0f;
        } else {
            // o is the axis carried into the parent's frame and normalised; a is scaled by the
            // same factor.
            len = 1f / len;
            ox = (ax * parentNormalMatrix[0] + ay * parentNormalMatrix[3] + az * parentNormalMatrix[6]) * len;
            oy = (ax * parentNormalMatrix[1] + ay * parentNormalMatrix[4] + az * parentNormalMatrix[7]) * len;
            oz = (ax * parentNormalMatrix[2] + ay * parentNormalMatrix[5] + az * parentNormalMatrix[8]) * len;
            ax *= len;
            ay *= len;
            az *= len;
            // dot equals oz, so b = (0,0,-1) + oz·o is the view direction with its part along o
            // removed.
            dot = -(0f * ox + 0f * oy + -1f * oz);
            bx = 0f + dot * ox;
            by = 0f + dot * oy;
            bz = -1f + dot * oz;
            blen = (float) Math.sqrt(bx * bx + by * by + bz * bz);
            if (blen > 0f) {
                blen = 1f / blen;
                bx *= blen;
                by *= blen;
                bz *= blen;
            }
            // b2 is the negated third row of the parent rotation, where the node's local -z
            // points, normalised.
            bx2 = -parentNormalMatrix[6];
            by2 = -parentNormalMatrix[7];
            bz2 = -parentNormalMatrix[8];
            blen = (float) Math.sqrt(bx2 * bx2 + by2 * by2 + bz2 * bz2);
            if (blen > 0f) {
                blen = 1f / blen;
                bx2 *= blen;
                by2 *= blen;
                bz2 *= blen;
            }
            // The angle between b and b2 is the turn about the axis, and the side of their cross
            // product relative to o picks its sign. Example: axis (0,1,0) under an identity parent
            // gives o=(0,1,0), b=b2=(0,0,-1), dot 1, angle 0 and a zero cross product, so no
            // rotation.
            dot = bx * bx2 + by * by2 + bz * bz2;
            cz = bx * by2 - by * bx2;
            cx = by * bz2 - bz * by2;
            cy = bz * bx2 - bx * bz2;
            clen = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
            angle = (float) Math.acos(dot);
            alen = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
            if (alen > 0f) {
                alen = 1f / alen;
                cx *= alen;
                cy *= alen;
                cz *= alen;
            }
            if (clen > 0f && ox * cx + oy * cy + oz * cz > 0f)
                browser.axisAngleToMatrix(ax, ay, az, -angle, transformMatrix);
            else browser.axisAngleToMatrix(ax, ay, az, angle, transformMatrix);
        }
        // Only this rotation becomes the normal matrix; animateTo then multiplies both matrices by
        // the parent's.
        System.arraycopy(transformMatrix, 0, currentNormalMatrix, 0, 12);
    }

    protected void fieldChanged(FieldValue fieldValue) {
        // The redraw flag is set before propagating, so any change through this path repaints.
        browser.needsRedraw = true;
        fieldValue.propagateChanges();
    }

    protected void loadUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        // Only the url-loading type acts, and only on the first url; baseUrl is kept for every
        // type because setActive resolves links against it.
        if (typeIndex == 11 && urlField.stringValues.length > 0) {
            SceneBuilder sceneBuilder = new SceneBuilder(browser);
            // The parsed root is cast to ContainerNode, so a root of another class throws
            // ClassCastException.
            ContainerNode inlineNode = (ContainerNode) sceneBuilder.parseURL(prirafen3d.relativeTo(baseUrl, urlField.stringValues[0]));
            sceneBuilder.initializeNodes();
            // The loaded scene replaces any existing children as the only child.
            childrenField.nodeValues = new AbstractNode[1];
            childrenField.nodeValues[0] = inlineNode;
            browser.needsRedraw = true;
        }
    }

    /**
     * Depth-first search that steps into nested containers but stays on this instance, so the
     * outer node's description and state are set. Null children are skipped; if several sensors
     * match, the last one found ends up in pendingTarget.
     */
    private void scanActivation(Node[] nodeValues) {
        int n = nodeValues.length;
        for (int i = 0; i < n; ++i) {
            AbstractNode node = (AbstractNode) nodeValues[i];
            if (node != null) {
                if (node instanceof ContainerNode)
                    scanActivation(((ContainerNode) node).childrenField.nodeValues);
                else if (node.typeIndex == 16) {
                    // A type-16 child carries its sensor in its geometry field; it counts only
                    // when it is the browser's hovered node.
                    SensorNode sensor = (SensorNode) ((MediaNode) node).geometryField.nodeValue;
                    if (sensor == browser.hoveredNode) {
                        browser.cursorIndex = 2;
                        browser.hoverText = descriptionField.stringValue;
                        activated = true;
                        pendingTarget = sensor;
                    }
                }
            }
        }
    }

    protected void animateTo(float[] parentMatrix, float[] parentNormalMatrix, boolean isActive) {
        int i, savedLightCount, n;
        float distance;
        // When inactive the switch is skipped and the matrices from the last active pass are
        // reused.
        if (isActive)
            switch (super.typeIndex) {
                case 1:
                    // updateMatrix leaves the rotation-only part in currentNormalMatrix, which is
                    // then combined with the parent's normal matrix.
                    updateMatrix();
                    browser.multiplyMatrix(transformMatrix, parentMatrix, currentMatrix);
                    browser.multiplyMatrix(currentNormalMatrix, parentNormalMatrix, currentNormalMatrix);
                    break;
                case 17:
                    System.arraycopy(parentMatrix, 0, currentMatrix, 0, 12);
                    System.arraycopy(parentNormalMatrix, 0, currentNormalMatrix, 0, 12);
                    i = whichChoiceField.intValue;
                    // An out-of-range whichChoice, including the default -1, restores
                    // savedChildren; otherwise the chosen node is shown alone through
                    // childrenBuffer.
                    if (i < 0 || i >= choiceField.nodeValues.length)
                        childrenField.nodeValues = savedChildren;
                    else {
                        childrenBuffer[0] = (AbstractNode) choiceField.nodeValues[i];
                        childrenField.nodeValues = childrenBuffer;
                    }
                    break;
                case 4:
                    computeBillboard(parentMatrix, parentNormalMatrix);
                    browser.multiplyMatrix(transformMatrix, parentMatrix, currentMatrix);
                    browser.multiplyMatrix(currentNormalMatrix, parentNormalMatrix, currentNormalMatrix);
                    break;
                case 2:
                case 3:
                case 11:
                    System.arraycopy(parentMatrix, 0, currentMatrix, 0, 12);
                    System.arraycopy(parentNormalMatrix, 0, currentNormalMatrix, 0, 12);
                    break;
                case 12:
                    System.arraycopy(parentMatrix, 0, currentMatrix, 0, 12);
                    System.arraycopy(parentNormalMatrix, 0, currentNormalMatrix, 0, 12);
                    // Distance uses the translation of browser.transformMatrix, which the parent
                    // set to its own accumulated matrix before calling, plus the untransformed
                    // center.
                    distance = (float) Math.sqrt(
                            (browser.transformMatrix[9] + centerField.floatValues[0]) * (browser.transformMatrix[9] + centerField.floatValues[0]) +
                                    (browser.transformMatrix[10] + centerField.floatValues[1]) * (browser.transformMatrix[10] + centerField.floatValues[1]) +
                                    (browser.transformMatrix[11] + centerField.floatValues[2]) * (browser.transformMatrix[11] + centerField.floatValues[2]));
                    n = rangeField.floatValues.length;
                    // r1 stays 0, so the first range bound above the distance picks the level.
                    // Example: ranges {10,20}, three levels, distance 15 gives level 1; distance
                    // 25 leaves the loop with i=2 and picks level min(2,2)=2.
                    float r1 = 0f, r2 = 0f;
                    for (i = 0; i < n; ++i) {
                        r2 = rangeField.floatValues[i];
                        if (distance >= r1 && distance < r2) {
                            childrenBuffer[0] = (AbstractNode) levelField.nodeValues[i];
                            break;
                        }
                    }
                    // Past the last bound, or with no ranges at all (r2 stays 0), the level at
                    // index n is used, clamped to the last level.
                    if (i == n && distance >= r2)
                        childrenBuffer[0] = (AbstractNode) levelField.nodeValues[Math.min(n, levelField.nodeValues.length - 1)];
                    childrenField.nodeValues = childrenBuffer;
                    break;
            }
        // Set before the box test so the test and the children see this node's matrix.
        browser.transformMatrix = currentMatrix;
        // Lights are gathered and children visited only when isBoxCulled returns true.
        if (browser.isBoxCulled(bboxCenterField.floatValues, bboxSizeField.floatValues)) {
            n = childrenField.nodeValues.length;
            MediaNode light;
            float x, y, z, len;
            for (int k = 0; k < n; ++k)
                if (((AbstractNode) childrenField.nodeValues[k]).typeIndex == 9) {
                    light = ((MediaNode) childrenField.nodeValues[k]);
                    if (light.onField.boolValue) {
                        x = light.directionField.floatValues[0];
                        y = light.directionField.floatValues[1];
                        z = light.directionField.floatValues[2];
                        len = (float) Math.sqrt(x * x + y * y + z * z);
                        if (len != 0f) {
                            len = 1f / len;
                            x *= len;
                            y *= len;
                            z *= len;
                        }
                        float tx = (x * currentNormalMatrix[0] + y * currentNormalMatrix[3] + z * currentNormalMatrix[6]);
                        float ty = (x * currentNormalMatrix[1] + y * currentNormalMatrix[4] + z * currentNormalMatrix[7]);
                        float tz = (x * currentNormalMatrix[2] + y * currentNormalMatrix[5] + z * currentNormalMatrix[8]);
                        Bounds bounds = browser.lights[browser.lightCount++];
                        bounds.minY = tx;
                        bounds.maxX = ty;
                        bounds.maxY = tz;
                        bounds.minX = light.intensityField.floatValue;
                    }
                }
            // Resetting the count and both browser matrices before each child stops lights and
            // matrices set inside one child's subtree from reaching its siblings, while lights
            // from this level reach all of them. Children must be non-null here.
            savedLightCount = browser.lightCount;
            for (i = 0; i < n; i++) {
                browser.transformMatrix = currentMatrix;
                browser.rotationMatrix = currentNormalMatrix;
                browser.lightCount = savedLightCount;
                ((AbstractNode) childrenField.nodeValues[i]).animateTo(currentMatrix, currentNormalMatrix, isActive);
            }
        }
    }

    protected void setActive(boolean value) {
        // On release of a link-type node the hovered-sensor search runs; the action fires only if
        // a sensor was found and browser.clickPrevious is set.
        if (!value && typeIndex == 3) {
            activated = false;
            scanActivation(childrenField.nodeValues);
            if (activated && browser.clickPrevious) {
                String s, text;
                // Observers learn of the click, with the matched sensor, before any url handling.
                browser.notifyObservers(EventObserver.ANCHOR_CLICKED, pendingTarget, null);
                // Only the first url is used. Its tests compare against mapChars results, and the
                // target given to showDocument starts as one such value, replaced by the text from
                // index 7 of a matching parameter entry.
                if (urlField.stringValues.length > 0)
                    if ((text = urlField.stringValues[0]) != null) {
                        if (!text.startsWith("")) {
                            s = mapChars("");
                            for (int i = 0; i < parameterField.stringValues.length; ++i)
                                if (parameterField.stringValues[i].startsWith(mapChars("")))
                                    s = parameterField.stringValues[i].substring(7);
                            // Depending on the url it is loaded in the background from index 11,
                            // loaded after baseUrl when the target check also matches, or resolved
                            // against baseUrl and shown through the applet context, with any
                            // failure ignored.
                            if (text.startsWith(mapChars("")))
                                browser.loadInBackground(text.substring(11));
                            else if (text.indexOf(mapChars("")) != -1) {
                                if (s.equals(mapChars("")))
                                    browser.loadURL(baseUrl + text);
                            } else {
                                text = prirafen3d.relativeTo(baseUrl, text);
                                try {
                                    URL url = browser.resolveUrl(text);
                                    browser.getAppletContext().showDocument(url, s);
                                } catch (Exception ignored) {
                                }
                            }
                        } else {
                            // The url without its first character names a node to bind; a failed
                            // lookup or bind is ignored.
                            s = text.substring(1);
                            try {
                                browser.bindNode(browser.getNode(s));
                            } catch (Exception ignored) {
                            }
                        }
                    }
            }
        }
        // Every call, active or not, passes the value to all children, so release reaches link
        // nodes nested anywhere below.
        int n = childrenField.nodeValues.length;
        for (int j = 0; j < n; j++) ((AbstractNode) childrenField.nodeValues[j]).setActive(value);
    }

    /**
     * Only the transform type builds a full matrix; types 2, 3 and 4 reset to identity and the
     * others leave transformMatrix unchanged.
     */
    protected void updateMatrix() {
        float x, y, z, cx, cy, cz, rx, ry, rz, rt, sx, sy, sz, ax, ay, az, at;
        float[] m, u;
        switch (super.typeIndex) {
            case 1:
                x = translationField.floatValues[0];
                y = translationField.floatValues[1];
                z = translationField.floatValues[2];
                cx = centerField.floatValues[0];
                cy = centerField.floatValues[1];
                cz = centerField.floatValues[2];
                rx = rotationField.floatValues[0];
                ry = rotationField.floatValues[1];
                rz = rotationField.floatValues[2];
                rt = rotationField.floatValues[3];
                sx = scaleField.floatValues[0];
                sy = scaleField.floatValues[1];
                sz = scaleField.floatValues[2];
                ax = scaleOrientationField.floatValues[0];
                ay = scaleOrientationField.floatValues[1];
                az = scaleOrientationField.floatValues[2];
                at = scaleOrientationField.floatValues[3];
                m = transformMatrix;
                prirafen3d.setIdentityMatrix(m);
                // browser.projectedMatrix is borrowed as scratch for the scale orientation, so its
                // earlier contents are overwritten.
                u = browser.projectedMatrix;
                // Translation starts as translation plus center; the center is taken back out
                // after scaling.
                m[9] = x + cx;
                m[10] = y + cy;
                m[11] = z + cz;
                browser.axisAngleToMatrix(rx, ry, rz, rt, m);
                // The normal matrix takes the rotation before scaling, so normals are not scaled.
                System.arraycopy(m, 0, currentNormalMatrix, 0, 12);
                // With a non-default scale orientation U the block becomes inverse(U)·S·U·R in
                // row-vector order, scaling along the rotated axes.
                if (ax != 0f || ay != 0f || az != 1f || at != 0f) {
                    browser.axisAngleToMatrix(ax, ay, az, at, u);
                    u[9] = 0f;
                    u[10] = 0f;
                    u[11] = 0f;
                    browser.multiplyMatrix(u, m, m);
                }
                m[0] *= sx;
                m[1] *= sx;
                m[2] *= sx;
                m[3] *= sy;
                m[4] *= sy;
                m[5] *= sy;
                m[6] *= sz;
                m[7] *= sz;
                m[8] *= sz;
                if (ax != 0f || ay != 0f || az != 1f || at != 0f) {
                    browser.invertRigidTransform(u, u);
                    browser.multiplyMatrix(u, m, m);
                }
                // Subtracting center times the 3×3 block keeps the center fixed. Example: center
                // (1,0,0), scale (2,1,1), identity rotation: translation becomes (1,0,0)−(2,0,0) =
                // (−1,0,0), so (1,0,0) maps to itself and (2,0,0) to (3,0,0).
                m[9] -= cx * m[0] + cy * m[3] + cz * m[6];
                m[10] -= cx * m[1] + cy * m[4] + cz * m[7];
                m[11] -= cx * m[2] + cy * m[5] + cz * m[8];
                break;
            case 2:
            case 3:
            case 4:
                prirafen3d.setIdentityMatrix(transformMatrix);
                break;
        }
    }

    // Subtracts the key characters from the text, wrapping results that fall to zero or below.
    private static String mapChars(String text) {
        char[] targetChars = text.toCharArray();
        char[] keyChars = "".toCharArray();
        int i, n, n0, k;
        n = targetChars.length;
        n0 = keyChars.length;
        for (i = 0; i < n; ++i) {
            k = i % n0;
            int d = targetChars[i] - keyChars[k];
            // For example, a difference of −5 becomes 122.
            if (d <= 0)
                d += 127;
            targetChars[i] = (char) d;
        }
        return new String(targetChars);
    }

    protected FieldValue axisOfRotationField;
    protected FieldValue scaleOrientationField;
    protected FieldValue childrenField;
    protected FieldValue scaleField;
    protected FieldValue bboxSizeField;
    protected FieldValue rangeField;
    protected FieldValue levelField;
    protected FieldValue descriptionField;
    protected FieldValue centerField;
    protected FieldValue parameterField;
    protected FieldValue urlField;
    protected FieldValue translationField;
    protected FieldValue rotationField;
    protected FieldValue bboxCenterField;
    protected FieldValue choiceField;
    protected FieldValue whichChoiceField;
    /**
     * Accumulated rotation-only matrix, passed to children as their parent normal matrix.
     */
    protected float[] currentNormalMatrix;
    /**
     * Accumulated matrix, passed to children and set as browser.transformMatrix.
     */
    protected float[] currentMatrix;
    /**
     * Local matrix from updateMatrix or computeBillboard, before the parent's is applied.
     */
    protected float[] transformMatrix = new float[12];
    /**
     * Set by scanActivation when a hovered sensor is found under this node.
     */
    private boolean activated;
    private String baseUrl;
    /**
     * Children array restored when whichChoice is out of range.
     */
    private Node[] savedChildren;
    /**
     * One-slot array shown as the children for the choice and level types.
     */
    private AbstractNode[] childrenBuffer;
    private Object pendingTarget;
}
