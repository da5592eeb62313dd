/*
 * Stands in for a sound device that this machine lacks: a silent mixer whose clips make no sound.
 * Java Sound finds it through META-INF/services/javax.sound.sampled.spi.MixerProvider, so
 * MicroEmulator's SampledAudioPlayer gets a Clip where it would get "No line matching". Java Sound
 * asks the class path's providers before its own, so the mixer is offered only while no other
 * installed mixer has Clip lines: a real sound device still wins where there is one.
 */
package silentaudio;

import java.util.ServiceLoader;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "phone-game stubs",
			"Stands in for a missing sound device: its clips make no sound", "1.0") {};
	static final Mixer.Info[] OFFERED = otherClipDevice() ? new Mixer.Info[0] : new Mixer.Info[] { INFO };
	static final Mixer MIXER = new SilentMixer();

	public Mixer.Info[] getMixerInfo() {
		return OFFERED;
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != INFO)
			throw new IllegalArgumentException("Mixer not supported: " + info);
		return MIXER;
	}

	/** Whether another installed provider has a mixer with Clip lines, that is a real sound device. */
	private static boolean otherClipDevice() {
		Line.Info clip = new Line.Info(Clip.class);
		for (MixerProvider p : ServiceLoader.load(MixerProvider.class)) {
			if (p instanceof SilentMixerProvider)
				continue;
			for (Mixer.Info i : p.getMixerInfo())
				if (p.getMixer(i).isLineSupported(clip))
					return true;
		}
		return false;
	}

	/** What the mixer and its clips share as lines: nothing to open, no controls and no events. */
	abstract static class SilentLine implements Line {
		public Line.Info getLineInfo() { return null; }
		public void open() {}
		public void close() {}
		public boolean isOpen() { return false; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type type) { return false; }
		public Control getControl(Control.Type type) { return null; }
		public void addLineListener(LineListener listener) {}
		public void removeLineListener(LineListener listener) {}
	}

	/** A mixer of any number of clips. */
	static final class SilentMixer extends SilentLine implements Mixer {
		public Mixer.Info getMixerInfo() { return INFO; }
		public boolean isLineSupported(Line.Info info) { return info.getLineClass() == Clip.class; }
		public Line getLine(Line.Info info) { return new SilentClip(); }
		public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) {}
		public void unsynchronize(Line[] lines) {}
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
	}

	/** A clip that takes the player's data and calls, and plays them as silence. */
	static final class SilentClip extends SilentLine implements Clip {
		public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {}
		public void open(AudioInputStream stream) {}
		public void loop(int count) {}
		public void start() {}
		public void stop() {}
		public void flush() {}
		public void drain() {}
		public void setFramePosition(int frames) {}
		public void setMicrosecondPosition(long microseconds) {}
		public void setLoopPoints(int start, int end) {}
		public int getFrameLength() { return 0; }
		public long getMicrosecondLength() { return 0; }
		public int getFramePosition() { return 0; }
		public long getLongFramePosition() { return 0; }
		public long getMicrosecondPosition() { return 0; }
		public boolean isRunning() { return false; }
		public boolean isActive() { return false; }
		public AudioFormat getFormat() { return null; }
		public int getBufferSize() { return 0; }
		public int available() { return 0; }
		public float getLevel() { return 0; }
	}
}
