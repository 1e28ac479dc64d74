import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class BattleView
extends BaseScreen {
    private boolean restartPending = false;
    private boolean pendingExit = false;
    private int restartLevel = 0;
    private List menuList = null;
    private int state;
    private int nextState;
    private int transitionStep;
    private boolean transitionReady = false;
    private int holdTimer;
    private int playTime;
    public Image backgroundImage = null;
    public Image tilesImage = null;
    public Image playerImage = null;
    public Image enemyImage = null;
    public Image itemsImage = null;
    public Image hudImage = null;
    public Image fontImage = null;
    public Image effectsImage = null;
    public int mapColumns;
    public int mapRows;
    public int viewX;
    public int viewY;
    public int cameraBaseX;
    public int cameraBaseY;
    public int cameraOffsetX;
    public int cameraOffsetY;
    public int cameraSpeedY;
    public int cameraSpeedX;
    public int playerX;
    public int playerY;
    public int playerPixelX;
    public int playerPixelY;
    public int speedY;
    public int jumpTimer;
    public int speedX;
    public int action;
    public int frameIndex;
    public int facing;
    public int laneIndex;
    public int lanePosition;
    public int lives;
    public int score;
    public int specialShots;
    public int targetDistance;
    public int targetIndex;
    public int targetType;
    public boolean targetFar;
    public boolean showFirstHint;
    private int sampleIndex = 0;
    private int[] sampleX;
    private int[] sampleY;
    private int[] sampleType;
    private int[] sampleDx;
    private int[] sampleDy;
    private boolean gameOver = false;
    private int blinkTimer = 0;
    private int animTimer = 0;
    private boolean[] keysDown;
    private boolean[] directions;
    private boolean diagonal;
    private int stageTimer;
    private boolean paused = false;
    private int frameCount = 0;
    private boolean messageVisible = false;
    private boolean levelStarted;
    public int level;
    public int[] laneLengths;
    public int switchCount;
    public boolean[] switchOn;
    public int[] switchLinks;
    public int leverCount;
    public int[] leverX;
    public int[] leverY;
    public boolean[] leverActive;
    public boolean[] leverOn;
    public int[] leverLinks;
    public int carCount;
    public int[] carX;
    public int[] carY;
    public int[] carMode;
    public int[] carLink;
    public int coinCount;
    public boolean[] coinVisible;
    public int[] coinX;
    public int[] coinY;
    public int[] coinValue;
    public int obstacleCount;
    public int[] obstacleX;
    public int[] obstacleY;
    public int[] obstacleHealth;
    public int fixedBarrierCount;
    public int[] fixedBarrierX;
    public int[] fixedBarrierY;
    public int[] fixedBarrierHealth;
    public int pickupCount;
    public int[] pickupData;
    public int[] pickupX;
    public int[] pickupY;
    public int[] pickupState;
    public int[] pickupHealth;
    public int boostCount;
    public int[] boostData;
    public int[] boostX;
    public int[] boostY;
    public int[] boostHealth;
    public int barrierCount;
    public int[] barrierX;
    public int[] barrierY;
    private int bonusTimer = 0;
    private boolean bonusMode = false;

    public void update() {
        this.paused = false;
        resetMovement();
        resetKeys();
        // A pending restart reloads restartLevel with 3 lives and no score or shots. Otherwise,
        // resuming play starts the music track that matches bonus mode.
        if (this.restartPending) {
            this.level = this.restartLevel;
            startGame(2);
            this.paused = false;
            this.restartPending = false;
            this.frameCount = 0;
            this.stageTimer = 0;
            this.levelStarted = true;
            this.lives = 3;
            this.specialShots = 0;
            this.score = 0;
        } else if (this.state == 2) {
            if (this.bonusMode) {
                soundPlayer.play(13, 50);
            } else {
                soundPlayer.play(12, 50);
            }
        }
        super.update();
    }

    @Override
    public void stop() {
        soundPlayer.stopAll();
        // Passing through state 2 then 3 leaves the view in state 3.
        changeState(2);
        changeState(3);
        super.stop();
    }

    public int offsetLeft(int n, int n2) {
        // Insets of 4 pixels from each edge; the first value is the start and the second the size.
        // offsetUp takes one more off for the last pixel inside.
        return n + n2 - 4;
    }

    public int offsetRight(int n, int n2) {
        return n + 4;
    }

    public int offsetDown(int n, int n2) {
        return n + 4;
    }

    public int offsetUp(int n, int n2) {
        return n + n2 - 1 - 4;
    }

    public void onEnter() {
    }

    public synchronized void tick(int n, int n2) {
        // The animation timer wraps every 1600 time units.
        this.animTimer = (this.animTimer + n) % 1600;
        switch (this.state) {
            case 1: {
                // A state change runs handleAction for five ticks, one step each tick, and only
                // while transitionReady is set; then the new state takes over.
                if (this.transitionStep < 5) {
                    if (this.transitionReady) {
                        this.handleAction(this.nextState, this.transitionStep);
                        ++this.transitionStep;
                        return;
                    }
                    break;
                }
                if (this.nextState == 3) {
                    this.showMenu();
                }
                this.bonusMode = false;
                this.bonusTimer = 0;
                if (this.nextState == 2) {
                    soundPlayer.play(12, 50);
                }
                this.state = this.nextState;
                break;
            }
            case 2: {
                // Play time stops adding up once it passes 50000.
                if (this.playTime < 50000) {
                    this.playTime += n;
                }
                if (this.gameOver) {
                    updateGameOver();
                    return;
                }
                // While holdTimer is nonzero, play is frozen and nothing moves forward.
                if (this.holdTimer == 0) {
                    this.blinkTimer = (this.blinkTimer + n) % 1000;
                    advance(n);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    private void setTargetX(int n) {
        this.playerX = n;
        this.playerPixelX = this.playerX >> 7;
    }

    private void setTargetY(int n) {
        this.playerY = n;
        this.playerPixelY = this.playerY >> 7;
    }

    private void updateCamera() {
        int n;
        int n2 = this.playerPixelX + 5;
        int n3 = this.playerPixelY + 9;
        // The player position carries 7 fractional bits; shifting left by 2 moves it to the
        // camera's 9-bit scale, and the constants place the player inside the view.
        int n4 = (this.playerX << 2) + 2816 - 32768;
        int n5 = (this.playerY << 2) + 4608 - 32512;
        int n6 = this.cameraBaseX;
        int n7 = this.cameraBaseY;
        this.cameraBaseX = n4;
        this.cameraBaseY = n5;
        // The base jumps straight to the player, and the offset takes the opposite change, so the
        // view stays put for this frame and then drifts after the player.
        this.cameraOffsetY -= this.cameraBaseY - n7;
        this.cameraOffsetX -= this.cameraBaseX - n6;
        // The target speed always pushes the offset back toward zero, at up to 1028 camera units
        // per frame.
        if (this.cameraOffsetX < 0) {
            n = 1028;
        } else if (this.cameraOffsetX > 0) {
            n = -1028;
        } else {
            n = 0;
        }
        int n8 = this.cameraOffsetY < 0 ? 1028 : (this.cameraOffsetY > 0 ? -1028 : 0);
        // ease the camera speed towards the target speed in steps of 64
        if (this.cameraSpeedX < n) {
            this.cameraSpeedX += 64;
            if (this.cameraSpeedX > n) {
                this.cameraSpeedX = n;
            }
        } else {
            this.cameraSpeedX -= 64;
            if (this.cameraSpeedX < n) {
                this.cameraSpeedX = n;
            }
        }
        if (this.cameraSpeedY < n8) {
            this.cameraSpeedY += 64;
            if (this.cameraSpeedY > n8) {
                this.cameraSpeedY = n8;
            }
        } else {
            this.cameraSpeedY -= 64;
            if (this.cameraSpeedY < n8) {
                this.cameraSpeedY = n8;
            }
        }
        // Adding the speed may not carry the offset across zero; when it would, the offset stops
        // at zero and does not swing back and forth.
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
        // The offset is limited to plus or minus 6144 units, 12 view pixels, so a fast player can
        // never get more than that far ahead of the view.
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
        // Camera values carry 9 fractional bits, so the sum of base and offset shifted right by 9
        // gives whole view pixels.
        this.viewX = this.cameraBaseX + this.cameraOffsetX >> 9;
        this.viewY = this.cameraBaseY + this.cameraOffsetY >> 9;
        if (this.viewX < 0) {
            this.viewX = 0;
        }
        if (this.viewY < 0) {
            this.viewY = 0;
        }
        // Clamp keeps a 128-pixel-wide view inside a map of mapColumns tiles of 12 pixels each;
        // with 20 columns, viewX tops out at 240 - 128 - 1 = 111. A map narrower than the view
        // makes viewX negative, since this runs after the zero clamp.
        if (this.viewX + 128 >= this.mapColumns * 12) {
            this.viewX = this.mapColumns * 12 - 128 - 1;
        }
        if (this.viewY + 127 >= this.mapRows * 12) {
            // Clamp keeps the 128-by-127 view inside a map of mapRows tiles of 12 pixels; a map
            // shorter than the view leaves viewY negative.
            this.viewY = this.mapRows * 12 - 127 - 1;
        }
    }

    private void updateEdgeFlags() {
        this.diagonal = false;
        // Each axis takes in the diagonal keys (5 to 8) and its own earlier flags; the diagonal
        // slots are then cleared, so only indices 0 to 3 carry direction after this.
        this.directions[0] = this.keysDown[0] || this.keysDown[6] || this.keysDown[5] || this.directions[0] || this.directions[6] || this.directions[5];
        this.directions[2] = this.keysDown[2] || this.keysDown[8] || this.keysDown[7] || this.directions[2] || this.directions[8] || this.directions[7];
        this.directions[1] = this.keysDown[1] || this.keysDown[5] || this.keysDown[7] || this.directions[1] || this.directions[5] || this.directions[7];
        this.directions[3] = this.keysDown[3] || this.keysDown[6] || this.keysDown[8] || this.directions[3] || this.directions[6] || this.directions[8];
        this.directions[5] = false;
        this.directions[7] = false;
        this.directions[6] = false;
        this.directions[8] = false;
        // Opposite directions held together, or neither held, cancel to none on that axis.
        if (this.directions[0] == this.directions[2]) {
            this.directions[0] = false;
            this.directions[2] = false;
        }
        if (this.directions[1] == this.directions[3]) {
            this.directions[1] = false;
            this.directions[3] = false;
        }
        this.diagonal = (this.directions[1] || this.directions[3]) && (this.directions[0] || this.directions[2]);
        // Index 4 is copied straight from its key, with no diagonal merge and no cancelling.
        this.directions[4] = this.keysDown[4];
    }

    private void updateSteering() {
        int n = 185;
        if (this.directions[0]) {
            // Position 128 is the near end of the lane; moving past an end switches to action 6
            // and drops the lane movement.
            if (this.lanePosition > 128) {
                this.lanePosition -= 15;
                if (this.lanePosition <= 128) {
                    resetMovement();
                    this.lanePosition = 128;
                }
            } else {
                this.setState(6);
                this.speedY = -1080;
                this.speedX = 0;
            }
        } else if (this.directions[2]) {
            // Lane positions use 7 fractional bits, so the far end is (length - 1) * 128 - 10; a
            // lane of length 4 ends at 374.
            if (this.lanePosition < (this.laneLengths[this.laneIndex] - 1 << 7) - 10) {
                this.lanePosition += 15;
                if (this.lanePosition >= (this.laneLengths[this.laneIndex] - 1 << 7) - 10) {
                    resetMovement();
                    this.lanePosition = (this.laneLengths[this.laneIndex] - 1 << 7) - 10;
                }
            } else {
                this.setState(6);
                this.speedY = 0;
                this.speedX = 0;
            }
        }
        if (this.directions[1]) {
            // A jump goes ahead only when already facing that way or already in action 6;
            // otherwise the first press just turns the player around.
            if (this.facing == 1 || this.action == 6) {
                if (!this.directions[2]) {
                    this.speedY = -1080;
                }
                this.speedX = 370 + n;
                this.setState(6);
            } else {
                resetMovement();
            }
            this.facing = 1;
            return;
        }
        if (this.directions[3]) {
            if (this.facing == 0 || this.action == 6) {
                if (!this.directions[2]) {
                    this.speedY = -1080;
                }
                this.speedX = -(370 + n);
                this.setState(6);
            } else {
                resetMovement();
            }
            this.facing = 0;
        }
    }

    // ring buffer of 8 entries
    private void queueSample(int n, int n2, int n3, int n4, int n5) {
        // Positions come in whole pixels and are kept with 7 fractional bits.
        this.sampleX[this.sampleIndex] = n4 << 7;
        this.sampleY[this.sampleIndex] = n5 << 7;
        this.sampleDx[this.sampleIndex] = n2;
        this.sampleDy[this.sampleIndex] = n3;
        this.sampleType[this.sampleIndex] = n;
        // Slots are reused in turn, so a ninth sample overwrites the oldest one.
        this.sampleIndex = (this.sampleIndex + 1) % 8;
    }

    // approximate distance: the larger axis plus 0.4 of the smaller one
    private int distanceMetric(int n, int n2) {
        int n3 = abs(n);
        int n4 = abs(n2);
        if (n4 <= n3) {
            // For a step of (10, 5) this gives 10 + 2 = 12, against a true length of about 11.2;
            // integer division rounds the minor part down.
            return n3 + 4 * n4 / 10;
        }
        return n4 + 4 * n3 / 10;
    }

    /**
     * Walks from the origin (n3, n4) to the offset (n, n2) in steps of 12 pixels along the longer
     * axis, scaling the other axis to match, and fails at the first tile whose cost is 3. With bl
     * set, tile 18 does not block.
     */
    private boolean canMoveTo(int n, int n2, int n3, int n4, boolean bl) {
        boolean bl2 = true;
        // A zero offset is turned into (1, 0), so the tile check still runs and neither axis is
        // divided by zero.
        if (n == 0 && n2 == 0) {
            n = 1;
        }
        int n5 = n;
        int n6 = n2;
        if (abs(n) > abs(n2)) {
            if (this.tileCosts[this.getTileAt(n3 + n5, n4 + n6)] == 3 && (!bl || this.getTileAt(n3 + n5, n4 + n6) != 18)) {
                bl2 = false;
            }
            // The loop ends once the major axis reaches zero, so the origin tile itself is checked
            // last.
            while (n5 != 0 && bl2) {
                if (n5 > 0) {
                    if ((n5 -= 12) < 0) {
                        n5 = 0;
                    }
                } else {
                    n5 += 12;
                    if (n5 > 0) {
                        n5 = 0;
                    }
                }
                if (n6 > 0) {
                    // Each step takes the minor axis by 12 times the ratio of minor to major, in
                    // integer division. A step of (30, 10) moves the minor axis 4 pixels each
                    // time.
                    if ((n6 -= abs(n2) * 12 / abs(n)) < 0) {
                        n6 = 0;
                    }
                } else if (n6 < 0) {
                    n6 += abs(n2) * 12 / abs(n);
                    if (n6 > 0) {
                        n6 = 0;
                    }
                }
                if (this.tileCosts[this.getTileAt(n3 + n5, n4 + n6)] != 3 || bl && this.getTileAt(n3 + n5, n4 + n6) == 18) continue;
                bl2 = false;
            }
        } else {
            if (this.tileCosts[this.getTileAt(n3 + n5, n4 + n6)] == 3 && (!bl || this.getTileAt(n3 + n5, n4 + n6) != 18)) {
                bl2 = false;
            }
            while (n6 != 0 && bl2) {
                if (n6 > 0) {
                    if ((n6 -= 12) < 0) {
                        n6 = 0;
                    }
                } else {
                    n6 += 12;
                    if (n6 > 0) {
                        n6 = 0;
                    }
                }
                if (n5 > 0) {
                    if ((n5 -= abs(n) * 12 / abs(n2)) < 0) {
                        n5 = 0;
                    }
                } else if (n5 < 0) {
                    n5 += abs(n) * 12 / abs(n2);
                    if (n5 > 0) {
                        n5 = 0;
                    }
                }
                if (this.tileCosts[this.getTileAt(n3 + n5, n4 + n6)] != 3 || bl && this.getTileAt(n3 + n5, n4 + n6) == 18) continue;
                bl2 = false;
            }
        }
        return bl2;
    }

    private boolean isFarAway(int n, int n2) {
        // Targets more than 18 pixels away horizontally or 9 vertically count as far; a far target
        // can only be chosen while specialShots is above zero.
        if (abs(n2) > 9 || abs(n) > 18) {
            return true;
        }
        return false;
    }

    /**
     * Mode 2 always counts as blocked. For the other modes, the car counts as blocked when some
     * switch or lever with the same link is in the state opposite to mode 0.
     */
    private boolean isBlocked(int n) {
        if (this.carMode[n] == 2) {
            return true;
        }
        boolean bl = this.carMode[n] == 0;
        int n2 = this.carLink[n];
        int n3 = 0;
        while (n3 < this.switchCount) {
            if (n2 == this.switchLinks[n3] && bl != this.switchOn[n3]) {
                return true;
            }
            ++n3;
        }
        n3 = 0;
        while (n3 < this.leverCount) {
            if (n2 == this.leverLinks[n3] && bl != this.leverOn[n3]) {
                return true;
            }
            ++n3;
        }
        return false;
    }

    private void findNearestCar(int n, int n2, int n3, int n4) {
        int n5 = 0;
        while (n5 < this.carCount) {
            int n6 = this.carX[n5] + 6 - n;
            int n7 = this.carY[n5] + 6 - n2;
            int n8 = this.distanceMetric(n6, n7);
            // n3 picks a side: 0 takes targets to the left and 1 targets to the right, and a
            // target level with the player is never picked. n4 is the best distance so far, so
            // each search only takes over a target nearer than the earlier ones.
            if (n8 < n4 && (n6 < 0 && n3 == 0 || n6 > 0 && n3 == 1) && this.canMoveTo(n6, n7, n, n2, true)) {
                this.targetFar = this.isFarAway(n6, n7);
                if ((!this.targetFar || this.specialShots > 0) && this.isBlocked(n5)) {
                    n4 = n8;
                    this.targetIndex = n5;
                    this.targetType = 8;
                }
            }
            ++n5;
        }
        this.targetDistance = n4;
    }

    private void findNearestBarrier(int n, int n2, int n3, int n4) {
        int n5 = 0;
        while (n5 < this.barrierCount) {
            int n6 = this.barrierX[n5] + 6 - n;
            int n7 = this.barrierY[n5] + 6 - n2;
            int n8 = this.distanceMetric(n6, n7);
            // Barriers take no side check and no path check, and they only count when near.
            if (n8 < n4 && !this.isFarAway(n6, n7)) {
                this.targetFar = false;
                n4 = n8;
                this.targetIndex = n5;
                this.targetType = 3;
                // The hint shows at most once, and only for barrier 0.
                if (this.showFirstHint && n5 == 0) {
                    this.showLevelMessage(n5);
                    this.showFirstHint = false;
                }
            }
            ++n5;
        }
        this.targetDistance = n4;
    }

    private void findNearestPickup(int n, int n2, int n3, int n4) {
        int n5 = 0;
        while (n5 < this.pickupCount) {
            // pickupData holds 5 values per pickup; the fifth one must be 1 for the pickup to be
            // aimed at.
            if (this.pickupData[n5 * 5 + 4] == 1 && this.pickupState[n5] == 0 && this.pickupHealth[n5] > 0) {
                int n6 = this.pickupX[n5] + 5 - n;
                int n7 = this.pickupY[n5] + 9 - n2;
                int n8 = this.distanceMetric(n6, n7);
                if (n8 < n4 && (n6 < 0 && n3 == 0 || n6 > 0 && n3 == 1) && this.canMoveTo(n6, n7, n, n2, false)) {
                    this.targetFar = this.isFarAway(n6, n7);
                    if (!this.targetFar || this.specialShots > 0) {
                        n4 = n8;
                        this.targetIndex = n5;
                        this.targetType = 11;
                    }
                }
            }
            ++n5;
        }
        this.targetDistance = n4;
    }

    private void findNearestCoin(int n, int n2, int n3, int n4) {
        int n5 = 0;
        while (n5 < this.coinCount) {
            if (this.coinValue[n5] > 0 && this.coinVisible[n5]) {
                int n6 = this.coinX[n5] + 7 - n;
                int n7 = this.coinY[n5] + 7 - n2;
                int n8 = this.distanceMetric(n6, n7);
                if (n8 < n4 && (n6 < 0 && n3 == 0 || n6 > 0 && n3 == 1) && this.canMoveTo(n6, n7, n, n2, false)) {
                    this.targetFar = this.isFarAway(n6, n7);
                    if (!this.targetFar || this.specialShots > 0) {
                        n4 = n8;
                        this.targetIndex = n5;
                        this.targetType = 14;
                    }
                }
            }
            ++n5;
        }
        this.targetDistance = n4;
    }

    private void findNearestObstacle(int n, int n2, int n3, int n4) {
        int n5 = 0;
        while (n5 < this.obstacleCount) {
            if (this.obstacleHealth[n5] > 0) {
                int n6 = this.obstacleX[n5] + 15 - n;
                int n7 = this.obstacleY[n5] + 11 - n2;
                int n8 = this.distanceMetric(n6, n7);
                if (n8 < n4 && (n6 < 0 && n3 == 0 || n6 > 0 && n3 == 1) && this.canMoveTo(n6, n7, n, n2, false)) {
                    this.targetFar = this.isFarAway(n6, n7);
                    if (!this.targetFar || this.specialShots > 0) {
                        n4 = n8;
                        this.targetIndex = n5;
                        this.targetType = 16;
                    }
                }
            }
            ++n5;
        }
        this.targetDistance = n4;
    }

    private void findNearestBarrierFixed(int n, int n2, int n3, int n4) {
        int n5 = 0;
        while (n5 < this.fixedBarrierCount) {
            if (this.fixedBarrierHealth[n5] > 0) {
                // Fixed barrier positions carry 9 fractional bits, where the other target kinds
                // are in whole pixels.
                int n6 = (this.fixedBarrierX[n5] >> 9) + 6 - n;
                int n7 = (this.fixedBarrierY[n5] >> 9) + 5 - n2;
                int n8 = this.distanceMetric(n6, n7);
                if (n8 < n4 && (n6 < 0 && n3 == 0 || n6 > 0 && n3 == 1) && this.canMoveTo(n6, n7, n, n2, false)) {
                    this.targetFar = this.isFarAway(n6, n7);
                    if (!this.targetFar || this.specialShots > 0) {
                        n4 = n8;
                        this.targetIndex = n5;
                        this.targetType = 4;
                    }
                }
            }
            ++n5;
        }
        this.targetDistance = n4;
    }

    private void findNearestBoost(int n, int n2, int n3, int n4) {
        int n5 = 0;
        while (n5 < this.boostCount) {
            if (this.boostData[n5 * 5 + 4] == 1 && this.boostHealth[n5] > 0) {
                int n6 = this.boostX[n5] + 5 - n;
                int n7 = this.boostY[n5] + 9 - n2;
                int n8 = this.distanceMetric(n6, n7);
                if (n8 < n4 && (n6 < 0 && n3 == 0 || n6 > 0 && n3 == 1) && this.canMoveTo(n6, n7, n, n2, false)) {
                    this.targetFar = this.isFarAway(n6, n7);
                    if (!this.targetFar || this.specialShots > 0) {
                        n4 = n8;
                        this.targetIndex = n5;
                        this.targetType = 12;
                    }
                }
            }
            ++n5;
        }
        this.targetDistance = n4;
    }

    /**
     * Aims the shot at the chosen target; with no known target type it fires sideways by facing
     * and slightly upward. Both paths use one special shot.
     */
    private void applyMove(int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        int n8 = 0;
        int n9 = 0;
        int n10 = 0;
        if (this.targetType == 4) {
            n8 = (this.fixedBarrierX[this.targetIndex] >> 9) + 6 - (n3 + n5 / 2);
            n9 = (this.fixedBarrierY[this.targetIndex] >> 9) + 6 - (n4 + n6 / 5);
        } else if (this.targetType == 12) {
            n8 = this.boostX[this.targetIndex] + 6 - (n3 + n5 / 2);
            n9 = this.boostY[this.targetIndex] + 6 - (n4 + n6 / 5);
        } else if (this.targetType == 11) {
            n8 = this.pickupX[this.targetIndex] + 6 - (n3 + n5 / 2);
            n9 = this.pickupY[this.targetIndex] + 6 - (n4 + n6 / 5);
        } else if (this.targetType == 16) {
            n8 = this.obstacleX[this.targetIndex] + 15 - (n3 + n5 / 2);
            n9 = this.obstacleY[this.targetIndex] + 11 - (n4 + n6 / 5);
        } else if (this.targetType == 14) {
            n8 = this.coinX[this.targetIndex] + 7 - (n3 + n5 / 2);
            n9 = this.coinY[this.targetIndex] + 7 - (n4 + n6 / 5);
        } else if (this.targetType == 8) {
            n8 = this.carX[this.targetIndex] + 6 - (n3 + n5 / 2);
            n9 = this.carY[this.targetIndex] + 6 - (n4 + n6 / 5);
        } else {
            n10 = 1;
        }
        if (n10 == 0) {
            int n11;
            int n12;
            // The vertical aim is skewed: 2 pixels down when the target is above, 4 pixels up when
            // it is below.
            if (n9 < 0) {
                n9 = n9 + 2;
            } else if (n9 > 0) {
                n9 -= 4;
            }
            // Scales the direction so the larger axis equals the speed n2, and the smaller one is
            // cut down to keep the same ratio. For a direction of (20, -10) at speed 8, this gives
            // (8, -4).
            if (abs(n8) > abs(n9)) {
                n11 = n8 * n2 / abs(n8);
                // This path divides only by a nonzero value, since a larger absolute value can't
                // be zero. When both axes are zero, the else branch divides by zero.
                n12 = n9 * n2 / abs(n8);
            } else {
                n11 = n8 * n2 / abs(n9);
                n12 = n9 * n2 / abs(n9);
            }
            -- this.specialShots;
            this.queueSample(n, n11, n12, n3 + n5 / 2, n4 + n6 / 4);
            return;
        }
        int n13 = n7 == 0 ? -n2 : n2;
        int n14 = -n2 / 4;
        -- this.specialShots;
        this.queueSample(n, n13, n14, n3 + n5 / 2, n4 + n6 / 4);
    }
}
