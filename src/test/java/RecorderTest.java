/*
 * Drives Recorder through its buttons, its page calls (js_API, setIndex) and its index field,
 * against a one-second 440 Hz tone written as the microphone file. setUp writes that tone, points
 * the "mic" and "speaker" properties at files in a temporary folder, and sends System.out into
 * page so that told can count the page callbacks Recorder prints. Each test clicks on the AWT
 * event thread, then polls which buttons are enabled and how long the speaker file has grown.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives Recorder as the page does, with the sound card stand-in reading and writing files. */
public class RecorderTest {

	/**
	 * 22050 frames a second, each one 16-bit mono sample of 2 bytes, gives 44100 bytes.
	 */
	static final int SECOND = 44100; // bytes of one second in the applet's format
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	byte[] tone = new byte[SECOND];
	File speaker;
	ByteArrayOutputStream page = new ByteArrayOutputStream();
	PrintStream out = System.out;
	Recorder applet;

	@Before
	public void setUp() throws Exception {
		// Samples are stored high byte first to match the big-endian format built below, and i *
		// 440 / 22050 gives 440 cycles for each second of 22050 samples.
		for (int i = 0; i < tone.length / 2; i++) {
			short sample = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 22050));
			tone[2 * i] = (byte) (sample >> 8);
			tone[2 * i + 1] = (byte) sample;
		}
		File mic = folder.newFile("mic.wav");
		AudioFormat format = new AudioFormat(22050, 16, 1, true, true);
		// The length is counted in frames, so 44100 bytes / 2 = 22050 frames, which is one second.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(tone), format, tone.length / 2),
			AudioFileFormat.Type.WAVE, mic);
		speaker = folder.newFile("speaker.raw");
		System.setProperty("mic", mic.getPath());
		System.setProperty("speaker", speaker.getPath());
		// Autoflush lets each printed "page: ..." line reach page at once, so polling with told
		// sees it without delay.
		System.setOut(new PrintStream(page, true));
		applet = new Recorder();
		applet.init();
	}

	@After
	public void tearDown() {
		// Restores the real standard output so the next test and the runner print normally.
		System.setOut(out);
	}

	Button button(String label) {
		for (Component c : applet.getComponents()) {
			if (c instanceof Button && ((Button) c).getLabel().equals(label)) return (Button) c;
		}
		throw new AssertionError("no button " + label);
	}

	TextField field() {
		// Index 4 follows the component order checked in the first test: four buttons, then this
		// field.
		return (TextField) applet.getComponent(4);
	}

	/** A click as a person makes it: the event runs on the AWT event thread. */
	void click(String label) throws Exception {
		Button button = button(label);
		assertTrue(label + " enabled", button.isEnabled());
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
			new ActionEvent(button, ActionEvent.ACTION_PERFORMED, label));
		// Posting alone returns before the click is handled; an empty task run with invokeAndWait
		// returns only after the events queued ahead of it have run, so the caller sees the
		// click's effect.
		EventQueue.invokeAndWait(() -> { });
	}

	String enabled() {
		String shown = "";
		for (String label : new String[] { "RECORD", "STOP", "Start Play", "Stop Play" }) {
			shown += button(label).isEnabled() ? label + " " : "";
		}
		return shown.trim();
	}

	static void await(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The condition is checked before the clock, so a condition that already holds passes
			// even with a timeout of zero.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	void awaitPlayed() throws InterruptedException {
		// Only RECORD and Start Play enabled is the idle state with a recording present, and it is
		// what playback returns to when it ends.
		await(() -> enabled().equals("RECORD Start Play"), 5000);
	}

	int told(String event) {
		// The limit of -1 keeps trailing empty pieces, so an event on the last line still counts:
		// two such lines give three pieces, so the result is 2. The event name is used as a regex.
		return page.toString().split("page: " + event + "\n", -1).length - 1;
	}

	void assertPlayedTone() throws Exception {
		// Only the first second is compared, because longer recordings continue past the tone. A
		// shorter file is padded with zeros by copyOf and so fails.
		assertArrayEquals(tone, Arrays.copyOf(Files.readAllBytes(speaker.toPath()), SECOND));
	}

	@Test
	public void startShowsTheControlsAndTestsTheSound() throws Exception {
		String shown = "";
		for (Component c : applet.getComponents()) {
			shown += (c instanceof Button ? ((Button) c).getLabel() : ((TextField) c).getText()) + "|";
		}
		assertEquals("RECORD|STOP|Start Play|Stop Play|0|** Change Index **|", shown);
		assertEquals("RECORD", enabled());
		assertEquals(1, applet.testPassed);
		assertTrue(page.toString().contains("page: onJavaSoundTestPassed"));

		// Without "mic", no capture line is offered, so the sound test at init fails.
		System.clearProperty("mic");
		applet = new Recorder();
		applet.init();
		assertEquals(0, applet.testPassed);
		assertTrue(page.toString().contains("page: onJavaSoundTestFailed"));
	}

	@Test
	public void buttonsRecordAndPlay() throws Exception {
		click("RECORD");
		assertEquals("STOP", enabled());
		await(() -> applet.isRecording, 500);
		// 2.5 seconds of recording is what lets the first playback reach at least 2 * SECOND
		// bytes.
		Thread.sleep(2500);
		click("STOP");
		assertEquals("RECORD Start Play", enabled());
		click("Start Play");
		assertEquals("Stop Play", enabled());
		awaitPlayed();
		long whole = speaker.length();
		assertTrue(whole >= 2 * SECOND);
		assertPlayedTone();

		click("Start Play");
		await(() -> speaker.length() > whole, 1000);
		click("Stop Play");
		assertEquals("RECORD Start Play", enabled());
		Thread.sleep(1500);
		// Stopping after the first growth leaves exactly one SECOND more bytes, and nothing
		// further arrives in the next 1.5 seconds.
		assertEquals(whole + SECOND, speaker.length());

		// Slot 9 holds no recording, so Start Play writes nothing and the buttons are back at
		// once.
		field().setText("9");
		click("** Change Index **");
		click("Start Play");
		Thread.sleep(1500);
		assertEquals("RECORD Start Play", enabled());
		assertEquals(whole + SECOND, speaker.length());
	}

	@Test
	public void pageCommandsRecordAndPlay() throws Exception {
		applet.js_API(1, 3);
		await(() -> applet.isRecording, 1000);
		assertEquals(3, applet.index);
		Thread.sleep(1200);
		// The argument given with command 2 does not move the index, which stays at the
		// recording's slot 3.
		applet.js_API(2, 9);
		await(() -> !applet.isRecording, 500);
		assertEquals(3, applet.index);
		applet.js_API(3, 3);
		await(() -> speaker.length() > 0, 1000);
		applet.js_API(4, 0);
		await(() -> !applet.isPlaying, 500);
		assertTrue(page.toString().matches(
			"(?s).*page: onStartRecord.*page: onStopRecord.*page: onStartPlay.*"));
		Thread.sleep(1500);
		assertEquals(1, told("onStopPlay"));
		assertPlayedTone();

		System.clearProperty("speaker"); // no playback line, then one that can't be opened
		applet.js_API(3, 3);
		await(() -> told("onStopPlay") == 2, 1000);
		System.setProperty("speaker", folder.getRoot().getPath());
		applet.js_API(3, 3);
		await(() -> told("onStopPlay") == 3, 1000);
		System.clearProperty("mic"); // no capture line, then one that can't be opened
		applet.js_API(1, 3);
		await(() -> told("onStopRecord") == 2, 1000);
		System.setProperty("mic", folder.getRoot().getPath());
		applet.js_API(1, 3);
		await(() -> told("onStopRecord") == 3, 1000);
		assertEquals("RECORD Start Play", enabled());
	}

	@Test
	public void indexIsChosenByThePageAndTheField() throws Exception {
		TextField field = field();
		applet.setIndex(4);
		assertEquals(4, applet.index);
		assertEquals("int 4", field.getText());
		applet.setIndex("7");
		assertEquals(7, applet.index);
		assertEquals("String 7", field.getText());
		field.setText("12");
		click("** Change Index **");
		assertEquals(12, applet.index);
		field.setText("abc");
		click("** Change Index **");
		assertEquals(12, applet.index);
	}

	@Test
	public void eachRecordingKeepsItsSlotAndEndsWithItsStop() throws Exception {
		click("RECORD");
		Thread.sleep(300);
		click("STOP");
		click("RECORD"); // at once, while the first recording's last read still runs
		Thread.sleep(300);
		click("STOP");
		applet.setIndex(1);
		click("RECORD"); // at once into slot 1, while the second one's last read runs
		Thread.sleep(1200);
		// Changing the index during a recording must not redirect it; slot 1 is checked below.
		applet.setIndex(5);
		Thread.sleep(1300);
		click("STOP");
		Thread.sleep(1100);
		applet.setIndex(0);
		click("Start Play");
		awaitPlayed();
		// Slot 0 plays back exactly one second.
		assertEquals(SECOND, speaker.length());
		assertPlayedTone();
		applet.setIndex(1);
		click("Start Play");
		awaitPlayed();
		// The speaker file only grows, so 4 * SECOND here means slot 1 played 3 * SECOND: its
		// whole recording, made while the index changed to 5.
		assertEquals(4 * SECOND, speaker.length());
	}
}
