import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 10: the last life lost opens the game-over box; closing it restarts the level. */
public class GameOverTest {
    @Test
    public void theGameOverBoxRestartsTheLevelWithThreeLives() throws Exception {
        BattleView screen = Emulator.play(1);
        // over the refill block and onto the spikes, to stay there
        Emulator.hold(screen, KEY_NUM6, () -> screen.lives == 3 && screen.playerPixelX > 130);
        // Box mode 1 is the game-over box.
        Emulator.waitFor(() -> (Integer) Emulator.get(screen, "endBoxMode") == 1);
        assertEquals(0, screen.lives);
        String[] lines = (String[]) Emulator.get(screen, "lines");
        assertEquals("[Game over, Press fire to play the, level again.]", Arrays.toString(Arrays.copyOf(lines, 3)));
        Emulator.tap(screen, KEY_NUM5);                                    // too soon: the box waits a second
        Thread.sleep(300);
        assertEquals(true, Emulator.get(screen, "messageShown"));
        // endBoxTime counts the box's milliseconds; fire takes effect only past 1000.
        Emulator.waitFor(() -> (Integer) Emulator.get(screen, "endBoxTime") > 1000);
        Emulator.tap(screen, KEY_NUM5);
        // The level reloads: state 1, loading, then 2, play.
        Emulator.waitForState(screen, 1);
        Emulator.waitForState(screen, 2);
        assertEquals(1, Emulator.get(screen, "currentLevel"));
        assertEquals(3, screen.lives);
        assertEquals(0, screen.coins);
        assertEquals(0, screen.specialShots);
        // The player starts the level again at x 48.
        assertEquals(48, screen.playerPixelX);
    }
}
