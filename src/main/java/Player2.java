import javax.microedition.lcdui.Graphics;

import game.action.AnimData;

/**
 * The player: on foot (phase 0), in a jeep (1) or flying (2). The phase sets the weapon; weapons
 * other than 0 spend ammo and fall back to 0 when it runs out.
 */
public final class Player2 extends Sprite {

   private static final int MAX_HEALTH = 20;
   // Shot type of each weapon: gun, big gun, missiles.
   private static final int[] WEAPON_SHOTS = {0, 7, 3};

   public int health, bombs, weapon, ammo;
   public boolean autoFire, locked;
   // Animation action: 0..5 the walk, 6 the pose of the exit countdown; phases 1, 2 draw 7, 8.
   public int frame;
   public int phase;
   // Ticks left without damage.
   public int delay;

   private int dir, fireTick;
   private final AnimData anim = new AnimData("/player.bin");

   public Player2(GameCanvas game) {
      this.game = game;
      width = 12;
      height = 12;
   }

   /**
    * The values of a new game.
    */
   public void reset() {
      bombs = 3;
      autoFire = false;
      delay = 0;
   }

   /**
    * Starts the stage at the bottom centre of its map, where the view starts.
    */
   public void setStage(int stage) {
      loadStage(stage);
      x = game.stageScene.width / 2;
      y = game.stageScene.height - 32;
      dir = 0;
      frame = 0;
      game.activeSprites.addElement(this);
   }

   /**
    * Full health and the stage's phase: flying in stage 4, the jeep at the start of stage 8.
    */
   public void loadStage(int stage) {
      health = MAX_HEALTH;
      setState(stage == 4 ? 2 : stage == 8 ? 1 : 0);
   }

   public void setState(int phase) {
      this.phase = phase;
      locked = false;
      weapon = phase;
      ammo = phase == 0 ? 0 : 60;
   }

   /**
    * Places the player at the bottom of the view for a special section.
    */
   public void attach() {
      x = game.stageScene.viewX + 64;
      y = game.stageScene.viewY + 128;
   }

   public void dropBomb() {
      bombs--;
      game.bullets.addElement(new Shot(game, 2, 0, x, y, dir));
   }

   public void update() {
      if (delay > 0) delay--;
      if (health <= 0) {
         game.showQuitPrompt();
         return;
      }
      if (!locked) {
         // Key bits: 11 up, 13 down, 10 left, 12 right; 1, 3, 7, 9 the diagonals as on the keypad.
         int dx = 0, dy = 0;
         if (game.isKeyHeld(11) || game.isKeyHeld(1) || game.isKeyHeld(3)) dy = -1;
         if (game.isKeyHeld(13) || game.isKeyHeld(7) || game.isKeyHeld(9)) dy = 1;
         if (game.isKeyHeld(10) || game.isKeyHeld(1) || game.isKeyHeld(7)) dx = -1;
         if (game.isKeyHeld(12) || game.isKeyHeld(3) || game.isKeyHeld(9)) dx = 1;
         if (dx != 0 || dy != 0) {
            dir = Shot.direction(dx, dy);
            int speed = phase == 0 ? 3 : 4;
            move(dx * speed, 0);
            move(0, dy * speed);
            if (frame < 6) frame = (frame + 1) % 6;
         }
         if (autoFire && ++fireTick % 3 == 0) {
            game.bullets.addElement(new Shot(game, WEAPON_SHOTS[weapon], 0, x, y, dir));
            if (weapon != 0 && --ammo == 0) weapon = 0;
         }
      }
      // The view follows in steps of at most 8 px and stays inside the map.
      TileMap map = game.stageScene;
      map.viewX = follow(map.viewX, x - 64, map.width - 128);
      map.viewY = follow(map.viewY, y - 110, map.height - 160);
      game.syncSpriteLists();
   }

   private static int follow(int view, int target, int max) {
      return Math.max(0, Math.min(view + Math.max(-8, Math.min(8, target - view)), max));
   }

   private void move(int mx, int my) {
      int nx = x + mx, ny = y + my;
      TileMap map = game.stageScene;
      if (!map.isBlocked(nx - 6, ny - 6) && !map.isBlocked(nx + 5, ny - 6) && !map.isBlocked(nx - 6, ny + 5)
            && !map.isBlocked(nx + 5, ny + 5) && !game.hitTestBullets(nx - 6, ny - 6, 12, 12)) {
         x = nx;
         y = ny;
      }
   }

   public void paint(Graphics g) {
      drawAnim(anim, phase == 0 ? frame : 6 + phase, g);
   }
}
