import javax.microedition.lcdui.Graphics;

import game.action.AnimData;

/**
 * A thing in the stage. x and y are the centre of its width x height box in map pixels; the depth
 * sort uses y.
 */
public abstract class Sprite {

   protected GameCanvas game;
   public int x, y;
   protected int width, height;

   /**
    * Loads the art that leaveStage released. Called again on Continue.
    */
   public void init() {
   }

   public abstract void update();

   public abstract void paint(Graphics g);

   /**
    * Whether the box with its top left corner at (hx, hy) overlaps this sprite's box.
    */
   public boolean collides(int hx, int hy, int hw, int hh) {
      return hx < x + width / 2 && hx + hw > x - width / 2 && hy < y + height / 2 && hy + hh > y - height / 2;
   }

   /**
    * Whether this sprite's box overlaps the other sprite's.
    */
   protected final boolean hits(Sprite other) {
      return other.collides(x - width / 2, y - height / 2, width, height);
   }

   /**
    * Draws the action of the animation centred on the sprite's place in the view.
    */
   protected final void drawAnim(AnimData anim, int action, Graphics g) {
      anim.draw(action, g, x - game.stageScene.viewX - anim.width / 2, y - game.stageScene.viewY - anim.height / 2);
   }
}
