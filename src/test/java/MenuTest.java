/*
 * Drives the title screens with key presses and checks the game's screen state and menu fields,
 * some of them private and read through get. The cover test needs the INTRO state that it asserts
 * before any key has been pressed, and the quit test ends the MIDlet. Name order gives exactly
 * that sequence.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cover and the title menu. The cover test runs first and the exit test last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

   @Test
   public void coverAnyKeyLoadsTheTitleMenu() {
      assertEquals(INTRO, game.screenState);
      press('0');
      assertEquals(LOADING, game.screenState);
      waitForScreen(MENU);
      // On a fresh start the cursor opens on entry 1. Entry 0 is Continue, which is offered only
      // mid-game.
      assertEquals(1, game.menuIndex);
   }

   @Test
   public void helpPagesWrapBothWaysAndSoftKeyReturns() {
      toMenu();
      // Two steps down from entry 1 reach entry 3, which opens menuMode 2, the help pages.
      press(DOWN);
      press(DOWN);
      press(FIRE);
      assertEquals(2, get("menuMode"));
      int maxPage = (Integer) get("maxPage");
      assertTrue(maxPage > 0);
      // UP on page 0 wraps to the last page, and DOWN on the last page wraps to 0.
      press(UP);
      assertEquals(maxPage, get("menuPage"));
      press(DOWN);
      assertEquals(0, get("menuPage"));
      press(DOWN);
      assertEquals(1, get("menuPage"));
      press(SOFT_LEFT);
      assertEquals(0, get("menuMode"));
      assertEquals(0, get("menuPage"));
   }

   @Test
   public void menuCursorWrapsWithoutContinue() {
      toMenu();
      // Without Continue, UP from entry 1 wraps to 4 and DOWN from 4 wraps to 1. Key '8' steps
      // down: 1, 2, 3.
      press(UP);
      assertEquals(4, game.menuIndex);
      press(DOWN);
      assertEquals(1, game.menuIndex);
      press('8');
      press('8');
      assertEquals(3, game.menuIndex);
   }

   @Test
   public void optionsEveryDirectionTogglesSound() {
      toMenu();
      // Entry 2 opens menuMode 1, the options. LEFT turns sound off and UP turns it on again.
      press(DOWN);
      press(FIRE);
      assertEquals(1, get("menuMode"));
      press(LEFT);
      assertFalse((Boolean) get("soundOn"));
      press(UP);
      assertTrue((Boolean) get("soundOn"));
      press(FIRE);
      assertEquals(0, get("menuMode"));
   }

   @Test
   public void quitFromTheMenuEndsTheMidlet() {
      toMenu();
      // UP from entry 1 wraps to entry 4, which quits.
      press(UP);
      press(FIRE);
      // The emulator drops the context of a MIDlet that called notifyDestroyed.
      waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
   }
}
