/*
 * Checks that play halts when another screen is shown or the MIDlet is paused, and resumes when
 * the screen or the MIDlet comes back. animTimer serves as the clock. assertStopped waits for loop
 * to read null, then needs the clock unchanged over 200 ms. assertRunning only needs the clock to
 * change once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;
import org.junit.Test;

/** Job 12: hiding the game while playing pauses it; showing it again resumes it. */
public class PauseTest {
    private static int clock(BattleView screen) throws Exception {
        return (Integer) Emulator.get(screen, "animTimer");
    }

    private static void assertStopped(BattleView screen) throws Exception {
        Emulator.waitFor(() -> Emulator.get(screen, "loop") == null);
        int clock = clock(screen);
        Thread.sleep(200);
        assertEquals(clock, clock(screen));
    }

    private static void assertRunning(BattleView screen) throws Exception {
        int clock = clock(screen);
        // The clock is read before the wait starts, so any tick after this point ends the wait.
        Emulator.waitFor(() -> clock(screen) != clock);
    }

    @Test
    public void hidingOrPausingTheMidletStopsPlayUntilItIsBack() throws Exception {
        GameMIDlet midlet = Emulator.start();
        BattleView screen = midlet.screen;
        Emulator.choose("New game");
        Emulator.waitForState(screen, 2);

        Display.getDisplay(midlet).setCurrent(new Form("Call"));
        assertStopped(screen);
        // isRunning() still returns true while the form is shown, so the halt does not end the
        // game.
        assertTrue(screen.isRunning());
        Display.getDisplay(midlet).setCurrent(screen);
        assertRunning(screen);

        // MicroEmulator's window pauses and starts the MIDlet when it is minimised and restored
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertStopped(screen);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertRunning(screen);
        assertEquals(2, Emulator.get(screen, "currentState"));
    }
}
