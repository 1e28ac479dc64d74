import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class BattleView extends BaseScreen {

   private boolean finished2 = false;
   private List menuList = null;
   private boolean menuShown = false;
   private int menuChoice;
   public Image bgImage = null;
   public Image cursorImage = null;
   public Image backgroundImage = null;
   public Image animTilesImage = null;
   public Image arrowImage = null;
   public Image exitImage = null;
   public Image borderImage = null;
   public Image iconImage = null;
   public int mapHeight;
   public int cameraX;
   public int cameraY;
   public int playerXFixed;
   public int playerYFixed;
   public int playerX;
   public int playerY;
   public int rentSpeed;
   public int carSpeed;
   public int ducking;
   public int carState;
   public boolean playerFlag;
   public int facing;
   public int goalCol;
   public int labelA;
   public int histFrame;
   public int levelNumber;
   public int fuelLevel;
   public int bonusTimer2;
   public int difficulty;
   public int selectedIndex;
   public int goalCount;
   public boolean blinking;
   public boolean falling;
   public int fireDelay;
   public int cooldown;
   public int cooldown3;
   public int flashTimer;
   public int endCount;
   private int[] hitX = new int[5];
   private int hitCol;
   private int hitRow;
   private int cooldown2;
   private int actorCount;
   private int bgFrame;
   private boolean[] curvedFlags;
   private boolean[] flagsB;
   private boolean loaded;
   private boolean confirmed;
   public int[] enemySpeed;
   public int cameraTarget;
   public int actorDir;
   public int[] actorSpeed;
   public int[] actorHealth;
   public int[] actorTimer;
   public int[] actorW;
   public boolean[] actorVisible;
   public int[][] actorPathX;
   public int blockerCountB;
   public int[] cellX;
   public int[] carLanes;
   public int[] carPositions;
   public int[] cellHeight;
   public boolean[] cellDirty;
   public boolean[] blockerFlagsB;
   public int ballCount;
   public int[] ballX;
   public int[] ballY;
   public int[] ballTimers;
   public int bombCount;
   public int[] bombX;
   public int[] bombY;
   public int[] crateX;
   public int frogTotal;
   public int[] flagX;
   public int[] flagY;
   public int barrierCount;
   public int[] barrierXFixed;
   public int[] barrierYFixed;
   public int[] barrierState;
   public int[] barrierValue;
   public int chainCount;
   public int[] turretX;
   public int[] turretY;
   public int[][] boxLeft;
   public int[] chainTimer;
   public int[] chainSpeed;
   public int flierCount;
   public int[] flierPos;
   public int[] flierPathPos;
   public int[] flierWait;
   public int barCount;
   public int[] barX;
   public int[] barY;
   public int[] barFill;
   public int animatedCount;
   public int[] coinCol;
   public int[] coinRow;
   private int idleTicks = 0;
   private boolean titleMode = false;

   private void updateInput() {
      this.updateEdgeFlags();
      if(this.carState != 4) {
         if(this.flagsB[4]) {
            // The action fires only when neither cooldown nor cooldown3 is running and the player
            // is not in state 3, 7 or already falling, so holding the key cannot retrigger it.
            if(this.carState != 3 && this.carState != 7 && !this.falling && this.cooldown == 0 && this.cooldown3 == 0) {
               // The charged path needs blinking, a goalCount other than -1 and difficulty above
               // zero; otherwise the goalCount dispatch below runs instead.
               if(this.goalCount != -1 && this.blinking && this.difficulty > 0) {
                  this.fireDelay = 1100;
                  this.falling = true;
                  this.cooldown = 500;
               } else {
                  // goalCount 3 shows a message rather than acting, so it is the one case that
                  // leaves cooldown3 unset.
                  if(this.goalCount != 3) {
                     this.cooldown3 = 500;
                  }

                  this.curvedFlags[4] = false;
                  if(this.goalCount == 11) {
                     this.updateTurret2(this.selectedIndex);
                  } else if(this.goalCount == 12) {
                     this.updateSaw(this.selectedIndex);
                  } else if(this.goalCount == 4) {
                     this.updateMine(this.selectedIndex);
                  } else if(this.goalCount == 8) {
                     this.pressButton(this.selectedIndex);
                  } else if(this.goalCount == 3) {
                     this.showLevelMessage(this.selectedIndex);
                  } else if(this.goalCount == 14) {
                     this.updateBall(this.selectedIndex);
                  } else if(this.goalCount == 16) {
                     this.updateSpike(this.selectedIndex);
                  }
               }
            }
         } else if(this.falling) {
            // fireDelay is scaled by 512/1000 before being passed on, e.g. 1100 * 512 / 1000 = 563
            // with integer division.
            this.applyMove(1, this.fireDelay * 512 / 1000, this.playerX, this.playerY, 11, 18, this.facing);
            this.falling = false;
         }
      }

      if(this.carState == 5) {
         this.updateSteering();
      } else {
         if(this.carState == 2 && !this.flagsB[2]) {
            this.setState(1);
         }

         if(this.flagsB[0]) {
            // Climbing up only continues in state 3 while a climbable tile is at both the current
            // y and 370 fixed units higher; any other case drops into the state-specific branches
            // below.
            if(this.carState != 8 && this.carState != 1 && this.carState != 6 && this.carState != 3 || !this.canMoveAny(this.playerX, this.playerY, 11, 18, this.rentSpeed, this.carSpeed) || !this.canMoveAny(this.playerX, this.playerYFixed - 370 >> 7, 11, 18, this.rentSpeed, this.carSpeed)) {
               if(this.carState == 7) {
                  this.carSpeed = -864;
                  this.setState(8);
               } else if(this.carState == 3) {
                  // Only when not loaded does leaving state 3 by jumping add a sideways push away
                  // from the facing side.
                  if(!this.loaded) {
                     if(this.facing == 0) {
                        this.ducking = -92;
                     } else {
                        this.ducking = 92;
                     }
                  }

                  this.carSpeed = -1080;
                  this.setState(1);
               } else if(this.carState == 4) {
                  if(this.loaded) {
                     this.carSpeed = -210;
                  } else {
                     this.carSpeed = -300;
                  }
               } else if(this.carState == 0 || this.carState == 9) {
                  this.carSpeed = -1080;
                  this.setState(1);
               }
            } else if(this.carState == 3) {
               this.carSpeed = -370;
               // When no climbable tile is 740 fixed units (about 5.8 pixels) above, the
               // up-direction flags are cleared so the climb frame stops pointing upward.
               if(!this.canMoveAny(this.playerX, this.playerYFixed - 740 >> 7, 11, 18, this.rentSpeed, this.carSpeed)) {
                  this.curvedFlags[0] = false;
                  this.curvedFlags[6] = false;
                  this.curvedFlags[5] = false;
               }
            } else {
               this.setState(3);
            }
         }

         if(this.flagsB[2]) {
            // Mirror of the up case: descending keeps going in state 3 only while a climbable tile
            // is found at the current y and 370 fixed units lower.
            if(this.carState != 3 && this.carState != 8 && this.carState != 1 && this.carState != 6 && this.carState != 2 || !this.canMoveAny(this.playerX, this.playerY, 11, 18, this.rentSpeed, this.carSpeed) || !this.canMoveAny(this.playerX, this.playerYFixed + 370 >> 7, 11, 18, this.rentSpeed, this.carSpeed)) {
               if(this.carState == 4) {
                  if(this.loaded) {
                     this.carSpeed = 210;
                  } else {
                     this.carSpeed = 300;
                  }
               } else if(this.carState == 7) {
                  this.setState(8);
               } else if(this.carState != 6 && this.carState != 8) {
                  this.setState(2);
               }
            } else if(this.carState == 3) {
               this.carSpeed = 370;
               if(!this.canMoveAny(this.playerX, this.playerYFixed + 740 >> 7, 11, 18, this.rentSpeed, this.carSpeed)) {
                  this.curvedFlags[2] = false;
                  this.curvedFlags[8] = false;
                  this.curvedFlags[7] = false;
               }
            } else {
               this.setState(3);
            }
         }

         if(this.flagsB[1]) {
            if(this.carState == 4) {
               if(this.loaded) {
                  this.ducking = 210;
               } else {
                  this.ducking = 300;
               }
            } else {
               this.ducking = 370;
            }

            this.facing = 1;
            // Moving sideways off a climbable tile in state 3 leaves the climb; with up also held
            // the same jump speed as a normal jump is applied.
            if(this.carState == 3 && !this.canMoveAny(this.playerX, this.playerY, 11, 18, this.rentSpeed, this.carSpeed)) {
               if(this.flagsB[0]) {
                  this.carSpeed = -1080;
               }

               this.setState(1);
            }

            // State 7 ends as soon as no hangable tile is found beside the player after the move.
            if(this.carState == 7 && !this.canJumpAny(this.playerX, this.playerY, 11, 18, this.rentSpeed, this.carSpeed)) {
               this.setState(8);
            }
         }

         if(this.flagsB[3]) {
            if(this.carState == 4) {
               if(this.loaded) {
                  this.ducking = -210;
               } else {
                  this.ducking = -300;
               }
            } else {
               this.ducking = -370;
            }

            this.facing = 0;
            if(this.carState == 3 && !this.canMoveAny(this.playerX, this.playerY, 11, 18, this.rentSpeed, this.carSpeed)) {
               if(this.flagsB[0]) {
                  this.carSpeed = -1080;
               }

               this.setState(1);
            }

            if(this.carState == 7 && !this.canJumpAny(this.playerX, this.playerY, 11, 18, this.rentSpeed, this.carSpeed)) {
               this.setState(8);
            }
         }
      }

      // Input edges are consumed once per call; clearing all nine flags here means a held key must
      // be re-reported before updateInput acts on it again.
      for(int i = 0; i < 9; ++i) {
         this.flagsB[i] = false;
      }

   }

   public boolean isInBlock(int x, int y) {
      for(int i = 0; i < this.blockerCountB; ++i) {
         // Blocker extents are stored in 12-pixel cells; x and y are pixels, and the right and
         // bottom edges are exclusive.
         if(this.blockerFlagsB[i] && x >= this.cellX[i] * 12 && x < (this.cellX[i] + this.carPositions[i]) * 12 && y >= this.carLanes[i] * 12 && y < (this.carLanes[i] + this.cellHeight[i]) * 12) {
            return true;
         }
      }

      return false;
   }

   public boolean canBridgeUp(int x, int y, int width, int height, int speedX, int speedY) {
      if(speedY >= 0) {
         return false;
      } else {
         int row = this.offsetRight(y, height) - 1;
         int upCol = this.offsetUp(x, width);
         int downCol = this.offsetDown(x, width);
         // Only checks the row when the probe lies on the last pixel of a 12-pixel cell, i.e.
         // exactly at a cell boundary while moving up.
         if(row % 12 != 11) {
            return false;
         } else if(tileCosts[this.getTileAt(upCol, row)] == 3) {
            return true;
         } else {
            return tileCosts[this.getTileAt(downCol, row)] == 3;
         }
      }
   }

   public boolean canStepDown(int x, int y, int width, int height, int speedX, int speedY) {
      if(speedY < 0) {
         return false;
      } else {
         int row = this.offsetLeft(y, height) + 1;
         int upCol = this.offsetUp(x, width);
         int downCol = this.offsetDown(x, width);
         // The probe must sit on the first pixel of a cell row, so a landing is only detected at a
         // cell boundary.
         if(row % 12 != 0) {
            return false;
         }

         int upCost = tileCosts[this.getTileAt(upCol, row)];
         // tiles of cost 2 only carry the player outside state 2
         boolean dropping = this.carState == 2;
         // Cost 3 always supports; cost 2 supports only when not in state 2. If neither column
         // supports, landing on a goal tile below still counts.
         if(upCost != 3 && (dropping || upCost != 2)) {
            int downCost = tileCosts[this.getTileAt(downCol, row)];
            if(downCost != 3 && (dropping || downCost != 2) && !this.isAboveGoal(x, y, width, height, speedX, speedY)) {
               return false;
            }

            return true;
         }

         return true;
      }
   }

   public boolean crossesLog(int x, int y, int width, int height, int speedX, int lastY) {
      int row = this.offsetLeft(y, height) + 1;
      int upCol = this.offsetUp(x, width);
      int downCol = this.offsetDown(x, width);
      int lastRow = this.offsetLeft(lastY, height) + 1;
      int top;
      int bottom;
      if(lastRow > row) {
         top = row;
         bottom = lastRow;
      } else {
         top = lastRow;
         bottom = row;
      }

      // Resets the log tracking fields before the scan; cooldown2 stays -1 when no log spans the
      // rows between lastY and y.
      this.cooldown2 = -1;
      this.actorCount = 0;
      this.bgFrame = 0;

      for(int i = 0; i < this.actorDir; ++i) {
         // The test accepts a log whose row range overlaps [top, bottom] in either order of
         // actorHealth and actorTimer, and only when not moving left.
         if(speedX >= 0 && (top <= this.actorHealth[i] && bottom >= this.actorTimer[i] || top <= this.actorTimer[i] && bottom >= this.actorHealth[i])) {
            this.cooldown2 = i;
            // Both probe columns must lie strictly inside the log span, so standing on its very
            // edge does not count.
            if(upCol > this.actorSpeed[i] && downCol < this.actorSpeed[i] + this.actorW[i]) {
               return true;
            }
         }
      }

      return false;
   }

   // negative when already blocked at y, otherwise derived from the distance to the first blocked row below
   public int hitTime(int x, int y, int width, int height, int speedX, int speedY) {
      int offset = 0;
      if(this.isBlockedAt(x, y, width, height, speedX, speedY)) {
         // Already blocked at y returns -height, the most negative result.
         return -height;
      } else {
         // Probes downward up to 1.5 × height pixels; e.g. height 18 scans at most 27 rows.
         for(; offset < 3 * height / 2 && !this.isBlockedAt(x, y + offset, width, height, speedX, speedY); ++offset) {
            ;
         }

         // A gap under two thirds of height is reported as negative depth, e.g. height 18, offset
         // 5 gives -13; a larger gap returns half of it, e.g. offset 20 gives 10.
         return offset < 2 * height / 3?-(height - offset):offset / 2;
      }
   }

   public boolean isBlockedAt(int x, int y, int width, int height, int speedX, int speedY) {
      int[] cols = new int[]{this.offsetDown(x, width), this.offsetUp(x, width)};

      for(int i = 0; i < 2; ++i) {
         if(this.isSolidTile(cols[i], y)) {
            return true;
         }
      }

      return false;
   }

   public boolean isBlockedPath(int x, int y, int width, int height, int speedX, int speedY) {
      int[] cols = new int[]{this.offsetDown(x, width), this.offsetUp(x, width)};
      int[] rows = new int[]{this.offsetRight(y, height), this.offsetLeft(y, height)};

      for(int r = 0; r < 2; ++r) {
         for(int c = 0; c < 2; ++c) {
            if(this.isSolidTile(cols[c], rows[r])) {
               return true;
            }
         }
      }

      for(int c = 0; c < 2; ++c) {
         // A water edge blocks only in the lower part of its cell, from pixel 5 of 12 downward.
         if(this.isWaterEdge(cols[c], rows[1]) && rows[1] % 12 > 4) {
            return true;
         }
      }

      return false;
   }

   public void setMessage(int message) {
      this.flashTimer = 800;
      this.endCount = message;
   }

   public boolean isSolidTile(int x, int y) {
      int tile;
      // Solid tiles are 16, 17, 21, 31, 33–35, 49, 50 and 56–61; every other tile, including 62,
      // is passable.
      if((tile = this.getTileAt(x, y)) != 16 && tile != 17 && tile != 21 && tile != 31 && (tile < 33 || tile > 35) && tile != 49 && tile != 50 && (tile < 56 || tile >= 62)) {
         return false;
      } else {
         return true;
      }
   }

   public boolean isSafeTile(int x, int y) {
      return this.getTileAt(x, y) == 2?true:false;
   }

   public void spawnCoins(int x, int y, int width, int height) {
      int centerX = x + width / 2;

      // Samples two points below centerX, at y + height/2 and y + height, so each of the two
      // halves can collect its own pickup.
      for(int i = 0; i < 2; ++i) {
         y += height / 2;
         int tile = this.getTileAt(centerX, y);
         boolean coin = tile == 20 || tile == 21 || tile == 30 || tile == 31;
         boolean item = tile == 19;
         boolean refill = tile == 1;
         if(coin) {
            ++this.bonusTimer2;
            this.setMessage(19);
            // Tiles 21 and 31 become tile 17 once collected; the other coin tiles become 23.
            if(tile != 21 && tile != 31) {
               this.setTilePixel(centerX, y, 23);
            } else {
               this.setTilePixel(centerX, y, 17);
            }
         } else if(item && this.labelA < 6) {
            ++this.labelA;
            this.setMessage(17);
            this.setTilePixel(centerX, y, 0);
         } else if(refill && this.difficulty < 10) {
            // Refill adds 5 and clamps at 10, e.g. difficulty 8 becomes 10, not 13.
            this.difficulty += 5;
            if(this.difficulty > 10) {
               this.difficulty = 10;
            }

            this.setMessage(18);
            this.setTilePixel(centerX, y, 0);
         }
      }

   }

   public boolean isWaterEdge(int x, int y) {
      int tile = this.getTileAt(x, y);
      int below = y + 12;
      // Cells on or beyond the second-to-last map row count as supported, so the map bottom never
      // needs a solid tile beneath.
      boolean supported = below >= 12 * (this.mapHeight - 1) || this.isSolidTile(x, below);
      if(tile == 13 && supported) {
         return true;
      } else {
         return false;
      }
   }

   public boolean isAboveGoal(int x, int y, int width, int height, int speedX, int speedY) {
      int centerX = x + width / 2;
      int row = this.offsetLeft(y, height) + 1 + 12;
      // The probe one cell below is clamped to the last map pixel row so getTileAt is not asked
      // for a row past the map.
      if(row >= this.mapHeight * 12) {
         row = this.mapHeight * 12 - 1;
      }

      if(this.getTileAt(centerX, row) == 12) {
         return true;
      } else {
         return false;
      }
   }

   public boolean isLaneBlocked(int lane) {
      int startX = this.computeHeight(lane, 0);
      int startY = this.computeOffset(lane, 0);
      int endX = this.computeHeight(lane, this.enemySpeed[lane] - 1);
      int endY = this.computeOffset(lane, this.enemySpeed[lane] - 1);
      int left;
      int spanX;
      if(startX < endX) {
         left = startX;
         spanX = endX - startX;
      } else {
         left = endX;
         spanX = startX - endX;
      }

      // Lane bounds come from its first and last points; the horizontal span is normalised but the
      // vertical span is endY - startY and may be negative.
      return this.overlaps(left, startY, spanX, endY - startY, this.playerX, this.playerY, 11, 18);
   }

   public boolean isLaneAlignedBlocked(int lane) {
      int startX = this.computeHeight(lane, 0) - this.cameraX;
      int startY = this.computeOffset(lane, 0) - this.cameraY;
      int endX = this.computeHeight(lane, this.enemySpeed[lane] - 1) - this.cameraX;
      int endY = this.computeOffset(lane, this.enemySpeed[lane] - 1) - this.cameraY;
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

   public int getLaneCount() {
      return 13;
   }

   // returns {lane index, position along the lane in 1/128 steps}, or {-1, -1} when none is near
   public int[] findLaneAt(int x, int y) {
      int[] result = new int[]{-1, -1};
      // Shifts to roughly the player box centre (11×18) before measuring distance to lane points.
      x += 5;
      y += 9;

      for(int lane = 0; lane < this.cameraTarget && result[0] == -1; ++lane) {
         // The lane in goalCol is skipped while in state 6, so the lane already being ridden is
         // not picked again.
         if((this.goalCol != lane || this.carState != 6) && this.isLaneBlocked(lane)) {
            for(int point = 1; point < this.enemySpeed[lane] && result[0] == -1; ++point) {
               int pointX = this.computeHeight(lane, point);
               int pointY = this.computeOffset(lane, point);
               int dx = pointX - x;
               int dy = pointY - y;
               if(abs(dx) < 5 && abs(dy) < 9) {
                  abs(this.computeOffset(lane, point + 1) - y);
                  // Position is point × 128 adjusted by the vertical offset in 12-pixel units,
                  // e.g. point 3, dy 6 gives 384 - 64 = 320.
                  result[1] = (point << 7) - 128 * dy / 12;
                  // Clamped to [128, (enemySpeed - 1) × 128] so the result stays between the
                  // second and last lane points.
                  if(result[1] < 128) {
                     result[1] = 128;
                  } else if(result[1] > (this.enemySpeed[lane] - 1) * 128) {
                     result[1] = (this.enemySpeed[lane] - 1) * 128;
                  }

                  result[0] = lane;
               }
            }
         }
      }

      return result;
   }

   public boolean isMoveAllowed(int tile) {
      return tile == 7?true:false;
   }

   public boolean canMoveLeft(int x, int y, int width, int height, int speedX, int speedY) {
      int col = this.offsetDown(x, width) - 1;
      int row = this.offsetRight(y, height);
      if(this.facing != 1 && speedX <= 0) {
         return this.isMoveAllowed(this.getTileAt(col, row));
      } else {
         return false;
      }
   }

   public boolean canMoveRight(int x, int y, int width, int height, int speedX, int speedY) {
      int col = this.offsetUp(x, width) + 1;
      int row = this.offsetRight(y, height);
      if(this.facing != 0 && speedX >= 0) {
         return this.isMoveAllowed(this.getTileAt(col, row));
      } else {
         return false;
      }
   }

   public boolean canMoveAny(int x, int y, int width, int height, int speedX, int speedY) {
      if(!this.canMoveLeft(x, y, width, height, speedX, speedY) && !this.canMoveRight(x, y, width, height, speedX, speedY)) {
         return false;
      } else {
         return true;
      }
   }

   public boolean isFacingSafe(int tile) {
      return this.facing == 1 && tile == 3 && this.carSpeed >= 0 || this.facing == 0 && tile == 4 && this.carSpeed >= 0?true:false;
   }

   public boolean canJumpLeft(int x, int y, int width, int height, int speedX, int speedY) {
      int col = this.offsetDown(x, width);
      int row = y + 3;
      if(this.facing != 1 && speedX <= 0) {
         // Hanging is only grabbed in the upper half of a 12-pixel cell, and records the cell in
         // hitCol and hitRow.
         if(row % 12 < 6 && this.isFacingSafe(this.getTileAt(col, row))) {
            this.hitCol = col / 12;
            this.hitRow = row / 12;
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public boolean canJumpRight(int x, int y, int width, int height, int speedX, int speedY) {
      int col = this.offsetUp(x, width);
      int row = y + 3;
      if(this.facing != 0 && speedX >= 0) {
         if(row % 12 < 6 && this.isFacingSafe(this.getTileAt(col, row))) {
            this.hitCol = col / 12;
            this.hitRow = row / 12;
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public boolean canJumpAny(int x, int y, int width, int height, int speedX, int speedY) {
      if(!this.canJumpLeft(x, y, width, height, speedX, speedY) && !this.canJumpRight(x, y, width, height, speedX, speedY)) {
         return false;
      } else {
         return true;
      }
   }

   public boolean isBlockedLeft(int x, int y, int width, int height, int speedX, int speedY) {
      if(speedX >= 0) {
         return false;
      } else {
         int topRow = this.offsetRight(y, height);
         int bottomRow = this.offsetLeft(y, height);
         int col;
         // Only acts when the probe column is the last pixel of a cell, i.e. the player is flush
         // against the cell boundary to the left.
         if((col = this.offsetDown(x, width) - 1) % 12 != 11) {
            return false;
         } else if(tileCosts[this.getTileAt(col, bottomRow)] == 3) {
            return true;
         } else {
            return tileCosts[this.getTileAt(col, topRow)] == 3;
         }
      }
   }

   public boolean isBlockedRight(int x, int y, int width, int height, int speedX, int speedY) {
      if(speedX <= 0) {
         return false;
      } else {
         int topRow = this.offsetRight(y, height);
         int bottomRow = this.offsetLeft(y, height);
         int col;
         if((col = this.offsetUp(x, width) + 1) % 12 != 0) {
            return false;
         } else if(tileCosts[this.getTileAt(col, bottomRow)] == 3) {
            return true;
         } else {
            return tileCosts[this.getTileAt(col, topRow)] == 3;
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
      int row = this.offsetLeft(y, height) + 1;
      if(this.isSafeTile(this.playerX + 5, row)) {
         return true;
      } else if(this.collidesAt(this.playerX, this.playerY, width, height)) {
         return true;
      } else {
         return false;
      }
   }

   public boolean collidesAt(int x, int y, int width, int height) {
      // Shrinks the box by one pixel each side for pickups, bombs and barriers, then by two more
      // below for smaller hazards.
      x += 1;
      y += 1;
      width -= 2;
      height -= 2;

      for(int i = 0; i < this.animatedCount; ++i) {
         if(this.isDamaged(i) == 1) {
            int coinX = this.coinCol[i] * 12;
            int coinY = this.coinRow[i] * 12;
            int row = this.offsetLeft(y, height) + 1;
            int col = this.offsetDown(x, width);
            // Coin overlap uses the two-pixel strip just below the player, so only standing on the
            // tile counts.
            if(this.overlaps(coinX, coinY, 24, 12, col, row, this.offsetUp(x, width) - col, 2)) {
               return true;
            }
         }
      }

      for(int i = 0; i < this.bombCount; ++i) {
         if(this.crateX[i] > 0 && this.overlaps(this.bombX[i], this.bombY[i], 30, 23, x, y, width, height)) {
            return true;
         }
      }

      if(this.barrierCount > 0) {
         for(int i = 0; i < this.barrierCount; ++i) {
            // Barrier positions are in 1/512 units, so >> 9 converts them to pixels.
            if(this.barrierValue[i] > 0 && this.overlaps(this.barrierXFixed[i] >> 9, this.barrierYFixed[i] >> 9, 13, 10, x, y, width, height)) {
               return true;
            }
         }
      }

      x += 2;
      y += 2;
      width -= 4;
      height -= 4;

      for(int i = 0; i < this.ballCount; ++i) {
         if(this.ballTimers[i] > 0 && this.overlaps(this.ballX[i], this.ballY[i], 14, 15, x, y, width, height)) {
            return true;
         }
      }

      for(int i = 0; i < this.chainCount; ++i) {
         if(this.chainTimer[i] == 0 && this.chainSpeed[i] > 0 && this.overlaps(this.turretX[i], this.turretY[i], 11, 9, x, y, width, height)) {
            // In state 7 a hazard only hits from below, when the player box top is above it.
            if(this.carState != 7) {
               return true;
            }

            if(y < this.turretY[i]) {
               return true;
            }
         }
      }

      for(int i = 0; i < this.barCount; ++i) {
         if(this.barFill[i] > 0 && this.overlaps(this.barX[i], this.barY[i], 11, 9, x, y, width, height)) {
            if(this.carState != 7) {
               return true;
            }

            if(y < this.barY[i]) {
               return true;
            }
         }
      }

      for(int i = 0; i < this.flierCount; ++i) {
         if(this.flierWait[i] == 0 && this.flierPathPos[i] != -1) {
            // flierPos holds x and y pairs, so flier i uses entries 2i and 2i+1; the 9×9 box is
            // centred on that point.
            int xIndex = i << 1;
            int yIndex = xIndex + 1;
            if(this.overlaps(this.flierPos[xIndex] - 4, this.flierPos[yIndex] - 4, 9, 9, x, y, width, height)) {
               return true;
            }
         }
      }

      // Flags only collide in state 4, with the box trimmed a further pixel top and bottom.
      if(this.carState == 4) {
         ++y;
         height -= 2;
         if(this.frogTotal > 0) {
            for(int i = 0; i < this.frogTotal; ++i) {
               if(this.overlaps(this.flagX[i], this.flagY[i], 11, 10, x, y, width, height)) {
                  return true;
               }
            }

            return false;
         }
      }

      return false;
   }

   private int computeFrameState() {
      if(this.carState == 4) {
         // In state 4 any direction flag switches to the score-level frame; none gives frame 0.
         return !this.curvedFlags[3] && !this.curvedFlags[5] && !this.curvedFlags[6] && !this.curvedFlags[1] && !this.curvedFlags[7] && !this.curvedFlags[8] && !this.curvedFlags[0] && !this.curvedFlags[2]?0:this.getScoreLevel();
      } else if(this.cooldown3 > 0) {
         return 5;
      } else if(this.canStepDown(this.playerX, this.playerY, 11, 18, this.rentSpeed, this.carSpeed) && (this.carState == 0 || this.carState == 2 || this.carState == 6 || this.carState == 8) || this.carState == 9) {
         return !this.curvedFlags[2] && (this.curvedFlags[3] || this.curvedFlags[5] || this.curvedFlags[6] || this.curvedFlags[1] || this.curvedFlags[8] || this.curvedFlags[7])?this.getPhase():2;
      } else if(this.carState == 5) {
         return !this.curvedFlags[0] && !this.curvedFlags[2]?4:3 + this.getPhase();
      } else if(this.carState == 3) {
         return !this.curvedFlags[0] && !this.curvedFlags[5] && !this.curvedFlags[6] && !this.curvedFlags[2] && !this.curvedFlags[7] && !this.curvedFlags[8]?4:3 + this.getPhase();
      } else {
         return this.carState == 7?3:0;
      }
   }

   public void tickIdle() {
      if(this.carState == 4) {
         if(!this.titleMode) {
            // In state 4 idleTicks grows by 60 per call and switches titleMode after passing 3500,
            // about 59 calls; leaving state 4 counts it back down.
            this.idleTicks += 60;
            if(this.idleTicks > 3500) {
               this.titleMode = true;
               SoundPlayer.play(13, 50);
            }
         }

         // A non-negative hitTime means support within reach, which refills fuel; otherwise fuel
         // drains by 60 and losing all of it costs a life.
         if(this.hitTime(this.playerX, this.playerY, 11, 18, this.rentSpeed, this.carSpeed) >= 0) {
            this.fuelLevel += 600;
            if(this.fuelLevel > 30000) {
               this.fuelLevel = 30000;
               return;
            }
         } else {
            this.fuelLevel -= 60;
            if(this.fuelLevel < 0) {
               this.fuelLevel = 0;
               this.loseLife();
               return;
            }
         }
      } else {
         if(this.titleMode) {
            this.idleTicks -= 60;
            if(this.idleTicks < 0) {
               this.titleMode = false;
               SoundPlayer.play(12, 50);
            }
         }

         this.fuelLevel += 600;
         if(this.fuelLevel > 30000) {
            this.fuelLevel = 30000;
         }
      }

   }

}
