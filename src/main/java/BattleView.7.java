import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class BattleView extends BaseScreen {
   private boolean finished2 = false;
   private boolean exiting = false;
   private List menuList = null;
   private int gameState;
   private int fillLevel;
   private boolean finished = false;
   private int livesLeft;
   private int elapsedTime;
   public Image bgImage = null;
   public Image cursorImage = null;
   public Image backgroundImage = null;
   public Image animTilesImage = null;
   public Image arrowImage = null;
   public Image exitImage = null;
   public Image borderImage = null;
   public Image iconImage = null;
   public int cameraX;
   public int cameraY2;
   public int playerX2;
   public int playerY2;
   public int hitCounter;
   public int labelA;
   public int checkpoint;
   public int bonusTimer3;
   public int fuelLevel;
   public int bonusTimer2;
   public int difficulty;
   public int selectedIndex;
   public int goalCount;
   public boolean blinking;
   public int flashTimer;
   public int endCount;
   private int[] playerX;
   private int[] playerY;
   private int[] moving;
   private int[] queueD;
   private int[] queueE;
   private int[] hitX = new int[5];
   private int[] fireTimers = new int[5];
   private int[] hitType = new int[5];
   private int[] hitTimer = new int[5];
   private int fadeLevel;
   private boolean dirtyFlag;
   private Font font;
   private int[] lineColors = new int[100];
   private int messageWidth;
   private int messageHeight;
   private int messageX;
   private int messageY;
   private int lineCount = 0;
   private String[] lines = new String[100];
   private int linesPerPage;
   private int queueTail;
   private int scrollDelta;
   private boolean paintFlag = false;
   private Font currentFont;
   private boolean[] curvedFlags;
   private boolean[] flagsB;
   private boolean finished3 = false;
   private boolean confirmed;
   public int gameMode;
   public int bonusTimer;
   public int bonusX;
   public int bonusY;
   public int[] baseHeights;
   public int[] baseOffsets;
   public int[] enemyHealth;
   public int[] amplitudes;
   public int[] enemyFrame;
   public int[] enemySpeed;
   public int cameraTarget;
   public int[] pointX;
   public int[] pointY;
   public int[] actorX;
   public int[] actorY;
   public int[] actorType;
   public int[] actorState;
   public int[] actorFrame;
   public int patchCount;
   public int[] actorSpeed;
   public int[] cellFlags;
   public int[] actorTimer;
   public int[] actorW;
   public int[] actorH;
   public boolean[] actorAlive;
   public boolean[] actorVisible;
   public boolean[] actorFlip;
   public int[] actorGroup;
   public int[][] actorPathX;
   public int[][] actorPathY;
   public int[] moverSpeedScale;
   public int[] blockerIdsA;
   public int[] moverPathPos;
   public int blockerCountB;
   public int[] cellX;
   public int[] carLanes;
   public int[] carPositions;
   public boolean[] platformSolid;
   public int[] cellHeight;
   public boolean[] cellDirty;
   public boolean[] blockerFlagsB;
   public boolean[] platformHit;
   public int[] blockerIdsB;
   public int[] doorX;
   public int[] doorY;
   public int[] doorWidth;
   public int[] doorHeight;
   public int[] doorState;
   public int[] doorKey;
   public int[] buttonX;
   public int[] buttonY;
   public int[] buttonActions;
   public int[] buttonIds;
   public int ballCount;
   public boolean[] ballActive;
   public int[] ballX;
   public int[] ballY;
   public int[] ballTimers;
   public int[] ballRange;
   public int bombCount;
   public int[] bombX;
   public int[] bombY;
   public int[] bombTimer;
   public int[] bombState;
   public int[] bombRange;
   public int frogTotal;
   public int[] flagX;
   public int[] flagY;
   public int[] flagSide;
   public int[] flagActive;
   public int[] flagTimer;
   public int[] flagPathLen;
   public int[][] flagPathX;
   public int[][] flagPathY;
   public int[] flagPathPos;
   public int barrierCount;
   public int[] barrierX;
   public int[] barrierY;
   public int[] barrierWidth;
   public int[] barrierHeight;
   public int[] barrierState;
   public int[] barrierValue;
   public int[] barrierTimer;
   public int[] barrierXFixed;
   public int[] barrierYFixed;
   public int[] barrierSpeed;
   public int chainCount;
   public int[] chainIndex;
   public int[] chainTimer;
   public int[] chainSpeed;
   public int[] chainPhase;
   public int[] boxCount;
   public int[][] boxLeft;
   public int[][] boxTop;
   public int[] boxFlags;
   public int[] chainX;
   public int[] chainY;
   public int[] chainDir;
   public boolean[] chainFired;
   public int flierCount;
   public int[] flierPos;
   public int[] flierRepeatDelay;
   public int[] flierPathLen;
   public int[][] flierPathX;
   public int[][] flierPathY;
   public int[] flierPathPos;
   public int[] flierWait;
   public int[] flierSpeed;
   public int trackCount;
   public int[] trackX;
   public int[] trackY;
   public int[] trackWidth;
   public int[] trackHeight;
   public int[] trackSegments;
   public int[][] trackSegX;
   public int[][] trackSegY;
   public int[] trackColor;
   public int[] trackTimer;
   public int[] trackFill;
   public int[] trackState;
   public int animatedCount;
   public int[] coinX;
   public int[] coinRow;
   public int[] animPos;
   public int animPeriod;
   public int[] targetX;
   public int[] targetY;
   public int[] coinState;

   // 1 while the animation of the given item is in the first third of its period, else 0
   public int isLow(int index) {
      return this.animPos[index] < this.animPeriod / 3 ? 1 : 0;
   }

   public void drawSprites(Graphics g, int offsetX, int offsetY) {
      for(int i = 0; i < this.patchCount; ++i) {
         this.drawTerrainPatch(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.frogTotal; ++i) {
         this.drawFlag(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.chainCount; ++i) {
         this.drawTank(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.ballCount; ++i) {
         this.drawTurret(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.bombCount; ++i) {
         this.drawMeter(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.barrierCount; ++i) {
         this.drawTarget(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.trackCount; ++i) {
         this.drawTrack(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.blockerCountB; ++i) {
         this.drawFogCell(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.cameraTarget; ++i) {
         this.drawCurve(g, i, offsetX, offsetY);
      }

      for(int i = 0; i < this.flierCount; ++i) {
         this.drawMarker(g, i, offsetX, offsetY);
      }

      this.drawMovingUnits(g, offsetX, offsetY);
   }

   public void drawAngledLine(Graphics g, int x, int y, int angle) {
      // Line length is four thirds of the icon image height; sine/cosine are scaled by 256, so
      // dividing by 256 gives pixels. Example: icon height 12 gives length 16, and at angle 0 the
      // offset is sine(0)*16/256 horizontally.
      int length = 4 * this.iconImage.getHeight() / 3;
      int dx = length * this.sine(angle) / 256;
      int dy = length * this.cosine(angle) / 256;
      // Shifts the start back by half the vector so the line is centred on the given point rather
      // than starting at it.
      x -= dx / 2;
      y -= dy / 2;
      int left;
      int right;
      // Builds a bounding box with non-negative width and height from a vector whose components
      // may be negative, because isOnScreen takes a left/top corner and a size.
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
         // Resets the clip to the full 128x127 play area, since earlier drawing may have left a
         // narrower clip set.
         g.setClip(0, 0, 128, 127);
         g.setColor(0, 0, 0);
         // Both endpoints are drawn one pixel below y; the same call is issued twice with
         // identical arguments.
         g.drawLine(x, y + 1, x + dx, y + dy);
         g.drawLine(x, y + 1, x + dx, y + dy);
      }

   }

   public void drawMovingUnits(Graphics g, int offsetX, int offsetY) {
      // Always walks exactly 8 slots, so playerX, playerY, moving, queueD and queueE must each
      // hold at least 8 entries.
      for(int i = 0; i < 8; ++i) {
         int offset = 5 * i;
         // Kind 5 is drawn as an angled line; any other non-zero kind is drawn as the icon with
         // that number, and 0 means the slot is empty.
         if(this.moving[i] == 5) {
            // Positions are stored with 7 fractional bits; shifting right by 7 converts to pixels
            // before subtracting the camera offset.
            int x = (this.playerX[i] >> 7) - offsetX;
            int y = (this.playerY[i] >> 7) - offsetY;
            int angle;
            // Guards the division; a zero queueD gives a level line instead of an exception.
            if(this.queueD[i] != 0) {
               // The ratio queueE/queueD is scaled to degrees and negated, e.g. queueE 1 and
               // queueD 2 give -22. Integer division truncates toward zero.
               angle = -45 * this.queueE[i] / this.queueD[i];
            } else {
               angle = 0;
            }

            // Clamps the tilt to the range -45..45 whatever the ratio was.
            if(angle > 45) {
               angle = 45;
            } else if(angle < -45) {
               angle = -45;
            }

            this.drawAngledLine(g, x, y, angle);
         } else if(this.moving[i] != 0) {
            int x = (this.playerX[i] >> 7) - offsetX;
            int y = (this.playerY[i] >> 7) - offsetY;
            this.drawIcon(g, this.moving[i], x, y, true);
         }
      }

   }

   public void drawSelection(Graphics g, int offsetX, int offsetY) {
      // Only goalCount 3 and 8 draw a selection marker; 3 uses the target arrays and 8 the button
      // arrays, both indexed by selectedIndex, so that index must be valid for the array in use.
      if(this.goalCount == 3) {
         this.drawIcon(g, 6, this.targetX[this.selectedIndex] + 6 - offsetX, this.targetY[this.selectedIndex] + 6 - offsetY, true);
      } else if(this.goalCount == 8) {
         // While blinking, icon 7 replaces icon 6, giving the selected button an alternate look.
         if(this.blinking) {
            this.drawIcon(g, 7, this.buttonX[this.selectedIndex] + 6 - offsetX, this.buttonY[this.selectedIndex] + 6 - offsetY, true);
         } else {
            this.drawIcon(g, 6, this.buttonX[this.selectedIndex] + 6 - offsetX, this.buttonY[this.selectedIndex] + 6 - offsetY, true);
         }
      }

   }

   public void drawHits(Graphics g, int offsetX, int offsetY) {
      for(int i = 0; i < 5; ++i) {
         // A slot is shown only when it has a type (-1 marks unused) and its timer is still
         // positive; fireTimers holds the y coordinate here.
         if(this.hitType[i] != -1 && this.hitTimer[i] > 0) {
            this.drawIcon(g, this.hitType[i], this.hitX[i] - offsetX, this.fireTimers[i] - offsetY, true);
         }
      }

   }

   public void drawFlash(Graphics g, int offsetX, int offsetY) {
      if(this.flashTimer > 0) {
         // The icon rises as flashTimer counts down: 800 gives lift 0, 400 gives lift 3 (5 - 2),
         // and values near 0 give lift 5. Values above 800 make lift negative.
         int lift = 5 - 5 * this.flashTimer / 800;
         int x = this.playerX2 + 5 - offsetX;
         int y = this.playerY2 - 1 - offsetY - lift;
         this.drawIcon(g, this.endCount, x, y, true);
      }

   }

   public void drawAnimated(Graphics g, int offsetX, int offsetY) {
      for(int i = 0; i < this.animatedCount; ++i) {
         // Only items in the first third of their period are drawn, which produces a blinking
         // effect.
         if(this.isLow(i) == 1) {
            // Grid cells are 12 pixels; the 24x24 clip covers two cells wide and starts one cell
            // above the item's row.
            int x = this.coinX[i] * 12 - offsetX;
            int y = this.coinRow[i] * 12 - offsetY - 12;
            int width = 24;
            int height = 24;
            if(this.isOnScreen(x, y, width, height)) {
               g.setClip(x, y, width, height);
               // The image is drawn 12 pixels above the clip top, so only the lower part of
               // animTilesImage shows through the clip.
               y -= 12;
               g.drawImage(this.animTilesImage, x, y, 20);
            }
         }
      }

   }

   public void paintFrame(Graphics g) {
      // Every layer below is drawn in this order, so later layers (hits, player, HUD, message)
      // overlay earlier ones.
      g.setClip(0, 0, 128, 127);
      this.drawMap(g, 0, 0, 128, 127, this.cameraX, this.cameraY2);
      this.drawAnimated(g, this.cameraX, this.cameraY2);
      this.drawSprites(g, this.cameraX, this.cameraY2);
      this.drawHits(g, this.cameraX, this.cameraY2);
      if(this.bonusTimer > 0) {
         // The bonus icon number is offset from 15 by the score level, so icons 15 and up must
         // exist for each level getScoreLevel returns.
         this.drawIcon(g, 15 + this.getScoreLevel(), this.bonusX - this.cameraX, this.bonusY - this.cameraY2, true);
      }

      // The player unit is hidden while checkpoint is positive, except during phase 0.
      if(this.checkpoint <= 0 || this.getPhase() == 0) {
         this.drawUnit(g, this.cameraX, this.cameraY2, this.playerX2, this.playerY2);
      }

      this.drawFlash(g, this.cameraX, this.cameraY2);
      this.drawSelection(g, this.cameraX, this.cameraY2);
      this.drawHud(g);
      if(this.paintFlag) {
         this.drawMessage(g);
      }

   }

   public void drawHud(Graphics g) {
      // The icon in the top-left corner shows either when bonusTimer3 is 0 or during phase 1.
      if(this.bonusTimer3 == 0 || this.getPhase() == 1) {
         this.drawIcon(g, 2, 4, 3, false);
      }

      this.drawIcon(g, 3, 64, 3, false);
      this.drawIcon(g, 4, 124, 3, false);
      // 30000 acts as a marker for "no energy bar"; any other fuelLevel draws it.
      if(this.fuelLevel != 30000) {
         this.drawEnergyBar(g);
      }

   }

   public void drawHealthBar(Graphics g, int baseY) {
      // Bar is 64 pixels wide and 5 high (64/12 in integer arithmetic), centred horizontally at x
      // 32.
      int barHeight = 64 / 12;
      // fillLevel is taken out of 5: level 2 fills 25 pixels (128/5). A fillLevel above 5 makes
      // the grey width negative.
      int filled = 64 * this.fillLevel / 5;
      int barX = (128 - 64) / 2;
      int barY = baseY - barHeight - 10;
      g.setColor(230, 20, 0);
      g.fillRect(barX, barY, filled, barHeight);
      g.setColor(90, 90, 90);
      g.fillRect(barX + filled, barY, 64 - filled, barHeight);
      g.setColor(255, 255, 255);
      // Two outlines, one and two pixels outside the bar, form a white inner border and a green
      // outer border.
      g.drawRect(barX - 1, barY - 1, 64 + 1, barHeight + 1);
      g.setColor(5, 180, 30);
      g.drawRect(barX - 2, barY - 2, 64 + 3, barHeight + 3);
   }

   public void drawStatus(Graphics g, int unused) {
      g.setClip(0, 0, 128, 127);
      this.setPaletteColor(g, 2);
      g.fillRect(0, 0, 128, 127);
      this.applyFont(g, Font.getFont(64, 1, 8));
      this.drawHealthBar(g, 61);
      // gameMode 0..15 is split into groups of 3, 3, 4, 2, 3 and 1; each group has its own title
      // text (20..25) and index counts from 1 within the group. Example: gameMode 7 gives text 22
      // and "2 / 4".
      if(this.gameState == 2 && this.gameMode >= 0 && this.gameMode < 16) {
         int textId;
         int index;
         int total;
         if(this.gameMode < 3) {
            textId = 20;
            index = this.gameMode + 1;
            total = 3;
         } else if(this.gameMode < 6) {
            index = this.gameMode + 1 - 3;
            textId = 21;
            total = 3;
         } else if(this.gameMode < 10) {
            index = this.gameMode + 1 - 6;
            textId = 22;
            total = 4;
         } else if(this.gameMode < 12) {
            index = this.gameMode + 1 - 10;
            textId = 23;
            total = 2;
         } else if(this.gameMode < 15) {
            index = this.gameMode + 1 - 12;
            textId = 24;
            total = 3;
         } else {
            index = this.gameMode + 1 - 15;
            textId = 25;
            total = 1;
         }

         String title = GameMIDlet.getText(textId);
         g.drawString(title, (128 - this.getTextWidth(title)) / 2, 63, 20);
         String detail;
         // A single-mode group shows text 31 instead of a "1 / 1" counter.
         if(total > 1) {
            detail = "" + index + " / " + total;
         } else {
            detail = "" + GameMIDlet.getText(31);
         }

         g.drawString(detail, (128 - this.getTextWidth(detail)) / 2, 65 + this.getLineHeight(), 20);
      }

      // Set even when no title was drawn, so the status screen always counts as done after one
      // call.
      this.finished = true;
   }

   public void applyFont(Graphics g, Font newFont) {
      g.setFont(newFont);
      this.currentFont = newFont;
   }

   public int getTextWidth(String text) {
      // Needs applyFont to have run first; currentFont is not set anywhere else shown here.
      return this.currentFont.stringWidth(text);
   }

   public int getLineHeight() {
      return this.currentFont.getHeight();
   }

   public void clearSlot4() {
      this.curvedFlags[4] = false;
      this.flagsB[4] = false;
   }

   /**
    * Clears slots 0..3 and 5..8 in both flag arrays; slot 4 is left alone and is handled by
    * clearSlot4.
    */
   public void clearAllSlots() {
      this.curvedFlags[6] = false;
      this.curvedFlags[0] = false;
      this.curvedFlags[5] = false;
      this.curvedFlags[3] = false;
      this.curvedFlags[1] = false;
      this.curvedFlags[8] = false;
      this.curvedFlags[2] = false;
      this.curvedFlags[7] = false;
      this.flagsB[6] = false;
      this.flagsB[0] = false;
      this.flagsB[5] = false;
      this.flagsB[3] = false;
      this.flagsB[1] = false;
      this.flagsB[8] = false;
      this.flagsB[2] = false;
      this.flagsB[7] = false;
   }

   /**
    * Resets the message box and empties the line buffer; text must be added with addText before
    * anything is shown.
    */
   public void initMessage(Font messageFont, int x, int y, int width, int height, boolean framed) {
      this.dirtyFlag = framed;
      this.paintFlag = false;
      this.font = messageFont;
      this.messageWidth = width;
      // Lines may be at most width - 8 pixels wide, leaving a 4-pixel margin on each side.
      this.fadeLevel = width - 8;
      this.messageHeight = height;
      this.messageX = x;
      this.messageY = y;
      // Room for text is the box height minus 22 pixels of frame and arrows. Example: height 80
      // with a 12-pixel font gives 4 lines per page.
      this.linesPerPage = (this.messageHeight - 20 - 2) / this.font.getHeight();
      this.lineCount = 0;
      this.scrollDelta = 0;
      this.queueTail = 0;

      for(int i = 0; i < 100; ++i) {
         this.lines[i] = null;
      }

   }

   /**
    * Appends to any lines already held; lineCount is not reset here. The buffer holds 100 lines
    * and has no bound check.
    */
   public void addText(String text, int color) {
      int end = 0;
      int start = 0;
      String separator = "\n";

      // Splits on "\n"; a text ending in a newline yields no trailing empty line, because the loop
      // stops when end reaches the length.
      while(end < text.length()) {
         end = text.indexOf(separator, start);
         if(end == -1) {
            end = text.length();
         }

         String paragraph = text.substring(start, end);
         // Two adjacent newlines produce an empty line so that blank lines survive.
         if(start == end) {
            this.lines[this.lineCount] = "";
            this.lineColors[this.lineCount] = color;
            ++this.lineCount;
         } else {
            this.wrapLine(paragraph, color);
         }

         start = end + separator.length();
      }

      // Clears every slot after the last line so stale text from an earlier message cannot appear.
      for(int i = this.lineCount; i < this.lines.length; ++i) {
         this.lines[i] = null;
      }

      this.paintFlag = true;
   }

   // Splits a paragraph at spaces into lines no wider than the message area.
   public void wrapLine(String text, int color) {
      int lastBreak = -1;
      int lineStart = 0;
      int searchFrom = 0;

      // lastBreak records the end of the widest prefix that still fits; when the next word
      // overflows, the line is cut there.
      while(lineStart < text.length()) {
         int space = text.indexOf(' ', searchFrom);
         if(space == -1) {
            space = text.length();
         }

         String candidate = text.substring(lineStart, space);
         int width = this.font.stringWidth(candidate);
         // A line is emitted when the next word would overflow or when the paragraph's last word
         // is reached.
         if(width > this.fadeLevel || space == text.length()) {
            if(lineStart < lastBreak) {
               // On the last word, if the whole remainder fits, the break moves to the end of the
               // text so the final word stays on this line.
               if(space == text.length() && width <= this.fadeLevel) {
                  lastBreak = text.length();
               }

               String line = text.substring(lineStart, lastBreak);
               this.lines[this.lineCount] = line;
               this.lineColors[this.lineCount] = color;
               ++this.lineCount;
               searchFrom = lastBreak + 1;
               lineStart = searchFrom;
            } else {
               // When no earlier break fits (a single word wider than the box, or the last word
               // alone), the candidate is stored as is, even if it is too wide.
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
      if(this.dirtyFlag) {
         int red = 155;
         int green = 129;
         int blue = 65;
         int boxX = x;
         int boxY = y;
         // In the life-loss states 1..3 the box fill is drawn at half brightness.
         if(this.livesLeft == 2 || this.livesLeft == 1 || this.livesLeft == 3) {
            red /= 2;
            green /= 2;
            blue /= 2;
         }

         g.setColor(red, green, blue);
         g.fillRect(boxX + 2, boxY + 2, this.messageWidth - 4, this.messageHeight - 4);
         g.setColor(90, 70, 65);
         g.drawRect(boxX, boxY, this.messageWidth - 1, this.messageHeight - 1);
         g.setColor(224, 184, 128);
         g.drawRect(boxX + 1, boxY + 1, this.messageWidth - 3, this.messageHeight - 3);
         // An up arrow at the top centre marks earlier pages.
         if(this.hasMoreAbove()) {
            int arrowX = this.messageX + (this.messageWidth - 10) / 2;
            int arrowY = this.messageY;
            g.setClip(this.messageX, this.messageY, this.messageWidth, this.messageHeight);
            g.setClip(arrowX, arrowY, 10, 6);
            g.drawImage(this.arrowImage, arrowX, arrowY, 20);
         }

         int arrowX = this.messageX + (this.messageWidth - 10) / 2;
         if(this.hasMoreBelow()) {
            int frame = 1;
            int arrowY = this.messageY + this.messageHeight - 6 - 2;
            g.setClip(this.messageX, this.messageY, this.messageWidth, this.messageHeight);
            g.setClip(arrowX, arrowY, 10, 6);
            // The arrow image is a strip of 6-pixel frames; shifting the draw position up by frame
            // * 6 inside the clip selects frame 1 (more below) or frame 2 (end, 10 pixels tall).
            g.drawImage(this.arrowImage, arrowX, arrowY - frame * 6, 20);
         } else {
            int frame = 2;
            int arrowY = this.messageY + this.messageHeight - 10;
            g.setClip(this.messageX, this.messageY, this.messageWidth, this.messageHeight);
            g.setClip(arrowX, arrowY, 10, 10);
            g.drawImage(this.arrowImage, arrowX, arrowY - frame * 6, 20);
         }
      }

      g.setClip(this.messageX, this.messageY, this.messageWidth, this.messageHeight);
      // Vertically centres one full page of lines in the box, even when fewer lines are left to
      // show.
      int lineY = this.messageY + (this.messageHeight - lineHeight * this.linesPerPage) / 2;
      int left = this.messageX;

      for(int i = 0; i < this.linesPerPage; ++i) {
         int lineIndex = i + this.queueTail;
         if(lineIndex < this.lineCount) {
            int width = g.getFont().stringWidth(this.lines[lineIndex]);
            this.drawTextColored(g, this.lines[lineIndex], left + (this.messageWidth - width) / 2, lineY, this.lineColors[lineIndex]);
         }

         lineY += lineHeight;
      }

   }

   public boolean hasMoreBelow() {
      return this.queueTail + this.linesPerPage < this.lineCount;
   }

   public boolean hasMoreAbove() {
      return this.queueTail > 0;
   }

   /**
    * Only framed messages scroll. scrollDelta is the pending input: positive pages forward or
    * closes, negative pages back. Each branch resets it so a single press acts once.
    */
   public void scrollMessage() {
      if(this.dirtyFlag) {
         if(this.scrollDelta > 0) {
            this.scrollDelta = 0;
            if(this.hasMoreBelow()) {
               this.queueTail += this.linesPerPage;
            } else if(this.livesLeft == 3) {
               if(this.elapsedTime > 1000) {
                  this.paintFlag = false;
                  this.loseLife(2);
               }
            } else if(this.livesLeft == 1) {
               if(this.elapsedTime > 1000) {
                  this.elapsedTime = 0;
                  this.difficulty = 0;
                  this.labelA = 3;
                  this.bonusTimer2 = 0;
                  this.paintFlag = false;
                  this.loseLife(2);
               }
            } else if(this.livesLeft == 2) {
               if(this.elapsedTime > 3000) {
                  this.changeState(2);
                  this.finished3 = true;
                  this.confirmed = false;
                  this.paintFlag = false;
               }
            } else {
               this.clearAllSlots();
               this.clearSlot4();
               this.paintFlag = false;
            }
         }

         if(this.scrollDelta < 0) {
            this.scrollDelta = 0;
            if(this.hasMoreAbove()) {
               this.queueTail -= this.linesPerPage;
            }

            // Keeps the page start from going below 0.
            if(this.queueTail < 0) {
               this.queueTail = 0;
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
      g.drawString(text, x, y, 20);
   }

   /**
    * Drops every level array so they can be garbage collected; any draw call that reads them
    * afterwards throws until they are allocated again.
    */
   public void releaseBuffers() {
      this.flierPos = null;
      this.flierWait = null;
      this.flierSpeed = null;
      this.flierPathX = null;
      this.flierPathY = null;
      this.flierPathLen = null;
      this.flierPathPos = null;
      this.flierRepeatDelay = null;
      this.trackY = null;
      this.trackHeight = null;
      this.trackWidth = null;
      this.trackSegX = null;
      this.trackSegY = null;
      this.trackSegments = null;
      this.trackColor = null;
      this.trackTimer = null;
      this.trackFill = null;
      this.trackState = null;
      this.trackX = null;
      this.doorX = null;
      this.doorY = null;
      this.doorWidth = null;
      this.doorHeight = null;
      this.doorState = null;
      this.doorKey = null;
      this.buttonX = null;
      this.buttonY = null;
      this.buttonActions = null;
      this.buttonIds = null;
      this.carPositions = null;
      this.cellHeight = null;
      this.cellX = null;
      this.carLanes = null;
      this.platformSolid = null;
      this.blockerFlagsB = null;
      this.platformHit = null;
      this.blockerIdsB = null;
      this.cellDirty = null;
      this.coinX = null;
      this.coinRow = null;
      this.animPos = null;
      this.targetY = null;
      this.coinState = null;
      this.targetX = null;
      this.actorType = null;
      this.actorState = null;
      this.actorX = null;
      this.actorY = null;
      this.actorFrame = null;
      this.pointX = null;
      this.pointY = null;
      this.baseHeights = null;
      this.baseOffsets = null;
      this.amplitudes = null;
      this.enemySpeed = null;
      this.enemyHealth = null;
      this.enemyFrame = null;
      this.actorW = null;
      this.actorH = null;
      this.actorSpeed = null;
      this.cellFlags = null;
      this.actorTimer = null;
      this.actorVisible = null;
      this.actorAlive = null;
      this.actorPathX = null;
      this.actorPathY = null;
      this.actorGroup = null;
      this.moverSpeedScale = null;
      this.blockerIdsA = null;
      this.moverPathPos = null;
      this.actorFlip = null;
      this.ballX = null;
      this.ballY = null;
      this.ballTimers = null;
      this.ballActive = null;
      this.ballRange = null;
      this.bombX = null;
      this.bombY = null;
      this.bombTimer = null;
      this.bombState = null;
      this.bombRange = null;
      this.flagY = null;
      this.flagActive = null;
      this.flagSide = null;
      this.flagTimer = null;
      this.flagPathX = null;
      this.flagPathY = null;
      this.flagPathLen = null;
      this.flagPathPos = null;
      this.flagX = null;
      this.barrierX = null;
      this.barrierWidth = null;
      this.barrierHeight = null;
      this.barrierState = null;
      this.barrierY = null;
      this.barrierValue = null;
      this.barrierTimer = null;
      this.barrierXFixed = null;
      this.barrierYFixed = null;
      this.barrierSpeed = null;
      this.chainTimer = null;
      this.chainPhase = null;
      this.chainSpeed = null;
      this.chainY = null;
      this.boxLeft = null;
      this.boxTop = null;
      this.boxCount = null;
      this.boxFlags = null;
      this.chainX = null;
      this.chainDir = null;
      this.chainFired = null;
      this.chainIndex = null;
   }
}
