import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 1: the MIDlet starts in MicroEmulator, makes the screen and offers its choices. */
public class StartTest {
    @Test
    public void continueIsOfferedOnlyForASavedLevelBetweenZeroAndSixteen() throws Exception {
        GameMIDlet midlet = Emulator.start();
        assertEquals(Arrays.asList("New game", "Exit"), Emulator.entries());

        Emulator.save(4, 0, 2);
        midlet.exit();
        Emulator.start();
        assertEquals(Arrays.asList("Continue", "New game", "Exit"), Emulator.entries());

        // a finished game saves level 16, which is no level to go on with
        Emulator.save(16, 0, 6);
        Emulator.midlet().exit();
        Emulator.start();
        assertEquals(Arrays.asList("New game", "Exit"), Emulator.entries());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameMIDlet midlet = Emulator.start();
        Emulator.choose("Exit");
        Emulator.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
