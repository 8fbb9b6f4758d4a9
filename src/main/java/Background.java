import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The special section after the map of stages 1, 3, 6, 7 and 8: a layer that scrolls down the
 * view while the section's enemies come in from the top. When they are all beaten the stage
 * goes on through game.advanceStage().
 */
public final class Background extends Sprite {

   private final int imageId;
   private final int[] enemyIds;
   private Image image;
   private int scroll, tick, spawned;
   private boolean beaten;

   public Background(GameCanvas game, int stage) {
      this.game = game;
      // Drawn first: the depth sort puts the lowest y at the back.
      y = Integer.MIN_VALUE;
      switch (stage) {
         case 1:
            imageId = 51;
            enemyIds = new int[] {61, 61, 68, 63};
            break;
         case 3:
            imageId = 50;
            enemyIds = new int[] {61, 67, 64};
            break;
         case 6:
            imageId = 51;
            enemyIds = new int[] {65, 62, 65};
            break;
         case 7:
            imageId = 52;
            enemyIds = new int[] {63, 61, 70};
            break;
         default:// 8
            imageId = 50;
            enemyIds = new int[] {75, 71, 61};
            break;
      }
      init();
   }

   public void init() {
      game.loadSpriteImages(imageId);
      image = imageId == 50 ? game.airportImages[0] : imageId == 51 ? game.landImages[0] : game.shipImages[0];
   }

   private static boolean hasEnemy(Vector sprites) {
      for (int i = 0; i < sprites.size(); i++) {
         if (sprites.elementAt(i) instanceof Enemy) return true;
      }
      return false;
   }

   public void update() {
      scroll = (scroll + 2) % image.getHeight();
      if (spawned < enemyIds.length) {
         if (++tick % 12 == 0) {
            game.activeSprites.addElement(new Enemy(game, enemyIds[spawned++],
                  game.stageScene.viewX + 24 + game.randomInt(80), game.stageScene.viewY + 8));
         }
      } else if (!beaten && !hasEnemy(game.activeSprites) && !hasEnemy(game.offscreenSprites)) {
         beaten = true;
         game.advanceStage();
      }
   }

   public void paint(Graphics g) {
      for (int ty = scroll - image.getHeight(); ty < 160; ty += image.getHeight()) {
         for (int tx = 0; tx < 128; tx += image.getWidth()) {
            g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
         }
      }
   }
}
