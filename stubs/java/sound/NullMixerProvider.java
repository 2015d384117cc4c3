/*
 * A stand-in for a sound device, on the test classpath only. The machines that run the tests have
 * none, so Java's MIDI synthesizer cannot open a line and MicroEmulator's MIDI player is left
 * without a sequencer. This mixer hands out SourceDataLines that take the audio and drop it,
 * taking as long as the audio would take to play, so the game's menu music really runs.
 */
package sound;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class NullMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Null", "tests", "drops all audio", "1") {};
    static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, null);
    static final Mixer MIXER = (Mixer) proxy(Mixer.class);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException("not this provider's mixer");
        }
        return MIXER;
    }

    static Object proxy(Class<?> type) {
        return Proxy.newProxyInstance(NullMixerProvider.class.getClassLoader(), new Class<?>[] {type},
                new Handler());
    }

    /** The mixer and each of its lines; a method not named here returns 0, false or null. */
    static class Handler implements InvocationHandler {
        AudioFormat format;
        int bufferSize;
        boolean open;

        public Object invoke(Object self, Method m, Object[] a) throws Exception {
            switch (m.getName()) {
            case "getMixerInfo":
                return INFO;
            case "getLineInfo":
                return self == MIXER ? new Line.Info(Mixer.class) : LINE;
            case "isLineSupported":
                return LINE.matches((Line.Info) a[0]);
            case "getSourceLineInfo":
                return a == null || LINE.matches((Line.Info) a[0]) ? new Line.Info[] {LINE} : new Line.Info[0];
            case "getTargetLineInfo":
            case "getSourceLines":
            case "getTargetLines":
                return Array.newInstance(m.getReturnType().getComponentType(), 0);
            case "getMaxLines":
                return AudioSystem.NOT_SPECIFIED;
            case "getLine":
                return proxy(SourceDataLine.class);
            case "getControls":
                return new Control[0];
            case "open":
                if (a != null) {
                    format = (AudioFormat) a[0];
                    bufferSize = a.length > 1 ? (Integer) a[1] : 4096;
                }
                open = true;
                return null;
            case "close":
                open = false;
                return null;
            case "isOpen":
                return open;
            case "getFormat":
                return format;
            case "getBufferSize":
            case "available":
                return bufferSize;
            case "write":
                int n = (Integer) a[2];
                Thread.sleep((long) (1000 * n / format.getFrameSize() / format.getFrameRate()));
                return n;
            case "hashCode":
                return System.identityHashCode(self);
            case "equals":
                return self == a[0];
            case "toString":
                return "NullMixerProvider line";
            default:
                Class<?> r = m.getReturnType();
                if (r == boolean.class) {
                    return false;
                }
                if (r == int.class) {
                    return 0;
                }
                if (r == long.class) {
                    return 0L;
                }
                if (r == float.class) {
                    return 0f;
                }
                return null;
            }
        }
    }
}
