import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs GameMIDlet in MicroEmulator, in this JVM, and reaches into the running game. */
public class Emulator {
    private static boolean started;

    /** Starts GameMIDlet, the first time in MicroEmulator and after that anew in the same one. */
    public static GameMIDlet start() throws Exception {
        final Object before = MIDletBridge.getCurrentMIDlet();
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMIDlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
                && current() != null);
        return midlet();
    }

    public static GameMIDlet midlet() {
        return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** The entries of the list on screen. */
    public static java.util.List<String> entries() throws Exception {
        waitFor(() -> current() instanceof List);
        List list = (List) current();
        java.util.List<String> entries = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            entries.add(list.getString(i));
        }
        return entries;
    }

    /** Picks an entry of the list on screen, as the list's select key does. */
    public static void choose(String entry) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(entries().indexOf(entry), true);
        Object listener = get(list, "listener");
        ((javax.microedition.lcdui.CommandListener) listener).commandAction(List.SELECT_COMMAND, list);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Calls a method of the screen, private ones too. */
    public static Object call(BattleView screen, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : BattleView.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                synchronized (screen) {
                    return m.invoke(screen, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Reads a field of the object, private ones too. */
    public static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
