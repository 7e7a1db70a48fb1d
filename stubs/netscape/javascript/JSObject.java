// Stand-in for the web page's JavaScript window that a browser's Java plug-in hands out.
// No plug-in is here, so it plays a page with no scripts: members are null and eval
// only prints the script it was given.
package netscape.javascript;

import java.applet.Applet;

public class JSObject
{
    public static JSObject getWindow(Applet applet)
    {
        return new JSObject();
    }

    public Object getMember(String name)
    {
        return null;
    }

    public Object eval(String script)
    {
        System.out.println(script);
        return null;
    }
}
