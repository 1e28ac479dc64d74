/*
 * Runs one screen of a tile-based platform game on MIDP. It reads level maps and object records
 * from a bundled resource, advances the simulation in fixed 60 ms steps, and paints the map,
 * sprites, HUD and message boxes. tick drives a small state machine: state 1 runs runLoadingStep
 * once per tick after the loading screen has been painted, state 2 plays, and state 3 shows a
 * level list. Each play step calls updatePopups, updateAll, updateGame, updateCamera and
 * updateShots in that order, all working on parallel per-type arrays that load fills. Progress,
 * score and rank persist as three ints in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Extends BaseScreen, which is reached through super for enter, update, stop, resumeGame, stopGame
 * and commandAction, and through its midlet field for the Display. The key callbacks, tick,
 * paintScene, updateGateTiles and commandAction are synchronized on this object, so input
 * handling, stepping and painting never run at the same time.
 */
public class BattleView extends BaseScreen {
    /**
     * Set in enter when a save holds progress 1 to 15. update consumes it by reloading that level
     * with fresh lives, shots and coins. startWorld and update clear it again.
     */
    private boolean continueAvailable = false;
    /**
     * True only after loadFromStore found a readable record with non-negative progress and rank.
     * resumeGame uses it to choose between the level list and a new game, and enter uses it to
     * decide whether a continue is offered.
     */
    private boolean saveLoaded = false;
    /**
     * Saved level index. checkExitReached sets it to the exit's target just before saving, and
     * update copies it into nextLevel when a continue is taken.
     */
    private int progress = 0;
    /**
     * World reached so far, from 1 to 6. checkExitReached never lowers it, buildMenu offers one
     * world entry per rank, and resumeGame opens the level list only when it is above 1.
     */
    private int bestRank = 1;
    /**
     * Level-select list, built in loading step 3 of state 3 and emptied by clearMenu when state 3
     * is left.
     */
    private List menuList = null;
    private Command backCommand;
    /**
     * Time spent in the current level, raised by 60 on every play step and reset in loading step
     * 1; checkExitReached turns it into the time bonus.
     */
    private int levelPlayTime;
    /**
     * Score summed over the levels played since startWorld. Each exit adds (coins + 1) times the
     * time bonus, and the total is written to the store with progress and rank.
     */
    private int bestScore;
    /**
     * 0 before the first load, 1 while loading, 2 while playing and 3 while the level list is up;
     * tick and paintScene both switch on it.
     */
    private int currentState;
    /**
     * State that tick switches to once loadingStep reaches 5.
     */
    private int nextState;
    /**
     * Counts loading ticks from 0 to 5. It selects the runLoadingStep case to run and sets the
     * filled width of drawLoadingBar.
     */
    private int loadingStep;
    /**
     * Set by drawLoadingScreen and cleared only by startLoading, so only the first loading step
     * waits for a painted loading frame; the later steps then run on consecutive ticks.
     */
    private boolean loadingPainted = false;
    /**
     * 0 during normal play, 1 after the last life is lost, 2 after the final exit and 3 after any
     * other exit. Any nonzero value stops advance in tick, darkens the message frame and picks the
     * close action in scrollMessage.
     */
    private int endBoxMode;
    /**
     * Time since the end box opened, grown in tick up to about 50000; scrollMessage needs it above
     * 1000 or 3000 before a key press closes the box.
     */
    private int endBoxTime;
    /**
     * Images are cut from slices of /graphics.dat by loadImage. The enemy and hazard images load
     * only when the level has objects that use them, and leaveState(2) drops every image here
     * except arrowImage.
     */
    public Image tileImage = null;
    public Image playerImage = null;
    public Image airImage = null;
    public Image animTilesImage = null;
    public Image arrowImage = null;
    public Image turretImage = null;
    public Image launcherImage = null;
    public Image orbiterImage = null;
    public Image walkerImage = null;
    public Image chaserImage = null;
    public Image hudImage = null;
    /**
     * Map size in 12-pixel cells; levelBytes holds mapWidth * mapHeight tile codes row by row, and
     * the map is 12 * mapWidth pixels wide.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * First byte of the level resource, stored by load before the level's own data is read.
     */
    public int levelFileHeader = 0;
    /**
     * Top-left map pixel of the 128 by 127 view. updateCamera recomputes it each play step, and
     * every draw method subtracts it to get screen coordinates.
     */
    public int viewX;
    public int viewY;
    /**
     * Camera target in 1/512-pixel units, derived from the player position each step; cameraOffset
     * holds how far the view still lags behind it.
     */
    public int cameraBaseX;
    public int cameraBaseY;
    /**
     * Lag of the view behind cameraBase in the same 1/512-pixel units. updateCamera eases it back
     * toward 0 and limits it to plus or minus 6144, which is 12 pixels.
     */
    public int cameraOffsetX;
    public int cameraOffsetY;
    /**
     * Current easing speed of the camera offset, moved toward plus or minus 1028 in steps of 64 on
     * each play step.
     */
    public int cameraSpeedY;
    public int cameraSpeedX;
    /**
     * Player top-left position in 1/128-pixel units. setPlayerX and setPlayerY keep playerPixelX
     * and playerPixelY equal to these values shifted right by 7, so both pairs must only be
     * changed through those two methods.
     */
    public int playerXFixed;
    public int playerYFixed;
    // Player position and state
    public int playerPixelX;
    public int playerPixelY;
    /**
     * Velocities in 1/128-pixel units per 60 ms step. A normal jump sets velocityY to -1080, about
     * 8.4 pixels per step upward, and gravity caps falling at 600.
     */
    public int velocityX;
    public int velocityY;
    /**
     * Share of the horizontal step to apply, out of 1024; moveAlongY resets it to 1024 on every
     * call and lowers it only on a landing.
     */
    public int speedScale;
    /**
     * Horizontal speed the player is steering toward. updateGame moves velocityX to it, snapping
     * at once except when drifting to a stop in water.
     */
    public int targetVelocityX;
    /**
     * Movement state: 0 is set on landing, 1 while airborne, 2 while down is held so class-2 tiles
     * stop supporting, 3 beside a climbable tile 7, 4 in water, 5 on a rope, 6 after leaving a
     * rope, 7 hanging from a ledge, 8 after letting go of it, and 9 while standing on a moving
     * platform.
     */
    public int playerState;
    /**
     * blinkPhase alternates between 0 and 1 about every 128 ms, at most once per painted frame,
     * and drives walking frames, blinking HUD items and the hit flash. blinkClock is its timer and
     * blinkPainted is the flag paintScene sets.
     */
    public int blinkClock;
    public int blinkPhase;
    public boolean blinkPainted;
    /**
     * 1 when facing right, 0 when facing left. It also serves as the side argument of the target
     * searches and selects the sprite row in drawPlayer.
     */
    public int facing;
    /**
     * Rope being ridden and the position along it in 1/128 of a point spacing; in state 5 the
     * player is placed on the interpolated curve at this position.
     */
    public int ropeIndex;
    public int ropePosition;
    /**
     * Lives; pickups never raise it above 6 and resetLevel tops it up to at least 3.
     */
    public int lives;
    /**
     * Time left without damage after a hit, set to 1300 by loseLife; while it runs, paintFrame
     * hides the player whenever the blink phase is 1.
     */
    public int invulnerableTime;
    /**
     * Set to 3000 by loseLife; while positive the lives icon in drawHud shows only in blink phase
     * 1.
     */
    public int livesBlinkTime;
    /**
     * Air supply from 0 to 30000. updateAir drains 60 per step under water and refills 600 per
     * step above it, and drawHud shows the meter only when it is below 30000.
     */
    public int air;
    public int coins;
    /**
     * Stock of special shots from 0 to 10. Far targets can be picked and charged at only while it
     * is positive, and each fired shot spends one.
     */
    public int specialShots;
    /**
     * Result of the per-step target search in updateGame: the best distance, the index in the
     * matching arrays, and a kind code (3 sign, 4 orbiter, 8 button, 11 chaser, 12 bouncer, 14
     * turret, 16 launcher, -1 none), plus whether the target is beyond isFarAway range.
     */
    public int targetDistance;
    public int targetIndex;
    public int targetType;
    public boolean targetFar;
    /**
     * charging starts when fire is pressed at a far target. chargePower begins at 1100, grows by
     * 60 per step up to 1400, and sets the shot speed when fire is released.
     */
    public boolean charging;
    public int chargePower;
    /**
     * Countdowns in ms: shotCooldown starts at 500 when a charge begins and attackTime at 500
     * after a close action; updateInput starts a new action only when both are 0.
     */
    public int shotCooldown;
    public int attackTime;
    /**
     * Icon drawn above the player for 800 ms after a pickup, rising as the time runs out.
     */
    public int pickupIconTime;
    public int pickupIcon;
    /**
     * Set when level 0 starts; findNearestSign then opens sign 0's message automatically, once.
     */
    public boolean showFirstHint;
    /**
     * Next slot to overwrite in the eight-entry shot ring.
     */
    private int shotIndex = 0;
    /**
     * Shot slots: positions in 1/128-pixel units, velocities in the units updateShots scales, and
     * shotKind 0 for a free slot, 1 for a player shot, and 5, 8 or 11 for shots from bouncers,
     * launchers and turrets. drawShots also uses the kind as the icon type.
     */
    private int[] shotX;
    private int[] shotY;
    private int[] shotKind;
    private int[] shotVelocityX;
    private int[] shotVelocityY;
    // Popup ring buffer of five entries: position, type and remaining time.
    private int[] popupX = new int[5];
    private int[] popupY = new int[5];
    private int[] popupIcon = new int[5];
    private int[] popupTime = new int[5];
    private int popupIndex = 0;
    /**
     * Cell of the ledge most recently found by canGrabLedgeLeft or canGrabLedgeRight, counted in
     * 12-pixel cells.
     */
    private int ledgeCol;
    private int ledgeRow;
    /**
     * Index of the platform matched by isOnMovingPlatform, or -1; updatePlatform reports movement
     * only for this index.
     */
    private int ridingPlatform;
    /**
     * How far the ridden platform moved in its last update, in 1/128-pixel units; updateGame adds
     * platformMoveX to the horizontal step while in state 9.
     */
    private int platformMoveX;
    private int platformMoveY;
    /**
     * Ledge cell last grabbed. updateGame refuses to grab the same cell again straight from state
     * 8, and resetLevel clears it to -1.
     */
    private int lastLedgeCol;
    private int lastLedgeRow;
    /**
     * Widest a wrapped message line may be, the box width minus 8 pixels.
     */
    private int textWidth;
    /**
     * Framed boxes get a border and scroll arrows, and only framed boxes are paged or closed by
     * scrollMessage.
     */
    private boolean messageFramed;
    private Font font;
    /**
     * Wrapped message lines and the palette index of each for setPaletteColor, up to 100 lines;
     * addText and wrapLine append at lineCount.
     */
    private int[] lineColors = new int[100];
    /**
     * Message box rectangle in screen pixels, set by initMessage.
     */
    private int messageWidth;
    private int messageHeight;
    private int messageX;
    private int messageY;
    private int lineCount = 0;
    private String[] lines = new String[100];
    /**
     * Lines that fit in the box, the first line shown, and pending page moves from key presses: up
     * subtracts 1, down and fire add 1, and scrollMessage acts on the sign and resets it to 0.
     */
    private int linesPerPage;
    private int firstLine;
    private int scrollDelta;
    /**
     * While true the message box is drawn over play and tick runs only scrollMessage, so nothing
     * in the level moves.
     */
    private boolean messageShown = false;
    /**
     * Font last set by applyFont, used by getTextWidth and getLineHeight.
     */
    private Font currentFont;
    /**
     * Sine of each whole degree, scaled so that 1.0 maps to about 256, filled in enter.
     */
    private int[] sineTable;
    /**
     * Milliseconds modulo 1000 during play; getHalfSecondFrame and the sprite animations divide it
     * by 250 or 500 to pick frames.
     */
    private int ticks = 0;
    /**
     * Running time modulo 1600, advanced on every tick in any state.
     */
    private int animTimer = 0;
    private int idleTicks = 0;
    /**
     * Nine key slots: 0 up, 1 right, 2 down, 3 left, 4 fire, and 5 to 8 for keys 3, 1, 9 and 7,
     * which updateDirectionKeys folds into two directions each. keysHeld follows press and
     * release; keysPressed latches a press until the next play step reads it.
     */
    private boolean[] keysHeld;
    private boolean[] keysPressed;
    /**
     * True when both a horizontal and a vertical direction survive updateDirectionKeys; swimming
     * then uses the slower diagonal speeds.
     */
    private boolean diagonal;
    /**
     * Time banked toward the next 60 ms play step.
     */
    private int stepTime;
    private GameMIDlet host;
    /**
     * Reported by isFinished; set when the final end box is closed or the menu's back command is
     * chosen, and cleared when a game or update starts.
     */
    private boolean screenFinished = false;
    private int soundTimer = 0;
    private boolean soundFlag = false;
    /**
     * Reported by isRunning. enter sets it from whether a continue exists, startWorld, update and
     * stopGame set it, and the final end box and the back command clear it.
     */
    private boolean running;
    /**
     * Level being played and level to load next. Loading step 1 copies nextLevel into
     * currentLevel, while exits, startWorld and continues set nextLevel.
     */
    public int currentLevel = 0;
    public int nextLevel;
    public int levelTime = 0;
    /**
     * Bonus icon timer and its map position. drawPlayer sets them to 1500 at the water line while
     * the player is in water with the head clear, and paintFrame draws icon 15 or 16 there.
     */
    public int bonusIconTime;
    public int bonusX;
    public int bonusY;
    // Per-type object counts and level settings read from the level data
    public int[] ropeX;
    /**
     * Rope anchor in pixels; ropeX was moved right by half the amplitude at load, and ropeLength
     * is the straight drop from the anchor to the last point.
     */
    public int[] ropeY;
    public int[] ropeLength;
    /**
     * Sway amplitude in pixels; getRopePointX moves a point by up to half of it either way.
     */
    public int[] ropeAmplitude;
    /**
     * 0 or 1; it mirrors the shared sway phase, so ropes with different values swing in opposite
     * directions.
     */
    public int[] ropeDirection;
    /**
     * Number of curve points; interpolation, catching and drawing all run over points 0 to
     * ropePointCount - 1.
     */
    public int[] ropePointCount;
    public int ropeCount;
    public int spawnCount;
    /**
     * Spawn points in pixels; resetLevel always uses entry 0.
     */
    public int[] spawnX;
    public int[] spawnY;
    public int exitCount;
    /**
     * Exit rectangles in pixels and, in exitTarget, the level each one leads to.
     */
    public int[] exitWidth;
    public int[] exitHeight;
    public int[] exitX;
    public int[] exitY;
    public int[] exitTarget;
    public int platformCount;
    /**
     * Platform top-left and size in pixels. The position follows the path, and platformPreviousY
     * keeps the Y from before the last move so isOnMovingPlatform can cover the rows swept in
     * between.
     */
    public int[] platformX;
    public int[] platformY;
    public int[] platformPreviousY;
    public int[] platformWidth;
    public int[] platformHeight;
    /**
     * platformOn decides whether updatePlatform moves the platform; buttons and plates change it,
     * while platformStartsOn keeps the value from the level file.
     */
    public boolean[] platformStartsOn;
    public boolean[] platformOn;
    /**
     * Set when a platform changes state; drawPlatform then fills it white for one frame.
     */
    public boolean[] platformFlash;
    /**
     * Path points in pixels; the platform visits them in order and wraps from the last point back
     * to the first.
     */
    public int[] platformPathLen;
    public int[][] platformPathX;
    public int[][] platformPathY;
    public int[] platformSpeed;
    /**
     * Link ids connect platforms and gates with the buttons and plates carrying the same id.
     */
    public int[] platformLinkId;
    /**
     * Path position: segment index times 1024 plus the fraction along that segment.
     */
    public int[] platformPathPos;
    public int gateCount;
    /**
     * Gate rectangle in 12-pixel cells, not pixels.
     */
    public int[] gateX;
    public int[] gateY;
    public int[] gateWidth;
    public boolean[] gateStartsSolid;
    public int[] gateHeight;
    public boolean[] gateFlash;
    /**
     * gateSolid is the current state; gateWasSolid records whether any cell of the gate was water
     * at load, which picks the tile written when it opens.
     */
    public boolean[] gateSolid;
    public boolean[] gateWasSolid;
    public int[] gateLinkId;
    public int plateCount;
    /**
     * Plate rectangles in pixels; while the player's centre point stands in one, its plateAction
     * is applied to linked objects on every step.
     */
    public int[] plateX;
    public int[] plateY;
    public int[] plateWidth;
    public int[] plateHeight;
    /**
     * 0 turns linked platforms on, gates solid and starts idle fliers; any other value turns
     * platforms off and gates open.
     */
    public int[] plateAction;
    public int[] plateLinkId;
    public int buttonCount;
    /**
     * Button cell origin in pixels; buttons are 12 by 12 pixels.
     */
    public int[] buttonX;
    public int[] buttonY;
    /**
     * Action 0 turns linked objects on, 2 toggles them, and any other value turns them off.
     */
    public int[] buttonActions;
    public int[] buttonLinkId;
    public int turretCount;
    /**
     * Starts true at load, then drawTurret sets it to whether the turret was on screen in the last
     * frame; only active turrets fire or can be targeted.
     */
    public boolean[] turretActive;
    public int[] turretX;
    public int[] turretY;
    /**
     * Positive values count down a cooldown; negative values count the wind-up toward a shot at
     * -800.
     */
    public int[] turretCooldown;
    /**
     * Turrets start with 2 hits.
     */
    public int[] turretHealth;
    public int launcherCount;
    public int[] launcherX;
    public int[] launcherY;
    /**
     * Counts down from 1700 to 0, then from 0 toward -1600 while the player is in range, firing
     * when it crosses -800.
     */
    public int[] launcherTimer;
    public int[] launcherHealth;
    /**
     * Starting health, kept as the divisor for the on-screen health bar.
     */
    public int[] launcherMaxHealth;
    public int walkerCount;
    /**
     * Five ints per walker: path bounding box x, y, width and height in pixels, and a flag for
     * whether that box was on screen in the last update.
     */
    public int[] walkerBounds;
    public int[] walkerX;
    public int[] walkerFacing;
    public int[] walkerY;
    /**
     * Set to 700 when the player is close ahead; while it counts down the walker moves faster and
     * shows its second frame.
     */
    public int[] walkerTimer;
    public int[] walkerPathLen;
    public int[][] walkerPathX;
    public int[][] walkerPathY;
    /**
     * Segment index times 1024 plus fraction, like the other path positions.
     */
    public int[] walkerPathPos;
    public int orbiterCount;
    /**
     * Orbiter position in 1/512-pixel units.
     */
    public int[] orbiterXFixed;
    /**
     * 1 while moving right, 0 while moving left; it also selects the frame pair in drawOrbiter.
     */
    public int[] orbiterDirection;
    public int[] orbiterYFixed;
    /**
     * Angle in 1/128 of a degree, from 0 up to 46079.
     */
    public int[] orbiterPhase;
    public int[] orbiterTimer;
    /**
     * Area the orbiter travels in, in pixels; it also serves as the on-screen test region that
     * decides whether it moves.
     */
    public int[] orbiterAreaX;
    public int[] orbiterAreaY;
    public int[] orbiterAreaWidth;
    public int[] orbiterAreaHeight;
    public int[] orbiterHealth;
    public int chaserCount;
    /**
     * Five ints per chaser, laid out like walkerBounds; the fifth must be 1, meaning the path box
     * is on screen, for the chaser to move or be targeted.
     */
    public int[] chaserBounds;
    public int[] chaserX;
    public int[] chaserFacing;
    public int[] chaserY;
    public int[] chaserPathLen;
    public int[][] chaserPathX;
    public int[][] chaserPathY;
    public int[] chaserPathPos;
    /**
     * Pause in ms after a respawn before the chaser walks again.
     */
    public int[] chaserPause;
    /**
     * 0 while active, positive while counting down a respawn, -1 when gone for good.
     */
    public int[] chaserRespawnTimer;
    public int[] chaserHealth;
    /**
     * Set once the respawn rise has been seen on screen, so drawChaser keeps drawing it.
     */
    public boolean[] chaserSeen;
    public int flierCount;
    /**
     * Current flier position as interleaved x, y pairs in pixels.
     */
    public int[] flierPos;
    public int[] flierLinkId;
    public int[] flierPathLen;
    public int[][] flierPathX;
    public int[][] flierPathY;
    /**
     * -1 while idle, otherwise the path position; a linked button or plate sets it to 0 to start a
     * run.
     */
    public int[] flierPathPos;
    /**
     * Delay in ms before a flier can run again, or 0 for a single run.
     */
    public int[] flierRepeatDelay;
    /**
     * Positive while waiting out the repeat delay, 0 when ready, -1 after a single run has ended.
     */
    public int[] flierWait;
    public int bouncerCount;
    public int[] bouncerBounds;
    public int[] bouncerX;
    public int[] bouncerFacing;
    public int[] bouncerY;
    public int[] bouncerPathLen;
    public int[][] bouncerPathX;
    public int[][] bouncerPathY;
    public int[] bouncerPathPos;
    /**
     * Negative during the 1000 ms recovery after a shot; the bouncer stays still while it is
     * nonzero.
     */
    public int[] bouncerCooldown;
    /**
     * Counts down 600 ms while the bouncer stops before firing.
     */
    public int[] bouncerWindUp;
    /**
     * Bouncers start with 2 hits.
     */
    public int[] bouncerHealth;
    public int hazardCount;
    /**
     * Hazard block origin in cells; its tiles cover this row and the row above.
     */
    public int[] hazardCol;
    public int[] hazardRow;
    /**
     * Phase in ms within hazardPeriod; the hazard is active during the first third of each period.
     */
    public int[] hazardTime;
    /**
     * Per-level speeds from the type 0 record; chasers, bouncers and walkers multiply them by 13
     * per step, orbiters by 10.
     */
    public int chaserSpeed;
    public int bouncerSpeed;
    public int walkerSpeed;
    public int orbiterSpeed;
    /**
     * Times in ms, the file values multiplied by 1000.
     */
    public int turretCooldownReset;
    public int hazardPeriod;
    public int chaserRespawnDelay;
    public int signCount;
    public int[] signX;
    public int[] signY;
    /**
     * Text id passed to GameMIDlet.getText when the sign's message opens.
     */
    public int[] signTextId;
    /**
     * Shared swing phase for every rope, 0 to 2999, advanced once per play step.
     */
    public int ropeSway = 0;
    /**
     * One 144 by 144 image caching the map cells around the view, filled and scrolled by drawMap.
     */
    private Image[] bufferImages;
    /**
     * Map cell shown at the buffer's origin, or -1 after resetScroll; drawMap compares it with the
     * new view cell to decide what to redraw.
     */
    private int bufferColumn;
    private int bufferRow;
    private Graphics bufferGraphics;
    /**
     * Tile codes of the current map, row-major. setTile changes them in place, so pickups, gates
     * and hazards alter the map until the level is reloaded.
     */
    private byte[] levelBytes;
    /**
     * Underwater time used to switch sound 13 on after it passes 3500 and back to sound 12 once it
     * drains below 0.
     */
    private int underwaterTime = 0;
    private boolean underwaterMusic = false;
    /**
     * Collision class of tile codes 0 to 63 as the movement tests use them: class 3 blocks on
     * every side, class 2 supports from above outside state 2, and other classes do not block.
     */
    private int[] tileClasses = {3, 3, 3, 2, 2, 2, 3, 3, 3, 3, 1, 1, 3, 1, 3, 3, 1, 1, 3, 3, 1, 1, 1, 1, 3, 3, 3, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3};
    /**
     * With clampX and clampY set, drawMap keeps the view inside the map; without them negative
     * offsets wrap around the map.
     */
    private boolean clampX = true;
    private boolean clampY = true;

    /**
     * Called with the owning GameMIDlet. It sets up the key arrays, the sine table and the shot
     * arrays, reads the save, decides whether a continue is offered, and loads the arrow image the
     * message box needs.
     */
    public void enter(Object o) {
        super.enter(o);
        host = (GameMIDlet) o;
        currentState = 0;
        keysHeld = new boolean[9];
        keysPressed = new boolean[9];
        backCommand = new Command(GameMIDlet.getText(5), Command.BACK, 2);
        int shift = 15;
        // fixed-point sine table, one entry per degree
        sineTable = new int[360];
        int sinValue = 0;
        int cosValue = 32768;
        // One degree in radians scaled by 32768: 65536 * 31415 / 360 / 10000 truncates to 571, and
        // the product 65536 * 31415 still fits in an int.
        int step = 2 * 32768 * 31415 / 360 / 10000;

        // Each pass rotates the (cos, sin) pair by one degree, with the freshly updated cosine
        // feeding the sine update, which keeps the pair on a closed loop. Storing sinValue >> 7
        // rescales 32768 down to 256.
        for (int deg = 0; deg < 360; deg++) {
            sineTable[deg] = sinValue >> shift - 8;
            cosValue -= sinValue * step >> shift;
            sinValue += cosValue * step >> shift;
        }

        shotX = new int[8];
        shotY = new int[8];
        shotKind = new int[8];
        shotVelocityX = new int[8];
        shotVelocityY = new int[8];

        try {
            // Any failure from the store leaves saveLoaded false, which counts as having no save.
            loadFromStore("save");
        } catch (Exception e) {
        }

        // A save at level 0, or at 16 and above, is not offered as a continue.
        if (saveLoaded && progress > 0 && progress < 16) {
            running = true;
            continueAvailable = true;
        } else {
            running = false;
            continueAvailable = false;
        }

        // Only the arrow image is loaded now; the other images depend on counts that a level load
        // provides.
        loadImage(6);
    }
    
    /**
     * The +720 accepts angles down to -720 degrees; sine(-30) reads entry (690 % 360) = 330.
     */
    public int sine(int angle) {
        int index = (angle + 720) % 360;
        return sineTable[index];
    }

    /**
     * Reads the entry 90 degrees back, sin(a - 90), which equals minus cos(a); minusCosine(0)
     * reads entry 270, about -256.
     */
    public int minusCosine(int angle) {
        int index = (angle + 720 - 90) % 360;
        return sineTable[index];
    }

    public void pressKey(int index) {
        // keysHeld tracks held keys and is cleared on release. keysPressed records that a press
        // happened and is not cleared here.
        keysHeld[index] = true;
        keysPressed[index] = true;
    }

