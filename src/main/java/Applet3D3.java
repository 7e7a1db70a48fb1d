/*
 * Provides a control bar for an X3D scene that another applet on the same page displays. init()
 * reads page parameters for the model, node names, labels, images, font, colour and step sizes,
 * then builds two alternative button panels and shows the one that isImage selects. start()
 * launches a thread whose run() loop polls until it finds the browser applet, then looks up the
 * transform, inline and time nodes and loads the model into the inline node. Pressing a rotate or
 * zoom arrow starts a Rotator or Zoomer with a signed step, and releasing it stops that worker.
 * The on/off button flips isRotate, which switches the time node and the manual rotate arrows in
 * opposite directions.
 */
import com.symantec.itools.awt.GridBagConstraintsD;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.net.MalformedURLException;
import java.net.URL;

import symantec.itools.awt.ImageButton;

import x3d.Browser;
import x3d.Node;

/**
 * Implements Runnable so that start() can hand this applet to mainThread, whose run() does the
 * slow polling for the browser and nodes outside the applet's own start call.
 */
public class Applet3D3
    extends Applet
    implements Runnable
{

    private String version = "Applet3D3 version 1.5";

    /**
     * Non-null while the polling loop should continue; run() exits on the pass after stop() or
     * destroy() sets it to null.
     */
    protected Thread        mainThread;
    /**
     * Written only from connectNodes()'s result, so while it is false every pass of run() retries
     * the node lookup and the model load.
     */
    protected boolean       initialized;


    /**
     * Stays null until connectX3d() finds the page applet named browserName and casts it to
     * Browser.
     */
    protected Browser                   browser;
    /**
     * Holds x, y, z for the transform node's translation field; index 2 is the zoom axis that
     * zoomTo() compares with 5.0 and that Zoom full resets to 0. Each zoom press replaces this
     * array with the values currently in the scene.
     */
    private float[]                     translation = new float[3];
    /**
     * Axis-angle value for the transform node's rotation field: axis (0, 1, 0), the Y axis, with
     * angle 0. A rotate press replaces it with the scene's current four values.
     */
    private float[]                     rotation = {0.0F,1.0F,0.0F,0.0F};
    /**
     * True means the time node is enabled and the manual rotate arrows are disabled. It defaults
     * to true when the autoRotate parameter is absent.
     */
    boolean                             isRotate;
    /**
     * A press stops any still-alive worker before it replaces this with a new one, so at most one
     * rotation worker runs from these handlers.
     */
    private Rotator                     rotator;
    /**
     * A press stops any still-alive worker before it replaces this with a new one, so at most one
     * zoom worker runs from these handlers.
     */
    private Zoomer                      zoomer;

    String                              modelName;
    String                              browserName;
    String                              transformNodeName;
    String                              AddInlineNodeName;
    String                              timeNodeName;
    String                              autoRotate;

    String                              sRotateInc;
    /**
     * The step handed to Rotator; the left arrow passes it negated and the right arrow passes it
     * as is.
     */
    private float                       rotateInc;
    /**
     * Fallback used when the rotateInc parameter is missing or does not parse as a float.
     */
    private float                       ROTATEINC = 0.05F;
    String                              sZoomInc;
    /**
     * The step handed to Zoomer; zoom out passes it negated and zoom in passes it as is.
     */
    private float                       zoomInc;
    private float                       ZOOMINC = 0.5F;

    String                              sIsImage;
    /**
     * Chooses imagePanel (true) or noImagePanel (false). It also decides whether setRotateButtons
     * swaps the on/off label, which only the plain Button has.
     */
    private boolean                     isImage = false;

    String                              bgColor;

    String                              sFontName;
    private String                      fontName;
    /**
     * Fallback font when fontName is absent or does not match one of the five names that
     * getFontProperties() recognises.
     */
    private String                      FONTNAME = new
                                                    String("Monospaced");
    String                              sFontStyle;
    private int                         fontStyle;
    private int                         FONTSTYLE = Font.PLAIN;
    String                              sFontSize;
    private int                         fontSize;
    private int                         FONTSIZE = 12;

    String                              sRotateOn;
    private String                      ROTATEON = "Rotate";
    String                              sRotateOff;
    private String                      ROTATEOFF = "Stop";
    String                              sRotateLeft;
    private String                      ROTATELEFT = " <- ";
    String                              sRotateRight;
    private String                      ROTATERIGHT = " -> ";
    String                              sZoomFull;
    private String                      ZOOMFULL = "Zoom full";
    String                              sZoomOut;
    private String                      ZOOMOUT = "  -  ";
    String                              sZoomIn;
    private String                      ZOOMIN = "  +  ";

    String                              sRotateOnOffURL;
    String                              sRotateLeftURL;
    String                              sRotateRightURL;
    String                              sZoomFullURL;
    String                              sZoomOutURL;
    String                              sZoomInURL;
    String                              sDefaultPicURL;
    /**
     * Path appended to the code base when no defaultPicURL parameter is given. It is also the
     * per-button fallback when a button's own image URL is malformed.
     */
    String                              DEFAULTPICURL = "default.jpg";

    /**
     * Found by name in connectNodes(); until then it is null, so handlers that touch it throw, and
     * most of them swallow the exception.
     */
    Node                                transformNode;
    Node                                addInlineNode;
    Node                                timeNode;

    /**
     * Image-button variant of the control bar: a rotate group, a spacer and a zoom group in a
     * centred row.
     */
    Panel imagePanel;
    Panel panelRotate1;
    ImageButton imageButtonRotateLeft;
    ImageButton imageButtonRotateOnOff;
    ImageButton imageButtonRotateRight;
    Panel panelSpacer1;
    Panel panelZoom1;
    ImageButton imageButtonZoomOut;
    ImageButton imageButtonZoomFull;
    ImageButton imageButtonZoomIn;


    /**
     * Plain-Button variant of the same bar, laid out with a GridBagLayout; init() makes it visible
     * only when isImage is false.
     */
    Panel noImagePanel;
    Panel panelRotate;
    Button buttonRotateLeft;
    Button buttonRotateOnOff;
    Button buttonRotateRight;
    Panel panelSpacer;
    Panel panelZoom;
    Button buttonZoomOut;
    Button buttonZoomFull;
    Button buttonZoomIn;

    /**
     * Only creates the components. Layout, labels and listeners are set in init(), after the
     * parameters they depend on have been read.
     */
    public Applet3D3()
    {

        imagePanel = new Panel();
        panelRotate1 = new Panel();
        imageButtonRotateLeft = new ImageButton();
        imageButtonRotateOnOff = new ImageButton();
        imageButtonRotateRight = new ImageButton();
        panelSpacer1 = new Panel();
        panelZoom1 = new Panel();
        imageButtonZoomOut = new ImageButton();
        imageButtonZoomFull = new ImageButton();
        imageButtonZoomIn = new ImageButton();
        noImagePanel = new Panel();
        panelRotate = new Panel();
        buttonRotateLeft = new Button();
        buttonRotateOnOff = new Button();
        buttonRotateRight = new Button();
        panelSpacer = new Panel();
        panelZoom = new Panel();
        buttonZoomOut = new Button();
        buttonZoomFull = new Button();
        buttonZoomIn = new Button();
    }

    /**
     * Expects a value such as "#FF8000": substring(1) drops the leading character and the rest is
     * parsed as hex, giving 0xFF8000, that is red 255, green 128, blue 0. Any failure, including
     * an empty value or a non-hex digit, is swallowed and leaves the inherited background.
     */
    private void  getBgColor()
    {
        bgColor = getParameter("bgColor");
        if (bgColor != null)
        {
            try
            {
                setBackground(new
                    Color(Integer.valueOf(bgColor.substring(1),16).intValue()));
            } catch (Exception e) { }
        }
    }

    /**
     * Every button image falls back to sDefaultPicURL, which itself falls back to DEFAULTPICURL.
     * All of these values are later appended to the code base, so they must be paths relative to
     * the applet's directory.
     */
    private  void getPicURLs()
    {
        sDefaultPicURL = getParameter("defaultPicURL");
        if (sDefaultPicURL == null)
            sDefaultPicURL = DEFAULTPICURL;
        sRotateOnOffURL = getParameter("rotateOnOffURL");
        if (sRotateOnOffURL == null)
            sRotateOnOffURL = sDefaultPicURL;
        sRotateLeftURL = getParameter("rotateLeftURL");
        if (sRotateLeftURL == null)
            sRotateLeftURL = sDefaultPicURL;
        sRotateRightURL = getParameter("rotateRightURL");
        if (sRotateRightURL == null)
            sRotateRightURL = sDefaultPicURL;
        sZoomFullURL = getParameter("zoomFullURL");
        if (sZoomFullURL == null)
            sZoomFullURL = sDefaultPicURL;
        sZoomOutURL = getParameter("zoomOutURL");
        if (sZoomOutURL == null)
            sZoomOutURL = sDefaultPicURL;
        sZoomInURL = getParameter("zoomInURL");
        if (sZoomInURL == null)
            sZoomInURL = sDefaultPicURL;
    }

    /**
     * Fills each label from its parameter or from the matching upper-case default. init() and
     * setRotateButtons() read the results.
     */
    private  void getButtonNames()
    {
        sRotateOn = getParameter("rotateOn");
        if (sRotateOn == null)
            sRotateOn = ROTATEON;
        sRotateOff = getParameter("rotateOff");
        if (sRotateOff == null)
            sRotateOff = ROTATEOFF;
        sRotateLeft = getParameter("rotateLeft");
        if (sRotateLeft == null)
            sRotateLeft = ROTATELEFT;
        sRotateRight = getParameter("rotateRight");
        if (sRotateRight == null)
            sRotateRight = ROTATERIGHT;
        sZoomFull = getParameter("zoomFull");
        if (sZoomFull == null)
            sZoomFull = ZOOMFULL;
        sZoomOut = getParameter("zoomOut");
        if (sZoomOut == null)
            sZoomOut = ZOOMOUT;
        sZoomIn = getParameter("zoomIn");
        if (sZoomIn == null)
            sZoomIn = ZOOMIN;
    }

    /**
     * Size parsing falls back to 12 on a missing or non-integer value. Style and name are matched
     * case-insensitively, so "sansserif" becomes "SansSerif" and "bold" becomes Font.BOLD. Any
     * unmatched value falls back to PLAIN or Monospaced.
     */
    private  void getFontProperties()
    {
        sFontSize = getParameter("fontSize");
        if (sFontSize != null)
            try
            {
                fontSize = Integer.parseInt(sFontSize);
            } catch (Exception e) {fontSize = FONTSIZE;}
        else
           fontSize = FONTSIZE;

        sFontStyle = getParameter("fontStyle");
        if (sFontStyle != null)
            try
            {
                if (sFontStyle.toUpperCase().equals("BOLD"))
                   fontStyle = Font.BOLD;
                else if (sFontStyle.toUpperCase().equals("ITALIC"))
                        fontStyle = Font.ITALIC;
                else
                    if (sFontStyle.toUpperCase().equals("PLAIN"))
                        fontStyle = Font.PLAIN;
                    else
                        fontStyle = FONTSTYLE;
            } catch (Exception e)
            {
                fontStyle = FONTSTYLE;
            }
        else
           fontStyle = FONTSTYLE;

        sFontName = getParameter("fontName");
        if (sFontName != null)
            try
            {
                if (sFontName.toUpperCase().equals("DIALOG"))
                   fontName = new String("Dialog");
                else if (sFontName.toUpperCase().equals("DIALOGINPUT"))
                        fontName = new String("DialogInput");
                else
                    if (sFontName.toUpperCase().equals("MONOSPACED"))
                        fontName = new String("Monospaced");
                    else
                        if (sFontName.toUpperCase().equals("SANSSERIF"))
                            fontName =  new String("SansSerif");
                        else
                            if (sFontName.toUpperCase().equals("SERIF"))
                                fontName = new String("Serif");
                else
                    fontName = FONTNAME;
            } catch (Exception e)
            {
                fontName = FONTNAME;
            }
        else
           fontName = FONTNAME;
    }

    /**
     * Sets the model file and the names of the browser applet and the three scene nodes, each with
     * a fixed default except the model. autoRotate turns rotation off only for a present value
     * other than "true" in any letter case; an absent value leaves it on.
     */
    private  void get3D()
    {
        modelName = getParameter("model");

        browserName = getParameter("browser");
        if (browserName == null) browserName = new String("browser");

        transformNodeName = getParameter("transformNode");
        if (transformNodeName == null) transformNodeName = new String("T");
        AddInlineNodeName = getParameter("AddInlineNode");
        if (AddInlineNodeName == null)
            AddInlineNodeName = new String("AddInlineNode");
        timeNodeName = getParameter("timeNode");
        if (timeNodeName == null)
            timeNodeName = new String("Time");

        autoRotate = getParameter("autoRotate");
        if (autoRotate == null)
            isRotate = true;
        else
            if (autoRotate.toLowerCase().equals("true"))
                isRotate = true;
            else
                isRotate = false;
    }

    /**
     * Must complete before the rest of init(), which reads fontName, the label strings and the
     * image paths that these calls set.
     */
    private  void getParameters()
    {
        get3D();
        getBgColor();
        getPicURLs();
        getButtonNames();
        getFontProperties();
    }

    /**
     * Runs once before start(): it reads parameters, fills both panels, makes one visible and
     * wires the listeners. It does not touch the browser, which may not be loaded yet.
     */
    public void init()
    {
        getParameters();

         try
         {
            // Only the value "true" in any letter case selects the image buttons; absent or any
            // other text selects the plain buttons.
            sIsImage = getParameter("isImage");
            if (sIsImage == null)
                isImage = false;
            else
                if (sIsImage.toLowerCase().equals("true"))
                    isImage = true;
                else
                    isImage = false;
         } catch (Exception e) { }


        sRotateInc = getParameter("rotateInc");
        if (sRotateInc == null)
            rotateInc = ROTATEINC;
        else
            try
            {
                // A value such as "0.1" parses to 0.1F, while "abc" throws NumberFormatException
                // and falls back to ROTATEINC.
                rotateInc = Float.valueOf(sRotateInc);
            } catch (Exception e) { rotateInc = ROTATEINC; }

        sZoomInc = getParameter("zoomInc");
        if (sZoomInc == null)
            zoomInc = ZOOMINC;
        else
            try
            {
                zoomInc = Float.valueOf(sZoomInc);
            } catch (Exception e) { zoomInc = ZOOMINC; }

        // Leaves node connection pending so that run() calls connectNodes() on its first pass
        // after the browser is found.
        initialized = false;

        // Set on the applet container so that the child Buttons, which set no font of their own,
        // take this font.
        setFont(new Font(fontName, fontStyle, fontSize));

         // Loads the six button images. Each button is tried first with its own path, then with
         // the default picture if its URL is malformed; other exceptions are ignored. Its
         // preferred size is recorded in the finally block either way.
         if (isImage)
         {
           Dimension minSize = new Dimension(0, 0);
           Dimension[] d = new Dimension[6];
         try
          {
            // The URL is plain string concatenation of the code base and the relative path, so a
            // leading slash or a missing separator in the parameter goes straight into the URL
            // text.
            imageButtonRotateLeft.setImageURL(new URL(new StringBuffer(getCodeBase().toString()).append(sRotateLeftURL).toString()));
          } catch (MalformedURLException e)
          {
            System.out.println(new StringBuffer(String.valueOf(e)).append("\n -- Error loading image ").append(sRotateLeftURL).toString());
            try
            {
              imageButtonRotateLeft.setImageURL(new URL(new StringBuffer(getCodeBase().toString()).append(sDefaultPicURL).toString()));
            } catch (MalformedURLException ex)
            {
              System.out.println(new StringBuffer(String.valueOf(ex)).append("\n -- Error loading default image ").append(sDefaultPicURL).toString());
            } catch (Exception ex) { }
          } catch (Exception e) { } finally {
          d[0] = imageButtonRotateLeft.getPreferredSize();
          }
          try
          {
            imageButtonRotateOnOff.setImageURL(new URL(new StringBuffer(getCodeBase().toString()).append(sRotateOnOffURL).toString()));
          } catch (MalformedURLException e)
          {
            System.out.println(new StringBuffer(String.valueOf(e)).append("\n -- Error loading image ").append(sRotateOnOffURL).toString());
            try
            {
              imageButtonRotateOnOff.setImageURL(new URL(new StringBuffer(getCodeBase().toString()).append(sDefaultPicURL).toString()));
            } catch (MalformedURLException ex)
            {
              System.out.println(new StringBuffer(String.valueOf(ex)).append("\n -- Error loading default image ").append(sDefaultPicURL).toString());
            } catch (Exception ex) { }
          } catch (Exception e) { } finally {
          d[1] = imageButtonRotateOnOff.getPreferredSize();
          }
          try
          {
            imageButtonRotateRight.setImageURL(new URL(new StringBuffer(getCodeBase().toString()).append(sRotateRightURL).toString()));
          } catch (MalformedURLException e)
          {
            System.out.println(new StringBuffer(String.valueOf(e)).append("\n -- Error loading image ").append(sRotateRightURL).toString());
            try
            {
              imageButtonRotateRight.setImageURL(new URL(new StringBuffer(getCodeBase().toString()).append(sDefaultPicURL).toString()));
            } catch (MalformedURLException ex)
            {
              System.out.println(new StringBuffer(String.valueOf(ex)).append("\n -- Error loading default image ").append(sDefaultPicURL).toString());
            } catch (Exception ex) {}
          } catch (Exception e) { } finally {
          d[2] = imageButtonRotateRight.getPreferredSize();
          }
          try
          {
            imageButtonZoomOut.setImageURL(new URL(new StringBuffer(getCodeBase().toString()).append(sZoomOutURL).toString()));
          } catch (MalformedURLException e)
          {
            System.out.println(new StringBuffer(String.valueOf(e)).append("\n -- Error loading image ").append(sZoomOutURL).toString());
            try
            {
              imageButtonZoomOut.setImageURL(new URL(new StringBuffer(getCodeBase().toString()).append(sDefaultPicURL).toString()));
            } catch (MalformedURLException ex)
            {
              System.out.println(new StringBuffer(String.valueOf(ex)).append("\n -- Error loading default image ").append(sDefaultPicURL).toString());
            } catch (Exception ex) {}
          } catch (Exception e) { } finally {
          d[3] = imageButtonZoomOut.getPreferredSize();
          }
          try
          {
            imageButtonZoomFull.setImageURL(new URL(new StringBuffer(getCodeBase().toString()).append(sZoomFullURL).toString()));
          } catch (MalformedURLException e)
          {
            System.out.println(new StringBuffer(String.valueOf(e)).append("\n -- Error loading image ").append(sZoomFullURL).toString());
            try
            {
              imageButtonZoomFull.setImageURL(new URL(new StringBuffer(getCodeBase().toString()).append(sDefaultPicURL).toString()));
            } catch (MalformedURLException ex)
            {
              System.out.println(new StringBuffer(String.valueOf(ex)).append("\n -- Error loading default image ").append(sDefaultPicURL).toString());
            } catch (Exception ex) {}
          } catch (Exception e) { } finally {
          d[4] = imageButtonZoomFull.getPreferredSize();
          }
          try
          {
            imageButtonZoomIn.setImageURL(new URL(new StringBuffer(getCodeBase().toString()).append(sZoomInURL).toString()));
          } catch (MalformedURLException e)
          {
            System.out.println(new StringBuffer(String.valueOf(e)).append("\n -- Error loading image ").append(sZoomInURL).toString());
            try
            {
              imageButtonZoomIn.setImageURL(new URL(new StringBuffer(getCodeBase().toString()).append(sDefaultPicURL).toString()));
            } catch (MalformedURLException ex)
            {
              System.out.println(new StringBuffer(String.valueOf(ex)).append("\n -- Error loading default image ").append(sDefaultPicURL).toString());
            } catch (Exception ex) {}
          } catch (Exception e) { } finally {
          d[5] = imageButtonZoomIn.getPreferredSize();
          }
          // Takes the tallest button as the height and the sum of all six widths as the width; for
          // example, six 30x20 images give 180x20.
          for (int j = 0; j < 6; j++)
          {
            if (d[j].height > minSize.height)
               minSize.height = d[j].height;
            minSize.width += d[j].width;
          }
        }
        // FlowLayout alignment 1 is CENTER, with zero horizontal and vertical gaps, so only the
        // visible panel is centred in the applet.
        setLayout(new FlowLayout(1, 0, 0));
        setSize(0, 0);
        noImagePanel.setLayout(new GridBagLayout());
        noImagePanel.setBounds(0,0,20,40);
        noImagePanel.setVisible(false);
        // The left arrow sits West, the on/off button Center and the right arrow East. The centre
        // stretches to fill the width the group receives.
        panelRotate.setLayout(new BorderLayout(2,2));
        noImagePanel.add(panelRotate, new GridBagConstraintsD(-1, -1, 1, 1,
            1.0D, 1.0D, 10, 1, new Insets(0, 0, 40, 20), 0, 0));
        panelRotate.setBounds(0,0,0,0);
        panelRotate.add("West", buttonRotateLeft);
        buttonRotateLeft.setBackground(Color.lightGray);
        buttonRotateLeft.setBounds(0,0,48,0);
        panelRotate.add("Center", buttonRotateOnOff);
        buttonRotateOnOff.setBackground(Color.lightGray);
        buttonRotateOnOff.setBounds(48,0,-96,0);
        panelRotate.add("East", buttonRotateRight);
        buttonRotateRight.setBackground(Color.lightGray);
        buttonRotateRight.setBounds(-48,0,48,0);
        panelSpacer.setLayout(null);
        noImagePanel.add(panelSpacer, new GridBagConstraintsD(-1, -1, 1, 1,
            0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        panelSpacer.setBounds(0,0,10,1);
        panelZoom.setLayout(new BorderLayout(2,2));
        noImagePanel.add(panelZoom, new GridBagConstraintsD(-1, -1, 1, 1,
            1.0D, 1.0D, 10, 1, new Insets(0, 0, 40, 20), 0, 0));
        panelZoom.setBounds(0, 0, 0, 0);
        panelZoom.add("West", buttonZoomOut);
        buttonZoomOut.setBackground(Color.lightGray);
        buttonZoomOut.setBounds(0, 0, 48, 0);
        panelZoom.add("Center", buttonZoomFull);
        buttonZoomFull.setBackground(Color.lightGray);
        buttonZoomFull.setBounds(48, 0, -96, 0);
        panelZoom.add("East", buttonZoomIn);
        buttonZoomIn.setBackground(Color.lightGray);
        buttonZoomIn.setBounds(-48, 0, 48, 0);
        imagePanel.setLayout(new FlowLayout(1, 0, 0));
        imagePanel.setBounds(0,0,20,40);
        imagePanel.setVisible(false);
        // Lays the three rotate images out in a centred row with 2-pixel gaps, each at its
        // preferred size.
        panelRotate1.setLayout(new FlowLayout(1, 2, 2));
        imagePanel.add(panelRotate1);
        panelRotate1.setBounds(0, 0, 0, 0);
        try
        {
          // A bevel of 0 and no focus outline leave only the picture visible. The bean setters can
          // throw PropertyVetoException, which is ignored here.
          imageButtonRotateLeft.setBevelHeight(0);
        } catch (PropertyVetoException e){ }
        try
        {
          imageButtonRotateLeft.setShowFocus(false);
        } catch (PropertyVetoException ex){ }
        panelRotate1.add(imageButtonRotateLeft);
        imageButtonRotateLeft.setBounds(0, 0, 0, 0);
        try
        {
          imageButtonRotateOnOff.setBevelHeight(0);
        } catch (PropertyVetoException e){ }
        try
        {
          imageButtonRotateOnOff.setShowFocus(false);
        } catch (PropertyVetoException ex){ }
        panelRotate1.add(imageButtonRotateOnOff);
        imageButtonRotateOnOff.setBounds(0, 0, 0, 0);
        try
        {
          imageButtonRotateRight.setBevelHeight(0);
        } catch (PropertyVetoException e){ }
        try
        {
          imageButtonRotateRight.setShowFocus(false);
        } catch (PropertyVetoException ex){ }
        panelRotate1.add(imageButtonRotateRight);
        imageButtonRotateRight.setBounds(0, 0, 0, 0);
        panelSpacer1.setLayout(null);
        imagePanel.add(panelSpacer1);
        panelSpacer1.setBounds(0,0,10,1);
        panelZoom1.setLayout(new BorderLayout(2,2));
        imagePanel.add(panelZoom1);
        panelZoom1.setBounds(0, 0, 0, 0);
        panelZoom1.add("West", imageButtonZoomOut);
        imageButtonZoomOut.setBounds(0, 0, 0, 0);
        panelZoom1.add("Center", imageButtonZoomFull);
        imageButtonZoomFull.setBounds(0, 0, 0, 0);
        panelZoom1.add("East", imageButtonZoomIn);
        imageButtonZoomIn.setBounds(0, 0, 0, 0);

        // Both panels are always added, and only one is made visible, so the other takes no space
        // in the flow layout.
        add(imagePanel);
        add(noImagePanel);

        if (isImage)
        imagePanel.setVisible(true);
        else
        noImagePanel.setVisible(true);
        buttonRotateLeft.setLabel(sRotateLeft);
        buttonRotateRight.setLabel(sRotateRight);
        // Uses the longer of the two labels first so the button's initial preferred size fits
        // both. For example, "Rotate" (6 characters) beats "Stop" (4), so later swaps by
        // setRotateButtons do not need more room.
        if (sRotateOn.length() > sRotateOff.length())
            buttonRotateOnOff.setLabel(sRotateOn);
        else
            buttonRotateOnOff.setLabel(sRotateOff);

        buttonZoomOut.setLabel(sZoomOut);
        buttonZoomIn.setLabel(sZoomIn);
        buttonZoomFull.setLabel(sZoomFull);

        // One SymMouse serves both panel variants and routes each press or release by its source,
        // so the handlers need not know which panel is showing.
        SymMouse aSymMouse = new SymMouse(this);
        buttonRotateLeft.addMouseListener(aSymMouse);
        buttonRotateRight.addMouseListener(aSymMouse);
        buttonZoomOut.addMouseListener(aSymMouse);
        buttonZoomIn.addMouseListener(aSymMouse);

        imageButtonRotateLeft.addMouseListener(aSymMouse);
        imageButtonRotateRight.addMouseListener(aSymMouse);
        imageButtonZoomOut.addMouseListener(aSymMouse);
        imageButtonZoomIn.addMouseListener(aSymMouse);

        // The on/off and zoom-full buttons act on click through actionPerformed, not on press and
        // release, because they trigger a single action rather than a continuous motion.
        SymAction lSymAction = new SymAction();
        buttonRotateOnOff.addActionListener(lSymAction);
        buttonZoomFull.addActionListener(lSymAction);

        imageButtonRotateOnOff.addActionListener(lSymAction);
        imageButtonZoomFull.addActionListener(lSymAction);

        System.out.println(version);
    }

    /**
     * Returns the live array rather than a copy. Rotator and Zoomer change it in place
     * and then call rotate() or zoomTo().
     */
    public float[] getRotation() {
        return this.rotation;
    }

    /**
     * Replaces the reference. The next rotate() call writes whatever array is current here.
     */
    public void setRotation(float[]  newRotation) {
        this.rotation = newRotation;
    }

    public float[] getTranslation() {
        return this.translation;
    }

    public void setTranslation(float[]  newTranslation) {
        this.translation = newTranslation;
    }

    /**
     * Writes the whole translation to the scene, then checks z. At z = 5.0, or NaN (because the
     * test is a negated "< 5"), it disables both zoom-in buttons and calls stop on the zoomer
     * until isAlive reports false. At 4.5 it re-enables them. Errors, such as transformNode still
     * being null, are printed and not thrown.
     */
    public void   zoomTo()
    {
        try
        {
            translate();
            if (!(translation[2] < 5.0F))
            {
                buttonZoomIn.setEnabled(false);
                imageButtonZoomIn.setEnabled(false);
                do
                    if (!zoomer.isAlive())
                        break;
                    else
                        zoomer.stop();
                while (true);
            }else
            {
                buttonZoomIn.setEnabled(true);
                imageButtonZoomIn.setEnabled(true);
            }

        } catch (Exception e)
        {
           System.out.println(new
                StringBuffer(String.valueOf(e)).append(": Error setting translation.").toString());
        }
    }

    /**
     * Writes all four values starting at index 0. Callers must ensure transformNode has been
     * found, because this method catches nothing.
     */
    public void       rotate()
    {
        transformNode.getField("rotation").setValueFloatArray(0, 4, rotation);
    }

    /**
     * Writes x, y and z starting at index 0. zoomTo() calls this inside its try block.
     */
    public void       translate()
    {
        transformNode.getField("translation").setValueFloatArray(0, 3, translation);
    }

    /**
     * Returns as soon as a browser is found. With a 500 ms pause after each failed try, a full
     * failure takes about 5 seconds, and run() then calls this again on its next pass. Being
     * synchronized keeps overlapping calls from racing on browser.
     */
    public synchronized boolean   connectX3d() {
        // we don't want to lock us up forever.
        // So try up to 10 times to get the browser object.
        String sVersion;

        for (int i = 0; i < 10 && browser == null; i++) {
            System.out.println("Trying to get x3d browser...");

            try {
                // Throws ClassCastException if the applet with that name is not a Browser. The
                // catch below resets browser so the loop tries again.
                browser = (Browser) getAppletContext().getApplet(browserName);

                if (browser != null) {
                    // The version property is only logged. Success does not depend on its value.
                    sVersion = (String) browser.getProperty("Version");
                    System.out.println("got browser: " + sVersion);
                    return true;
                }
            } catch (Exception e) {
                System.out.println(e.toString());
                browser = null;
            }

            try {Thread.sleep(500L);} catch (InterruptedException e) {}
        }

        if (browser == null) {
            System.out.println("can't connect to x3d browser - aborting...");
            return false;
        }

        return true;
    }

    /**
     * Looks up the three nodes by name and replaces the inline node's children, from index 0, with
     * one node compiled from an Inline that points at modelName. It then calls setRotateButtons(),
     * now that timeNode exists, to apply isRotate to the scene. Any exception, including a null
     * browser or a missing node, returns false so run() repeats the whole sequence on its next
     * pass.
     */
    protected  boolean  connectNodes()
    {
        try
        {
             transformNode = browser.getNode(transformNodeName);
             addInlineNode = browser.getNode(AddInlineNodeName);
             timeNode = browser.getNode(timeNodeName);
             // For model "car.x3d" the compiled string is Inline { url "car.x3d" }, so the model
             // path is written inside X3D quotes exactly as given.
             addInlineNode.getField("children").setValueNodeArray(0, 1, browser.createX3DFromString(new StringBuffer("Inline { url \"").append(modelName).append("\" }").toString()));
             setRotateButtons();
        } catch (Exception e)
               {
                    System.out.println(new
                        StringBuffer(String.valueOf(e)).append(": Problems getting node or field!").toString());
                    return false;
               }

         System.out.println("Got nodes.");

         return true;
    }

    /**
     * Creates a thread only when none is running; after stop() has nulled mainThread, a later
     * start() creates a fresh thread.
     */
    public void start() {
        if (mainThread == null) {
            // main thread will call connectX3d.
            mainThread = new Thread(this);
            mainThread.start();
        }
   }

    /**
     * Keeps looping even after connection succeeds, then just sleeping 300 ms per pass. If
     * connectX3d() fails, browser stays null, connectNodes() throws inside its own try and returns
     * false, and both are retried on the next pass.
     */
    public void run() {
        while (mainThread != null) {
            if (browser == null) {
                connectX3d();
            }

            try {Thread.sleep(300L);} catch (InterruptedException e)
            {
                System.out.println(e.toString());
                // When called from this thread, stop() stops mainThread, which is this thread
                // itself, and clears the field.
                stop();
            }

            if (!initialized) {
                initialized = connectNodes();
            }

        }
    }

    /**
     * Clearing the field lets a later start() create a new thread and ends the while condition in
     * run().
     */
    public void stop() {
        if (mainThread != null) {
            mainThread.stop();
            mainThread = null;
        }
    }

    /**
     * Does not stop the thread directly. run() sees mainThread as null and leaves its loop after
     * the current pass, while the cleared nodes make any late handler call throw.
     */
    public void destroy()
    {
        mainThread = null;
        transformNode = null;
        addInlineNode = null;
        timeNode = null;

        browser = null;

        super.destroy();
    }

    /**
     * Reads the scene's current rotation so that manual turning continues from wherever auto
     * rotation left it. It then stops any live rotator and starts one with a negative step. If
     * transformNode is still null, the exception is swallowed and no worker starts.
     */
    void buttonRotateLeft_MousePressed(MouseEvent event)
    {
        try
        {
            rotation = transformNode.getField("rotation").getValueFloatArray(0, 4);

                if (rotator != null)
                    do
                        if (!rotator.isAlive())
                            break;
                        else
                            rotator.stop();
                    while (true);
            rotator = new Rotator(this, -rotateInc);

        } catch (Exception exception)
        {
        }
    }

    /**
     * Same as the left press but with a positive step, so the two arrows differ only in the sign
     * passed to Rotator.
     */
    void buttonRotateRight_MousePressed(MouseEvent event)
    {
        try
        {
            rotation = transformNode.getField("rotation").getValueFloatArray(0, 4);

            if (rotator != null)
                do
                    if (!rotator.isAlive())
                        break;
                    else
                        rotator.stop();
                while (true);
            rotator = new Rotator(this, rotateInc);

        } catch (Exception exception)
        {
        }
    }

    /**
     * Stops the worker but keeps the reference. The next press checks isAlive and replaces it.
     */
    void buttonRotateLeft_MouseReleased(MouseEvent event)
    {
        if (rotator != null)
        do
            if (!rotator.isAlive())
                break;
            else
                rotator.stop();
        while (true);
    }

    void buttonRotateRight_MouseReleased(MouseEvent event)
    {
         if (rotator != null)
         do
            if (!rotator.isAlive())
                break;
            else
                rotator.stop();
        while (true);
    }

    /**
     * Flips the mode and lets setRotateButtons() update the buttons and the time node together.
     */
    void buttonRotateOnOff_ActionPerformed(ActionEvent event)
    {
        isRotate = !isRotate;
        setRotateButtons();
    }

    /**
     * Resets only the z value. x and y keep whatever the last zoom press read from the scene, and
     * zoomTo() then re-enables zoom in, because 0 is below 5.0.
     */
    void buttonZoomFull_ActionPerformed(ActionEvent event)
    {
        translation[2] = 0.0F;
        zoomTo();
    }

    /**
     * Buttons are updated before the scene. If timeNode is still null, the exception is swallowed
     * after the buttons change, and the scene catches up when connectNodes() calls this again.
     */
    void setRotateButtons()
    {
        if (isRotate)
        {
            try
            {
                buttonRotateLeft.setEnabled(false);
                buttonRotateRight.setEnabled(false);
                imageButtonRotateLeft.setEnabled(false);
                imageButtonRotateRight.setEnabled(false);
                if (!isImage)
                   buttonRotateOnOff.setLabel(sRotateOff);
                timeNode.getField("enabled").setValueBool(true);
            } catch (Exception exception)
            {
            }
        } else
        {
            try
            {
                buttonRotateLeft.setEnabled(true);
                buttonRotateRight.setEnabled(true);
                imageButtonRotateLeft.setEnabled(true);
                imageButtonRotateRight.setEnabled(true);
                if (!isImage)
                   buttonRotateOnOff.setLabel(sRotateOn);
                timeNode.getField("enabled").setValueBool(false);
            } catch (Exception exception)
            {
            }
        }
   }

    /**
     * Reads the scene's current translation before starting, so the zoom continues from the
     * present position. The negated step makes it move the opposite way to zoom in.
     */
    void buttonZoomOut_MousePressed(MouseEvent event)
    {
        try
        {
            translation = transformNode.getField("translation").getValueFloatArray(0, 3);

            if (zoomer != null)
                do
                    if (!zoomer.isAlive())
                        break;
                    else
                        zoomer.stop();
                while (true);
                    zoomer = new Zoomer(this, -zoomInc);

        } catch (Exception exception)
        {
        }
    }

    void buttonZoomIn_MousePressed(MouseEvent event)
    {
        try
        {
            translation = transformNode.getField("translation").getValueFloatArray(0, 3);

            if (zoomer != null)
                do
                    if (!zoomer.isAlive())
                        break;
                    else
                        zoomer.stop();
                while (true);
            zoomer = new Zoomer(this, zoomInc);

        } catch (Exception exception)
        {
        }
    }

    /**
     * Stops the zoom worker on release; the reference is kept until the next press replaces it.
     */
    void buttonZoomOut_MouseReleased(MouseEvent event)
    {
        if (zoomer != null)
        do
            if (!zoomer.isAlive())
                break;
            else
                zoomer.stop();
        while (true);
    }

    void buttonZoomIn_MouseReleased(MouseEvent event)
    {
        if (zoomer != null)
        do
            if (!zoomer.isAlive())
                break;
            else
                zoomer.stop();
        while (true);
    }

    /**
     * Static, so it reaches the applet's components only through the applet reference given to its
     * constructor.
     */
    static class SymMouse
        extends MouseAdapter
    {

        /**
         * Matches the event source by identity against both the Button and the ImageButton for
         * each arrow. Sources that match none of them are ignored.
         */
        public void mouseReleased(MouseEvent event)
        {
            Object object = event.getSource();
            if (object == applet.buttonRotateLeft || object == applet.imageButtonRotateLeft)
                applet.buttonRotateLeft_MouseReleased(event);
            else
                if (object == applet.buttonRotateRight || object == applet.imageButtonRotateRight)
                    applet.buttonRotateRight_MouseReleased(event);
                else
                    if (object == applet.buttonZoomOut || object == applet.imageButtonZoomOut)
                        applet.buttonZoomOut_MouseReleased(event);
                    else
                        if (object == applet.buttonZoomIn || object == applet.imageButtonZoomIn)
                            applet.buttonZoomIn_MouseReleased(event);
        }

        /**
         * Uses the same identity matching as mouseReleased, so each arrow's press and release
         * always reach a matching pair of handlers.
         */
        public void mousePressed(MouseEvent event)
        {
            Object object = event.getSource();
            if (object == applet.buttonRotateLeft || object == applet.imageButtonRotateLeft)
                applet.buttonRotateLeft_MousePressed(event);
            else
                if (object == applet.buttonRotateRight || object == applet.imageButtonRotateRight)
                    applet.buttonRotateRight_MousePressed(event);
                else
                    if (object == applet.buttonZoomOut || object == applet.imageButtonZoomOut)
                        applet.buttonZoomOut_MousePressed(event);
                    else
                        if (object == applet.buttonZoomIn || object == applet.imageButtonZoomIn)
                            applet.buttonZoomIn_MousePressed(event);
        }

        private Applet3D3        applet;

        SymMouse(Applet3D3 aApplet)
        {
            applet = aApplet;
        }
    }


    /**
     * An inner class, so it compares sources directly against the applet's own fields without
     * holding a separate reference.
     */
    class SymAction
        implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            Object object = event.getSource();
            if (object == buttonRotateOnOff || object == imageButtonRotateOnOff)
                buttonRotateOnOff_ActionPerformed(event);
            else
                if (object == buttonZoomFull || object == imageButtonZoomFull)
                    buttonZoomFull_ActionPerformed(event);
        }
    }


}
