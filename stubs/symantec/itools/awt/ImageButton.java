// Stand-in for the visual builder's ImageButton, which no registry serves: a button that
// shows one image, with a bevel around it, greyed while disabled. Press and release reach
// the mouse listeners with the button as source; a completed click while enabled sends
// an ActionEvent to the action listeners.
package symantec.itools.awt;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.net.URL;

public class ImageButton extends Canvas
{
    private Image image;
    private int bevelHeight = 2;
    private boolean showFocus = true;
    private boolean pressed;
    private ActionListener actionListener;

    public ImageButton()
    {
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public void setImageURL(URL url)
    {
        Image loaded = Toolkit.getDefaultToolkit().getImage(url);
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(loaded, 0);
        try
        {
            tracker.waitForAll();
        } catch (InterruptedException e) { }
        if (tracker.isErrorAny() || loaded.getWidth(this) <= 0)
        {
            System.out.println("ImageButton: cannot load image " + url);
            return;
        }
        image = loaded;
        setSize(getPreferredSize());
        repaint();
    }

    public void setBevelHeight(int height) throws PropertyVetoException
    {
        bevelHeight = height;
        repaint();
    }

    public void setShowFocus(boolean show) throws PropertyVetoException
    {
        showFocus = show;
    }

    public Dimension getPreferredSize()
    {
        if (image == null)
            return new Dimension(8 + 2 * bevelHeight, 8 + 2 * bevelHeight);
        return new Dimension(image.getWidth(this) + 2 * bevelHeight,
                             image.getHeight(this) + 2 * bevelHeight);
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        repaint();
    }

    public void paint(Graphics g)
    {
        Dimension size = getSize();
        int offset = pressed ? 1 : 0;
        if (image != null)
            g.drawImage(image, bevelHeight + offset, bevelHeight + offset, this);
        g.setColor(Color.lightGray);
        for (int i = 0; i < bevelHeight; i++)
            g.draw3DRect(i, i, size.width - 1 - 2 * i, size.height - 1 - 2 * i, !pressed);
        if (!isEnabled())
        {
            g.setColor(new Color(192, 192, 192, 160));
            g.fillRect(0, 0, size.width, size.height);
        }
        if (showFocus && hasFocus())
        {
            g.setColor(Color.black);
            g.drawRect(bevelHeight, bevelHeight, size.width - 1 - 2 * bevelHeight,
                       size.height - 1 - 2 * bevelHeight);
        }
    }

    public synchronized void addActionListener(ActionListener listener)
    {
        actionListener = AWTEventMulticaster.add(actionListener, listener);
    }

    protected void processMouseEvent(MouseEvent event)
    {
        switch (event.getID())
        {
        case MouseEvent.MOUSE_PRESSED:
            pressed = isEnabled();
            repaint();
            break;
        case MouseEvent.MOUSE_RELEASED:
            boolean clicked = pressed && isEnabled() && contains(event.getPoint());
            pressed = false;
            repaint();
            if (clicked && actionListener != null)
                actionListener.actionPerformed(new ActionEvent(this,
                    ActionEvent.ACTION_PERFORMED, ""));
            break;
        }
        super.processMouseEvent(event);
    }
}
