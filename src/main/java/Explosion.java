import javax.microedition.lcdui.Graphics;

import game.action.AnimData;

/**
 * An explosion in game.explosions: 0 normal, 1 oil, 2 shell. It booms, shakes the view, hurts the
 * enemies within 32 px by damage (0 hurts none) and goes when its animation has played.
 */
public final class Explosion extends Sprite {

   private final int type;
   private int step;

   public Explosion(GameCanvas game, int type, int x, int y, int damage) {
      this.game = game;
      this.type = type;
      this.x = x;
      this.y = y;
      game.playSound();
      game.shakeIndex = 8;
      if (damage > 0) {
         for (int i = game.activeSprites.size() - 1; i >= 0; i--) {
            Sprite sp = (Sprite) game.activeSprites.elementAt(i);
            if (sp instanceof Enemy && sp.collides(x - 32, y - 32, 64, 64)) {
               ((Enemy) sp).hit(damage);
            }
         }
      }
   }

   private AnimData anim() {
      switch (type) {
         case 0:
            return game.normalBoomAnim;
         case 1:
            return game.oilBoomAnim;
         default:// 2
            return game.paoBoomAnim;
      }
   }

   public void update() {
      // Each action of the animation is one stage of the blast.
      if (step + 1 >= anim().actions) {
         game.explosions.removeElement(this);
      } else {
         step++;
      }
   }

   public void paint(Graphics g) {
      drawAnim(anim(), step, g);
   }
}
