/*
 * Starts a new game from the menu and checks the loading screen and the first level it leads to.
 * One frame is painted right after the choice. Frames are then painted while currentState stays 1,
 * and each new value of the second fill is collected. Those values must number at least four and
 * end on a set one. Once state 2 is reached, level 0 must be loaded with 3 lives and no coins or
 * special shots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 2: a new game starts the first level behind the loading screen. */
public class NewGameTest {
    @Test
    public void newGameShowsTheLoadingScreenThenPlaysTheFirstLevel() throws Exception {
        GameMIDlet midlet = Emulator.start();
        BattleView screen = midlet.screen;
        List<String> bars = new ArrayList<String>();
        Emulator.Drawn first = new Emulator.Drawn();
        // Choosing and painting in one block synchronized on the screen keeps any other code that
        // locks the screen from running between the two.
        synchronized (screen) {
            Emulator.choose("New game");
            screen.paintScene(first);
        }
        assertEquals("[Meadow, 1 / 3]", first.texts.toString());
        assertEquals("0 128", first.fills.get(0));
        // the bar fills as the five loading steps run, one a frame
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            synchronized (screen) {
                if ((Integer) Emulator.get(screen, "currentState") != 1) {
                    break;
                }
                Emulator.Drawn drawn = new Emulator.Drawn();
                screen.paintScene(drawn);
                if (!bars.contains(drawn.fills.get(1))) {
                    bars.add(drawn.fills.get(1));
                }
            }
            Thread.sleep(1);
        }
        assertTrue(bars.toString(), bars.size() >= 4 && bars.get(bars.size() - 1).equals("e61400 64"));
        Emulator.waitForState(screen, 2);
        assertEquals(0, Emulator.get(screen, "currentLevel"));
        assertEquals(3, screen.lives);
        assertEquals(0, screen.coins);
        assertEquals(0, screen.specialShots);
    }
}
