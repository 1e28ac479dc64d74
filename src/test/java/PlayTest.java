/*
 * Plays levels 1, 2 and 4 through the number keys. It checks position, camera, HUD pixels and the
 * playerState value that each move ends in. The tests press keys through Emulator.hold and
 * Emulator.tap, then wait on pixel coordinates or states before each check.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: keys move the player through the level; the camera follows; map, sprites and HUD are drawn. */
public class PlayTest {
    private static int state(BattleView screen) throws Exception {
        return (Integer) Emulator.get(screen, "playerState");
    }

    @Test
    public void walkJumpStopAtWallsWithTheCameraAndHud() throws Exception {
        BattleView screen = Emulator.play(1);
        assertEquals(0xff3c3c, Emulator.pixel(screen, 8, 7));            // the lives icon
        assertEquals(0x003cff, Emulator.pixel(screen, screen.playerPixelX - screen.viewX + 5,
                screen.playerPixelY - screen.viewY + 9));                  // the player, facing right
        Emulator.hold(screen, KEY_NUM6, () -> screen.playerPixelX >= 200);
        // The 128-pixel-wide view must have scrolled past x 100 while its right edge stays short
        // of mapWidth * 12.
        assertTrue(screen.viewX > 100 && screen.viewX + 128 < screen.mapWidth * 12);
        Emulator.tap(screen, KEY_NUM2);
        // The jump shows first as a rise above y 100, then as a landing back in state 0 at y 117.
        Emulator.waitFor(() -> screen.playerPixelY < 100);
        Emulator.waitFor(() -> state(screen) == 0);
        assertEquals(117, screen.playerPixelY);
        // the climbing wall at the left stops the walk
        Emulator.hold(screen, KEY_NUM4, () -> screen.viewX == 0 && screen.playerPixelX == 32);
        // Waiting 200 ms and still reading x 32 shows that the walk stays stopped at the wall.
        Thread.sleep(200);
        assertEquals(32, screen.playerPixelX);
    }

    @Test
    public void climbTheWall() throws Exception {
        BattleView screen = Emulator.play(1);
        Emulator.hold(screen, KEY_NUM4, () -> screen.playerPixelX == 32);
        Emulator.tap(screen, KEY_NUM2);
        Emulator.waitFor(() -> state(screen) == 3);
        Emulator.hold(screen, KEY_NUM2, () -> screen.playerPixelY == 57);  // the top of the wall
        // Left stays pressed across the tap, and the landing at y 45 is 12 pixels above the 57
        // reached at the top of the wall.
        screen.keyPressed(KEY_NUM4);
        Emulator.tap(screen, KEY_NUM2);
        Emulator.waitFor(() -> screen.playerPixelY == 45 && state(screen) == 0);  // on the block
        screen.keyReleased(KEY_NUM4);
        assertEquals(1, screen.coins);                                     // and its coin
    }

    @Test
    public void hangFromTheLedgeAndClimbOn() throws Exception {
        BattleView screen = Emulator.play(1);
        Emulator.hold(screen, KEY_NUM6, () -> screen.playerPixelX >= 150);
        Emulator.tap(screen, KEY_NUM2);
        Emulator.waitFor(() -> state(screen) == 7);
        assertEquals(97, screen.playerPixelY);
        // A second tap from state 7 at y 97 ends in state 0 at y 81, 16 pixels higher.
        Emulator.tap(screen, KEY_NUM2);
        Emulator.waitFor(() -> state(screen) == 0);
        assertEquals(81, screen.playerPixelY);                              // on the ledge
    }

    @Test
    public void rideTheRopeOverThePit() throws Exception {
        BattleView screen = Emulator.play(4);
        // Right is pressed and not released, so the jump tapped at x 89 or more starts while
        // running; right is released only once state 5 is reached.
        screen.keyPressed(KEY_NUM6);
        Emulator.waitFor(() -> screen.playerPixelX >= 89);
        Emulator.tap(screen, KEY_NUM2);                                    // a running jump
        Emulator.waitFor(() -> state(screen) == 5);
        screen.keyReleased(KEY_NUM6);
        int position = (Integer) Emulator.get(screen, "ropePosition");
        // Holding up must bring ropePosition more than 50 below the value read on catching the
        // rope.
        Emulator.hold(screen, KEY_NUM2, () -> (Integer) Emulator.get(screen, "ropePosition") < position - 50);
        Emulator.tap(screen, KEY_NUM6);
        Emulator.waitFor(() -> state(screen) == 0);
        assertTrue(screen.playerPixelX > 155);                              // past the spikes
    }

    @Test
    public void swimWithTheAirMeterAndDrownWhenItRunsOut() throws Exception {
        BattleView screen = Emulator.play(2);
        Emulator.hold(screen, KEY_NUM6, () -> state(screen) == 4);
        Emulator.hold(screen, KEY_NUM6, () -> screen.playerPixelX >= 140);
        // Diving with down until air falls below 29000 makes the meter show at (119, 124).
        Emulator.hold(screen, KEY_NUM8, () -> screen.air < 29000);
        assertEquals(0x82dcff, Emulator.pixel(screen, 119, 124));          // the air meter
        // up leaves the water, and out of it the air fills again
        Emulator.hold(screen, KEY_NUM2, () -> state(screen) == 1);
        Emulator.waitFor(() -> screen.air == 30000);
        Emulator.hold(screen, KEY_NUM8, () -> state(screen) == 4);
        int lives = screen.lives;
        // Staying in state 4 after the refill to 30000 costs exactly one life, and air then reads
        // 0.
        Emulator.waitFor(() -> screen.lives == lives - 1);
        assertEquals(0, screen.air);
    }
}
