package x3d;

/**
 * A Browser is an object encapsulating the X3D runtime
 */

public interface Browser
{
  /** the X3D profile. */
  public static final String PROPERTY_PROFILE = "Profile";
  
  /** the X3D version. */
  public static final String PROPERTY_VERSION = "Version";
  
  /** the browser name. */
  public static final String PROPERTY_NAME = "Name";
  
  /** the top-most (set) Background node. */
  public static final String PROPERTY_BOUNDBACKGROUND = "BoundBackground";
  
  /** the top-most (set) NavigationInfo node. */
  public static final String PROPERTY_BOUNDNAVIGATIONINFO = "BoundNavigationinfo";
  
  /** the top-most (set) Viewpoint node. */
  public static final String PROPERTY_BOUNDVIEWPOINT = "BoundViewpoint";
  
  /** the headlight state. */
  public static final String PROPERTY_HEADLIGHT = "Headlight";
  
  /**
   * Adds a Java Abstract Windowing Toolkit Event Observer to the browser.<br>
   * If the observer is already connected it will be added only once.
   * All the input events will be delivered to all the connected observers.
   *
   * @param o the observer to add.
   * @exception X3DException if an error occurs.
   */
  public abstract void addAWTObserver(EventObserver o)
    throws X3DException;

  /**
   * Adds an Event Observer to the browser.<br>
   * If the observer is already connected it will be added only once.
   * All the browser events will be delivered to all the connected observers.
   *
   * @param o the observer to add.
   * @exception X3DException if an error occurs.
   */
  public abstract void addBrowserObserver(EventObserver o)
    throws X3DException;

  /**
   * Adds a Event Observer to a browser property.</br>
   * An Observer can be connected to a property only once.
   * If the target property has already the requested observer nothing will happen.</br>
   * Note: Not all the properties can have observers.
   */
  public abstract void addBrowserScriptObserver(String propertyName);

  /**
   * Adds a Event Observer to a property of a specified Node.<br>
   * @see Field
   * @param nodeName a Node name - NOT NULL.
   * @param fieldName a field name - NOT NULL.
   *                  The field name MUST NOT contain the eventIn or eventOut prefix.
   */
  public abstract void addFieldScriptObserver(String nodeName,
                                              String fieldName,
                                              String scriptName);

  /**
   * Adds a new Route between the two specified Fields.<br>
   * @see deleteRoute
   * @exception IllegalArgumentException if the specified field names are invalid.
   */
  public abstract void addRoute(Node fromNode,
                                     String  fromField,
                                     Node   toNode,
                                     String  toField)
    throws IllegalArgumentException;

  /**
   * Begins a Block Update to avoid the generations of events before the EndUpdate
   * is called.
   *
   * @exception X3DException if an error happen.
   */
  public abstract void beginUpdate()
    throws X3DException;

  /**
   * Return an array of top level Nodes given an X3D string.
   *
   * @param x3dString The string with the X3D data.
   * @return an array of Nodes.
   * @exception IllegalArgumentException if X3D file is invalid.
   * @exception X3DException if an error happen.
   */
  public abstract Node[] createX3DFromString(String x3dString)
    throws IllegalArgumentException, X3DException;

  /**
   * Creates the X3D data related to a given URL.<br>
   * Unlike the getWorld and replaceWorld methods, this method
   * does not affect the data of the current world.<br>
   * This method is useful to obtain data related to an external URL.
   *
   * @param url an absolute or relative URL.
   * @param o the observer to use to notify that the X3D data has been loaded.
   * <b>The event id is always URL_LOADED.</b> Additional informations can be
   * retrieved from the data returned by getData (Field[]).
   * @param data a generic object to pass as additional parameter to the observer.
   *
   * @exception IllegalArgumentException if URL is invalid.
   * @exception X3DException if an error happen.
   */
  public abstract void createX3DFromURL(String      url,
                                        EventObserver o,
                                        Object      data)
    throws IllegalArgumentException, X3DException;

  /**
   * Deletes an existing Route between the two specified Fields.<br>
   * @see addRoute
   * @exception IllegalArgumentException if the specified field names are invalid.
   */
  public abstract void deleteRoute(Node fromNode,
                                   String  fromField,
                                   Node   toNode,
                                   String  toField)
    throws IllegalArgumentException;

  /**
   * Ends a Block Update to avoid the generations of events before the EndUpdate
   * is called.
   *
   * @exception X3DException if an error happen.
   */
  public abstract void endUpdate()
    throws X3DException;


  /**
   * Gets the current camera position and orientation.
   * @returns a float array of 7 elements containing 
   *          position[3] and orientation[4].
   *          The position triplet contains the position of the camera 
   *          in world units represented as (x, y, z).
   *          The orientation quad consists of an orthogonal rotation axis 
   *          vector (x, y, z) and rotation value.
   *          The rotation value indicates the rotation around the axis in radians (rad). 
   *          
   * @exception X3DException if an error happen.
   */
  public abstract float[] getCamera()
    throws X3DException;
  
    /**
     * Returns a Node by its name.<br>
     * @param nodeName a node name - NOT NULL.
     * <br><b>Note that name is case sensitive!</b>
     * @return an instance of the specified node or null if nodeName is not valid.
     * @exception X3DException if an error happen.
     */
    public abstract Node getNode(String nodeName)
      throws IllegalArgumentException, X3DException;

