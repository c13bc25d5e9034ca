/*
 * Stand-in for a sound card's line-in, for machines that have none (this one has no sound card).
 * It is on the test classpath only, never in the sketch's own build. A Java Sound MixerProvider,
 * registered in META-INF/services, whose one Mixer hands out a TargetDataLine that plays the audio
 * file named by the system property linein.file, converted to the format asked for, looping at its
 * end and paced to real time, so that Minim's getLineIn() hears it as it would a microphone, and a
 * SourceDataLine with no speaker behind it.
 * Only the members that Minim and Java Sound call do anything.
 */
package linein;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

public class LineInStandIn extends MixerProvider {

  static final Mixer.Info INFO = new Mixer.Info("File line-in", "stubs", "plays linein.file", "1") {};

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] { INFO };
  }

  public Mixer getMixer(Mixer.Info info) {
    if (!INFO.equals(info)) {
      throw new IllegalArgumentException("not this provider's mixer: " + info);
    }
    return new FileMixer();
  }

  static class FileMixer implements Mixer {
    public Mixer.Info getMixerInfo() { return INFO; }
    public boolean isLineSupported(Line.Info info) {
      return info.getLineClass().isAssignableFrom(FileLine.class);
    }
    public Line getLine(Line.Info info) {
      if (!isLineSupported(info)) throw new IllegalArgumentException("no such line: " + info);
      return new FileLine(info);
    }
    public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
    public Line.Info[] getSourceLineInfo() { return new Line.Info[] { new Line.Info(SourceDataLine.class) }; }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[] { new Line.Info(TargetDataLine.class) }; }
    public Line.Info[] getSourceLineInfo(Line.Info info) { return getSourceLineInfo(); }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return getTargetLineInfo(); }
    public Line[] getSourceLines() { return new Line[0]; }
    public Line[] getTargetLines() { return new Line[0]; }
    public void synchronize(Line[] lines, boolean maintainSync) { }
    public void unsynchronize(Line[] lines) { }
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    public void open() { }
    public void close() { }
    public boolean isOpen() { return true; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
    public void addLineListener(LineListener listener) { }
    public void removeLineListener(LineListener listener) { }
  }

  /**
   * As a TargetDataLine it plays the file. Minim opens a SourceDataLine beside every line-in and
   * reads the input through it, so the same class serves as that line too, dropping what it is given.
   */
  static class FileLine implements TargetDataLine, SourceDataLine {
    final Line.Info info;
    AudioFormat format;
    int bufferSize;
    AudioInputStream stream;
    boolean open, running;
    long startNanos;
    long framesRead;

    FileLine(Line.Info info) {
      this.info = info;
    }

    public void open(AudioFormat format, int bufferSize) {
      this.format = format;
      this.bufferSize = bufferSize;
      open = true;
    }

    public void open(AudioFormat format) {
      open(format, AudioSystem.NOT_SPECIFIED);
    }

    public void open() throws LineUnavailableException {
      throw new LineUnavailableException("open it with a format");
    }

    /** Fills whole frames, starting the file over at its end, and returns when a microphone would have heard them. */
    public int read(byte[] b, int off, int len) {
      len -= len % format.getFrameSize();
      int done = 0;
      try {
        while (done < len) {
          int n = stream == null ? -1 : stream.read(b, off + done, len - done);
          if (n < 0) {
            if (stream != null) stream.close();
            File file = new File(System.getProperty("linein.file"));
            stream = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(file));
          } else {
            done += n;
          }
        }
      } catch (IOException | UnsupportedAudioFileException e) {
        throw new IllegalStateException(e);
      }
      if (startNanos == 0) startNanos = System.nanoTime();
      framesRead += done / format.getFrameSize();
      long wait = startNanos + (long) (framesRead * 1e9 / format.getFrameRate()) - System.nanoTime();
      try {
        if (wait > 0) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      return done;
    }

    public int write(byte[] b, int off, int len) {
      return len;
    }

    public void start() { running = true; }
    public void stop() { running = false; }
    public void close() {
      try {
        if (stream != null) stream.close();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      stream = null;
      open = false;
    }
    public void flush() { }
    public void drain() { }
    public boolean isRunning() { return running; }
    public boolean isActive() { return running; }
    public boolean isOpen() { return open; }
    public AudioFormat getFormat() { return format; }
    public int getBufferSize() { return bufferSize; }
    public int available() { return 0; }
    public int getFramePosition() { return (int) framesRead; }
    public long getLongFramePosition() { return framesRead; }
    public long getMicrosecondPosition() { return (long) (framesRead * 1e6 / format.getFrameRate()); }
    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    public Line.Info getLineInfo() { return info; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
    public void addLineListener(LineListener listener) { }
    public void removeLineListener(LineListener listener) { }
  }
}
