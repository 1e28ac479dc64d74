import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 1: the MIDlet starts in MicroEmulator, makes the screen and offers its choices. */
public class StartTest {
    @Test
    public void firstStartOffersNewGameAndExitAndNewGameShowsTheScreen() throws Exception {
        GameMIDlet midlet = Emulator.start();
        assertEquals(Arrays.asList("New game", "Exit"), Emulator.entries());
        Emulator.choose("New game");
        Emulator.waitFor(() -> Emulator.current() == midlet.screen);
    }
}
