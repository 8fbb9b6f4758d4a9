package game.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageUtil {

   // Map flip bits: 1 mirrors left-right, 2 flips top-bottom, 3 both.
   private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
                                            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

   /**
    * Loads an image from the jar. A missing image is reported and gives null.
    */
   public static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (IOException ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Splits the text into lines no wider than width pixels. '|' starts a new line; other lines
    * break between characters, since Chinese text has no spaces.
    */
   public static String[] wrapText(Font font, String text, int width) {
      Vector lines = new Vector();
      int start = 0;
      for (int i = 0; i <= text.length(); i++) {
         if (i == text.length() || text.charAt(i) == '|') {
            lines.addElement(text.substring(start, i));
            start = i + 1;
         } else if (i > start && font.substringWidth(text, start, i - start + 1) > width) {
            lines.addElement(text.substring(start, i));
            start = i;
         }
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   public static String readString(DataInputStream in) throws IOException {
      return in.readUTF();
   }

   /**
    * Draws the w x h region at (sx, sy) of the image at (dx, dy), turned by the flip bits.
    */
   public static void drawTile(Graphics g, Image image, int dx, int dy, int sx, int sy, int w, int h, int flip) {
      g.drawRegion(image, sx, sy, w, h, TRANSFORMS[flip & 3], dx, dy, Graphics.TOP | Graphics.LEFT);
   }
}
