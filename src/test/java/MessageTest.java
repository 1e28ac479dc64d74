/*
 * Opens a hint sign on level 9 while right is held and checks its text box. Every wrapped line
 * must fit 116 pixels, and the lines joined with spaces must give text 32 again. Down and up move
 * firstLine between pages, and fire pages on until the last page, where it closes the box. A
 * second test starts a rank-1 new game, which goes straight to play and opens the first sign
 * without any key.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Job 9: a hint sign opens a paged text box; up and down page it, fire closes it. */
public class MessageTest {
    private static int page(BattleView screen) throws Exception {
        return (Integer) Emulator.get(screen, "firstLine");
    }

    @Test
    public void theSignsTextIsWrappedAndPagedAndFireClosesIt() throws Exception {
        // Right is pressed and not released until the end, to check that the box clears held keys.
        BattleView screen = Emulator.play(9);
        screen.keyPressed(KEY_NUM6);
        Emulator.waitFor(() -> screen.targetType == 3);
        Emulator.tap(screen, KEY_NUM5);
        Emulator.waitFor(() -> (Boolean) Emulator.get(screen, "messageShown"));
        String[] lines = (String[]) Emulator.get(screen, "lines");
        int count = (Integer) Emulator.get(screen, "lineCount");
        assertTrue(count > (Integer) Emulator.get(screen, "linesPerPage"));
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < count; i++) {
            // Face 64, style 1 and size 8 are the proportional, bold and small MIDP font
            // constants, measured against the 116-pixel line width.
            assertTrue(lines[i], Font.getFont(64, 1, 8).stringWidth(lines[i]) <= 116);
            text.append(i == 0 ? "" : " ").append(lines[i]);
        }
        // Joining with single spaces reproduces the text, so wrapping only breaks at single
        // spaces.
        assertEquals(GameMIDlet.getText(32), text.toString());
        assertTrue(screen.hasMoreBelow());                                  // the arrow down

        Emulator.tap(screen, KEY_NUM8);
        Emulator.waitFor(() -> page(screen) == 5);
        assertTrue(screen.hasMoreAbove() && !screen.hasMoreBelow());
        Emulator.tap(screen, KEY_NUM2);
        Emulator.waitFor(() -> page(screen) == 0);
        // On the first page fire turns the page; only on the last page does it close the box.
        Emulator.tap(screen, KEY_NUM5);
        Emulator.waitFor(() -> page(screen) == 5);
        Emulator.tap(screen, KEY_NUM5);
        Emulator.waitFor(() -> !(Boolean) Emulator.get(screen, "messageShown"));
        // right was still held when the box opened; play goes on with it let go
        assertEquals(false, ((boolean[]) Emulator.get(screen, "keysHeld"))[1]);
        int x = screen.playerPixelX;
        Thread.sleep(300);
        assertEquals(x, screen.playerPixelX);
        screen.keyReleased(KEY_NUM6);
    }

    @Test
    public void aNewGameOpensTheFirstSignByItself() throws Exception {
        // Rank 1 skips the world list, so a new game goes straight to play.
        BattleView screen = Emulator.restart(0, 1).screen;
        Emulator.choose("New game");
        Emulator.waitForState(screen, 2);
        Emulator.hold(screen, KEY_NUM6, () -> (Boolean) Emulator.get(screen, "messageShown"));
        assertEquals("Walk with left and", ((String[]) Emulator.get(screen, "lines"))[0]);
    }
}
