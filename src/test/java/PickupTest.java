/*
 * Walks right over pickups in levels 9, 1 and 2 and checks the counters and the tiles left behind.
 * The second test runs level 1 twice. From the level's own starting values, lives reach 4, shots
 * reach 5 and both tiles are cleared to 0. With lives set to 6 and shots to 8, lives stay 6, tile
 * (7, 11) stays 19 and shots end at 10.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: coin, extra-life and refill tiles are taken by walking through or over them. */
public class PickupTest {
    @Test
    public void aCoinCountsAndItsTileChanges() throws Exception {
        BattleView screen = Emulator.play(9);
        assertEquals(20, Emulator.tile(screen, 8, 10));
        Emulator.hold(screen, KEY_NUM6, () -> screen.playerPixelX >= 110);
        assertEquals(1, screen.coins);
        assertEquals(23, Emulator.tile(screen, 8, 10));
    }

    @Test
    public void extraLifeAndRefillBlocksUpToTheirCaps() throws Exception {
        BattleView screen = Emulator.play(1);
        Emulator.hold(screen, KEY_NUM6, () -> screen.playerPixelX >= 110);
        assertEquals(4, screen.lives);
        assertEquals(5, screen.specialShots);
        assertEquals(0, Emulator.tile(screen, 7, 11));
        assertEquals(0, Emulator.tile(screen, 8, 11));

        BattleView full = Emulator.play(1);
        synchronized (full) {
            full.lives = 6;
            full.specialShots = 8;
        }
        Emulator.hold(full, KEY_NUM6, () -> full.playerPixelX >= 110);
        assertEquals(6, full.lives);
        assertEquals(19, Emulator.tile(full, 7, 11));                       // left for later
        assertEquals(10, full.specialShots);
    }

    @Test
    public void aCoinUnderWaterLeavesWater() throws Exception {
        BattleView screen = Emulator.play(2);
        // The coin under water must leave tile 17 rather than the 23 that a coin leaves in level
        // 9.
        Emulator.hold(screen, KEY_NUM6, () -> screen.coins == 1);
        assertEquals(17, Emulator.tile(screen, 8, 12));
    }
}
