import java.applet.Applet;
import java.awt.Button;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import netscape.javascript.JSObject;

public class Recorder extends Applet {

	
	// ---------------------------------vars-----------------------------//
	public static final long serialVersionUID = 1L;
	
	//gui
	private TextField actIndex_txt;
	private Button changeIndex;
	private Button startRecord_btn;
	private Button stopRecord_btn;
	private Button startPlay_btn;
	private Button stopPlay_btn;
	
	//listeners
	private ActionListener changeIndex_listener;
	private ActionListener startRec_listener;
	private ActionListener stopRec_listener;
	private ActionListener startPlay_listener;
	private ActionListener stopPlay_listener;
	
	//sound data
	private ByteArrayOutputStream[] soundContainers= new ByteArrayOutputStream[50];
	JSObject html_window;
	private AudioFormat format;
	private Timer timer;
	public TargetDataLine testLine;
	public int audioLineSize;
	public volatile boolean isRecording= false;
	public volatile boolean isPlaying= false;
	public volatile int js_functionID= 0;
	public int index = 0;
	public int testPassed= 0; //1 = passed
	ByteArrayOutputStream byteArrayOutputStream;
    AudioInputStream audioInputStream;
    TargetDataLine targetDataLine;
    SourceDataLine sourceDataLine;
	
	// ---------------------------------methods-----------------------------//
	public void init() { 
		System.out.println("init");
		createUIelements();
		initTimer();
		initJSWindow();
		initHandlers();
		initButtons();
		test();

	}  
	
	/**
	 * The plug-in calls destroy when the applet is unloaded; the timer's thread ends with it.
	 */
	public void destroy() {
		timer.cancel();
	}
	
	  
	/**
	 * Outside a browser getWindow throws; html_window then stays null and every JS event is
	 * skipped.
	 */
	private void initJSWindow () {
		
		try {
			html_window = JSObject.getWindow(this);	
		} catch (Exception e) {}
		
        
        
	}
	
	/**
	 * Called from JavaScript; it only records the request, and the timer task performs it on its
	 * own thread within about 50 ms. Only ids 1 (start recording) and 3 (start play) take the
	 * index argument; 2 and 4 leave the current index untouched.
	 */
	public synchronized void js_API(int $js_functionID, int $index){
		
		//control of js to java comunication, the timer processes functions of java: id 1-4
		if($js_functionID ==1 || $js_functionID ==3) {
			index= $index;
		}
		trace("\n js_API called -  $js_functionID: "+$js_functionID+ " index: "+Integer.toString(index)+" $index: "+Integer.toString($index));
		js_functionID= $js_functionID;
	}
	
	private void dispatchJSEvent(String eventName) {
		try {
			// Fails quietly when html_window is null (no browser page) or the page lacks the
			// function.
			html_window.call(eventName, null);
		} catch (Exception e) {

		}
	}
	
	class checkJSVariables extends TimerTask {
		public void run(){
			int id;
			// Taken and reset in one step, so each command runs only once and one that js_API
			// posts while it runs waits for the next run.
			synchronized (Recorder.this) {
				id= js_functionID;
				js_functionID=0;
			}
			switch (id) {
			case 1: 	//startRecording
					 	if(!isRecording) {
					 	isRecording= false;
						startRecord();
					 	}
			break;
			case 2: 	//stopRecording		
						if(isRecording) {
							stopRecord();
						}
			break;
			case 3: 	//startPlay
						isPlaying= false;
						startPlay();						
			break;
			case 4: 	//stopPlay 
						stopPlay();

			break;

			default:
			break;
			}
		}
	}
	
	private void initTimer () {
		if(timer == null){
			timer = new Timer();
			// Polls js_functionID every 50 ms starting immediately; the timer thread is the one
			// that runs JS requests.
			timer.schedule(new checkJSVariables(), 0, 50);
		}
	}
	
