/*
 * Stand-in for the browser page and its Java plug-in, which can't be had here: it shows the
 * applet in a window, starts it as the plug-in does, and reads standard input as the page's
 * script, one call of an applet method a line: NAME ARG ..., "text" a String, any other an int.
 */
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletPage {

	static final Pattern WORDS = Pattern.compile("\"([^\"]*)\"|\\S+");

	public static void main(String[] args) throws Exception {
		Recorder applet = new Recorder();
		Frame frame = new Frame("Recorder");
		frame.add(applet);
		applet.init();
		applet.start();
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		frame.setVisible(true);
		BufferedReader script = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = script.readLine()) != null;) {
			call(applet, line);
			frame.pack(); // a call may have changed the index field's text and so its width
		}
	}

	static void call(Recorder applet, String line) {
		Matcher words = WORDS.matcher(line);
		if (!words.find()) return;
		String name = words.group();
		List<Object> values = new ArrayList<>();
		List<Class<?>> types = new ArrayList<>();
		try {
			while (words.find()) {
				boolean quoted = words.group(1) != null;
				values.add(quoted ? words.group(1) : Integer.valueOf(words.group()));
				types.add(quoted ? String.class : int.class);
			}
			Recorder.class.getMethod(name, types.toArray(new Class<?>[0])).invoke(applet, values.toArray());
		} catch (InvocationTargetException e) {
			System.out.println("page: " + line + " failed: " + e.getCause());
		} catch (ReflectiveOperationException | NumberFormatException e) {
			System.out.println("page: no method fits " + line + " (" + e + ")");
		}
	}
}
