/*
 * Drives the end-of-level box from a continued save. walkToTheDoor holds right past x 118, presses
 * up at the door and reads the first six lines of the box. The tests then check the summary text,
 * the record store values that Emulator.saved reads back, and what closing the box leads to: the
 * named level, or the end of the MIDlet after the game-complete box.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.microemu.MIDletBridge;
import org.junit.Test;

/** Job 11: an exit shows the summary, saves the progress and starts the level it names. */
public class LevelCompleteTest {
    private static int box(BattleView screen) throws Exception {
        return (Integer) Emulator.get(screen, "endBoxMode");
    }

    /** Walks the first level's layout to its door: over the step, through both coins. */
    private static String[] walkToTheDoor(BattleView screen) throws Exception {
        // Right stays pressed until the box opens, so the walk is not cut short.
        screen.keyPressed(KEY_NUM6);
        Emulator.waitFor(() -> screen.playerPixelX >= 118);
        // Up at the door opens the exit; right is released only once endBoxMode is no longer 0.
        Emulator.tap(screen, KEY_NUM2);
        Emulator.waitFor(() -> box(screen) != 0);
        screen.keyReleased(KEY_NUM6);
        return Arrays.copyOf((String[]) Emulator.get(screen, "lines"), 6);
    }

    @Test
    public void theSummaryIsSavedAndClosingItStartsTheNextLevel() throws Exception {
        // Continues level 9 with rank 1, so the save is expected to gain rank 4 after the exit.
        BattleView screen = Emulator.play(9, 1);
        String[] lines = walkToTheDoor(screen);
        assertEquals(3, box(screen));
        int coins = screen.coins;
        int bonus = Integer.parseInt(lines[2].substring("Bonus ".length()));
        // Score is (coins + 1) × bonus; for example, 2 coins and a bonus of 290 give 870. Total
        // equals score because the save started with score 0.
        assertTrue(bonus > 280 && bonus <= 300);
        assertEquals("[Level complete!, , Bonus " + bonus + ", Coins " + coins + ", Score " + (coins + 1) * bonus
                + ", Total " + (coins + 1) * bonus + "]", Arrays.toString(lines));
        assertArrayEquals(new int[] {10, (coins + 1) * bonus, 4}, Emulator.saved());

        // Fire is only taken once the box has been up for more than a second.
        Emulator.waitFor(() -> (Integer) Emulator.get(screen, "endBoxTime") > 1000);
        // The first fire turns the page; the second closes the box and loads level 10 through the
        // loading state.
        Emulator.tap(screen, KEY_NUM5);                                    // the second page
        Thread.sleep(100);
        Emulator.tap(screen, KEY_NUM5);
        Emulator.waitForState(screen, 1);
        Emulator.waitForState(screen, 2);
        assertEquals(10, Emulator.get(screen, "currentLevel"));
    }

    @Test
    public void anEarlyWorldsExitKeepsTheHigherRankSaved() throws Exception {
        // Rank 6 is saved before the exit, so the higher saved rank must stay.
        walkToTheDoor(Emulator.play(9, 6));
        assertEquals(6, Emulator.saved()[2]);                               // level 10 alone gives rank 4
    }

    @Test
    public void theLastExitCompletesTheGameAndEndsIt() throws Exception {
        // Level 15 is the last; its exit shows box mode 2 and saves progress 16.
        BattleView screen = Emulator.play(15);
        String[] lines = walkToTheDoor(screen);
        assertEquals(2, box(screen));
        assertEquals("Game complete!", lines[0]);
        assertEquals(16, Emulator.saved()[0]);
        GameMIDlet midlet = Emulator.midlet();
        Emulator.tap(screen, KEY_NUM5);                                    // the second page
        // Fire after 1.5 s but before 3 s is ignored, so the MIDlet must still be current.
        Emulator.waitFor(() -> (Integer) Emulator.get(screen, "endBoxTime") > 1500);
        Emulator.tap(screen, KEY_NUM5);                                    // the box waits three seconds
        Thread.sleep(300);
        assertEquals(midlet, MIDletBridge.getCurrentMIDlet());
        Emulator.waitFor(() -> (Integer) Emulator.get(screen, "endBoxTime") > 3000);
        Emulator.tap(screen, KEY_NUM5);
        // A new current MIDlet shows the game ended and the emulator moved on.
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
