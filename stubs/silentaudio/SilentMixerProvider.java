/*
 * Stands in for a sound device that this machine lacks: a silent mixer whose Clip keeps time but
 * makes no sound. Java Sound finds it through META-INF/services/javax.sound.sampled.spi.MixerProvider,
 * so MicroEmulator's SampledAudioPlayer gets a Clip where it would get "No line matching". The
 * provider offers its mixer only while no other installed mixer has Clip lines, so a real sound
 * device still wins where there is one.
 */
package silentaudio;

import java.io.IOException;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "phone-game stubs",
			"Stands in for a missing sound device: its clips keep time but make no sound", "1.0") {};

	/** Clip lines for linear PCM: signed or unsigned, either byte order, any rate, size and channels. */
	static final DataLine.Info CLIP_INFO = new DataLine.Info(Clip.class, new AudioFormat[] {
			pcm(AudioFormat.Encoding.PCM_SIGNED, false), pcm(AudioFormat.Encoding.PCM_SIGNED, true),
			pcm(AudioFormat.Encoding.PCM_UNSIGNED, false), pcm(AudioFormat.Encoding.PCM_UNSIGNED, true) },
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

	/** One daemon thread keeps the clips' time and delivers their line events, in order. */
	static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "silent-audio");
			t.setDaemon(true);
			return t;
		}
	});

	private static final SilentMixer MIXER = new SilentMixer();
	private Boolean standIn;

	private static AudioFormat pcm(AudioFormat.Encoding encoding, boolean bigEndian) {
		int any = AudioSystem.NOT_SPECIFIED;
		return new AudioFormat(encoding, any, any, any, any, any, bigEndian);
	}

	public synchronized Mixer.Info[] getMixerInfo() {
		if (standIn == null)
			standIn = Boolean.valueOf(!otherClipDevice());
		return standIn.booleanValue() ? new Mixer.Info[] { INFO } : new Mixer.Info[0];
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info == INFO)
			return MIXER;
		throw new IllegalArgumentException("Mixer not supported: " + info);
	}

	/** Whether another installed provider has a mixer with Clip lines, that is a real sound device. */
	private static boolean otherClipDevice() {
		Line.Info clip = new Line.Info(Clip.class);
		for (MixerProvider p : ServiceLoader.load(MixerProvider.class)) {
			if (p instanceof SilentMixerProvider)
				continue;
			for (Mixer.Info i : p.getMixerInfo()) {
				try {
					if (p.getMixer(i).isLineSupported(clip))
						return true;
				} catch (RuntimeException e) { // a mixer that cannot be had is no device
				}
			}
		}
		return false;
	}

	/** What the mixer and its clips share as lines: open state, listeners, and no controls. */
	abstract static class SilentLine implements Line {
		private final CopyOnWriteArrayList<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();
		boolean open;

		public synchronized boolean isOpen() { return open; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type type) { return false; }
		public Control getControl(Control.Type type) {
			throw new IllegalArgumentException("Unsupported control type: " + type);
		}
		public void addLineListener(LineListener l) { if (l != null) listeners.addIfAbsent(l); }
		public void removeLineListener(LineListener l) { listeners.remove(l); }

		/** Queues an event for the listeners of this moment; the clock thread delivers it. */
		void send(LineEvent.Type type, long framePosition) {
			final LineEvent event = new LineEvent(this, type, framePosition);
			final LineListener[] to = listeners.toArray(new LineListener[0]);
			CLOCK.execute(new Runnable() {
				public void run() {
					for (LineListener l : to) {
						try {
							l.update(event);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	static final class SilentMixer extends SilentLine implements Mixer {
		final Set<SilentClip> clips = new CopyOnWriteArraySet<SilentClip>(); // the open ones

		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] { CLIP_INFO }; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info != null && info.matches(CLIP_INFO); }
		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		public Line getLine(Line.Info info) {
			if (!isLineSupported(info))
				throw new IllegalArgumentException("Line unsupported: " + info);
			return new SilentClip(this);
		}
		public Line[] getSourceLines() { return clips.toArray(new Line[0]); }
		public Line[] getTargetLines() { return new Line[0]; }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("Synchronization not supported by this mixer");
		}
		public void unsynchronize(Line[] lines) {
			throw new IllegalArgumentException("Synchronization not supported by this mixer");
		}
		public synchronized void open() {
			if (!open) {
				open = true;
				send(LineEvent.Type.OPEN, 0);
			}
		}
		public void close() {
			synchronized (this) {
				if (!open)
					return;
				open = false;
				send(LineEvent.Type.CLOSE, 0);
			}
			for (SilentClip c : clips)
				c.close();
		}
	}

	/**
	 * A clip that holds only the length of its data. start(), or loop(n) as Clip's contract has it,
	 * begins a run from the position to the end of the data, going back from the loop end to the loop
	 * start n times (for ever with LOOP_CONTINUOUSLY); the run lasts as long as those frames take at
	 * the format's sample rate. As with the JDK's own clips, a clip that has run to the end stays
	 * there: start() then has nothing to play until the position is set back.
	 */
	static final class SilentClip extends SilentLine implements Clip {
		private final SilentMixer mixer;
		private AudioFormat format;
		private float rate;
		private int frames, loopStart, loopEnd; // length of the data; loop points, both included
		private long position;                  // frame reached at startedAt, or where a stopped clip stands
		private int loops;                      // loops still to play: 0, n, or LOOP_CONTINUOUSLY
		private boolean running;
		private long startedAt;                 // System.nanoTime() that position refers to, when running
		private long endAt;                     // System.nanoTime() when the run ends, if not Long.MAX_VALUE
		private ScheduledFuture<?> end;         // the clock's call to settle() then

		SilentClip(SilentMixer mixer) { this.mixer = mixer; }

		public Line.Info getLineInfo() { return CLIP_INFO; }

		public void open() throws LineUnavailableException {
			throw new IllegalArgumentException("illegal call to open() in interface Clip");
		}

		public void open(AudioFormat format, byte[] data, int offset, int bufferSize) throws LineUnavailableException {
			int frameSize = frameSize(format);
			if (offset < 0 || bufferSize < 0 || (long) offset + bufferSize > data.length)
				throw new ArrayIndexOutOfBoundsException("offset " + offset + ", size " + bufferSize + " of " + data.length);
			if (bufferSize % frameSize != 0)
				throw new IllegalArgumentException("Buffer size does not hold a whole number of frames: " + bufferSize);
			opened(format, bufferSize / frameSize);
		}

		public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
			AudioFormat f = stream.getFormat();
			int frameSize = frameSize(f);
			if (isOpen())
				throw new IllegalStateException("Clip is already open");
			byte[] buffer = new byte[frameSize * 1024];
			long bytes = 0;
			for (int n; (n = stream.read(buffer)) != -1;)
				bytes += n;
			opened(f, (int) Math.min(bytes / frameSize, Integer.MAX_VALUE));
		}

		private static int frameSize(AudioFormat f) {
			if (!CLIP_INFO.isFormatSupported(f) || f.getFrameSize() <= 0 || f.getSampleRate() <= 0)
				throw new IllegalArgumentException("Format not supported: " + f);
			return f.getFrameSize();
		}

		private void opened(AudioFormat f, int frameCount) {
			synchronized (this) {
				if (open)
					throw new IllegalStateException("Clip is already open");
				format = f;
				rate = f.getSampleRate();
				frames = frameCount;
				loopStart = 0;
				loopEnd = frames - 1;
				position = 0;
				loops = 0;
				open = true;
				send(LineEvent.Type.OPEN, 0);
			}
			mixer.clips.add(this);
		}

		public void close() {
			synchronized (this) {
				if (!open)
					return;
				if (running)
					halt();
				open = false;
				send(LineEvent.Type.CLOSE, position);
			}
			mixer.clips.remove(this);
		}

		public synchronized void start() {
			settle();
			if (open && !running)
				begin();
		}

		public synchronized void stop() {
			if (open && running)
				halt();
		}

		public synchronized void loop(int count) {
			if (count < 0 && count != LOOP_CONTINUOUSLY)
				throw new IllegalArgumentException("Invalid loop count: " + count);
			if (!open)
				return;
			catchUp();
			loops = count;
			if (running)
				schedule();
			else
				begin();
		}

		/** Starts a run, if anything is left to play; at the end of the data there is nothing, and no event. */
		private void begin() {
			if (framesLeft() <= 0) {
				loops = 0;
				return;
			}
			running = true;
			startedAt = System.nanoTime();
			schedule();
			send(LineEvent.Type.START, position);
		}

		private void halt() {
			catchUp(); // which ends the run itself if its time has come
			if (running)
				finish();
		}

		private void finish() {
			if (end != null)
				end.cancel(false);
			end = null;
			running = false;
			loops = 0;
			send(LineEvent.Type.STOP, position);
		}

		/** Frames from the position to the end of the run, Long.MAX_VALUE when looping forever. */
		private long framesLeft() {
			if (loops == 0 || position > loopEnd)
				return frames - position;
			if (loops == LOOP_CONTINUOUSLY)
				return Long.MAX_VALUE;
			return frames - position + (long) loops * (loopEnd - loopStart + 1);
		}

		/** (Re)schedules the end of the current run from position at startedAt. */
		private void schedule() {
			if (end != null)
				end.cancel(false);
			end = null;
			long left = framesLeft();
			endAt = left == Long.MAX_VALUE ? Long.MAX_VALUE : startedAt + (long) (left * 1e9 / rate);
			if (endAt != Long.MAX_VALUE)
				end = CLOCK.schedule(new Runnable() {
					public void run() {
						synchronized (SilentClip.this) {
							settle();
						}
					}
				}, Math.max(0, endAt - System.nanoTime()), TimeUnit.NANOSECONDS);
		}

		/** Ends the run once its time has come, whether or not the clock thread has got to it yet. */
		private void settle() {
			if (running && endAt != Long.MAX_VALUE && System.nanoTime() - endAt >= 0) {
				position = frames;
				finish();
			}
		}

		/** Brings position and loops up to now, for a running clip. */
		private void catchUp() {
			settle();
			if (!running)
				return;
			long e = (long) ((System.nanoTime() - startedAt) / 1e9 * rate); // frames played since startedAt
			startedAt += (long) (e * 1e9 / rate);
			if (loops != 0 && position <= loopEnd && e >= loopEnd + 1 - position) {
				long loopLength = loopEnd - loopStart + 1;
				e -= loopEnd + 1 - position; // reached the loop end: back to the loop start
				position = loopStart;
				if (loops == LOOP_CONTINUOUSLY) {
					e %= loopLength;
				} else {
					loops--;
					long passes = Math.min(e / loopLength, loops); // whole loops since
					e -= passes * loopLength;
					loops -= (int) passes;
				}
			}
			position = Math.min(position + e, frames);
		}

		public synchronized void setFramePosition(int frame) {
			if (!open)
				return;
			catchUp();
			position = Math.max(0, Math.min(frame, frames));
			if (running) {
				startedAt = System.nanoTime();
				schedule();
			}
		}

		public synchronized void setMicrosecondPosition(long microseconds) {
			if (open)
				setFramePosition((int) Math.min(Math.round(microseconds * (double) rate / 1e6), Integer.MAX_VALUE));
		}

		public synchronized void setLoopPoints(int start, int end) {
			int last = end == -1 ? frames - 1 : end;
			if (!open || start < 0 || start > last || last >= frames)
				throw new IllegalArgumentException("Invalid loop points: " + start + ", " + end);
			catchUp();
			loopStart = start;
			loopEnd = last;
			if (running)
				schedule();
		}

		public synchronized long getLongFramePosition() {
			catchUp();
			return position;
		}
		public int getFramePosition() { return (int) getLongFramePosition(); }
		public synchronized long getMicrosecondPosition() { return micros(getLongFramePosition()); }
		public synchronized int getFrameLength() { return open ? frames : AudioSystem.NOT_SPECIFIED; }
		public synchronized long getMicrosecondLength() { return open ? micros(frames) : AudioSystem.NOT_SPECIFIED; }
		private long micros(long frame) { return rate > 0 ? (long) (frame * 1e6 / rate) : 0; }

		public synchronized AudioFormat getFormat() { return format != null ? format : CLIP_INFO.getFormats()[0]; }
		public synchronized int getBufferSize() {
			return open ? frames * format.getFrameSize() : AudioSystem.NOT_SPECIFIED;
		}
		public int available() { return 0; }        // nothing is ever written to a clip
		public void drain() {}                       // no device buffer to empty
		public void flush() {}                       // nor any queued data to discard
		public synchronized boolean isRunning() {
			settle();
			return running;
		}
		public boolean isActive() { return isRunning(); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
	}
}
