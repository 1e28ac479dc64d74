/*
 * Runs the game's menu and lifecycle. On its first start it builds the BattleView and asks it
 * whether a saved game can go on. It then shows a list of continue (only when possible), new game
 * and exit, each labelled from the text table, which is loaded on first use. Choosing an entry
 * either shows the screen and starts its frame loop through update or resumeGame, or ends the
 * MIDlet. pauseApp and destroyApp stop the screen's loop, and in this class only exit calls
 * notifyDestroyed.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the game screen, offers continue, a new game and exit, and holds the string
 * table that the screen reads. Line n of /text.txt is text n.
 */
public class GameMIDlet extends MIDlet implements CommandListener {
    /**
     * Filled on the first getText call and shared from then on; an id past the last line throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] texts;
    BattleView screen;
    private List choices;
    private boolean canContinue;

    public static String getText(int id) {
        if (texts == null) {
            texts = readLines("/text.txt");
        }
        return texts[id];
    }

    /**
     * Splits on \n and drops every \r, so CRLF and LF files give the same lines. The text after
     * the last \n is always added, so a file that ends in a newline yields one extra empty entry.
     * Any read failure is swallowed, and the lines gathered up to that point are kept.
     */
    private static String[] readLines(String name) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStream is = GameMIDlet.class.getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            reader.close();
        } catch (Exception e) {
        }
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    protected void startApp() {
        // Only the first start builds the menu. A later startApp, after a pause, restarts the
        // frame loop unless the menu is what is on screen.
        if (screen == null) {
            screen = new BattleView();
            screen.enter(this);
            // Continue is offered only when the screen has a game to go on with.
            canContinue = screen.isRunning();
            choices = new List(getText(0), List.IMPLICIT);
            if (canContinue) {
                choices.append(getText(1), null);
            }
            choices.append(getText(2), null);
            choices.append(getText(3), null);
            choices.setCommandListener(this);
            Display.getDisplay(this).setCurrent(choices);
        } else if (Display.getDisplay(this).getCurrent() != choices) {
            screen.update();
        }
    }

    protected void pauseApp() {
        screen.stopGame();
    }

    protected void destroyApp(boolean unconditional) {
        screen.stop();
    }

    public void commandAction(Command c, Displayable d) {
        int choice = choices.getSelectedIndex();
        // The list has no continue entry when canContinue is false, so the index is shifted to
        // keep 0 for continue, 1 for new game and 2 for exit. For example, with two entries,
        // picking index 1 gives 2 and exits. The command and displayable are ignored; only the
        // selection counts.
        if (!canContinue) {
            choice++;
        }
        if (choice == 2) {
            exit();
            return;
        }
        Display.getDisplay(this).setCurrent(screen);
        if (choice == 0) {
            screen.update();
        } else {
            screen.resumeGame();
        }
    }

    /** Ends the MIDlet; the screen calls it once it is finished. */
    public void exit() {
        // notifyDestroyed does not call destroyApp, so the screen's loop is stopped here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
