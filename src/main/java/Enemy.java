import javax.microedition.lcdui.Graphics;

import game.action.AnimData;

/**
 * An enemy from the map (id 60 + type) or brought in by a special section. It moves and shoots at
 * the player by its type and explodes when its hit points are gone.
 */
public final class Enemy extends Sprite {

   // Per type: 1 soldier, 2 fire soldier, 3 missile soldier, 4 small cannon, 5 flying soldier,
   // 6 cannon, 7 tank, 8 jeep, 9 motorbike, 10 heavy tank, 11 missile launcher, 13 plane,
   // 14 bomber, 15 MiG (12 is none).
   private static final int[] HP    = {0, 3, 3, 3, 6, 3, 8, 12, 6, 4, 16, 10, 0, 5, 8, 6};
   private static final int[] SPEED = {0, 1, 1, 1, 0, 2, 0, 1, 2, 3, 1, 0, 0, 2, 1, 3};
   private static final int[] SHOT  = {0, 0, 6, 3, 5, 0, 4, 4, 0, 0, 5, 3, 0, 10, 8, 1};
   private static final int[] RATE  = {0, 25, 20, 40, 30, 25, 35, 35, 20, 25, 40, 45, 0, 25, 35, 20};
   private static final int[] BOOM  = {0, 0, 0, 0, 2, 0, 2, 1, 1, 1, 1, 1, 0, 1, 1, 1};

   private final int type;
   private int hp, tick;
   private AnimData anim;

   public Enemy(GameCanvas game, int id, int x, int y) {
      this.game = game;
      this.type = id - 60;
      this.x = x;
      this.y = y;
      hp = HP[type];
      init();
   }

   public void init() {
      game.loadEnemyData(type);
      switch (type) {
         case 1:
            anim = game.normalEnemy;
            break;
         case 2:
            anim = game.fireEnemy;
            break;
         case 3:
            anim = game.missleEnemy;
            break;
         case 4:
            anim = game.pao1Enemy;
            break;
         case 5:
            anim = game.flyEnemy;
            break;
         case 6:
            anim = game.paoEnemy;
            break;
         case 7:
            anim = game.tank1Enemy;
            break;
         case 8:
            anim = game.jeepEnemy;
            break;
         case 9:
            anim = game.motoEnemy;
            break;
         case 10:
            anim = game.tank2Enemy;
            break;
         case 11:
            anim = game.missleLauncherEnemy;
            break;
         case 13:
            anim = game.plane1Enemy;
            break;
         case 14:
            anim = game.plane2Enemy;
            break;
         case 15:
            anim = game.migEnemy;
            break;
      }
      width = anim.width;
      height = anim.height;
   }

   // -1, 0 or 1 towards a point d pixels away, 0 when within 8 px.
   private static int toward(int d) {
      return d > 8 ? 1 : d < -8 ? -1 : 0;
   }

   public void update() {
      Player2 p = game.player;
      int dx = toward(p.x - x);
      int dy = toward(p.y - y);
      if (type == 5 || type >= 13) {
         // Fliers cross the view downwards, drifting towards the player, and come round again.
         x += dx;
         y += SPEED[type];
         if (y - game.stageScene.viewY > 180) y = game.stageScene.viewY - 16;
      } else if (Math.abs(p.x - x) + Math.abs(p.y - y) > 48
            && !game.stageScene.isBlocked(x + dx * SPEED[type], y + dy * SPEED[type])) {
         // Ground units close in to 48 px; walls stop them.
         x += dx * SPEED[type];
         y += dy * SPEED[type];
      }
      if (++tick % RATE[type] == 0) {
         game.bullets.addElement(new Shot(game, SHOT[type], 1, x, y, dx == 0 && dy == 0 ? 1 : Shot.direction(dx, dy)));
      }
   }

   /**
    * Takes damage; at no hit points left the enemy explodes and leaves the stage.
    */
   public void hit(int damage) {
      hp -= damage;
      if (hp <= 0 && game.activeSprites.removeElement(this)) {
         game.explosions.addElement(new Explosion(game, BOOM[type], x, y, 0));
      }
   }

   public void paint(Graphics g) {
      drawAnim(anim, (tick >> 2) % anim.actions, g);
   }
}
