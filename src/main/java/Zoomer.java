/**
 * Starts itself on construction and, every 50 ms until interrupted, adds increment to element 2 of
 * the applet's translation, stores it back and calls zoomTo.
 */
public class Zoomer
    extends Thread
{
  Applet3D3  applet;
  float      increment;
  float[]    translation;

  Zoomer(Applet3D3 a, float inc)
  {
    applet = a;
    increment = inc;
    translation = applet.getTranslation();
    start();
  }

  public void run()
  {
    try {
      while (true) {
	translation[2] += increment;
	applet.setTranslation(translation);
	applet.zoomTo();
	sleep(50);
      }
    } catch (InterruptedException e) {}
  }
}
