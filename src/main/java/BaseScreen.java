import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: a frame loop ticks the screen and repaints it, key events arrive with their
 * game action, and the MIDlet drives the lifecycle calls.
 */
public abstract class BaseScreen extends Canvas implements CommandListener, Runnable {
    public GameMIDlet midlet;
    private Thread loop;
    private boolean suspended;

    public abstract void tick(int elapsed, int frame);

    public abstract void paintScene(Graphics g);

    public abstract void keyPressed(int keyCode, int gameAction);

    public abstract void keyReleased(int keyCode, int gameAction);

    public boolean isFinished() {
        return false;
    }

    public void enter(Object o) {
        midlet = (GameMIDlet) o;
    }

    /** Starts the frame loop for a new game. */
    public void resumeGame() {
        startLoop();
    }

    /** The screen is shown again: the frame loop goes on. */
    public void update() {
        startLoop();
    }

    /** Pauses: the frame loop stops until update or resumeGame. */
    public void stopGame() {
        loop = null;
    }

    /** Leaving the screen: the frame loop ends. */
    public void stop() {
        loop = null;
    }

    public void commandAction(Command c, Displayable d) {
    }

    public boolean isForeground() {
        return isShown();
    }

    /** The game was hidden while playing; showing it again resumes it. */
    public void suspendGame() {
        suspended = true;
    }

    protected void showNotify() {
        // The loop restarts only after suspendGame; a plain show does not undo stopGame.
        if (suspended) {
            suspended = false;
            update();
        }
    }

    private synchronized void startLoop() {
        suspended = false;
        // At most one frame thread: a start while one runs does nothing. The method is
        // synchronized so two starts can't both see null and start two threads.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        int frame = 0;
        // The loop runs only while loop still names this thread. Clearing it ends the thread after
        // its current frame, and a later startLoop makes a fresh thread while the old one runs
        // out.
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            // elapsed is the milliseconds since the previous tick, so the first tick gets about 0.
            tick((int) (now - last), frame++);
            last = now;
            if (isFinished()) {
                // The loop is cleared before exit, so no further tick runs once the MIDlet is
                // ending.
                loop = null;
                midlet.exit();
                return;
            }
            repaint();
            serviceRepaints();
            try {
                // Each frame takes at least 20 ms plus tick and paint time.
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        paintScene(g);
    }

    protected void keyPressed(int keyCode) {
        keyPressed(keyCode, gameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        keyReleased(keyCode, gameAction(keyCode));
    }

    private int gameAction(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // Key codes getGameAction rejects get game action 0.
            return 0;
        }
    }
}