	private void initHandlers () {

		startRec_listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startRecord();
			}
			};

		stopRec_listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopRecord();
			}
		};

		startPlay_listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startPlay();
			}
		};
		
		stopPlay_listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopPlay();
			}
		};
		
		changeIndex_listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The prefix that setIndex shows is skipped; other non-numeric text throws
				// NumberFormatException. With a value outside 0..49 recording and playing do nothing.
				index= Integer.parseInt(actIndex_txt.getText().replaceFirst("^(int|String) ", ""));
				System.out.println("index changed: "+Integer.toString(index));
		
			}
		};
		
		//add listeners
		changeIndex.addActionListener(changeIndex_listener);
		stopRecord_btn.addActionListener(stopRec_listener);
		startRecord_btn.addActionListener(startRec_listener);
		startPlay_btn.addActionListener(startPlay_listener);
		stopPlay_btn.addActionListener(stopPlay_listener);
	}
	
	private void createUIelements () {
		stopPlay_btn = new Button();
		stopPlay_btn.setLabel("Stop Play");
	
		startRecord_btn = new Button();
		startRecord_btn.setLabel("RECORD");
	
		stopRecord_btn = new Button();
		stopRecord_btn.setLabel("STOP");
	
	    
		startPlay_btn = new Button();
		startPlay_btn.setLabel("Start Play");
		
		changeIndex = new Button();
		changeIndex.setLabel("** Change Index **");
		
		
		actIndex_txt= new TextField();
		actIndex_txt.setText("0");
		actIndex_txt.setSize(150, 50);
	
			
		add(startRecord_btn);
		add(stopRecord_btn);
		add(startPlay_btn);
		add(stopPlay_btn);
		add(actIndex_txt);
		add(changeIndex);
		
	}
	
	private void initButtons() {
		startRecord_btn.setEnabled(true);
		stopRecord_btn.setEnabled(false);
		startPlay_btn.setEnabled(false);
		stopPlay_btn.setEnabled(false);
	}
	
	public void setIndex(int $index)  {
		index= $index;
		trace("setIndex: "+$index);
		// The prefix shows which overload set the index.
		actIndex_txt.setText("int "+Integer.toString(index));
	}
	
	public void setIndex(String $index)  {
		index= Integer.parseInt($index);
		trace("setIndex: "+$index);
		actIndex_txt.setText("String "+Integer.toString(index));
	}
	
	 public void stopRecord() {
		 isRecording= false;
		 startRecord_btn.setEnabled(true);
		 stopRecord_btn.setEnabled(false);
		 startPlay_btn.setEnabled(true);
		 dispatchJSEvent("onStopRecord");
		 System.out.println("recording stopped");
	 }
	 
	 /**
	  * Only checks that a capture line in the recording format can be obtained; the line is never
	  * opened. testPassed becomes 1 only on success, and JS is told either way.
	  */
	 public void test() {
			trace("running test...");
			try{
				format = getFormat();
				DataLine.Info info = new DataLine.Info(
					TargetDataLine.class, format);
				
				try {
					
					// Get a TargetDataLine with that format
					testLine=(TargetDataLine) AudioSystem.getLine(info);
					testPassed=1;
					dispatchJSEvent("onJavaSoundTestPassed");
					trace("Sound test passed! ");

				}
				catch(IllegalArgumentException e){
					trace("Sound test failed!");
					dispatchJSEvent("onJavaSoundTestFailed");
					System.err.println("Line unavailable: " + e);
				}
				catch (LineUnavailableException e) {
					trace("Sound test failed!");
					dispatchJSEvent("onJavaSoundTestFailed");
					System.err.println("Line unavailable: " + e);
				}
				
			}
			catch(IllegalArgumentException error){
				trace("Sound test failed!");
				dispatchJSEvent("onJavaSoundTestFailed");
				System.err.println("IllegalArgumentException : " + error);
			}
		}
	
	
	 public void startRecord() {
			if(index < 0 || index >= soundContainers.length) return; //no such slot

			try {
			stopRecord_btn.setEnabled(true);
			startRecord_btn.setEnabled(false);
			startPlay_btn.setEnabled(false);
			System.out.println("recording started "+ isRecording);
			dispatchJSEvent("onStartRecord");
			format = getFormat();
			DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
			// Get TargetDataLine with that format
			TargetDataLine line= (TargetDataLine) AudioSystem.getLine(info);
			line.open(format);
			line.start();
			targetDataLine= line; // a capture left from an earlier recording ends at its next read
			isRecording = true;

			Runnable runner = new Runnable() { // Define the runnable
			// One second of audio per read: 22050 frames/s * 2 bytes/frame = 44100 bytes, so read
			// blocks up to about a second and stopping can lag by that much.
			int bufferSize = (int) format.getSampleRate() * format.getFrameSize();
			byte buffer[] = new byte[bufferSize];
			int slot = index; // the slot is chosen once, when the recording starts
			ByteArrayOutputStream container = new ByteArrayOutputStream(); // this recording's own



				public void run() {
					
						soundContainers[slot] = container;
						
						try {
							while (isRecording && targetDataLine == line) {
								int count = line.read(buffer, 0, buffer.length);
								if (count > 0) {
									container.write(buffer, 0, count);
								}//end if
							}//end while
							line.close(); // frees the microphone for the next recording
							
							// Closing a ByteArrayOutputStream does not discard its contents;
							// startPlay can still read them.
							container.close();
						} catch (IOException e) {
							// An I/O failure ends the whole JVM, not just the capture.
							System.err.println("I/O problems: " + e); System.exit(-1);
						}
				} 
			};

			Thread captureThread = new Thread(runner);
			captureThread.start();
			} catch (LineUnavailableException | IllegalArgumentException e) {
				// Without a capture line the recording ends at once, and the page hears onStopRecord.
				System.err.println("Line unavailable: " + e);
				stopRecord();
			}
	}//end startRecord

	 
	 
	 
	 public void stopPlay() {
		 stopPlay_btn.setEnabled(false);
		 startPlay_btn.setEnabled(true);
		 startRecord_btn.setEnabled(true);
		 isPlaying= false;
		 System.out.println("playing stopped");
	 }	
	 
	 public void startPlay() {
			try{
				// A slot never recorded is null, so size() throws, as does an index outside 0..49;
				// the empty catch below turns that into a silent no-op, as for an empty recording.
				if (soundContainers[index].size() != 0) {
				  try{
				
				stopPlay_btn.setEnabled(true);
				startPlay_btn.setEnabled(false);
				startRecord_btn.setEnabled(false);
					trace("startPlay "+soundContainers[index].size());
					dispatchJSEvent("onStartPlay");
					isPlaying= true;
					byte audio[] = soundContainers[index].toByteArray();
					InputStream input =new ByteArrayInputStream(audio);
					trace("startplay "+audio.length);
					// The frame count is bytes / frame size, e.g. 44100 bytes / 2 = 22050 frames,
					// one second at this format.
					final AudioInputStream ais = new AudioInputStream(input,format,audio.length / format.getFrameSize());
					DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
					// Get a SourceDataLine with that format
					
					
					SourceDataLine line= (SourceDataLine) AudioSystem.getLine(info);
					
					// Prepare the line for use.
					line.open(format);
					line.start();
					
					Runnable runner = new Runnable()  { // Define the runnable
					int bufferSize = (int) format.getSampleRate() * format.getFrameSize();
					byte buffer[] = new byte[bufferSize];
					int length;

						public void run() { 
							try {
									// Playback also ends early when stopPlay clears isPlaying; the
									// loop finishes at most one buffer (about a second) later.
									while( isPlaying && (length = ais.read(buffer, 0, buffer.length)) != -1){
										if (length > 0) {
											line.write( buffer , 0, length);
										}//end if
									}//end while
								// This block runs on the playback thread, so the buttons are
								// toggled off the AWT event thread.
								isPlaying= false;
								dispatchJSEvent("onStopPlay");
								stopPlay_btn.setEnabled(false);
								startPlay_btn.setEnabled(true);
								startRecord_btn.setEnabled(true);
								trace("CLOSED");
								
								// drain waits until queued samples have been played, so close does
								// not cut off the tail.
								line.drain();
								line.close();
						  } catch (IOException e) {
							   System.err.println("I/O problems: " + e); System.exit(-3);
						  }
						} 

					};
					Thread playThread = new Thread(runner);
					playThread.start();

				 } catch (LineUnavailableException | IllegalArgumentException e) {
				   // Without a playback line playing ends at once, and the page hears onStopPlay.
				   System.err.println("Line unavailable: " + e); stopPlay(); dispatchJSEvent("onStopPlay");
				 }
				}//end if
			} catch (NullPointerException | ArrayIndexOutOfBoundsException e1){
				
			} 

	 }
	 
	
		/**
		 * 22050 Hz, 16-bit, mono, signed, big-endian: 2 bytes per frame. Recording and playback
		 * must use the same format or playback speed and pitch change.
		 */
		private AudioFormat getFormat() {
			float sampleRate = 22050;
			int sampleSizeInBits = 16;
			int channels = 1;
			boolean signed = true;
			boolean bigEndian = true;
			return new AudioFormat(sampleRate, sampleSizeInBits,
					channels, signed, bigEndian);
		}// end getFormat
	
		class PlayThread extends Thread {
			byte tempBuffer[] = new byte[10000];

			public void run() {
			try {
				int cnt;
				while ((cnt = audioInputStream.read(tempBuffer,
					0,
					tempBuffer.length)) != -1) {
				if (cnt > 0) {
					sourceDataLine.write(tempBuffer, 0, cnt);
				}//end if
				}//end while
				sourceDataLine.drain();
				sourceDataLine.close();
			} catch (Exception e) {
				System.out.println(e);
				System.exit(0);
			}//end catch
		}//end run
	}//end inner class PlayThread

	
	private void trace(String message) {
		System.out.println(message);
	}// end trace
	
	class CaptureThread extends Thread {
		byte tempBuffer[] = new byte[10000];

		public void run() {
			soundContainers[index] = new ByteArrayOutputStream();
			isRecording = true;
			
			try { 
				while (isRecording) { 
					int cnt = targetDataLine.read(tempBuffer, 0,tempBuffer.length);
					if (cnt > 0) {
					soundContainers[index].write(tempBuffer, 0, cnt);
					}//end if
				}//end while
				soundContainers[index].close();
			} catch (Exception e) {
				System.out.println(e);
				System.exit(0);
			}//end catch
		}//end run
	}//end inner class CaptureThread
	
	
}
