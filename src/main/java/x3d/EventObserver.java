package x3d;

import java.awt.Event;

/**
 * Defines an Event identifier and object.<br>
 * This identifier will be used to signal an event like X3D object
 * loading error, state change, etc...
 */

public interface EventObserver
{
  /**
   * The event to notify that the plug-in has been initialized.
   */
  public static final int INITIALIZED = 0;

  /**
   * The event to notify that the plug-in is going to shut down.
   */
  public static final int SHUTDOWN = 1;

  /**
   * The event to notify that the URL related to the X3D model has not been loaded.
   */
  public static final int URL_ERROR = 2;

  /**
   * The event to notify that the URL related to the X3D model has been loaded.
   */
  public static final int URL_LOADED = 3;

  /**
   * The event to notify that a field has changed and a Java Script must be executed.
   */
  public static final int FIELD_CHANGED = 4;

  /**
   * The event to notify that an Anchor has been clicked.
   */
  public static final int ANCHOR_CLICKED = 5;

  /**
   * The event to notify that the rendering will start.
   */
  public static final int START_RENDERING = 6;

  /**
   * The event to notify that the rendering has ended.
   */
  public static final int END_RENDERING = 7;

  /**
   * The last event identifier.
   */
  public static final int LAST_IDENTIFIER = 100;

  /**
   * Event via legacy AWT Event.
   */
  public boolean onEvent(Event awtEvent);

  /**
   * Event via new Event Model.
   */
  public boolean onEvent(int eventId, Object eventData, Object observerData);
}
