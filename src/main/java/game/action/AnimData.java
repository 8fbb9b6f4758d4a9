package game.action;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.util.ImageUtil;

/**
 * An animation read from a .bin file: the image's path (UTF), frame width and height (shorts),
 * the number of actions (byte) and each action's frame count (bytes). The image holds one row
 * per action and one column per frame.
 */
public final class AnimData {

   public int width, height;
   public int actions;

   private Image image;
   private int[] frameCounts;
   private int[] frames;

   public AnimData(String path) {
      try {
         DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
         image = ImageUtil.loadImage(ImageUtil.readString(in));
         width = in.readShort();
         height = in.readShort();
         actions = in.readByte();
         frameCounts = new int[actions];
         frames = new int[actions];
         for (int i = 0; i < actions; i++) {
            frameCounts[i] = in.readByte();
         }
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Draws the current frame of the action with its top left corner at (x, y).
    */
   public void draw(int action, Graphics g, int x, int y) {
      g.drawRegion(image, frames[action] * width, action * height, width, height, 0, x, y,
            Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Moves the action to its next frame. With loops -1 it starts over after its last frame;
    * otherwise it stays on the last one.
    */
   public void advance(int action, int loops) {
      if (++frames[action] >= frameCounts[action]) {
         frames[action] = loops < 0 ? 0 : frameCounts[action] - 1;
      }
   }
}
