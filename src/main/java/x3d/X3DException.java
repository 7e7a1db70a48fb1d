package x3d;

/**
 * Thrown when a Browser or Node call cannot be carried out, for example a field name
 * that the node does not have.
 */

public class X3DException extends RuntimeException
{
  /**
   * The only constructor takes no arguments, so the exception carries no message or cause.
   */
  public X3DException()
  {
    super();
  }
}
