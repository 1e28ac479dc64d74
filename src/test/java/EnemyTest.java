/*
 * Plays saved levels through the emulator and checks enemies and hazards against the player. Most
 * tests move the player with held keys and wait for a change in lives or in an enemy field. Two
 * tests skip the walking: they set positions and timers by hand under the screen's lock and call
 * one update method directly. flying tells whether a shot of a given kind is in the air.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 8: enemies move and attack, hazards hurt; a hit costs a life and gives a blink time. */
public class EnemyTest {
    /**
     * Scans every slot of shotKind, so a kind counts as flying if any slot holds it.
     */
    private static boolean flying(BattleView screen, int kind) throws Exception {
        for (int shot : (int[]) Emulator.get(screen, "shotKind")) {
            if (shot == kind) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void deadlyTilesCostALifeAndTheBlinkTimeSparesTheNext() throws Exception {
        BattleView screen = Emulator.play(1);
        // Releases right once the player is past x 130 while lives still reads 3.
        Emulator.hold(screen, KEY_NUM6, () -> screen.lives == 3 && screen.playerPixelX > 130);   // onto the spikes
        // The 60 ms tolerance covers the frames that pass between the hit and this read.
        assertEquals(1300, screen.invulnerableTime, 60);
        // 900 ms stays inside the 1300 ms blink time, so standing on the tile must not cost a life
        // yet.
        Thread.sleep(900);
        assertEquals(3, screen.lives);
        Emulator.waitFor(() -> screen.lives == 2);                           // still on them after the blink

        // A fresh MIDlet on level 2 checks a second deadly tile, reached by walking left.
        BattleView lava = Emulator.play(2);
        Emulator.hold(lava, KEY_NUM4, () -> lava.lives == 2);
    }

    @Test
    public void aHazardBlockHurtsOnlyWhileItShows() throws Exception {
        BattleView screen = Emulator.play(6);
        Emulator.hold(screen, KEY_NUM6, () -> screen.playerPixelX >= 110);
        // Waiting for on and then off starts the measurement at the beginning of an off phase, so
        // the 1.5 s sleep falls inside it.
        Emulator.waitFor(() -> screen.isHazardActive(0) == 1);
        Emulator.waitFor(() -> screen.isHazardActive(0) == 0);
        int lives = screen.lives;
        Thread.sleep(1500);
        assertEquals(lives, screen.lives);
        Emulator.waitFor(() -> screen.isHazardActive(0) == 1);
        Emulator.waitFor(() -> screen.lives == lives - 1);
    }

    @Test
    public void theFishBitesSwimmers() throws Exception {
        BattleView screen = Emulator.play(2);
        // Right is held until playerState reaches 4, and the test then waits for the bite.
        Emulator.hold(screen, KEY_NUM6, () -> (Integer) Emulator.get(screen, "playerState") == 4);
        Emulator.waitFor(() -> screen.lives == 2);
        assertTrue(screen.air > 0);                                         // bitten, not drowned
    }

    @Test
    public void theChaserPatrolsAndHurtsOnTouch() throws Exception {
        BattleView screen = Emulator.play(5);
        // The patrol is checked only after the view reaches the chaser, then the player walks on
        // into it.
        Emulator.hold(screen, KEY_NUM6, () -> screen.playerPixelX >= 140);  // the chaser comes into view
        int x = screen.chaserX[0];
        Emulator.waitFor(() -> screen.chaserX[0] != x);
        Emulator.hold(screen, KEY_NUM6, () -> screen.lives == 2);
        // The x range shows the life was lost near the chaser, not elsewhere on the level.
        assertTrue(screen.playerPixelX > 170 && screen.playerPixelX < 250);
    }

    @Test
    public void theBouncerStopsAndThrowsAtThePlayerAhead() throws Exception {
        BattleView screen = Emulator.play(5);
        // Walking left to x 88 or less puts the player ahead of the bouncer, which must then throw
        // a shot of kind 5.
        Emulator.hold(screen, KEY_NUM4, () -> screen.playerPixelX <= 88);
        Emulator.waitFor(() -> flying(screen, 5));
        Emulator.waitFor(() -> screen.lives == 2);
    }

    @Test
    public void theOrbiterMovesWhileItsAreaIsInView() throws Exception {
        BattleView screen = Emulator.play(5);
        // Records the position while the orbiter's area is out of view.
        int x = screen.orbiterXFixed[0];
        Thread.sleep(500);
        assertEquals(x, screen.orbiterXFixed[0]);                           // out of view
        Emulator.hold(screen, KEY_NUM6, () -> screen.viewX > 180);
        Emulator.waitFor(() -> screen.orbiterXFixed[0] != x);
    }

    @Test
    public void theTurretAndTheLauncherFireAtThePlayerInReach() throws Exception {
        BattleView screen = Emulator.play(6);
        Emulator.hold(screen, KEY_NUM6, () -> flying(screen, 11));

        BattleView launcher = Emulator.play(7);
        Emulator.hold(launcher, KEY_NUM6, () -> flying(launcher, 8));
    }

    @Test
    public void theTurretAndTheLauncherFireAtAPlayerOnTheirAimPoint() throws Exception {
        BattleView screen = Emulator.play(6);
        // The lock keeps the frame loop from moving the player or changing timers between these
        // lines. Emulator.call locks the same screen again, which Java allows because monitors are
        // reentrant.
        synchronized (screen) {
            screen.playerPixelX = screen.turretX[0] + 2;                      // level with it, 4 below
            screen.playerPixelY = screen.turretY[0] + 2;
            screen.turretActive[0] = true;                                    // in view
            screen.turretCooldown[0] = -780;
            Emulator.call(screen, "updateTurret", 0);
            assertTrue(flying(screen, 11));
        }

        BattleView launcher = Emulator.play(7);
        synchronized (launcher) {
            launcher.playerPixelX = launcher.launcherX[0] + 2;
            launcher.playerPixelY = launcher.launcherY[0] + 2;
            launcher.launcherTimer[0] = -780;
            Emulator.call(launcher, "updateLauncher", 0);
            assertTrue(flying(launcher, 8));
        }
    }

    @Test
    public void theExitStaysShutUntilTheLauncherIsBeaten() throws Exception {
        BattleView screen = Emulator.play(7);
        // Walks until the near target is of type 16; endBoxMode still 0 means no end box opened.
        Emulator.hold(screen, KEY_NUM6, () -> screen.targetType == 16 && !screen.targetFar);
        assertEquals(0, Emulator.get(screen, "endBoxMode"));                // walked through the door
        // Three fire taps, 600 ms apart, must bring the first launcher's health to 0; the message
        // prints every launcher's health if not.
        for (int hit = 0; hit < 3; hit++) {
            Emulator.tap(screen, KEY_NUM5);
            Thread.sleep(600);
        }
        assertEquals(Arrays.toString(screen.launcherHealth), 0, screen.launcherHealth[0]);
        Emulator.hold(screen, KEY_NUM4, () -> (Integer) Emulator.get(screen, "endBoxMode") == 3);
    }

    @Test
    public void theFlierStartedByThePlateStrikes() throws Exception {
        BattleView screen = Emulator.play(4);
        // -1 before the plate is touched; a path position of 0 or more means the flier has set
        // off.
        assertEquals(-1, screen.flierPathPos[0]);
        Emulator.hold(screen, KEY_NUM6, () -> screen.flierPathPos[0] >= 0);
        Emulator.waitFor(() -> screen.lives == 2);
    }
}
