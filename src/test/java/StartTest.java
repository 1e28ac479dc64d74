import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 1: the MIDlet starts in MicroEmulator, makes the screen and offers its choices. */
public class StartTest {
    @Test
    public void continueIsOfferedOnlyForASavedLevelBetweenZeroAndSixteen() throws Exception {
        Emulator.start();
        assertEquals(Arrays.asList("New game", "Exit"), Emulator.entries());

        Emulator.restart(4, 2);
        // A saved level of 4 lies between 0 and 16, so Continue comes first.
        assertEquals(Arrays.asList("Continue", "New game", "Exit"), Emulator.entries());

        // a finished game saves level 16, which is no level to go on with
        Emulator.restart(16, 6);
        assertEquals(Arrays.asList("New game", "Exit"), Emulator.entries());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameMIDlet midlet = Emulator.start();
        Emulator.choose("Exit");
        // Exit has ended the MIDlet once MicroEmulator no longer reports it as current.
        Emulator.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
