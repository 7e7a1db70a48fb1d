/**
 * Starts itself on construction and, every 50 ms until interrupted, adds increment to element 3 of
 * the applet's rotation, stores it back and calls rotate.
 */
public class Rotator
    extends Thread
{
  Applet3D3  applet;
  float      increment;
  float[]    rotation;

  Rotator(Applet3D3 a, float inc)
  {
    applet = a;
    increment = inc;
    rotation = applet.getRotation();
    start();
  }

  public void run()
  {
    try {
      while (true) {
	rotation[3] += increment;
	applet.setRotation(rotation);
	applet.rotate();
	sleep(50);
      }
    } catch (InterruptedException e) {}
  }
}
