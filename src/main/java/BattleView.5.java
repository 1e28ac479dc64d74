import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class BattleView extends BaseScreen {
    private boolean exiting = false;
    private List menuList = null;
    private int elapsedTime2;
    private int currentState;
    private int selectedItem;
    private int livesLeft;
    public Image bgImage = null;
    public Image cursorImage = null;
    public Image backgroundImage = null;
    public Image animTilesImage = null;
    public Image arrowImage = null;
    public Image borderImage = null;
    public Image iconImage = null;
    public Image backgroundSprite = null;
    public int mapWidth;
    public int mapHeight;
    public int cameraX;
    public int cameraY2;
    public int cameraX3;
    public int playerX2;
    public int playerY2;
    public int offsetX;
    public int hitCounter;
    public int cellSize;
    public boolean hasExtraLife;
    public int bonusTimer3;
    public int cooldown3;
    private int[] queueE;
    private int[] hitX = new int[5];
    private int animTimer = 0;
    private int cooldown2;
    private int actorCount;
    private int bgFrame;
    private int ticks = 0;
    private boolean[] flagsB;
    private int frameTicks;
    private boolean dirty = false;
    public int bonusTimer;
    public int[] actorX;
    public int actorDir;
    public int[] actorSpeed;
    public int[] actorHealth;
    public int[] actorTimer;
    public int[] actorW;
    public int[] actorH;
    public boolean[] actorVisible;
    public int[] actorGroup;
    public int[][] actorPathX;
    public int[][] actorPathY;
    public int[] moverSpeedScale;
    public int[] moverPathPos;
    public boolean[] cellDirty;
    public int ballCount;
    public boolean[] coinActive;
    public int[] ballX;
    public int[] ballY;
    public int[] enemyRange;
    public int[] ballTimers;
    public int bombCount;
    public int[] bombX;
    public int[] bombY;
    public int[] bombTimer;
    public int[] crateX;
    public int frogTotal;
    public int[] flagActive;
    public int[] flagX;
    public int[] flagSide;
    public int[] flagY;
    public int[] walkerTimer;
    public int[] rectCount;
    public int[][] pathPoints;
    public int[][] rectTop;
    public int[] rectFlags;
    public int barrierCount;
    public int[] barrierXFixed;
    public int[] markerRank;
    public int[] barrierYFixed;
    public int[] orbiterPhase;
    public int[] blockX;
    public int[] birdAlive;
    public int[] blockType;
    public int[] blockState;
    public int chainCount;
    public int[] boxBounds;
    public int[] turretX;
    public int[] chainPhase;
    public int[] turretY;
    public int[] boxCount;
    public int[][] boxLeft;
    public int[][] boxTop;
    public int[] boxFlags;
    public int[] chainIndex;
    public int[] chainTimer;
    public int[] chainSpeed;
    public int flierCount;
    public int[] flierPos;
    public int[] flierPathLen;
    public int[][] flierPathX;
    public int[][] flierPathY;
    public int[] flierPathPos;
    public int[] flierRepeatDelay;
    public int[] flierWait;
    public int barCount;
    public int[] barBounds;
    public int[] barX;
    public int[] barWidth;
    public int[] barY;
    public int[] barSegments;
    public int[][] barSegX;
    public int[][] barSegY;
    public int[] barHeight;
    public int[] barColor;
    public int[] barTimer;
    public int[] barFill;
    public int animatedCount;
    public int[] animPos;
    public int chaserSpeed;
    public int bouncerSpeed;
    public int walkerSpeed;
    public int orbiterSpeed;
    public int turretCooldownReset;
    public int animPeriod;
    public int angle = 0;
    private byte[] levelBytes;

    /**
     * Maps a pixel position to a 12-pixel cell, clamping to the map edges, so any coordinate reads
     * a valid entry. Tile 100 and tiles 101 to 106 read as 0, the same as an empty cell.
     */
    public int getTileAt(int x, int y) {
        int col = x / 12;
        int row = y / 12;
        if (col < 0) col = 0;
        if (row < 0) row = 0;
        if (col >= mapWidth) col = mapWidth - 1;
        if (row >= mapHeight) row = mapHeight - 1;
        byte tile;
        // levelBytes is row-major with mapWidth cells per row; pixel (30, 50) with mapWidth 20
        // reads index 4 * 20 + 2 = 82.
        if ((tile = levelBytes[row * mapWidth + col]) == 100) return 0;
        if (tile >= 101 && tile < 107) return 0;
        return tile;
    }

    public void setTile(int x, int y, int value, boolean flag) {
        byte tile = (byte) value;
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x >= mapWidth) x = mapWidth - 1;
        if (y >= mapHeight) y = mapHeight - 1;
        // Clamps to the last column or row, so out-of-range cell coordinates write an edge cell
        // rather than fall outside levelBytes.
        setTile(x, y, tile, flag);
        levelBytes[y * mapWidth + x] = tile;
    }

    /**
     * Converts pixels to cells with the same 12-pixel size getTileAt uses.
     */
    public void setTilePixel(int x, int y, int value) {
        setTile(x / 12, y / 12, value, false);
    }

    /**
     * Phase runs 0 to 2999 and is folded at 1500, so the result is symmetric about 1500. Phase 750
     * gives 1 + 60 * 1501 / 1000 = 91; phase 0 gives 1 + 60 * 751 / 1000 = 46.
     */
    public int getAngleScale(int phase) {
        int period = 1500;
        if (phase > 1500) phase = 3000 - phase;
        return 1 + 60 * (period - abs(phase - period / 2) + 1) / 1000;
    }

    public int getPhase() {
        return cellSize;
    }

    public int getScoreLevel() {
        return ticks / 500;
    }

    private void advance(int delta) {
        if (bonusTimer3 > 0) {
            bonusTimer3 -= delta;
            if (bonusTimer3 < 0) bonusTimer3 = 0;
        }
        if (bonusTimer > 0) {
            bonusTimer -= delta;
            if (bonusTimer < 0) bonusTimer = 0;
        }
        hitCounter += delta;
        // Toggles cellSize between 0 and 1 at most once per painted frame, since paintScene
        // re-arms hasExtraLife, and only after 128 ms have built up.
        if (hasExtraLife && hitCounter > 128) {
            cellSize = (cellSize + 1) % 2;
            hitCounter -= 128;
            // Caps the carried-over time so a long stall does not cause a run of toggles.
            if (hitCounter > 128) hitCounter = 128;
            hasExtraLife = false;
        }
        frameTicks += delta;
        // fixed 60 ms logic step
        if (frameTicks >= 60) {
            updatePopups();
            // The step is 130 percent of the scale, kept inside 0 to 2999 by the modulo; at phase
            // 750 the angle moves 130 * 91 / 100 = 118.
            angle = (angle + 130 * getAngleScale(angle) / 100) % 3000;
            updateAll();
            updateGame();
            updateCamera();
            updateMovers();
            frameTicks -= 60;
            if (frameTicks > 60) frameTicks = 60;
        }
    }

    /**
     * flagActive holds five ints per walker: x, y, width, height and an on-screen flag. The walker
     * moves only while on screen and any exception skips it for the tick.
     */
    public void updateWalker(int index) {
        try {
            int base = index * 5;
            if (isOnScreen(flagActive[base] - cameraX, flagActive[base + 1] - cameraY2, flagActive[base + 2], flagActive[base + 3])) {
                flagActive[base + 4] = 1;
            } else {
                flagActive[base + 4] = 0;
            }
            if (flagActive[base + 4] == 1) {
                // The walker speeds up while walkerTimer is high: at 700 it moves twice as fast as
                // at 0.
                int speed = 130 * walkerSpeed * 10 * (700 + walkerTimer[index]) / 700 / 100;
                // path position: segment index in the upper bits, 10-bit fraction below
                int seg;
                int nextSeg = ((seg = rectFlags[index] >> 10) + 1) % rectCount[index];
                // A position of 2 * 1024 + 256 means segment 2, a quarter of the way toward
                // segment 3.
                int frac = rectFlags[index] - (seg << 10);
                int remain = 1024 - frac;
                int oldPos = rectFlags[index];
                int oldX = flagX[index];
                int oldY = flagY[index];
                int x0 = pathPoints[index][seg];
                int y0 = rectTop[index][seg];
                int dx = pathPoints[index][nextSeg] - x0;
                int dy = rectTop[index][nextSeg] - y0;
                int step;
                // Capping the step at the segment remainder makes the walker stop exactly on the
                // next point instead of passing it.
                if ((step = computeStep(speed, dx, dy)) >= remain) step = remain;
                // The modulo wraps the position back to segment 0 after the last point, so the
                // path loops.
                rectFlags[index] = (rectFlags[index] + step) % (rectCount[index] << 10);
                // The position is drawn from the fraction read before this tick's step, so the
                // visible position trails the stored one by one step.
                flagX[index] = x0 + (frac * dx >> 10);
                flagY[index] = y0 + (frac * dy >> 10);
                if (flagX[index] < oldX) {
                    flagSide[index] = 0;
                } else if (flagX[index] > oldX) {
                    flagSide[index] = 1;
                }
                walkerTimer[index] -= 60;
                if (walkerTimer[index] < 0) walkerTimer[index] = 0;
                // Moving into a block undoes the whole step, so the walker waits until its path
                // clears.
                if (isInBlock(flagX[index] + 5, flagY[index] + 5)) {
                    flagX[index] = oldX;
                    flagY[index] = oldY;
                    rectFlags[index] = oldPos;
                    return;
                }
                // The charge is only armed when the player is within 36 px horizontally and 12 px
                // vertically and on the side the walker faces.
                if (walkerTimer[index] == 0) {
                    int dist = playerX2 + 5 - (flagX[index] + 5);
                    if (abs(playerY2 + 9 - (flagY[index] + 5)) < 12 && abs(dist) < 36) {
                        if (dist < 0 && flagSide[index] == 0) {
                            walkerTimer[index] = 700;
                            return;
                        }
                        if (dist > 0 && flagSide[index] == 1) walkerTimer[index] = 700;
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * enemyRange is a cooldown while positive, counts down from 0 to -800 while the player is
     * near, then fires and resets to turretCooldownReset.
     */
    public void updateTurret(int index) {
        if (ballTimers[index] > 0 && coinActive[index]) {
            int dx = playerX2 + 5 - (ballX[index] + 7);
            int dy = playerY2 + 9 - (ballY[index] + 7);
            if (enemyRange[index] > 0) {
                enemyRange[index] -= 60;
                // When the cooldown runs out it is parked at 0, so the turret watches again from
                // the next tick.
                if (enemyRange[index] < 0) {
                    enemyRange[index] = 0;
                    return;
                }
            } else if (dy > -12 && distanceMetric(dx, dy) < 60 || enemyRange[index] < 0) {
                if (enemyRange[index] > -800) enemyRange[index] -= 60;
                if (enemyRange[index] <= -800) {
                    int scale = 512;
                    // The aim point is nudged vertically before the shot is scaled.
                    if (dy < 0) {
                        dy += 2;
                    } else if (dy > 0) dy -= 4;
                    int vx;
                    int vy;
                    // Scaling by the larger axis keeps that axis at exactly 512, so shots have a
                    // fixed component on the dominant axis. With dx 30, dy 10, vx is 512 and vy
                    // 170.
                    if (abs(dx) > abs(dy)) {
                        vx = dx * scale / abs(dx);
                        vy = dy * scale / abs(dx);
                    } else {
                        vx = dx * scale / abs(dy);
                        vy = dy * scale / abs(dy);
                    }
                    queueSample(11, vx, vy, ballX[index] + 7, ballY[index] + 7);
                    enemyRange[index] = turretCooldownReset;
                }
            }
        }
    }

    /**
     * bombTimer counts down from 0 toward -1600 while the player is in range, then resets to 1700
     * as a cooldown.
     */
    public void updateLauncher(int index) {
        if (crateX[index] > 0) {
            int dx = playerX2 + 5 - (bombX[index] + 7);
            int dy = playerY2 + 9 - (bombY[index] + 7);
            if (bombTimer[index] > 0) {
                bombTimer[index] -= 60;
                if (bombTimer[index] < 0) {
                    bombTimer[index] = 0;
                    return;
                }
            } else if (distanceMetric(dx, dy) < 60 || bombTimer[index] < 0) {
                if (bombTimer[index] > -1600) {
                    bombTimer[index] -= 60;
                    if (bombTimer[index] <= -1600) bombTimer[index] = 1700;
                }
                // fire once, when the countdown crosses -800
                if (bombTimer[index] <= -800 && bombTimer[index] + 60 >= -800) {
                    int scale = 860;
                    dy -= 4;
                    int vx;
                    int vy;
                    if (abs(dx) > abs(dy)) {
                        // As in the turret, the larger axis gets the full 860; dx 0 and dy 0
                        // together would divide by zero.
                        vx = dx * scale / abs(dx);
                        vy = dy * scale / abs(dx);
                    } else {
                        vx = dx * scale / abs(dy);
                        vy = dy * scale / abs(dy);
                    }
                    queueSample(8, vx, vy, bombX[index] + 7, bombY[index] + 7);
                }
            }
        }
    }

    /**
     * chainTimer above zero holds the chaser at its first path point, chainIndex then adds a 1000
     * ms pause, and it only walks its path after both run out and while on screen. A negative
     * chainTimer disables it.
     */
    public void updateChaser(int index) {
        try {
            int base = index * 5;
            if (isOnScreen(boxBounds[base] - cameraX, boxBounds[base + 1] - cameraY2, boxBounds[base + 2], boxBounds[base + 3])) {
                boxBounds[base + 4] = 1;
            } else {
                boxBounds[base + 4] = 0;
            }
            if (chainTimer[index] >= 0) {
                if (chainTimer[index] > 0) {
                    int speed = boxTop[index][0] * 10;
                    chainSpeed[index] = 1;
                    boxFlags[index] = 0;
                    turretX[index] = boxLeft[index][0];
                    turretY[index] = boxTop[index][0];
                    chainIndex[index] = 1000;
                    chainTimer[index] -= 60;
                    if (chainTimer[index] < 0) {
                        chainTimer[index] = 0;
                        return;
                    }
                } else if (chainIndex[index] > 0) {
                    chainIndex[index] -= 60;
                    if (chainIndex[index] < 0) {
                        chainIndex[index] = 0;
                        return;
                    }
                } else if (boxBounds[base + 4] == 1) {
                    int speed = 130 * chaserSpeed * 10 / 100;
                    int seg;
                    int nextSeg = ((seg = boxFlags[index] >> 10) + 1) % boxCount[index];
                    int frac = boxFlags[index] - (seg << 10);
                    int remain = 1024 - frac;
                    int oldPos = boxFlags[index];
                    int oldX = turretX[index];
                    int oldY = turretY[index];
                    int x0 = boxLeft[index][seg];
                    int y0 = boxTop[index][seg];
                    int dx = boxLeft[index][nextSeg] - x0;
                    int dy = boxTop[index][nextSeg] - y0;
                    // The icon is read without using the values; a null iconImage throws here and
                    // the catch skips the chaser for the tick.
                    int halfWidth = iconImage.getWidth() / 4;
                    iconImage.getHeight();
                    int step;
                    if ((step = computeStep(speed, dx, dy)) >= remain) step = remain;
                    boxFlags[index] = (boxFlags[index] + step) % (boxCount[index] << 10);
                    turretX[index] = x0 + (frac * dx >> 10);
                    turretY[index] = y0 + (frac * dy >> 10);
                    if (turretX[index] < oldX) {
                        chainPhase[index] = 0;
                        return;
                    }
                    if (turretX[index] > oldX) chainPhase[index] = 1;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * A negative flierWait disables the flier, positive waits at the start point, and flierPathPos
     * -1 marks a finished run. It only restarts when flierWait becomes positive again.
     */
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
                    int period = 2000;
                    int seg;
                    int nextSeg = ((seg = flierPathPos[index] >> 10) + 1) % flierPathLen[index];
                    int frac = flierPathPos[index] - (seg << 10);
                    int remain = 1024 - frac;
                    int oldPos = flierPathPos[index];
                    int oldX = flierPos[index << 1];
                    int oldY = flierPos[(index << 1) + 1];
                    int x0 = flierPathX[index][seg];
                    int y0 = flierPathY[index][seg];
                    int dx = flierPathX[index][nextSeg] - x0;
                    int dy;
                    // Vertical segments use twice the base speed value.
                    if ((dy = flierPathY[index][nextSeg] - y0) != 0) period = 2 * period;
                    int step;
                    if ((step = computeStep(period, dx, dy)) >= remain) step = remain;
                    flierPathPos[index] = flierPathPos[index] + step;
                    // The run ends once the position passes the start of the last point; the path
                    // does not wrap.
                    if (flierPathPos[index] > flierPathLen[index] - 1 << 10) {
                        flierPos[index << 1] = flierPathX[index][0];
                        flierPos[(index << 1) + 1] = flierPathY[index][0];
                        flierPathPos[index] = -1;
                        if (flierRepeatDelay[index] == 0) {
                            flierWait[index] = -1;
                        } else {
                            flierWait[index] = flierRepeatDelay[index];
                        }
                    }
                    // These writes replace the reset to the start point made just above, so after
                    // the last step the flier is drawn at the old fraction.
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
     * of 128, and the height follows the cosine around birdAlive.
     */
    public void updateOrbiter(int index) {
        try {
            if (isOnScreen(blockX[index] - cameraX, birdAlive[index] - cameraY2, blockType[index], blockState[index])) {
                int speed = 130 * orbiterSpeed * 10 / 130;
                int oldX = barrierXFixed[index];
                int oldY = barrierYFixed[index];
                int oldPhase = orbiterPhase[index];
                int hitLeft = blockType[index] - 13;
                int hitTop = blockState[index] - 10;
                orbiterPhase[index] = (orbiterPhase[index] + speed) % 46080;
                int phaseIdx = orbiterPhase[index] >> 7;
                barrierYFixed[index] = (birdAlive[index] << 9) + hitTop * (256 + cosine(phaseIdx));
                int offset = 130 * abs(cosine(phaseIdx)) / 100;
                if (markerRank[index] == 0) offset = -offset;
                barrierXFixed[index] += 48 * offset / 12;
                // Passing the right edge turns the orbiter left; passing blockX turns it right.
                if (barrierXFixed[index] >> 9 > blockX[index] + hitLeft) {
                    markerRank[index] = 0;
                    return;
                }
                if (barrierXFixed[index] >> 9 < blockX[index]) markerRank[index] = 1;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * barColor positive is a cooldown, negative is the 1000 ms recovery after a shot, and at zero
     * the bouncer walks while on screen.
     */
    public void updateBouncer(int index) {
        try {
            int base = index * 5;
            if (isOnScreen(barBounds[base] - cameraX, barBounds[base + 1] - cameraY2, barBounds[base + 2], barBounds[base + 3])) {
                barBounds[base + 4] = 1;
            } else {
                barBounds[base + 4] = 0;
            }
            if (barFill[index] > 0) {
                if (barColor[index] > 0) {
                    barColor[index] -= 60;
                    if (barColor[index] < 0) {
                        barColor[index] = 0;
                        return;
                    }
                } else if (barColor[index] < 0) {
                    barColor[index] += 60;
                    if (barColor[index] >= 0) {
                        barColor[index] = 0;
                        return;
                    }
                } else if (barBounds[index * 5 + 4] == 1) {
                    int speed = 130 * bouncerSpeed * 10 / 100;
                    int seg;
                    int nextSeg = ((seg = barHeight[index] >> 10) + 1) % barSegments[index];
                    int frac = barHeight[index] - (seg << 10);
                    int remain = 1024 - frac;
                    int oldPos = barHeight[index];
                    int oldX = barX[index];
                    int oldY = barY[index];
                    int x0 = barSegX[index][seg];
                    int y0 = barSegY[index][seg];
                    int dx = barSegX[index][nextSeg] - x0;
                    int dy = barSegY[index][nextSeg] - y0;
                    int halfWidth = iconImage.getWidth() / 4;
                    iconImage.getHeight();
                    if (barTimer[index] == 0) {
                        int step;
                        if ((step = computeStep(speed, dx, dy)) >= remain) step = remain;
                        barHeight[index] = (barHeight[index] + step) % (barSegments[index] << 10);
                        barX[index] = x0 + (frac * dx >> 10);
                        barY[index] = y0 + (frac * dy >> 10);
                        if (barX[index] < oldX) {
                            barWidth[index] = 0;
                        } else if (barX[index] > oldX) barWidth[index] = 1;
                    }
                    int relX = playerX2 - barX[index];
                    int relY = playerY2 - barY[index];
                    // stop and attack when the player is close ahead in the facing direction
                    if (barTimer[index] > 0 || abs(relX) < 36 && abs(relY) < 6 && (relX > 0 && barWidth[index] == 1 || relX < 0 && barWidth[index] == 0)) {
                        if (barTimer[index] > 0) {
                            barTimer[index] -= 60;
                            // After 600 ms of wind-up it fires once toward the side it faces.
                            if (barTimer[index] <= 0) {
                                int vy = -102;
                                barTimer[index] = 0;
                                int vx;
                                if (barWidth[index] == 1) {
                                    vx = 512;
                                } else vx = -512;
                                queueSample(5, vx, vy, barX[index] + 5, barY[index] + 2 * iconImage.getHeight() / 8);
                                barColor[index] = -1000;
                            }
                        } else {
                            barTimer[index] = 600;
                        }
                        barX[index] = oldX;
                        barY[index] = oldY;
                        barHeight[index] = oldPos;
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
        // Dividing and then multiplying by 12 leaves the distance as is; the minimum of 1 avoids
        // dividing by zero on a zero-length segment.
        if ((dist = 12 * distanceMetric(dx, dy) / 12) < 1) dist = 1;
        int step;
        // The speed is split across the segment length so long segments advance the fraction in
        // smaller steps, keeping pixel speed roughly even.
        if ((step = speed / dist) < 1) return 1;
        return step;
    }

    public void updateMover(int index) {
        if (actorVisible[index]) {
            int speed = 130 * moverSpeedScale[index] * 10 / 100;
            int seg;
            int nextSeg = ((seg = moverPathPos[index] >> 10) + 1) % actorGroup[index];
            int oldX = actorSpeed[index];
            int oldY = actorHealth[index];
            int frac = moverPathPos[index] - (seg << 10);
            int remain = 1024 - frac;
            int x0 = actorPathX[index][seg];
            int y0 = actorPathY[index][seg];
            int dx = actorPathX[index][nextSeg] - x0;
            int dy = actorPathY[index][nextSeg] - y0;
            int step;
            // Here the step is capped only when it is larger than the remainder, unlike the other
            // movers.
            if ((step = computeStep(speed, dx, dy)) > remain) step = remain;
            moverPathPos[index] = (moverPathPos[index] + step) % (actorGroup[index] << 10);
            int actorWidth = actorW[index];
            int actorHeight = actorH[index];
            actorSpeed[index] = x0 + (frac * dx >> 10);
            actorHealth[index] = y0 + (frac * dy >> 10);
            actorTimer[index] = oldY;
            // The mover at index cooldown2 reports how far it moved this step, in 7-bit fixed
            // point, and zero when hidden.
            if (cooldown2 == index) {
                actorCount = actorSpeed[index] - oldX << 7;
                bgFrame = actorHealth[index] - oldY << 7;
                return;
            }
        } else if (cooldown2 == index) {
            actorCount = 0;
            bgFrame = 0;
        }
    }

    public void updateAll() {
        // Movers update first, so their displacement for this step is set before anything else
        // moves.
        for (int i = 0; i < actorDir; i++) updateMover(i);
        for (int i = 0; i < frogTotal; i++) updateWalker(i);
        for (int i = 0; i < chainCount; i++) updateChaser(i);
        for (int i = 0; i < ballCount; i++) updateTurret(i);
        for (int i = 0; i < bombCount; i++) updateLauncher(i);
        for (int i = 0; i < flierCount; i++) updateFlier(i);
        for (int i = 0; i < barrierCount; i++) updateOrbiter(i);
        for (int i = 0; i < barCount; i++) updateBouncer(i);
        for (int i = 0; i < animatedCount; i++) advanceAnimation(i);
    }

    private void advanceAnimation(int index) {
        // animPeriod must be nonzero or the modulo throws.
        animPos[index] = (animPos[index] + 60) % animPeriod;
    }

    public synchronized void paintScene(Graphics graphics) {
        switch (currentState) {
            case 1:
                drawMenu(graphics, selectedItem);
                break;
            case 2:
                drawPlay(graphics);
                break;
            default:
        }
        // Lets advance toggle cellSize once after each paint.
        hasExtraLife = true;
    }

    public boolean isOnScreen(int x, int y, int w, int h) {
        // The visible area is 128 by 127 pixels; a box touching that area in part counts as
        // visible.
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
        // This counts the digits to draw: at least minDigits, more if the value needs them.
        for (; rest > 0 || minDigits > digits; digits++, rest /= 10) {
        }
        int cursorX = x + (digitW + 1) * (digits - 1);
        // Extra minDigits draw leading zeros. A negative value is drawn as if it were zero.
        for (; value > 0 || minDigits > 0; minDigits--) {
            int digit = value % 10;
            int nextDigit = (value /= 10) % 10;
            graphics.setClip(cursorX, y, digitW, digitH);
            // The strip holds the digits side by side at 7 px each, so shifting left by digit * 7
            // shows that digit through the clip.
            graphics.drawImage(backgroundSprite, cursorX - digit * digitW, y, 20);
            cursorX -= digitW + 1;
        }
    }

    /**
     * The width is 7 px per digit plus 1, and 0 counts as one digit.
     */
    public int getNumberWidth(int value) {
        int digits = 1;
        for (int rest = value / 10; rest != 0; rest /= 10) digits++;
        return digits * 7 + 1;
    }

}
