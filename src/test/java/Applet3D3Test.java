/*
 * Drives Applet3D3 through AppletPage as a browser page would: load() writes two PNGs and a
 * one-tag page into a temporary folder, builds the page and runs init() of the applet named panel,
 * never start(). Each test then reads the applet's package-visible controls and sends AWT events
 * straight to them with dispatchEvent, so no window is shown.
 */
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The control applet's panel, hosted by the example page.
class Applet3D3Test {
	@TempDir
	Path folder;

	private Applet3D3 load(String params) throws Exception {
		// The images sit in the page's own folder, which AppletPage makes the code base; their
		// sizes, 40 by 10 and 20 by 20, let a test tell which image a button got.
		ImageIO.write(new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("left.png").toFile());
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("default.png").toFile());
		File page = folder.resolve("page.html").toFile();
		Files.writeString(page.toPath(), "<applet code=\"Applet3D3.class\" name=\"panel\" width=\"380\" height=\"40\">"
				+ params + "</applet>");
		AppletPage host = new AppletPage(page);
		host.open();
		return (Applet3D3) host.init("panel");
	}

	@Test
	void textPanelFollowsItsParametersAndRotateOnOffSwapsTheControls() throws Exception {
		// The upper-case PARAM NAME="ROTATEOFF" checks that parameter names match in any case.
		Applet3D3 applet = load("<param name=\"rotateOn\" value=\"Spin\"><PARAM NAME=\"ROTATEOFF\" VALUE=\"Hold still\">"
				+ "<param name=\"rotateLeft\" value=\"L\"><param name=\"zoomIn\" value=\"Closer\">"
				+ "<param name=\"fontName\" value=\"serif\"><param name=\"fontStyle\" value=\"Italic\">"
				+ "<param name=\"fontSize\" value=\"15\"><param name=\"bgColor\" value=\"#102030\">");
		assertTrue(applet.noImagePanel.isVisible());
		assertFalse(applet.imagePanel.isVisible());
		assertEquals("L", applet.buttonRotateLeft.getLabel());
		assertEquals(" -> ", applet.buttonRotateRight.getLabel());
		assertEquals("Closer", applet.buttonZoomIn.getLabel());
		assertEquals("Hold still", applet.buttonRotateOnOff.getLabel(), "the longer label sizes the button");
		// The value serif comes back as the family Serif, and Italic as Font.ITALIC.
		assertEquals(new Font("Serif", Font.ITALIC, 15), applet.buttonRotateLeft.getFont());
		assertEquals(new Color(0x102030), applet.getBackground());

		// Each click flips the state: the rotateOn label goes with both arrows enabled, the
		// rotateOff label with both disabled.
		click(applet.buttonRotateOnOff);
		assertEquals("Spin", applet.buttonRotateOnOff.getLabel());
		assertTrue(applet.buttonRotateLeft.isEnabled() && applet.buttonRotateRight.isEnabled());
		click(applet.buttonRotateOnOff);
		assertEquals("Hold still", applet.buttonRotateOnOff.getLabel());
		assertFalse(applet.buttonRotateLeft.isEnabled() || applet.buttonRotateRight.isEnabled());
	}

	@Test
	void imagePanelSizesItsButtonsFromTheirImages() throws Exception {
		Applet3D3 applet = load("<param name=\"isImage\" value=\"TRUE\"><param name=\"rotateLeftURL\" value=\"left.png\">"
				+ "<param name=\"defaultPicURL\" value=\"default.png\"><param name=\"autoRotate\" value=\"false\">");
		assertTrue(applet.imagePanel.isVisible());
		assertFalse(applet.noImagePanel.isVisible());
		assertEquals(new Dimension(40, 10), applet.imageButtonRotateLeft.getPreferredSize());
		assertEquals(new Dimension(20, 20), applet.imageButtonRotateRight.getPreferredSize(), "falls back to the default picture");

		Component onOff = applet.imageButtonRotateOnOff;
		// ImageButton fires its ActionEvent only on a release inside the button after a press
		// while enabled, so both events are sent at a point within it; after this one click both
		// arrows are disabled.
		onOff.dispatchEvent(new MouseEvent(onOff, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
		onOff.dispatchEvent(new MouseEvent(onOff, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
		assertFalse(applet.imageButtonRotateLeft.isEnabled() || applet.imageButtonRotateRight.isEnabled());
	}

	@Test
	void releasingARotateOrZoomButtonBeforeTheSceneIsConnectedIsHarmless() throws Exception {
		Applet3D3 applet = load("<param name=\"autoRotate\" value=\"false\">");
		// The page holds no other applet, so no scene is connected; a press and then a release on
		// each text-panel button must not throw.
		for (Component button : new Component[] {applet.buttonRotateLeft, applet.buttonRotateRight, applet.buttonZoomOut, applet.buttonZoomIn}) {
			button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
			assertDoesNotThrow(() -> button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false)));
		}
	}

	/**
	 * Sends the ActionEvent a java.awt.Button sends when clicked, with its label as the command,
	 * so no mouse is needed.
	 */
	private static void click(java.awt.Button button) {
		button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
	}
}
