import javax.microedition.lcdui.Graphics;

import game.action.AnimData;

/**
 * A projectile in game.bullets. Side 0 is the player's and hits enemies; side 1 is the enemies'
 * and hits the player. Directions: 0 up, 1 down, 2 left, 3 right, 4 up-left, 5 up-right,
 * 6 down-left, 7 down-right.
 */
public final class Shot extends Sprite {

   static final int[] DX = {0, 0, -1, 1, -1, 1, -1, 1};
   static final int[] DY = {-1, 1, 0, 0, -1, -1, 1, 1};

   // Per type: 0 normal, 1 MiG, 2 bomb, 3 missile, 4 shell, 5 heavy shell, 6 fire, 7 big,
   // 8 big missile, 9 strike missile, 10 ray.
   private static final int[] SPEED  = {6, 5, 4, 5, 4, 4, 3, 6, 4, 8, 7};
   private static final int[] DAMAGE = {1, 2, 0, 3, 2, 3, 2, 2, 4, 5, 2};

   private final int type, side, dir;
   private int life;

   public Shot(GameCanvas game, int type, int side, int x, int y, int dir) {
      this.game = game;
      this.type = type;
      this.side = side;
      this.x = x;
      this.y = y;
      this.dir = dir;
      width = anim().width;
      height = anim().height;
   }

   /**
    * The direction of a step of (dx, dy), each -1, 0 or 1. No step counts as up.
    */
   static int direction(int dx, int dy) {
      for (int d = 0; d < 8; d++) {
         if (DX[d] == dx && DY[d] == dy) return d;
      }
      return 0;
   }

   private AnimData anim() {
      // The "...Return" animations are the shots that fly down.
      boolean down = DY[dir] > 0;
      switch (type) {
         case 0:
            return down ? game.normalBulletReturn : game.normalBullet;
         case 1:
            return down ? game.migBulletReturn : game.migBullet;
         case 2:
            return game.bombBullet;
         case 3:
            return down ? game.missleBulletReturn : game.missleBullet;
         case 4:
            return game.paoBullet;
         case 5:
            return game.paoBullet1;
         case 6:
            return game.fireBullet;
         case 7:
            return game.bigBullet;
         case 8:
            return game.bigMBullet;
         case 9:
            return game.missle1Bullet;
         default:// 10
            return game.rayBullet;
      }
   }

   public void update() {
      x += DX[dir] * SPEED[type];
      y += DY[dir] * SPEED[type];
      if (type == 2) {
         // A thrown bomb lands after a short flight and blasts the enemies around it.
         if (++life == 8) {
            game.bullets.removeElement(this);
            game.explosions.addElement(new Explosion(game, 2, x, y, 5));
         }
         return;
      }
      if (side == 0) {
         for (int i = game.activeSprites.size() - 1; i >= 0; i--) {
            Sprite sp = (Sprite) game.activeSprites.elementAt(i);
            if (sp instanceof Enemy && hits(sp)) {
               ((Enemy) sp).hit(DAMAGE[type]);
               game.bullets.removeElement(this);
               return;
            }
         }
      } else if (game.player.delay == 0 && hits(game.player)) {
         game.player.health = Math.max(0, game.player.health - DAMAGE[type]);
         game.bullets.removeElement(this);
         return;
      }
      int sx = x - game.stageScene.viewX;
      int sy = y - game.stageScene.viewY;
      if (sx < -16 || sx > 144 || sy < -16 || sy > 176) {
         game.bullets.removeElement(this);
      }
   }

   public void paint(Graphics g) {
      drawAnim(anim(), 0, g);
   }
}
