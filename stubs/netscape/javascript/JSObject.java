/*
 * Stand-in for the page's window object that the browser's Java plug-in hands the applet.
 * The plug-in can't be had here: a page function called through it prints one line
 * "page: NAME" to standard output.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	/**
	 * Arguments are ignored and null returned, unlike the plug-in.
	 */
	public Object call(String name, Object[] args) {
		System.out.println("page: " + name);
		return null;
	}
}
