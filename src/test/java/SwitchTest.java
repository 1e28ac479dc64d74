/*
 * Checks that the level 3 button and plate change the gate tiles and move the first platform. gate
 * packs tiles (14, 9) and (14, 10) into one number: 100100 means both read 100, and 38038 means
 * both read 38. The second test presses the button and runs right over it. It then waits for the
 * platform to come down to y 120 to 126 and holds right until playerState is 9, so the player
 * rides the platform up.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: buttons and pressure plates move platforms, open and close gates and start fliers. */
public class SwitchTest {
    private static int gate(BattleView screen) throws Exception {
        // The packing holds only while tile (14, 10) is below 1000; two tiles of 100 give 100 *
        // 1000 + 100 = 100100.
        return Emulator.tile(screen, 14, 9) * 1000 + Emulator.tile(screen, 14, 10);
    }

    @Test
    public void theButtonOpensAndClosesTheGate() throws Exception {
        BattleView screen = Emulator.play(3);
        assertEquals(100100, gate(screen));                                 // shut
        Emulator.hold(screen, KEY_NUM6, () -> screen.targetType == 8 && !screen.targetFar);
        Emulator.tap(screen, KEY_NUM5);
        Emulator.waitFor(() -> gate(screen) == 38038);                      // open
        Thread.sleep(600);
        Emulator.tap(screen, KEY_NUM5);
        Emulator.waitFor(() -> gate(screen) == 100100);
    }

    @Test
    public void thePlateStartsThePlatformThatCarriesThePlayerUp() throws Exception {
        BattleView screen = Emulator.play(3);
        Emulator.hold(screen, KEY_NUM6, () -> screen.targetType == 8 && !screen.targetFar);
        Emulator.tap(screen, KEY_NUM5);
        screen.keyPressed(KEY_NUM6);
        Emulator.tap(screen, KEY_NUM2);                                    // over the button
        Emulator.waitFor(() -> screen.playerPixelX >= 212);
        screen.keyReleased(KEY_NUM6);
        assertEquals(true, ((boolean[]) Emulator.get(screen, "platformOn"))[0]);
        // on when the platform comes down to the ground
        Emulator.waitFor(() -> screen.platformY[0] >= 120 && screen.platformY[0] <= 126
                && screen.platformPreviousY[0] < screen.platformY[0]);
        Emulator.hold(screen, KEY_NUM6, () -> (Integer) Emulator.get(screen, "playerState") == 9);
        Emulator.waitFor(() -> screen.platformY[0] <= 73);
        // With int arguments and a delta this call uses the double overload, so the player may be
        // 14 to 16 pixels above the platform's y.
        assertEquals(screen.platformY[0] - 15, screen.playerPixelY, 1);
        Emulator.hold(screen, KEY_NUM6, () -> screen.playerPixelX >= 270);
        Emulator.waitFor(() -> screen.playerPixelY == 69);                  // up on the block
    }
}
