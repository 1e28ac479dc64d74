import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class BattleView extends BaseScreen {

    private boolean exiting = false;
    private int progress = 0;
    private int bestRank = 1;
    private List menuList = null;
    private Command backCommand;
    private int bestScore;
    private int currentState;
    public Image titleImage = null;
    public Image bgImage = null;
    public Image cursorImage = null;
    public Image backgroundImage = null;
    public Image animTilesImage = null;
    public Image borderImage = null;
    public Image iconImage = null;
    public int mapWidth;
    public int mapHeight;
    public int fallCounter;
    public int offsetX;
    public int carState;
    public int hitCounter;
    public int cellSize;
    private int[] tiles;
    private boolean dirtyFlag;
    private boolean finished3 = false;
    private boolean confirmed;
    public int[] blockX;
    private Image[] bufferImages;
    private int cachedWidth;
    private int cachedHeight;
    private Graphics bufferGraphics;
    private byte[] levelBytes;
    private boolean drawEnabled = true;
    private boolean updateEnabled = true;

    public boolean isRunning() {
        return this.confirmed;
    }

    public boolean isFinished() {
        return this.finished3;
    }

    /**
     * Overwrites record 1, so the store must already hold it. loadFromStore adds it on first run.
     */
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

    /**
     * Writes 12 bytes: progress, bestScore, bestRank. loadFromStore reads them in the same order.
     */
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

    /**
     * A store that cannot be opened is deleted and recreated.
     */
    public void loadFromStore(String filename) {
        byte[] buffer = null;
        RecordStore store = null;
        DataInputStream in = null;
        boolean firstTimeRun = false;
        try {
            try {
                store = RecordStore.openRecordStore(filename, true);
            } catch (Exception e) {
                RecordStore.deleteRecordStore(filename);
                store = RecordStore.openRecordStore(filename, true);
                firstTimeRun = true;
            }
            if (store.getNumRecords() != 0) {
                buffer = store.getRecord(1);
                try {
                    try {
                        in = new DataInputStream(new ByteArrayInputStream(buffer));
                        this.progress = in.readInt();
                        this.bestScore = in.readInt();
                        this.bestRank = in.readInt();
                        // Negative progress or rank counts as a corrupt record. The store is
                        // rebuilt with defaults.
                        if (this.progress < 0 || this.bestRank < 0) {
                            in.close();
                            in = null;
                            store.closeRecordStore();
                            RecordStore.deleteRecordStore(filename);
                            store = RecordStore.openRecordStore(filename, true);
                            firstTimeRun = true;
                        } else {
                            in.close();
                            in = null;
                        }
                    } catch (Exception e2) {
                        // unreadable record: start over with a fresh store
                        store.closeRecordStore();
                        RecordStore.deleteRecordStore(filename);
                        store = RecordStore.openRecordStore(filename, true);
                        firstTimeRun = true;
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    in = null;
                }
            }
            // A fresh or reset store gets default values written as record 1, and exiting stays
            // false. It is true only when a valid saved record was found.
            if (store.getNumRecords() == 0 || firstTimeRun) {
                this.exiting = false;
                this.bestRank = 1;
                this.progress = 0;
                this.bestScore = 0;
                byte[] bytes = serializeState();
                store.addRecord(bytes, 0, bytes.length);
            } else {
                this.exiting = true;
            }
            store.closeRecordStore();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Entries are removed one by one before the list is dropped.
     */
    public void clearMenu() {
        if (this.menuList != null) {
            while (this.menuList.size() > 0) {
                this.menuList.delete(0);
            }
        }
        this.menuList = null;
    }

    /**
     * Type 3 is List.IMPLICIT. One entry is shown per unlocked rank, up to six, so bestRank 3
     * lists three entries.
     */
    public void buildMenu() {
        this.menuList = new List(GameMIDlet.getText(29), 3);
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
        Display.getDisplay(((BaseCanvas) this).midlet).setCurrent(this);
    }

    public void showMenu() {
        Display.getDisplay(((BaseCanvas) this).midlet).setCurrent(this.menuList);
        this.menuList.setCommandListener(this);
    }

    @Override
    public synchronized void commandAction(Command c, Displayable s) {
        // Menu commands are handled only in state 3. Back ends the screen. Any other command picks
        // difficulty as list index + 1, so the first entry is 1.
        if (this.currentState == 3) {
            List l = (List) Display.getDisplay(((BaseCanvas) this).midlet).getCurrent();
            if (c == this.backCommand) {
                this.finished3 = true;
                this.confirmed = false;
            } else {
                setDifficulty(l.getSelectedIndex() + 1);
            }
        }
        super.commandAction(c, s);
    }

    public void releaseBuffers() {
        this.bufferGraphics = null;
        this.bufferImages = null;
    }

    /**
     * Always resets the scroll cache first, so the next drawMap repaints the whole buffer even
     * when the existing image is kept.
     */
    public void createBuffers() {
        resetScroll();
        // buffer of 12 x 12 tiles, 12 pixels each
        int w = 144;
        int h = 144;
        // The image is only recreated when it is missing or not 144 x 144. Its Graphics is taken
        // once here and reused by every draw into the buffer.
        if (this.bufferImages == null || this.bufferImages[0].getWidth() != w || this.bufferImages[0].getHeight() != h) {
            this.bufferImages = new Image[1];
            this.bufferImages[0] = Image.createImage(w, h);
            this.bufferGraphics = this.bufferImages[0].getGraphics();
        }
    }

    /**
     * -1 is the "nothing cached" marker. drawMap treats it as a reason for a full redraw when
     * drawEnabled is set, and any jump of more than one tile does the same.
     */
    public void resetScroll() {
        this.cachedWidth = -1;
        this.cachedHeight = -1;
    }

    // Tile codes 101..106 come from the animated tile strip, 100 from the cursor image,
    // all others from the background tiles.
    public void drawTile(int tx, int ty, byte t, boolean bTryClear) {
        // Tiles outside the 12 x 12 window that the buffer currently holds are ignored. They get
        // painted when the view scrolls onto them.
        if (tx >= this.cachedWidth && tx < this.cachedWidth + 12 && ty >= this.cachedHeight && ty < this.cachedHeight + 12) {
            Graphics g = this.bufferGraphics;
            if (bTryClear) {
                // Buffer slots wrap, so map tile 13 lands in slot 1, at pixel 12.
                int tileDestX = (tx % 12) * 12;
                int tileDestY = (ty % 12) * 12;
                g.setClip(tileDestX, tileDestY, 12, 12);
                // With bTryClear the tile is always taken from the animated strip, whatever t is.
                // The (byte) cast keeps the index in the signed byte range.
                int offset = (byte) (t - 101) * 12;
                int srcX = offset % this.animTilesImage.getWidth();
                int srcRow = offset / this.animTilesImage.getWidth();
                // The whole source image is drawn, shifted so the wanted 12 x 12 cell sits under
                // the clip. Anchor 20 is TOP | LEFT.
                g.drawImage(this.animTilesImage, tileDestX - srcX, tileDestY - (srcRow * 12), 20);
            } else if (t == 100) {
                int tileDestX2 = (tx % 12) * 12;
                int tileDestY2 = (ty % 12) * 12;
                g.setClip(tileDestX2, tileDestY2, 12, 12);
                // Shifting by 204 puts the cursor image's cell that starts at x = 204 into the
                // clip.
                g.drawImage(this.cursorImage, tileDestX2 - 192 - 12, tileDestY2, 20);
            } else {
                int tileDestX3 = (tx % 12) * 12;
                int tileDestY3 = (ty % 12) * 12;
                g.setClip(tileDestX3, tileDestY3, 12, 12);
                // Source cells run left to right and wrap into 12-pixel rows. With a 96-pixel-wide
                // image, t = 10 gives offset 120, so srcX = 24 on row 1.
                int offset2 = t * 12;
                int srcX = offset2 % this.bgImage.getWidth();
                int srcRow = offset2 / this.bgImage.getWidth();
                g.drawImage(this.bgImage, tileDestX3 - srcX, tileDestY3 - (srcRow * 12), 20);
            }
        }
    }

    // Draws the map through a wrapping tile buffer; only the newly exposed row or column
    // is redrawn when the view moves by a single tile.
    public void drawMap(Graphics g, int x, int y, int width, int height, int worldOffsetX, int worldOffsetY) {
        // With drawEnabled the view is clamped inside the map horizontally. Otherwise a negative
        // offset wraps around the map width. For mapWidth 20 (240 px), -30 becomes -30 % 240 + 240
        // = 210.
        if (this.drawEnabled) {
            if (worldOffsetX < 0) {
                worldOffsetX = 0;
            } else if (worldOffsetX >= (this.mapWidth * 12) - width) {
                worldOffsetX = (this.mapWidth * 12) - width;
            }
        } else if (worldOffsetX < 0) {
            worldOffsetX = (worldOffsetX % (this.mapWidth * 12)) + (this.mapWidth * 12);
        }
        // Same rule vertically, controlled by updateEnabled.
        if (this.updateEnabled) {
            if (worldOffsetY < 0) {
                worldOffsetY = 0;
            } else if (worldOffsetY >= (this.mapHeight * 12) - height) {
                worldOffsetY = (this.mapHeight * 12) - height;
            }
        } else if (worldOffsetY < 0) {
            worldOffsetY = (worldOffsetY % (this.mapHeight * 12)) + (this.mapHeight * 12);
        }
        // Example: worldOffsetX 150 gives tileX 12 and offsetX 6. The aligned value 144 maps to
        // buffer x 0.
        int tileX = worldOffsetX / 12;
        int tileY = worldOffsetY / 12;
        int offsetX = worldOffsetX % 12;
        int offsetY = worldOffsetY % 12;
        int deltaX = tileX - this.cachedWidth;
        int deltaY = tileY - this.cachedHeight;
        // A first draw, or a move of more than one tile, cannot be patched by one row or column,
        // so all 144 tiles are repainted.
        if (this.cachedWidth == -1 && this.drawEnabled || deltaX > 1 || deltaX < -1 || deltaY > 1 || deltaY < -1) {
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
            // The buffer is split at the wrap slot. For tileX 14, wrapX is 2: 10 columns go from
            // slot 2 to the right edge, and the last 2 wrap back to slot 0.
            drawTileBlock(g2, bufferX, bufferY, tileX, tileY, firstCols, firstRows);
            drawTileBlock(g2, bufferX, bufferY - wrapY * 12, tileX, tileY + firstRows, firstCols, wrapY);
            drawTileBlock(g2, bufferX - wrapX * 12, bufferY, tileX + firstCols, tileY, wrapX, firstRows);
            drawTileBlock(g2, bufferX - wrapX * 12, bufferY - wrapY * 12, tileX + firstCols, tileY + firstRows, wrapX, wrapY);
        } else if (deltaX != 0 || deltaY != 0) {
            // After a one-tile move only the entering column (slot 0 when moving left, 11 when
            // moving right) and/or row is repainted. Everything else is already in the buffer.
            int startX = -1;
            int startY = -1;
            Graphics g2 = this.bufferGraphics;
            if (tileX < this.cachedWidth) {
                startX = 0;
            } else if (tileX > this.cachedWidth) {
                startX = 11;
            }
            if (tileY < this.cachedHeight) {
                startY = 0;
            } else if (tileY > this.cachedHeight) {
                startY = 11;
            }
            if (startX != -1) {
                // The modulo keeps the column index inside the map when the view runs past its
                // right edge.
                int tileX2 = (tileX + startX) % this.mapWidth;
                int destX = ((worldOffsetX - offsetX) + (startX * 12)) % this.bufferImages[0].getWidth();
                int destY = (worldOffsetY - offsetY) % this.bufferImages[0].getHeight();
                int rows = 12;
                if (tileY + rows > this.mapHeight) {
                    rows = this.mapHeight - tileY;
                    int remaining = 12 - rows;
                }
                int bufferYOffset = destY;
                int mapIndex = tileX2 + (tileY * this.mapWidth);
                // Always 12 cells, one per buffer slot. mapIndex walks down the column one map row
                // at a time.
                for (int i = 0; i < 12; i++) {
                    if (!this.updateEnabled) {
                        // When vertical scrolling is not clamped, the index wraps over the level
                        // data, so the column continues from the top of the map.
                        mapIndex %= this.levelBytes.length;
                    }
                    byte b = this.levelBytes[mapIndex];
                    g2.setClip(destX, bufferYOffset, 12, 12);
                    if (b < 101 || b >= 107) {
                        if (b == 100) {
                            g2.drawImage(this.cursorImage, destX - 192 - 12, bufferYOffset, 20);
                        } else {
                            int offset = b * 12;
                            int srcX = offset % this.bgImage.getWidth();
                            int srcRow = offset / this.bgImage.getWidth();
                            g2.drawImage(this.bgImage, destX - srcX, bufferYOffset - (srcRow * 12), 20);
                        }
                    } else {
                        int offset2 = (b - 101) * 12;
                        int srcX = offset2 % this.animTilesImage.getWidth();
                        int srcRow = offset2 / this.animTilesImage.getWidth();
                        g2.drawImage(this.animTilesImage, destX - srcX, bufferYOffset - (srcRow * 12), 20);
                    }
                    mapIndex += this.mapWidth;
                    bufferYOffset += 12;
                    // The vertical buffer position wraps at 144 to follow the buffer's ring
                    // layout.
                    if (bufferYOffset >= this.bufferImages[0].getHeight()) {
                        bufferYOffset = 0;
                    }
                    // After the last row that exists in the map, the index returns to the same
                    // column in map row 0.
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
                    int remaining2 = 12 - cols;
                }
                int bufferXOffset = destX2;
                int mapIndex2 = tileX + (tileY2 * this.mapWidth);
                for (int i6 = 0; i6 < 12; i6++) {
                    if (!this.drawEnabled) {
                        // In unclamped horizontal mode the row index wraps over the level data.
                        mapIndex2 %= this.levelBytes.length;
                    }
                    int b2 = this.levelBytes[mapIndex2];
                    if (b2 < 101 || b2 >= 107) {
                        if (b2 == 100) {
                            g2.setClip(bufferXOffset, destY2, 12, 12);
                            g2.drawImage(this.cursorImage, bufferXOffset - 192 - 12, destY2, 20);
                        } else {
                            int offset3 = b2 * 12;
                            g2.setClip(bufferXOffset, destY2, 12, 12);
                            int srcX = offset3 % this.bgImage.getWidth();
                            int srcRow = offset3 / this.bgImage.getWidth();
                            g2.drawImage(this.bgImage, bufferXOffset - srcX, destY2 - (srcRow * 12), 20);
                        }
                    } else {
                        int offset4 = (b2 - 101) * 12;
                        g2.setClip(bufferXOffset, destY2, 12, 12);
                        int srcX = offset4 % this.animTilesImage.getWidth();
                        int srcRow = offset4 / this.animTilesImage.getWidth();
                        g2.drawImage(this.animTilesImage, bufferXOffset - srcX, destY2 - (srcRow * 12), 20);
                    }
                    mapIndex2++;
                    bufferXOffset += 12;
                    if (bufferXOffset >= this.bufferImages[0].getWidth()) {
                        bufferXOffset = 0;
                    }
                    // Past the map's right edge, stepping back one map width continues the same
                    // row from column 0.
                    if (i6 == cols - 1) {
                        mapIndex2 -= this.mapWidth;
                    }
                }
            }
        }
        // The cache records the top-left tile now held. The next call compares against it to find
        // out how far the view moved.
        this.cachedWidth = tileX;
        this.cachedHeight = tileY;
        // The four blits place the wrapped buffer in a 2 x 2 grid, so any 144 x 144 window of it
        // reaches the screen in order. Pixels outside the caller's clip are dropped.
        int bufferOffsetX = (worldOffsetX - offsetX) % this.bufferImages[0].getWidth();
        int bufferOffsetY = (worldOffsetY - offsetY) % this.bufferImages[0].getHeight();
        g.drawImage(this.bufferImages[0], (x - offsetX) - bufferOffsetX, (y - offsetY) - bufferOffsetY, 20);
        g.drawImage(this.bufferImages[0], (x - offsetX) - bufferOffsetX, ((y - offsetY) - bufferOffsetY) + this.bufferImages[0].getHeight(), 20);
        g.drawImage(this.bufferImages[0], ((x - offsetX) - bufferOffsetX) + this.bufferImages[0].getWidth(), (y - offsetY) - bufferOffsetY, 20);
        g.drawImage(this.bufferImages[0], ((x - offsetX) - bufferOffsetX) + this.bufferImages[0].getWidth(), ((y - offsetY) - bufferOffsetY) + this.bufferImages[0].getHeight(), 20);
    }

    private void drawTileBlock(Graphics g, int destX, int destY, int mapX, int mapY, int xTiles, int yTiles) {
        // A block that would cross the map's right or bottom edge is cut by one tile.
        if (mapX + xTiles > this.mapWidth) {
            xTiles--;
        }
        if (mapY + yTiles > this.mapHeight) {
            yTiles--;
        }
        int bufferX = destX;
        int bufferY = destY;
        // levelBytes is row-major with mapWidth bytes per row.
        int mapIndex = mapX + (mapY * this.mapWidth);
        for (int i = 0; i < yTiles; i++) {
            int x = bufferX;
            int yMapIndex = mapIndex;
            for (int j = 0; j < xTiles; j++) {
                int xMapIndex = yMapIndex;
                byte b = this.levelBytes[xMapIndex];
                // Codes 101 to 106 come from the animated strip, 100 from the cursor image, and
                // every other code from bgImage.
                if (b < 101 || b >= 107) {
                    if (b == 100) {
                        g.setClip(x, bufferY, 12, 12);
                        g.drawImage(this.cursorImage, x - 192 - 12, bufferY, 20);
                    } else {
                        int offset = b * 12;
                        g.setClip(x, bufferY, 12, 12);
                        int srcX = offset % this.bgImage.getWidth();
                        int srcRow = offset / this.bgImage.getWidth();
                        g.drawImage(this.bgImage, x - srcX, bufferY - (srcRow * 12), 20);
                    }
                } else {
                    int offset2 = (b - 101) * 12;
                    g.setClip(x, bufferY, 12, 12);
                    int srcX = offset2 % this.animTilesImage.getWidth();
                    int srcRow = offset2 / this.animTilesImage.getWidth();
                    g.drawImage(this.animTilesImage, x - srcX, bufferY - (srcRow * 12), 20);
                }
                x += 12;
                yMapIndex = xMapIndex + 1;
            }
            bufferY += 12;
            mapIndex += this.mapWidth;
        }
    }

    @Override
    public void hideNotify() {
        // Only a running game (state 2) that has lost the foreground is stopped and suspended.
        if (this.currentState == 2 && !((BaseCanvas) this).isForeground()) {
            stopGame();
            ((BaseCanvas) this).suspendGame();
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
