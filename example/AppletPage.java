// Plays the host of the applets: a web page in a browser with a Java plug-in, which no
// registry serves. It reads an HTML page, makes every <applet> it names with its <param>s,
// shows them in one window and starts each on a thread of its own, as a browser would.
// Usage: java --limit-modules java.se -cp target/classes AppletPage example/index.html

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the page and as the AppletContext of every applet on it: the constructor builds applets
 * and their stubs, open() lays them out, and init(name) or show() runs them.
 */
public class AppletPage implements AppletContext
{
    /**
     * Group 1 is the tag's attribute text and group 2 its body; the lazy body ends at the first
     * closing tag, and DOTALL lets a body span lines.
     */
    private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    /**
     * A name, then a value in double quotes (group 2), in single quotes (group 3) or bare up to
     * whitespace or '>' (group 4); an attribute with no '=' is not matched.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private final URL documentBase;
    private final URL codeBase;
    /**
     * Keyed by the tag's name or a made-up key; LinkedHashMap keeps page order, which show()
     * follows when it starts its threads.
     */
    private final Map<String, Applet> applets = new LinkedHashMap<>();
    private final Map<Applet, Stub> stubs = new LinkedHashMap<>();

    /** Reads the page and makes its applets, each with its stub; nothing is started yet. */
    public AppletPage(File page) throws Exception
    {
        // The absolute file is used so that getParentFile() still finds a folder for a bare name
        // such as index.html; codeBase is that folder.
        documentBase = page.getAbsoluteFile().toURI().toURL();
        codeBase = page.getAbsoluteFile().getParentFile().toURI().toURL();
        Matcher tag = APPLET.matcher(new String(Files.readAllBytes(page.toPath()), "UTF-8"));
        while (tag.find())
        {
            Map<String, String> attributes = attributes(tag.group(1));
            Map<String, String> parameters = new HashMap<>();
            Matcher param = PARAM.matcher(tag.group(2));
            while (param.find())
            {
                Map<String, String> nameValue = attributes(param.group(1));
                // A param without a name is dropped, and a repeated name keeps its last value;
                // names are lowercased here and in Stub.getParameter, so NAME="ROTATEOFF" answers
                // getParameter("rotateOff").
                if (nameValue.get("name") != null)
                    parameters.put(nameValue.get("name").toLowerCase(), nameValue.get("value"));
            }
            // Turns code="Applet3D3.class" into Applet3D3, which must be on the class path with a
            // public no-argument constructor; a tag without code, width or height makes this
            // constructor throw.
            String code = attributes.get("code").replaceAll("\\.class$", "");
            Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
            Stub stub = new Stub(applet, parameters, new Dimension(
                Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height"))));
            stubs.put(applet, stub);
            // The stub is set before init() runs, so an applet can read its parameters and bases
            // inside init().
            applet.setStub(stub);
            String name = attributes.get("name");
            // An unnamed applet gets its class name and the count so far: an unnamed Foo as the
            // third tag becomes Foo#2.
            applets.put(name != null ? name : code + "#" + applets.size(), applet);
        }
    }

    /**
     * Attribute names are lowercased and values kept as written; when a name repeats, the last
     * value wins.
     */
    private static Map<String, String> attributes(String text)
    {
        Map<String, String> result = new HashMap<>();
        Matcher attribute = ATTRIBUTE.matcher(text);
        while (attribute.find())
        {
            String value = attribute.group(2) != null ? attribute.group(2)
                : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
            result.put(attribute.group(1).toLowerCase(), value);
        }
        return result;
    }

    /** Lays every applet out at its size in one window, which is not shown yet. */
    public Frame open()
    {
        Frame frame = new Frame(documentBase.toString());
        frame.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 4));
        for (Stub stub : stubs.values())
        {
            // FlowLayout and pack() go by the preferred size, so the tag's width and height decide
            // the space each applet gets.
            stub.applet.setPreferredSize(stub.size);
            stub.applet.setSize(stub.size);
            frame.add(stub.applet);
        }
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent event)
            {
                // Closing the window ends the whole JVM, and every applet with it.
                System.exit(0);
            }
        });
        // The frame is packed but left hidden; the tests call open() and init() without ever
        // showing it.
        frame.pack();
        return frame;
    }

    /** Runs the applet's init(); the page, not the applet, then sets its size, as in a browser. */
    public Applet init(String name)
    {
        // name must be a key of applets: the tag's name or the made-up key.
        Applet applet = applets.get(name);
        applet.init();
        // Setting the size after init() overrides any size the applet chose there, and validate()
        // then lays out what init() added.
        applet.setSize(stubs.get(applet).size);
        applet.validate();
        return applet;
    }

    /** Shows the window, then runs init() and start() of each applet on a thread of its own. */
    public void show()
    {
        // The window is visible before any init(); each applet's init() and start() then run at
        // once on separate threads, none waiting for another.
        open().setVisible(true);
        for (String name : applets.keySet())
        {
            new Thread(() -> {
                try
                {
                    Applet applet = init(name);
                    // active turns true before start(), so isActive() already answers true inside
                    // start().
                    stubs.get(applet).active = true;
                    applet.start();
                } catch (Throwable failure)
                {
                    System.out.println("Applet " + name + " failed: " + failure);
                }
            }, name).start();
        }
    }

    public Applet getApplet(String name)
    {
        return applets.get(name);
    }

    public Enumeration<Applet> getApplets()
    {
        return Collections.enumeration(applets.values());
    }

    public Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public AudioClip getAudioClip(URL url)
    {
        return Applet.newAudioClip(url);
    }

    public void showDocument(URL url)
    {
        System.out.println("showDocument: " + url);
    }

    public void showDocument(URL url, String target)
    {
        System.out.println("showDocument: " + url + " in " + target);
    }

    public void showStatus(String status)
    {
        System.out.println("status: " + status);
    }

    public void setStream(String key, InputStream stream) { }

    public InputStream getStream(String key)
    {
        return null;
    }

    public Iterator<String> getStreamKeys()
    {
        return Collections.emptyIterator();
    }

    private class Stub implements AppletStub
    {
        private final Applet applet;
        private final Map<String, String> parameters;
        private final Dimension size;
        boolean active;

        Stub(Applet applet, Map<String, String> parameters, Dimension size)
        {
            this.applet = applet;
            this.parameters = parameters;
            this.size = size;
        }

        public boolean isActive()
        {
            return active;
        }

        public URL getDocumentBase()
        {
            return documentBase;
        }

        public URL getCodeBase()
        {
            return codeBase;
        }

        public String getParameter(String name)
        {
            // Lowercased to match the keys the constructor stored.
            return parameters.get(name.toLowerCase());
        }

        public AppletContext getAppletContext()
        {
            // All stubs share this one context, so getApplet finds any applet on the same page.
            return AppletPage.this;
        }

        public void appletResize(int width, int height)
        {
            // Resizes only the applet; the frame is not laid out again.
            applet.setSize(width, height);
        }
    }

    public static void main(String[] args) throws Exception
    {
        new AppletPage(new File(args[0])).show();
    }
}
