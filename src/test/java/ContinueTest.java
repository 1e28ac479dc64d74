import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: continue loads the saved level with 3 lives and no coins or shots. */
public class ContinueTest {
    @Test
    public void continueLoadsTheSavedLevel() throws Exception {
        // The save holds level 4 and rank 2. Continue must start that level afresh.
        BattleView screen = Emulator.play(4, 2);
        assertEquals(4, Emulator.get(screen, "currentLevel"));
        assertEquals(3, screen.lives);
        assertEquals(0, screen.coins);
        assertEquals(0, screen.specialShots);
        assertEquals(true, screen.isRunning());
    }
}