  /**
   * Gets the value of the specified field of a Node.<br>
   * @see Field
   * @param nodeName a Node name - NOT NULL.
   * @param fieldName a field name - NOT NULL.
   *                  The field name MUST NOT contain the eventIn or eventOut prefix.
   * @return the value of the field, represented as a
   * Comma Separated String. For arrays, see the SAI specification.
   * @exception IllegalArgumentException if the specified fieldName or nodeName is invalid.
   */
  public abstract String getNodeField(String nodeName,
                                      String fieldName
                                      );
  
  /**
   * Get a browser property.<br>
   * Return null if the property is not found.<br>
   * The following properties are mandatory:
   *
   * <li>_Name_ The browser name</li>
   * <li>_Version_ The browser version</li>
   * <li>_Profile_ The browser profile</li>
   *
   * @return A string representing the property.
   */
  public abstract Object getProperty(String property);
  
  /**
   * Returns the current World represented as a collection
   * of Nodes.<br>
   * To add or modify the current World use addRoute, deleteRoute, replaceWorld
   * or use setXXX methods on the obtained Nodes.<br>
   *
   * @see Node
   * @return an array of Nodes.
   * @exception X3DException if an error happen.
   */
  public abstract Node[] getWorld()
    throws X3DException;

  /**
   * Returns the current World URL.<br>
   * If the world is an empty world (e.g. EAI.createBrowser("");) the URL returned
   * will be an EMPTY string (NOT NULL).<br>
   *
   * @return a string representing the URL.
   * @exception X3DException if an error happen.
   */
  public abstract String getWorldURL()
    throws X3DException;

  /**
   * Loads a URL.<br>
   * @see createX3DFromURL
   * @param url an absolute or relative URL.
   * @exception IllegalArgumentException if URL is invalid.
   * @exception X3DException if an error happen.
   */
  public abstract void loadURL(String url)
    throws IllegalArgumentException, X3DException;
  
  
    /**
     * Create and return a PickInfo object given a mouse position.<br>
     *
     * @param pickType the kind of picking to perform.
     * @param width the mouse width position
     * @param height the mouse height position
     * @see x3d.PickInfo
     * @return PickInfo object describing the picking results or null if an error occurs.
     */
     public abstract PickInfo pick(int pickType,
                                   int width,
                                   int height
                                   )  
       throws IllegalArgumentException;

    
    /**
     * Create and return a PickInfo object given a ray.<br>
     *
     * @param rayOrigin A vector representing the ray origin.
     * @param rayDirection A vector representing the ray direction.
     * The implementation will use the length of the ray direction vector
     * to figure out how far the ray will be cast.
     *
     * @see x3d.PickInfo
     * @return PickInfo object describing the picking results or null if an error occurs.
     */
     public abstract PickInfo pick(int        pickType,
                                   float[] rayOrigin,
                                   float[] rayDirection
                                   )  
       throws IllegalArgumentException;
  
  /**
   * Removes a Java Abstract Windowing Toolkit Event Observer from the browser.<br>
   * If the observer is not connected this call has no effect since the browser is
   * perfectly happy with not sending events if no one is listening.
   *
   * @param o the observer to remove.
   * @exception X3DException if an error happen.
   */
  public abstract void removeAWTObserver(EventObserver o)
    throws X3DException;

  /**
   * Removes a an Event Observer from the browser.<br>
   * If the observer is not connected this call has no effect since the browser is
   * perfectly happy with not sending events if no one is listening.
   *
   * @param o the observer to remove.
   * @exception X3DException if an error happen.
   */
  public abstract void removeBrowserObserver(EventObserver o)
    throws X3DException;

  /**
   * Removes a Event Observer from a browser property.</br>
   * If the observer is not connected this call has no effect since the browser is
   * perfectly happy with not sending events if no one is listening.
   * Note: Not all the properties can have observers.
   */
  public abstract void removeBrowserScriptObserver(String propertyName);

  /**
   * Removes a Event Observer from a property of a specified Node.<br>
   * The observer will be effectively removed only if logically bond to
   * the specified Node field.<br>
   * If the observer is not connected this call has no effect since the browser is
   * perfectly happy with not sending events if no one is listening.
   * @see Field
   * @param nodeName a Node name - NOT NULL.
   * @param fieldName a field name - NOT NULL.
   *                  The field name MUST NOT contain the eventIn or eventOut prefix.
   */
  public abstract void removeFieldScriptObserver(String nodeName,
                                                 String fieldName,
                                                 String scriptName);

  /**
   * Replace the current World represented as a collection
   * of Nodes.<br>
   * Replacing the empty world (e.g. EAI.createBrowser("");) is NOT possible.<br>
   * This method is useful to create new X3D data without creating a new Browser.<br>
   *
   * @see Node
   * @param x3dData an array of new X3D Nodes.
   * @exception IllegalArgumentException if newWorld is invalid.
   * @exception X3DException if an error happen.
   */
  public abstract void replaceWorld(Node[] x3dData)
    throws IllegalArgumentException, X3DException;

  /**
   * Sets the value of the specified field of a Node.<br>
   * @see Field
   * @param nodeName a Node name - NOT NULL.
   * @param fieldName a field name - NOT NULL.
   *                  The field name MUST NOT contain the eventIn or eventOut prefix.
   * @param value a Comma Separated String representing the value to set.
   * For arrays, see the SAI specification.
   * @return returns true if the set operation has been successful.
   * @exception IllegalArgumentException if the specified fieldName or nodeName is invalid.
   */
  public abstract boolean setNodeField(String nodeName,
                                       String fieldName,
                                       String value
                                      );
}
