import java.lang.reflect.*;
import java.util.*;
import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A mixer of silent clips, so that MicroEmulator's WAV players can be made on a machine without an
 * audio device (SoundTest names it the default Clip mixer). A clip runs from start to stop or close.
 */
public class FakeAudio extends MixerProvider implements InvocationHandler {
    /**
     * Mixer.Info's constructor is protected, hence the anonymous subclass.
     */
    static final Mixer.Info INFO = new Mixer.Info("FakeAudio", "test", "silent clips", "1") {};
    /**
     * One set holds the running clips of every mixer and clip that this handler backs.
     */
    static final Set<Object> running = Collections.synchronizedSet(new HashSet<>());

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) make(Mixer.class);
    }

    Object make(Class<?> c) {
        return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, this);
    }

    public Object invoke(Object self, Method m, Object[] a) {
        switch (m.getName()) {
            case "getMixerInfo": return INFO;
            // Only Clip lines are offered. A request for any other line class is refused.
            case "isLineSupported": return ((Line.Info) a[0]).getLineClass() == Clip.class;
            case "getLine": return make(Clip.class);
            case "start": running.add(self); break;
            case "stop": case "close": running.remove(self); break;
            case "isRunning": return running.contains(self);
            // Identity equality and hash, so that the running set finds the same proxy on start,
            // stop and isRunning.
            case "equals": return self == a[0];
            case "hashCode": return System.identityHashCode(self);
        }
        Class<?> r = m.getReturnType();
        // Any other method returns false, 0, 0L or null. A method with another primitive return
        // type would throw NullPointerException on the null.
        return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
    }

    /** Whether the clip of a MicroEmulator WAV player runs. */
    static boolean running(Object player) {
        try {
            // Reads the player's private clip field. A player class without one fails the test
            // with AssertionError.
            Field f = player.getClass().getDeclaredField("clip");
            f.setAccessible(true);
            return running.contains(f.get(player));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
