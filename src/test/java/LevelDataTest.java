/*
 * Loads all 16 levels directly through the screen's private loadLevel and checks each one. The map
 * must be mapWidth × mapHeight bytes, the cell under the first spawn must have a tile class of 2
 * or more, and the first exit must lead to the next level. Across all levels it also checks that
 * every object type and the listed tile codes appear at least once, and that each image field is
 * set after loadImage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The game data: every level loads through the screen's own load path, and every image decodes. */
public class LevelDataTest {
    /**
     * Index type − 1 gives the count field of object type 1 to 16; a count above 0 marks the type
     * as used.
     */
    private static final String[] COUNTS = {"spawnCount", "exitCount", "signCount", "orbiterCount",
        "ropeCount", "platformCount", "gateCount", "buttonCount", "plateCount", "hazardCount", "chaserCount",
        "bouncerCount", "walkerCount", "turretCount", "flierCount", "launcherCount"};
    private static final String[] IMAGES = {"walkerImage", "animTilesImage", "turretImage", "chaserImage", "launcherImage",
        "orbiterImage", "arrowImage", "hudImage", "playerImage", "airImage", "tileImage"};

    @Test
    public void everyLevelLoadsWithItsSpawnOnGroundAndItsExitToTheNextLevel() throws Exception {
        BattleView screen = Emulator.start().screen;
        int[] tileClasses = (int[]) Emulator.get(screen, "tileClasses");
        Set<Integer> types = new HashSet<Integer>();
        Set<Integer> tiles = new HashSet<Integer>();
        for (int level = 0; level < 16; level++) {
            Emulator.call(screen, "loadLevel", level);
            byte[] map = (byte[]) Emulator.get(screen, "levelBytes");
            assertEquals(screen.mapWidth * screen.mapHeight, map.length);
            for (byte tile : map) {
                tiles.add((int) tile);
            }
            for (int type = 1; type <= 16; type++) {
                if ((Integer) Emulator.get(screen, COUNTS[type - 1]) > 0) {
                    types.add(type);
                }
            }
            // Cells are 12 pixels, so the tile below the spawn is one row under spawnY / 12. For
            // example, a spawn at (48, 60) reads column 4, row 6.
            int ground = map[(screen.spawnY[0] / 12 + 1) * screen.mapWidth + screen.spawnX[0] / 12];
            assertTrue("level " + level, tileClasses[ground] >= 2);
            assertEquals(level + 1, screen.exitTarget[0]);
            // Image ids 0 to 10 are loaded for every level, so a failing decode shows up at the
            // level that triggers it.
            for (int id = 0; id <= 10; id++) {
                screen.loadImage(id);
            }
        }
        // All 16 types must occur somewhere across the levels, not in each level.
        assertEquals(16, types.size());
        // ground, refill, spikes, ledges, one-way, climbing wall, lava, water edge, water, life, coins
        for (int tile : new int[] {0, 1, 2, 3, 4, 5, 7, 12, 13, 16, 19, 20, 21}) {
            assertTrue("tile " + tile, tiles.contains(tile));
        }
        for (String image : IMAGES) {
            assertNotNull(image, Emulator.get(screen, image));
        }
    }
}
