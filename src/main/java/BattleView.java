import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class BattleView extends BaseScreen {
    private boolean continueAvailable = false;
    private boolean saveLoaded = false;
    private int progress = 0;
    private int bestDistance = 1;
    private List menuList = null;
    private Command backCommand;
    private int startDelay;
    private int bestScore;
    private int currentState;
    private int gameState;
    private int stateTimer;
    private boolean finished = false;
    private int livesLeft;
    private int elapsedTime;
    public Image backgroundImage = null;
    public Image cursorImage = null;
    public Image bgImage = null;
    public Image animTilesImage = null;
    public Image arrowImage = null;
    public Image exitImage = null;
    public Image healthSprite = null;
    public Image borderImage = null;
    public Image imgPlayer = null;
    public Image iconImage = null;
    public Image backgroundSprite = null;
    public int mapWidth;
    public int mapHeight;
    public int viewWidth;
    public int viewHeight;
    public int scrollX;
    public int scrollY;
    public int cellSize2;
    public int cameraX2;
    public int cameraY;
    public int cameraTargetX;
    public int cameraTargetY;
    public int playerWidth;
    public int playerHeight;
    public int playerSpeedX;
    public int jumpCounter;
    public int fallCounter;
    public int playerFrame;
    public int ducking;
    public int carState;
    public int hitCounter;
    public int cellSize;
    public boolean onGround;
    public int facing;
    public int animFrame;
    public int animTimer;
    public int labelA;
    public int checkpoint;
    public int bonusTimer3;
    public int fuelLevel;
    public int bonusTimer2;
    public int difficulty;
    public int score;
    public int highScore;
    public int shownScore;
    public boolean jumping;
    public boolean falling;
    public int jumpHeight;
    public int cooldown;
    public int cooldown3;
    public int flashTimer;
    public int hurtTimer;
    public boolean firstRun;
    private int shakeTimer = 0;
    private int[] playerX;
    private int[] playerY;
    private int[] moving;
    private int[] queueD;
    private int[] queueE;
    private int[] hitX = new int[5];
    private int[] fireTimers = new int[5];
    private int[] hitType = new int[5];
    private int[] hitTimer = new int[5];
    private int queueHead = 0;
    private int hitCol;
    private int hitRow;
    private int cooldown2;
    private int cameraX3;
    private int cameraY2;
    private int lastTileX;
    private int lastTileY;
    private int cachedWidth;
    private boolean hasExtraLife;
    private Font font;
    private int[] messageTimes = new int[100];
    private int messageCount;
    private int messageX;
    private int messageY;
    private int messageColor;
    private int messageHead = 0;
    private String[] messages = new String[100];
    private int textOffset;
    private int textLine;
    private int scrollDelta;
    private boolean paintFlag = false;
    private Font currentFont;
    private int[] sineTable;
    private int frameTimer = 0;
    private int ticksCount = 0;
    private int idleTicks = 0;
    private boolean[] curvedFlags;
    private boolean[] flagsB;
    private boolean blinking;
    private int frameTicks;
    private GameHost host;
    private boolean finished3 = false;
    private int soundTimer = 0;
    private boolean soundFlag = false;
    private boolean confirmed;
    public int collectedKeys = 0;
    public int gameMode;
    public int levelTime = 0;
    public int bonusTimer;
    public int timeLeft;
    public int timeBonus;
    public int[] itemX;
    public int[] itemY;
    public int[] itemType;
    public int[] itemFrame;
    public int[] itemTimer;
    public int[] itemState;
    public int itemCount;
    public int pointCount;
    public int[] pointX;
    public int[] pointY;
    public int spikeCount;
    public int[] spikeX;
    public int[] spikeY;
    public int[] spikeW;
    public int[] spikeH;
    public int[] spikeType;
    public int switchCount;
    public int[] switchX;
    public int[] switchY;
    public int[] switchTarget;
    public int[] switchTimer;
    public int[] switchFrame;
    public boolean[] switchOn;
    public boolean[] switchHit;
    public boolean[] switchLocked;
    public int[] switchDoor;
    public int[][] switchLinkX;
    public int[][] switchLinkY;
    public int[] switchLinkCount;
    public int[] switchDelay;
    public int[] switchSound;
    public int doorCount;
    public int[] cellX;
    public int[] carLanes;
    public int[] doorWidth;
    public boolean[] blockVisible;
    public int[] cellHeight;
    public boolean[] blockBroken;
    public boolean[] platformSolid;
    public boolean[] platformHit;
    public int[] blockTimer;
    public int liftCount;
    public int[] liftX;
    public int[] liftY;
    public int[] liftMinY;
    public int[] liftMaxY;
    public int[] liftSpeed;
    public int[] liftDir;
    public int fanCount;
    public int[] fanX;
    public int[] fanY;
    public int[] fanPower;
    public int[] fanFrame;
    public int ballCount;
    public boolean[] ballActive;
    public int[] ballX;
    public int[] ballY;
    public int[] ballSpeedX;
    public int[] ballSpeedY;
    public int bombCount;
    public int[] bombX;
    public int[] bombY;
    public int[] bombTimer;
    public int[] bombState;
    public int[] bombFrame;
    public int actorCount;
    public int[] actorBounds;
    public int[] actorX;
    public int[] actorY;
    public int[] actorStep;
    public int[] actorDir;
    public int[] rectCount;
    public int[][] pathPoints;
    public int[][] rectTop;
    public int[] actorFrame;
    public int rectCount2;
    public int[] rectX;
    public int[] rectY;
    public int[] rectW;
    public int[] rectH;
    public int[] rectDir;
    public int[] rectSpeed;
    public int[] rectMin;
    public int[] rectMax;
    public int[] rectTimer;
    public int[] rectFrame;
    public int chainCount;
    public int[] boxBounds;
    public int[] turretX;
    public int[] turretDir;
    public int[] turretY;
    public int[] boxCount;
    public int[][] boxLeft;
    public int[][] boxTop;
    public int[] turretStep;
    public int[] turretTimer;
    public int[] turretFrame;
    public int[] turretSpeed;
    public boolean[] turretAlive;
    public int flierCount;
    public int[] flierPos;
    public int[] flierStep;
    public int[] flierPathLen;
    public int[][] flierPathX;
    public int[][] flierPathY;
    public int[] flierDir;
    public int[] flierTimer;
    public int[] flierFrame;
    public int barCount;
    public int[] barBounds;
    public int[] barX;
    public int[] barDir;
    public int[] barY;
    public int[] barSegments;
    public int[][] barSegX;
    public int[][] barSegY;
    public int[] barStep;
    public int[] barTimer;
    public int[] barFrame;
    public int[] barSpeed;
    public int animatedCount;
    public int[] coinCol;
    public int[] coinRow;
    public int[] coinFrame;
    public int exitX;
    public int exitY;
    public int exitWidth;
    public int exitHeight;
    public int keyCount;
    public int keysNeeded;
    public int exitFrame;
    public int exitTimer;
    public int[] keyX;
    public int[] keyY;
    public int[] keyState;
    public int keysCollected = 0;
    private Image[] bufferImages;
    private int bgFrame;
    private int cameraOffset;
    private Graphics bufferGraphics;
    private byte[] levelBytes;
    private int loadStep = 0;
    private boolean loaded = false;
    private int[] tileCosts = {3, 3, 3, 2, 2, 2, 3, 3, 3, 3, 1, 1, 3, 1, 3, 3, 1, 1, 3, 3, 1, 1, 1, 1, 3, 3, 3, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3};
    private boolean soundOn = true;
    private boolean vibrationOn = true;

    public void enter(Object o) {
        super.enter(o);
        host = (GameHost) o;
        currentState = 0;
        curvedFlags = new boolean[9];
        flagsB = new boolean[9];
        // The back command is built from string table entry 5. Button priority 2 orders it after
        // commands with priority 1.
        backCommand = new Command(strings.getString(5), Command.BACK, 2);
        int shift = 15;
        // fixed-point sine table, one entry per degree
        sineTable = new int[360];
        int sinValue = 0;
        int cosValue = 32768;
        // Sine and cosine start at 0 and 32768, which is 1.0 with a 15-bit fraction. Step is one
        // degree in that scale: 2*32768*3.1415/360 works out to 571.
        int step = 2 * 32768 * 31415 / 360 / 10000;

        // This is an incremental rotation, so cosine is updated first and sine then uses the new
        // cosine. Reordering the two updates makes the amplitude drift over 360 steps.
        for (int deg = 0; deg < 360; deg++) {
            // "shift - 8" is 7, because '-' binds tighter than '>>'. Entries therefore hold 8-bit
            // fractions, about -256..256.
            sineTable[deg] = sinValue >> shift - 8;
            cosValue -= sinValue * step >> shift;
            sinValue += cosValue * step >> shift;
        }

        playerX = new int[8];
        playerY = new int[8];
        moving = new int[8];
        queueD = new int[8];
        queueE = new int[8];

        // A missing or unreadable save is ignored. The flags then keep their defaults, so
        // saveLoaded stays false.
        try {
            loadFromStore("save");
        } catch (Exception e) {
        }

        // Continue is offered only for saved progress strictly between 0 and 16.
        if (saveLoaded && progress > 0 && progress < 16) {
            confirmed = true;
            continueAvailable = true;
        } else {
            confirmed = false;
            continueAvailable = false;
        }

        // Only graphic 6 loads at entry. Case 6 in loadImage has no object-count condition.
        loadImage(6);
    }
    
    public int cosine(int angle) {
        // The +720 keeps the index non-negative for angles down to -720. Java's % keeps the sign
        // of the dividend, so lower angles would index out of range.
        int index = (angle + 720) % 360;
        return sineTable[index];
    }

    public int sine(int angle) {
        // The 90-degree shift means this returns the table value 90 degrees earlier. For example,
        // angle 90 reads entry 0.
        int index = (angle + 720 - 90) % 360;
        return sineTable[index];
    }

    public void pressKey(int index) {
        // curvedFlags tracks held keys and is cleared on release. flagsB records that a press
        // happened and is not cleared here.
        curvedFlags[index] = true;
        flagsB[index] = true;
    }

    /**
     * Keys 2, 8, 4, 6 and 5 also map to game actions. Keys 1, 3, 7 and 9 map only by key code.
     * Slot indexes are 0 up, 1 right, 2 down, 3 left, 4 fire, and 5..8 the diagonals.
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
            // Fire also advances scrollDelta, the same as down.
            scrollDelta++;
            pressKey(4);
        }
    }

    public synchronized void keyReleased(int keyCode, int gameAction) {
        if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            curvedFlags[2] = false;
        }
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            curvedFlags[0] = false;
        }
        if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
            curvedFlags[3] = false;
        }
        if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
            curvedFlags[1] = false;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            curvedFlags[6] = false;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            curvedFlags[5] = false;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            curvedFlags[8] = false;
        }
        if (keyCode == Canvas.KEY_NUM9) {
            curvedFlags[7] = false;
        }
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            curvedFlags[4] = false;
        }
    }

    /**
     * The resets run only on an actual change of carState. Setting the same state again is a
     * no-op.
     */
    public void setState(int state) {
        if (state != carState) {
            carState = state;
            if (carState == 3 || carState == 7 || carState == 4) {
                cooldown3 = 0;
                falling = false;
                cooldown = 0;
            }
            if (carState == 5) {
                // Entering state 5 drops every held and pressed input except fire in slot 4. The
                // loop stops at 8, so slot 8 is left unchanged.
                for (int slot = 0; slot < 8; slot++) {
                    if (slot != 4) {
                        flagsB[slot] = false;
                        curvedFlags[slot] = false;
                    }
                }
                return;
            }
        }
    }

    /**
     * State 2 releases every image except arrowImage, plus the buffers. State 3 shows the screen
     * and rebuilds the menu.
     */
    public void changeState(int state) {
        switch (state) {
            case 2:
                backgroundImage = null;
                backgroundSprite = null;
                cursorImage = null;
                animTilesImage = null;
                exitImage = null;
                healthSprite = null;
                borderImage = null;
                imgPlayer = null;
                iconImage = null;
                bgImage = null;
                releaseBuffers();
                break;
            case 3:
                show();
                buildMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Buffers are released before parsing and recreated after it. Fields that load sets can size
     * the new buffers.
     */
    private void loadLevel(int level) {
        releaseBuffers();

        // all levels are stored in one file
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/level0.bin"));

        load(dis, level);

        createBuffers();
    }

    public void loadImage(int id) {
        // Graphics are stored back to back in one file, and this array gives their byte lengths.
        // An image's offset is the sum of all earlier lengths, for example id 2 starts at 347 +
        // 615 = 962.
        final int[] sizes = {347, 615, 386, 668, 796, 338, 199, 797, 1281, 663, 2803};
        final int size = sizes[id];

        // find offset
        int offset = 0;
        for (int i = 0; i < id; i++) {
            offset += sizes[i];
        }

        byte[] temp = new byte[size];

        try {
            DataInputStream is = new DataInputStream(strings.getClass().getResourceAsStream("/graphics.dat"));
            // skip and read may return fewer bytes than requested, and their results are not
            // checked here. Any exception ends the load silently and leaves the image null.
            is.skip(offset);
            is.read(temp);
            is.close();
            
            switch (id) {
                case 0:
                    // Level-specific images decode only when the current level has objects that
                    // use them. An image already loaded is never replaced.
                    if (imgPlayer == null && actorCount > 0) {
                        this.imgPlayer = Image.createImage(temp, 0, size);
                    }
                    break;
                case 1:
                    if (animTilesImage == null && animatedCount > 0) {
                        animTilesImage = Image.createImage(temp, 0, size);
                    }
                    break;
                case 2:
                    if (exitImage == null && ballCount > 0) {
                        this.exitImage = Image.createImage(temp, 0, size);
                    }
                    break;
                case 3:
                    if (iconImage == null && (chainCount > 0 || barCount > 0)) {
                        this.iconImage = Image.createImage(temp, 0, size);
                    }
                    break;
                case 4:
                    if (healthSprite == null && bombCount > 0) {
                        this.healthSprite = Image.createImage(temp, 0, size);
                    }
                    break;
                case 5:
                    if (borderImage == null && rectCount2 > 0) {
                        this.borderImage = Image.createImage(temp, 0, size);
                    }
                    break;
                case 6:
                    if (arrowImage == null) {
                        this.arrowImage = Image.createImage(temp, 0, size);
                    }
                    break;
                case 7:
                    if (backgroundSprite == null) {
                        this.backgroundSprite = Image.createImage(temp, 0, size);
                    }
                    break;
                case 8:
                    if (cursorImage == null) {
                        this.cursorImage = Image.createImage(temp, 0, size);
                    }
                    break;
                case 9:
                    if (bgImage == null) {
                        this.bgImage = Image.createImage(temp, 0, size);
                    }
                    break;
                case 10:
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage(temp, 0, size);
                    }
                    break;
            }
        } catch (Exception e) {
            return;
        }
    }

    public void startGame(int state) {
        int previousState = currentState;
        currentState = 1;
        finished = false;
        paintFlag = false;
        stateTimer = 0;
        gameState = state;
        // The previous state's cleanup runs after the new state is set. State 0 marks the first
        // start and has nothing to release.
        if (previousState != 0) {
            changeState(previousState);
        }
    }

    public void startLevelTimer(int level) {
        cellSize2 = 0;
        cameraX2 = 0;
        loadLevel(level);
    }

    /**
     * Player and camera state comes from spawn point 0, so pointX and pointY must hold at least
     * one entry. The << 7 converts the spawn to 7-bit fixed point, and the Y offset is +12 - 18 =
     * -6.
     */
    public void resetLevel() {
        facing = 1;
        hitCounter = 0;
        cellSize = 0;
        flashTimer = 0;
        paintFlag = false;
        for (int index = 0; index < 5; index++) {
            hitType[index] = -1;
        }
        falling = false;
        cooldown = 0;
        cooldown3 = 0;
        fuelLevel = 30000;
        setTargetX(pointX[0] << 7);
        setTargetY((pointY[0] + 12 - 18) << 7);
        updateCamera();
        jumpCounter = 0;
        ducking = 0;
        fallCounter = 0;
        hitCol = -1;
        hitRow = -1;
        bonusTimer2 = 0;
        lastTileX = -1;
        lastTileY = -1;
        checkpoint = 0;
        bonusTimer3 = 0;
        // At least 3 is guaranteed on each reset, and a larger value is kept.
        if (labelA < 3) {
            labelA = 3;
        }
        setState(1);
    }

    /**
     * Menu 2 commands 1, 2 and 3 are successive loading steps and must run in order. Step 2 needs
     * iconImage for computeBoxes. Step 3 needs backgroundSprite for adjustLabels.
     */
    public void handleAction(int menu, int command) {
        if (menu == 3) {
            switch (command) {
                case 1:
                case 2:
                    break;
                case 3:
                    clearMenu();
                    break;
            }
            return;
        }
        if (menu == 2) {
            switch (command) {
                case 1:
                    firstRun = gameMode == 0;
                    loadImage(10);
                    collectedKeys = gameMode;
                    bonusTimer = 0;
                    // collectedKeys is set to gameMode just before this call, so the level index
                    // comes from gameMode.
                    startLevelTimer(collectedKeys);
                    elapsedTime = 0;
                    livesLeft = 0;
                    startDelay = 0;
                    loadImage(4);
                    loadImage(8);
                    loadImage(9);
                    return;
                case 2:
                    loadImage(3);
                    loadImage(1);
                    loadImage(0);
                    computeBounds();
                    // computeBoxes reads iconImage height. That image is loaded only when
                    // chainCount or barCount is positive, which is also the only case where its
                    // loops run.
                    cooldown2 = -1;
                    computeBoxes();
                    buildBorders();
                    return;
                case 3:
                    loadImage(7);
                    loadImage(5);
                    loadImage(2);
                    adjustLabels();
                    resetLevel();
                    updateHits();
                    buildBorders();
                    clearAnimStates();
                    return;
            }

        }
    }

    /**
     * Each animated coin covers a 2x2 tile block. Tile 27 goes in the row above coinRow, and tiles
     * 101 and 102 go in coinRow itself.
     */
    public void buildBorders() {
        for (int index = 0; index < animatedCount; index++) {
            int x = coinCol[index];
            int y = coinRow[index] - 1;
            setTile(x, y, 27, false);
            setTile(x + 1, y, 27, false);
            setTile(x, y + 1, 101, true);
            setTile(x + 1, y + 1, 102, true);
        }
    }

    /**
     * Bounds are kept in strides of 5 per actor as x, y, width, height. The path extent is padded
     * by 11 wide and 10 high, so a single point gives an 11x10 box. An actor with no points gets
     * the 10000/-10000 sentinels.
     */
    public void computeBounds() {
        for (int index = 0; index < actorCount; index++) {
            int minX = 10000;
            int minY = 10000;
            int maxX = -10000;
            int maxY = -10000;
            for (int pt = 0; pt < rectCount[index]; pt++) {
                int px = pathPoints[index][pt];
                int py = rectTop[index][pt];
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
            actorBounds[index * 5 + 0] = minX;
            actorBounds[index * 5 + 1] = minY;
            actorBounds[index * 5 + 2] = maxX - minX;
            actorBounds[index * 5 + 3] = maxY - minY;
        }
    }
    
    public void updateHits() {
        for (int index = 0; index < doorCount; index++) {
            platformHit[index] = false;
            for (int dx = 0; dx < doorWidth[index]; dx++) {
                for (int dy = 0; dy < cellHeight[index]; dy++) {
                    // isSolidTile takes pixel coordinates here, cell times 12. platformHit is set
                    // when any cell of the block is already solid.
                    if (isSolidTile((cellX[index] + dx) * 12,
                            (carLanes[index] + dy) * 12)) {
                        platformHit[index] = true;
                    }
                }
            }
            updateObjectTile(index);
        }
    }

    public synchronized void updateObjectTile(int index) {
        int tileType;
        // The priority order is solid, then hit, then empty. That choice decides the tile written
        // over every cell of the block.
        if (platformSolid[index]) {
            tileType = 100;
        } else if (platformHit[index]) {
            tileType = 17;
        } else {
            tileType = 38;
        }
        for (int dx = 0; dx < doorWidth[index]; dx++) {
            for (int dy = 0; dy < cellHeight[index]; dy++) {
                setTile(cellX[index] + dx, carLanes[index] + dy, tileType, false);
            }
        }
    }

    public void adjustLabels() {
        for (int index = 0; index < flierCount; index++) {
            for (int pt = 0; pt < flierPathLen[index]; pt++) {
                // The net Y shift is -h + 16 + h/2 with integer division. For a height of 20 that
                // is -20 + 16 + 10 = +6. Each call shifts again, so this must run once per load.
                flierPathY[index][pt] -= backgroundSprite.getHeight();
                flierPathY[index][pt] += 16 + backgroundSprite.getHeight() / 2;
                flierPathX[index][pt] += 6;
            }
            // flierPos holds interleaved x,y pairs, with index << 1 giving 2 * index. Each flier
            // starts at its first path point.
            flierPos[index << 1] = flierPathX[index][0];
            flierPos[1 + (index << 1)] = flierPathY[index][0];
        }
    }

    public void computeBoxes() {
        for (int index = 0; index < chainCount; index++) {
            for (int pt = 0; pt < boxCount[index]; pt++) {
                // Like adjustLabels, this shifts points in place, so it must run only once per
                // level load.
                boxTop[index][pt] -= iconImage.getHeight();
                boxTop[index][pt] += 16;
            }
            turretX[index] = boxLeft[index][0];
            turretY[index] = boxTop[index][0];
        }

        for (int index = 0; index < barCount; index++) {
            for (int seg = 0; seg < barSegments[index]; seg++) {
                barSegY[index][seg] -= iconImage.getHeight();
                barSegY[index][seg] += 16;
            }
            barX[index] = barSegX[index][0];
            barY[index] = barSegY[index][0];
        }

        // Box padding is 11 wide and 19 high. A single point gives an 11x19 box. Slot 4 is set to
        // 1.
        int padX = 11;
        int padY = 19;

        for (int index = 0; index < chainCount; index++) {
            int minX = 10000;
            int minY = 10000;
            int maxX = -10000;
            int maxY = -10000;

            for (int pt = 0; pt < boxCount[index]; pt++) {
                int px = boxLeft[index][pt];
                int py = boxTop[index][pt];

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

            boxBounds[index * 5 + 0] = minX;
            boxBounds[index * 5 + 1] = minY;
            boxBounds[index * 5 + 2] = right - minX;
            boxBounds[index * 5 + 3] = bottom - minY;
            boxBounds[index * 5 + 4] = 1;
        }

        for (int index = 0; index < barCount; index++) {
            int minX = 10000;
            int minY = 10000;
            int maxX = -10000;
            int maxY = -10000;

            for (int seg = 0; seg < barSegments[index]; seg++) {
                int px = barSegX[index][seg];
                int py = barSegY[index][seg];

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

            barBounds[index * 5 + 0] = minX;
            barBounds[index * 5 + 1] = minY;
            barBounds[index * 5 + 2] = right - minX;
            barBounds[index * 5 + 3] = bottom - minY;
            barBounds[index * 5 + 4] = 1;
        }
    }

    public void clearAnimStates() {
        for (int index = 0; index < 8; index++) {
            moving[index] = 0;
        }
    }

    public void updateMovers() {
        for (int index = 0; index < 8; index++) {
            if (moving[index] == 1) {
                // Positions use a 7-bit fraction (>> 7 below). The velocity is scaled by
                // 1560/100/12 = 1.3 per tick. Integer division truncates left to right, so small
                // velocities round toward zero.
                playerX[index] += 1560 * queueD[index] / 100 / 12;
                playerY[index] += 1560 * queueE[index] / 100 / 12;

                int tileX = playerX[index] >> 7;
                int tileY = playerY[index] >> 7;

                // The vertical limit is 12 * mapHeight, which is the map height counted in
                // 12-pixel cells. A mover below the map bottom stops without running any collision
                // checks.
                if (tileY > 12 * mapHeight) {
                    moving[index] = 0;
                } else {
                    // tileCosts has 64 entries. getTileAt must return 0..63, or this lookup throws
                    // ArrayIndexOutOfBoundsException.
                    boolean blocked = tileCosts[getTileAt(tileX, tileY)] == 3 || isSolidTile(tileX, tileY);
                    boolean local = checkButtonHit(tileX - 1, tileY - 1, 3, 3);

                    boolean hit;
                    // The assignment to hit happens inside the condition, so both checks run on
                    // every tick. The popup appears only when terrain alone stopped the mover.
                    if (!(hit = checkHazardHit(tileX - 1, tileY - 1, 3, 3)) && !local && blocked) {
                        addPopup(12, playerX[index] >> 7, playerY[index] >> 7);
                    }
                    if (hit || local || blocked) {
                        moving[index] = 0;
                    }

                    // Gravity for mode-1 movers adds 66 per tick to vertical velocity, capped at
                    // 600.
                    queueE[index] += 66;
                    if (queueE[index] > 600) {
                        queueE[index] = 600;
                    }
                }
            } else if (moving[index] != 0) {
                // Non-1 modes move at half speed. Their gravity is 25 per tick, capped at 800.
                playerX[index] += 1560 * queueD[index] / 2 / 100 / 12;
                playerY[index] += 1560 * queueE[index] / 2 / 100 / 12;

                int tileX = playerX[index] >> 7;
                int tileY = playerY[index] >> 7;

                if (tileY > 12 * mapHeight) {
                    moving[index] = 0;
                } else {
                    boolean blocked = tileCosts[getTileAt(tileX, tileY)] == 3 || isSolidTile(tileX, tileY);
                    if (checkPlayerHit(tileX - 1, tileY - 1, 3, 3) || blocked) {
                        moving[index] = 0;
                    }
                    queueE[index] += 25;
                    if (queueE[index] > 800) {
                        queueE[index] = 800;
                    }
                }
            }

        }
    }

    public void setDifficulty(int level) {
        // Levels 2..6 map to gameMode 3, 6, 10, 12 and 15. Any other value, including 0, selects
        // 0.
        if (level == 2) {
            gameMode = 3;
        } else if (level == 3) {
            gameMode = 6;
        } else if (level == 4) {
            gameMode = 10;
        } else if (level == 5) {
            gameMode = 12;
        } else if (level == 6) {
            gameMode = 15;
        } else {
            gameMode = 0;
        }

        labelA = 3;
        difficulty = 0;
        bestScore = 0;
        finished3 = false;
        soundTimer = 0;
        frameTicks = 0;
        confirmed = true;
        continueAvailable = false;
        startGame(2);
    }

    public void resumeGame() {
        finished3 = false;
        // A save with bestDistance of 1 or less starts a new game from gameMode 0.
        if (saveLoaded && bestDistance > 1) {
            startGame(3);
        } else {
            setDifficulty(0);
        }
        super.resumeGame();
    }

    public void stopGame() {
        SoundPlayer.stop();
        confirmed = true;
        super.stopGame();
    }
}
