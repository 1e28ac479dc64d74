/*
 * Checks the world list that a new game opens when the saved rank is above 1. It starts a fresh
 * MIDlet for each world, picks the world, and checks which level starts and what the loading
 * screen draws. With rank 4, only four worlds are listed, and the back command ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.junit.Test;

/** Job 3: with a saved rank above 1, a new game opens the list of the unlocked worlds. */
public class LevelListTest {
    private static final String[] WORLDS = {"Meadow", "Caves", "Lake", "Ruins", "Tower", "Summit"};

    @Test
    public void eachEntryStartsTheFirstLevelOfItsWorld() throws Exception {
        // The level index each world starts at, in list order.
        int[] first = {0, 3, 6, 10, 12, 15};
        for (int world = 0; world < 6; world++) {
            // Each pass restarts the MIDlet with progress 0 and rank 6, so all six worlds are
            // listed.
            BattleView screen = Emulator.restart(0, 6).screen;
            Emulator.choose("New game");
            Emulator.waitForState(screen, 3);
            assertEquals(Arrays.asList(WORLDS), Emulator.entries());
            assertEquals("Select world", ((List) Emulator.current()).getTitle());
            Emulator.Drawn loading = new Emulator.Drawn();
            // Choosing and painting under the screen's lock captures the loading screen before the
            // frame loop can move on to play.
            synchronized (screen) {
                Emulator.choose(WORLDS[world]);
                screen.paintScene(loading);
            }
            Emulator.waitForState(screen, 2);
            assertEquals(first[world], Emulator.get(screen, "currentLevel"));
            if (world == 5) {
                // the one-level world shows text 31 in place of "1 / 1"
                assertEquals("[Summit, Final level]", loading.texts.toString());
            }
        }
    }

    @Test
    public void theListShowsTheUnlockedWorldsAndBackEndsTheGame() throws Exception {
        // Rank 4 is expected to unlock only the first four worlds.
        GameMIDlet midlet = Emulator.restart(0, 4);
        Emulator.choose("New game");
        Emulator.waitForState(midlet.screen, 3);
        assertEquals(Arrays.asList(WORLDS).subList(0, 4), Emulator.entries());
        List list = (List) Emulator.current();
        ((CommandListener) Emulator.get(list, "listener")).commandAction(
                (Command) Emulator.get(midlet.screen, "backCommand"), list);
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
