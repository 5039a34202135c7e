/*
 * Stand-in for the sound card, which these machines don't have: a Java Sound mixer whose
 * microphone reads the file that the system property "mic" names and whose speaker appends to
 * the file that "speaker" names, both at real-time pace. Registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

public class SoundCard extends MixerProvider {

	static final int ANY = AudioSystem.NOT_SPECIFIED;
	// Any PCM format: signed or unsigned, either byte order, any rate, size and channels.
	static final AudioFormat[] PCM = {
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, true),
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, false),
		new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, true),
		new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, false) };
	static final Mixer.Info INFO = new Mixer.Info("File sound card", "stubs",
		"microphone and speaker as files", "1.0") {};
	static final Card CARD = new Card();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != INFO) throw new IllegalArgumentException("no mixer " + info);
		return CARD;
	}

	/** What Line needs, in its plainest form: no controls, no listeners. */
	static class Plain {
		boolean open;
		public void open() throws LineUnavailableException { open = true; }
		public void close() { open = false; }
		public boolean isOpen() { return open; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type type) { return false; }
		public Control getControl(Control.Type type) { throw new IllegalArgumentException("no controls"); }
		/**
		 * Listeners are ignored here. The Java Sound lines send OPEN, CLOSE, START and STOP events
		 * to registered listeners.
		 */
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}

	static class Card extends Plain implements Mixer {
		static Line.Info[] offered(Class<?> lineClass, String property) {
			return System.getProperty(property) == null ? new Line.Info[0]
				: new Line.Info[] { new DataLine.Info(lineClass, PCM, ANY, ANY) };
		}
		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public Line.Info[] getSourceLineInfo() { return offered(SourceDataLine.class, "speaker"); }
		public Line.Info[] getTargetLineInfo() { return offered(TargetDataLine.class, "mic"); }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return matching(getSourceLineInfo(), info); }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return matching(getTargetLineInfo(), info); }
		Line.Info[] matching(Line.Info[] offered, Line.Info info) {
			return Arrays.stream(offered).filter(info::matches).toArray(Line.Info[]::new);
		}
		public boolean isLineSupported(Line.Info info) {
			return getSourceLineInfo(info).length + getTargetLineInfo(info).length > 0;
		}
		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (getTargetLineInfo(info).length > 0) return new Mic();
			if (getSourceLineInfo(info).length > 0) return new Speaker();
			throw new IllegalArgumentException("not supported: " + info);
		}
		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? ANY : 0; }
		/**
		 * This always returns an empty array, even while lines obtained from this card are open. A
		 * Java Sound mixer lists its open source lines here, and its open target lines in
		 * getTargetLines.
		 */
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronisation"); }
		public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronisation"); }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
	}

	/** A line that moves its bytes at the pace that its format plays them. */
	abstract static class FileLine extends Plain implements DataLine {
		AudioFormat format = new AudioFormat(22050, 16, 1, true, true);
		long started, done;

		void pace(long bytes) {
			done += bytes;
			long due = started + done * 1000 / (long) (format.getFrameRate() * format.getFrameSize());
			long wait = due - System.currentTimeMillis();
			try {
				if (started > 0 && wait > 0) Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		public void open() throws LineUnavailableException { open(format); }
		public void open(AudioFormat format, int bufferSize) throws LineUnavailableException { open(format); }
		public void open(AudioFormat format) throws LineUnavailableException {
			this.format = format;
			try {
				openFile();
			} catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
				throw new LineUnavailableException(e.toString());
			}
			open = true;
		}
		abstract void openFile() throws IOException, UnsupportedAudioFileException;
		public void start() { started = System.currentTimeMillis(); done = 0; }
		public void stop() { started = 0; }
		public boolean isRunning() { return started > 0; }
		public boolean isActive() { return started > 0; }
		public void drain() { pace(0); }
		public void flush() { }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return (int) format.getFrameRate() * format.getFrameSize(); }
		/**
		 * This always returns 0. A real data line reports how many bytes can be read or written
		 * without blocking.
		 */
		public int available() { return 0; }
		public int getFramePosition() { return (int) getLongFramePosition(); }
		public long getLongFramePosition() { return done / format.getFrameSize(); }
		public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
		public float getLevel() { return ANY; }
	}

	static class Mic extends FileLine implements TargetDataLine {
		AudioInputStream in;
		public Line.Info getLineInfo() { return new DataLine.Info(TargetDataLine.class, format); }
		void openFile() throws IOException, UnsupportedAudioFileException {
			in = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(System.getProperty("mic"))));
		}
		public int read(byte[] b, int off, int len) {
			// A length that is not a whole number of frames is cut down to whole frames here.
			// TargetDataLine.read throws IllegalArgumentException in that case.
			int n = len - len % format.getFrameSize(), got = 0;
			try {
				for (int r; got < n && (r = in.read(b, off + got, n - got)) > 0; got += r);
			} catch (IOException e) { }
			Arrays.fill(b, off + got, off + n, (byte) 0);
			pace(n);
			return n;
		}
		public void close() {
			super.close();
			try { in.close(); } catch (Exception e) { }
		}
	}

	static class Speaker extends FileLine implements SourceDataLine {
		OutputStream out;
		public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
		void openFile() throws IOException {
			out = new FileOutputStream(System.getProperty("speaker"), true);
		}
		public int write(byte[] b, int off, int len) {
			try {
				out.write(b, off, len);
			} catch (IOException e) {
				return 0;
			}
			pace(len);
			return len;
		}
		public void close() {
			super.close();
			try { out.close(); } catch (Exception e) { }
		}
	}
}
