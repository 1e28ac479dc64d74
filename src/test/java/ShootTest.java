/*
 * Checks aiming and firing against the chaser in level 5 and a launcher in level 7. nearTheChaser
 * walks right to a given x and requires 10 special shots. shots reads shotKind, whose first entry
 * the tests watch go to 1 on firing and back to 0. A far shot that hits puts the chaser's respawn
 * timer above 0 and spends one shot. A shot that falls short leaves popup 12 and the chaser still
 * up. With no shots left, only a near chaser is aimed at.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 6: fire aims at the nearest target in reach; a far one takes a shot from the stock. */
public class ShootTest {
    private static int[] shots(BattleView screen) throws Exception {
        return (int[]) Emulator.get(screen, "shotKind");
    }

    /** Walks right over the refill blocks to where the chaser comes into reach. */
    private static BattleView nearTheChaser(int x) throws Exception {
        BattleView screen = Emulator.play(5);
        Emulator.hold(screen, KEY_NUM6, () -> screen.playerPixelX >= x);
        assertEquals(10, screen.specialShots);
        return screen;
    }

    @Test
    public void aFarTargetTakesAShotThatHitsIt() throws Exception {
        BattleView screen = nearTheChaser(157);
        Emulator.waitFor(() -> screen.targetType == 11 && screen.targetFar && screen.chaserX[0] < 200);
        Emulator.tap(screen, KEY_NUM5);
        Emulator.waitFor(() -> shots(screen)[0] == 1);
        Emulator.waitFor(() -> screen.chaserRespawnTimer[0] > 0);         // down, and back later
        assertEquals(9, screen.specialShots);
        assertEquals(0, shots(screen)[0]);
    }

    @Test
    public void aShotThatFallsShortStopsOnTheGround() throws Exception {
        BattleView screen = nearTheChaser(157);
        // Here the chaser is at x 205 or more with chaserFacing 1, against below 200 in the test
        // above, and the shot lands without reaching it.
        Emulator.waitFor(() -> screen.targetType == 11 && screen.targetFar && screen.chaserX[0] >= 205
                && screen.chaserFacing[0] == 1);
        Emulator.tap(screen, KEY_NUM5);
        Emulator.waitFor(() -> shots(screen)[0] == 1);
        Emulator.waitFor(() -> shots(screen)[0] == 0);
        int[] popups = (int[]) Emulator.get(screen, "popupIcon");
        assertTrue(Arrays.toString(popups), Arrays.toString(popups).contains("12"));  // the dust where it fell
        assertEquals(0, screen.chaserRespawnTimer[0]);                     // the chaser is still up
    }

    @Test
    public void aChargedShotReleasedOnTheLaunchersAimPointFlies() throws Exception {
        BattleView screen = Emulator.play(7);
        // The target fields are set and fireShot is called in one block synchronized on the
        // screen. So shotKind[0] is checked before any other code that locks the screen can change
        // it.
        synchronized (screen) {
            screen.targetType = 16;
            screen.targetIndex = 0;
            Emulator.call(screen, "fireShot", 1, 563, screen.launcherX[0] + 10, screen.launcherY[0] + 4, 11, 18, 1);
            assertEquals(1, shots(screen)[0]);
        }
    }

    @Test
    public void withoutShotsOnlyANearTargetIsAimedAt() throws Exception {
        BattleView screen = nearTheChaser(177);
        synchronized (screen) {
            screen.specialShots = 0;
        }
        Emulator.waitFor(() -> screen.chaserX[0] >= 205 && screen.chaserFacing[0] == 1);
        Thread.sleep(150);                                                 // the chaser walks off, out of near reach
        // After the 150 ms wait no target is set, shown by targetType -1, until the chaser comes
        // back within near reach.
        assertEquals(-1, screen.targetType);
        Emulator.waitFor(() -> screen.targetType == 11);
        assertEquals(false, screen.targetFar);
        Emulator.tap(screen, KEY_NUM5);
        Emulator.waitFor(() -> screen.chaserRespawnTimer[0] > 0);
        assertEquals(0, screen.specialShots);
    }
}
