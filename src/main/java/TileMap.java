/*
 * Loads a tile map resource, sorts the objects placed in it into the game's sprite lists, and
 * draws the map through an offscreen buffer that wraps around. The buffer covers the 128x160 view
 * plus one tile. loadMap reads the map and then sets up the buffer; clampView keeps the view
 * inside the map and fills the buffer for the visible tiles. paint draws only the tile columns or
 * rows that a move newly exposes, then copies the buffer to the screen in one, two or four pieces.
 * All pixel and tile conversions shift by 4, so tiles are treated as 16 pixels.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.util.ImageUtil;

public final class TileMap {
  private GameCanvas game;

  public int width, height, viewY;

  private int tileRows, tileCols, tileSize;
  private int[][] tileGrid;
  private Image tileImage;

  private Image buffer;
  private Graphics bufferGraphics;
  private int firstCol, firstRow, lastCol, lastRow;

  public int viewX;

  public TileMap(GameCanvas game) {
    this.game = game;
  }

  protected final void loadMap(int id) {
    try {
      int tilesetID;
      DataInputStream in = new DataInputStream(
              getClass().getResourceAsStream("/map/" + id + ".map"));
      // A negative tileset id means two strings follow: the first is skipped and the second names
      // the tile image under /map/.
      if ((tilesetID = in.readShort()) < 0) {
        ImageUtil.readString(in);
        this.tileImage =
                ImageUtil.loadImage("/map/" + ImageUtil.readString(in));
      }
      this.tileCols = in.readShort();
      this.tileRows = in.readShort();
      // Two size bytes are read and the second one sets tileSize.
      this.tileSize = in.readByte();
      this.tileSize = in.readByte();

      this.tileGrid = new int[this.tileRows][this.tileCols];
      for (int i = 0; i < this.tileRows; ++i) {
        for (int j = 0; j < this.tileCols; ++j) {
          // Each cell packs two drawing layers into one int; a negative cell counts as blocked in
          // isBlocked.
          this.tileGrid[i][j] = in.readInt();
        }
      }

      int spriteCount;
      // The count is stored as an unsigned byte, so -1 becomes 255.
      if ((spriteCount = in.readByte()) < 0) spriteCount += 256;

      for (int i = 0; i < spriteCount; ++i) {
        byte spriteId = in.readByte();
        in.readByte();
        short x = in.readShort();
        short y = in.readShort();

        // Objects past the map's pixel size are dropped; a position exactly on the far edge is
        // kept.
        if (x <= (this.tileCols << 4) && y <= (this.tileRows << 4)) {
          // Ids below 50 go to offscreenSprites as a Bullet, 50 to 52 to groundSprites, 53 to 59
          // to cloudSprites, and 60 and up become an Enemy. Ids are signed bytes, so stored values
          // of 128 or more come out negative and take the first branch.
          if (spriteId < 50) {
            game.offscreenSprites.addElement(new Bullet(game, spriteId, x, y));
          } else if (spriteId < 53) {
            game.groundSprites.addElement(new Bullet(game, spriteId, x, y));
          } else if (spriteId < 60) {
            game.cloudSprites.addElement(new Bullet(game, spriteId, x, y));
          } else {
            game.offscreenSprites.addElement(new Enemy(game, spriteId, x, y));
          }
        }
      }

      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    initBuffer();
  }

  private final void initBuffer() {
    width = this.tileCols << 4;
    height = this.tileRows << 4;
    // The view starts centred across the map and at its bottom; for a 320x480 map that gives viewX
    // 96 and viewY 320.
    this.viewX = (width - 128) / 2;
    this.viewY = height - 160;

    // Buffer covers the 128x160 view plus one tile
    if (buffer == null) {
      // The buffer is created once and reused by later loads until unload clears it.
      buffer = Image.createImage(
              128 + this.tileSize, 160 + this.tileSize);
      bufferGraphics = buffer.getGraphics();
    }

    this.clampView();
  }

  public final void unload() {
    tileImage = null;
    tileGrid = null;
    buffer = null;
    bufferGraphics = null;
  }

  private void clampView() {
    if (this.viewX < 0) {
      this.viewX = 0;
    }

    if (this.viewY < 0) {
      this.viewY = 0;
    }

    // A map narrower or shorter than the view is shown from its top left corner.
    if (this.viewX > width - 128) {
      this.viewX = Math.max(0, width - 128);
    }

    if (this.viewY > height - 160) {
      this.viewY = Math.max(0, height - 160);
    }

    // For viewX 96 the columns are 6 to 14, counting the partly visible tile at each side.
    this.firstCol = this.viewX >> 4;
    this.firstRow = this.viewY >> 4;
    this.lastCol = (this.viewX + 128) >> 4;
    this.lastRow = (this.viewY + 160) >> 4;

    drawTileRange(firstCol, firstRow, lastCol, lastRow);
  }

  private void drawBufferPart(
          Graphics g, int bx, int by, int w, int h, int ox, int oy) {
    g.setClip(ox, oy, w, h);
    // The buffer is offset so that its point (bx, by) lands at (ox, oy), and the clip keeps only a
    // w by h piece.
    g.drawImage(buffer, ox - bx, oy - by, 0);
    g.setClip(0, 0, 128, 160);
  }

  public final boolean isBlocked(int x, int y) {
    if (x < 0 || x >= width || y < 0 || y >= height) {
      return true;
    } else {
      return (this.tileGrid[y >> 4][x >> 4] < 0);
    }
  }

  private void drawTileRange(int c0, int r0, int c1, int r1) {
    // A tile goes to buffer slot col % bufColCount. A 144x176 buffer has 9x11 slots, which holds
    // the 9 columns and 11 rows a view can touch.
    int bufColCount = buffer.getWidth() >> 4;
    int bufRowCount = buffer.getHeight() >> 4;

    int index = 0, flip = 0, tile = 0;
    int tileX, tileY;

    for (int row = r0; row <= r1 && row < this.tileRows; ++row) {
      for (int col = c0; col <= c1 && col < this.tileCols; ++col) {
        if ((index = this.tileGrid[row][col]) != 0) {
          // First layer: tile in bits 0-7, flip in bits 16-19
          flip = (index & 0xf0000) >> 16;
          tile = index & 0xff;
          // Tile numbers start at 1, with 0 meaning empty, so after decrementing, tile 5 is drawn
          // from source x 64.
          if (--tile > -1) {
            tileX = (col % bufColCount) << 4;
            tileY = (row % bufRowCount) << 4;
            ImageUtil.drawTile(bufferGraphics, tileImage, tileX, tileY,
                    tile << 4, 0, this.tileSize, this.tileSize, flip);
          }

          // Second layer: tile in bits 8-15, flip in bits 20-23
          flip = (index & 0xf00000) >> 20;
          tile = (index & 0xff00) >> 8;
          if (--tile > -1) {
            tileX = (col % bufColCount) << 4;
            tileY = (row % bufRowCount) << 4;
            ImageUtil.drawTile(bufferGraphics, tileImage, tileX, tileY,
                    tile << 4, 0, this.tileSize, this.tileSize, flip);
          }
        }
      }
    }
  }

  public final void paint(Graphics g) {
    int c0 = this.viewX >> 4;
    int r0 = this.viewY >> 4;
    int c1 = (this.viewX + 128) >> 4;
    int r1 = (this.viewY + 160) >> 4;

    // New columns overwrite the buffer slots of columns that scrolled out.
    if (c0 != firstCol || c1 != lastCol) {
      if (c1 > this.lastCol) {
        drawTileRange(this.lastCol + 1, r0, c1, r1);
      } else if (c0 < this.firstCol) {
        drawTileRange(c0, r0, this.firstCol - 1, r1);
      }
      firstCol = c0;
      lastCol = c1;
    }

    if (r0 != firstRow || r1 != lastRow) {
      if (r1 > lastRow) {
        drawTileRange(c0, lastRow + 1, c1, r1);
      } else if (r0 < this.firstRow) {
        drawTileRange(c0, r0, c1, firstRow - 1);
      }
      firstRow = r0;
      lastRow = r1;
    }

    int bufWidth = buffer.getWidth();
    int bufHeight = buffer.getHeight();
    // When the end is below the start, the view wraps past the buffer's edge. With bufWidth 144
    // and viewX 100, sx0 is 100 and sx1 is 84. The screen then gets 44 pixels from x 100 and 84
    // pixels from x 0, placed at screen x 44.
    int sx0 = this.viewX % bufWidth;
    int sy0 = this.viewY % bufHeight;
    int sx1 = (this.viewX + 128) % bufWidth;
    int sy1 = (this.viewY + 160) % bufHeight;

    boolean xConsistent = (sx0 <= sx1);
    boolean yConsistent = (sy0 <= sy1);

    if (xConsistent && yConsistent) {
      drawBufferPart(
              g, sx0, sy0, 128, 160, 0, 0);
      return;
    } else if (yConsistent) {
      drawBufferPart(g, sx0, sy0, (bufWidth - sx0), 160, 0, 0);
      drawBufferPart(
              g, 0, sy0, sx1, 160, (bufWidth - sx0), 0);
    } else if (xConsistent) {
      drawBufferPart(g, sx0, sy0, 128, (bufHeight - sy0), 0, 0);
      drawBufferPart(
              g, sx0, 0, 128, sy1, 0, (bufHeight - sy0));
    } else {
      // When both axes wrap, the view is copied as four corner pieces.
      drawBufferPart(
              g, sx0, sy0, (bufWidth - sx0), (bufHeight - sy0), 0, 0);
      drawBufferPart(
              g, 0, sy0, sx1, (bufHeight - sy0), (bufWidth - sx0), 0);
      drawBufferPart(
              g, sx0, 0, (bufWidth - sx0), sy1, 0, (bufHeight - sy0));
      drawBufferPart(g, 0, 0, sx1, sy1, (bufWidth - sx0), (bufHeight - sy0));
    }
  }
}
