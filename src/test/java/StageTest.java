import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * New game, walking the map, pause, Continue, and the auto-save.
 */
public class StageTest extends GameHarness {

   @Test
   public void newGameShowsTitleCardThenIntroDialogTwoLinesAPage() {
      toMenu();
      press(FIRE);
      waitForScreen(SPLASH);
      assertEquals(0, get("stage"));
      waitForScreen(GAME);
      assertTrue(game.dialogOpen);
      assertEquals(0, get("dialogId"));
      int lines = ((String[]) get("textLines")).length;
      int pages = 0;
      while (game.dialogOpen) {
         press(FIRE);
         pages++;
      }
      assertEquals((lines + 1) / 2, pages);
   }

   // Holds the key for three ticks and checks the direction the player went.
   private static void walk(int key, int dx, int dy) {
      int x = game.player.x, y = game.player.y;
      hold(key, 3);
      sleep(150);
      assertEquals("x after key " + key, dx, Integer.signum(game.player.x - x));
      assertEquals("y after key " + key, dy, Integer.signum(game.player.y - y));
   }

   @Test
   public void playerWalksEightWaysAndTheViewFollowsInsideTheMap() {
      newGame();
      int viewY = game.stageScene.viewY;
      walk('2', 0, -1);
      walk(UP, 0, -1);
      walk('2', 0, -1);
      assertTrue(game.stageScene.viewY < viewY);
      walk('8', 0, 1);
      walk(DOWN, 0, 1);
      walk('4', -1, 0);
      walk(LEFT, -1, 0);
      walk('6', 1, 0);
      walk(RIGHT, 1, 0);
      walk('1', -1, -1);
      walk('3', 1, -1);
      walk('7', -1, 1);
      walk('9', 1, 1);
      // At the map's left edge the player stops and the view stays on the map.
      moveTo(8, 800);
      walk(LEFT, 0, 0);
      sleep(500);
      assertEquals(0, game.stageScene.viewX);
   }

   @Test
   public void aMapSmallerThanTheViewIsShownFromItsCorner() {
      // The test's map 10 is 4x5 tiles, 64x80 px: narrower and shorter than the 128x160 view.
      TileMap map = new TileMap(game);
      map.loadMap(10);
      assertEquals(0, map.viewX);
      assertEquals(0, map.viewY);
      map.paint(Image.createImage(128, 160).getGraphics());
   }

   @Test
   public void wallsAndSceneryStopThePlayer() {
      newGame();
      // Stage 0 has water over x 16..111, y 640..751, and a tree 24x32 at (128, 760).
      moveTo(64, 775);
      hold(UP, 10);
      assertTrue(game.player.y >= 752 + 6);
      moveTo(128, 800);
      hold(UP, 10);
      assertTrue(game.player.y >= 776 + 6);
   }

   @Test
   public void pauseFreezesPlayUntilTheRightSoftKey() {
      newGame();
      press(SOFT_RIGHT);
      assertEquals(PAUSED, game.screenState);
      int y = game.player.y;
      hold(UP, 5);
      assertEquals(y, game.player.y);
      press(SOFT_RIGHT);
      assertEquals(GAME, game.screenState);
      game.hideNotify();
      assertEquals(PAUSED, game.screenState);
      press(SOFT_RIGHT);
      // A direction let go while paused does not keep the player walking after the resume.
      game.keyPressed(UP);
      press(SOFT_RIGHT);
      game.keyReleased(UP);
      y = game.player.y;
      press(SOFT_RIGHT);
      sleep(300);
      assertEquals(y, game.player.y);
   }

   @Test
   public void menuContinueResumesTheSameSpot() {
      newGame();
      moveTo(200, 700);
      closeDialog();
      int x = game.player.x, y = game.player.y;
      TileMap map = game.stageScene;
      press(SOFT_LEFT);
      waitForScreen(MENU);
      assertEquals(0, game.menuIndex);
      assertEquals(null, game.normalEnemy);
      press(FIRE);
      waitForScreen(GAME);
      assertSame(map, game.stageScene);
      assertEquals(x, game.player.x);
      assertEquals(y, game.player.y);
      // The stage's art that the menu released is back.
      assertNotNull(game.normalEnemy);
      assertNotNull(game.treeImages);
   }

   @Test
   public void reachingStageOneSavesItAndLoadStartsIt() throws Exception {
      newGame();
      moveTo(150, 150);
      while (game.screenState == GAME) {
         closeDialog();
         sleep(200);
      }
      pageStory();
      waitForScreen(SPLASH);
      RecordStore rs = RecordStore.openRecordStore("Gun", false);
      assertEquals(1, rs.getRecord(1)[3]);
      rs.closeRecordStore();

      toMenu();
      press(FIRE);
      assertEquals(3, get("menuMode"));
      assertEquals(5, game.menuIndex);
      press(DOWN);
      press(FIRE);
      waitForScreen(SPLASH);
      assertEquals(1, get("stage"));
      waitForScreen(GAME);
      assertEquals(5, get("dialogId"));
   }
}
