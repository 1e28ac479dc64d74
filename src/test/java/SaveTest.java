/*
 * Checks the saved record across restarts. A first start leaves {0, 0, 1}. A saved {5, 300, 3} is
 * read into progress, bestScore and bestRank and kept as it is. A two-byte record, or a progress
 * of -1, is replaced by {0, 0, 1} on the next start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 14: the record store save keeps progress, score and rank; a bad record is rebuilt. */
public class SaveTest {
    private static BattleView restart() throws Exception {
        // Exiting the running MIDlet first makes each check read the save from a fresh start.
        Emulator.midlet().exit();
        return Emulator.start().screen;
    }

    @Test
    public void theSaveIsKeptAcrossStartsAndABadOneIsRebuilt() throws Exception {
        // a first start writes the defaults
        Emulator.start();
        assertArrayEquals(new int[] {0, 0, 1}, Emulator.saved());

        Emulator.save(5, 300, 3);
        BattleView screen = restart();
        assertEquals(5, Emulator.get(screen, "progress"));
        assertEquals(300, Emulator.get(screen, "bestScore"));
        assertEquals(3, Emulator.get(screen, "bestRank"));
        assertArrayEquals(new int[] {5, 300, 3}, Emulator.saved());

        Emulator.saveBytes(new byte[] {1, 2});
        restart();
        assertArrayEquals(new int[] {0, 0, 1}, Emulator.saved());
        assertEquals(Arrays.asList("New game", "Exit"), Emulator.entries());

        Emulator.save(-1, 300, 3);
        restart();
        assertArrayEquals(new int[] {0, 0, 1}, Emulator.saved());
    }
}
