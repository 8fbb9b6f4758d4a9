import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet in MicroEmulator (one per test class: Surefire gives each class its own
 * JVM and in-memory RMS) and drives its canvas with key codes, as the phone does.
 */
public abstract class GameHarness {

   static final int INTRO = 5, LOADING = 10, SPLASH = 20, GAME = 30, OVER = 40, STORY = 45, WIN = 50,
         MENU = 60, PAUSED = 70, REG = 90;
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
         STAR = 42;

   static MIDlet midlet;
   static GameCanvas game;

   @BeforeClass
   public static void startMidlet() {
      if (game == null) {
         Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GunMidlet"});
         // The MIDlet starts on the emulator's own thread.
         waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() != null
               && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
         midlet = MIDletBridge.getCurrentMIDlet();
         game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
      }
   }

   static void press(int key) {
      game.keyPressed(key);
      game.keyReleased(key);
   }

   /** Holds the key down for about the given number of game ticks. */
   static void hold(int key, int ticks) {
      game.keyPressed(key);
      sleep(ticks * 100);
      game.keyReleased(key);
   }

   static void sleep(int ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   static void waitFor(String what, BooleanSupplier condition) {
      for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; sleep(20)) {
         if (condition.getAsBoolean()) return;
      }
      fail("timed out waiting for " + what);
   }

   static void waitForScreen(int screen) {
      waitFor("screen " + screen, () -> game.screenState == screen);
   }

   static Object get(String name) {
      try {
         Field f = GameCanvas.class.getDeclaredField(name);
         f.setAccessible(true);
         return f.get(game);
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }

   static void set(String name, Object value) {
      try {
         Field f = GameCanvas.class.getDeclaredField(name);
         f.setAccessible(true);
         f.set(game, value);
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }

   /** Goes to the title menu, its cursor on New Game, through the loading screen, keeping no stage. */
   static void toMenu() {
      if (game.screenState == INTRO) {
         press(FIRE);
      } else {
         waitFor("no loading", () -> game.screenState != LOADING);
         game.dialogOpen = game.messageOpen = game.choiceOpen = false;
         set("stageKept", false);
         set("pendingState", MENU);
         set("prevState", game.screenState);
         game.screenState = LOADING;
      }
      waitForScreen(MENU);
   }

   /** The test's in-memory RMS gets a save of the stage, as reaching it would write. */
   static void saveStage(int stage) throws Exception {
      RecordStore rs = RecordStore.openRecordStore("Gun", true);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      new DataOutputStream(bytes).writeInt(stage);
      byte[] record = bytes.toByteArray();
      if (rs.getNumRecords() == 0) {
         rs.addRecord(record, 0, record.length);
      } else {
         rs.setRecord(1, record, 0, record.length);
      }
      rs.closeRecordStore();
   }

   /** Loads the auto-save of the stage from the title menu and plays it, its intro dialog closed. */
   static void playSavedStage(int stage) throws Exception {
      saveStage(stage);
      toMenu();
      loadAutoSave();
      assertEquals(stage, get("stage"));
      closeDialog();
   }

   /** From the title menu, loads the auto-save and passes its title card. */
   static void loadAutoSave() {
      press(FIRE);
      assertEquals(5, game.menuIndex);
      press(DOWN);
      press(FIRE);
      waitForScreen(SPLASH);
      press(FIRE);
      waitForScreen(GAME);
   }

   /** Starts a new game from the title menu and closes stage 0's intro dialog. */
   static void newGame() {
      toMenu();
      press(FIRE);
      if ((Integer) get("menuMode") == 3) press(FIRE);
      waitForScreen(SPLASH);
      press(FIRE);
      waitForScreen(GAME);
      closeDialog();
   }

   /** Beats the enemies of a special section as they come, until its end opens something. */
   static void beatSection() {
      waitFor("the section's end", () -> {
         beatEnemies();
         return game.dialogOpen || game.messageOpen || game.screenState != GAME;
      });
   }

   /** Pages through the story screen once it shows, until it is left. */
   static void pageStory() {
      waitForScreen(STORY);
      while (game.screenState == STORY) {
         press(FIRE);
      }
   }

   /** Pages through an open dialog until it closes. */
   static void closeDialog() {
      while (game.dialogOpen) {
         press(FIRE);
      }
   }

   /** Puts the player and the view at a place of the map and lets the game run a few ticks. */
   static void moveTo(int x, int y) {
      TileMap map = game.stageScene;
      map.viewX = Math.max(0, Math.min(x - 64, map.width - 128));
      map.viewY = Math.max(0, Math.min(y - 110, map.height - 160));
      game.player.x = x;
      game.player.y = y;
      sleep(300);
   }

   /** Beats every enemy in the stage. */
   static void beatEnemies() {
      for (int i = game.activeSprites.size() - 1; i >= 0; i--) {
         Object sp = game.activeSprites.elementAt(i);
         if (sp instanceof Enemy) ((Enemy) sp).hit(1000);
      }
      for (int i = game.offscreenSprites.size() - 1; i >= 0; i--) {
         if (game.offscreenSprites.elementAt(i) instanceof Enemy) game.offscreenSprites.removeElementAt(i);
      }
   }
}
