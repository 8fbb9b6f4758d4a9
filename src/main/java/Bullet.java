/*
 * Holds a still piece of scenery at a map point. init asks the game to load the images for its id,
 * then picks one image from that id's array and takes its size as the sprite's box. paint draws
 * that image centred on its map point less the view offset. After init nothing changes, since
 * update does nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A piece of the map's scenery (ids 1..17 block the player, 50..54 lie under everything).
 */
public final class Bullet extends Sprite {

   private final int id;
   private Image image;

   public Bullet(GameCanvas game, int id, int x, int y) {
      this.game = game;
      this.id = id;
      this.x = x;
      this.y = y;
      init();
   }

   public void init() {
      game.loadSpriteImages(id);
      Image[] images = images();
      // Where a piece has several looks, its column picks one.
      image = images[(x >> 4) % images.length];
      width = image.getWidth();
      height = image.getHeight();
   }

   /**
    * Any id not listed here falls through to the cloud1 array.
    */
   private Image[] images() {
      switch (id) {
         case 1:
            return game.roomImages;
         case 2:
            return game.houseImages;
         case 3:
            return game.truckImages;
         case 4:
            return game.treeImages;
         case 5:
            return game.oilImages;
         case 6:
            return game.brokenOilImages;
         case 7:
            return game.sandImages;
         case 8:
            return game.bagImages;
         case 9:
            return game.bombImages;
         case 10:
            return game.deadTreeImages;
         case 11:
            return game.stoneImages;
         case 12:
            return game.zhalanImages;
         case 13:
            return game.flyImages;
         case 14:
            return game.planeImages;
         case 15:
            return game.greenTreeImages;
         case 16:
            return game.carImages;
         case 17:
            return game.fenceImages;
         case 50:
            return game.airportImages;
         case 51:
            return game.landImages;
         case 52:
            return game.shipImages;
         case 53:
            return game.cloud0Images;
         default:// 54
            return game.cloud1Images;
      }
   }

   public void update() {
   }

   public void paint(Graphics g) {
      // Centring the anchor matches Sprite's rule that x and y are the middle of the box.
      g.drawImage(image, x - game.stageScene.viewX, y - game.stageScene.viewY, Graphics.VCENTER | Graphics.HCENTER);
   }
}
