import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class BattleView extends BaseScreen {

    public Image bgImage = null;

    public Image cursorImage = null;

    public Image backgroundImage = null;

    public Image animTilesImage = null;

    public Image arrowImage = null;

    public Image exitImage = null;

    public Image borderImage = null;

    public Image iconImage = null;

    public Image backgroundSprite = null;

    private int elapsedTime2;

    private int bestScore;

    private int progress = 0;

    private int bestRank = 1;

    private boolean finished = false;

    private List menuList = null;

    public int mapWidth;

    public int mapHeight;

    public int cameraX3;

    public int cameraY;

    public int playerX2;

    public int playerY2;

    public int jumpCounter;

    public int fallCounter;

    public int offsetX;

    public int ducking;

    public int carState;

    public int facing;

    public int goalCol;

    public int cameraOffset;

    public int labelA;

    public int checkpoint;

    public int bonusTimer3;

    public int bonusTimer2;

    public int bestDistance;

    public int goalCount;

    public boolean falling;

    public int fireDelay;

    public int cooldown;

    public int cooldown3;

    public int flashTimer;

    public int auxValue;

    // Popup ring buffer of five entries: position, type and remaining time.
    private int[] hitX = new int[5];

    private int[] fireTimers = new int[5];

    private int[] hitType = new int[5];

    private int[] hitTimer = new int[5];

    private int animTimer = 0;

    private int hitCol;

    private int hitRow;

    private int cooldown2;

    private int actorCount;

    private int elapsedTime;

    private int livesLeft;

    private int bgFrame;

    private int lastTileX;

    private int lastTileY;

    private Font font;

    private boolean dirty = false;

    private boolean confirmed;

    public int collectedKeys = 0;

    public int gameMode;

    public int[] enemyHealth;

    public int keyCount;

    public int actorLimit;

    public int[] actorX;

    public int[] actorY;

    public int[] actorType;

    public int[] actorState;

    public int[] actorFrame;

    public int actorDir;

    public int[] actorHealth;

    public boolean[] actorVisible;

    public boolean[] actorFlip;

    public int[] blockerIdsA;

    public int blockerCountB;

    public int[] carLanes;

    public int[] carPositions;

    public boolean[] cellDirty;

    public boolean[] blockerFlagsB;

    public int[] blockerIdsB;

    public int doorCount;

    public int[] doorX;

    public int[] doorY;

    public int[] doorWidth;

    public int[] doorHeight;

    public int[] doorState;

    public int[] doorKey;

    public int buttonCount;

    public int[] buttonX;

    public int[] buttonY;

    public int[] buttonActions;

    public int[] buttonIds;

    public int ballCount;

    public int[] ballX;

    public int[] ballY;

    public int[] ballTimers;

    public int bombCount;

    public int[] bombX;

    public int[] bombY;

    public int[] crateX;

    public int[][] pathPoints;

    public int barrierCount;

    public int[] barrierXFixed;

    public int[] barrierYFixed;

    public int[] birdAlive;

    public int[] barrierValue;

    public int chainCount;

    public int[] turretX;

    public int[] chainPhase;

    public int[] turretY;

    public int[] boxCount;

    public int[][] boxTop;

    public int[] boxFlags;

    public int[] chainTimer;

    public int[] chainSpeed;

    public boolean[] turretFired;

    public int flierCount;

    public int[] labelX;

    public int[] flierPathPos;

    public int[] flierWait;

    public int barCount;

    public int[] barX;

    public int[] barWidth;

    public int[] barY;

    public int[] barSegments;

    public int[] barHeight;

    public int[] barFill;

    public int turretShotDelay;

    public int[] triggerId;

    // Advances horizontally in steps of at most one tile (128 fixed-point units) until blocked.
    private int moveAlongX(int x, int y, int step) {
        int moved = 0;
        int baseRow = y >> 7;
        while (moved != step && !isBlockedAny(x + moved >> 7, baseRow, 11, 18, step, 0)) {
            // The last partial step is cut so that moved ends exactly on step and the loop exits
            // on equality. With step 0 the loop never runs.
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
        int oldY = playerY2;
        int baseCol = x >> 7;
        boolean onPlatform = canBridgeUp(baseCol, y >> 7, 11, 18, 0, step);
        boolean onBridge = canStepDown(baseCol, y >> 7, 11, 18, 0, step);
        // 1024 is full horizontal speed, and it is later scaled as stepX * offsetX / 1024. It is
        // reset on every call, so only a landing in this frame lowers it.
        offsetX = 1024;
        boolean dragging = false;
        // While carState is not one of 9, 2, 4, 5 or 7, touching a log replaces the fall step. The
        // new step is the distance to the log's top, converted to fixed point by << 7.
        if (carState != 9 && carState != 2 && carState != 4 && carState != 5 && carState != 7) {
            if (crossesLog(playerX2, y + step >> 7, 11, 18, fallCounter, oldY)) {
                dragging = true;
                step = actorHealth[cooldown2] - (offsetLeft(playerY2, 18) + 1);
                step <<= 7;
            }
        }
        // If the start position is already on a bridge or platform, the loop is skipped and moved
        // stays 0.
        while (moved != step && !onBridge && !onPlatform) {
            if (moved < step) if (step - moved < 128) {
                moved += step - moved;
            } else {
                moved += 128;
            } else if (moved - step < 128) {
                moved -= moved - step;
            } else {
                moved -= 128;
            }
            if (canStepDown(baseCol, y + moved >> 7, 11, 18, 0, step)) {
                onBridge = true;
                fallCounter = 0;
            } else if (canBridgeUp(baseCol, y + moved >> 7, 11, 18, 0, step)) {
                onPlatform = true;
                fallCounter = 0;
            }
        }
        if (dragging && step == moved) {
            setState(9);
            fallCounter = 0;
            // offsetX gets the share of the planned fall actually covered. Example: originalStep
            // 600, moved 300 gives 1024 * 300 / 600 = 512, half speed. abs keeps it positive when
            // step is negative.
            if (originalStep > 0 && moved != originalStep) {
                jumpCounter = 0;
                ducking = 0;
                offsetX = 1024 * moved / originalStep;
                offsetX = abs(offsetX);
            }
        }
        if (!onBridge) {
            if (carState == 0) setState(1);
        } else {
            // The same share applies on a normal landing. The step > 0 check keeps the division
            // from using zero and keeps upward moves out of it.
            if (step > 0 && (carState == 1 || carState == 8 || carState == 6)) {
                jumpCounter = 0;
                ducking = 0;
                offsetX = 1024 * moved / step;
                offsetX = abs(offsetX);
            }
            // States 2, 4, 5, 7 and 3 keep their own state on ground contact; any other state
            // becomes 0, which means grounded.
            if (carState != 2 && carState != 4 && carState != 5 && carState != 7 && carState != 3) {
                setState(0);
                fallCounter = 0;
            }
        }
        return y + moved;
    }

    /**
     * Keeps the 11 by 18 player box one pixel inside the map edges, which are 12 pixels per tile.
     * Positions are passed to setTargetX and setTargetY shifted << 7, so they are fixed point.
     */
    private void clampToMap() {
        if (playerX2 + 11 >= 12 * mapWidth - 1) {
            setTargetX(12 * mapWidth - 2 - 11 << 7);
        }
        if (playerX2 < 1) {
            setTargetX(128);
        }
        if (playerY2 + 18 >= 12 * mapHeight - 1) {
            setTargetY(12 * mapHeight - 2 - 18 << 7);
        }
        if (playerY2 < 1) {
            setTargetY(128);
        }
    }

    /**
     * One game tick of 60 time units. Order matters here: timers, input, gravity, collisions, the
     * move itself, contacts, then the nearest-target search.
     */
    private void updateGame() {
        int oldY = playerY2;
        int oldX = playerX2;
        elapsedTime2 += 60;
        if (flashTimer > 0) {
            flashTimer -= 60;
            if (flashTimer < 0) flashTimer = 0;
        }
        if (cooldown3 > 0) {
            cooldown3 -= 60;
            if (cooldown3 < 0) {
                cooldown3 = 0;
            }
        }
        if (falling) {
            fireDelay += 60;
            if (fireDelay > 1400) fireDelay = 1400;
        }
        if (cooldown > 0) {
            cooldown -= 60;
            if (cooldown < 0) cooldown = 0;
        }
        tickIdle();
        if (carState == 4) {
            ducking = 0;
            // In state 4 vertical speed decays toward 0 by 128 per tick from either sign without
            // going past it.
            if (fallCounter > 0) {
                fallCounter -= 128;
                if (fallCounter < 0) fallCounter = 0;
            }
            if (fallCounter < 0) {
                fallCounter += 128;
                if (fallCounter > 0) fallCounter = 0;
            }
        }
        updateInput();
        // 12 * v / 12 equals v with integer math, unless 12 * v overflows.
        int stepX = 12 * jumpCounter / 12;
        int stepY = 12 * fallCounter / 12;
        if (carState == 4) {
            // Leaving state 4 upward, when the space above is free, gives an upward launch of
            // -1080.
            if (fallCounter < 0 && !isBlockedPath(playerX2, playerY2 - 1, 11, 18, jumpCounter, fallCounter)) {
                setState(1);
                fallCounter = -1080;
            }
        } else if (isBlockedPath(playerX2, playerY2, 11, 18, jumpCounter, fallCounter)) {
            setState(4);
        }
        // jumpCounter moves toward ducking. In state 4 with ducking 0 it eases down by 18 per
        // tick; otherwise it snaps to ducking. The checks after each branch stop it going past
        // ducking.
        if (jumpCounter < ducking) {
            if (ducking == 0 && carState == 4) {
                jumpCounter += 18;
            } else {
                jumpCounter = ducking;
            }
            if (jumpCounter > ducking) jumpCounter = ducking;
        } else if (jumpCounter > ducking) {
            if (ducking == 0 && carState == 4) {
                jumpCounter -= 18;
            } else {
                jumpCounter = ducking;
            }
            if (jumpCounter < ducking) jumpCounter = ducking;
        }
        // Gravity in airborne states adds 200 per tick, up to a limit of 600.
        if (carState == 1 || carState == 2 || carState == 6 || carState == 8) {
            fallCounter += 200;
            if (fallCounter > 600) {
                fallCounter = 600;
            }
        }
        if (checkpoint > 0) {
            checkpoint -= 60;
            if (checkpoint < 0) {
                checkpoint = 0;
            }
        }
        // checkpoint counts down the time left without damage after a hit. Danger only counts once
        // it reaches 0.
        if (checkpoint == 0) {
            if (isDanger(playerX2, playerY2, 11, 18)) {
                loseLife();
            }
        }
        if (carState == 3) {
            jumpCounter = 0;
            ducking = 0;
            stepX = 0;
        } else if (carState == 7) {
            jumpCounter = 0;
            ducking = 0;
            fallCounter = 0;
            stepX = 0;
            stepY = 0;
        } else if (carState == 5) {
            setTargetX(getLaneX(goalCol, cameraOffset) - 5 << 7);
            setTargetY(interpolateOffset(goalCol, cameraOffset) - 9 << 7);
        } else if (carState == 9) {
            stepX += actorCount;
            stepY = actorHealth[cooldown2] - (offsetLeft(playerY2, 18) + 1);
            stepY <<= 7;
        }
        if (carState == 5) {
            setTargetX(cameraX3 + 12 * stepX / 12);
            setTargetY(cameraY + 12 * stepY / 12);
        } else {
            // Y moves before X because moveAlongY sets offsetX, and offsetX scales stepX on the
            // next line.
            setTargetY(moveAlongY(cameraX3, cameraY, stepY));
            stepX = stepX * offsetX / 1024;
            setTargetX(moveAlongX(cameraX3, cameraY, stepX));
            clampToMap();
        }
        int[] carCoord;
        if (isBlockedLeft(playerX2, playerY2, 11, 18, stepX, 0)) {
            if (carState == 1 || carState == 6 || carState == 8) setState(3);
        } else if (isBlockedRight(playerX2, playerY2, 11, 18, stepX, 0)) {
            if (carState == 1 || carState == 6 || carState == 8) setState(3);
        } else if (canMoveLeft(playerX2, playerY2, 11, 18, stepX, 0)) {
            // Grabbing the same tile twice in a row from state 8 is refused: lastTileX and
            // lastTileY remember the last grabbed tile. The two set calls that follow shift the
            // first snap by 768 and -256 fixed units (6 and -2 pixels).
            if (!(carState == 8 && lastTileX == hitCol && lastTileY == hitRow) && (carState == 1 || carState == 6 || carState == 8)) {
                setState(7);
                resetKeys();
                setTargetX(hitCol * 12 - 4 << 7);
                setTargetY(hitRow * 12 + 3 << 7);
                lastTileX = hitCol;
                lastTileY = hitRow;
                setTargetX(cameraX3 + 768);
                setTargetY(cameraY - 256);
            }
        } else if (canMoveRight(playerX2, playerY2, 11, 18, stepX, 0)) {
            if (!(carState == 8 && lastTileX == hitCol && lastTileY == hitRow) && (carState == 1 || carState == 6 || carState == 8)) {
                setState(7);
                resetKeys();
                setTargetX(hitCol * 12 + 4 << 7);
                setTargetY(hitRow * 12 + 3 << 7);
                lastTileX = hitCol;
                lastTileY = hitRow;
                setTargetX(cameraX3 - 768);
                setTargetY(cameraY - 256);
            }
        }
        // The assignment inside the condition only happens when one of the states before &&
        // matches. carCoord is read only within this block.
        if ((carState == 6 || carState == 1 || carState == 2 || carState == 8) && (carCoord = findLaneAt(playerX2, playerY2))[0] != -1) {
            // Re-entering state 5 on the lane it already holds from state 6 is skipped.
            if (carState != 6 || carCoord[0] != goalCol) {
                if (carState == 6) {
                    resetKeys();
                }
                ducking = 0;
                jumpCounter = 0;
                fallCounter = 0;
                setState(5);
                goalCol = carCoord[0];
                cameraOffset = carCoord[1];
                setTargetX(getLaneX(goalCol, cameraOffset) - 5 << 7);
                setTargetY(interpolateOffset(goalCol, cameraOffset) - 9 << 7);
            }
        }
        if (carState == 3) {
            if (fallCounter > 0) {
                fallCounter = 0;
            } else if (fallCounter < 0) {
                fallCounter = 0;
            }
        } else if (carState == 0 || carState == 9) {
            ducking = 0;
        }
        if (carState == 9) {
            if (!crossesLog(playerX2, playerY2, 11, 18, fallCounter, oldY)) setState(1);
        }
        spawnCoins(playerX2, playerY2, 11, 18);
        collectItems(playerX2, playerY2, 11, 18);
        triggerPlates(playerX2, playerY2, 11, 18);
        // The target search starts with a range of 54. If no obstacle is found, goalCount stays -1
        // and the range shrinks to 48 for the other kinds. Cars and barriers are searched only
        // when nothing else was found.
        bestDistance = 54;
        goalCount = -1;
        if (carState != 4 && carState != 7 && carState != 3) {
            int checkX = playerX2 + 9;
            int checkY = playerY2 + 5;
            int checkSide = facing;
            findNearestObstacle(checkX, checkY, checkSide, bestDistance);
            if (goalCount == -1) bestDistance = 48;
            findNearestCoin(checkX, checkY, checkSide, bestDistance);
            findNearestPickup(checkX, checkY, checkSide, bestDistance);
            findNearestBoost(checkX, checkY, checkSide, bestDistance);
            findNearestBarrierFixed(checkX, checkY, checkSide, bestDistance);
            if (goalCount == -1) {
                findNearestCar(checkX, checkY, checkSide, bestDistance);
                if (goalCount == -1) findNearestBarrier(checkX, checkY, checkSide, bestDistance);
            }
        }
        if (isAboveGoal(playerX2, playerY2, 11, 18, stepX, stepY)) {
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
        if (overlaps(x, y, w, h, playerX2, playerY2, 11, 18)) {
            loseLife();
            result = true;
        }
        return result;
    }

    /**
     * Takes one of labelA only when checkpoint is 0, then grants 1300 units without damage. The
     * game-over box opens only once: livesLeft = 1 blocks any later call from opening it again.
     */
    public void loseLife() {
        if (labelA > 0) {
            if (checkpoint == 0) {
                labelA--;
                checkpoint = 1300;
                bonusTimer3 = 3000;
            }
        }
        if (labelA > 0 || livesLeft == 1) {
        } else {
            openTextBox(Font.getFont(64, 1, 8), 2, 21, 124, 84, true);
            addTextLine(GameMIDlet.getString(16), 3);
            addTextLine(GameMIDlet.getString(17), 1);
            elapsedTime = 0;
            livesLeft = 1;
            SoundPlayer.play(6);
        }
    }

    public void showLevelMessage(int index) {
        openTextBox(Font.getFont(64, 1, 8), 2, 21, 124, 84, true);
        addTextLine(GameMIDlet.getString(triggerId[index]), 1);
        resetKeys();
        pauseForMessage();
    }

    public void setGateState(int gateIndex, boolean open) {
        // Only a real change marks the cell dirty, which keeps redraws to a minimum.
        if (blockerFlagsB[gateIndex] != open) {
            blockerFlagsB[gateIndex] = open;
            cellDirty[gateIndex] = true;
        }
    }

    public void setSwitchState(int sw, boolean on) {
        if (actorVisible[sw] != on) {
            actorVisible[sw] = on;
            actorFlip[sw] = true;
        }
    }

    public void pressButton(int buttonIndex) {
        int ox = buttonX[buttonIndex];
        int oy = buttonY[buttonIndex];
        addPopup(13, ox + 6, oy + 6);
        // Every button at the same position as the pressed one fires, so stacked buttons act
        // together. buttonActions: 2 toggles, 0 sets true, and anything else sets false.
        for (int j = 0; j < buttonCount; ++j) {
            if (buttonX[j] == ox) {
                if (buttonY[j] == oy) {
                    for (int k = 0; k < actorDir; ++k) {
                        if (blockerIdsA[k] == buttonIds[j]) if (buttonActions[j] == 2) {
                            setSwitchState(k, !actorVisible[k]);
                        } else {
                            boolean val = buttonActions[j] == 0;
                            setSwitchState(k, val);
                        }
                    }
                    for (int k = 0; k < blockerCountB; ++k) {
                        if (blockerIdsB[k] == buttonIds[j]) {
                            boolean old = blockerFlagsB[k];
                            if (buttonActions[j] == 2) {
                                setGateState(k, !blockerFlagsB[k]);
                            } else {
                                boolean val = buttonActions[j] == 0;
                                setGateState(k, val);
                            }
                            // updateObjectTile runs only when the gate really changed.
                            if (blockerFlagsB[k] != old) updateObjectTile(k);
                        }
                    }
                    for (int k = 0; k < flierCount; ++k) {
                        // Only action 0 starts a flier, and only one that is idle (flierPathPos
                        // -1).
                        if (labelX[k] == buttonIds[j] && flierPathPos[k] == -1 && buttonActions[j] == 0) {
                            flierPathPos[k] = 0;
                        }
                    }
                }
            }
        }
    }

    public void updatePopups() {
        for (int i = 0; i < 5; ++i) {
            if (hitTimer[i] > 0) {
                hitTimer[i] -= 60;
                // A popup of type 13 turns into type 14 for its last 400 units, matching the 400
                // lifetime addPopup gives to type 14.
                if (hitType[i] < 0) hitType[i] = 0;
                if (hitType[i] == 13 && hitTimer[i] <= 400) {
                    hitType[i] = 14;
                }
            }
        }
    }

    /**
     * Writes over the oldest slot when all five are in use.
     */
    public void addPopup(int type, int x, int y) {
        hitType[animTimer] = type;
        hitX[animTimer] = x;
        fireTimers[animTimer] = y;
        if (type == 12) {
            hitTimer[animTimer] = 500;
        } else if (type == 14) {
            hitTimer[animTimer] = 400;
        } else {
            hitTimer[animTimer] = 800;
        }
        animTimer = (animTimer + 1) % 5;
    }

    public void updateTurret2(int index) {
        chainSpeed[index]--;
        if (chainSpeed[index] <= 0) {
            addPopup(13, turretX[index] + 5, turretY[index] + 9);
            if (turretShotDelay == 0) {
                chainTimer[index] = -1;
            } else {
                // A turret whose count runs out either stays off for good (-1), when
                // turretShotDelay is 0, or comes back after a delay that grows by 10 per
                // boxTop[index][0].
                chainTimer[index] = turretShotDelay + boxTop[index][0] * 10;
                turretFired[index] = false;
            }
        } else {
            addPopup(14, turretX[index] + 5, turretY[index] + 9);
        }
        // Adds 2 * (1024 - f % 1024) mod 2048, which reflects the angle across 1024 so the object
        // faces the player. Example: 300 becomes (300 + 1448) % 2048 = 1748.
        if (boxCount[index] == 2 && chainSpeed[index] > 0 && (playerX2 - turretX[index] < 0 && chainPhase[index] == 1 || playerX2 - turretX[index] > 0 && chainPhase[index] == 0)) {
            int amount = 1024 - boxFlags[index] % 1024;
            boxFlags[index] = (boxFlags[index] + 2 * amount) % 2048;
        }
    }

    public void updateSpike(int index) {
        crateX[index]--;
        if (crateX[index] <= 0) {
            int cx = bombX[index] + 15;
            int cy = bombY[index] + 11;
            addPopup(13, cx, cy);
            addPopup(13, cx + 10, cy + 3);
            addPopup(13, cx + 7, cy - 7);
            addPopup(13, cx - 6, cy + 4);
            addPopup(13, cx - 7, cy + 3);
        } else {
            addPopup(14, bombX[index] + 15, bombY[index] + 11);
        }
    }

    public void updateBall(int index) {
        ballTimers[index]--;
        if (ballTimers[index] <= 0) {
            addPopup(13, ballX[index] + 7, ballY[index] + 7);
        } else {
            addPopup(14, ballX[index] + 7, ballY[index] + 7);
        }
    }

    public void updateMine(int index) {
        barrierValue[index]--;
        if (barrierValue[index] <= 0) {
            // Mine coordinates are stored << 9, so >> 9 gives pixels.
            addPopup(13, (barrierXFixed[index] >> 9) + 6, (barrierYFixed[index] >> 9) + 5);
        } else {
            addPopup(14, (barrierXFixed[index] >> 9) + 6, (barrierYFixed[index] >> 9) + 5);
        }
    }

    public void updateSaw(int index) {
        barFill[index]--;
        if (barFill[index] <= 0) {
            addPopup(13, barX[index] + 5, barY[index] + 9);
        } else {
            addPopup(14, barX[index] + 5, barY[index] + 9);
        }
        if (barSegments[index] == 2 && barFill[index] > 0 && (playerX2 - barX[index] < 0 && barWidth[index] == 1 || playerX2 - barX[index] > 0 && barWidth[index] == 0)) {
            int amount = 1024 - barHeight[index] % 1024;
            barHeight[index] = (barHeight[index] + 2 * amount) % 2048;
            if (barWidth[index] == 1) {
                barWidth[index] = 0;
            } else {
                barWidth[index] = 1;
            }
        }
    }

    public boolean checkHazardHit(int x, int y, int w, int h) {
        boolean result = false;
        for (int i = 0; i < chainCount; ++i) {
            // Turrets can be hit only while they have count left and chainTimer is 0.
            if (chainSpeed[i] > 0 && chainTimer[i] == 0) if (overlaps(x, y, w, h, turretX[i], turretY[i], 11, 19)) {
                updateTurret2(i);
                result = true;
            }
        }
        for (int i = 0; i < barCount; ++i) {
            if (barFill[i] > 0) if (overlaps(x, y, w, h, barX[i], barY[i], 11, 19)) {
                updateSaw(i);
                result = true;
            }
        }
        for (int i = 0; i < ballCount; ++i) {
            if (ballTimers[i] > 0) if (overlaps(x, y, w, h, ballX[i], ballY[i], 14, 15)) {
                updateBall(i);
                result = true;
            }
        }
        for (int i = 0; i < bombCount; ++i) {
            if (crateX[i] > 0) if (overlaps(x, y, w, h, bombX[i], bombY[i], 30, 23)) {
                updateSpike(i);
                result = true;
            }
        }
        for (int i = 0; i < barrierCount; ++i) {
            if (barrierValue[i] > 0) if (overlaps(x, y, w, h, barrierXFixed[i] >> 9, barrierYFixed[i] >> 9, 11, 19)) {
                updateMine(i);
                result = true;
            }
        }
        return result;
    }

    public void collectItems(int x, int y, int w, int h) {
        // Runs only while livesLeft is 0 and, if there are bombs, the first one is used up.
        if (livesLeft != 0 || bombCount != 0 && crateX[0] > 0) {
            return;
        }
        for (int i = 0; i < actorLimit; ++i) {
            if (overlaps(x, y, w, h, actorType[i], actorState[i], actorX[i], actorY[i])) {
                // The time bonus is 300 minus whole seconds of elapsedTime2, if that is in
                // thousandths, with 0 as the floor. The multiplier is bonusTimer2 + 1.
                int bonus = 300 - elapsedTime2 / 1000;
                if (bonus < 0) {
                    bonus = 0;
                }
                bestScore += (bonusTimer2 + 1) * bonus;
                gameMode = actorFrame[i];
                try {
                    int old = bestRank;

                    if (gameMode >= 15) {
                        bestRank = 6;
                    } else if (gameMode >= 12) {
                        bestRank = 5;
                    } else if (gameMode >= 10) {
                        bestRank = 4;
                    } else if (gameMode >= 6) {
                        bestRank = 3;
                    } else if (gameMode >= 3) {
                        bestRank = 2;
                    } else {
                        bestRank = 1;
                    }

                    // bestRank never goes down. Any exception from saving is ignored, so the level
                    // still ends.
                    if (old > bestRank) {
                        bestRank = old;
                    }
                    progress = gameMode;

                    saveToStore("save");
                } catch (Exception e) {
                }

                // Reaching 15 or more keys ends with livesLeft 2; otherwise livesLeft is 3 with a
                // different message.
                if (collectedKeys >= 15) {
                    SoundPlayer.play(4);
                    elapsedTime = 0;
                    livesLeft = 2;
                    openTextBox(Font.getFont(64, 1, 8), 2, 21, 124, 84, true);
                    addTextLine(new StringBuffer().append(GameMIDlet.getString(15)).append("\n").toString(), 3);

                    addTextLine(new StringBuffer().append(GameMIDlet.getString(19)).append(" ").append(bonus).toString(), 1);
                    addTextLine(new StringBuffer().append(GameMIDlet.getString(26)).append(" ").append(bonusTimer2).toString(), 1);
                    addTextLine(new StringBuffer().append(GameMIDlet.getString(27)).append(" ").append((bonusTimer2 + 1) * bonus).toString(), 1);
                    addTextLine(new StringBuffer().append(GameMIDlet.getString(28)).append(" ").append(bestScore).toString(), 3);
                } else {
                    SoundPlayer.stop();
                    SoundPlayer.play(8);
                    elapsedTime = 0;
                    livesLeft = 3;
                    openTextBox(Font.getFont(64, 1, 8), 2, 21, 124, 84, true);
                    addTextLine(new StringBuffer().append(GameMIDlet.getString(30)).append("\n").toString(), 3);
                    addTextLine(new StringBuffer().append(GameMIDlet.getString(19)).append(" ").append(bonus).toString(), 1);
                    addTextLine(new StringBuffer().append(GameMIDlet.getString(26)).append(" ").append(bonusTimer2).toString(), 1);
                    addTextLine(new StringBuffer().append(GameMIDlet.getString(27)).append(" ").append((bonusTimer2 + 1) * bonus).toString(), 1);
                    addTextLine(new StringBuffer().append(GameMIDlet.getString(28)).append(" ").append(bestScore).toString(), 3);
                }
            }
        }
    }

    public void triggerPlates(int x, int y, int w, int h) {
        // Only the center point of the box (a 1 by 1 area) can trigger a plate.
        int cx = x + w / 2;
        int cy = y + h / 2;
        int hw = 1;
        int hh = 1;
        for (int i = 0; i < doorCount; ++i) {
            if (overlaps(cx, cy, hw, hh, doorX[i], doorY[i], doorWidth[i], doorHeight[i])) {
                for (int j = 0; j < actorDir; ++j) {
                    if (blockerIdsA[j] == doorKey[i]) {
                        setSwitchState(j, doorState[i] == 0);
                    }
                }
                for (int j = 0; j < blockerCountB; ++j) {
                    boolean old = blockerFlagsB[j];
                    if (blockerIdsB[j] == doorKey[i]) {
                        setGateState(j, doorState[i] == 0);
                    }
                    if (blockerFlagsB[j] != old) updateObjectTile(j);
                }
                // A plate only starts fliers with flierWait 0, and only when its doorState is 0.
                for (int j = 0; j < flierCount; ++j) {
                    if (labelX[j] == doorKey[i] && flierPathPos[j] == -1 && flierWait[j] == 0 && doorState[i] == 0) {
                        flierPathPos[j] = 0;
                    }
                }
            }
        }
    }

    // Rectangle intersection test; the right and bottom edges count as touching.
    public boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // With a at bx + bw there is no overlap, but with ax + aw equal to bx there is, so the
        // test is not symmetric.
        if (ax >= bx + bw || ax + aw < bx || ay >= by + bh || ay + ah < by) {
            return false;
        }
        return true;
    }
}
