import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class BattleView extends BaseScreen {

    private List menuList = null;
    private boolean finished = false;

    public Image bgImage = null;
    public Image cursorImage = null;
    public Image backgroundImage = null;
    public Image animTilesImage = null;
    public Image arrowImage = null;
    public Image exitImage = null;
    public Image healthSprite = null;
    public Image borderImage = null;
    public Image imgPlayer = null;
    public Image iconImage = null;
    public Image backgroundSprite = null;

    // 核心坐标/状态
    public int playerX2, playerY2;
    public int jumpCounter, fallCounter;
    public int carState;
    public int facing;

    public int labelA;
    public int fuelLevel;

    public int bonusTimer2;
    public int difficulty;
    public int selectedIndex, goalCount;
    public boolean blinking;
    public boolean falling;

    public int cooldown;
    public int cooldown3;
    private int ticks = 0;
    private boolean[] curvedFlags;
    public int bonusTimer;

    public int bonusX, bonusY;

    public int[] baseHeights, baseOffsets;
    public int[] enemyHealth, amplitudes;
    public int[] enemyFrame, enemySpeed;
    public int[] actorSpeed, actorHealth, actorW, actorH;
    public boolean[] actorFlip;
    public int[][] actorPathX;
    public int[] cellX, carLanes;
    public int[] carPositions, cellHeight;
    public boolean[] cellDirty, coinActive;
    public int[] ballX, ballY, enemyRange;
    public int[] ballTimers;

    public int[] bombX, bombY, bombTimer;
    public int[] crateX, crateY;
    public int[] flagActive, flagX, flagY, flagSide, walkerTimer;
    public int[][] pathPoints;
    public int[] barrierXFixed, markerRank, barrierYFixed;
    public int[] barrierValue, boxBounds;
    public int[] turretX, chainPhase, turretY;
    public int[][] boxLeft, boxTop;
    public int[] chainIndex, chainTimer;
    public boolean[] turretFired;
    public int[] flierPos, flierPathPos;
    public int angle = 0;
    public int[] barBounds, barX, barFacing;
    public int[] barY, barColor, barTimer;
    public int[] barHealth;

    // 绘制小图标; flag 为 true 时以 (x, y) 为中心
    public void drawIcon(Graphics g, int type, int x, int y, boolean flag) {
        int xSrc = 0, ya = 0, w = 0, h = 0;
        switch (type) {
            case 1:
                xSrc = 113;
                w = h = 6;
                break; // [ A ]
            case 2:
                xSrc = 70;
                w = h = 9;
                break; // [fuel]
            case 3:
                xSrc = 97;
                w = h = 9;
                x -= (w + getNumberWidth(bonusTimer2)) / 2;
                break; // [dia] + gem count
            case 4:
                xSrc = 79;
                w = h = 9;
                x -= w + getNumberWidth(difficulty);
                break; // [heart] + hp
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
                // assumes ticks stays in the 0..999 range seen in drawUnit.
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
                ya = 6;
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
        if (flag) {
            x -= w / 2;
            y -= h / 2;
        }
        // Types 9 and 10 are cooldown bars that grow as cooldown3 falls from 500, clamped to 1..18
        // pixels. At cooldown3=260, w=20 is clamped to 18.
        if (type == 9) {
            // Type 9 keeps its right edge fixed by moving both the screen x and the source x right
            // by the width lost. Type 10 shrinks from the right instead.
            w = (500 - cooldown3) / 12;
            if (w > 18) w = 18;
            if (w < 1) w = 1;
            x += 18 - w;
            xSrc += 18 - w;
        } else if (type == 10) {
            w = (500 - cooldown3) / 12;
            if (w < 1) w = 1;
            if (w > 18) w = 18;
        }
        // Types 6 and 7 are selection cursors and are drawn without the on-screen check, using
        // cursorImage.
        if (type == 7 || type == 6) {
            g.setClip(x, y, w, h);
            g.drawImage(cursorImage, x - xSrc, y, 20);
        } else if (isOnScreen(x, y, w, h)) {
            g.setClip(x, y, w, h);
            g.drawImage(backgroundSprite, x - xSrc, y - ya, 20);
        }

        // Any number is drawn one pixel to the right of the icon.
        x += (w + 1);
        if (type == 2) {
            this.drawNumber(g, labelA, x, y, 1);
        } else if (type == 3) {
            this.drawNumber(g, bonusTimer2, x, y, 1);
        } else if (type == 4) {
            this.drawNumber(g, difficulty, x, y, 1);
        }
    }

    public void drawEnergyBar(Graphics g) {
        if (fuelLevel > 0 || getPhase() == 1) {
            int wb = 14;
            int hb = 14;
            int xb = 128 - wb - 2;//右下角
            int yb = 127 - hb - 2;

            // The fill height scales fuelLevel over 30000 into the 14-pixel box. For
            // fuelLevel=15000, rb=7. Any positive fuel shows at least 3 pixels so a small reserve
            // stays visible.
            int rb = fuelLevel * hb / 30000; //高度
            // Modify height limit based on remaining space
            if (rb <= 3 && fuelLevel > 0) {
                rb = 3;
            }
            // Clipping area display
            g.setClip(xb, yb, wb, hb - rb);
            g.drawImage(backgroundImage, xb - wb - 72, yb, 20);
            g.setClip(xb, yb + (hb - rb), wb, rb);
            g.drawImage(backgroundImage, xb - 72, yb, 20);
        }
    }

    public void drawUnit(Graphics g, int px, int py, int xb, int yb) {
        // 偏移坐标（左或右）
        int xf = xb - px;
        int yf = yb - py;
        if (carState == 5) {
            if (facing == 1) xf -= 2;
            else if (facing == 0) xf += 2;
        }
        // py is reused for the sprite frame index once its offset role is finished. There are 6
        // frames per facing, each 11 pixels wide.
        if (isAboveGoal(playerX2, playerY2, 11, 18, jumpCounter, fallCounter)) {
            py = facing * 6 + computeFrameState();
            g.setClip(xf, yf, 11, this.getLaneCount());
            g.drawImage(cursorImage, xf - py * 11, yf, 20);
            drawUnitBadge(g, xf, yf);
        } else if (carState == 4 || (isBlockedPath(playerX2, playerY2, 11, 18, jumpCounter, fallCounter) && carState == 3)) {
            int frame = facing * 2;
            frame += computeFrameState();

            int xDepth = 18, yDepth = 12, h; // 显示的大小
            // h is a 0..500..0 triangle over ticks. carState 4 uses it to bob the sprite up to 2
            // pixels.
            if ((h = this.ticks) > 500) h = 1000 - h;
            if (carState == 4) yf -= 1 - 3 * h / 500;
            // A negative hitTime means the partly hidden wide sprite is shown. Otherwise only the
            // top md rows of the normal sprite are clipped in, and the bonus point is set at the
            // cut line for 1500.
            int md = hitTime(playerX2, playerY2, 11, 18, jumpCounter, fallCounter);
            if (md < 0) {
                md = -md;

                if (carState == 4) md -= 1 - 3 * h / 500;
                int xa = xf - (xDepth - 11) / 2;
                g.setClip(xa, yf + (18 - md), xDepth, md);
                int ya = yf - (yDepth - 18) / 2;
                g.drawImage(backgroundImage, xa - frame * xDepth, ya, 20);
            } else {
                int col = facing * 6;

                if (carState == 4) md += 1 - 3 * h / 500;

                g.setClip(xf, yf, 11, md);
                g.drawImage(cursorImage, xf - col * 11, yf, 20);

                // bonusX and bonusY are stored in world coordinates by adding the view offset
                // back.
                this.bonusX = xf + 5 + px;
                this.bonusY = yf + md + py;
                this.bonusTimer = 1500;
            }
        } else {
            // 显示画面中的玩家
            py = facing * 6 + computeFrameState();
            g.setClip(xf, yf, 11, 18);
            g.drawImage(cursorImage, xf - py * 11, yf, 20);
            drawUnitBadge(g, xf, yf);
        }
    }

    public void drawUnitBadge(Graphics g, int xf, int yf) {
        if (cooldown > 0 || this.falling) {
            xf -= 2;
            yf += 2;

            // The badge frame follows getPhase. Each frame is 14 pixels wide and starts at 164 in
            // cursorImage.
            int ho = this.getPhase();
            g.setClip(xf, yf, 14, 14);
            g.drawImage(cursorImage, xf - ho * 14 - 164, yf, 20);
        }
        if (cooldown3 > 0) {
            xf += 5;
            yf += 9;
            if (facing == 0) drawIcon(g, 9, xf, yf, true);
            else drawIcon(g, 10, xf, yf, true);
        }
    }

    /**
     * Linear interpolation between samples 128 units apart: xOff>>7 picks the segment and the
     * remainder weights its two ends. For xOff=200, i1=1 and remainder 72, so d1=56 and d2=72,
     * giving (56*h(1)+72*h(2))/128.
     */
    public int interpolateHeight(int idx, int xOff) {
        int i1 = xOff >> 7;
        xOff -= i1 << 7;
        int d1 = ((i1 + 1) << 7) - (i1 << 7) - xOff, d2 = xOff;
        // d1+d2 is always 128 here, so this guard against a zero divisor never changes the result.
        if (d2 + d1 < 1) d2 = 1 - d1;
        return (d1 * computeHeight(idx, i1) + d2 * computeHeight(idx, i1 + 1)) / (d1 + d2);
    }

    /**
     * Same 128-unit segment interpolation as interpolateHeight, but over computeOffset.
     */
    public int interpolateOffset(int channel, int x) {
        int i1 = x >> 7;
        x -= i1 << 7;
        int d1 = ((i1 + 1) << 7) - (i1 << 7) - x, d2 = x;
        if (d2 + d1 < 1) d2 = 1 - d1;
        return (d1 * computeOffset(channel, i1) + d2 * computeOffset(channel, i1 + 1)) / (d1 + d2);
    }

    /**
     * angle is folded into a 0..1500 triangle wave (2000 becomes 1000) and reversed when
     * enemyFrame is 0. Subtracting 750 centres it, so the sway is between -amplitude/2 and
     * +amplitude/2, scaled by the square of (x+2).
     */
    public int computeHeight(int idx, int x) {
        int y = baseHeights[idx];
        // 确保在 0~1500 之间
        int ratio;
        if ((ratio = angle) > 1500) ratio = 3000 - angle;
        if (enemyFrame[idx] == 0) ratio = 1500 - ratio;

        int cen = ratio - 1500 / 2, len = amplitudes[idx] * cen / 1500;
        // Divides by (enemySpeed+1)^2, so enemySpeed must not be -1.
        return y + (x + 2) * (x + 2) * len / ((enemySpeed[idx] + 1) * (enemySpeed[idx] + 1));
    }

    /**
     * The offset is a straight rise x*enemyHealth/(n-1) minus a parabola whose depth is half the
     * absolute sway, with n = enemySpeed. n must not be 1, or both divisions are by zero.
     */
    public int computeOffset(int idx, int x) {
        // 抛物线曲线
        int y = baseOffsets[idx];
        // 确保在 0~1500 之间
        int ratio;
        if ((ratio = this.angle) > 1500) ratio = 3000 - ratio;
        if (enemyFrame[idx] == 0) ratio = 1500 - ratio;

        int cen = ratio - 1500 / 2, len = amplitudes[idx] * cen / 1500;
        return y + x * enemyHealth[idx] / (enemySpeed[idx] - 1) - x * x * (abs(len) / 2) / ((enemySpeed[idx] - 1) * (enemySpeed[idx] - 1));
    }

    /**
     * The curve is drawn as enemySpeed-1 segments between consecutive computeHeight/computeOffset
     * points. Each segment is drawn twice, one pixel apart, to make a two-pixel-wide line.
     */
    public void drawCurve(Graphics g, int idx, int px, int py) {
        int i = 0;
        int x1 = computeHeight(idx, 0) - px, y1 = computeOffset(idx, 0) - py;
        // x2 and y2 are computed here but are not read afterwards.
        int x2 = computeHeight(idx, enemySpeed[idx] - 1) - px, y2 = computeOffset(idx, enemySpeed[idx] - 1) - py;
        if (this.isLaneAlignedBlocked(idx)) {
            g.setClip(0, 0, 128, 127); // 确保全屏
            for (; i < enemySpeed[idx] - 1; i++) {
                // 颜色渐变
                int color = (48 * i / (enemySpeed[idx] - 1));
                int x3 = computeHeight(idx, i + 1) - px, y3 = computeOffset(idx, i + 1) - py;
                g.setColor(16 + color, 32 + (color << 1), 0);
                g.drawLine(x1, y1, x3, y3);
                g.drawLine(x1 + 1, y1, x3 + 1, y3);
                x1 = x3;
                y1 = y3;
            }
        }
    }

    public void drawTerrainPatch(Graphics g, int index, int px, int py) {
        int x = actorSpeed[index] - px;
        int y = actorHealth[index] - py;
        int w = actorW[index];
        int h = actorH[index];
        int xb, yb;
        // 只画出屏幕内的砖头
        if (isOnScreen(x, y, w, h)) {
            // actorFlip flashes the patch white for one drawn frame, and is reset only when the
            // patch is on screen.
            if (actorFlip[index]) {
                g.setClip(0, 0, 128, 127);
                g.setColor(255, 255, 255);
                g.fillRect(x, y, w, h);
                actorFlip[index] = false;
            } else {
                // The patch is tiled in 12-pixel blocks, and blocks past w or h overflow the clip,
                // not the patch.
                for (yb = 0; yb < h; yb += 12) {
                    for (xb = 0; xb < w; xb += 12) {
                        if (isOnScreen(x + xb, y + yb, 12, 12)) {
                            g.setClip(x + xb, y + yb, 12, 12);
                            g.drawImage(cursorImage, x + xb - 192, y + yb, 20);
                        }
                    }
                }
            }
        }
    }

    public void drawFlag(Graphics g, int type, int x, int y) {
        // flagActive holds 5 entries per flag, and the fifth is the active flag.
        if (flagActive[type * 5 + 4] == 1) {
            x = this.flagX[type] - x;
            y = this.flagY[type] - y;
            int frame = 0;
            if (this.flagSide[type] == 1) frame = 2;
            if (walkerTimer[type] > 0) frame++;
            // 超出屏幕的话不画
            if (isOnScreen(x, y, 11, 10)) {
                g.setClip(x, y, 11, 10);
                g.drawImage(imgPlayer, x - frame * 11, y, 20);
            }
        }
    }

    public void drawTarget(Graphics g, int idx, int x, int y) {
        // Barrier positions are fixed point with 9 fractional bits, so >>9 converts them to
        // pixels.
        x = (this.barrierXFixed[idx] >> 9) - x;
        y = (this.barrierYFixed[idx] >> 9) - y;
        if (this.barrierValue[idx] > 0 ? true : false) if (isOnScreen(x, y, 13, 10)) {
            int type = 0;
            if (this.markerRank[idx] == 1) type = 2;
            // Alternates between two frames every 250 ticks; markerRank 1 uses the second pair.
            type += ticks / 250 % 2;
            g.setClip(x, y, 13, 10);
            g.drawImage(borderImage, x - type * 13, y, 20);
            if (goalCount == 4 && selectedIndex == idx) {
                if (blinking) drawIcon(g, 7, x + 6, y + 5, true);
                else drawIcon(g, 6, x + 6, y + 5, true);
            }
        }
    }

    public void drawMarker(Graphics g, int idx, int xOff, int yOff) {
        // A negative flierPathPos hides the marker. flierPos holds interleaved x,y pairs.
        if (flierPathPos[idx] >= 0) {
            drawIcon(g,
                    8,
                    this.flierPos[idx << 1] - xOff, this.flierPos[(idx << 1) + 1] - yOff, true);
        }
    }

    public void drawMeter(Graphics g, int i, int xOff, int yOff) {
        if (this.crateX[i] > 0) {
            int xcA = this.bombX[i] - xOff;
            int ycA = this.bombY[i] - yOff;
            int sub = 0;
            int type = 0;
            // 如果图标在屏幕中才画
            if (isOnScreen(xcA, ycA, 30, 23)) {
                // Once bombTimer reaches -800 or lower, the left half switches to its second
                // frame.
                if (this.bombTimer[i] <= -800) sub = 1;
                if (isOnScreen(xcA, ycA, 15, 23)) {
                    g.setClip(xcA, ycA, 15, 23);
                    g.drawImage(healthSprite, xcA - sub * 15, ycA, 20);
                }
                xcA += 15;
                if (isOnScreen(xcA, ycA, 15, 23)) {
                    g.setClip(xcA, ycA, 15, 23);
                    g.drawImage(healthSprite, xcA - 30, ycA, 20);
                }
                int frame;
                if (this.bombTimer[i] < 0) {
                    frame = 0;
                    type += ticks / 500;
                } else {
                    frame = 1;
                }
                xcA -= 15;
                xcA += 7;
                ycA -= 6 - type;
                // The top overlay is taken from the right end of healthSprite, 16 pixels per
                // frame.
                sub = healthSprite.getWidth() - 16 * (1 + frame);
                if (isOnScreen(xcA, ycA, 16, 20)) {
                    g.setClip(xcA, ycA, 16, 20);
                    g.drawImage(healthSprite, xcA - sub, ycA, 20);
                }
                // The bar fills crateX/crateY of 64 pixels, and a divisor of 0 is not guarded. It
                // is at least 1 pixel so a small value still shows.
                sub = 128 * this.crateX[i] / this.crateY[i] / 2;
                // Reuses xcA as the bar height (3) and ycA as its y position (118).
                ycA = 121 - (xcA = 3);
                sub = sub <= 0 ? 1 : sub;

                g.setClip(0, 0, 128, 127); //确保全屏
                g.setColor(80, 70, 65);
                g.drawRect((128 - 64) / 2 - 2, ycA - 2, 64 + 3, xcA + 3);
                g.setColor(255, 235, 220);
                g.drawRect((128 - 64) / 2 - 1, ycA - 1, 64 + 1, xcA + 1);
                g.setColor(192, 0, 0);
                g.fillRect((128 - 64) / 2, ycA, sub, xcA);
                g.setColor(165, 155, 150);
                g.fillRect((128 - 64) / 2 + sub, ycA, 64 - sub, xcA);

                xcA = this.bombX[i] - xOff + 15;
                ycA = this.bombY[i] - yOff + 11;
                if (goalCount == 16 && selectedIndex == i) {
                    if (this.blinking) drawIcon(g, 7, xcA, ycA, true);
                    else drawIcon(g, 6, xcA, ycA, true);
                }
            }
        }
    }

    // 炮台
    public void drawTurret(Graphics g, int i, int xOff, int yOff) {
        if (this.ballTimers[i] > 0) {
            int xc = this.ballX[i] - xOff, yc = this.ballY[i] - yOff;
            int wc = 14, hc = 15;
            // 帧动画
            int phase = (i + ticks / 500) % 2;
            int w = 6, h = 6;
            int ya = yc - h / 2;
            int xa = xc + w / 3;
            if (isOnScreen(xc, yc, wc, hc)) {
                // coinActive records whether the turret was on screen in the last draw.
                this.coinActive[i] = true;
                if (isOnScreen(xa, ya, w, h)) {
                    g.setClip(xa, ya, w, h);
                    g.drawImage(exitImage, xa - 42, ya - h * phase, 20);
                }

                if (phase == 0) xc += w / 3;

                int sub = 2;
                // Frame selection: enemyRange below 0 uses frame 1, 0..1000 uses frame 0, and
                // anything above uses frame 2.
                if (this.enemyRange[i] < 0) sub = 1;
                else if (this.enemyRange[i] <= 1000) sub = 0;

                g.setClip(xc, yc, wc, hc);
                g.drawImage(exitImage, xc - sub * wc, yc, 20);

                if (goalCount == 14 && selectedIndex == i) {
                    if (blinking) drawIcon(g, 7, xc + wc / 2, yc + hc / 2, true);
                    else drawIcon(g, 6, xc + wc / 2, yc + hc / 2, true);
                }
            } else this.coinActive[i] = false;
        }
    }

    public void drawTank(Graphics g, int idx, int px, int py) {
        if (this.boxBounds[idx * 5 + 4] == 1 || this.chainTimer[idx] > 0) {
            boolean canDraw = this.chainTimer[idx] == 0;
            int x = this.turretX[idx] - px;
            int y = this.turretY[idx] - py;
            // While chainTimer is below ten times the box top, the sprite rises from boxTop by
            // chainTimer/10. Once it has been seen on screen, turretFired keeps it drawn even if
            // it moves off.
            if (this.chainTimer[idx] > 0 && this.chainTimer[idx] < this.boxTop[idx][0] * 10) {
                if (this.turretFired[idx] || isOnScreen(this.boxLeft[idx][0] - px, this.boxTop[idx][0] - py, 11, 19)) {
                    this.turretFired[idx] = true;
                    y = this.boxTop[idx][0] - this.chainTimer[idx] / 10 - py;
                    canDraw = true;
                }
            }
            if (canDraw) {
                int frameOffset = 0;
                if (this.chainPhase[idx] == 1) frameOffset = 2;
                if (this.chainIndex[idx] == 0) frameOffset += getPhase();
                else frameOffset++;
                if (isOnScreen(x, y, 11, 19)) {
                    g.setClip(x, y, 11, 19);
                    g.drawImage(iconImage, x - frameOffset * 11, y, 20);
                    if (goalCount == 11 && selectedIndex == idx) {
                        if (blinking) drawIcon(g, 7, x + 5, y + 9, true);
                        else drawIcon(g, 6, x + 5, y + 9, true);
                    }
                }
            }
        }
    }

    public void drawTrack(Graphics g, int idx, int px, int py) {
        if (this.barBounds[idx * 5 + 4] == 1) {
            boolean wt = this.barHealth[idx] > 0;
            int x = this.barX[idx] - px;
            int y = this.barY[idx] - py;
            if (wt) {
                int frameOffset = 0;
                if (this.barFacing[idx] == 1) frameOffset = 2;
                if (this.barColor[idx] == 0 && this.barTimer[idx] == 0)
                    frameOffset += getPhase();
                else frameOffset++;

                // Alternate frames use a 5- or 6-pixel lower part, and the body is placed directly
                // above it.
                int type = (frameOffset % 2 == 0) ? 6 : 5;
                y += 19;
                int sub = 0;
                if (isOnScreen(x, y - type, 11, type)) {
                    g.setClip(x, y - type, 11, type);
                    g.drawImage(iconImage, x - frameOffset * 11, y - type - iconImage.getHeight() + type, 20);
                }
                y -= 19 + type;
                if (isOnScreen(x, y, 11, 19)) {
                    sub = (this.barFacing[idx] == 1) ? 1 : 0;
                    g.setClip(x, y, 11, 19);
                    g.drawImage(iconImage, x - sub * 11 - 44, y, 20);
                    if (goalCount == 12 && selectedIndex == idx) {
                        if (this.blinking) drawIcon(g, 7, x + 5, y + (19 + type) / 2, true);
                        else drawIcon(g, 6, x + 5, y + (19 + type) / 2, true);
                    }
                    if (this.barColor[idx] >= 0) {
                        int dir = 20;
                        if (this.barFacing[idx] == 0) dir = -20;
                        drawAim(g, x + 5, y + 11, dir);
                    }
                }
            }
        }
    }

    public void drawFogCell(Graphics g, int idx, int px, int py) {
        if (this.cellDirty[idx]) {
            // Cell fields are in 12-pixel tiles. A dirty cell is cleared only once it has been
            // painted on screen, so it stays pending until then.
            int xf = this.cellX[idx] * 12 - px;
            int yf = this.carLanes[idx] * 12 - py;
            int xAdd = this.carPositions[idx] * 12;
            int yAdd = this.cellHeight[idx] * 12;
            if (isOnScreen(xf, yf, xAdd, yAdd)) {
                g.setClip(0, 0, 128, 127);
                g.setColor(255, 255, 255);
                g.fillRect(xf, yf, xAdd, yAdd);
                this.cellDirty[idx] = false;
            }
        }
    }

}