    /**
     * Up, down and fire also move scrollDelta for the message box, fire counting as a page
     * forward. Keys 1, 3, 7 and 9 fill the diagonal slots 6, 5, 8 and 7.
     */
    public synchronized void keyPressed(int keyCode, int gameAction) {
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            scrollDelta--;
            pressKey(0);
        }
        if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            scrollDelta++;
            pressKey(2);
        }
        if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
            pressKey(3);
        }
        if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
            pressKey(1);
        }
        if (keyCode == Canvas.KEY_NUM1) {
            pressKey(6);
        }
        if (keyCode == Canvas.KEY_NUM3) {
            pressKey(5);
        }
        if (keyCode == Canvas.KEY_NUM7) {
            pressKey(8);
        }
        if (keyCode == Canvas.KEY_NUM9) {
            pressKey(7);
        }
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            scrollDelta++;
            pressKey(4);
        }
    }

    /**
     * Only keysHeld is cleared, so a press that the play step has not read yet stays latched in
     * keysPressed.
     */
    public synchronized void keyReleased(int keyCode, int gameAction) {
        if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            keysHeld[2] = false;
        }
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            keysHeld[0] = false;
        }
        if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
            keysHeld[3] = false;
        }
        if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
            keysHeld[1] = false;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            keysHeld[6] = false;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            keysHeld[5] = false;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            keysHeld[8] = false;
        }
        if (keyCode == Canvas.KEY_NUM9) {
            keysHeld[7] = false;
        }
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            keysHeld[4] = false;
        }
    }

    /**
     * The resets run only on an actual change of playerState. Setting the same state again is a
     * no-op.
     */
    public void setState(int state) {
        if (state != playerState) {
            playerState = state;
            // Climbing, swimming and hanging cancel any running attack, charge and shot cooldown.
            if (playerState == 3 || playerState == 7 || playerState == 4) {
                attackTime = 0;
                charging = false;
                shotCooldown = 0;
            }
            // Catching a rope clears every held and latched key except fire, so a direction held
            // during the jump does not slide the player along the rope straight away.
            if (playerState == 5) {
                for (int slot = 0; slot < 8; slot++) {
                    if (slot != 4) {
                        keysPressed[slot] = false;
                        keysHeld[slot] = false;
                    }
                }
                return;
            }
        }
    }

    /**
     * State 2 releases every image except arrowImage, plus the buffers. State 3 shows the screen
     * and disposes the menu.
     */
    public void leaveState(int state) {
        switch (state) {
            case 2:
                tileImage = null;
                hudImage = null;
                playerImage = null;
                animTilesImage = null;
                turretImage = null;
                launcherImage = null;
                orbiterImage = null;
                walkerImage = null;
                chaserImage = null;
                airImage = null;
                // The tile buffer is dropped with the images; loadLevel creates a new one for the
                // next map.
                releaseBuffers();
                break;
            case 3:
                show();
                clearMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Reads one level from the shared resource: it drops the old tile buffer, parses the map and
     * objects through load, then creates the buffer, which also resets the scroll so the next
     * drawMap redraws every cell.
     */
    private void loadLevel(int level) {
        releaseBuffers();

        // all levels are stored in one file
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/level0.bin"));

        // load catches its own exceptions, so a damaged level leaves empty or null arrays rather
        // than throwing here.
        load(dis, level);

        createBuffers();
    }

    /**
     * Decodes image id 0 to 10 from /graphics.dat, where the images are stored back to back with
     * byte lengths given in sizes. Each image is created only while its field is still null, and
     * the enemy and hazard images only when the loaded level has objects that use them. Any
     * failure returns quietly and leaves the field as it was.
     */
    public void loadImage(int id) {
        final int[] sizes = {347, 615, 386, 668, 796, 338, 199, 797, 1281, 663, 2803};
        final int size = sizes[id];

        // find offset
        int offset = 0;
        // Sums the lengths of the earlier images; image 2, for example, starts at 347 + 615 = 962.
        for (int i = 0; i < id; i++) {
            offset += sizes[i];
        }

        byte[] imageData = new byte[size];

        try {
            DataInputStream is = new DataInputStream(GameMIDlet.class.getResourceAsStream("/graphics.dat"));
            // skipBytes and readFully go on until all the bytes are skipped or read. Any
            // exception ends the load silently and leaves the image null.
            is.skipBytes(offset);
            is.readFully(imageData);
            is.close();
            
            // Ids: 0 walker, 1 animated tiles, 2 turret, 3 chaser and bouncer, 4 launcher, 5
            // orbiter, 6 arrow, 7 HUD, 8 player, 9 air gauge and swimming frames, 10 map tiles.
            switch (id) {
                case 0:
                    // These count checks read values set by load, so such ids must be loaded after
                    // the level is parsed, as runLoadingStep arranges.
                    if (walkerImage == null && walkerCount > 0) {
                        this.walkerImage = Image.createImage(imageData, 0, size);
                    }
                    break;
                case 1:
                    if (animTilesImage == null && hazardCount > 0) {
                        animTilesImage = Image.createImage(imageData, 0, size);
                    }
                    break;
                case 2:
                    if (turretImage == null && turretCount > 0) {
                        this.turretImage = Image.createImage(imageData, 0, size);
                    }
                    break;
                case 3:
                    if (chaserImage == null && (chaserCount > 0 || bouncerCount > 0)) {
                        this.chaserImage = Image.createImage(imageData, 0, size);
                    }
                    break;
                case 4:
                    if (launcherImage == null && launcherCount > 0) {
                        this.launcherImage = Image.createImage(imageData, 0, size);
                    }
                    break;
                case 5:
                    if (orbiterImage == null && orbiterCount > 0) {
                        this.orbiterImage = Image.createImage(imageData, 0, size);
                    }
                    break;
                case 6:
                    if (arrowImage == null) {
                        this.arrowImage = Image.createImage(imageData, 0, size);
                    }
                    break;
                case 7:
                    if (hudImage == null) {
                        this.hudImage = Image.createImage(imageData, 0, size);
                    }
                    break;
                case 8:
                    if (playerImage == null) {
                        this.playerImage = Image.createImage(imageData, 0, size);
                    }
                    break;
                case 9:
                    if (airImage == null) {
                        this.airImage = Image.createImage(imageData, 0, size);
                    }
                    break;
                case 10:
                    if (tileImage == null) {
                        tileImage = Image.createImage(imageData, 0, size);
                    }
                    break;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Switches to the loading state for the given target state. The previous state is left first,
     * so leaving play releases its images and buffer; loading then starts again from step 0 and
     * waits for a painted loading screen.
     */
    public void startLoading(int state) {
        int previousState = currentState;
        currentState = 1;
        loadingPainted = false;
        messageShown = false;
        loadingStep = 0;
        nextState = state;
        if (previousState != 0) {
            leaveState(previousState);
        }
    }

    public void startLevel(int level) {
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        loadLevel(level);
    }

    /**
     * Player and camera state comes from spawn point 0, so spawnX and spawnY must hold at least
     * one entry. The << 7 converts the spawn to 7-bit fixed point, and the Y offset is +12 - 18 =
     * -6.
     */
    public void resetLevel() {
        facing = 1;
        blinkClock = 0;
        blinkPhase = 0;
        pickupIconTime = 0;
        messageShown = false;
        // -1 marks a popup slot as unused for drawPopups.
        for (int index = 0; index < 5; index++) {
            popupIcon[index] = -1;
        }
        charging = false;
        shotCooldown = 0;
        attackTime = 0;
        // 30000 is a full tank, the value at which drawHud hides the meter.
        air = 30000;
        setPlayerX(spawnX[0] << 7);
        setPlayerY((spawnY[0] + 12 - 18) << 7);
        // updateCamera subtracts the change of target from cameraOffset and clamps it to 12
        // pixels, so at a new spawn the view starts up to 12 pixels away and eases in.
        updateCamera();
        velocityX = 0;
        targetVelocityX = 0;
        velocityY = 0;
        ledgeCol = -1;
        ledgeRow = -1;
        // Coins count only within the current level, where they multiply its time bonus.
        coins = 0;
        lastLedgeCol = -1;
        lastLedgeRow = -1;
        invulnerableTime = 0;
        livesBlinkTime = 0;
        // Lives are topped up to 3, but a larger count is kept.
        if (lives < 3) {
            lives = 3;
        }
        // Starts airborne; the first moveAlongY switches to state 0 once the feet meet ground.
        setState(1);
    }

    /**
     * For state 2, steps 1, 2 and 3 are successive loading steps and must run in order. Step 2 needs
     * chaserImage for initChasersAndBouncers. Step 3 needs hudImage for initFliers.
     */
    public void runLoadingStep(int state, int step) {
        // For the level list only step 3 does work, building the list that tick shows after the
        // last step.
        if (state == 3) {
            switch (step) {
                case 1:
                case 2:
                    break;
                case 3:
                    buildMenu();
                    break;
            }
            return;
        }
        if (state == 2) {
            switch (step) {
                case 1:
                    // The automatic sign hint is armed only for level 0.
                    showFirstHint = nextLevel == 0;
                    loadImage(10);
                    currentLevel = nextLevel;
                    bonusIconTime = 0;
                    // currentLevel is set to nextLevel just before this call, so the level index
                    // comes from nextLevel.
                    startLevel(currentLevel);
                    endBoxTime = 0;
                    endBoxMode = 0;
                    levelPlayTime = 0;
                    // loadImage(4) comes after startLevel because it checks launcherCount, which
                    // load has just set.
                    loadImage(4);
                    loadImage(8);
                    loadImage(9);
                    return;
                case 2:
                    // The chaser and animated-tile images come before initChasersAndBouncers and
                    // placeHazardTiles, which read or draw with them.
                    loadImage(3);
                    loadImage(1);
                    loadImage(0);
                    // computeWalkerBounds reads only the raw paths, so it has no image dependency.
                    computeWalkerBounds();
                    // initChasersAndBouncers reads chaserImage height. That image is loaded only when
                    // chaserCount or bouncerCount is positive, which is also the only case where its
                    // loops run.
                    ridingPlatform = -1;
                    initChasersAndBouncers();
                    placeHazardTiles();
                    return;
                case 3:
                    // The HUD image comes before initFliers, which reads its height.
                    loadImage(7);
                    loadImage(5);
                    loadImage(2);
                    initFliers();
                    resetLevel();
                    initGateTiles();
                    // placeHazardTiles runs again after initGateTiles, so hazard tiles are the
                    // last ones written where a gate block covers hazard cells.
                    placeHazardTiles();
                    // Clearing shots last empties the ring before the first play step of the
                    // level.
                    clearShots();
                    return;
            }

        }
    }

    /**
     * Each hazard block covers a 2x2 tile block. Tile 27 goes in the row above hazardRow, and tiles
     * 101 and 102 go in hazardRow itself.
     */
    public void placeHazardTiles() {
        for (int index = 0; index < hazardCount; index++) {
            int x = hazardCol[index];
            int y = hazardRow[index] - 1;
            // Codes 101 and 102 are drawn from the animated strip, while getTileAt reads them as
            // tile 0, whose class in tileClasses is 3, so hazard cells block like walls.
            setTile(x, y, 27, false);
            setTile(x + 1, y, 27, false);
            setTile(x, y + 1, 101, true);
            setTile(x + 1, y + 1, 102, true);
        }
    }

    /**
     * Computes each walker's path bounding box, widened by 11 and 10 pixels for the sprite size,
     * into the first four walkerBounds slots; updateWalker tests this box against the view to
     * decide whether the walker moves.
     */
    public void computeWalkerBounds() {
        for (int index = 0; index < walkerCount; index++) {
            // 10000 and -10000 seed the minimum and maximum, so any in-range path point replaces
            // them; a path with no points leaves a negative width.
            int minX = 10000;
            int minY = 10000;
            int maxX = -10000;
            int maxY = -10000;
            for (int pt = 0; pt < walkerPathLen[index]; pt++) {
                int px = walkerPathX[index][pt];
                int py = walkerPathY[index][pt];
                if (px < minX) {
                    minX = px;
                }
                if (px > maxX) {
                    maxX = px;
                }
                if (py < minY) {
                    minY = py;
                }
                if (py > maxY) {
                    maxY = py;
                }
            }
            maxX += 11;
            maxY += 10;
            walkerBounds[index * 5 + 0] = minX;
            walkerBounds[index * 5 + 1] = minY;
            walkerBounds[index * 5 + 2] = maxX - minX;
            walkerBounds[index * 5 + 3] = maxY - minY;
        }
    }
    
    /**
     * Marks each gate that covers any water cell, then writes its tiles for the starting state. It
     * runs right after the level is loaded, so the water test sees the level's own tiles before
     * updateGateTiles overwrites the gate cells.
     */
    public void initGateTiles() {
        for (int index = 0; index < gateCount; index++) {
            gateWasSolid[index] = false;
            for (int dx = 0; dx < gateWidth[index]; dx++) {
                for (int dy = 0; dy < gateHeight[index]; dy++) {
                    // isWaterTile takes pixel coordinates here, cell times 12. gateWasSolid is set
                    // when any cell of the block is water.
                    if (isWaterTile((gateX[index] + dx) * 12,
                            (gateY[index] + dy) * 12)) {
                        gateWasSolid[index] = true;
                    }
                }
            }
            updateGateTiles(index);
        }
    }

    /**
     * Writes one tile code over every cell of the gate: 100 when solid, which getTileAt reads as
     * tile 0 of class 3 so the gate blocks like a wall, otherwise 17 when the gate covered water,
     * which isWaterTile counts as water, or 38.
     */
    public synchronized void updateGateTiles(int index) {
        int tileType;
        if (gateSolid[index]) {
            tileType = 100;
        } else if (gateWasSolid[index]) {
            tileType = 17;
        } else {
            tileType = 38;
        }
        for (int dx = 0; dx < gateWidth[index]; dx++) {
            for (int dy = 0; dy < gateHeight[index]; dy++) {
                setTile(gateX[index] + dx, gateY[index] + dy, tileType, false);
            }
        }
    }

    /**
     * Moves each flier path point by hudImage height / 2 - height + 16 vertically and 6 pixels
     * right, then puts the flier at its first point. With a 9-pixel HUD image a point moves down
     * 11. The change is made in place, so it must run once per load and after hudImage exists.
     */
    public void initFliers() {
        for (int index = 0; index < flierCount; index++) {
            for (int pt = 0; pt < flierPathLen[index]; pt++) {
                flierPathY[index][pt] -= hudImage.getHeight();
                flierPathY[index][pt] += 16 + hudImage.getHeight() / 2;
                // The +6 puts x in the middle of the 12-pixel cell, matching the centred drawing
                // in drawFlier.
                flierPathX[index][pt] += 6;
            }
            flierPos[index << 1] = flierPathX[index][0];
            flierPos[1 + (index << 1)] = flierPathY[index][0];
        }
    }

    /**
     * Moves chaser and bouncer path points by 16 minus the chaser image height, starts each at its
     * first point, and computes path bounding boxes padded for the sprite, with the on-screen flag
     * set to 1.
     */
    public void initChasersAndBouncers() {
        for (int index = 0; index < chaserCount; index++) {
            for (int pt = 0; pt < chaserPathLen[index]; pt++) {
                // Like initFliers, this shifts points in place, so it must run only once per
                // level load.
                chaserPathY[index][pt] -= chaserImage.getHeight();
                chaserPathY[index][pt] += 16;
            }
            chaserX[index] = chaserPathX[index][0];
            chaserY[index] = chaserPathY[index][0];
        }

        for (int index = 0; index < bouncerCount; index++) {
            for (int seg = 0; seg < bouncerPathLen[index]; seg++) {
                bouncerPathY[index][seg] -= chaserImage.getHeight();
                bouncerPathY[index][seg] += 16;
            }
            bouncerX[index] = bouncerPathX[index][0];
            bouncerY[index] = bouncerPathY[index][0];
        }

        // The padding matches the 11 by 19 sprite box used by drawChaser and checkEnemyHit.
        int padX = 11;
        int padY = 19;

        for (int index = 0; index < chaserCount; index++) {
            int minX = 10000;
            int minY = 10000;
            int maxX = -10000;
            int maxY = -10000;

            for (int pt = 0; pt < chaserPathLen[index]; pt++) {
                int px = chaserPathX[index][pt];
                int py = chaserPathY[index][pt];

                if (px < minX) {
                    minX = px;
                }
                if (px > maxX) {
                    maxX = px;
                }
                if (py < minY) {
                    minY = py;
                }
                if (py > maxY) {
                    maxY = py;
                }
            }

            int right = maxX + padX;
            int bottom = maxY + padY;

            chaserBounds[index * 5 + 0] = minX;
            chaserBounds[index * 5 + 1] = minY;
            chaserBounds[index * 5 + 2] = right - minX;
            chaserBounds[index * 5 + 3] = bottom - minY;
            chaserBounds[index * 5 + 4] = 1;
        }

        for (int index = 0; index < bouncerCount; index++) {
            int minX = 10000;
            int minY = 10000;
            int maxX = -10000;
            int maxY = -10000;

            for (int seg = 0; seg < bouncerPathLen[index]; seg++) {
                int px = bouncerPathX[index][seg];
                int py = bouncerPathY[index][seg];

                if (px < minX) {
                    minX = px;
                }
                if (px > maxX) {
                    maxX = px;
                }
                if (py < minY) {
                    minY = py;
                }
                if (py > maxY) {
                    maxY = py;
                }
            }

            int right = maxX + padX;
            int bottom = maxY + padY;

            bouncerBounds[index * 5 + 0] = minX;
            bouncerBounds[index * 5 + 1] = minY;
            bouncerBounds[index * 5 + 2] = right - minX;
            bouncerBounds[index * 5 + 3] = bottom - minY;
            bouncerBounds[index * 5 + 4] = 1;
        }
    }

    /**
     * Frees every shot slot; shotIndex is left where it was.
     */
    public void clearShots() {
        for (int index = 0; index < 8; index++) {
            shotKind[index] = 0;
        }
    }

    /**
     * Moves every live shot once per play step and removes it on a hit, on a solid or water tile,
     * or when it falls below the map. Player shots test enemies and buttons, other kinds test only
     * the player, and each kind falls under its own gravity.
     */
    public void updateShots() {
        for (int index = 0; index < 8; index++) {
            if (shotKind[index] == 1) {
                // 1560 / 100 / 12 scales the velocity by about 1.3: a velocity of 563 moves 1560 *
                // 563 / 100 / 12 = 731 units, about 5.7 pixels.
                shotX[index] += 1560 * shotVelocityX[index] / 100 / 12;
                shotY[index] += 1560 * shotVelocityY[index] / 100 / 12;

                // Shifting right by 7 turns 1/128-pixel units into pixels.
                int px = shotX[index] >> 7;
                int py = shotY[index] >> 7;

                // The vertical limit is 12 * mapHeight, which is the map height counted in
                // 12-pixel cells. A shot below the map bottom stops without running any collision
                // checks.
                if (py > 12 * mapHeight) {
                    shotKind[index] = 0;
                } else {
                    // tileClasses has 64 entries. getTileAt must return 0..63, or this lookup throws
                    // ArrayIndexOutOfBoundsException.
                    boolean blocked = tileClasses[getTileAt(px, py)] == 3 || isWaterTile(px, py);
                    // checkButtonHit presses the first button it overlaps, so a shot can operate a
                    // button from a distance.
                    boolean buttonHit = checkButtonHit(px - 1, py - 1, 3, 3);

                    boolean hit;
                    // The assignment to hit happens inside the condition, so both checks run on
                    // every tick. The popup appears only when terrain alone stopped the shot.
                    if (!(hit = checkEnemyHit(px - 1, py - 1, 3, 3)) && !buttonHit && blocked) {
                        addPopup(12, px, py);
                    }
                    // The shot ends on any of the three results, including when the enemy check
                    // damaged something.
                    if (hit || buttonHit || blocked) {
                        shotKind[index] = 0;
                    }

                    // Gravity for kind-1 (player) shots adds 66 per tick to vertical velocity, capped at
                    // 600.
                    shotVelocityY[index] += 66;
                    if (shotVelocityY[index] > 600) {
                        shotVelocityY[index] = 600;
                    }
                }
            } else if (shotKind[index] != 0) {
                // Other shot kinds move at half speed. Their gravity is 25 per tick, capped at 800.
                shotX[index] += 1560 * shotVelocityX[index] / 2 / 100 / 12;
                // An enemy velocity of 512 moves 1560 * 512 / 2 / 100 / 12 = 332 units, about 2.6
                // pixels.
                shotY[index] += 1560 * shotVelocityY[index] / 2 / 100 / 12;

                int px = shotX[index] >> 7;
                int py = shotY[index] >> 7;

                if (py > 12 * mapHeight) {
                    shotKind[index] = 0;
                } else {
                    boolean blocked = tileClasses[getTileAt(px, py)] == 3 || isWaterTile(px, py);
                    // checkPlayerHit calls loseLife, which changes nothing during invulnerability,
                    // but the shot is removed either way.
                    if (checkPlayerHit(px - 1, py - 1, 3, 3) || blocked) {
                        shotKind[index] = 0;
                    }
                    shotVelocityY[index] += 25;
                    if (shotVelocityY[index] > 800) {
                        shotVelocityY[index] = 800;
                    }
                }
            }

        }
    }

    public void startWorld(int world) {
        // Worlds 2..6 map to nextLevel 3, 6, 10, 12 and 15. Any other value, including 0, selects
        // 0.
        if (world == 2) {
            nextLevel = 3;
        } else if (world == 3) {
            nextLevel = 6;
        } else if (world == 4) {
            nextLevel = 10;
        } else if (world == 5) {
            nextLevel = 12;
        } else if (world == 6) {
            nextLevel = 15;
        } else {
            nextLevel = 0;
        }

        // A new game starts with 3 lives, no special shots and no score, and clears any pending
        // continue so that update does not replace the chosen world.
        lives = 3;
        specialShots = 0;
        bestScore = 0;
        screenFinished = false;
        soundTimer = 0;
        stepTime = 0;
        running = true;
        continueAvailable = false;
        // Loading state 2 runs the level loading steps, which copy nextLevel into currentLevel.
        startLoading(2);
    }

    /**
     * Chooses what to show when the screen resumes: the level list once a later world has been
     * reached, otherwise a new game from the first level.
     */
    public void resumeGame() {
        screenFinished = false;
        // A save with bestRank of 1 or less starts a new game from nextLevel 0.
        if (saveLoaded && bestRank > 1) {
            startLoading(3);
        } else {
            startWorld(0);
        }
        super.resumeGame();
    }

    public void stopGame() {
        SoundPlayer.stop();
        running = true;
        super.stopGame();
    }

    public void update() {
        this.screenFinished = false;
        // Key flags are cleared first so nothing held before this call moves the player.
        clearDirectionKeys();
        clearFireKey();
        // A pending restart reloads progress with 3 lives and no score or shots. Otherwise,
        // resuming play starts the music track that matches bonus mode.
        if (this.continueAvailable) {
            // progress was read from the save in enter or set at the last exit.
            this.nextLevel = this.progress;
            startLoading(2);
            this.screenFinished = false;
            this.continueAvailable = false;
            this.soundTimer = 0;
            this.stepTime = 0;
            this.running = true;
            this.lives = 3;
            this.specialShots = 0;
            this.coins = 0;
        } else if (this.currentState == 2) {
            if (this.underwaterMusic) {
                SoundPlayer.play(13, 50);
            } else {
                SoundPlayer.play(12, 50);
            }
        }
        super.update();
    }

    /**
     * leaveState(2) releases the images and tile buffer, and leaveState(3) calls show and clears
     * the menu.
     */
    @Override
    public void stop() {
        SoundPlayer.stop();
        leaveState(2);
        leaveState(3);
        super.stop();
    }

    public int insetBottom(int y, int height) {
        // Insets of 4 pixels from each edge; the first value is the start and the second the size.
        // insetRight takes one more off for the last pixel inside.
        return y + height - 4;
    }

    public int insetTop(int y, int height) {
        return y + 4;
    }

    public int insetLeft(int x, int width) {
        return x + 4;
    }

    public int insetRight(int x, int width) {
        // For x 10 and width 11 the inner columns are insetLeft 14 and insetRight 16, so the probe
        // box is 3 pixels wide; for y 0 and height 18 the rows are insetTop 4 and insetBottom 14.
        return x + width - 1 - 4;
    }

    public void onEnter() {
    }

    /**
     * Called with the elapsed time. It advances the animation timer and then acts by state: state
     * 1 runs the loading steps, state 2 either serves the open message box or runs advance, and
     * other states do nothing here.
     */
    public synchronized void tick(int elapsed, int frame) {
        this.animTimer = (this.animTimer + elapsed) % 1600;
        switch (this.currentState) {
            case 1: {
                // A state change runs runLoadingStep for five ticks, one step each tick, and only
                // while loadingPainted is set; then the new state takes over.
                if (this.loadingStep < 5) {
                    if (this.loadingPainted) {
                        this.runLoadingStep(this.nextState, this.loadingStep);
                        ++this.loadingStep;
                        return;
                    }
                    break;
                }
                // The level list is shown only now, after loading step 3 has built it.
                if (this.nextState == 3) {
                    this.showMenu();
                }
                // Leaving the loading state resets underwater sound tracking, and entering play
                // starts sound 12.
                this.underwaterMusic = false;
                this.underwaterTime = 0;
                if (this.nextState == 2) {
                    SoundPlayer.play(12, 50);
                }
                this.currentState = this.nextState;
                break;
            }
            case 2: {
                // endBoxTime stops growing at 50000, far beyond the 3000 that scrollMessage
                // checks.
                if (this.endBoxTime < 50000) {
                    this.endBoxTime += elapsed;
                }
                if (this.messageShown) {
                    scrollMessage();
                    return;
                }
                // While endBoxMode is nonzero, play is frozen and nothing moves forward.
                if (this.endBoxMode == 0) {
                    this.ticks = (this.ticks + elapsed) % 1000;
                    advance(elapsed);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The arithmetic shift floors toward negative infinity, so -1 fixed-point unit gives pixel -1.
     */
    private void setPlayerX(int xFixed) {
        this.playerXFixed = xFixed;
        this.playerPixelX = this.playerXFixed >> 7;
    }

    private void setPlayerY(int yFixed) {
        this.playerYFixed = yFixed;
        this.playerPixelY = this.playerYFixed >> 7;
    }

    /**
     * Eases the view toward a target that centres the player, then clamps it to the map. Positions
     * here are in 1/512-pixel units, four times finer than the player's 1/128 units.
     */
    private void updateCamera() {
        int targetSpeedX;
        // Shifting left by 2 turns 1/128 units into 1/512 units. 2816 and 4608 are 5.5 and 9
        // pixels, half the player box, and 32768 and 32512 are 64 and 63.5 pixels, half the view,
        // so the target puts the player's centre at the view's centre.
        int newBaseX = (this.playerXFixed << 2) + 2816 - 32768;
        int newBaseY = (this.playerYFixed << 2) + 4608 - 32512;
        int oldBaseX = this.cameraBaseX;
        int oldBaseY = this.cameraBaseY;
        this.cameraBaseX = newBaseX;
        this.cameraBaseY = newBaseY;
        // Subtracting the target's move from the offset keeps the view where it was this step; the
        // offset then shrinks back to 0 over the following steps, so the camera trails the player.
        this.cameraOffsetY -= this.cameraBaseY - oldBaseY;
        this.cameraOffsetX -= this.cameraBaseX - oldBaseX;
        // The target speed points the offset back toward 0 at 1028 units, about 2 pixels per step.
        if (this.cameraOffsetX < 0) {
            targetSpeedX = 1028;
        } else if (this.cameraOffsetX > 0) {
            targetSpeedX = -1028;
        } else {
            targetSpeedX = 0;
        }
        int targetSpeedY = this.cameraOffsetY < 0 ? 1028 : (this.cameraOffsetY > 0 ? -1028 : 0);
        // ease the camera speed towards the target speed in steps of 64
        if (this.cameraSpeedX < targetSpeedX) {
            this.cameraSpeedX += 64;
            if (this.cameraSpeedX > targetSpeedX) {
                this.cameraSpeedX = targetSpeedX;
            }
        } else {
            this.cameraSpeedX -= 64;
            if (this.cameraSpeedX < targetSpeedX) {
                this.cameraSpeedX = targetSpeedX;
            }
        }
        if (this.cameraSpeedY < targetSpeedY) {
            this.cameraSpeedY += 64;
            if (this.cameraSpeedY > targetSpeedY) {
                this.cameraSpeedY = targetSpeedY;
            }
        } else {
            this.cameraSpeedY -= 64;
            if (this.cameraSpeedY < targetSpeedY) {
                this.cameraSpeedY = targetSpeedY;
            }
        }
        // Adding the speed brings the offset toward 0, and a step that would pass 0 stops at 0.
        if (this.cameraSpeedX < 0) {
            if ((this.cameraOffsetX += this.cameraSpeedX) < 0) {
                this.cameraOffsetX = 0;
            }
        } else if ((this.cameraOffsetX += this.cameraSpeedX) > 0) {
            this.cameraOffsetX = 0;
        }
        if (this.cameraSpeedY < 0) {
            if ((this.cameraOffsetY += this.cameraSpeedY) < 0) {
                this.cameraOffsetY = 0;
            }
        } else if ((this.cameraOffsetY += this.cameraSpeedY) > 0) {
            this.cameraOffsetY = 0;
        }
        // 6144 units is 12 pixels, the furthest the view may lag behind its target.
        if (this.cameraOffsetX > 6144) {
            this.cameraOffsetX = 6144;
        } else if (this.cameraOffsetX < -6144) {
            this.cameraOffsetX = -6144;
        }
        if (this.cameraOffsetY > 6144) {
            this.cameraOffsetY = 6144;
        } else if (this.cameraOffsetY < -6144) {
            this.cameraOffsetY = -6144;
        }
        // The sum is taken before the shift, which turns 1/512 units into pixels.
        this.viewX = this.cameraBaseX + this.cameraOffsetX >> 9;
        this.viewY = this.cameraBaseY + this.cameraOffsetY >> 9;
        // Views left of or above the map are pulled back to 0 before the right and bottom clamps
        // run.
        if (this.viewX < 0) {
            this.viewX = 0;
        }
        if (this.viewY < 0) {
            this.viewY = 0;
        }
        // Clamp keeps a 128-pixel-wide view inside a map of mapWidth tiles of 12 pixels each;
        // with 20 columns, viewX tops out at 240 - 128 - 1 = 111. A map narrower than the view
        // makes viewX negative, since this runs after the zero clamp.
        if (this.viewX + 128 >= this.mapWidth * 12) {
            this.viewX = this.mapWidth * 12 - 128 - 1;
        }
        if (this.viewY + 127 >= this.mapHeight * 12) {
            // Clamp keeps the 128-by-127 view inside a map of mapHeight tiles of 12 pixels; a map
            // shorter than the view leaves viewY negative.
            this.viewY = this.mapHeight * 12 - 127 - 1;
        }
    }

    /**
     * Builds this step's four directions from held and latched keys, each diagonal key counting
     * toward its two directions, then clears the diagonal slots. ORing in the latched flags makes
     * a tap released before the step still count once. Fire takes only the held flag, so a fire
     * tap released before the step is not seen.
     */
    private void updateDirectionKeys() {
        this.diagonal = false;
        this.keysPressed[0] = this.keysHeld[0] || this.keysHeld[6] || this.keysHeld[5] || this.keysPressed[0] || this.keysPressed[6] || this.keysPressed[5];
        this.keysPressed[2] = this.keysHeld[2] || this.keysHeld[8] || this.keysHeld[7] || this.keysPressed[2] || this.keysPressed[8] || this.keysPressed[7];
        this.keysPressed[1] = this.keysHeld[1] || this.keysHeld[5] || this.keysHeld[7] || this.keysPressed[1] || this.keysPressed[5] || this.keysPressed[7];
        this.keysPressed[3] = this.keysHeld[3] || this.keysHeld[6] || this.keysHeld[8] || this.keysPressed[3] || this.keysPressed[6] || this.keysPressed[8];
        this.keysPressed[5] = false;
        this.keysPressed[7] = false;
        this.keysPressed[6] = false;
        this.keysPressed[8] = false;
        // Up with down, or left with right, cancels both.
        if (this.keysPressed[0] == this.keysPressed[2]) {
            this.keysPressed[0] = false;
            this.keysPressed[2] = false;
        }
        if (this.keysPressed[1] == this.keysPressed[3]) {
            this.keysPressed[1] = false;
            this.keysPressed[3] = false;
        }
        this.diagonal = (this.keysPressed[1] || this.keysPressed[3]) && (this.keysPressed[0] || this.keysPressed[2]);
        this.keysPressed[4] = this.keysHeld[4];
    }

    /**
     * Handles input while on a rope: up and down slide along it by 15 per step, and left or right
     * jumps off, but only once the player already faces that way.
     */
    private void updateRopeControls() {
        // A jump off the rope gets 370 + 185 = 555 horizontal speed, more than the normal running
        // speed.
        int ropeJumpBoost = 185;
        if (this.keysPressed[0]) {
            // Position 128 is the top end of the rope; climbing past an end switches to state 6
            // and drops off the rope.
            if (this.ropePosition > 128) {
                this.ropePosition -= 15;
                if (this.ropePosition <= 128) {
                    clearDirectionKeys();
                    this.ropePosition = 128;
                }
            } else {
                this.setState(6);
                // Climbing past the top end jumps off with the normal upward -1080.
                this.velocityY = -1080;
                this.targetVelocityX = 0;
            }
        } else if (this.keysPressed[2]) {
            // Rope positions use 7 fractional bits, so the far end is (length - 1) * 128 - 10; a
            // rope of 4 points ends at 374.
            if (this.ropePosition < (this.ropePointCount[this.ropeIndex] - 1 << 7) - 10) {
                this.ropePosition += 15;
                if (this.ropePosition >= (this.ropePointCount[this.ropeIndex] - 1 << 7) - 10) {
                    clearDirectionKeys();
                    this.ropePosition = (this.ropePointCount[this.ropeIndex] - 1 << 7) - 10;
                }
            } else {
                this.setState(6);
                // Going past the bottom end just drops, with no vertical push.
                this.velocityY = 0;
                this.targetVelocityX = 0;
            }
        }
        if (this.keysPressed[1]) {
            // A jump goes ahead only when already facing that way or already in state 6;
            // otherwise the first press just turns the player around.
            if (this.facing == 1 || this.playerState == 6) {
                // With down also held the jump leaves without an upward kick.
                if (!this.keysPressed[2]) {
                    this.velocityY = -1080;
                }
                this.targetVelocityX = 370 + ropeJumpBoost;
                this.setState(6);
            } else {
                // Turning clears the keys, so another press is needed to jump after turning
                // around.
                clearDirectionKeys();
            }
            this.facing = 1;
            return;
        }
        if (this.keysPressed[3]) {
            if (this.facing == 0 || this.playerState == 6) {
                if (!this.keysPressed[2]) {
                    this.velocityY = -1080;
                }
                this.targetVelocityX = -(370 + ropeJumpBoost);
                this.setState(6);
            } else {
                clearDirectionKeys();
            }
            this.facing = 0;
        }
    }

    // ring buffer of 8 entries
    private void addShot(int kind, int vx, int vy, int x, int y) {
        // Pixel positions are stored in 1/128-pixel units; velocities are kept as given.
        this.shotX[this.shotIndex] = x << 7;
        this.shotY[this.shotIndex] = y << 7;
        this.shotVelocityX[this.shotIndex] = vx;
        this.shotVelocityY[this.shotIndex] = vy;
        this.shotKind[this.shotIndex] = kind;
        // Slots are reused in turn, so a ninth shot overwrites the oldest one.
        this.shotIndex = (this.shotIndex + 1) % 8;
    }

    // approximate distance: the larger axis plus 0.4 of the smaller one
    private int distanceMetric(int dx, int dy) {
        // For dx 30 and dy 10 this gives 30 + 4 * 10 / 10 = 34, close to the true distance of
        // about 31.6.
        int absX = abs(dx);
        int absY = abs(dy);
        if (absY <= absX) {
            return absX + 4 * absY / 10;
        }
        return absY + 4 * absX / 10;
    }

    /**
     * Walks from the origin (fromX, fromY) to the offset (dx, dy) in steps of 12 pixels along the longer
     * axis, scaling the other axis to match, and fails at the first tile whose class is 3. With ignoreTile18
     * set, tile 18 does not block.
     */
    private boolean isLineClear(int dx, int dy, int fromX, int fromY, boolean ignoreTile18) {
        boolean pathClear = true;
        // A zero offset becomes (1, 0) so the minor-axis step never divides by zero.
        if (dx == 0 && dy == 0) {
            dx = 1;
        }
        // The walk starts at the target end and works back to the origin, so the target cell is
        // tested first and the origin last. For dx 30 and dy -10 the tested offsets are (30, -10),
        // (18, -6), (6, -2) and (0, 0), the y step being 10 * 12 / 30 = 4.
        int curX = dx;
        int curY = dy;
        if (abs(dx) > abs(dy)) {
            if (this.tileClasses[this.getTileAt(fromX + curX, fromY + curY)] == 3 && (!ignoreTile18 || this.getTileAt(fromX + curX, fromY + curY) != 18)) {
                pathClear = false;
            }
            while (curX != 0 && pathClear) {
                if (curX > 0) {
                    if ((curX -= 12) < 0) {
                        curX = 0;
                    }
                } else {
                    curX += 12;
                    if (curX > 0) {
                        curX = 0;
                    }
                }
                if (curY > 0) {
                    // Minor-axis steps stop at 0 so rounding never carries the walk past the
                    // origin.
                    if ((curY -= abs(dy) * 12 / abs(dx)) < 0) {
                        curY = 0;
                    }
                } else if (curY < 0) {
                    curY += abs(dy) * 12 / abs(dx);
                    if (curY > 0) {
                        curY = 0;
                    }
                }
                if (this.tileClasses[this.getTileAt(fromX + curX, fromY + curY)] != 3 || ignoreTile18 && this.getTileAt(fromX + curX, fromY + curY) == 18) continue;
                pathClear = false;
            }
        } else {
            if (this.tileClasses[this.getTileAt(fromX + curX, fromY + curY)] == 3 && (!ignoreTile18 || this.getTileAt(fromX + curX, fromY + curY) != 18)) {
                pathClear = false;
            }
            while (curY != 0 && pathClear) {
                if (curY > 0) {
                    if ((curY -= 12) < 0) {
                        curY = 0;
                    }
                } else {
                    curY += 12;
                    if (curY > 0) {
                        curY = 0;
                    }
                }
                if (curX > 0) {
                    if ((curX -= abs(dx) * 12 / abs(dy)) < 0) {
                        curX = 0;
                    }
                } else if (curX < 0) {
                    curX += abs(dx) * 12 / abs(dy);
                    if (curX > 0) {
                        curX = 0;
                    }
                }
                if (this.tileClasses[this.getTileAt(fromX + curX, fromY + curY)] != 3 || ignoreTile18 && this.getTileAt(fromX + curX, fromY + curY) == 18) continue;
                pathClear = false;
            }
        }
        return pathClear;
    }

    /**
     * Far means more than 9 pixels above or below, or more than 18 to either side; far targets can
     * only be chosen while special shots remain.
     */
    private boolean isFarAway(int dx, int dy) {
        if (abs(dy) > 9 || abs(dx) > 18) {
            return true;
        }
        return false;
    }

    /**
     * Action 2 (toggle) always has an effect. For the other actions, the button has an effect when
     * some platform or gate with the same link id is not yet at the value the action sets.
     */
    private boolean buttonHasEffect(int buttonIndex) {
        if (this.buttonActions[buttonIndex] == 2) {
            return true;
        }
        boolean value = this.buttonActions[buttonIndex] == 0;
        int linkId = this.buttonLinkId[buttonIndex];
        int i = 0;
        while (i < this.platformCount) {
            if (linkId == this.platformLinkId[i] && value != this.platformOn[i]) {
                return true;
            }
            ++i;
        }
        i = 0;
        while (i < this.gateCount) {
            if (linkId == this.gateLinkId[i] && value != this.gateSolid[i]) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Searches buttons on the facing side within bestDistance along a clear line, skipping far
     * buttons when no special shots remain and buttons whose press would change nothing.
     * targetDistance ends as the best distance found, or the incoming limit when nothing matched,
     * so the next search continues from it.
     */
    private void findNearestButton(int x, int y, int side, int bestDistance) {
        int index = 0;
        while (index < this.buttonCount) {
            // +6 measures to the centre of the 12-pixel button cell.
            int dx = this.buttonX[index] + 6 - x;
            int dy = this.buttonY[index] + 6 - y;
            int distance = this.distanceMetric(dx, dy);
            // side picks a side: 0 takes targets to the left and 1 targets to the right, and a
            // target level with the player is never picked. bestDistance is the best distance so far, so
            // each search only takes over a target nearer than the earlier ones.
            if (distance < bestDistance && (dx < 0 && side == 0 || dx > 0 && side == 1) && this.isLineClear(dx, dy, x, y, true)) {
                this.targetFar = this.isFarAway(dx, dy);
                if ((!this.targetFar || this.specialShots > 0) && this.buttonHasEffect(index)) {
                    bestDistance = distance;
                    this.targetIndex = index;
                    this.targetType = 8;
                }
            }
            ++index;
        }
        this.targetDistance = bestDistance;
    }

    /**
     * Picks the nearest near sign as target type 3 with targetFar false; like the other searches
     * it leaves the final best distance in targetDistance.
     */
    private void findNearestSign(int x, int y, int side, int bestDistance) {
        int index = 0;
        while (index < this.signCount) {
            int dx = this.signX[index] + 6 - x;
            int dy = this.signY[index] + 6 - y;
            int distance = this.distanceMetric(dx, dy);
            // Signs take no side check and no path check, and they only count when near.
            if (distance < bestDistance && !this.isFarAway(dx, dy)) {
                this.targetFar = false;
                bestDistance = distance;
                this.targetIndex = index;
                this.targetType = 3;
                // The hint shows at most once, and only for sign 0.
                if (this.showFirstHint && index == 0) {
                    this.showSignMessage(index);
                    this.showFirstHint = false;
                }
            }
            ++index;
        }
        this.targetDistance = bestDistance;
    }

    /**
     * Aims at chasers that are on screen, not respawning and alive, measured to +5, +9 inside
     * their 11 by 19 box; far chasers need a special shot.
     */
    private void findNearestChaser(int x, int y, int side, int bestDistance) {
        int index = 0;
        while (index < this.chaserCount) {
            // chaserBounds holds 5 values per chaser; the fifth one must be 1 for the chaser to be
            // aimed at.
            if (this.chaserBounds[index * 5 + 4] == 1 && this.chaserRespawnTimer[index] == 0 && this.chaserHealth[index] > 0) {
                int dx = this.chaserX[index] + 5 - x;
                int dy = this.chaserY[index] + 9 - y;
                int distance = this.distanceMetric(dx, dy);
                if (distance < bestDistance && (dx < 0 && side == 0 || dx > 0 && side == 1) && this.isLineClear(dx, dy, x, y, false)) {
                    this.targetFar = this.isFarAway(dx, dy);
                    if (!this.targetFar || this.specialShots > 0) {
                        bestDistance = distance;
                        this.targetIndex = index;
                        this.targetType = 11;
                    }
                }
            }
            ++index;
        }
        this.targetDistance = bestDistance;
    }

    /**
     * Only active, living turrets are candidates; +7 measures to the middle of the 14 by 15
     * sprite.
     */
    private void findNearestTurret(int x, int y, int side, int bestDistance) {
        int index = 0;
        while (index < this.turretCount) {
            if (this.turretHealth[index] > 0 && this.turretActive[index]) {
                int dx = this.turretX[index] + 7 - x;
                int dy = this.turretY[index] + 7 - y;
                int distance = this.distanceMetric(dx, dy);
                if (distance < bestDistance && (dx < 0 && side == 0 || dx > 0 && side == 1) && this.isLineClear(dx, dy, x, y, false)) {
                    this.targetFar = this.isFarAway(dx, dy);
                    if (!this.targetFar || this.specialShots > 0) {
                        bestDistance = distance;
                        this.targetIndex = index;
                        this.targetType = 14;
                    }
                }
            }
            ++index;
        }
        this.targetDistance = bestDistance;
    }

    /**
     * Living launchers only, measured to +15, +11, the centre of the 30 by 23 body.
     */
    private void findNearestLauncher(int x, int y, int side, int bestDistance) {
        int index = 0;
        while (index < this.launcherCount) {
            if (this.launcherHealth[index] > 0) {
                int dx = this.launcherX[index] + 15 - x;
                int dy = this.launcherY[index] + 11 - y;
                int distance = this.distanceMetric(dx, dy);
                if (distance < bestDistance && (dx < 0 && side == 0 || dx > 0 && side == 1) && this.isLineClear(dx, dy, x, y, false)) {
                    this.targetFar = this.isFarAway(dx, dy);
                    if (!this.targetFar || this.specialShots > 0) {
                        bestDistance = distance;
                        this.targetIndex = index;
                        this.targetType = 16;
                    }
                }
            }
            ++index;
        }
        this.targetDistance = bestDistance;
    }

    /**
     * Living orbiters, measured to +6, +5 of the 13 by 10 sprite.
     */
    private void findNearestOrbiter(int x, int y, int side, int bestDistance) {
        int index = 0;
        while (index < this.orbiterCount) {
            if (this.orbiterHealth[index] > 0) {
                // Orbiter positions carry 9 fractional bits, where the other target kinds
                // are in whole pixels.
                int dx = (this.orbiterXFixed[index] >> 9) + 6 - x;
                int dy = (this.orbiterYFixed[index] >> 9) + 5 - y;
                int distance = this.distanceMetric(dx, dy);
                if (distance < bestDistance && (dx < 0 && side == 0 || dx > 0 && side == 1) && this.isLineClear(dx, dy, x, y, false)) {
                    this.targetFar = this.isFarAway(dx, dy);
                    if (!this.targetFar || this.specialShots > 0) {
                        bestDistance = distance;
                        this.targetIndex = index;
                        this.targetType = 4;
                    }
                }
            }
            ++index;
        }
        this.targetDistance = bestDistance;
    }

    /**
     * Bouncers whose path box is on screen and that have health left, measured like chasers.
     */
    private void findNearestBouncer(int x, int y, int side, int bestDistance) {
        int index = 0;
        while (index < this.bouncerCount) {
            if (this.bouncerBounds[index * 5 + 4] == 1 && this.bouncerHealth[index] > 0) {
                int dx = this.bouncerX[index] + 5 - x;
                int dy = this.bouncerY[index] + 9 - y;
                int distance = this.distanceMetric(dx, dy);
                if (distance < bestDistance && (dx < 0 && side == 0 || dx > 0 && side == 1) && this.isLineClear(dx, dy, x, y, false)) {
                    this.targetFar = this.isFarAway(dx, dy);
                    if (!this.targetFar || this.specialShots > 0) {
                        bestDistance = distance;
                        this.targetIndex = index;
                        this.targetType = 12;
                    }
                }
            }
            ++index;
        }
        this.targetDistance = bestDistance;
    }

    /**
     * Spawns a shot of the given kind from the upper part of the box at (x, y), aimed at the
     * current target when there is one and otherwise sent straight ahead on the given side with a
     * slight rise. Either way one special shot is spent.
     */
    private void fireShot(int kind, int speed, int x, int y, int width, int height, int side) {
        int dx = 0;
        int dy = 0;
        int noTarget = 0;
        // Aim points are measured to +6, +6 for most kinds and from a fifth of the box height, so
        // they differ slightly from the search points.
        if (this.targetType == 4) {
            dx = (this.orbiterXFixed[this.targetIndex] >> 9) + 6 - (x + width / 2);
            dy = (this.orbiterYFixed[this.targetIndex] >> 9) + 6 - (y + height / 5);
        } else if (this.targetType == 12) {
            dx = this.bouncerX[this.targetIndex] + 6 - (x + width / 2);
            dy = this.bouncerY[this.targetIndex] + 6 - (y + height / 5);
        } else if (this.targetType == 11) {
            dx = this.chaserX[this.targetIndex] + 6 - (x + width / 2);
            dy = this.chaserY[this.targetIndex] + 6 - (y + height / 5);
        } else if (this.targetType == 16) {
            dx = this.launcherX[this.targetIndex] + 15 - (x + width / 2);
            dy = this.launcherY[this.targetIndex] + 11 - (y + height / 5);
        } else if (this.targetType == 14) {
            dx = this.turretX[this.targetIndex] + 7 - (x + width / 2);
            dy = this.turretY[this.targetIndex] + 7 - (y + height / 5);
        } else if (this.targetType == 8) {
            dx = this.buttonX[this.targetIndex] + 6 - (x + width / 2);
            dy = this.buttonY[this.targetIndex] + 6 - (y + height / 5);
        } else {
            noTarget = 1;
        }
        if (noTarget == 0) {
            int aimVx;
            int aimVy;
            // The aim is nudged 2 pixels lower for targets above and 4 pixels higher for targets
            // below.
            if (dy < 0) {
                dy = dy + 2;
            } else if (dy > 0) {
                dy -= 4;
            }
            if (dx == 0 && dy == 0) {
                dx = 1;
            }
            // Scales the direction so the larger axis equals the speed, and the smaller one is
            // cut down to keep the same ratio. For a direction of (20, -10) at speed 8, this gives
            // (8, -4).
            if (abs(dx) > abs(dy)) {
                aimVx = dx * speed / abs(dx);
                // This path divides only by a nonzero value, since a larger absolute value can't
                // be zero. Both axes zero were turned into (1, 0) above.
                aimVy = dy * speed / abs(dx);
            } else {
                aimVx = dx * speed / abs(dy);
                aimVy = dy * speed / abs(dy);
            }
            -- this.specialShots;
            this.addShot(kind, aimVx, aimVy, x + width / 2, y + height / 4);
            return;
        }
        // Without a target the shot goes forward and rises at a quarter of the speed; speed 563
        // gives (563, -140).
        int forwardVx = side == 0 ? -speed : speed;
        int upwardVy = -speed / 4;
        -- this.specialShots;
        this.addShot(kind, forwardVx, upwardVy, x + width / 2, y + height / 4);
    }

   /**
    * Turns this step's keys into actions and velocities, then clears every latched press. Fire
    * starts a charge or acts on the current target, the rope state hands over to
    * updateRopeControls, and the four directions drive jumping, climbing, swimming and running
    * according to playerState.
    */
   private void updateInput() {
      this.updateDirectionKeys();
      // Swimming allows no fire action at all.
      if(this.playerState != 4) {
         if(this.keysPressed[4]) {
            // The action fires only when neither shotCooldown nor attackTime is running and the player
            // is not in state 3, 7 or already charging, so holding the key cannot retrigger it.
            if(this.playerState != 3 && this.playerState != 7 && !this.charging && this.shotCooldown == 0 && this.attackTime == 0) {
               // The charged path needs targetFar, a targetType other than -1 and specialShots above
               // zero; otherwise the targetType dispatch below runs instead.
               if(this.targetType != -1 && this.targetFar && this.specialShots > 0) {
                  // 1100 is the starting charge; updateGame adds 60 per step up to 1400.
                  this.chargePower = 1100;
                  this.charging = true;
                  this.shotCooldown = 500;
               } else {
                  // targetType 3 shows a message rather than acting, so it is the one case that
                  // leaves attackTime unset.
                  if(this.targetType != 3) {
                     this.attackTime = 500;
                  }

                  // Clearing keysHeld[4] makes the next step read fire as released, so a new press
                  // is needed for the next action.
                  this.keysHeld[4] = false;
                  if(this.targetType == 11) {
                     this.damageChaser(this.targetIndex);
                  } else if(this.targetType == 12) {
                     this.damageBouncer(this.targetIndex);
                  } else if(this.targetType == 4) {
                     this.damageOrbiter(this.targetIndex);
                  } else if(this.targetType == 8) {
                     this.pressButton(this.targetIndex);
                  } else if(this.targetType == 3) {
                     this.showSignMessage(this.targetIndex);
                  } else if(this.targetType == 14) {
                     this.damageTurret(this.targetIndex);
                  } else if(this.targetType == 16) {
                     this.damageLauncher(this.targetIndex);
                  }
               }
            }
         } else if(this.charging) {
            // chargePower is scaled by 512/1000 before being passed on, e.g. 1100 * 512 / 1000 = 563
            // with integer division.
            this.fireShot(1, this.chargePower * 512 / 1000, this.playerPixelX, this.playerPixelY, 11, 18, this.facing);
            this.charging = false;
         }
      }

      // Rope controls replace the normal direction handling.
      if(this.playerState == 5) {
         this.updateRopeControls();
      } else {
         // State 2 lasts only while down is held.
         if(this.playerState == 2 && !this.keysPressed[2]) {
            this.setState(1);
         }

         if(this.keysPressed[0]) {
            // The climb branches are reached only from states 8, 1, 6 and 3 when a climbable tile
            // is beside the player both now and 370 units, about 3 pixels, higher; any other case
            // falls into the jump and swim branch.
            if(this.playerState != 8 && this.playerState != 1 && this.playerState != 6 && this.playerState != 3 || !this.canClimb(this.playerPixelX, this.playerPixelY, 11, 18, this.velocityX, this.velocityY) || !this.canClimb(this.playerPixelX, this.playerYFixed - 370 >> 7, 11, 18, this.velocityX, this.velocityY)) {
               if(this.playerState == 7) {
                  // From a ledge hang, up climbs out with a smaller jump and state 8.
                  this.velocityY = -864;
                  this.setState(8);
               } else if(this.playerState == 3) {
                  // Only when not diagonal does leaving state 3 by jumping add a sideways push away
                  // from the facing side.
                  if(!this.diagonal) {
                     if(this.facing == 0) {
                        this.targetVelocityX = -92;
                     } else {
                        this.targetVelocityX = 92;
                     }
                  }

                  this.velocityY = -1080;
                  this.setState(1);
               } else if(this.playerState == 4) {
                  // Swimming up uses a fixed speed, slower on a diagonal.
                  if(this.diagonal) {
                     this.velocityY = -210;
                  } else {
                     this.velocityY = -300;
                  }
               } else if(this.playerState == 0 || this.playerState == 9) {
                  this.velocityY = -1080;
                  this.setState(1);
               }
            } else if(this.playerState == 3) {
               // Already climbing: move up 370 units; updateGame zeroes vertical speed after the
               // move, so the climb stops when the key is released.
               this.velocityY = -370;
               // With nothing climbable twice as far up, the up keys are released so the climb
               // stops at the top.
               if(!this.canClimb(this.playerPixelX, this.playerYFixed - 740 >> 7, 11, 18, this.velocityX, this.velocityY)) {
                  this.keysHeld[0] = false;
                  this.keysHeld[6] = false;
                  this.keysHeld[5] = false;
               }
            } else {
               // A climbable tile is beside the player, so climbing starts.
               this.setState(3);
            }
         }

         if(this.keysPressed[2]) {
            // Mirror of the up case: climbing down is allowed from states 3, 8, 1, 6 and 2 when
            // climbable tiles are beside the player now and 370 units lower.
            if(this.playerState != 3 && this.playerState != 8 && this.playerState != 1 && this.playerState != 6 && this.playerState != 2 || !this.canClimb(this.playerPixelX, this.playerPixelY, 11, 18, this.velocityX, this.velocityY) || !this.canClimb(this.playerPixelX, this.playerYFixed + 370 >> 7, 11, 18, this.velocityX, this.velocityY)) {
               if(this.playerState == 4) {
                  if(this.diagonal) {
                     this.velocityY = 210;
                  } else {
                     this.velocityY = 300;
                  }
               } else if(this.playerState == 7) {
                  // Down while hanging lets go of the ledge.
                  this.setState(8);
               } else if(this.playerState != 6 && this.playerState != 8) {
                  // Down in any other state except 6 and 8 switches to state 2, which drops
                  // through class-2 tiles.
                  this.setState(2);
               }
            } else if(this.playerState == 3) {
               this.velocityY = 370;
               if(!this.canClimb(this.playerPixelX, this.playerYFixed + 740 >> 7, 11, 18, this.velocityX, this.velocityY)) {
                  this.keysHeld[2] = false;
                  this.keysHeld[8] = false;
                  this.keysHeld[7] = false;
               }
            } else {
               this.setState(3);
            }
         }

         // Right runs at 370, or swims at 300, or 210 on a diagonal, and turns the player right.
         if(this.keysPressed[1]) {
            if(this.playerState == 4) {
               if(this.diagonal) {
                  this.targetVelocityX = 210;
               } else {
                  this.targetVelocityX = 300;
               }
            } else {
               this.targetVelocityX = 370;
            }

            this.facing = 1;
            // A climber with no climbable tile on the new facing side lets go, jumping if up is
            // also held; canClimb only looks on the facing side.
            if(this.playerState == 3 && !this.canClimb(this.playerPixelX, this.playerPixelY, 11, 18, this.velocityX, this.velocityY)) {
               if(this.keysPressed[0]) {
                  this.velocityY = -1080;
               }

               this.setState(1);
            }

            // While hanging, pressing away from the ledge drops the player, since canGrabLedge
            // only looks on the facing side.
            if(this.playerState == 7 && !this.canGrabLedge(this.playerPixelX, this.playerPixelY, 11, 18, this.velocityX, this.velocityY)) {
               this.setState(8);
            }
         }

         // Left mirrors right with negative speeds.
         if(this.keysPressed[3]) {
            if(this.playerState == 4) {
               if(this.diagonal) {
                  this.targetVelocityX = -210;
               } else {
                  this.targetVelocityX = -300;
               }
            } else {
               this.targetVelocityX = -370;
            }

            this.facing = 0;
            if(this.playerState == 3 && !this.canClimb(this.playerPixelX, this.playerPixelY, 11, 18, this.velocityX, this.velocityY)) {
               if(this.keysPressed[0]) {
                  this.velocityY = -1080;
               }

               this.setState(1);
            }

            if(this.playerState == 7 && !this.canGrabLedge(this.playerPixelX, this.playerPixelY, 11, 18, this.velocityX, this.velocityY)) {
               this.setState(8);
            }
         }
      }

      // Every latched press is cleared so the next step starts from keysHeld and from new presses
      // only.
      for(int i = 0; i < 9; ++i) {
         this.keysPressed[i] = false;
      }

   }

   /**
    * Tests whether a pixel lies inside any currently solid gate; updateWalker uses it to stop
    * walkers at closed gates.
    */
   public boolean isInSolidGate(int x, int y) {
      for(int i = 0; i < this.gateCount; ++i) {
         // Gate extents are stored in 12-pixel cells; x and y are pixels, and the right and
         // bottom edges are exclusive.
         if(this.gateSolid[i] && x >= this.gateX[i] * 12 && x < (this.gateX[i] + this.gateWidth[i]) * 12 && y >= this.gateY[i] * 12 && y < (this.gateY[i] + this.gateHeight[i]) * 12) {
            return true;
         }
      }

      return false;
   }

   /**
    * Reports a class-3 tile just above the head while moving up. It tests only when the probe row
    * is the last pixel of a cell, which works because moveAlongY moves one pixel at a time and so
    * visits every row; a head at y 8 gives probe row 11.
    */
   public boolean hitsCeiling(int x, int y, int width, int height, int speedX, int speedY) {
      if(speedY >= 0) {
         return false;
      } else {
         int row = this.insetTop(y, height) - 1;
         int rightCol = this.insetRight(x, width);
         int leftCol = this.insetLeft(x, width);
         if(row % 12 != 11) {
            return false;
         } else if(tileClasses[this.getTileAt(rightCol, row)] == 3) {
            return true;
         } else {
            return tileClasses[this.getTileAt(leftCol, row)] == 3;
         }
      }
   }

   /**
    * Reports support under the feet when not moving up. For height 18 the probe row is y + 15,
    * tested only when it starts a cell, so the box lands when y % 12 is 9; y 105 gives row 120.
    */
   public boolean isOnGround(int x, int y, int width, int height, int speedX, int speedY) {
      if(speedY < 0) {
         return false;
      } else {
         int row = this.insetBottom(y, height) + 1;
         int rightCol = this.insetRight(x, width);
         int leftCol = this.insetLeft(x, width);
         if(row % 12 != 0) {
            return false;
         }

         int rightClass = tileClasses[this.getTileAt(rightCol, row)];
         // tiles of class 2 only carry the player outside state 2
         boolean dropping = this.playerState == 2;
         // Class 3 always supports; class 2 supports only when not in state 2. If neither column
         // supports, standing over lava (tile 12) still counts.
         if(rightClass != 3 && (dropping || rightClass != 2)) {
            int leftClass = tileClasses[this.getTileAt(leftCol, row)];
            if(leftClass != 3 && (dropping || leftClass != 2) && !this.isInLava(x, y, width, height, speedX, speedY)) {
               return false;
            }

            return true;
         }

         return true;
      }
   }

   /**
    * Finds a platform under the feet anywhere between the foot row at lastY and the foot row at y,
    * so a fall or a platform move of several pixels in one step is not missed. Only platforms
    * whose span covers both probe columns count.
    */
   public boolean isOnMovingPlatform(int x, int y, int width, int height, int speedY, int lastY) {
      int row = this.insetBottom(y, height) + 1;
      int rightCol = this.insetRight(x, width);
      int leftCol = this.insetLeft(x, width);
      int lastRow = this.insetBottom(lastY, height) + 1;
      int top;
      int bottom;
      if(lastRow > row) {
         top = row;
         bottom = lastRow;
      } else {
         top = lastRow;
         bottom = row;
      }

      // Resets the platform tracking fields before the scan; ridingPlatform stays -1 when no
      // platform spans the rows between lastY and y.
      this.ridingPlatform = -1;
      this.platformMoveX = 0;
      this.platformMoveY = 0;

      for(int i = 0; i < this.platformCount; ++i) {
         // The test accepts a platform whose row range overlaps [top, bottom] in either order of
         // platformY and platformPreviousY, and only when not moving up.
         if(speedY >= 0 && (top <= this.platformY[i] && bottom >= this.platformPreviousY[i] || top <= this.platformPreviousY[i] && bottom >= this.platformY[i])) {
            this.ridingPlatform = i;
            // Both probe columns must lie strictly inside the platform span, so standing on its very
            // edge does not count.
            if(rightCol > this.platformX[i] && leftCol < this.platformX[i] + this.platformWidth[i]) {
               return true;
            }
         }
      }

      return false;
   }

   // negative when water is already at row y, otherwise derived from the distance to the first water row below
   public int measureWaterLine(int x, int y, int width, int height, int speedX, int speedY) {
      int offset = 0;
      if(this.isWaterAtRow(x, y, width, height, speedX, speedY)) {
         // Already in water at y returns -height, the most negative result.
         return -height;
      } else {
         for(; offset < 3 * height / 2 && !this.isWaterAtRow(x, y + offset, width, height, speedX, speedY); ++offset) {
            ;
         }

         return offset < 2 * height / 3?-(height - offset):offset / 2;
      }
   }

   public boolean isWaterAtRow(int x, int y, int width, int height, int speedX, int speedY) {
      int[] cols = new int[]{this.insetLeft(x, width), this.insetRight(x, width)};

      for(int i = 0; i < 2; ++i) {
         if(this.isWaterTile(cols[i], y)) {
            return true;
         }
      }

      return false;
   }

   public boolean isInWater(int x, int y, int width, int height, int speedX, int speedY) {
      int[] cols = new int[]{this.insetLeft(x, width), this.insetRight(x, width)};
      int[] rows = new int[]{this.insetTop(y, height), this.insetBottom(y, height)};

      for(int r = 0; r < 2; ++r) {
         for(int c = 0; c < 2; ++c) {
            if(this.isWaterTile(cols[c], rows[r])) {
               return true;
            }
         }
      }

      for(int c = 0; c < 2; ++c) {
         // A water edge counts as water only in the lower part of its cell, from pixel 5 of 12 downward.
         if(this.isWaterEdge(cols[c], rows[1]) && rows[1] % 12 > 4) {
            return true;
         }
      }

      return false;
   }

   public void showPickupIcon(int icon) {
      this.pickupIconTime = 800;
      this.pickupIcon = icon;
   }

   public boolean isWaterTile(int x, int y) {
      int tile;
      // Water tiles are 16, 17, 21, 31, 33–35, 49, 50 and 56–61; every other tile, including 62,
      // is passable.
      if((tile = this.getTileAt(x, y)) != 16 && tile != 17 && tile != 21 && tile != 31 && (tile < 33 || tile > 35) && tile != 49 && tile != 50 && (tile < 56 || tile >= 62)) {
         return false;
      } else {
         return true;
      }
   }

   public boolean isSpikeTile(int x, int y) {
      return this.getTileAt(x, y) == 2;
   }

   public void collectTilePickups(int x, int y, int width, int height) {
      int centerX = x + width / 2;

      for(int i = 0; i < 2; ++i) {
         y += height / 2;
         int tile = this.getTileAt(centerX, y);
         boolean coin = tile == 20 || tile == 21 || tile == 30 || tile == 31;
         boolean extraLife = tile == 19;
         boolean refill = tile == 1;
         if(coin) {
            ++this.coins;
            this.showPickupIcon(19);
            if(tile != 21 && tile != 31) {
               this.setTilePixel(centerX, y, 23);
            } else {
               this.setTilePixel(centerX, y, 17);
            }
         } else if(extraLife && this.lives < 6) {
            ++this.lives;
            this.showPickupIcon(17);
            this.setTilePixel(centerX, y, 0);
         } else if(refill && this.specialShots < 10) {
            // Refill adds 5 and clamps at 10, e.g. specialShots 8 becomes 10, not 13.
            this.specialShots += 5;
            if(this.specialShots > 10) {
               this.specialShots = 10;
            }

            this.showPickupIcon(18);
            this.setTilePixel(centerX, y, 0);
         }
      }

   }

   public boolean isWaterEdge(int x, int y) {
      int tile = this.getTileAt(x, y);
      int below = y + 12;
      // Cells on or beyond the second-to-last map row count as having water below, so the map bottom never
      // needs a water tile beneath.
      boolean waterBelow = below >= 12 * (this.mapHeight - 1) || this.isWaterTile(x, below);
      if(tile == 13 && waterBelow) {
         return true;
      } else {
         return false;
      }
   }

   public boolean isInLava(int x, int y, int width, int height, int speedX, int speedY) {
      int centerX = x + width / 2;
      int row = this.insetBottom(y, height) + 1 + 12;
      if(row >= this.mapHeight * 12) {
         row = this.mapHeight * 12 - 1;
      }

      if(this.getTileAt(centerX, row) == 12) {
         return true;
      } else {
         return false;
      }
   }

   public boolean overlapsRopeBounds(int rope) {
      int startX = this.getRopePointX(rope, 0);
      int startY = this.getRopePointY(rope, 0);
      int endX = this.getRopePointX(rope, this.ropePointCount[rope] - 1);
      int endY = this.getRopePointY(rope, this.ropePointCount[rope] - 1);
      int left;
      int spanX;
      if(startX < endX) {
         left = startX;
         spanX = endX - startX;
      } else {
         left = endX;
         spanX = startX - endX;
      }

      // Rope bounds come from its first and last points; the horizontal span is normalised but the
      // vertical span is endY - startY and may be negative.
      return this.overlaps(left, startY, spanX, endY - startY, this.playerPixelX, this.playerPixelY, 11, 18);
   }

   public boolean isRopeOnScreen(int rope) {
      int startX = this.getRopePointX(rope, 0) - this.viewX;
      int startY = this.getRopePointY(rope, 0) - this.viewY;
      int endX = this.getRopePointX(rope, this.ropePointCount[rope] - 1) - this.viewX;
      int endY = this.getRopePointY(rope, this.ropePointCount[rope] - 1) - this.viewY;
      int left;
      int spanX;
      if(startX < endX) {
         left = startX;
         spanX = endX - startX;
      } else {
         left = endX;
         spanX = startX - endX;
      }

      return this.isOnScreen(left, startY, spanX, endY - startY);
   }

   public int getLavaClipHeight() {
      return 13;
   }

   // returns {rope index, position along the rope in 1/128 steps}, or {-1, -1} when none is near
   public int[] findRopeAt(int x, int y) {
      int[] result = new int[]{-1, -1};
      // Shifts to roughly the player box centre (11×18) before measuring distance to rope points.
      x += 5;
      y += 9;

      for(int rope = 0; rope < this.ropeCount && result[0] == -1; ++rope) {
         // The rope in ropeIndex is skipped while in state 6, so the rope already being ridden is
         // not picked again.
         if((this.ropeIndex != rope || this.playerState != 6) && this.overlapsRopeBounds(rope)) {
            for(int point = 1; point < this.ropePointCount[rope] && result[0] == -1; ++point) {
               int pointX = this.getRopePointX(rope, point);
               int pointY = this.getRopePointY(rope, point);
               int dx = pointX - x;
               int dy = pointY - y;
               if(abs(dx) < 5 && abs(dy) < 9) {
                  result[1] = (point << 7) - 128 * dy / 12;
                  // Clamped to [128, (ropePointCount - 1) × 128] so the result stays between the
                  // second and last rope points.
                  if(result[1] < 128) {
                     result[1] = 128;
                  } else if(result[1] > (this.ropePointCount[rope] - 1) * 128) {
                     result[1] = (this.ropePointCount[rope] - 1) * 128;
                  }

                  result[0] = rope;
               }
            }
         }
      }

      return result;
   }

   public boolean isClimbWall(int tile) {
      return tile == 7;
   }

   public boolean canClimbLeft(int x, int y, int width, int height, int speedX, int speedY) {
      int col = this.insetLeft(x, width) - 1;
      int row = this.insetTop(y, height);
      if(this.facing != 1 && speedX <= 0) {
         return this.isClimbWall(this.getTileAt(col, row));
      } else {
         return false;
      }
   }

   public boolean canClimbRight(int x, int y, int width, int height, int speedX, int speedY) {
      int col = this.insetRight(x, width) + 1;
      int row = this.insetTop(y, height);
      if(this.facing != 0 && speedX >= 0) {
         return this.isClimbWall(this.getTileAt(col, row));
      } else {
         return false;
      }
   }

   public boolean canClimb(int x, int y, int width, int height, int speedX, int speedY) {
      if(!this.canClimbLeft(x, y, width, height, speedX, speedY) && !this.canClimbRight(x, y, width, height, speedX, speedY)) {
         return false;
      } else {
         return true;
      }
   }

   public boolean isGrabbableLedge(int tile) {
      return this.facing == 1 && tile == 3 && this.velocityY >= 0 || this.facing == 0 && tile == 4 && this.velocityY >= 0;
   }

   public boolean canGrabLedgeLeft(int x, int y, int width, int height, int speedX, int speedY) {
      int col = this.insetLeft(x, width);
      int row = y + 3;
      if(this.facing != 1 && speedX <= 0) {
         // Hanging is only grabbed in the upper half of a 12-pixel cell, and records the cell in
         // ledgeCol and ledgeRow.
         if(row % 12 < 6 && this.isGrabbableLedge(this.getTileAt(col, row))) {
            this.ledgeCol = col / 12;
            this.ledgeRow = row / 12;
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public boolean canGrabLedgeRight(int x, int y, int width, int height, int speedX, int speedY) {
      int col = this.insetRight(x, width);
      int row = y + 3;
      if(this.facing != 0 && speedX >= 0) {
         if(row % 12 < 6 && this.isGrabbableLedge(this.getTileAt(col, row))) {
            this.ledgeCol = col / 12;
            this.ledgeRow = row / 12;
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public boolean canGrabLedge(int x, int y, int width, int height, int speedX, int speedY) {
      if(!this.canGrabLedgeLeft(x, y, width, height, speedX, speedY) && !this.canGrabLedgeRight(x, y, width, height, speedX, speedY)) {
         return false;
      } else {
         return true;
      }
   }

   public boolean isBlockedLeft(int x, int y, int width, int height, int speedX, int speedY) {
      if(speedX >= 0) {
         return false;
      } else {
         int topRow = this.insetTop(y, height);
         int bottomRow = this.insetBottom(y, height);
         int col;
         if((col = this.insetLeft(x, width) - 1) % 12 != 11) {
            return false;
         } else if(tileClasses[this.getTileAt(col, bottomRow)] == 3) {
            return true;
         } else {
            return tileClasses[this.getTileAt(col, topRow)] == 3;
         }
      }
   }

   public boolean isBlockedRight(int x, int y, int width, int height, int speedX, int speedY) {
      if(speedX <= 0) {
         return false;
      } else {
         int topRow = this.insetTop(y, height);
         int bottomRow = this.insetBottom(y, height);
         int col;
         if((col = this.insetRight(x, width) + 1) % 12 != 0) {
            return false;
         } else if(tileClasses[this.getTileAt(col, bottomRow)] == 3) {
            return true;
         } else {
            return tileClasses[this.getTileAt(col, topRow)] == 3;
         }
      }
   }

   public boolean isBlockedAny(int x, int y, int width, int height, int speedX, int speedY) {
      if(!this.isBlockedRight(x, y, width, height, speedX, speedY) && !this.isBlockedLeft(x, y, width, height, speedX, speedY)) {
         return false;
      } else {
         return true;
      }
   }

   public boolean isDanger(int x, int y, int width, int height) {
      int row = this.insetBottom(y, height) + 1;
      if(this.isSpikeTile(this.playerPixelX + 5, row)) {
         return true;
      } else if(this.collidesAt(this.playerPixelX, this.playerPixelY, width, height)) {
         return true;
      } else {
         return false;
      }
   }

   public boolean collidesAt(int x, int y, int width, int height) {
      // Shrinks the box by one pixel each side for hazard blocks, launchers and orbiters, then by
      // two more each side for turrets, chasers, bouncers, fliers and walkers.
      x += 1;
      y += 1;
      width -= 2;
      height -= 2;

      for(int i = 0; i < this.hazardCount; ++i) {
         if(this.isHazardActive(i) == 1) {
            int hazardX = this.hazardCol[i] * 12;
            int hazardY = this.hazardRow[i] * 12;
            int row = this.insetBottom(y, height) + 1;
            int col = this.insetLeft(x, width);
            // Hazard overlap uses the two-pixel strip just below the player, so only standing on the
            // tile counts.
            if(this.overlaps(hazardX, hazardY, 24, 12, col, row, this.insetRight(x, width) - col, 2)) {
               return true;
            }
         }
      }

      for(int i = 0; i < this.launcherCount; ++i) {
         if(this.launcherHealth[i] > 0 && this.overlaps(this.launcherX[i], this.launcherY[i], 30, 23, x, y, width, height)) {
            return true;
         }
      }

      if(this.orbiterCount > 0) {
         for(int i = 0; i < this.orbiterCount; ++i) {
            // Orbiter positions are in 1/512 units, so >> 9 converts them to pixels.
            if(this.orbiterHealth[i] > 0 && this.overlaps(this.orbiterXFixed[i] >> 9, this.orbiterYFixed[i] >> 9, 13, 10, x, y, width, height)) {
               return true;
            }
         }
      }

      x += 2;
      y += 2;
      width -= 4;
      height -= 4;

      for(int i = 0; i < this.turretCount; ++i) {
         if(this.turretHealth[i] > 0 && this.overlaps(this.turretX[i], this.turretY[i], 14, 15, x, y, width, height)) {
            return true;
         }
      }

      for(int i = 0; i < this.chaserCount; ++i) {
         if(this.chaserRespawnTimer[i] == 0 && this.chaserHealth[i] > 0 && this.overlaps(this.chaserX[i], this.chaserY[i], 11, 9, x, y, width, height)) {
            // In state 7 a chaser or bouncer only hits from below, when the player box top is above it.
            if(this.playerState != 7) {
               return true;
            }

            if(y < this.chaserY[i]) {
               return true;
            }
         }
      }

      for(int i = 0; i < this.bouncerCount; ++i) {
         if(this.bouncerHealth[i] > 0 && this.overlaps(this.bouncerX[i], this.bouncerY[i], 11, 9, x, y, width, height)) {
            if(this.playerState != 7) {
               return true;
            }

            if(y < this.bouncerY[i]) {
               return true;
            }
         }
      }

      for(int i = 0; i < this.flierCount; ++i) {
         if(this.flierWait[i] == 0 && this.flierPathPos[i] != -1) {
            int xIndex = i << 1;
            int yIndex = xIndex + 1;
            if(this.overlaps(this.flierPos[xIndex] - 4, this.flierPos[yIndex] - 4, 9, 9, x, y, width, height)) {
               return true;
            }
         }
      }

      // Walkers only collide in state 4, with the box trimmed a further pixel top and bottom.
      if(this.playerState == 4) {
         ++y;
         height -= 2;
         if(this.walkerCount > 0) {
            for(int i = 0; i < this.walkerCount; ++i) {
               if(this.overlaps(this.walkerX[i], this.walkerY[i], 11, 10, x, y, width, height)) {
                  return true;
               }
            }

            return false;
         }
      }

      return false;
   }

   private int computeFrameState() {
      if(this.playerState == 4) {
         // In state 4 any direction flag switches to the half-second frame; none gives frame 0.
         return !this.keysHeld[3] && !this.keysHeld[5] && !this.keysHeld[6] && !this.keysHeld[1] && !this.keysHeld[7] && !this.keysHeld[8] && !this.keysHeld[0] && !this.keysHeld[2]?0:this.getHalfSecondFrame();
      } else if(this.attackTime > 0) {
         return 5;
      } else if(this.isOnGround(this.playerPixelX, this.playerPixelY, 11, 18, this.velocityX, this.velocityY) && (this.playerState == 0 || this.playerState == 2 || this.playerState == 6 || this.playerState == 8) || this.playerState == 9) {
         return !this.keysHeld[2] && (this.keysHeld[3] || this.keysHeld[5] || this.keysHeld[6] || this.keysHeld[1] || this.keysHeld[8] || this.keysHeld[7])?this.getBlinkPhase():2;
      } else if(this.playerState == 5) {
         return !this.keysHeld[0] && !this.keysHeld[2]?4:3 + this.getBlinkPhase();
      } else if(this.playerState == 3) {
         return !this.keysHeld[0] && !this.keysHeld[5] && !this.keysHeld[6] && !this.keysHeld[2] && !this.keysHeld[7] && !this.keysHeld[8]?4:3 + this.getBlinkPhase();
      } else {
         return this.playerState == 7?3:0;
      }
   }

   public void updateAir() {
      if(this.playerState == 4) {
         if(!this.underwaterMusic) {
            // In state 4 underwaterTime grows by 60 per call and switches underwaterMusic after passing 3500,
            // about 59 calls; leaving state 4 counts it back down.
            this.underwaterTime += 60;
            if(this.underwaterTime > 3500) {
               this.underwaterMusic = true;
               SoundPlayer.play(13, 50);
            }
         }

         // A non-negative measureWaterLine means the head is above the water, which refills air; otherwise air
         // drains by 60 and losing all of it costs a life.
         if(this.measureWaterLine(this.playerPixelX, this.playerPixelY, 11, 18, this.velocityX, this.velocityY) >= 0) {
            this.air += 600;
            if(this.air > 30000) {
               this.air = 30000;
               return;
            }
         } else {
            this.air -= 60;
            if(this.air < 0) {
               this.air = 0;
               this.loseLife();
               return;
            }
         }
      } else {
         if(this.underwaterMusic) {
            this.underwaterTime -= 60;
            if(this.underwaterTime < 0) {
               this.underwaterMusic = false;
               SoundPlayer.play(12, 50);
            }
         }

         this.air += 600;
         if(this.air > 30000) {
            this.air = 30000;
         }
      }

   }

    // Advances horizontally in steps of at most one tile (128 fixed-point units) until blocked.
    private int moveAlongX(int x, int y, int step) {
        int moved = 0;
        int pixelY = y >> 7;
        while (moved != step && !isBlockedAny(x + moved >> 7, pixelY, 11, 18, step, 0)) {
            if (moved < step) if (step - moved < 128) {
                moved += step - moved;
            } else {
                moved += 128;
            } else if (moved - step < 128) {
                moved -= moved - step;
            } else {
                moved -= 128;
            }
        }
        return x + moved;
    }

    // Advances vertically in steps of at most one tile (128 fixed-point units) until landing or bumping.
    private int moveAlongY(int x, int y, int step) {
        int moved = 0;
        int originalStep = step;
        int oldY = playerPixelY;
        int pixelX = x >> 7;
        boolean atCeiling = hitsCeiling(pixelX, y >> 7, 11, 18, 0, step);
        boolean onGround = isOnGround(pixelX, y >> 7, 11, 18, 0, step);
        // 1024 is full horizontal speed, and it is later scaled as stepX * speedScale / 1024. It is
        // reset on every call, so only a landing in this frame lowers it.
        speedScale = 1024;
        boolean platformLanding = false;
        // While playerState is not one of 9, 2, 4, 5 or 7, touching a platform replaces the fall step. The
        // new step is the distance to the platform's top, converted to fixed point by << 7.
        if (playerState != 9 && playerState != 2 && playerState != 4 && playerState != 5 && playerState != 7) {
            if (isOnMovingPlatform(playerPixelX, y + step >> 7, 11, 18, velocityY, oldY)) {
                platformLanding = true;
                step = platformY[ridingPlatform] - (insetBottom(playerPixelY, 18) + 1);
                step <<= 7;
            }
        }
        // If the start position is already on the ground or against a ceiling, the loop is skipped and moved
        // stays 0.
        while (moved != step && !onGround && !atCeiling) {
            if (moved < step) if (step - moved < 128) {
                moved += step - moved;
            } else {
                moved += 128;
            } else if (moved - step < 128) {
                moved -= moved - step;
            } else {
                moved -= 128;
            }
            if (isOnGround(pixelX, y + moved >> 7, 11, 18, 0, step)) {
                onGround = true;
                velocityY = 0;
            } else if (hitsCeiling(pixelX, y + moved >> 7, 11, 18, 0, step)) {
                atCeiling = true;
                velocityY = 0;
            }
        }
        if (platformLanding && step == moved) {
            setState(9);
            velocityY = 0;
            // speedScale gets the share of the planned fall actually covered. Example: originalStep
            // 600, moved 300 gives 1024 * 300 / 600 = 512, half speed. abs keeps it positive when
            // step is negative.
            if (originalStep > 0 && moved != originalStep) {
                velocityX = 0;
                targetVelocityX = 0;
                speedScale = 1024 * moved / originalStep;
                speedScale = abs(speedScale);
            }
        }
        if (!onGround) {
            if (playerState == 0) setState(1);
        } else {
            if (step > 0 && (playerState == 1 || playerState == 8 || playerState == 6)) {
                velocityX = 0;
                targetVelocityX = 0;
                speedScale = 1024 * moved / step;
                speedScale = abs(speedScale);
            }
            if (playerState != 2 && playerState != 4 && playerState != 5 && playerState != 7 && playerState != 3) {
                setState(0);
                velocityY = 0;
            }
        }
        return y + moved;
    }

    /**
     * Keeps the 11 by 18 player box one pixel inside the map edges, which are 12 pixels per tile.
     * Positions are passed to setPlayerX and setPlayerY shifted << 7, so they are fixed point.
     */
    private void clampToMap() {
        if (playerPixelX + 11 >= 12 * mapWidth - 1) {
            setPlayerX(12 * mapWidth - 2 - 11 << 7);
        }
        if (playerPixelX < 1) {
            setPlayerX(128);
        }
        if (playerPixelY + 18 >= 12 * mapHeight - 1) {
            setPlayerY(12 * mapHeight - 2 - 18 << 7);
        }
        if (playerPixelY < 1) {
            setPlayerY(128);
        }
    }

    private void updateGame() {
        int oldY = playerPixelY;
        levelPlayTime += 60;
        if (pickupIconTime > 0) {
            pickupIconTime -= 60;
            if (pickupIconTime < 0) pickupIconTime = 0;
        }
        if (attackTime > 0) {
            attackTime -= 60;
            if (attackTime < 0) {
                attackTime = 0;
            }
        }
        if (charging) {
            chargePower += 60;
            if (chargePower > 1400) chargePower = 1400;
        }
        if (shotCooldown > 0) {
            shotCooldown -= 60;
            if (shotCooldown < 0) shotCooldown = 0;
        }
        updateAir();
        if (playerState == 4) {
            targetVelocityX = 0;
            if (velocityY > 0) {
                velocityY -= 128;
                if (velocityY < 0) velocityY = 0;
            }
            if (velocityY < 0) {
                velocityY += 128;
                if (velocityY > 0) velocityY = 0;
            }
        }
        updateInput();
        int stepX = 12 * velocityX / 12;
        int stepY = 12 * velocityY / 12;
        if (playerState == 4) {
            if (velocityY < 0 && !isInWater(playerPixelX, playerPixelY - 1, 11, 18, velocityX, velocityY)) {
                setState(1);
                velocityY = -1080;
            }
        } else if (isInWater(playerPixelX, playerPixelY, 11, 18, velocityX, velocityY)) {
            setState(4);
        }
        // velocityX moves toward targetVelocityX. In state 4 with targetVelocityX 0 it eases down by 18 per
        // tick; otherwise it snaps to targetVelocityX. The checks after each branch stop it going past
        // targetVelocityX.
        if (velocityX < targetVelocityX) {
            if (targetVelocityX == 0 && playerState == 4) {
                velocityX += 18;
            } else {
                velocityX = targetVelocityX;
            }
            if (velocityX > targetVelocityX) velocityX = targetVelocityX;
        } else if (velocityX > targetVelocityX) {
            if (targetVelocityX == 0 && playerState == 4) {
                velocityX -= 18;
            } else {
                velocityX = targetVelocityX;
            }
            if (velocityX < targetVelocityX) velocityX = targetVelocityX;
        }
        if (playerState == 1 || playerState == 2 || playerState == 6 || playerState == 8) {
            velocityY += 200;
            if (velocityY > 600) {
                velocityY = 600;
            }
        }
        if (invulnerableTime > 0) {
            invulnerableTime -= 60;
            if (invulnerableTime < 0) {
                invulnerableTime = 0;
            }
        }
        // invulnerableTime counts down the time left without damage after a hit. Danger only counts once
        // it reaches 0.
        if (invulnerableTime == 0) {
            if (isDanger(playerPixelX, playerPixelY, 11, 18)) {
                loseLife();
            }
        }
        if (playerState == 3) {
            velocityX = 0;
            targetVelocityX = 0;
            stepX = 0;
        } else if (playerState == 7) {
            velocityX = 0;
            targetVelocityX = 0;
            velocityY = 0;
            stepX = 0;
            stepY = 0;
        } else if (playerState == 5) {
            setPlayerX(interpolateRopeX(ropeIndex, ropePosition) - 5 << 7);
            setPlayerY(interpolateRopeY(ropeIndex, ropePosition) - 9 << 7);
        } else if (playerState == 9) {
            stepX += platformMoveX;
            stepY = platformY[ridingPlatform] - (insetBottom(playerPixelY, 18) + 1);
            stepY <<= 7;
        }
        if (playerState == 5) {
            setPlayerX(playerXFixed + 12 * stepX / 12);
            setPlayerY(playerYFixed + 12 * stepY / 12);
        } else {
            // Y moves before X because moveAlongY sets speedScale, and speedScale scales stepX on the
            // next line.
            setPlayerY(moveAlongY(playerXFixed, playerYFixed, stepY));
            stepX = stepX * speedScale / 1024;
            setPlayerX(moveAlongX(playerXFixed, playerYFixed, stepX));
            clampToMap();
        }
        int[] ropeHit;
        if (canClimbLeft(playerPixelX, playerPixelY, 11, 18, stepX, 0)) {
            if (playerState == 1 || playerState == 6 || playerState == 8) setState(3);
        } else if (canClimbRight(playerPixelX, playerPixelY, 11, 18, stepX, 0)) {
            if (playerState == 1 || playerState == 6 || playerState == 8) setState(3);
        } else if (canGrabLedgeLeft(playerPixelX, playerPixelY, 11, 18, stepX, 0)) {
            // Grabbing the same tile twice in a row from state 8 is refused: lastLedgeCol and
            // lastLedgeRow remember the last grabbed tile. The two set calls that follow shift the
            // first snap by 768 and -256 fixed units (6 and -2 pixels).
            if (!(playerState == 8 && lastLedgeCol == ledgeCol && lastLedgeRow == ledgeRow) && (playerState == 1 || playerState == 6 || playerState == 8)) {
                setState(7);
                clearDirectionKeys();
                setPlayerX(ledgeCol * 12 - 4 << 7);
                setPlayerY(ledgeRow * 12 + 3 << 7);
                lastLedgeCol = ledgeCol;
                lastLedgeRow = ledgeRow;
                setPlayerX(playerXFixed + 768);
                setPlayerY(playerYFixed - 256);
            }
        } else if (canGrabLedgeRight(playerPixelX, playerPixelY, 11, 18, stepX, 0)) {
            if (!(playerState == 8 && lastLedgeCol == ledgeCol && lastLedgeRow == ledgeRow) && (playerState == 1 || playerState == 6 || playerState == 8)) {
                setState(7);
                clearDirectionKeys();
                setPlayerX(ledgeCol * 12 + 4 << 7);
                setPlayerY(ledgeRow * 12 + 3 << 7);
                lastLedgeCol = ledgeCol;
                lastLedgeRow = ledgeRow;
                setPlayerX(playerXFixed - 768);
                setPlayerY(playerYFixed - 256);
            }
        }
        // The assignment inside the condition only happens when one of the states before &&
        // matches. ropeHit is read only within this block.
        if ((playerState == 6 || playerState == 1 || playerState == 2 || playerState == 8) && (ropeHit = findRopeAt(playerPixelX, playerPixelY))[0] != -1) {
            if (playerState != 6 || ropeHit[0] != ropeIndex) {
                if (playerState == 6) {
                    clearDirectionKeys();
                }
                targetVelocityX = 0;
                velocityX = 0;
                velocityY = 0;
                setState(5);
                ropeIndex = ropeHit[0];
                ropePosition = ropeHit[1];
                setPlayerX(interpolateRopeX(ropeIndex, ropePosition) - 5 << 7);
                setPlayerY(interpolateRopeY(ropeIndex, ropePosition) - 9 << 7);
            }
        }
        if (playerState == 3) {
            if (velocityY > 0) {
                velocityY = 0;
            } else if (velocityY < 0) {
                velocityY = 0;
            }
        } else if (playerState == 0 || playerState == 9) {
            targetVelocityX = 0;
        }
        if (playerState == 9) {
            if (!isOnMovingPlatform(playerPixelX, playerPixelY, 11, 18, velocityY, oldY)) setState(1);
        }
        collectTilePickups(playerPixelX, playerPixelY, 11, 18);
        checkExitReached(playerPixelX, playerPixelY, 11, 18);
        triggerPlates(playerPixelX, playerPixelY, 11, 18);
        // The target search starts with a range of 54. If no launcher is found, targetType stays -1
        // and the range shrinks to 48 for the other kinds. Buttons and signs are searched only
        // when nothing else was found.
        targetDistance = 54;
        targetType = -1;
        if (playerState != 4 && playerState != 7 && playerState != 3) {
            int checkX = playerPixelX + 9;
            int checkY = playerPixelY + 5;
            int checkSide = facing;
            findNearestLauncher(checkX, checkY, checkSide, targetDistance);
            if (targetType == -1) targetDistance = 48;
            findNearestTurret(checkX, checkY, checkSide, targetDistance);
            findNearestChaser(checkX, checkY, checkSide, targetDistance);
            findNearestBouncer(checkX, checkY, checkSide, targetDistance);
            findNearestOrbiter(checkX, checkY, checkSide, targetDistance);
            if (targetType == -1) {
                findNearestButton(checkX, checkY, checkSide, targetDistance);
                if (targetType == -1) findNearestSign(checkX, checkY, checkSide, targetDistance);
            }
        }
        if (isInLava(playerPixelX, playerPixelY, 11, 18, stepX, stepY)) {
            loseLife();
        }
    }

    public boolean checkButtonHit(int x, int y, int w, int h) {
        for (int i = 0; i < buttonCount; ++i) {
            if (overlaps(x, y, w, h, buttonX[i], buttonY[i], 12, 12)) {
                pressButton(i);
                return true;
            }
        }
        return false;
    }

    public boolean checkPlayerHit(int x, int y, int w, int h) {
        boolean result = false;
        if (overlaps(x, y, w, h, playerPixelX, playerPixelY, 11, 18)) {
            loseLife();
            result = true;
        }
        return result;
    }

    /**
     * Takes one of lives only when invulnerableTime is 0, then grants 1300 units without damage. The
     * game-over box opens only once: endBoxMode = 1 blocks any later call from opening it again.
     */
    public void loseLife() {
        if (lives > 0) {
            if (invulnerableTime == 0) {
                lives--;
                invulnerableTime = 1300;
                livesBlinkTime = 3000;
            }
        }
        if (lives > 0 || endBoxMode == 1) {
        } else {
            initMessage(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 2, 21, 124, 84, true);
            addText(GameMIDlet.getText(16), 3);
            addText(GameMIDlet.getText(17), 1);
            endBoxTime = 0;
            endBoxMode = 1;
            SoundPlayer.play(6);
        }
    }

    public void showSignMessage(int signIndex) {
        initMessage(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 2, 21, 124, 84, true);
        addText(GameMIDlet.getText(signTextId[signIndex]), 1);
        clearDirectionKeys();
        clearFireKey();
    }

    public void setGateState(int gateIndex, boolean solid) {
        if (gateSolid[gateIndex] != solid) {
            gateSolid[gateIndex] = solid;
            gateFlash[gateIndex] = true;
        }
    }

    public void setPlatformState(int platformIndex, boolean on) {
        if (platformOn[platformIndex] != on) {
            platformOn[platformIndex] = on;
            platformFlash[platformIndex] = true;
        }
    }

    public void pressButton(int buttonIndex) {
        int ox = buttonX[buttonIndex];
        int oy = buttonY[buttonIndex];
        addPopup(13, ox + 6, oy + 6);
        for (int j = 0; j < buttonCount; ++j) {
            if (buttonX[j] == ox) {
                if (buttonY[j] == oy) {
                    for (int k = 0; k < platformCount; ++k) {
                        if (platformLinkId[k] == buttonLinkId[j]) if (buttonActions[j] == 2) {
                            setPlatformState(k, !platformOn[k]);
                        } else {
                            setPlatformState(k, buttonActions[j] == 0);
                        }
                    }
                    for (int k = 0; k < gateCount; ++k) {
                        if (gateLinkId[k] == buttonLinkId[j]) {
                            boolean old = gateSolid[k];
                            if (buttonActions[j] == 2) {
                                setGateState(k, !gateSolid[k]);
                            } else {
                                setGateState(k, buttonActions[j] == 0);
                            }
                            // updateGateTiles runs only when the gate really changed.
                            if (gateSolid[k] != old) updateGateTiles(k);
                        }
                    }
                    for (int k = 0; k < flierCount; ++k) {
                        if (flierLinkId[k] == buttonLinkId[j] && flierPathPos[k] == -1 && buttonActions[j] == 0) {
                            flierPathPos[k] = 0;
                        }
                    }
                }
            }
        }
    }

    public void updatePopups() {
        for (int i = 0; i < 5; ++i) {
            if (popupTime[i] > 0) {
                popupTime[i] -= 60;
                if (popupIcon[i] < 0) popupIcon[i] = 0;
                if (popupIcon[i] == 13 && popupTime[i] <= 400) {
                    popupIcon[i] = 14;
                }
            }
        }
    }

    public void addPopup(int type, int x, int y) {
        popupIcon[popupIndex] = type;
        popupX[popupIndex] = x;
        popupY[popupIndex] = y;
        if (type == 12) {
            popupTime[popupIndex] = 500;
        } else if (type == 14) {
            popupTime[popupIndex] = 400;
        } else {
            popupTime[popupIndex] = 800;
        }
        popupIndex = (popupIndex + 1) % 5;
    }

    public void damageChaser(int index) {
        chaserHealth[index]--;
        if (chaserHealth[index] <= 0) {
            addPopup(13, chaserX[index] + 5, chaserY[index] + 9);
            if (chaserRespawnDelay == 0) {
                chaserRespawnTimer[index] = -1;
            } else {
                // A chaser whose health runs out either stays off for good (-1), when
                // chaserRespawnDelay is 0, or comes back after a delay that grows by 10 per
                // chaserPathY[index][0].
                chaserRespawnTimer[index] = chaserRespawnDelay + chaserPathY[index][0] * 10;
                chaserSeen[index] = false;
            }
        } else {
            addPopup(14, chaserX[index] + 5, chaserY[index] + 9);
        }
        // Adds 2 * (1024 - pos % 1024) mod 2048 to chaserPathPos, which mirrors the path position
        // across 1024 so the chaser turns back toward the player. Example: 300 becomes
        // (300 + 1448) % 2048 = 1748.
        if (chaserPathLen[index] == 2 && chaserHealth[index] > 0 && (playerPixelX - chaserX[index] < 0 && chaserFacing[index] == 1 || playerPixelX - chaserX[index] > 0 && chaserFacing[index] == 0)) {
            int amount = 1024 - chaserPathPos[index] % 1024;
            chaserPathPos[index] = (chaserPathPos[index] + 2 * amount) % 2048;
            chaserFacing[index] = 1 - chaserFacing[index];
        }
    }

    public void damageLauncher(int index) {
        launcherHealth[index]--;
        if (launcherHealth[index] <= 0) {
            int cx = launcherX[index] + 15;
            int cy = launcherY[index] + 11;
            addPopup(13, cx, cy);
            addPopup(13, cx + 10, cy + 3);
            addPopup(13, cx + 7, cy - 7);
            addPopup(13, cx - 6, cy + 4);
            addPopup(13, cx - 7, cy + 3);
        } else {
            addPopup(14, launcherX[index] + 15, launcherY[index] + 11);
        }
    }

    public void damageTurret(int index) {
        turretHealth[index]--;
        if (turretHealth[index] <= 0) {
            addPopup(13, turretX[index] + 7, turretY[index] + 7);
        } else {
            addPopup(14, turretX[index] + 7, turretY[index] + 7);
        }
    }

    public void damageOrbiter(int index) {
        orbiterHealth[index]--;
        if (orbiterHealth[index] <= 0) {
            // Orbiter coordinates are stored << 9, so >> 9 gives pixels.
            addPopup(13, (orbiterXFixed[index] >> 9) + 6, (orbiterYFixed[index] >> 9) + 5);
        } else {
            addPopup(14, (orbiterXFixed[index] >> 9) + 6, (orbiterYFixed[index] >> 9) + 5);
        }
    }

    public void damageBouncer(int index) {
        bouncerHealth[index]--;
        if (bouncerHealth[index] <= 0) {
            addPopup(13, bouncerX[index] + 5, bouncerY[index] + 9);
        } else {
            addPopup(14, bouncerX[index] + 5, bouncerY[index] + 9);
        }
        if (bouncerPathLen[index] == 2 && bouncerHealth[index] > 0 && (playerPixelX - bouncerX[index] < 0 && bouncerFacing[index] == 1 || playerPixelX - bouncerX[index] > 0 && bouncerFacing[index] == 0)) {
            int amount = 1024 - bouncerPathPos[index] % 1024;
            bouncerPathPos[index] = (bouncerPathPos[index] + 2 * amount) % 2048;
            if (bouncerFacing[index] == 1) {
                bouncerFacing[index] = 0;
            } else {
                bouncerFacing[index] = 1;
            }
        }
    }

    public boolean checkEnemyHit(int x, int y, int w, int h) {
        boolean result = false;
        for (int i = 0; i < chaserCount; ++i) {
            // Chasers can be hit only while they have health left and chaserRespawnTimer is 0.
            if (chaserHealth[i] > 0 && chaserRespawnTimer[i] == 0) if (overlaps(x, y, w, h, chaserX[i], chaserY[i], 11, 19)) {
                damageChaser(i);
                result = true;
            }
        }
        for (int i = 0; i < bouncerCount; ++i) {
            if (bouncerHealth[i] > 0) if (overlaps(x, y, w, h, bouncerX[i], bouncerY[i], 11, 19)) {
                damageBouncer(i);
                result = true;
            }
        }
        for (int i = 0; i < turretCount; ++i) {
            if (turretHealth[i] > 0) if (overlaps(x, y, w, h, turretX[i], turretY[i], 14, 15)) {
                damageTurret(i);
                result = true;
            }
        }
        for (int i = 0; i < launcherCount; ++i) {
            if (launcherHealth[i] > 0) if (overlaps(x, y, w, h, launcherX[i], launcherY[i], 30, 23)) {
                damageLauncher(i);
                result = true;
            }
        }
        for (int i = 0; i < orbiterCount; ++i) {
            if (orbiterHealth[i] > 0) if (overlaps(x, y, w, h, orbiterXFixed[i] >> 9, orbiterYFixed[i] >> 9, 11, 19)) {
                damageOrbiter(i);
                result = true;
            }
        }
        return result;
    }

    public void checkExitReached(int x, int y, int w, int h) {
        // Runs only while endBoxMode is 0 and, if there are launchers, the first one is destroyed.
        if (endBoxMode != 0 || launcherCount != 0 && launcherHealth[0] > 0) {
            return;
        }
        for (int i = 0; i < exitCount; ++i) {
            if (overlaps(x, y, w, h, exitX[i], exitY[i], exitWidth[i], exitHeight[i])) {
                // The time bonus is 300 minus whole seconds of levelPlayTime, if that is in
                // thousandths, with 0 as the floor. The multiplier is coins + 1.
                int bonus = 300 - levelPlayTime / 1000;
                if (bonus < 0) {
                    bonus = 0;
                }
                bestScore += (coins + 1) * bonus;
                nextLevel = exitTarget[i];
                try {
                    int old = bestRank;

                    if (nextLevel >= 15) {
                        bestRank = 6;
                    } else if (nextLevel >= 12) {
                        bestRank = 5;
                    } else if (nextLevel >= 10) {
                        bestRank = 4;
                    } else if (nextLevel >= 6) {
                        bestRank = 3;
                    } else if (nextLevel >= 3) {
                        bestRank = 2;
                    } else {
                        bestRank = 1;
                    }

                    if (old > bestRank) {
                        bestRank = old;
                    }
                    progress = nextLevel;

                    saveToStore("save");
                } catch (Exception e) {
                }

                // Reaching level 15 or more ends with endBoxMode 2; otherwise endBoxMode is 3 with a
                // different message.
                if (currentLevel >= 15) {
                    SoundPlayer.play(4);
                    endBoxTime = 0;
                    endBoxMode = 2;
                    initMessage(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 2, 21, 124, 84, true);
                    addText(new StringBuffer().append(GameMIDlet.getText(15)).append("\n").toString(), 3);

                    addText(new StringBuffer().append(GameMIDlet.getText(19)).append(" ").append(bonus).toString(), 1);
                    addText(new StringBuffer().append(GameMIDlet.getText(26)).append(" ").append(coins).toString(), 1);
                    addText(new StringBuffer().append(GameMIDlet.getText(27)).append(" ").append((coins + 1) * bonus).toString(), 1);
                    addText(new StringBuffer().append(GameMIDlet.getText(28)).append(" ").append(bestScore).toString(), 3);
                } else {
                    SoundPlayer.stop();
                    SoundPlayer.play(8);
                    endBoxTime = 0;
                    endBoxMode = 3;
                    initMessage(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 2, 21, 124, 84, true);
                    addText(new StringBuffer().append(GameMIDlet.getText(30)).append("\n").toString(), 3);
                    addText(new StringBuffer().append(GameMIDlet.getText(19)).append(" ").append(bonus).toString(), 1);
                    addText(new StringBuffer().append(GameMIDlet.getText(26)).append(" ").append(coins).toString(), 1);
                    addText(new StringBuffer().append(GameMIDlet.getText(27)).append(" ").append((coins + 1) * bonus).toString(), 1);
                    addText(new StringBuffer().append(GameMIDlet.getText(28)).append(" ").append(bestScore).toString(), 3);
                }
            }
        }
    }

    public void triggerPlates(int x, int y, int w, int h) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        int hw = 1;
        int hh = 1;
        for (int i = 0; i < plateCount; ++i) {
            if (overlaps(cx, cy, hw, hh, plateX[i], plateY[i], plateWidth[i], plateHeight[i])) {
                for (int j = 0; j < platformCount; ++j) {
                    if (platformLinkId[j] == plateLinkId[i]) {
                        setPlatformState(j, plateAction[i] == 0);
                    }
                }
                for (int j = 0; j < gateCount; ++j) {
                    boolean old = gateSolid[j];
                    if (gateLinkId[j] == plateLinkId[i]) {
                        setGateState(j, plateAction[i] == 0);
                    }
                    if (gateSolid[j] != old) updateGateTiles(j);
                }
                // A plate only starts fliers with flierWait 0, and only when its plateAction is 0.
                for (int j = 0; j < flierCount; ++j) {
                    if (flierLinkId[j] == plateLinkId[i] && flierPathPos[j] == -1 && flierWait[j] == 0 && plateAction[i] == 0) {
                        flierPathPos[j] = 0;
                    }
                }
            }
        }
    }

    // Rectangle intersection test; the right and bottom edges count as touching.
    public boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (ax >= bx + bw || ax + aw < bx || ay >= by + bh || ay + ah < by) {
            return false;
        }
        return true;
    }

    public int getTileAt(int x, int y) {
        int col = x / 12;
        int row = y / 12;
        if (col < 0) col = 0;
        if (row < 0) row = 0;
        if (col >= mapWidth) col = mapWidth - 1;
        if (row >= mapHeight) row = mapHeight - 1;
        byte tile;
        if ((tile = levelBytes[row * mapWidth + col]) == 100) return 0;
        if (tile >= 101 && tile < 107) return 0;
        return tile;
    }

    public void setTile(int x, int y, int value, boolean animated) {
        byte tile = (byte) value;
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x >= mapWidth) x = mapWidth - 1;
        if (y >= mapHeight) y = mapHeight - 1;
        drawTile(x, y, tile, animated);
        levelBytes[y * mapWidth + x] = tile;
    }

    public void setTilePixel(int x, int y, int value) {
        setTile(x / 12, y / 12, value, false);
    }

    public int getAngleScale(int phase) {
        int period = 1500;
        if (phase > 1500) phase = 3000 - phase;
        return 1 + 60 * (period - abs(phase - period / 2) + 1) / 1000;
    }

    public int getBlinkPhase() {
        return blinkPhase;
    }

    public int getHalfSecondFrame() {
        return ticks / 500;
    }

    private void advance(int delta) {
        if (livesBlinkTime > 0) {
            livesBlinkTime -= delta;
            if (livesBlinkTime < 0) livesBlinkTime = 0;
        }
        if (bonusIconTime > 0) {
            bonusIconTime -= delta;
            if (bonusIconTime < 0) bonusIconTime = 0;
        }
        blinkClock += delta;
        // Toggles blinkPhase between 0 and 1 at most once per painted frame, since paintScene
        // re-arms blinkPainted, and only after 128 ms have built up.
        if (blinkPainted && blinkClock > 128) {
            blinkPhase = (blinkPhase + 1) % 2;
            blinkClock -= 128;
            if (blinkClock > 128) blinkClock = 128;
            blinkPainted = false;
        }
        stepTime += delta;
        // fixed 60 ms logic step
        if (stepTime >= 60) {
            updatePopups();
            ropeSway = (ropeSway + 130 * getAngleScale(ropeSway) / 100) % 3000;
            updateAll();
            updateGame();
            updateCamera();
            updateShots();
            stepTime -= 60;
            if (stepTime > 60) stepTime = 60;
        }
    }

    /**
     * walkerBounds holds five ints per walker: x, y, width, height and an on-screen flag. The walker
     * moves only while on screen and any exception skips it for the tick.
     */
    public void updateWalker(int index) {
        try {
            int base = index * 5;
            if (isOnScreen(walkerBounds[base] - viewX, walkerBounds[base + 1] - viewY, walkerBounds[base + 2], walkerBounds[base + 3])) {
                walkerBounds[base + 4] = 1;
            } else {
                walkerBounds[base + 4] = 0;
            }
            if (walkerBounds[base + 4] == 1) {
                int speed = 130 * walkerSpeed * 10 * (700 + walkerTimer[index]) / 700 / 100;
                // path position: segment index in the upper bits, 10-bit fraction below
                int seg;
                int nextSeg = ((seg = walkerPathPos[index] >> 10) + 1) % walkerPathLen[index];
                int frac = walkerPathPos[index] - (seg << 10);
                int remain = 1024 - frac;
                int oldPos = walkerPathPos[index];
                int oldX = walkerX[index];
                int oldY = walkerY[index];
                int x0 = walkerPathX[index][seg];
                int y0 = walkerPathY[index][seg];
                int dx = walkerPathX[index][nextSeg] - x0;
                int dy = walkerPathY[index][nextSeg] - y0;
                int step;
                if ((step = computeStep(speed, dx, dy)) >= remain) step = remain;
                walkerPathPos[index] = (walkerPathPos[index] + step) % (walkerPathLen[index] << 10);
                walkerX[index] = x0 + (frac * dx >> 10);
                walkerY[index] = y0 + (frac * dy >> 10);
                if (walkerX[index] < oldX) {
                    walkerFacing[index] = 0;
                } else if (walkerX[index] > oldX) {
                    walkerFacing[index] = 1;
                }
                walkerTimer[index] -= 60;
                if (walkerTimer[index] < 0) walkerTimer[index] = 0;
                // Moving into a closed gate undoes the whole step, so the walker waits until its path
                // clears.
                if (isInSolidGate(walkerX[index] + 5, walkerY[index] + 5)) {
                    walkerX[index] = oldX;
                    walkerY[index] = oldY;
                    walkerPathPos[index] = oldPos;
                    return;
                }
                if (walkerTimer[index] == 0) {
                    int dist = playerPixelX + 5 - (walkerX[index] + 5);
                    if (abs(playerPixelY + 9 - (walkerY[index] + 5)) < 12 && abs(dist) < 36) {
                        if (dist < 0 && walkerFacing[index] == 0) {
                            walkerTimer[index] = 700;
                            return;
                        }
                        if (dist > 0 && walkerFacing[index] == 1) walkerTimer[index] = 700;
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * turretCooldown is a cooldown while positive, counts down from 0 to -800 while the player is
     * near, then fires and resets to turretCooldownReset.
     */
    public void updateTurret(int index) {
        if (turretHealth[index] > 0 && turretActive[index]) {
            int dx = playerPixelX + 5 - (turretX[index] + 7);
            int dy = playerPixelY + 9 - (turretY[index] + 7);
            if (turretCooldown[index] > 0) {
                turretCooldown[index] -= 60;
                if (turretCooldown[index] < 0) {
                    turretCooldown[index] = 0;
                    return;
                }
            } else if (dy > -12 && distanceMetric(dx, dy) < 60 || turretCooldown[index] < 0) {
                if (turretCooldown[index] > -800) turretCooldown[index] -= 60;
                if (turretCooldown[index] <= -800) {
                    int scale = 512;
                    if (dy < 0) {
                        dy += 2;
                    } else if (dy > 0) dy -= 4;
                    // As in isLineClear, a zero offset is turned into (1, 0).
                    if (dx == 0 && dy == 0) dx = 1;
                    int vx;
                    int vy;
                    if (abs(dx) > abs(dy)) {
                        vx = dx * scale / abs(dx);
                        vy = dy * scale / abs(dx);
                    } else {
                        vx = dx * scale / abs(dy);
                        vy = dy * scale / abs(dy);
                    }
                    addShot(11, vx, vy, turretX[index] + 7, turretY[index] + 7);
                    turretCooldown[index] = turretCooldownReset;
                }
            }
        }
    }

    /**
     * launcherTimer counts down from 0 toward -1600 while the player is in range, then resets to 1700
     * as a cooldown.
     */
    public void updateLauncher(int index) {
        if (launcherHealth[index] > 0) {
            int dx = playerPixelX + 5 - (launcherX[index] + 7);
            int dy = playerPixelY + 9 - (launcherY[index] + 7);
            if (launcherTimer[index] > 0) {
                launcherTimer[index] -= 60;
                if (launcherTimer[index] < 0) {
                    launcherTimer[index] = 0;
                    return;
                }
            } else if (distanceMetric(dx, dy) < 60 || launcherTimer[index] < 0) {
                if (launcherTimer[index] > -1600) {
                    launcherTimer[index] -= 60;
                    if (launcherTimer[index] <= -1600) launcherTimer[index] = 1700;
                }
                // fire once, when the countdown crosses -800
                if (launcherTimer[index] <= -800 && launcherTimer[index] + 60 >= -800) {
                    int scale = 860;
                    dy -= 4;
                    if (dx == 0 && dy == 0) dx = 1;
                    int vx;
                    int vy;
                    if (abs(dx) > abs(dy)) {
                        // As in the turret, the larger axis gets the full 860; a zero offset was
                        // turned into (1, 0) above.
                        vx = dx * scale / abs(dx);
                        vy = dy * scale / abs(dx);
                    } else {
                        vx = dx * scale / abs(dy);
                        vy = dy * scale / abs(dy);
                    }
                    addShot(8, vx, vy, launcherX[index] + 7, launcherY[index] + 7);
                }
            }
        }
    }

    /**
     * chaserRespawnTimer above zero holds the chaser at its first path point, chaserPause then adds a 1000
     * ms pause, and it only walks its path after both run out and while on screen. A negative
     * chaserRespawnTimer disables it.
     */
    public void updateChaser(int index) {
        try {
            int base = index * 5;
            if (isOnScreen(chaserBounds[base] - viewX, chaserBounds[base + 1] - viewY, chaserBounds[base + 2], chaserBounds[base + 3])) {
                chaserBounds[base + 4] = 1;
            } else {
                chaserBounds[base + 4] = 0;
            }
            if (chaserRespawnTimer[index] >= 0) {
                if (chaserRespawnTimer[index] > 0) {
                    chaserHealth[index] = 1;
                    chaserPathPos[index] = 0;
                    chaserX[index] = chaserPathX[index][0];
                    chaserY[index] = chaserPathY[index][0];
                    chaserPause[index] = 1000;
                    chaserRespawnTimer[index] -= 60;
                    if (chaserRespawnTimer[index] < 0) {
                        chaserRespawnTimer[index] = 0;
                        return;
                    }
                } else if (chaserPause[index] > 0) {
                    chaserPause[index] -= 60;
                    if (chaserPause[index] < 0) {
                        chaserPause[index] = 0;
                        return;
                    }
                } else if (chaserBounds[base + 4] == 1) {
                    int speed = 130 * chaserSpeed * 10 / 100;
                    int seg;
                    int nextSeg = ((seg = chaserPathPos[index] >> 10) + 1) % chaserPathLen[index];
                    int frac = chaserPathPos[index] - (seg << 10);
                    int remain = 1024 - frac;
                    int oldX = chaserX[index];
                    int x0 = chaserPathX[index][seg];
                    int y0 = chaserPathY[index][seg];
                    int dx = chaserPathX[index][nextSeg] - x0;
                    int dy = chaserPathY[index][nextSeg] - y0;
                    // The icon is read without using the values; a null chaserImage throws here and
                    // the catch skips the chaser for the tick.
                    int halfWidth = chaserImage.getWidth() / 4;
                    chaserImage.getHeight();
                    int step;
                    if ((step = computeStep(speed, dx, dy)) >= remain) step = remain;
                    chaserPathPos[index] = (chaserPathPos[index] + step) % (chaserPathLen[index] << 10);
                    chaserX[index] = x0 + (frac * dx >> 10);
                    chaserY[index] = y0 + (frac * dy >> 10);
                    if (chaserX[index] < oldX) {
                        chaserFacing[index] = 0;
                        return;
                    }
                    if (chaserX[index] > oldX) chaserFacing[index] = 1;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public void updateFlier(int index) {
        try {
            if (flierWait[index] >= 0) {
                if (flierWait[index] > 0) {
                    flierPathPos[index] = -1;
                    flierPos[index << 1] = flierPathX[index][0];
                    flierPos[(index << 1) + 1] = flierPathY[index][0];
                    flierWait[index] -= 60;
                    if (flierWait[index] < 0) {
                        flierWait[index] = 0;
                        return;
                    }
                } else if (flierPathPos[index] != -1) {
                    int speed = 2000;
                    int seg;
                    int nextSeg = ((seg = flierPathPos[index] >> 10) + 1) % flierPathLen[index];
                    int frac = flierPathPos[index] - (seg << 10);
                    int remain = 1024 - frac;
                    int x0 = flierPathX[index][seg];
                    int y0 = flierPathY[index][seg];
                    int dx = flierPathX[index][nextSeg] - x0;
                    int dy;
                    if ((dy = flierPathY[index][nextSeg] - y0) != 0) speed = 2 * speed;
                    int step;
                    if ((step = computeStep(speed, dx, dy)) >= remain) step = remain;
                    flierPathPos[index] = flierPathPos[index] + step;
                    if (flierPathPos[index] > flierPathLen[index] - 1 << 10) {
                        flierPos[index << 1] = flierPathX[index][0];
                        flierPos[(index << 1) + 1] = flierPathY[index][0];
                        flierPathPos[index] = -1;
                        if (flierRepeatDelay[index] == 0) {
                            flierWait[index] = -1;
                        } else {
                            flierWait[index] = flierRepeatDelay[index];
                        }
                        return;
                    }
                    flierPos[index << 1] = x0 + (frac * dx >> 10);
                    flierPos[(index << 1) + 1] = y0 + (frac * dy >> 10);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Positions are fixed point with 9 fraction bits; the phase wraps at 46080, which is 360 steps
     * of 128, and the height follows the sine around orbiterAreaY.
     */
    public void updateOrbiter(int index) {
        try {
            if (isOnScreen(orbiterAreaX[index] - viewX, orbiterAreaY[index] - viewY, orbiterAreaWidth[index], orbiterAreaHeight[index])) {
                int speed = 130 * orbiterSpeed * 10 / 130;
                int travelWidth = orbiterAreaWidth[index] - 13;
                int travelHeight = orbiterAreaHeight[index] - 10;
                orbiterPhase[index] = (orbiterPhase[index] + speed) % 46080;
                int phaseIdx = orbiterPhase[index] >> 7;
                orbiterYFixed[index] = (orbiterAreaY[index] << 9) + travelHeight * (256 + sine(phaseIdx));
                int stepX = 130 * abs(sine(phaseIdx)) / 100;
                if (orbiterDirection[index] == 0) stepX = -stepX;
                orbiterXFixed[index] += 48 * stepX / 12;
                // Passing the right edge turns the orbiter left; passing orbiterAreaX turns it right.
                if (orbiterXFixed[index] >> 9 > orbiterAreaX[index] + travelWidth) {
                    orbiterDirection[index] = 0;
                    return;
                }
                if (orbiterXFixed[index] >> 9 < orbiterAreaX[index]) orbiterDirection[index] = 1;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * bouncerCooldown positive is a cooldown, negative is the 1000 ms recovery after a shot, and at zero
     * the bouncer walks while on screen.
     */
    public void updateBouncer(int index) {
        try {
            int base = index * 5;
            if (isOnScreen(bouncerBounds[base] - viewX, bouncerBounds[base + 1] - viewY, bouncerBounds[base + 2], bouncerBounds[base + 3])) {
                bouncerBounds[base + 4] = 1;
            } else {
                bouncerBounds[base + 4] = 0;
            }
            if (bouncerHealth[index] > 0) {
                if (bouncerCooldown[index] > 0) {
                    bouncerCooldown[index] -= 60;
                    if (bouncerCooldown[index] < 0) {
                        bouncerCooldown[index] = 0;
                        return;
                    }
                } else if (bouncerCooldown[index] < 0) {
                    bouncerCooldown[index] += 60;
                    if (bouncerCooldown[index] >= 0) {
                        bouncerCooldown[index] = 0;
                        return;
                    }
                } else if (bouncerBounds[index * 5 + 4] == 1) {
                    int speed = 130 * bouncerSpeed * 10 / 100;
                    int seg;
                    int nextSeg = ((seg = bouncerPathPos[index] >> 10) + 1) % bouncerPathLen[index];
                    int frac = bouncerPathPos[index] - (seg << 10);
                    int remain = 1024 - frac;
                    int oldPos = bouncerPathPos[index];
                    int oldX = bouncerX[index];
                    int oldY = bouncerY[index];
                    int x0 = bouncerPathX[index][seg];
                    int y0 = bouncerPathY[index][seg];
                    int dx = bouncerPathX[index][nextSeg] - x0;
                    int dy = bouncerPathY[index][nextSeg] - y0;
                    int halfWidth = chaserImage.getWidth() / 4;
                    chaserImage.getHeight();
                    if (bouncerWindUp[index] == 0) {
                        int step;
                        if ((step = computeStep(speed, dx, dy)) >= remain) step = remain;
                        bouncerPathPos[index] = (bouncerPathPos[index] + step) % (bouncerPathLen[index] << 10);
                        bouncerX[index] = x0 + (frac * dx >> 10);
                        bouncerY[index] = y0 + (frac * dy >> 10);
                        if (bouncerX[index] < oldX) {
                            bouncerFacing[index] = 0;
                        } else if (bouncerX[index] > oldX) bouncerFacing[index] = 1;
                    }
                    int relX = playerPixelX - bouncerX[index];
                    int relY = playerPixelY - bouncerY[index];
                    // stop and attack when the player is close ahead in the facing direction
                    if (bouncerWindUp[index] > 0 || abs(relX) < 36 && abs(relY) < 6 && (relX > 0 && bouncerFacing[index] == 1 || relX < 0 && bouncerFacing[index] == 0)) {
                        if (bouncerWindUp[index] > 0) {
                            bouncerWindUp[index] -= 60;
                            if (bouncerWindUp[index] <= 0) {
                                int vy = -102;
                                bouncerWindUp[index] = 0;
                                int vx;
                                if (bouncerFacing[index] == 1) {
                                    vx = 512;
                                } else vx = -512;
                                addShot(5, vx, vy, bouncerX[index] + 5, bouncerY[index] + 2 * chaserImage.getHeight() / 8);
                                bouncerCooldown[index] = -1000;
                            }
                        } else {
                            bouncerWindUp[index] = 600;
                        }
                        bouncerX[index] = oldX;
                        bouncerY[index] = oldY;
                        bouncerPathPos[index] = oldPos;
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Path step for a segment of the given length; never less than 1.
    public int computeStep(int speed, int dx, int dy) {
        int dist;
        if ((dist = 12 * distanceMetric(dx, dy) / 12) < 1) dist = 1;
        int step;
        if ((step = speed / dist) < 1) return 1;
        return step;
    }

    public void updatePlatform(int index) {
        if (platformOn[index]) {
            int speed = 130 * platformSpeed[index] * 10 / 100;
            int seg;
            int nextSeg = ((seg = platformPathPos[index] >> 10) + 1) % platformPathLen[index];
            int oldX = platformX[index];
            int oldY = platformY[index];
            int frac = platformPathPos[index] - (seg << 10);
            int remain = 1024 - frac;
            int x0 = platformPathX[index][seg];
            int y0 = platformPathY[index][seg];
            int dx = platformPathX[index][nextSeg] - x0;
            int dy = platformPathY[index][nextSeg] - y0;
            int step;
            if ((step = computeStep(speed, dx, dy)) > remain) step = remain;
            platformPathPos[index] = (platformPathPos[index] + step) % (platformPathLen[index] << 10);
            platformX[index] = x0 + (frac * dx >> 10);
            platformY[index] = y0 + (frac * dy >> 10);
            platformPreviousY[index] = oldY;
            // The mover at index ridingPlatform reports how far it moved this step, in 7-bit fixed
            // point, and zero when hidden.
            if (ridingPlatform == index) {
                platformMoveX = platformX[index] - oldX << 7;
                platformMoveY = platformY[index] - oldY << 7;
                return;
            }
        } else if (ridingPlatform == index) {
            platformMoveX = 0;
            platformMoveY = 0;
        }
    }

    public void updateAll() {
        for (int i = 0; i < platformCount; i++) updatePlatform(i);
        for (int i = 0; i < walkerCount; i++) updateWalker(i);
        for (int i = 0; i < chaserCount; i++) updateChaser(i);
        for (int i = 0; i < turretCount; i++) updateTurret(i);
        for (int i = 0; i < launcherCount; i++) updateLauncher(i);
        for (int i = 0; i < flierCount; i++) updateFlier(i);
        for (int i = 0; i < orbiterCount; i++) updateOrbiter(i);
        for (int i = 0; i < bouncerCount; i++) updateBouncer(i);
        for (int i = 0; i < hazardCount; i++) updateHazard(i);
    }

    private void updateHazard(int index) {
        // hazardPeriod must be nonzero or the modulo throws.
        hazardTime[index] = (hazardTime[index] + 60) % hazardPeriod;
    }

    public synchronized void paintScene(Graphics graphics) {
        switch (currentState) {
            case 1:
                drawLoadingScreen(graphics, nextState);
                break;
            case 2:
                paintFrame(graphics);
                break;
            default:
        }
        // Lets advance toggle blinkPhase once after each paint.
        blinkPainted = true;
    }

    public boolean isOnScreen(int x, int y, int w, int h) {
        if (x + w > 0 && x < 128 && y + h > 0 && y < 127) {
            return true;
        }
        return false;
    }

    public int abs(int value) {
        if (value < 0) return -value;
        return value;
    }

    // Draws digits right to left from a strip image, padded to minDigits.
    public void drawNumber(Graphics graphics, int value, int x, int y, int minDigits) {
        int digitW = 7;
        int digitH = 9;
        int digits = 0;
        int rest = value;
        for (; rest > 0 || minDigits > digits; digits++, rest /= 10) {
        }
        int cursorX = x + (digitW + 1) * (digits - 1);
        // Extra minDigits draw leading zeros. A negative value draws minDigits blank slots.
        for (; value > 0 || minDigits > 0; minDigits--) {
            int digit = value % 10;
            value /= 10;
            graphics.setClip(cursorX, y, digitW, digitH);
            graphics.drawImage(hudImage, cursorX - digit * digitW, y, Graphics.TOP | Graphics.LEFT);
            cursorX -= digitW + 1;
        }
    }

    public int getNumberWidth(int value) {
        int digits = 1;
        for (int rest = value / 10; rest != 0; rest /= 10) digits++;
        return digits * 7 + 1;
    }

    // Draws a small icon; when centered is true, (x, y) is its centre
    public void drawIcon(Graphics g, int type, int x, int y, boolean centered) {
        int xSrc = 0, ySrc = 0, w = 0, h = 0;
        switch (type) {
            case 1:
                xSrc = 113;
                w = h = 6;
                break; // [ A ]
            case 2:
                xSrc = 70;
                w = h = 9;
                break; // [lives]
            case 3:
                xSrc = 97;
                w = h = 9;
                x -= (w + getNumberWidth(coins)) / 2;
                break; // [coin] + coins
            case 4:
                xSrc = 79;
                w = h = 9;
                x -= w + getNumberWidth(specialShots);
                break; // [shot] + special shots
            case 6:
                xSrc = 148;
                w = h = 16;
                break;
            case 7:
                xSrc = 132;
                w = h = 16;
                break;
            case 8:
                // The frame steps every 500 ticks across the sheet at 9-pixel intervals. This
                // assumes ticks stays in the 0..999 range that tick keeps.
                xSrc = 79 + (ticks / 500) * 9;
                w = h = 9;
                break;
            case 9:
                xSrc = 119;
                h = 9;
                w = 18;
                x -= 2 * w / 9;
                break;
            case 10:
                xSrc = 137;
                h = 9;
                w = 18;
                x += 2 * w / 9;
                break;
            case 11:
                xSrc = 106;
                w = h = 7;
                break;
            case 12:
                xSrc = 188;
                w = 10;
                h = 9;
                break;
            case 13:
                xSrc = 170;
                w = h = 9;
                break;
            case 14:
                xSrc = 179;
                w = h = 9;
                break;
            case 15:
                xSrc = 155;
                w = 15;
                h = 6;
                y += h / 3;
                break;
            case 16:
                xSrc = 155;
                ySrc = 6;
                w = 9;
                h = 3;
                y += h / 3;
                break;
            case 17:
                xSrc = 70;
                w = h = 9;
                y -= h / 2;
                break;
            case 18:
                xSrc = 79;
                w = h = 9;
                y -= h / 2;
                break;
            case 19:
                xSrc = 97;
                w = h = 9;
                y -= h / 2;
                break;
        }
        if (centered) {
            x -= w / 2;
            y -= h / 2;
        }
        // Types 9 and 10 are cooldown bars that grow as attackTime falls from 500, clamped to 1..18
        // pixels. At attackTime=260, w=20 is clamped to 18.
        if (type == 9) {
            w = (500 - attackTime) / 12;
            if (w > 18) w = 18;
            if (w < 1) w = 1;
            x += 18 - w;
            xSrc += 18 - w;
        } else if (type == 10) {
            w = (500 - attackTime) / 12;
            if (w < 1) w = 1;
            if (w > 18) w = 18;
        }
        // Types 6 and 7 are selection cursors and are drawn without the on-screen check, using
        // playerImage.
        if (type == 7 || type == 6) {
            g.setClip(x, y, w, h);
            g.drawImage(playerImage, x - xSrc, y, Graphics.TOP | Graphics.LEFT);
        } else if (isOnScreen(x, y, w, h)) {
            g.setClip(x, y, w, h);
            g.drawImage(hudImage, x - xSrc, y - ySrc, Graphics.TOP | Graphics.LEFT);
        }

        x += (w + 1);
        if (type == 2) {
            this.drawNumber(g, lives, x, y, 1);
        } else if (type == 3) {
            this.drawNumber(g, coins, x, y, 1);
        } else if (type == 4) {
            this.drawNumber(g, specialShots, x, y, 1);
        }
    }

    public void drawAirMeter(Graphics g) {
        if (air > 0 || getBlinkPhase() == 1) {
            int wb = 14;
            int hb = 14;
            int xb = 128 - wb - 2;// bottom right corner
            int yb = 127 - hb - 2;

            // The fill height scales air over 30000 into the 14-pixel box. For
            // air=15000, fillHeight=7. Any positive air shows at least 3 pixels so a small reserve
            // stays visible.
            int fillHeight = air * hb / 30000; // height
            // Modify height limit based on remaining space
            if (fillHeight <= 3 && air > 0) {
                fillHeight = 3;
            }
            // Clipping area display
            g.setClip(xb, yb, wb, hb - fillHeight);
            g.drawImage(airImage, xb - wb - 72, yb, Graphics.TOP | Graphics.LEFT);
            g.setClip(xb, yb + (hb - fillHeight), wb, fillHeight);
            g.drawImage(airImage, xb - 72, yb, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawPlayer(Graphics g, int px, int py, int x, int y) {
        // screen position
        int screenX = x - px;
        int screenY = y - py;
        if (playerState == 5) {
            if (facing == 1) screenX -= 2;
            else if (facing == 0) screenX += 2;
        }
        if (isInLava(playerPixelX, playerPixelY, 11, 18, velocityX, velocityY)) {
            py = facing * 6 + computeFrameState();
            g.setClip(screenX, screenY, 11, this.getLavaClipHeight());
            g.drawImage(playerImage, screenX - py * 11, screenY, Graphics.TOP | Graphics.LEFT);
            drawPlayerOverlay(g, screenX, screenY);
        } else if (playerState == 4 || (isInWater(playerPixelX, playerPixelY, 11, 18, velocityX, velocityY) && playerState == 3)) {
            int frame = facing * 2;
            frame += computeFrameState();

            int wideWidth = 18, wideHeight = 12, bobPhase; // size shown
            // bobPhase is a 0..500..0 triangle over ticks. playerState 4 uses it to bob the sprite up to 2
            // pixels.
            if ((bobPhase = this.ticks) > 500) bobPhase = 1000 - bobPhase;
            if (playerState == 4) screenY -= 1 - 3 * bobPhase / 500;
            // A negative measureWaterLine means the partly hidden wide sprite is shown. Otherwise only the
            // top clipHeight rows of the normal sprite are clipped in, and the bonus point is set at the
            // cut line for 1500.
            int clipHeight = measureWaterLine(playerPixelX, playerPixelY, 11, 18, velocityX, velocityY);
            if (clipHeight < 0) {
                clipHeight = -clipHeight;

                if (playerState == 4) clipHeight -= 1 - 3 * bobPhase / 500;
                int xa = screenX - (wideWidth - 11) / 2;
                g.setClip(xa, screenY + (18 - clipHeight), wideWidth, clipHeight);
                int ya = screenY - (wideHeight - 18) / 2;
                g.drawImage(airImage, xa - frame * wideWidth, ya, Graphics.TOP | Graphics.LEFT);
            } else {
                int col = facing * 6;

                if (playerState == 4) clipHeight += 1 - 3 * bobPhase / 500;

                g.setClip(screenX, screenY, 11, clipHeight);
                g.drawImage(playerImage, screenX - col * 11, screenY, Graphics.TOP | Graphics.LEFT);

                this.bonusX = screenX + 5 + px;
                this.bonusY = screenY + clipHeight + py;
                this.bonusIconTime = 1500;
            }
        } else {
            // the player on screen
            py = facing * 6 + computeFrameState();
            g.setClip(screenX, screenY, 11, 18);
            g.drawImage(playerImage, screenX - py * 11, screenY, Graphics.TOP | Graphics.LEFT);
            drawPlayerOverlay(g, screenX, screenY);
        }
    }

    public void drawPlayerOverlay(Graphics g, int x, int y) {
        if (shotCooldown > 0 || this.charging) {
            x -= 2;
            y += 2;

            // The badge frame follows getBlinkPhase. Each frame is 14 pixels wide and starts at 164 in
            // playerImage.
            int frame = this.getBlinkPhase();
            g.setClip(x, y, 14, 14);
            g.drawImage(playerImage, x - frame * 14 - 164, y, Graphics.TOP | Graphics.LEFT);
        }
        if (attackTime > 0) {
            x += 5;
            y += 9;
            if (facing == 0) drawIcon(g, 9, x, y, true);
            else drawIcon(g, 10, x, y, true);
        }
    }

    /**
     * Linear interpolation between samples 128 units apart: position>>7 picks the segment and the
     * remainder weights its two ends. For position=200, i1=1 and remainder 72, so d1=56 and d2=72,
     * giving (56*h(1)+72*h(2))/128.
     */
    public int interpolateRopeX(int idx, int position) {
        int i1 = position >> 7;
        position -= i1 << 7;
        int d1 = ((i1 + 1) << 7) - (i1 << 7) - position, d2 = position;
        if (d2 + d1 < 1) d2 = 1 - d1;
        return (d1 * getRopePointX(idx, i1) + d2 * getRopePointX(idx, i1 + 1)) / (d1 + d2);
    }

    /**
     * Same 128-unit segment interpolation as interpolateRopeX, but over getRopePointY.
     */
    public int interpolateRopeY(int idx, int position) {
        int i1 = position >> 7;
        position -= i1 << 7;
        int d1 = ((i1 + 1) << 7) - (i1 << 7) - position, d2 = position;
        if (d2 + d1 < 1) d2 = 1 - d1;
        return (d1 * getRopePointY(idx, i1) + d2 * getRopePointY(idx, i1 + 1)) / (d1 + d2);
    }

    /**
     * ropeSway is folded into a 0..1500 triangle wave (2000 becomes 1000) and reversed when
     * ropeDirection is 0. Subtracting 750 centres it, so the sway is between -amplitude/2 and
     * +amplitude/2, scaled by the square of (point+2).
     */
    public int getRopePointX(int idx, int point) {
        int baseX = ropeX[idx];
        // keeps it within 0..1500
        int ratio;
        if ((ratio = ropeSway) > 1500) ratio = 3000 - ropeSway;
        if (ropeDirection[idx] == 0) ratio = 1500 - ratio;

        int cen = ratio - 1500 / 2, sway = ropeAmplitude[idx] * cen / 1500;
        // Divides by (ropePointCount+1)^2, so ropePointCount must not be -1.
        return baseX + (point + 2) * (point + 2) * sway / ((ropePointCount[idx] + 1) * (ropePointCount[idx] + 1));
    }

    /**
     * The offset is a straight rise point*ropeLength/(n-1) minus a parabola whose depth is half the
     * absolute sway, with n = ropePointCount. n must not be 1, or both divisions are by zero.
     */
    public int getRopePointY(int idx, int point) {
        // parabola
        int y = ropeY[idx];
        // keeps it within 0..1500
        int ratio;
        if ((ratio = this.ropeSway) > 1500) ratio = 3000 - ratio;
        if (ropeDirection[idx] == 0) ratio = 1500 - ratio;

        int cen = ratio - 1500 / 2, sway = ropeAmplitude[idx] * cen / 1500;
        return y + point * ropeLength[idx] / (ropePointCount[idx] - 1) - point * point * (abs(sway) / 2) / ((ropePointCount[idx] - 1) * (ropePointCount[idx] - 1));
    }

    /**
     * The curve is drawn as ropePointCount-1 segments between consecutive getRopePointX/getRopePointY
     * points. Each segment is drawn twice, one pixel apart, to make a two-pixel-wide line.
     */
    public void drawRope(Graphics g, int idx, int px, int py) {
        int i = 0;
        int x1 = getRopePointX(idx, 0) - px, y1 = getRopePointY(idx, 0) - py;
        if (this.isRopeOnScreen(idx)) {
            g.setClip(0, 0, 128, 127); // whole screen
            for (; i < ropePointCount[idx] - 1; i++) {
                // colour gradient
                int color = (48 * i / (ropePointCount[idx] - 1));
                int x3 = getRopePointX(idx, i + 1) - px, y3 = getRopePointY(idx, i + 1) - py;
                g.setColor(16 + color, 32 + (color << 1), 0);
                g.drawLine(x1, y1, x3, y3);
                g.drawLine(x1 + 1, y1, x3 + 1, y3);
                x1 = x3;
                y1 = y3;
            }
        }
    }

    public void drawPlatform(Graphics g, int index, int px, int py) {
        int x = platformX[index] - px;
        int y = platformY[index] - py;
        int w = platformWidth[index];
        int h = platformHeight[index];
        int xb, yb;
        // only a platform on screen is drawn
        if (isOnScreen(x, y, w, h)) {
            // platformFlash flashes the platform white for one drawn frame, and is reset only when the
            // platform is on screen.
            if (platformFlash[index]) {
                g.setClip(0, 0, 128, 127);
                g.setColor(255, 255, 255);
                g.fillRect(x, y, w, h);
                platformFlash[index] = false;
            } else {
                // The platform is tiled in 12-pixel blocks, and blocks past w or h overflow the clip,
                // not the platform.
                for (yb = 0; yb < h; yb += 12) {
                    for (xb = 0; xb < w; xb += 12) {
                        if (isOnScreen(x + xb, y + yb, 12, 12)) {
                            g.setClip(x + xb, y + yb, 12, 12);
                            g.drawImage(playerImage, x + xb - 192, y + yb, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
    }

    public void drawWalker(Graphics g, int idx, int x, int y) {
        // walkerBounds holds 5 entries per walker, and the fifth is the active flag.
        if (walkerBounds[idx * 5 + 4] == 1) {
            x = this.walkerX[idx] - x;
            y = this.walkerY[idx] - y;
            int frame = 0;
            if (this.walkerFacing[idx] == 1) frame = 2;
            if (walkerTimer[idx] > 0) frame++;
            // not drawn when off screen
            if (isOnScreen(x, y, 11, 10)) {
                g.setClip(x, y, 11, 10);
                g.drawImage(walkerImage, x - frame * 11, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void drawOrbiter(Graphics g, int idx, int x, int y) {
        // Orbiter positions are fixed point with 9 fractional bits, so >>9 converts them to
        // pixels.
        x = (this.orbiterXFixed[idx] >> 9) - x;
        y = (this.orbiterYFixed[idx] >> 9) - y;
        if (this.orbiterHealth[idx] > 0 && isOnScreen(x, y, 13, 10)) {
            int frame = 0;
            if (this.orbiterDirection[idx] == 1) frame = 2;
            // Alternates between two frames every 250 ticks; orbiterDirection 1 uses the second pair.
            frame += ticks / 250 % 2;
            g.setClip(x, y, 13, 10);
            g.drawImage(orbiterImage, x - frame * 13, y, Graphics.TOP | Graphics.LEFT);
            if (targetType == 4 && targetIndex == idx) {
                if (targetFar) drawIcon(g, 7, x + 6, y + 5, true);
                else drawIcon(g, 6, x + 6, y + 5, true);
            }
        }
    }

    public void drawFlier(Graphics g, int idx, int xOff, int yOff) {
        // A negative flierPathPos hides the flier. flierPos holds interleaved x,y pairs.
        if (flierPathPos[idx] >= 0) {
            drawIcon(g,
                    8,
                    this.flierPos[idx << 1] - xOff, this.flierPos[(idx << 1) + 1] - yOff, true);
        }
    }

    public void drawLauncher(Graphics g, int i, int xOff, int yOff) {
        if (this.launcherHealth[i] > 0) {
            int x = this.launcherX[i] - xOff;
            int y = this.launcherY[i] - yOff;
            int sub = 0;
            int bob = 0;
            // drawn only when on screen
            if (isOnScreen(x, y, 30, 23)) {
                // Once launcherTimer reaches -800 or lower, the left half switches to its second
                // frame.
                if (this.launcherTimer[i] <= -800) sub = 1;
                if (isOnScreen(x, y, 15, 23)) {
                    g.setClip(x, y, 15, 23);
                    g.drawImage(launcherImage, x - sub * 15, y, Graphics.TOP | Graphics.LEFT);
                }
                x += 15;
                if (isOnScreen(x, y, 15, 23)) {
                    g.setClip(x, y, 15, 23);
                    g.drawImage(launcherImage, x - 30, y, Graphics.TOP | Graphics.LEFT);
                }
                int frame;
                if (this.launcherTimer[i] < 0) {
                    frame = 0;
                    bob += ticks / 500;
                } else {
                    frame = 1;
                }
                x -= 15;
                x += 7;
                y -= 6 - bob;
                // The top overlay is taken from the right end of launcherImage, 16 pixels per
                // frame.
                sub = launcherImage.getWidth() - 16 * (1 + frame);
                if (isOnScreen(x, y, 16, 20)) {
                    g.setClip(x, y, 16, 20);
                    g.drawImage(launcherImage, x - sub, y, Graphics.TOP | Graphics.LEFT);
                }
                // The bar fills launcherHealth/launcherMaxHealth of 64 pixels, and a divisor of 0 is
                // not guarded. It is at least 1 pixel so a small value still shows.
                sub = 128 * this.launcherHealth[i] / this.launcherMaxHealth[i] / 2;
                // Reuses x as the bar height (3) and y as its y position (118).
                y = 121 - (x = 3);
                sub = sub <= 0 ? 1 : sub;

                g.setClip(0, 0, 128, 127); // whole screen
                g.setColor(80, 70, 65);
                g.drawRect((128 - 64) / 2 - 2, y - 2, 64 + 3, x + 3);
                g.setColor(255, 235, 220);
                g.drawRect((128 - 64) / 2 - 1, y - 1, 64 + 1, x + 1);
                g.setColor(192, 0, 0);
                g.fillRect((128 - 64) / 2, y, sub, x);
                g.setColor(165, 155, 150);
                g.fillRect((128 - 64) / 2 + sub, y, 64 - sub, x);

                x = this.launcherX[i] - xOff + 15;
                y = this.launcherY[i] - yOff + 11;
                if (targetType == 16 && targetIndex == i) {
                    if (this.targetFar) drawIcon(g, 7, x, y, true);
                    else drawIcon(g, 6, x, y, true);
                }
            }
        }
    }

    // turret
    public void drawTurret(Graphics g, int i, int xOff, int yOff) {
        if (this.turretHealth[i] > 0) {
            int xc = this.turretX[i] - xOff, yc = this.turretY[i] - yOff;
            int wc = 14, hc = 15;
            // frame animation
            int phase = (i + ticks / 500) % 2;
            int w = 6, h = 6;
            int ya = yc - h / 2;
            int xa = xc + w / 3;
            if (isOnScreen(xc, yc, wc, hc)) {
                // turretActive records whether the turret was on screen in the last draw.
                this.turretActive[i] = true;
                if (isOnScreen(xa, ya, w, h)) {
                    g.setClip(xa, ya, w, h);
                    g.drawImage(turretImage, xa - 42, ya - h * phase, Graphics.TOP | Graphics.LEFT);
                }

                if (phase == 0) xc += w / 3;

                int sub = 2;
                // Frame selection: turretCooldown below 0 uses frame 1, 0..1000 uses frame 0, and
                // anything above uses frame 2.
                if (this.turretCooldown[i] < 0) sub = 1;
                else if (this.turretCooldown[i] <= 1000) sub = 0;

                g.setClip(xc, yc, wc, hc);
                g.drawImage(turretImage, xc - sub * wc, yc, Graphics.TOP | Graphics.LEFT);

                if (targetType == 14 && targetIndex == i) {
                    if (targetFar) drawIcon(g, 7, xc + wc / 2, yc + hc / 2, true);
                    else drawIcon(g, 6, xc + wc / 2, yc + hc / 2, true);
                }
            } else this.turretActive[i] = false;
        }
    }

    public void drawChaser(Graphics g, int idx, int px, int py) {
        if (this.chaserBounds[idx * 5 + 4] == 1 || this.chaserRespawnTimer[idx] > 0) {
            boolean canDraw = this.chaserRespawnTimer[idx] == 0;
            int x = this.chaserX[idx] - px;
            int y = this.chaserY[idx] - py;
            // While chaserRespawnTimer is below ten times chaserPathY[idx][0], the sprite rises from
            // chaserPathY by chaserRespawnTimer/10. Once it has been seen on screen, chaserSeen keeps
            // it drawn even if it moves off.
            if (this.chaserRespawnTimer[idx] > 0 && this.chaserRespawnTimer[idx] < this.chaserPathY[idx][0] * 10) {
                if (this.chaserSeen[idx] || isOnScreen(this.chaserPathX[idx][0] - px, this.chaserPathY[idx][0] - py, 11, 19)) {
                    this.chaserSeen[idx] = true;
                    y = this.chaserPathY[idx][0] - this.chaserRespawnTimer[idx] / 10 - py;
                    canDraw = true;
                }
            }
            if (canDraw) {
                int frameOffset = 0;
                if (this.chaserFacing[idx] == 1) frameOffset = 2;
                if (this.chaserPause[idx] == 0) frameOffset += getBlinkPhase();
                else frameOffset++;
                if (isOnScreen(x, y, 11, 19)) {
                    g.setClip(x, y, 11, 19);
                    g.drawImage(chaserImage, x - frameOffset * 11, y, Graphics.TOP | Graphics.LEFT);
                    if (targetType == 11 && targetIndex == idx) {
                        if (targetFar) drawIcon(g, 7, x + 5, y + 9, true);
                        else drawIcon(g, 6, x + 5, y + 9, true);
                    }
                }
            }
        }
    }

    public void drawBouncer(Graphics g, int idx, int px, int py) {
        if (this.bouncerBounds[idx * 5 + 4] == 1) {
            boolean alive = this.bouncerHealth[idx] > 0;
            int x = this.bouncerX[idx] - px;
            int y = this.bouncerY[idx] - py;
            if (alive) {
                int frameOffset = 0;
                if (this.bouncerFacing[idx] == 1) frameOffset = 2;
                if (this.bouncerCooldown[idx] == 0 && this.bouncerWindUp[idx] == 0)
                    frameOffset += getBlinkPhase();
                else frameOffset++;

                int lowerHeight = (frameOffset % 2 == 0) ? 6 : 5;
                y += 19;
                int sub = 0;
                if (isOnScreen(x, y - lowerHeight, 11, lowerHeight)) {
                    g.setClip(x, y - lowerHeight, 11, lowerHeight);
                    g.drawImage(chaserImage, x - frameOffset * 11, y - lowerHeight - chaserImage.getHeight() + lowerHeight, Graphics.TOP | Graphics.LEFT);
                }
                y -= 19 + lowerHeight;
                if (isOnScreen(x, y, 11, 19)) {
                    sub = (this.bouncerFacing[idx] == 1) ? 1 : 0;
                    g.setClip(x, y, 11, 19);
                    g.drawImage(chaserImage, x - sub * 11 - 44, y, Graphics.TOP | Graphics.LEFT);
                    if (targetType == 12 && targetIndex == idx) {
                        if (this.targetFar) drawIcon(g, 7, x + 5, y + (19 + lowerHeight) / 2, true);
                        else drawIcon(g, 6, x + 5, y + (19 + lowerHeight) / 2, true);
                    }
                    if (this.bouncerCooldown[idx] >= 0) {
                        int dir = 20;
                        if (this.bouncerFacing[idx] == 0) dir = -20;
                        drawAngledLine(g, x + 5, y + 11, dir);
                    }
                }
            }
        }
    }

    public void drawGateFlash(Graphics g, int idx, int px, int py) {
        if (this.gateFlash[idx]) {
            // Gate fields are in 12-pixel tiles. gateFlash is cleared only once it has been
            // painted on screen, so it stays pending until then.
            int x = this.gateX[idx] * 12 - px;
            int y = this.gateY[idx] * 12 - py;
            int width = this.gateWidth[idx] * 12;
            int height = this.gateHeight[idx] * 12;
            if (isOnScreen(x, y, width, height)) {
                g.setClip(0, 0, 128, 127);
                g.setColor(255, 255, 255);
                g.fillRect(x, y, width, height);
                this.gateFlash[idx] = false;
            }
        }
    }

   // 1 while the hazard block is in the first third of hazardPeriod, else 0
   public int isHazardActive(int index) {
      return this.hazardTime[index] < this.hazardPeriod / 3 ? 1 : 0;
   }

   public void drawSprites(Graphics g, int offsetX, int offsetY) {
      for(int i = 0; i < this.platformCount; ++i) {
         this.drawPlatform(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.walkerCount; ++i) {
         this.drawWalker(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.chaserCount; ++i) {
         this.drawChaser(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.turretCount; ++i) {
         this.drawTurret(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.launcherCount; ++i) {
         this.drawLauncher(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.orbiterCount; ++i) {
         this.drawOrbiter(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.bouncerCount; ++i) {
         this.drawBouncer(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.gateCount; ++i) {
         this.drawGateFlash(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.ropeCount; ++i) {
         this.drawRope(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.flierCount; ++i) {
         this.drawFlier(g, i, offsetX, offsetY);
      }

      this.drawShots(g, offsetX, offsetY);
   }

   public void drawAngledLine(Graphics g, int x, int y, int angle) {
      // Line length is four thirds of the chaserImage height; sine/minusCosine are scaled by 256, so
      // dividing by 256 gives pixels. Example: height 12 gives length 16, and at angle 0 the
      // offset is minusCosine(0)*16/256 = -16 horizontally.
      int length = 4 * this.chaserImage.getHeight() / 3;
      int dx = length * this.minusCosine(angle) / 256;
      int dy = length * this.sine(angle) / 256;
      x -= dx / 2;
      y -= dy / 2;
      int left;
      int right;
      if(dx < 0) {
         left = x + dx;
         right = x;
      } else {
         left = x;
         right = x + dx;
      }

      int top;
      int bottom;
      if(dy < 0) {
         top = y + dy;
         bottom = y;
      } else {
         top = y;
         bottom = y + dy;
      }

      if(this.isOnScreen(left, top, right - left, bottom - top)) {
         g.setClip(0, 0, 128, 127);
         g.setColor(0, 0, 0);
         // The start point is drawn one pixel below y; the same call is issued twice with
         // identical arguments.
         g.drawLine(x, y + 1, x + dx, y + dy);
         g.drawLine(x, y + 1, x + dx, y + dy);
      }

   }

   public void drawShots(Graphics g, int offsetX, int offsetY) {
      // Always walks exactly 8 slots, so shotX, shotY, shotKind, shotVelocityX and shotVelocityY must each
      // hold at least 8 entries.
      for(int i = 0; i < 8; ++i) {
         if(this.shotKind[i] == 5) {
            int x = (this.shotX[i] >> 7) - offsetX;
            int y = (this.shotY[i] >> 7) - offsetY;
            int angle;
            // Guards the division; a zero shotVelocityX gives a level line instead of an exception.
            if(this.shotVelocityX[i] != 0) {
               // The ratio shotVelocityY/shotVelocityX is scaled to degrees and negated, e.g.
               // shotVelocityY 1 and shotVelocityX 2 give -22. Integer division truncates toward zero.
               angle = -45 * this.shotVelocityY[i] / this.shotVelocityX[i];
            } else {
               angle = 0;
            }

            if(angle > 45) {
               angle = 45;
            } else if(angle < -45) {
               angle = -45;
            }

            this.drawAngledLine(g, x, y, angle);
         } else if(this.shotKind[i] != 0) {
            int x = (this.shotX[i] >> 7) - offsetX;
            int y = (this.shotY[i] >> 7) - offsetY;
            this.drawIcon(g, this.shotKind[i], x, y, true);
         }
      }

   }

   public void drawSelection(Graphics g, int offsetX, int offsetY) {
      // Only targetType 3 and 8 draw a selection marker; 3 uses the sign arrays and 8 the button
      // arrays, both indexed by targetIndex, so that index must be valid for the array in use.
      if(this.targetType == 3) {
         this.drawIcon(g, 6, this.signX[this.targetIndex] + 6 - offsetX, this.signY[this.targetIndex] + 6 - offsetY, true);
      } else if(this.targetType == 8) {
         // While targetFar is set, icon 7 replaces icon 6, giving the selected button an alternate look.
         if(this.targetFar) {
            this.drawIcon(g, 7, this.buttonX[this.targetIndex] + 6 - offsetX, this.buttonY[this.targetIndex] + 6 - offsetY, true);
         } else {
            this.drawIcon(g, 6, this.buttonX[this.targetIndex] + 6 - offsetX, this.buttonY[this.targetIndex] + 6 - offsetY, true);
         }
      }

   }

   public void drawPopups(Graphics g, int offsetX, int offsetY) {
      for(int i = 0; i < 5; ++i) {
         // A slot is shown only when it has a type (-1 marks unused) and its timer is still
         // positive; popupY holds the y coordinate here.
         if(this.popupIcon[i] != -1 && this.popupTime[i] > 0) {
            this.drawIcon(g, this.popupIcon[i], this.popupX[i] - offsetX, this.popupY[i] - offsetY, true);
         }
      }

   }

   public void drawPickupIcon(Graphics g, int offsetX, int offsetY) {
      if(this.pickupIconTime > 0) {
         // The icon rises as pickupIconTime counts down: 800 gives lift 0, 400 gives lift 3 (5 - 2),
         // and values near 0 give lift 5. Values above 800 make lift negative.
         int lift = 5 - 5 * this.pickupIconTime / 800;
         int x = this.playerPixelX + 5 - offsetX;
         int y = this.playerPixelY - 1 - offsetY - lift;
         this.drawIcon(g, this.pickupIcon, x, y, true);
      }

   }

   public void drawHazards(Graphics g, int offsetX, int offsetY) {
      for(int i = 0; i < this.hazardCount; ++i) {
         if(this.isHazardActive(i) == 1) {
            int x = this.hazardCol[i] * 12 - offsetX;
            int y = this.hazardRow[i] * 12 - offsetY - 12;
            int width = 24;
            int height = 24;
            if(this.isOnScreen(x, y, width, height)) {
               g.setClip(x, y, width, height);
               y -= 12;
               g.drawImage(this.animTilesImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

   }

   public void paintFrame(Graphics g) {
      // Every layer below is drawn in this order, so later layers (popups, player, HUD, message)
      // overlay earlier ones.
      g.setClip(0, 0, 128, 127);
      this.drawMap(g, 0, 0, 128, 127, this.viewX, this.viewY);
      this.drawHazards(g, this.viewX, this.viewY);
      this.drawSprites(g, this.viewX, this.viewY);
      this.drawPopups(g, this.viewX, this.viewY);
      if(this.bonusIconTime > 0) {
         // The bonus icon number is 15 plus the half-second frame, so icons 15 and 16 must
         // exist.
         this.drawIcon(g, 15 + this.getHalfSecondFrame(), this.bonusX - this.viewX, this.bonusY - this.viewY, true);
      }

      // The player unit is hidden while invulnerableTime is positive, except during phase 0.
      if(this.invulnerableTime <= 0 || this.getBlinkPhase() == 0) {
         this.drawPlayer(g, this.viewX, this.viewY, this.playerPixelX, this.playerPixelY);
      }

      this.drawPickupIcon(g, this.viewX, this.viewY);
      this.drawSelection(g, this.viewX, this.viewY);
      this.drawHud(g);
      if(this.messageShown) {
         this.drawMessage(g);
      }

   }

   public void drawHud(Graphics g) {
      // The icon in the top-left corner shows either when livesBlinkTime is 0 or during phase 1.
      if(this.livesBlinkTime == 0 || this.getBlinkPhase() == 1) {
         this.drawIcon(g, 2, 4, 3, false);
      }

      this.drawIcon(g, 3, 64, 3, false);
      this.drawIcon(g, 4, 124, 3, false);
      // 30000 acts as a marker for "no air meter"; any other air draws it.
      if(this.air != 30000) {
         this.drawAirMeter(g);
      }

   }

   public void drawLoadingBar(Graphics g, int baseY) {
      int barHeight = 64 / 12;
      // loadingStep is taken out of 5: step 2 fills 25 pixels (64 * 2 / 5). A loadingStep above 5 makes
      // the grey width negative.
      int filled = 64 * this.loadingStep / 5;
      int barX = (128 - 64) / 2;
      int barY = baseY - barHeight - 10;
      g.setColor(230, 20, 0);
      g.fillRect(barX, barY, filled, barHeight);
      g.setColor(90, 90, 90);
      g.fillRect(barX + filled, barY, 64 - filled, barHeight);
      g.setColor(255, 255, 255);
      g.drawRect(barX - 1, barY - 1, 64 + 1, barHeight + 1);
      g.setColor(5, 180, 30);
      g.drawRect(barX - 2, barY - 2, 64 + 3, barHeight + 3);
   }

   public void drawLoadingScreen(Graphics g, int unused) {
      g.setClip(0, 0, 128, 127);
      this.setPaletteColor(g, 2);
      g.fillRect(0, 0, 128, 127);
      this.applyFont(g, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
      this.drawLoadingBar(g, 61);
      // nextLevel 0..15 is split into groups of 3, 3, 4, 2, 3 and 1; each group has its own title
      // text (20..25) and index counts from 1 within the group. Example: nextLevel 7 gives text 22
      // and "2 / 4".
      if(this.nextState == 2 && this.nextLevel >= 0 && this.nextLevel < 16) {
         int textId;
         int index;
         int total;
         if(this.nextLevel < 3) {
            textId = 20;
            index = this.nextLevel + 1;
            total = 3;
         } else if(this.nextLevel < 6) {
            index = this.nextLevel + 1 - 3;
            textId = 21;
            total = 3;
         } else if(this.nextLevel < 10) {
            index = this.nextLevel + 1 - 6;
            textId = 22;
            total = 4;
         } else if(this.nextLevel < 12) {
            index = this.nextLevel + 1 - 10;
            textId = 23;
            total = 2;
         } else if(this.nextLevel < 15) {
            index = this.nextLevel + 1 - 12;
            textId = 24;
            total = 3;
         } else {
            index = this.nextLevel + 1 - 15;
            textId = 25;
            total = 1;
         }

         String title = GameMIDlet.getText(textId);
         g.drawString(title, (128 - this.getTextWidth(title)) / 2, 63, Graphics.TOP | Graphics.LEFT);
         String detail;
         if(total > 1) {
            detail = "" + index + " / " + total;
         } else {
            detail = GameMIDlet.getText(31);
         }

         g.drawString(detail, (128 - this.getTextWidth(detail)) / 2, 65 + this.getLineHeight(), Graphics.TOP | Graphics.LEFT);
      }

      this.loadingPainted = true;
   }

   public void applyFont(Graphics g, Font newFont) {
      g.setFont(newFont);
      this.currentFont = newFont;
   }

   public int getTextWidth(String text) {
      // Needs applyFont to have run first; currentFont is set only there.
      return this.currentFont.stringWidth(text);
   }

   public int getLineHeight() {
      return this.currentFont.getHeight();
   }

   public void clearFireKey() {
      this.keysHeld[4] = false;
      this.keysPressed[4] = false;
   }

   /**
    * Clears slots 0..3 and 5..8 in both flag arrays; slot 4 is left alone and is handled by
    * clearFireKey.
    */
   public void clearDirectionKeys() {
      this.keysHeld[6] = false;
      this.keysHeld[0] = false;
      this.keysHeld[5] = false;
      this.keysHeld[3] = false;
      this.keysHeld[1] = false;
      this.keysHeld[8] = false;
      this.keysHeld[2] = false;
      this.keysHeld[7] = false;
      this.keysPressed[6] = false;
      this.keysPressed[0] = false;
      this.keysPressed[5] = false;
      this.keysPressed[3] = false;
      this.keysPressed[1] = false;
      this.keysPressed[8] = false;
      this.keysPressed[2] = false;
      this.keysPressed[7] = false;
   }

   public void initMessage(Font messageFont, int x, int y, int width, int height, boolean framed) {
      this.messageFramed = framed;
      this.messageShown = false;
      this.font = messageFont;
      this.messageWidth = width;
      this.textWidth = width - 8;
      this.messageHeight = height;
      this.messageX = x;
      this.messageY = y;
      this.linesPerPage = (this.messageHeight - 20 - 2) / this.font.getHeight();
      this.lineCount = 0;
      this.scrollDelta = 0;
      this.firstLine = 0;

      for(int i = 0; i < 100; ++i) {
         this.lines[i] = null;
      }

   }

   public void addText(String text, int color) {
      int end = 0;
      int start = 0;
      String separator = "\n";

      while(end < text.length()) {
         end = text.indexOf(separator, start);
         if(end == -1) {
            end = text.length();
         }

         String paragraph = text.substring(start, end);
         if(start == end) {
            this.lines[this.lineCount] = "";
            this.lineColors[this.lineCount] = color;
            ++this.lineCount;
         } else {
            this.wrapLine(paragraph, color);
         }

         start = end + separator.length();
      }

      for(int i = this.lineCount; i < this.lines.length; ++i) {
         this.lines[i] = null;
      }

      this.messageShown = true;
   }

   // Splits a paragraph at spaces into lines no wider than the message area.
   public void wrapLine(String text, int color) {
      int lastBreak = -1;
      int lineStart = 0;
      int searchFrom = 0;

      while(lineStart < text.length()) {
         int space = text.indexOf(' ', searchFrom);
         if(space == -1) {
            space = text.length();
         }

         String candidate = text.substring(lineStart, space);
         int width = this.font.stringWidth(candidate);
         if(width > this.textWidth || space == text.length()) {
            if(lineStart < lastBreak) {
               if(space == text.length() && width <= this.textWidth) {
                  lastBreak = text.length();
               }

               this.lines[this.lineCount] = text.substring(lineStart, lastBreak);
               this.lineColors[this.lineCount] = color;
               ++this.lineCount;
               searchFrom = lastBreak + 1;
               lineStart = searchFrom;
            } else {
               this.lines[this.lineCount] = candidate;
               this.lineColors[this.lineCount] = color;
               ++this.lineCount;
               lineStart = space;
            }
         } else {
            lastBreak = space;
            searchFrom = space + 1;
         }
      }

   }

   public void drawMessage(Graphics g) {
      int x = this.messageX;
      int y = this.messageY;
      int lineHeight = this.font.getHeight();
      g.setClip(this.messageX, this.messageY, this.messageWidth, this.messageHeight);
      g.setFont(this.font);
      if(this.messageFramed) {
         int red = 155;
         int green = 129;
         int blue = 65;
         if(this.endBoxMode == 2 || this.endBoxMode == 1 || this.endBoxMode == 3) {
            red /= 2;
            green /= 2;
            blue /= 2;
         }

         g.setColor(red, green, blue);
         g.fillRect(x + 2, y + 2, this.messageWidth - 4, this.messageHeight - 4);
         g.setColor(90, 70, 65);
         g.drawRect(x, y, this.messageWidth - 1, this.messageHeight - 1);
         g.setColor(224, 184, 128);
         g.drawRect(x + 1, y + 1, this.messageWidth - 3, this.messageHeight - 3);
         if(this.hasMoreAbove()) {
            int arrowX = this.messageX + (this.messageWidth - 10) / 2;
            int arrowY = this.messageY;
            g.setClip(this.messageX, this.messageY, this.messageWidth, this.messageHeight);
            g.setClip(arrowX, arrowY, 10, 6);
            g.drawImage(this.arrowImage, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
         }

         int arrowX = this.messageX + (this.messageWidth - 10) / 2;
         if(this.hasMoreBelow()) {
            int frame = 1;
            int arrowY = this.messageY + this.messageHeight - 6 - 2;
            g.setClip(this.messageX, this.messageY, this.messageWidth, this.messageHeight);
            g.setClip(arrowX, arrowY, 10, 6);
            g.drawImage(this.arrowImage, arrowX, arrowY - frame * 6, Graphics.TOP | Graphics.LEFT);
         } else {
            int frame = 2;
            int arrowY = this.messageY + this.messageHeight - 10;
            g.setClip(this.messageX, this.messageY, this.messageWidth, this.messageHeight);
            g.setClip(arrowX, arrowY, 10, 10);
            g.drawImage(this.arrowImage, arrowX, arrowY - frame * 6, Graphics.TOP | Graphics.LEFT);
         }
      }

      g.setClip(this.messageX, this.messageY, this.messageWidth, this.messageHeight);
      int lineY = this.messageY + (this.messageHeight - lineHeight * this.linesPerPage) / 2;
      int left = this.messageX;

      for(int i = 0; i < this.linesPerPage; ++i) {
         int lineIndex = i + this.firstLine;
         if(lineIndex < this.lineCount) {
            int width = g.getFont().stringWidth(this.lines[lineIndex]);
            this.drawTextColored(g, this.lines[lineIndex], left + (this.messageWidth - width) / 2, lineY, this.lineColors[lineIndex]);
         }

         lineY += lineHeight;
      }

   }

   public boolean hasMoreBelow() {
      return this.firstLine + this.linesPerPage < this.lineCount;
   }

   public boolean hasMoreAbove() {
      return this.firstLine > 0;
   }

   public void scrollMessage() {
      if(this.messageFramed) {
         if(this.scrollDelta > 0) {
            this.scrollDelta = 0;
            if(this.hasMoreBelow()) {
               this.firstLine += this.linesPerPage;
            } else if(this.endBoxMode == 3) {
               if(this.endBoxTime > 1000) {
                  this.messageShown = false;
                  this.startLoading(2);
               }
            } else if(this.endBoxMode == 1) {
               if(this.endBoxTime > 1000) {
                  this.endBoxTime = 0;
                  this.specialShots = 0;
                  this.lives = 3;
                  this.coins = 0;
                  this.messageShown = false;
                  this.startLoading(2);
               }
            } else if(this.endBoxMode == 2) {
               if(this.endBoxTime > 3000) {
                  this.leaveState(2);
                  this.screenFinished = true;
                  this.running = false;
                  this.messageShown = false;
               }
            } else {
               this.clearDirectionKeys();
               this.clearFireKey();
               this.messageShown = false;
            }
         }

         if(this.scrollDelta < 0) {
            this.scrollDelta = 0;
            if(this.hasMoreAbove()) {
               this.firstLine -= this.linesPerPage;
            }

            if(this.firstLine < 0) {
               this.firstLine = 0;
            }
         }
      }

   }

   private void setPaletteColor(Graphics g, int color) {
      switch(color) {
      case 0:
         g.setColor(5, 180, 30);
         break;
      case 1:
         g.setColor(255, 255, 255);
         break;
      case 2:
         g.setColor(0, 0, 0);
         break;
      case 3:
         g.setColor(255, 255, 0);
      }

   }

   private void drawTextColored(Graphics g, String text, int x, int y, int color) {
      this.setPaletteColor(g, color);
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public void clearLevelObjects() {
      this.flierPos = null;
      this.flierRepeatDelay = null;
      this.flierWait = null;
      this.flierPathX = null;
      this.flierPathY = null;
      this.flierPathLen = null;
      this.flierPathPos = null;
      this.flierLinkId = null;
      this.bouncerX = null;
      this.bouncerY = null;
      this.bouncerFacing = null;
      this.bouncerPathX = null;
      this.bouncerPathY = null;
      this.bouncerPathLen = null;
      this.bouncerPathPos = null;
      this.bouncerCooldown = null;
      this.bouncerWindUp = null;
      this.bouncerHealth = null;
      this.bouncerBounds = null;
      this.plateX = null;
      this.plateY = null;
      this.plateWidth = null;
      this.plateHeight = null;
      this.plateAction = null;
      this.plateLinkId = null;
      this.buttonX = null;
      this.buttonY = null;
      this.buttonActions = null;
      this.buttonLinkId = null;
      this.gateWidth = null;
      this.gateHeight = null;
      this.gateX = null;
      this.gateY = null;
      this.gateStartsSolid = null;
      this.gateSolid = null;
      this.gateWasSolid = null;
      this.gateLinkId = null;
      this.gateFlash = null;
      this.hazardCol = null;
      this.hazardRow = null;
      this.hazardTime = null;
      this.signY = null;
      this.signTextId = null;
      this.signX = null;
      this.exitX = null;
      this.exitY = null;
      this.exitWidth = null;
      this.exitHeight = null;
      this.exitTarget = null;
      this.spawnX = null;
      this.spawnY = null;
      this.ropeX = null;
      this.ropeY = null;
      this.ropeAmplitude = null;
      this.ropePointCount = null;
      this.ropeLength = null;
      this.ropeDirection = null;
      this.platformWidth = null;
      this.platformHeight = null;
      this.platformX = null;
      this.platformY = null;
      this.platformPreviousY = null;
      this.platformOn = null;
      this.platformStartsOn = null;
      this.platformPathX = null;
      this.platformPathY = null;
      this.platformPathLen = null;
      this.platformSpeed = null;
      this.platformLinkId = null;
      this.platformPathPos = null;
      this.platformFlash = null;
      this.turretX = null;
      this.turretY = null;
      this.turretCooldown = null;
      this.turretActive = null;
      this.turretHealth = null;
      this.launcherX = null;
      this.launcherY = null;
      this.launcherTimer = null;
      this.launcherHealth = null;
      this.launcherMaxHealth = null;
      this.walkerX = null;
      this.walkerY = null;
      this.walkerFacing = null;
      this.walkerTimer = null;
      this.walkerPathX = null;
      this.walkerPathY = null;
      this.walkerPathLen = null;
      this.walkerPathPos = null;
      this.walkerBounds = null;
      this.orbiterXFixed = null;
      this.orbiterYFixed = null;
      this.orbiterPhase = null;
      this.orbiterTimer = null;
      this.orbiterDirection = null;
      this.orbiterAreaX = null;
      this.orbiterAreaY = null;
      this.orbiterAreaWidth = null;
      this.orbiterAreaHeight = null;
      this.orbiterHealth = null;
      this.chaserX = null;
      this.chaserY = null;
      this.chaserFacing = null;
      this.chaserRespawnTimer = null;
      this.chaserPathX = null;
      this.chaserPathY = null;
      this.chaserPathLen = null;
      this.chaserPathPos = null;
      this.chaserPause = null;
      this.chaserHealth = null;
      this.chaserSeen = null;
      this.chaserBounds = null;
   }

	public void load(DataInputStream dis, int level) {
		this.clearLevelObjects();

		try {
			byte headerByte = dis.readByte();
			// Each level owns one 4-byte int slot in an offset table after the header byte,
			// so level 2 skips 8 bytes to reach its slot. This depends on level being
			// zero or more.
			dis.skip(level << 2);

			dis.skip(dis.readInt());
			short w = dis.readShort();
			short h = dis.readShort();
			this.mapWidth = w;
			this.mapHeight = h;
			this.levelFileHeader = headerByte;
			this.levelBytes = null;
			this.levelBytes = new byte[this.mapWidth * this.mapHeight];

			for (int i = 0; i < w * h; ++i) {
				this.levelBytes[i] = dis.readByte();
			}

			short objectCount = dis.readShort();
			int[][] objects = new int[objectCount][];
			this.spawnCount = 0;
			this.exitCount = 0;
			this.ropeCount = 0;
			this.plateCount = 0;
			this.platformCount = 0;
			this.gateCount = 0;
			this.buttonCount = 0;
			this.hazardCount = 0;
			this.walkerCount = 0;
			this.chaserCount = 0;
			this.orbiterCount = 0;
			this.bouncerCount = 0;
			this.flierCount = 0;
			this.turretCount = 0;
			this.launcherCount = 0;
			this.signCount = 0;

			// First pass: read the raw object records and count each type
			for (int i = 0; i < objectCount; ++i) {
				short objectLength = dis.readShort();
				byte objectType = dis.readByte();
				objects[i] = new int[objectLength];
				int pos = 0;
				objects[i][pos++] = objectType;
				switch (objectType) {
					case 0:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						break;
					case 1:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						++this.spawnCount;
						break;
					case 2:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readByte();
						++this.exitCount;
						break;
					case 3:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						++this.signCount;
						break;
					case 4:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						++this.orbiterCount;
						break;
					case 5:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readByte();
						++this.ropeCount;
						break;
					case 6: {
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readByte();
						int pointCount = dis.readByte();
						objects[i][pos++] = pointCount;

						for (; pointCount > 0; --pointCount) {
							objects[i][pos++] = dis.readByte();
							objects[i][pos++] = dis.readByte();
						}

						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						++this.platformCount;
						break;
					}
					case 7:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readByte();
						objects[i][pos++] = dis.readInt();
						++this.gateCount;
						break;
					case 8:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readByte();
						++this.buttonCount;
						break;
					case 9:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readByte();
						++this.plateCount;
						break;
					case 10:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readByte();
						++this.hazardCount;
						break;
					case 11: {
						int pointCount = dis.readByte();
						objects[i][pos++] = pointCount;

						for (; pointCount > 0; --pointCount) {
							objects[i][pos++] = dis.readByte();
							objects[i][pos++] = dis.readByte();
						}

						++this.chaserCount;
						break;
					}
					case 12: {
						int pointCount = dis.readByte();
						objects[i][pos++] = pointCount;

						for (; pointCount > 0; --pointCount) {
							objects[i][pos++] = dis.readByte();
							objects[i][pos++] = dis.readByte();
						}

						++this.bouncerCount;
						break;
					}
					case 13: {
						int pointCount = dis.readByte();
						objects[i][pos++] = pointCount;

						for (; pointCount > 0; --pointCount) {
							objects[i][pos++] = dis.readByte();
							objects[i][pos++] = dis.readByte();
						}

						++this.walkerCount;
						break;
					}
					case 14:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						++this.turretCount;
						break;
					case 15: {
						int pointCount = dis.readByte();
						objects[i][pos++] = pointCount;

						for (; pointCount > 0; --pointCount) {
							objects[i][pos++] = dis.readByte();
							objects[i][pos++] = dis.readByte();
						}

						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						++this.flierCount;
						break;
					}
					case 16:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						++this.launcherCount;
						break;
					default:
						throw new IllegalArgumentException("objectType == " + objectType + " not supported");
				}
			}

			dis.close();
			this.exitX = new int[this.exitCount];
			this.exitY = new int[this.exitCount];
			this.exitWidth = new int[this.exitCount];
			this.exitHeight = new int[this.exitCount];
			this.exitTarget = new int[this.exitCount];
			this.spawnX = new int[this.spawnCount];
			this.spawnY = new int[this.spawnCount];
			this.ropeX = new int[this.ropeCount];
			this.ropeY = new int[this.ropeCount];
			this.ropeAmplitude = new int[this.ropeCount];
			this.ropePointCount = new int[this.ropeCount];
			this.ropeLength = new int[this.ropeCount];
			this.ropeDirection = new int[this.ropeCount];
			this.platformWidth = new int[this.platformCount];
			this.platformHeight = new int[this.platformCount];
			this.platformX = new int[this.platformCount];
			this.platformY = new int[this.platformCount];
			this.platformPreviousY = new int[this.platformCount];
			this.platformOn = new boolean[this.platformCount];
			this.platformStartsOn = new boolean[this.platformCount];
			this.platformPathX = new int[this.platformCount][];
			this.platformPathY = new int[this.platformCount][];
			this.platformPathLen = new int[this.platformCount];
			this.platformSpeed = new int[this.platformCount];
			this.platformLinkId = new int[this.platformCount];
			this.platformPathPos = new int[this.platformCount];
			this.platformFlash = new boolean[this.platformCount];
			this.turretX = new int[this.turretCount];
			this.turretY = new int[this.turretCount];
			this.turretCooldown = new int[this.turretCount];
			this.turretActive = new boolean[this.turretCount];
			this.turretHealth = new int[this.turretCount];
			this.launcherX = new int[this.launcherCount];
			this.launcherY = new int[this.launcherCount];
			this.launcherTimer = new int[this.launcherCount];
			this.launcherHealth = new int[this.launcherCount];
			this.launcherMaxHealth = new int[this.launcherCount];
			this.walkerX = new int[this.walkerCount];
			this.walkerY = new int[this.walkerCount];
			this.walkerFacing = new int[this.walkerCount];
			this.walkerTimer = new int[this.walkerCount];
			this.walkerPathX = new int[this.walkerCount][];
			this.walkerPathY = new int[this.walkerCount][];
			this.walkerPathLen = new int[this.walkerCount];
			this.walkerPathPos = new int[this.walkerCount];
			// Walkers, chasers and bouncers each keep five ints per item in one flat array. Slot
			// index*5+4 is set to 1 in the second pass, so item 2 uses indices 10 to 14.
			this.walkerBounds = new int[this.walkerCount * 5];
			this.orbiterXFixed = new int[this.orbiterCount];
			this.orbiterYFixed = new int[this.orbiterCount];
			this.orbiterPhase = new int[this.orbiterCount];
			this.orbiterTimer = new int[this.orbiterCount];
			this.orbiterDirection = new int[this.orbiterCount];
			this.orbiterAreaX = new int[this.orbiterCount];
			this.orbiterAreaY = new int[this.orbiterCount];
			this.orbiterAreaWidth = new int[this.orbiterCount];
			this.orbiterAreaHeight = new int[this.orbiterCount];
			this.orbiterHealth = new int[this.orbiterCount];
			this.chaserX = new int[this.chaserCount];
			this.chaserY = new int[this.chaserCount];
			this.chaserFacing = new int[this.chaserCount];
			this.chaserRespawnTimer = new int[this.chaserCount];
			this.chaserPathX = new int[this.chaserCount][];
			this.chaserPathY = new int[this.chaserCount][];
			this.chaserPathLen = new int[this.chaserCount];
			this.chaserPathPos = new int[this.chaserCount];
			this.chaserPause = new int[this.chaserCount];
			this.chaserHealth = new int[this.chaserCount];
			this.chaserSeen = new boolean[this.chaserCount];
			this.chaserBounds = new int[this.chaserCount * 5];
			this.flierPos = new int[this.flierCount << 1];
			this.flierRepeatDelay = new int[this.flierCount];
			this.flierWait = new int[this.flierCount];
			this.flierPathX = new int[this.flierCount][];
			this.flierPathY = new int[this.flierCount][];
			this.flierPathLen = new int[this.flierCount];
			this.flierPathPos = new int[this.flierCount];
			this.flierLinkId = new int[this.flierCount];
			this.bouncerX = new int[this.bouncerCount];
			this.bouncerY = new int[this.bouncerCount];
			this.bouncerFacing = new int[this.bouncerCount];
			this.bouncerPathX = new int[this.bouncerCount][];
			this.bouncerPathY = new int[this.bouncerCount][];
			this.bouncerPathLen = new int[this.bouncerCount];
			this.bouncerPathPos = new int[this.bouncerCount];
			this.bouncerCooldown = new int[this.bouncerCount];
			this.bouncerWindUp = new int[this.bouncerCount];
			this.bouncerHealth = new int[this.bouncerCount];
			this.bouncerBounds = new int[this.bouncerCount * 5];
			this.plateX = new int[this.plateCount];
			this.plateY = new int[this.plateCount];
			this.plateWidth = new int[this.plateCount];
			this.plateHeight = new int[this.plateCount];
			this.plateAction = new int[this.plateCount];
			this.plateLinkId = new int[this.plateCount];
			this.buttonX = new int[this.buttonCount];
			this.buttonY = new int[this.buttonCount];
			this.buttonActions = new int[this.buttonCount];
			this.buttonLinkId = new int[this.buttonCount];
			this.gateWidth = new int[this.gateCount];
			this.gateHeight = new int[this.gateCount];
			this.gateX = new int[this.gateCount];
			this.gateY = new int[this.gateCount];
			this.gateStartsSolid = new boolean[this.gateCount];
			this.gateSolid = new boolean[this.gateCount];
			this.gateWasSolid = new boolean[this.gateCount];
			this.gateLinkId = new int[this.gateCount];
			this.gateFlash = new boolean[this.gateCount];
			this.hazardCol = new int[this.hazardCount];
			this.hazardRow = new int[this.hazardCount];
			this.hazardTime = new int[this.hazardCount];
			this.signX = new int[this.signCount];
			this.signY = new int[this.signCount];
			this.signTextId = new int[this.signCount];
			int ropeIdx = 0;
			int exitIdx = 0;
			int platformIdx = 0;
			int spawnIdx = 0;
			int gateIdx = 0;
			int buttonIdx = 0;
			int plateIdx = 0;
			int flierIdx = 0;
			int launcherIdx = 0;
			int hazardIdx = 0;
			int orbiterIdx = 0;
			int chaserIdx = 0;
			int bouncerIdx = 0;
			int walkerIdx = 0;
			int turretIdx = 0;
			int signIdx = 0;

			// Second pass: fill the per-type arrays from the raw records
			for (int i = 0; i < objectCount; ++i) {
				int pos = 1;
				switch (objects[i][0]) {
					case 0:
						// The level settings record fills fields that later cases read, namely
						// turretCooldownReset for turrets and hazardPeriod for hazard blocks. It must appear
						// in the file before those records, or they pick up zero or values left
						// from an earlier load.
						this.chaserSpeed = objects[i][pos++];
						this.bouncerSpeed = objects[i][pos++];
						this.walkerSpeed = objects[i][pos++];
						this.orbiterSpeed = objects[i][pos++];
						this.turretCooldownReset = objects[i][pos++] * 1000;
						this.hazardPeriod = objects[i][pos++] * 1000;
						this.chaserRespawnDelay = objects[i][pos++] * 1000;
						break;
					case 1:
						// Grid values are scaled by 12 to get pixel units. Tile (5, 2) becomes
						// (60, 24).
						this.spawnX[spawnIdx] = objects[i][pos++] * 12;
						this.spawnY[spawnIdx] = objects[i][pos++] * 12;
						++spawnIdx;
						break;
					case 2:
						this.exitX[exitIdx] = objects[i][pos++] * 12;
						this.exitY[exitIdx] = objects[i][pos++] * 12;
						this.exitWidth[exitIdx] = objects[i][pos++] * 12;
						this.exitHeight[exitIdx] = objects[i][pos++] * 12;
						this.exitTarget[exitIdx] = objects[i][pos++];
						++exitIdx;
						break;
					case 3:
						this.signX[signIdx] = objects[i][pos++] * 12;
						this.signY[signIdx] = objects[i][pos++] * 12;
						this.signTextId[signIdx] = objects[i][pos++];
						++signIdx;
						break;
					case 4:
						this.orbiterAreaX[orbiterIdx] = 12 * objects[i][pos++];
						this.orbiterAreaY[orbiterIdx] = 12 * objects[i][pos++];
						this.orbiterAreaWidth[orbiterIdx] = 12 * objects[i][pos++];
						this.orbiterAreaHeight[orbiterIdx] = 12 * objects[i][pos++];
						// Orbiter positions are also kept as fixed-point values with 9 fractional
						// bits. A pixel x of 60 is stored as 60 << 9 = 30720.
						this.orbiterXFixed[orbiterIdx] = this.orbiterAreaX[orbiterIdx] << 9;
						this.orbiterYFixed[orbiterIdx] = this.orbiterAreaY[orbiterIdx] << 9;
						this.orbiterPhase[orbiterIdx] = 0;
						this.orbiterTimer[orbiterIdx] = 0;
						this.orbiterDirection[orbiterIdx] = 1;
						this.orbiterHealth[orbiterIdx] = 1;
						++orbiterIdx;
						break;
					case 5:
						this.ropeX[ropeIdx] = objects[i][pos++] * 12;
						this.ropeY[ropeIdx] = objects[i][pos++] * 12;
						this.ropeAmplitude[ropeIdx] = objects[i][pos++] * 12;
						// The rope x is moved right by half the amplitude. With x 24 and
						// amplitude 48 the result is 48.
						this.ropeX[ropeIdx] += this.ropeAmplitude[ropeIdx] / 2;
						this.ropePointCount[ropeIdx] = objects[i][pos++];
						// The length is the raw point count times 12, not read from a
						// separate field. A count of 3 gives 36.
						this.ropeLength[ropeIdx] = this.ropePointCount[ropeIdx] * 12;
						// Only parity is kept, so the direction is 0 or 1. A negative stored value
						// gives -1, because Java's % keeps the sign of the dividend.
						this.ropeDirection[ropeIdx] = objects[i][pos++] % 2;
						++ropeIdx;
						break;
					case 6:
						pos += 2;
						this.platformWidth[platformIdx] = 12 * objects[i][pos++];
						this.platformHeight[platformIdx] = 12 * objects[i][pos++];
						// A stored 0 means the platform starts on. Any other value
						// means it starts hidden.
						this.platformStartsOn[platformIdx] = objects[i][pos++] == 0;
						this.platformOn[platformIdx] = this.platformStartsOn[platformIdx];
						this.platformPathLen[platformIdx] = objects[i][pos++];
						this.platformPathX[platformIdx] = new int[this.platformPathLen[platformIdx]];
						this.platformPathY[platformIdx] = new int[this.platformPathLen[platformIdx]];

						for (int point = 0; point < this.platformPathLen[platformIdx]; ++point) {
							this.platformPathX[platformIdx][point] = 12 * objects[i][pos++];
							this.platformPathY[platformIdx][point] = 12 * objects[i][pos++];
						}

						// The start position is the first path point, so a path with zero points
						// throws ArrayIndexOutOfBoundsException. The same holds for chasers, bouncers,
						// flags and fliers below.
						this.platformX[platformIdx] = this.platformPathX[platformIdx][0];
						this.platformY[platformIdx] = this.platformPathY[platformIdx][0];
						this.platformPreviousY[platformIdx] = this.platformY[platformIdx];
						this.platformSpeed[platformIdx] = objects[i][pos++];
						this.platformFlash[platformIdx] = false;
						this.platformLinkId[platformIdx] = objects[i][pos++];
						this.platformPathPos[platformIdx] = 0;
						++platformIdx;
						break;
					case 7:
						this.gateX[gateIdx] = objects[i][pos++];
						this.gateY[gateIdx] = objects[i][pos++];
						this.gateWidth[gateIdx] = objects[i][pos++];
						this.gateHeight[gateIdx] = objects[i][pos++];
						// As with platforms, a stored 0 makes the gate solid, and the second flag
						// starts with the same value.
						this.gateStartsSolid[gateIdx] = objects[i][pos++] == 0;
						this.gateSolid[gateIdx] = this.gateStartsSolid[gateIdx];
						this.gateLinkId[gateIdx] = objects[i][pos++];
						this.gateFlash[gateIdx] = false;
						++gateIdx;
						break;
					case 8:
						this.buttonX[buttonIdx] = objects[i][pos++] * 12;
						this.buttonY[buttonIdx] = objects[i][pos++] * 12;
						this.buttonLinkId[buttonIdx] = objects[i][pos++];
						this.buttonActions[buttonIdx] = objects[i][pos++];
						++buttonIdx;
						break;
					case 9:
						this.plateX[plateIdx] = objects[i][pos++] * 12;
						this.plateY[plateIdx] = objects[i][pos++] * 12;
						this.plateWidth[plateIdx] = objects[i][pos++] * 12;
						this.plateHeight[plateIdx] = objects[i][pos++] * 12;
						this.plateLinkId[plateIdx] = objects[i][pos++];
						this.plateAction[plateIdx] = objects[i][pos++];
						++plateIdx;
						break;
					case 10:
						this.hazardCol[hazardIdx] = objects[i][pos++];
						this.hazardRow[hazardIdx] = objects[i][pos++];
						// The stored phase is taken in thirds of hazardPeriod. With a period of
						// 3000, a value of 2 gives 2000. The multiplication runs before the
						// division, so integer truncation happens only once.
						this.hazardTime[hazardIdx] = hazardPeriod * objects[i][pos++] / 3;
						++hazardIdx;
						break;
					case 11:
						this.chaserPathLen[chaserIdx] = objects[i][pos++];
						this.chaserPathX[chaserIdx] = new int[this.chaserPathLen[chaserIdx]];
						this.chaserPathY[chaserIdx] = new int[this.chaserPathLen[chaserIdx]];

						for (int point = 0; point < this.chaserPathLen[chaserIdx]; ++point) {
							this.chaserPathX[chaserIdx][point] = 12 * objects[i][pos++];
							this.chaserPathY[chaserIdx][point] = 12 * objects[i][pos++];
						}

						this.chaserX[chaserIdx] = this.chaserPathX[chaserIdx][0];
						this.chaserY[chaserIdx] = this.chaserPathY[chaserIdx][0];
						this.chaserFacing[chaserIdx] = 1;
						this.chaserRespawnTimer[chaserIdx] = 0;
						this.chaserPause[chaserIdx] = 0;
						this.chaserHealth[chaserIdx] = 1;
						this.chaserPathPos[chaserIdx] = 0;
						this.chaserSeen[chaserIdx] = false;
						++chaserIdx;
						break;
					case 12:
						this.bouncerPathLen[bouncerIdx] = objects[i][pos++];
						this.bouncerPathX[bouncerIdx] = new int[this.bouncerPathLen[bouncerIdx]];
						this.bouncerPathY[bouncerIdx] = new int[this.bouncerPathLen[bouncerIdx]];

						for (int point = 0; point < this.bouncerPathLen[bouncerIdx]; ++point) {
							this.bouncerPathX[bouncerIdx][point] = 12 * objects[i][pos++];
							this.bouncerPathY[bouncerIdx][point] = 12 * objects[i][pos++];
						}

						this.bouncerX[bouncerIdx] = this.bouncerPathX[bouncerIdx][0];
						this.bouncerY[bouncerIdx] = this.bouncerPathY[bouncerIdx][0];
						this.bouncerFacing[bouncerIdx] = 1;
						this.bouncerCooldown[bouncerIdx] = 0;
						this.bouncerPathPos[bouncerIdx] = 0;
						this.bouncerWindUp[bouncerIdx] = 0;
						this.bouncerHealth[bouncerIdx] = 2;
						this.bouncerBounds[bouncerIdx * 5 + 4] = 1;
						++bouncerIdx;
						break;
					case 13:
						this.walkerPathLen[walkerIdx] = objects[i][pos++];
						this.walkerPathX[walkerIdx] = new int[this.walkerPathLen[walkerIdx]];
						this.walkerPathY[walkerIdx] = new int[this.walkerPathLen[walkerIdx]];

						for (int point = 0; point < this.walkerPathLen[walkerIdx]; ++point) {
							this.walkerPathX[walkerIdx][point] = 12 * objects[i][pos++];
							this.walkerPathY[walkerIdx][point] = 12 * objects[i][pos++];
						}

						this.walkerBounds[walkerIdx * 5 + 4] = 1;
						this.walkerX[walkerIdx] = this.walkerPathX[walkerIdx][0];
						this.walkerY[walkerIdx] = this.walkerPathY[walkerIdx][0];
						this.walkerFacing[walkerIdx] = 1;
						this.walkerTimer[walkerIdx] = 0;
						this.walkerPathPos[walkerIdx] = 0;
						++walkerIdx;
						break;
					case 14:
						this.turretHealth[turretIdx] = 2;
						// The +6-7 moves the turret to one pixel left of the tile centre. Tile x 5
						// gives 59 and tile y 2 gives 26.
						this.turretX[turretIdx] = objects[i][pos++] * 12 + 6 - 7;
						this.turretY[turretIdx] = objects[i][pos++] * 12 + 2;
						// Each turret starts with the current cooldown setting, which is why the
						// type 0 record has to come first.
						this.turretCooldown[turretIdx] = this.turretCooldownReset;
						this.turretActive[turretIdx] = true;
						++turretIdx;
						break;
					case 15:
						this.flierPathLen[flierIdx] = objects[i][pos++];
						this.flierPathX[flierIdx] = new int[this.flierPathLen[flierIdx]];
						this.flierPathY[flierIdx] = new int[this.flierPathLen[flierIdx]];

						for (int point = 0; point < this.flierPathLen[flierIdx]; ++point) {
							this.flierPathX[flierIdx][point] = 12 * objects[i][pos++];
							this.flierPathY[flierIdx][point] = 12 * objects[i][pos++];
						}

						this.flierPos[flierIdx << 1] = this.flierPathX[flierIdx][0];
						this.flierPos[(flierIdx << 1) + 1] = this.flierPathY[flierIdx][0];
						this.flierLinkId[flierIdx] = objects[i][pos++];
						this.flierPathPos[flierIdx] = -1;
						this.flierRepeatDelay[flierIdx] = objects[i][pos++] * 1000;
						this.flierWait[flierIdx] = 0;
						++flierIdx;
						break;
					case 16:
						// The launcher is placed at the tile's horizontal centre and 14 pixels below
						// its top. Tile (5, 2) becomes (66, 38).
						this.launcherX[launcherIdx] = objects[i][pos++] * 12 + 6;
						this.launcherY[launcherIdx] = objects[i][pos++] * 12 + 14;
						this.launcherHealth[launcherIdx] = objects[i][pos++];
						this.launcherMaxHealth[launcherIdx] = this.launcherHealth[launcherIdx];
						// Every launcher starts with the same fixed timer of 1700, and launcherMaxHealth starts
						// as a copy of launcherHealth.
						this.launcherTimer[launcherIdx] = 1700;
						++launcherIdx;
						break;
					default:
						break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public boolean isRunning() {
        return this.running;
    }

    public boolean isFinished() {
        return this.screenFinished;
    }

    public void saveToStore(String filename) {
        try {
            RecordStore store = RecordStore.openRecordStore(filename, true);
            byte[] bytes = serializeState();
            store.setRecord(1, bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private byte[] serializeState() {
        try {
            byte[] buffer;
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(baos);
                out.writeInt(this.progress);
                out.writeInt(this.bestScore);
                out.writeInt(this.bestRank);
                buffer = baos.toByteArray();
            } finally {
                if (baos != null) {
                    baos.close();
                }
            }
            return buffer;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public void loadFromStore(String filename) {
        byte[] buffer = null;
        RecordStore store = null;
        DataInputStream in = null;
        boolean storeRecreated = false;
        try {
            try {
                store = RecordStore.openRecordStore(filename, true);
            } catch (Exception e) {
                RecordStore.deleteRecordStore(filename);
                store = RecordStore.openRecordStore(filename, true);
                storeRecreated = true;
            }
            if (store.getNumRecords() != 0) {
                buffer = store.getRecord(1);
                try {
                    try {
                        in = new DataInputStream(new ByteArrayInputStream(buffer));
                        this.progress = in.readInt();
                        this.bestScore = in.readInt();
                        this.bestRank = in.readInt();
                        if (this.progress < 0 || this.bestRank < 0) {
                            in.close();
                            in = null;
                            store.closeRecordStore();
                            RecordStore.deleteRecordStore(filename);
                            store = RecordStore.openRecordStore(filename, true);
                            storeRecreated = true;
                        } else {
                            in.close();
                            in = null;
                        }
                    } catch (Exception e2) {
                        // unreadable record: start over with a fresh store
                        store.closeRecordStore();
                        RecordStore.deleteRecordStore(filename);
                        store = RecordStore.openRecordStore(filename, true);
                        storeRecreated = true;
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    in = null;
                }
            }
            // A fresh or reset store gets default values written as record 1, and saveLoaded stays
            // false. It is true only when a valid saved record was found.
            if (store.getNumRecords() == 0 || storeRecreated) {
                this.saveLoaded = false;
                this.bestRank = 1;
                this.progress = 0;
                this.bestScore = 0;
                byte[] bytes = serializeState();
                store.addRecord(bytes, 0, bytes.length);
            } else {
                this.saveLoaded = true;
            }
            store.closeRecordStore();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public void clearMenu() {
        if (this.menuList != null) {
            while (this.menuList.size() > 0) {
                this.menuList.delete(0);
            }
        }
        this.menuList = null;
    }

    public void buildMenu() {
        this.menuList = new List(GameMIDlet.getText(29), List.IMPLICIT);
        try {
            if (this.bestRank > 0) {
                this.menuList.append(GameMIDlet.getText(20), null);
            }
            if (this.bestRank > 1) {
                this.menuList.append(GameMIDlet.getText(21), null);
            }
            if (this.bestRank > 2) {
                this.menuList.append(GameMIDlet.getText(22), null);
            }
            if (this.bestRank > 3) {
                this.menuList.append(GameMIDlet.getText(23), null);
            }
            if (this.bestRank > 4) {
                this.menuList.append(GameMIDlet.getText(24), null);
            }
            if (this.bestRank > 5) {
                this.menuList.append(GameMIDlet.getText(25), null);
            }
            this.menuList.addCommand(this.backCommand);
        } catch (Exception e) {
        }
    }

    public void show() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void showMenu() {
        Display.getDisplay(midlet).setCurrent(this.menuList);
        this.menuList.setCommandListener(this);
    }

    @Override
    public synchronized void commandAction(Command c, Displayable s) {
        if (this.currentState == 3) {
            List l = (List) Display.getDisplay(midlet).getCurrent();
            if (c == this.backCommand) {
                this.screenFinished = true;
                this.running = false;
            } else {
                startWorld(l.getSelectedIndex() + 1);
            }
        }
        super.commandAction(c, s);
    }

    public void releaseBuffers() {
        this.bufferGraphics = null;
        this.bufferImages = null;
    }

    public void createBuffers() {
        resetScroll();
        // buffer of 12 x 12 tiles, 12 pixels each
        int w = 144;
        int h = 144;
        if (this.bufferImages == null || this.bufferImages[0].getWidth() != w || this.bufferImages[0].getHeight() != h) {
            this.bufferImages = new Image[1];
            this.bufferImages[0] = Image.createImage(w, h);
            this.bufferGraphics = this.bufferImages[0].getGraphics();
        }
    }

    /**
     * -1 is the "nothing cached" marker. drawMap treats it as a reason for a full redraw when
     * clampX is set, and any jump of more than one tile does the same.
     */
    public void resetScroll() {
        this.bufferColumn = -1;
        this.bufferRow = -1;
    }

    // Tile codes 101..106 come from the animated tile strip, 100 from playerImage,
    // all others from the background tiles.
    public void drawTile(int tx, int ty, byte tile, boolean animated) {
        if (tx >= this.bufferColumn && tx < this.bufferColumn + 12 && ty >= this.bufferRow && ty < this.bufferRow + 12) {
            Graphics g = this.bufferGraphics;
            if (animated) {
                int tileDestX = (tx % 12) * 12;
                int tileDestY = (ty % 12) * 12;
                g.setClip(tileDestX, tileDestY, 12, 12);
                // With animated set, the tile is always taken from the animated strip, whatever tile is.
                // The (byte) cast keeps the index in the signed byte range.
                int offset = (byte) (tile - 101) * 12;
                int srcX = offset % this.animTilesImage.getWidth();
                int srcRow = offset / this.animTilesImage.getWidth();
                g.drawImage(this.animTilesImage, tileDestX - srcX, tileDestY - (srcRow * 12), Graphics.TOP | Graphics.LEFT);
            } else if (tile == 100) {
                int tileDestX2 = (tx % 12) * 12;
                int tileDestY2 = (ty % 12) * 12;
                g.setClip(tileDestX2, tileDestY2, 12, 12);
                // Shifting by 204 puts the playerImage cell that starts at x = 204 into the
                // clip.
                g.drawImage(this.playerImage, tileDestX2 - 192 - 12, tileDestY2, Graphics.TOP | Graphics.LEFT);
            } else {
                int tileDestX3 = (tx % 12) * 12;
                int tileDestY3 = (ty % 12) * 12;
                g.setClip(tileDestX3, tileDestY3, 12, 12);
                int offset2 = tile * 12;
                int srcX = offset2 % this.tileImage.getWidth();
                int srcRow = offset2 / this.tileImage.getWidth();
                g.drawImage(this.tileImage, tileDestX3 - srcX, tileDestY3 - (srcRow * 12), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Draws the map through a wrapping tile buffer; only the newly exposed row or column
    // is redrawn when the view moves by a single tile.
    public void drawMap(Graphics g, int x, int y, int width, int height, int worldOffsetX, int worldOffsetY) {
        // With clampX the view is clamped inside the map horizontally. Otherwise a negative
        // offset wraps around the map width. For mapWidth 20 (240 px), -30 becomes -30 % 240 + 240
        // = 210.
        if (this.clampX) {
            if (worldOffsetX < 0) {
                worldOffsetX = 0;
            } else if (worldOffsetX >= (this.mapWidth * 12) - width) {
                worldOffsetX = (this.mapWidth * 12) - width;
            }
        } else if (worldOffsetX < 0) {
            worldOffsetX = (worldOffsetX % (this.mapWidth * 12)) + (this.mapWidth * 12);
        }
        // Same rule vertically, controlled by clampY.
        if (this.clampY) {
            if (worldOffsetY < 0) {
                worldOffsetY = 0;
            } else if (worldOffsetY >= (this.mapHeight * 12) - height) {
                worldOffsetY = (this.mapHeight * 12) - height;
            }
        } else if (worldOffsetY < 0) {
            worldOffsetY = (worldOffsetY % (this.mapHeight * 12)) + (this.mapHeight * 12);
        }
        int tileX = worldOffsetX / 12;
        int tileY = worldOffsetY / 12;
        int offsetX = worldOffsetX % 12;
        int offsetY = worldOffsetY % 12;
        int deltaX = tileX - this.bufferColumn;
        int deltaY = tileY - this.bufferRow;
        if (this.bufferColumn == -1 && this.clampX || deltaX > 1 || deltaX < -1 || deltaY > 1 || deltaY < -1) {
            // redraw the whole buffer in four blocks around its wrap point
            Graphics g2 = this.bufferGraphics;
            int alignedX = worldOffsetX - offsetX;
            int alignedY = worldOffsetY - offsetY;
            int bufferX = alignedX % this.bufferImages[0].getWidth();
            int bufferY = alignedY % this.bufferImages[0].getHeight();
            int wrapX = tileX % 12;
            int wrapY = tileY % 12;
            int firstCols = 12 - wrapX;
            int firstRows = 12 - wrapY;
            drawTileBlock(g2, bufferX, bufferY, tileX, tileY, firstCols, firstRows);
            drawTileBlock(g2, bufferX, bufferY - wrapY * 12, tileX, tileY + firstRows, firstCols, wrapY);
            drawTileBlock(g2, bufferX - wrapX * 12, bufferY, tileX + firstCols, tileY, wrapX, firstRows);
            drawTileBlock(g2, bufferX - wrapX * 12, bufferY - wrapY * 12, tileX + firstCols, tileY + firstRows, wrapX, wrapY);
        } else if (deltaX != 0 || deltaY != 0) {
            int startX = -1;
            int startY = -1;
            Graphics g2 = this.bufferGraphics;
            if (tileX < this.bufferColumn) {
                startX = 0;
            } else if (tileX > this.bufferColumn) {
                startX = 11;
            }
            if (tileY < this.bufferRow) {
                startY = 0;
            } else if (tileY > this.bufferRow) {
                startY = 11;
            }
            if (startX != -1) {
                int tileX2 = (tileX + startX) % this.mapWidth;
                int destX = ((worldOffsetX - offsetX) + (startX * 12)) % this.bufferImages[0].getWidth();
                int destY = (worldOffsetY - offsetY) % this.bufferImages[0].getHeight();
                int rows = 12;
                if (tileY + rows > this.mapHeight) {
                    rows = this.mapHeight - tileY;
                }
                int bufferYOffset = destY;
                int mapIndex = tileX2 + (tileY * this.mapWidth);
                for (int i = 0; i < 12; i++) {
                    if (!this.clampY) {
                        mapIndex %= this.levelBytes.length;
                    }
                    byte b = this.levelBytes[mapIndex];
                    g2.setClip(destX, bufferYOffset, 12, 12);
                    if (b < 101 || b >= 107) {
                        if (b == 100) {
                            g2.drawImage(this.playerImage, destX - 192 - 12, bufferYOffset, Graphics.TOP | Graphics.LEFT);
                        } else {
                            int offset = b * 12;
                            int srcX = offset % this.tileImage.getWidth();
                            int srcRow = offset / this.tileImage.getWidth();
                            g2.drawImage(this.tileImage, destX - srcX, bufferYOffset - (srcRow * 12), Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        int offset2 = (b - 101) * 12;
                        int srcX = offset2 % this.animTilesImage.getWidth();
                        int srcRow = offset2 / this.animTilesImage.getWidth();
                        g2.drawImage(this.animTilesImage, destX - srcX, bufferYOffset - (srcRow * 12), Graphics.TOP | Graphics.LEFT);
                    }
                    mapIndex += this.mapWidth;
                    bufferYOffset += 12;
                    if (bufferYOffset >= this.bufferImages[0].getHeight()) {
                        bufferYOffset = 0;
                    }
                    if (i == rows - 1) {
                        mapIndex %= this.mapWidth;
                    }
                }
            }
            if (startY != -1) {
                int tileY2 = (tileY + startY) % this.mapHeight;
                int destX2 = (worldOffsetX - offsetX) % this.bufferImages[0].getWidth();
                int destY2 = ((worldOffsetY - offsetY) + (startY * 12)) % this.bufferImages[0].getHeight();
                int cols = 12;
                if (tileX + cols > this.mapWidth) {
                    cols = this.mapWidth - tileX;
                }
                int bufferXOffset = destX2;
                int mapIndex2 = tileX + (tileY2 * this.mapWidth);
                for (int i6 = 0; i6 < 12; i6++) {
                    if (!this.clampX) {
                        mapIndex2 %= this.levelBytes.length;
                    }
                    int b2 = this.levelBytes[mapIndex2];
                    if (b2 < 101 || b2 >= 107) {
                        if (b2 == 100) {
                            g2.setClip(bufferXOffset, destY2, 12, 12);
                            g2.drawImage(this.playerImage, bufferXOffset - 192 - 12, destY2, Graphics.TOP | Graphics.LEFT);
                        } else {
                            int offset3 = b2 * 12;
                            g2.setClip(bufferXOffset, destY2, 12, 12);
                            int srcX = offset3 % this.tileImage.getWidth();
                            int srcRow = offset3 / this.tileImage.getWidth();
                            g2.drawImage(this.tileImage, bufferXOffset - srcX, destY2 - (srcRow * 12), Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        int offset4 = (b2 - 101) * 12;
                        g2.setClip(bufferXOffset, destY2, 12, 12);
                        int srcX = offset4 % this.animTilesImage.getWidth();
                        int srcRow = offset4 / this.animTilesImage.getWidth();
                        g2.drawImage(this.animTilesImage, bufferXOffset - srcX, destY2 - (srcRow * 12), Graphics.TOP | Graphics.LEFT);
                    }
                    mapIndex2++;
                    bufferXOffset += 12;
                    if (bufferXOffset >= this.bufferImages[0].getWidth()) {
                        bufferXOffset = 0;
                    }
                    if (i6 == cols - 1) {
                        mapIndex2 -= this.mapWidth;
                    }
                }
            }
        }
        this.bufferColumn = tileX;
        this.bufferRow = tileY;
        int bufferOffsetX = (worldOffsetX - offsetX) % this.bufferImages[0].getWidth();
        int bufferOffsetY = (worldOffsetY - offsetY) % this.bufferImages[0].getHeight();
        g.drawImage(this.bufferImages[0], (x - offsetX) - bufferOffsetX, (y - offsetY) - bufferOffsetY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.bufferImages[0], (x - offsetX) - bufferOffsetX, ((y - offsetY) - bufferOffsetY) + this.bufferImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.bufferImages[0], ((x - offsetX) - bufferOffsetX) + this.bufferImages[0].getWidth(), (y - offsetY) - bufferOffsetY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.bufferImages[0], ((x - offsetX) - bufferOffsetX) + this.bufferImages[0].getWidth(), ((y - offsetY) - bufferOffsetY) + this.bufferImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    private void drawTileBlock(Graphics g, int destX, int destY, int mapX, int mapY, int xTiles, int yTiles) {
        if (mapX + xTiles > this.mapWidth) {
            xTiles--;
        }
        if (mapY + yTiles > this.mapHeight) {
            yTiles--;
        }
        int bufferY = destY;
        int mapIndex = mapX + (mapY * this.mapWidth);
        for (int i = 0; i < yTiles; i++) {
            int x = destX;
            int cellIndex = mapIndex;
            for (int j = 0; j < xTiles; j++) {
                byte b = this.levelBytes[cellIndex];
                // Codes 101 to 106 come from the animated strip, 100 from playerImage, and
                // every other code from tileImage.
                if (b < 101 || b >= 107) {
                    if (b == 100) {
                        g.setClip(x, bufferY, 12, 12);
                        g.drawImage(this.playerImage, x - 192 - 12, bufferY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        int offset = b * 12;
                        g.setClip(x, bufferY, 12, 12);
                        int srcX = offset % this.tileImage.getWidth();
                        int srcRow = offset / this.tileImage.getWidth();
                        g.drawImage(this.tileImage, x - srcX, bufferY - (srcRow * 12), Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    int offset2 = (b - 101) * 12;
                    g.setClip(x, bufferY, 12, 12);
                    int srcX = offset2 % this.animTilesImage.getWidth();
                    int srcRow = offset2 / this.animTilesImage.getWidth();
                    g.drawImage(this.animTilesImage, x - srcX, bufferY - (srcRow * 12), Graphics.TOP | Graphics.LEFT);
                }
                x += 12;
                cellIndex++;
            }
            bufferY += 12;
            mapIndex += this.mapWidth;
        }
    }

    @Override
    public void hideNotify() {
        if (this.currentState == 2 && !isForeground()) {
            stopGame();
            suspendGame();
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
