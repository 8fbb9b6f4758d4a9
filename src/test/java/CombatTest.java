/*
 * Drives the running game through the harness's key presses and polls. Each test starts a new
 * game, puts enemies straight into activeSprites and waits up to 15 seconds for the effect. The
 * waits bound the time a test can take, not the exact tick.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Shooting, bombs, enemy fire, the death overlay, and the rules under them.
 */
public class CombatTest extends GameHarness {

   /**
    * The paid revive test turns paid on, so it is cleared after every test.
    */
   @After
   public void unpaid() {
      ResourceLoader.paid = false;
   }

   /**
    * Enemy subtracts 60 from the id, so a type passed here becomes id 60 + type.
    */
   private static Enemy enemyAt(int type, int x, int y) {
      Enemy enemy = new Enemy(game, 60 + type, x, y);
      game.activeSprites.addElement(enemy);
      return enemy;
   }

   @Test
   public void autoFireShotsBlowUpAnEnemy() {
      newGame();
      // The player faces up after a new game, so its shots rise into this soldier; type 1 has 3
      // hit points and a normal shot does 1.
      Enemy enemy = enemyAt(1, game.player.x, game.player.y - 40);
      press('5');
      assertTrue(game.player.autoFire);
      waitFor("the enemy to go", () -> !game.activeSprites.contains(enemy));
      assertTrue(game.explosions.size() > 0);
      assertTrue(game.shakeIndex > 0);
      press('5');
      assertFalse(game.player.autoFire);
   }

   @Test
   public void bombBlastsTheEnemiesNearWhereItLands() {
      newGame();
      Enemy near = enemyAt(1, game.player.x, game.player.y - 40);
      // The bomb flies up 4 px a tick for 8 ticks and lands 32 px above. Its 64 px box then
      // reaches the near soldier at 40 px but not the far one at 130 px.
      Enemy far = enemyAt(1, game.player.x, game.player.y - 130);
      press(STAR);
      assertEquals(2, game.player.bombs);
      waitFor("the blast", () -> !game.activeSprites.contains(near));
      assertTrue(game.activeSprites.contains(far));
   }

   @Test
   public void noBombThrownWithNoneLeft() {
      newGame();
      game.player.bombs = 0;
      press(STAR);
      assertEquals(0, game.player.bombs);
      assertEquals(0, game.bullets.size());
   }

   @Test
   public void enemyShotsHurtThePlayerOnlyWhenNotShielded() {
      newGame();
      int health = game.player.health;
      // Side 1 means an enemy shot; it flies down (dir 1) at 6 px a tick into the player's box.
      Shot hitting = new Shot(game, 0, 1, game.player.x, game.player.y - 20, 1);
      game.bullets.addElement(hitting);
      waitFor("the hit", () -> !game.bullets.contains(hitting));
      assertTrue(game.player.health < health);
      health = game.player.health;
      game.player.delay = 100;
      Shot passing = new Shot(game, 0, 1, game.player.x, game.player.y - 20, 1);
      game.bullets.addElement(passing);
      // It flies through the shielded player and is dropped once off the view.
      waitFor("the shot to leave the view", () -> !game.bullets.contains(passing));
      assertEquals(health, game.player.health);
   }

   @Test
   public void enemyTakesHitsUntilItsPointsAreGoneAndExplodesOnce() {
      newGame();
      game.choiceOpen = true;
      Enemy soldier = enemyAt(1, game.player.x, game.player.y - 60);
      int explosions = game.explosions.size();
      // With 3 hit points, 2 leaves 1 and the next hit reaches 0. The third hit finds the enemy
      // already removed, so no second explosion is added.
      soldier.hit(2);
      assertTrue(game.activeSprites.contains(soldier));
      soldier.hit(1);
      assertFalse(game.activeSprites.contains(soldier));
      soldier.hit(1);
      assertEquals(explosions + 1, game.explosions.size());
      game.choiceOpen = false;
      waitFor("the explosion to end", () -> game.explosions.size() == 0);
   }

   @Test
   public void specialWeaponSpendsAmmoThenFallsBackToTheGun() {
      newGame();
      game.player.setState(1);
      assertEquals(1, game.player.weapon);
      // Two shots empty the 60 rounds cut to 2, and the weapon falls back to 0.
      game.player.ammo = 2;
      press('5');
      waitFor("the gun", () -> game.player.weapon == 0);
      press('5');
   }

   @Test
   public void deathOverlayStaysUnpaidAndSoftKeyEndsTheGame() {
      newGame();
      game.player.health = 0;
      waitFor("the overlay", () -> game.choiceOpen);
      assertEquals(2, game.choiceIndex);
      press(DOWN);
      assertEquals(3, game.choiceIndex);
      press(UP);
      assertEquals(2, game.choiceIndex);
      press(FIRE);
      sleep(500);
      assertEquals(GAME, game.screenState);
      assertTrue(game.choiceOpen);
      assertEquals(0, game.player.health);
      press(SOFT_RIGHT);
      waitForScreen(OVER);
      press(FIRE);
      waitForScreen(MENU);
      assertEquals(1, game.menuIndex);
   }

   @Test
   public void paidReviveRestoresThePlayerButNoGamePart() {
      newGame();
      game.player.health = 0;
      waitFor("the overlay", () -> game.choiceOpen);
      ResourceLoader.paid = true;
      press(DOWN);
      press(FIRE);
      waitFor("the revive", () -> !game.choiceOpen);
      assertEquals(20, game.player.health);
      // The delay counts down each tick while the test waits, hence the margin of 10.
      assertEquals(130, game.player.delay, 10);
      assertEquals((byte) 0, get("savedSub"));
   }
}
