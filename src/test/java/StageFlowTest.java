/*
 * Plays the endings of stages 0 and 2 to 8 and checks the dialog id, stage number and screen each
 * one reaches. Stages after 0 start through playSavedStage. The helper exitAtTheTop clears the
 * enemies and walks to (96, 100). The helper dieAsTheSectionEndsThenLoad reads Background's
 * private spawned count by reflection to time a death against the section's end.
 */
import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * How stages 0 and 2 to 8 end. The later stages are begun, behind the trial, from a save that
 * the test writes into its in-memory RMS.
 */
public class StageFlowTest extends GameHarness {

   /**
    * Enemies are beaten before the walk to (96, 100), the point at the map's top where these
    * stages end.
    */
   private static void exitAtTheTop() {
      beatEnemies();
      moveTo(96, 100);
   }

   // The player dies in the tick that beats the section's last enemy; after GAME OVER the
   // auto-save is loaded from the title menu.
   private static void dieAsTheSectionEndsThenLoad() throws Exception {
      waitFor("the special section", () -> game.scrollLayer != null);
      // The field spawned is private to Background, so it is read by reflection from the current
      // scrollLayer.
      Field spawned = Background.class.getDeclaredField("spawned");
      spawned.setAccessible(true);
      while (spawned.getInt(game.scrollLayer) < 3) sleep(20);
      // Pausing lets health be set to 0 and the enemies be beaten before the next SOFT_RIGHT
      // resumes play, so both land in one tick.
      press(SOFT_RIGHT);
      sleep(200);
      game.player.health = 0;
      beatEnemies();
      press(SOFT_RIGHT);
      waitFor("the death overlay", () -> game.choiceOpen);
      // The right soft key on the death overlay leads to GAME OVER, and FIRE there returns to the
      // menu.
      press(SOFT_RIGHT);
      waitForScreen(OVER);
      press(FIRE);
      waitForScreen(MENU);
      loadAutoSave();
   }

   @Test
   public void stageZeroTriggersOpenDialogsOneToFourThenTheStory() {
      newGame();
      // Each place must open dialogs 1 to 4 in turn, and each dialog is closed before the next
      // walk.
      int[][] places = {{200, 700}, {200, 600}, {140, 390}, {140, 150}};
      for (int i = 0; i < 4; i++) {
         moveTo(places[i][0], places[i][1]);
         waitFor("dialog " + (i + 1), () -> game.dialogOpen);
         assertEquals(i + 1, get("dialogId"));
         closeDialog();
      }
      pageStory();
      waitForScreen(SPLASH);
      assertEquals(1, get("stage"));
   }

   @Test
   public void stagesTwoAndFiveEndAfterTheExitCountdown() throws Exception {
      for (int stage : new int[] {2, 5}) {
         playSavedStage(stage);
         exitAtTheTop();
         // During frame 6 the screen is still GAME. Only after the countdown does the title card
         // of stage + 1 show.
         waitFor("the countdown pose", () -> game.player.frame == 6);
         assertEquals(GAME, game.screenState);
         waitForScreen(SPLASH);
         assertEquals(stage + 1, get("stage"));
      }
   }

   @Test
   public void stageThreeFindsTheAircraftAndPassesTheFlightCheck() throws Exception {
      playSavedStage(3);
      exitAtTheTop();
      waitFor("the special section", () -> game.scrollLayer != null);
      beatSection();
      assertTrue(game.messageOpen);
      // Clearing stage 3's section shows the aircraft message with the player locked. FIRE moves
      // the player to phase 2 and opens dialog 8.
      assertTrue(game.player.locked);
      press(FIRE);
      assertEquals(2, game.player.phase);
      assertEquals(8, get("dialogId"));
      closeDialog();
      press(UP);
      // UP, DOWN and LEFT leave the flight check open with no dialog. Only RIGHT brings dialog 9.
      press(DOWN);
      press(LEFT);
      sleep(300);
      assertFalse(game.dialogOpen);
      press(RIGHT);
      waitFor("dialog 9", () -> game.dialogOpen);
      assertEquals(9, get("dialogId"));
      closeDialog();
      waitForScreen(SPLASH);
      assertEquals(4, get("stage"));
      // Played again, the stage waits for its own aircraft and flight check.
      playSavedStage(3);
      sleep(300);
      // A replay opens dialog 7 at the start instead of going straight on.
      assertEquals(7, get("dialogId"));
      // A death as the section ends leaves no aircraft message for the next start.
      exitAtTheTop();
      dieAsTheSectionEndsThenLoad();
      closeDialog();
      assertFalse(game.messageOpen);
   }

   @Test
   public void stageFourFliesToTheStory() throws Exception {
      playSavedStage(4);
      // Stage 4 starts in phase 2, the phase that stage 3's aircraft set.
      assertEquals(2, game.player.phase);
      exitAtTheTop();
      pageStory();
      assertEquals(5, get("stage"));
   }

   @Test
   public void stagesSixAndSevenEndWithTheirDialogsAfterTheSpecialSection() throws Exception {
      for (int stage : new int[] {6, 7}) {
         playSavedStage(stage);
         exitAtTheTop();
         waitFor("the special section", () -> game.scrollLayer != null);
         beatSection();
         // Stage 6 ends with dialog 12, stage 7 with dialog 13.
         assertEquals(stage + 6, get("dialogId"));
         closeDialog();
         waitForScreen(SPLASH);
         assertEquals(stage + 1, get("stage"));
      }
      // Nor a dialog, in stage 7 that opens none at its start.
      playSavedStage(7);
      exitAtTheTop();
      dieAsTheSectionEndsThenLoad();
      assertFalse(game.dialogOpen);
   }

   @Test
   public void stageEightMissileThenTheEndingAndYouWin() throws Exception {
      playSavedStage(8);
      assertEquals(1, game.player.phase);
      moveTo(96, 1190);
      // Stage 8 starts in phase 1. Reaching (96, 1190) starts the timer, and the strike returns
      // the player to phase 0 with a delay left.
      waitFor("the missile", () -> (Integer) get("timer") > 0);
      waitFor("the strike", () -> game.player.phase == 0);
      assertTrue(game.player.delay > 0);
      exitAtTheTop();
      waitFor("the special section", () -> game.scrollLayer != null);
      beatSection();
      assertEquals(14, get("dialogId"));
      closeDialog();
      pageStory();
      waitForScreen(WIN);
      // After dialog 14 and the story, the WIN screen passes on to the menu.
      waitForScreen(MENU);
   }
}
