import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs GameMIDlet in MicroEmulator, in this JVM, and reaches into the running game. */
public class Emulator {
    /** Keeps what the screen draws: its texts and the width of each filled rectangle by colour. */
    static class Drawn extends javax.microedition.lcdui.Graphics {
        java.util.List<String> texts = new ArrayList<String>();
        java.util.List<String> fills = new ArrayList<String>();
        int colour;

        /**
         * The colour is packed as 0xRRGGBB, e.g. (255, 0, 0) gives ff0000.
         */
        public void setColor(int red, int green, int blue) {
            colour = red << 16 | green << 8 | blue;
        }

        public void fillRect(int x, int y, int width, int height) {
            // An entry reads "colour width", e.g. "ff0000 40"; position and height are not kept.
            fills.add(Integer.toHexString(colour) + " " + width);
        }

        public void drawString(String text, int x, int y, int anchor) {
            texts.add(text);
        }

        /**
         * Clip, font and outlines play no part in what the tests check.
         */
        public void setClip(int x, int y, int width, int height) {
        }

        public void setFont(javax.microedition.lcdui.Font font) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }
    }

    private static boolean started;

    /** Starts GameMIDlet, the first time in MicroEmulator and after that anew in the same one. */
    public static GameMIDlet start() throws Exception {
        // The current MIDlet is kept so the wait below notices the new instance, not the old one
        // that is still current.
        final Object before = MIDletBridge.getCurrentMIDlet();
        if (!started) {
            started = true;
            // The first start boots MicroEmulator headless in this JVM, with an in-memory record
            // store.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMIDlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // Waits until a different GameMIDlet is current and has put up its first displayable.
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
        // The entry must be in the list: indexOf gives -1 for one that isn't.
        list.setSelectedIndex(entries().indexOf(entry), true);
        // The LCDUI API has no getter for a List's listener, so it is read from the field.
        Object listener = get(list, "listener");
        ((javax.microedition.lcdui.CommandListener) listener).commandAction(List.SELECT_COMMAND, list);
    }

    /** Writes the record store save as the game does: record 1 holds progress, score and rank. */
    public static void save(int progress, int score, int rank) throws Exception {
        // The save is three big-endian ints, 12 bytes. save(4, 0, 2) gives 00000004 00000000
        // 00000002.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(progress);
        out.writeInt(score);
        out.writeInt(rank);
        saveBytes(bytes.toByteArray());
    }

    public static void saveBytes(byte[] record) throws Exception {
        RecordStore store = RecordStore.openRecordStore("save", true);
        // An empty store gets record 1 from addRecord; after that, record 1 is overwritten.
        if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
        } else {
            store.setRecord(1, record, 0, record.length);
        }
        store.closeRecordStore();
    }

    /** Progress, score and rank as the record store save holds them. */
    public static int[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("save", true);
        // Record 1 must exist, i.e. something must have been saved, or getRecord throws.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        int[] values = {in.readInt(), in.readInt(), in.readInt()};
        store.closeRecordStore();
        return values;
    }

    /** Starts the MIDlet anew on a saved level and continues it: the screen, playing that level. */
    public static BattleView play(int level) throws Exception {
        return play(level, 6);
    }

    public static BattleView play(int level, int rank) throws Exception {
        // The save comes from restart, so the MIDlet offers Continue.
        BattleView screen = restart(level, rank).screen;
        choose("Continue");
        // Returns only once the screen plays the level (state 2).
        waitForState(screen, 2);
        return screen;
    }

    /** Starts the MIDlet anew with a save of level and rank. */
    public static GameMIDlet restart(int level, int rank) throws Exception {
        // The emulator must run before the record store can be written.
        if (!started) {
            start();
        }
        // The save is written before the new MIDlet starts, so it sees the save when it starts.
        save(level, 0, rank);
        // The old MIDlet is ended first; start then waits for a different instance.
        if (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet) {
            midlet().exit();
        }
        return start();
    }

    /** Holds a key down as long as the action runs, as a player does. */
    public static void hold(BattleView screen, int key, Callable<Boolean> until) throws Exception {
        screen.keyPressed(key);
        try {
            waitFor(until);
        } finally {
            // The key is released even when the wait fails or times out, so it is never left held
            // for later steps.
            screen.keyReleased(key);
        }
    }

    public static void tap(BattleView screen, int key) throws Exception {
        screen.keyPressed(key);
        // 80 ms spans a few frames of the 20 ms loop, so a tick sees the key down.
        Thread.sleep(80);
        screen.keyReleased(key);
    }

    /** The colour of a pixel of the screen as the game paints it. */
    public static int pixel(BattleView screen, int x, int y) throws Exception {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(128, 127);
        // Paints under the screen's lock, as the other direct calls do, so code that locks the
        // screen can't change it mid-paint.
        synchronized (screen) {
            screen.paintScene(image.getGraphics());
        }
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives 0xAARRGGBB; the alpha byte is masked off.
        return rgb[0] & 0xffffff;
    }

    /** Waits for the screen to reach a state: 1 loading, 2 play, 3 the level list. */
    public static void waitForState(BattleView screen, int state) throws Exception {
        waitFor(() -> (Integer) get(screen, "currentState") == state);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 40 s, polling every 10 ms. An exception from the condition ends the wait
        // at once.
        long end = System.currentTimeMillis() + 40000;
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
            // The first declared method with this name and argument count is taken. Parameter
            // types aren't checked, and inherited methods aren't searched.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                synchronized (screen) {
                    return m.invoke(screen, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The tile code at a map cell. */
    public static int tile(BattleView screen, int column, int row) throws Exception {
        // The map is row-major. With mapWidth 40, cell (3, 2) is byte 2 * 40 + 3 = 83.
        return ((byte[]) get(screen, "levelBytes"))[row * screen.mapWidth + column];
    }

    /** Reads a field of the object, private ones too. */
    public static Object get(Object o, String name) throws Exception {
        // Superclasses are searched too, so fields of BaseScreen are found; the nearest
        // declaration wins.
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
