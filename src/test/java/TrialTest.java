import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Stage 1's special section and the trial's purchase prompt after it, with the billing stand-in
 * unpaid.
 */
public class TrialTest extends GameHarness {

   @Test
   public void stageOneEndsInThePurchasePromptWithNoWayPastUnpaid() throws Exception {
      playSavedStage(1);
      beatEnemies();
      moveTo(96, 100);
      waitFor("the special section", () -> game.scrollLayer != null);
      assertTrue(game.activeSprites.contains(game.player));
      moveTo(96, 100);
      beatSection();
      waitForScreen(SPLASH);
      assertEquals(2, get("stage"));
      // The title card holds its time: nothing of stage 2 ran in the tick that ended stage 1.
      sleep(1000);
      assertEquals(SPLASH, game.screenState);
      waitForScreen(GAME);
      assertTrue(game.choiceOpen);
      assertEquals(0, game.choiceIndex);

      // The right soft key flips between the offer and the give-up question.
      press(SOFT_RIGHT);
      assertEquals(1, game.choiceIndex);
      press(SOFT_RIGHT);
      assertEquals(0, game.choiceIndex);

      // Buying asks the billing service, which answers unpaid: back at the prompt, play frozen.
      press(FIRE);
      waitForScreen(GAME);
      assertTrue(game.choiceOpen);
      int y = game.player.y;
      hold(UP, 5);
      assertEquals(y, game.player.y);

      // Giving up goes to the menu; loading the save brings the prompt back.
      press(SOFT_RIGHT);
      press(FIRE);
      waitForScreen(MENU);
      press(FIRE);
      press(DOWN);
      press(FIRE);
      waitForScreen(GAME);
      assertEquals(2, get("stage"));
      assertTrue(game.choiceOpen);
      assertEquals(0, game.choiceIndex);
      assertNotNull(game.stageScene);
   }
}
