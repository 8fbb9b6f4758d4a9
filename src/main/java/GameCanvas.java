/*
 * Runs the game as a screen state machine on a fixed 128×160 area: a thread started by start()
 * ticks run() about every 100 ms and advances whichever screen screenState names. keyPressed and
 * keyReleased change the same fields from the UI thread, and paint draws them. Every screen change
 * goes through SCR_LOADING: the caller sets prevState to the screen being left and pendingState to
 * the target, and the next tick frees the old screen's resources and loads the new one. During
 * play each tick updates the player, active sprites, shots and explosions, then
 * checkStageTransition decides when a stage section ends, while sortByDepth and syncSpriteLists
 * keep activeSprites ordered and limited to sprites near the view. The reached stage is kept in
 * record store "Gun" and the purchase state in "Gunsms", and stageKept decides whether leaving a
 * stage keeps its map and sprites for Continue.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import game.action.AnimData;
import game.util.ImageUtil;

/**
 * Most fields are read and written by three kinds of thread without locks: the game loop in run,
 * the UI thread calling keyPressed, keyReleased and paint, and the loader threads that keyPressed
 * starts. Only loadSaved and saveSaved are synchronized, and they lock on this canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {

   //========================================
   // Constants
   //========================================

   // Cover screen
   private static final int   SCR_INTRO    = 5;
   // Menu and transition screens
   private static final int   SCR_LOADING  = 10;      // Resource load between screens
   private static final int   SCR_SPLASH   = 20;      // Stage title card
   private static final int   SCR_GAME     = 30;      // In-game
   private static final int   SCR_OVER     = 40;      // Game over
   private static final int   SCR_STORY    = 45;      // Story text
   private static final int   SCR_WIN      = 50;      // Win screen
   private static final int   SCR_MENU     = 60;      // Title menu
   /**
    * SCR_SPECIAL is only ever put in pendingState, never in screenState. The loading tick turns it
    * into startSpecialStage followed by SCR_GAME, and leaveStage reads it to free only sprites and
    * enemies while keeping the map, HUD and bullet data.
    */
   private static final int   SCR_SPECIAL  = 35;      // Next section within the stage (load target only)
   private static final int   SCR_PAUSED   = 70;      // Pause overlay
   private static final int   SCR_REG      = 90;      // Purchase SMS notice

   // Gameplay key flags (bitmasks in keyFlags)
   private static final int   KEY_UP         = 0x800;
   /**
    * Each mask is a single bit, and isKeyHeld takes the bit's position rather than the mask: up is
    * 11, down 13, left 10, right 12, down-left 7, down-right 9, up-left 1 and up-right 3.
    */
   private static final int   KEY_DOWN       = 0x2000;
   private static final int   KEY_LEFT       = 0x400;
   private static final int   KEY_RIGHT      = 0x1000;
   private static final int   KEY_DOWN_LEFT  = 0x80;      // '7'
   private static final int   KEY_DOWN_RIGHT = 0x200;     // '9'
   private static final int   KEY_UP_LEFT    = 2;         // '1'
   private static final int   KEY_UP_RIGHT   = 8;         // '3'

   //========================================
   // Application
   //========================================

   private GunMidlet          midlet;
   /**
    * exitApp sets this to null, but the loop in run is governed only by stopped, so clearing this
    * field does not stop a running loop.
    */
   private Thread             gameThread;
   /**
    * Set only by the Exit entry of the title menu. run finishes its current tick, leaves the loop
    * and then calls exitApp.
    */
   private boolean            stopped         = false;

   //========================================
   // Input / State
   //========================================

   public int                 screenState;
   /**
    * Read only by the SCR_LOADING tick to choose what to release. SCR_SPLASH and SCR_WIN have no
    * case there, so leaving them frees nothing.
    */
   private int                prevState;
   /**
    * Besides picking the screen to load, leaveStage compares it with SCR_SPECIAL to decide how
    * much of the stage to free.
    */
   private int                pendingState;         // queued target screen
   /**
    * Stage indices run from 0 to 8. The story screen raises it past 8 only to reach the win
    * screen, and saveProgress stores any value above 8 as 8.
    */
   private int                stage;                // current stage index (saved to RMS)
   /**
    * 0 is the title menu, 1 options, 2 help pages and 3 the new/load sub-menu. paint and
    * keyPressed both switch on this value.
    */
   private int                menuMode;
   /**
    * The title menu uses 0 to 4, one per entry of menuLabels. The new/load sub-menu uses 5 and 6
    * so its two rows never share a value with the title entries.
    */
   public int                 menuIndex;

   public final Font          font            = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Set and cleared only while screenState is SCR_GAME. Screen changes drop held keys through
    * clearKeys, because keyReleased ignores releases on other screens.
    */
   public int                 keyFlags        = 0;  // bitmask of pressed keys

   //========================================
   // Game world / sprite lists
   //========================================

   public TileMap             stageScene;
   public Player2             player;
   public Background          scrollLayer;
   /**
    * Sprites move between this list and activeSprites in syncSpriteLists. Sprites kept here are
    * neither updated nor painted by this class.
    */
   public Vector              offscreenSprites   = new Vector(); // spawned, currently off-screen
   public Vector              activeSprites      = new Vector(); // spawned, currently visible
   /**
    * Holds Shot objects: paint and run cast every element to Shot.
    */
   public Vector              bullets            = new Vector();
   public Vector              explosions         = new Vector(); // active explosion animations
   /**
    * Cast to Bullet in paint and in startStage. These are painted after the map and before clouds,
    * active sprites, shots and explosions, so later lists appear on top.
    */
   public Vector              groundSprites      = new Vector(); // airport, land and ship (map ids 50..52)
   public Vector              cloudSprites       = new Vector(); // clouds (map ids 53..59)
   /**
    * Allocated fresh by each sortByDepth call, filled from activeSprites, and set back to null at
    * the end of that call.
    */
   private Sprite             sortBuffer[];         // scratch array for depth sorting

   /**
    * Entry i is drawn as the button at y = 20 + i*25 and matches menuIndex i. Entry 0 is drawn
    * only while stageKept is set.
    */
   private final String    menuLabels[]       = {"\u7ee7\u7eed\u6e38\u620f",
                                                    "\u5f00\u59cb\u6e38\u620f",
                                                    "\u9009\u9879\u8bbe\u5b9a",
                                                    "\u5e2e\u52a9\u8bf4\u660e",
                                                    "\u9000\u51fa\u6e38\u620f"};// "Continue", "New Game", "Options", "Help", "Exit"
   /**
    * Shared by the help pages, the story screen and the in-game dialog. Whichever of these is
    * showing owns the array: openDialog replaces it, closing a dialog sets it to null, and the
    * loading tick reloads it for the story screen.
    */
   private String          textLines[];
   /**
    * Last five-line page index of textLines, used by the help and story screens. The dialog uses
    * lastPage instead.
    */
   private int                maxPage;
   /**
    * This initializer runs after font's because it is declared later, so font is already set. For
    * example, a font height of 12 gives rows 14 pixels apart.
    */
   private final int          lineHeight         = font.getHeight() + 2;

   // Flags
   public boolean          dialogOpen         = false;  // in-game dialog overlay
   public boolean          messageOpen        = false;  // full-screen message
   public boolean          choiceOpen         = false;  // purchase prompt overlay
   /**
    * 2 and 3 are the two rows of the selection screen, with the cursor drawn at y 85 and y 120. Up
    * and down toggle between them.
    */
   public int              choiceIndex        = 0;      // 0=purchase offer, 1=give-up prompt, 2/3=selection

   // Screen shake offsets
   private final int[]     shakeOffsets       = {-1, -2, 1, 2, -1, -2, 1, 2};
   public int              shakeIndex         = 0;      // 1..8 = active shake, 0 = off
   
   /**
    * The four direction flags are cleared by startStage when it rebuilds a stage. The stage-3
    * check in checkStageTransition opens dialog 9 only once all four are set.
    */
   private boolean flagUp=false;
   private boolean flagDown=false;
   
   private boolean flagLeft=false;
   
   private boolean flagRight=false;

   // Dialog state
   private int                     lastPage;
   /**
    * Becomes 0 on a rebuilt stage and then takes the id of each dialog openDialog shows. The stage
    * checks use comparisons such as dialogId < 3 so that each dialog opens only once per stage.
    */
   private int                     dialogId           = 0;

   //========================================
   // UI and sprite images
   //========================================

   private Image              coverImage, dialogImage;
   /**
    * Loaded by loadMenu and set to null by unloadMenu. paint reads it only on SCR_MENU.
    */
   private Image              menuImages[];      // 0=bg, 1=button, 2=cursor, 3=help background
   /**
    * Loaded by startStage and cleared by leaveStage unless the move is to a special section, in
    * which case the HUD art stays.
    */
   private Image              hudImages[];       // 0=top HUD, 1=weapon strip, 2..5=bottom bar icons
   /**
    * These arrays stay null until loadSpriteImages is called with the matching id.
    * unloadSpriteImages sets all of them back to null when the stage or section is left, so users
    * must not keep references across that point.
    */
   public Image            treeImages[];
   public Image            truckImages[];
   public Image            bagImages[];
   public Image            planeImages[];
   public Image            houseImages[];
   public Image            oilImages[];
   public Image            roomImages[];
   public Image            brokenOilImages[];
   public Image            sandImages[];
   public Image            bombImages[];
   public Image            deadTreeImages[];
   public Image            stoneImages[];
   public Image            zhalanImages[];
   public Image            flyImages[];
   public Image            greenTreeImages[];
   public Image            carImages[];
   public Image            fenceImages[];


   // Airport
   public Image            airportImages[];
   // Land
   public Image            landImages[];
   // Ship
   public Image            shipImages[];
   // Clouds
   public Image            cloud0Images[];
   public Image            cloud1Images[];

   //========================================
   // Bullet animations
   //========================================

   public AnimData  normalBullet;
   public AnimData  migBullet;
   public AnimData  bombBullet;
   public AnimData  missleBullet;
   public AnimData  paoBullet;
   public AnimData  paoBullet1;
   public AnimData  fireBullet;
   public AnimData  bigBullet;
   public AnimData  bigMBullet;
   public AnimData  missle1Bullet;
   public AnimData  rayBullet;

   public AnimData  normalBulletReturn;
   public AnimData  migBulletReturn;
   public AnimData  missleBulletReturn;

   public AnimData  normalBoomAnim;

   public AnimData  oilBoomAnim;

   public AnimData  paoBoomAnim;


   //========================================
   // Enemy animations
   //========================================

   public AnimData  normalEnemy;
   /**
    * Like normalEnemy, these are loaded on demand by loadEnemyData and cleared by unloadEnemyData,
    * including when moving to a special section. A stage must therefore request them again after
    * such a move.
    */
   public AnimData  migEnemy;
   public AnimData  tank1Enemy;
   public AnimData  missleEnemy;

   public AnimData  motoEnemy;
   public AnimData  paoEnemy;
   public AnimData  tank2Enemy;
   public AnimData  fireEnemy;
   public AnimData  jeepEnemy;
   public AnimData  flyEnemy;

   public AnimData  missleLauncherEnemy;
   public AnimData  plane1Enemy;
   public AnimData  plane2Enemy;

   public AnimData  pao1Enemy;

   // Text pagination
   private int                menuPage           = 0;

   private Random          random;
   /**
    * Shared by several screens. It counts ticks on the cover screen, the title card (30), game
    * over (40) and the win screen (50), and is reused in play for the exit countdown of stages 2
    * and 5 and the strike timing of stage 8. Confirm keys jump it to a screen's threshold to skip
    * the wait.
    */
   private int                timer;             // frame timer for delays
   /**
    * Raised once per loading step and reset to 0 after each loading tick. The loading screen picks
    * its dots by repaintTick % 4: for example, five steps give 5 % 4 = 1, the second of the four
    * texts.
    */
   private int                repaintTick;       // asynchronous resource-load repaint

   /**
    * When set, leaving SCR_GAME keeps the map, scroll layer and sprite lists, the title menu shows
    * Continue, and startStage only re-inits the kept objects. It is cleared on game over, on
    * giving up, on new or loaded games and whenever a stage is finished.
    */
   private boolean            stageKept          = false;

   /**
    * Only playSound reads this flag. The sound is still loaded and prefetched while it is off.
    */
   private boolean            soundOn            = true;   // on/off

   private Image              rectImage, selectImage;
   private Player             boomSound;
   // RecordStore
   private RecordStore        recordStore;
   // Dialog portrait animation
   public AnimData       dialogData;

   //========================================
   // Constructor
   //========================================

   public GameCanvas(GunMidlet midlet) {
      this.midlet = midlet;
      setFullScreenMode(true);
      random = new Random();
      // One Player2 lives for the whole run and is reused across stages: startStage calls setStage
      // on it and the menu calls reset for new or loaded games.
      player = new Player2(this);

      screenState = SCR_INTRO;
      prevState = pendingState = 0;
      timer = 0;
      repaintTick = 0;
      // Starts at 0; loadSaved then overwrites savedStage and savedSub with the bytes stored in
      // "Gunsms", if that store holds a record.
      savedStage = 0;
      // Start with the cover screen
      loadCover();

      loadSaved();
   }

   /**
    * Draws the text four times, one pixel left, up, right and down, in the outline colour, and
    * then once in place in the fill colour, which leaves a one-pixel border around the glyphs.
    */
   private static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int outlineColor, int fillColor) {
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(fillColor);
      g.drawString(text, x, y, anchor);
   }

   //========================================
   // Lifecycle
   //========================================

   public final void start() {
      // Each call starts a new thread that runs run().
      gameThread = new Thread(this);
      gameThread.start();
   }

   protected final void hideNotify() {
      // Only live play is paused when the app is hidden. Resuming from SCR_PAUSED needs -7 or 22
      // and calls clearKeys, so keys held at hide time do not stay set.
      if (screenState == SCR_GAME) {
         screenState = SCR_PAUSED;   // auto-pause when app hidden
      }
   }

   protected final void showNotify() {

   }

   /**
    * Called by run once its loop ends. It releases the app through destroyApp(true); a
    * MIDletStateChangeException is only printed.
    */
   private void exitApp() {
      gameThread = null;
      try {
         midlet.destroyApp(true);
         midlet = null;
      } catch (MIDletStateChangeException ex) {
         ex.printStackTrace();
      }
   }

   //========================================
   // Cover screen resources
   //========================================

   private void loadCover() {
      try {
         // If the image fails to load, coverImage stays null and the exception is only printed.
         coverImage = Image.createImage("/cover.png");
         repaintTick++;
         repaint();
      } catch (IOException ex) {
         ex.printStackTrace();
      }
   }

   private void unloadCover() {
      coverImage = null;
      repaintTick++;
      repaint();
   }

   //========================================
   // Menu screen resources
   //========================================

   private void loadMenu() {
      // Resets the shared tick counter, which can still hold the game-over or win count.
      timer = 0;
      // 0=title art, 1=menu button, 2=cursor, 3=help background
      menuImages = new Image[4];
      try {
         // The four images are loaded in index order; an IOException stops the loop and leaves the
         // remaining slots null.
         for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = Image.createImage("/menu" + i + ".png");
            repaintTick++;
            repaint();
         }
      } catch (IOException ex) {
         ex.printStackTrace();
      }

      // The help text is wrapped to 108 pixels, and the resulting lines are paged five at a time
      // by the help screen.
      textLines = ImageUtil.wrapText(font,
            "\u80cc\u666f\u6545\u4e8b\uff1a|\u4f69\u6069\u662f\u4e00\u540d\u65b0\u8fd1\u52a0\u5165\u53cd\u6050\u90e8\u961f\u7684\u7279\u79cd\u5175\uff0c\u867d\u7136\u5df2\u7ecf\u5ea6\u8fc7\u591a\u5e74\u7684\u519b\u65c5\u751f\u6daf\uff0c\u4f46\u662f\u4ed6\u5c06\u8981\u9762\u5bf9\u7684\u654c\u4eba\u662f\u62e5\u6709\u9ad8\u5ea6\u53d1\u8fbe\u7684\u79d1\u6280\u548c\u672c\u6027\u6b8b\u66b4\u7684\u6050\u6016\u5206\u5b50\u3002\u501f\u52a9\u826f\u597d\u7684\u65e0\u7ebf\u7535\u901a\u8baf\u4f69\u6069\u53ef\u4ee5\u53ca\u65f6\u5f97\u5230\u652f\u63f4\uff0c\u6df1\u5165\u654c\u540e\u7684\u4ed6\u7684\u5fc3\u91cc\u4ecd\u7136\u5b58\u5728\u7740\u5de8\u5927\u7684\u6050\u60e7\u2026\u2026|\u6e38\u620f\u89c4\u5219\uff1a|\u901a\u8fc7\u6240\u6709\u5173\u5361\uff0c\u6253\u8d25\u8def\u4e0a\u7684\u654c\u4eba\uff0c\u80dc\u5229\u5c31\u5728\u4f60\u773c\u524d|\u64cd\u4f5c\u8bf4\u660e\uff1a|2\u4e0a8\u4e0b4\u5de66\u53f3\uff0c\u6216\u8005\u5bfc\u822a\u65b9\u5411\u952e\u63a7\u5236\u65b9\u5411\uff0c5\u952e\u6216\u8005\u5bfc\u822a\u4e2d\u952e\u5c04\u51fb\uff0c*\u952e\u6295\u63b7\u624b\u96f7\u3002|\u5de6\u8f6f\u952e\uff1a\u786e\u8ba4/\u6682\u505c\u6e38\u620f|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u53d6\u6d88",
            108);
      // Five lines per help page, the last holding the rest: 20 lines give pages 0 to 3, 21 give 0 to 4.
      maxPage = (textLines.length - 1) / 5;
   }

   private void unloadMenu() {
      // Both the images and the help text are released, since the story screen and dialogs load
      // their own textLines.
      menuImages = null;
      repaintTick++;
      repaint();

      textLines = null;
      repaintTick++;
      repaint();
   }

   //========================================
   // Game start — load all stage resources
   //========================================

   private void startStage() {
      // Runs on the game thread from the loading tick when the target is SCR_GAME, which happens
      // after a title card or after Continue. Sound, dialog art, HUD and bullet animations are
      // always reloaded because leaveStage released them; only the map and sprite lists depend on
      // stageKept.
      loadSound();
      dialogImage = ImageUtil.loadImage("/dialog.png");
      rectImage = ImageUtil.loadImage("/rect.png");
      selectImage = ImageUtil.loadImage("/selectButton.png");
      dialogData = new AnimData("/dialog.bin");
      repaintTick++;
      repaint();

      hudImages = new Image[6];
      hudImages[0] = ImageUtil.loadImage("/screen0.png");
      hudImages[1] = ImageUtil.loadImage("/screen1.png");
      hudImages[2] = ImageUtil.loadImage("/screen2.png");
      hudImages[3] = ImageUtil.loadImage("/screen3.png");
      hudImages[4] = ImageUtil.loadImage("/screen4.png");
      hudImages[5] = ImageUtil.loadImage("/screen5.png");
      repaintTick++;
      repaint();

      loadBulletData();

      // Without stageKept the stage is rebuilt: lists are emptied, any previous map is unloaded,
      // and the map for stage+1 is loaded. With stageKept the existing sprites and shots only get
      // init() again after the bullet data reload.
      if (!stageKept) {
         dialogId = 0;
         // The stage's flight check starts with no direction pressed.
         flagUp = flagDown = flagLeft = flagRight = false;
         // No dialog or message left open by a death as the last section ended carries over.
         dialogOpen = messageOpen = false;
         // A special section left for the menu must not carry over into a new start.
         scrollLayer = null;

         offscreenSprites.removeAllElements();
         activeSprites.removeAllElements();
         bullets.removeAllElements();
         explosions.removeAllElements();
         cloudSprites.removeAllElements();
         groundSprites.removeAllElements();
         repaintTick++;
         repaint();
         if (stageScene != null) {
            // Frees a map that is still held, for example from a special section that was left for
            // a new stage.
            stageScene.unload();
            stageScene = null;
            repaintTick++;
            repaint();
         }
         // Load stage map
         stageScene = new TileMap(this);
         // Map files are numbered from 1, so stage index 0 loads map 1.
         stageScene.loadMap(stage + 1);

         repaintTick++;
         repaint();

         // Runs right after loadMap so the sprites the map created are split between the active
         // and off-screen lists relative to the starting view; it needs stageScene set because it
         // reads viewX and viewY.
         syncSpriteLists();

         player.setStage(stage);

         // Sorted once here so that the first painted frame already has the right depth order.
         sortByDepth();

       // Reopen the pending purchase prompt
       if (savedStage == 1) {
           choiceOpen = true; //弹出
           choiceIndex = 0; //第一个界面
       } else {
           choiceOpen = false;
           choiceIndex = 0; //第一个界面
       }
         // Each listed stage opens its intro dialog; stages 4, 7 and 8 start without one.
         // openDialog also sets dialogId, so stages 1, 2, 3, 5 and 6 begin at ids 5, 6, 7, 10 and
         // 11 and their later checks compare against those.
         switch (stage) {
            case 0:
               openDialog(0);
               break;
            case 1:
               openDialog(5);
               break;
            case 2:
               openDialog(6);
               break;
            case 3:
               openDialog(7);
               break;
            case 5:
               openDialog(10);
               break;
            case 6:
               openDialog(11);
               break;

         }
      } else {
         // With stageKept set, the objects kept by leaveStage are only re-inited, because their
         // animations were released and reloaded. groundSprites and cloudSprites are cast to
         // Bullet as in paint.
         for (int i = 0; i < groundSprites.size(); i++) {
            Bullet piece = (Bullet) groundSprites.elementAt(i);
            piece.init();
            repaintTick++;
            repaint();
         }
         for (int i = 0; i < cloudSprites.size(); i++) {
            Bullet piece = (Bullet) cloudSprites.elementAt(i);
            piece.init();
            repaintTick++;
            repaint();
         }
         for (int i = 0; i < activeSprites.size(); i++) {
            Sprite sp = (Sprite) activeSprites.elementAt(i);
            sp.init();
            repaintTick++;
            repaint();
         }
         for (int i = 0; i < offscreenSprites.size(); i++) {
            Sprite sp = (Sprite) offscreenSprites.elementAt(i);
            sp.init();
            repaintTick++;
            repaint();
         }
      }
      // Drops any key still recorded from before the screen change.
      clearKeys();
   }

   //========================================
   // Sprite image loading / unloading
   //========================================

   public final void loadSpriteImages(int id) {
      // The id matches the map's object ids: 1 to 17 for stage objects and 50 to 54 for airport,
      // land, ship and the two cloud images. Other ids load nothing. The null check makes repeated
      // ids share one load until unloadSpriteImages runs.
      switch (id) {
         case 1:
            if (roomImages == null) {
               roomImages = new Image[3];
               roomImages[0] = ImageUtil.loadImage("/room0.png");
               roomImages[1] = ImageUtil.loadImage("/room1.png");
               roomImages[2] = ImageUtil.loadImage("/room2.png");
            }
            break;
         case 2:
            if (houseImages == null) {
               houseImages = new Image[3];
               houseImages[0] = ImageUtil.loadImage("/house0.png");
               houseImages[1] = ImageUtil.loadImage("/house1.png");
               houseImages[2] = ImageUtil.loadImage("/house2.png");
            }
            break;
         case 3:
            if (truckImages == null) {
               truckImages = new Image[3];
               truckImages[0] = ImageUtil.loadImage("/truck0.png");
               truckImages[1] = ImageUtil.loadImage("/truck1.png");
               truckImages[2] = ImageUtil.loadImage("/truck2.png");
            }
            break;
         case 4:
            if (treeImages == null) {
               treeImages = new Image[2];
               treeImages[0] = ImageUtil.loadImage("/tree0.png");
               treeImages[1] = ImageUtil.loadImage("/tree1.png");
            }
            break;
         case 5:
            if (oilImages == null) {
               oilImages = new Image[2];
               oilImages[0] = ImageUtil.loadImage("/oil0.png");
               oilImages[1] = ImageUtil.loadImage("/oil1.png");
            }
            break;
         case 6:
            if (brokenOilImages == null) {
               brokenOilImages = new Image[1];
               brokenOilImages[0] = ImageUtil.loadImage("/brokenoil.png");
            }
            break;
         case 7:
            if (sandImages == null) {
               sandImages = new Image[2];
               sandImages[0] = ImageUtil.loadImage("/sand0.png");
               sandImages[1] = ImageUtil.loadImage("/sand1.png");
            }
            break;
         case 8:
            if (bagImages == null) {
               bagImages = new Image[1];
               bagImages[0] = ImageUtil.loadImage("/bag.png");
            }
            break;
         case 9:
            if (bombImages == null) {
               bombImages = new Image[1];
               bombImages[0] = ImageUtil.loadImage("/bomb.png");
            }
            break;
         case 10:
            if (deadTreeImages == null) {
               deadTreeImages = new Image[1];
               deadTreeImages[0] = ImageUtil.loadImage("/deadtree.png");
            }
            break;
         case 11:
            if (stoneImages == null) {
               stoneImages = new Image[1];
               stoneImages[0] = ImageUtil.loadImage("/stone.png");
            }
            break;
         case 12:
            if (zhalanImages == null) {
               zhalanImages = new Image[1];
               zhalanImages[0] = ImageUtil.loadImage("/zhalan.png");
            }
            break;
         case 13:
            if (flyImages == null) {
               flyImages = new Image[1];
               flyImages[0] = ImageUtil.loadImage("/fly.png");
            }
            break;
         case 14:
            if (planeImages == null) {
               planeImages = new Image[1];
               planeImages[0] = ImageUtil.loadImage("/plane.png");
            }
            break;
         case 15:
            if (greenTreeImages == null) {
               greenTreeImages = new Image[1];
               greenTreeImages[0] = ImageUtil.loadImage("/greentree.png");
            }
            break;
         case 16:
            if (carImages == null) {
               carImages = new Image[3];
               carImages[0] = ImageUtil.loadImage("/car0.png");
               carImages[1] = ImageUtil.loadImage("/car1.png");
               carImages[2] = ImageUtil.loadImage("/car2.png");
            }
            break;
         case 17:
            if (fenceImages == null) {
               fenceImages = new Image[1];
               fenceImages[0] = ImageUtil.loadImage("/fenet.png");
            }
            break;
         case 50:// airport
            if (airportImages == null) {
               airportImages = new Image[1];
               airportImages[0] = ImageUtil.loadImage("/airport.png");
            }
            break;
         case 51:// land
            if (landImages == null) {
               landImages = new Image[1];
               landImages[0] = ImageUtil.loadImage("/land.png");
            }
            break;
         case 52:// ship
            if (shipImages == null) {
               shipImages = new Image[1];
               shipImages[0] = ImageUtil.loadImage("/ship.png");
            }
            break;
         case 53:// cloud 0
            if (cloud0Images == null) {
               cloud0Images = new Image[1];
               cloud0Images[0] = ImageUtil.loadImage("/cloud0.png");
            }
            break;
         case 54:// cloud 1
            if (cloud1Images == null) {
               cloud1Images = new Image[1];
               cloud1Images[0] = ImageUtil.loadImage("/cloud1.png");
            }
            break;
      }
   }

   /**
    * Every lazily loaded sprite image array is set back to null, so the next stage or section
    * loads only what its map asks for.
    */
   private void unloadSpriteImages() {
      treeImages = null;
      truckImages = null;
      bagImages = null;
      planeImages = null;
      repaintTick++;
      repaint();

      houseImages = null;
      oilImages = null;
      roomImages = null;
      brokenOilImages = null;
      repaintTick++;
      repaint();

      sandImages = null;
      bombImages = null;
      deadTreeImages = null;
      stoneImages = null;
      repaintTick++;
      repaint();

      zhalanImages = null;
      flyImages = null;
      greenTreeImages = null;
      carImages = null;
      repaintTick++;
      repaint();

      fenceImages = null;

      airportImages = null;

      landImages = null;
      repaintTick++;
      repaint();

      shipImages = null;
      cloud0Images = null;
      cloud1Images = null;
      repaintTick++;
      repaint();
   }

   //========================================
   // Enemy animation loading / unloading
   //========================================

   public final void loadEnemyData(int typeId) {
      // Type ids 1 to 11 and 13 to 15 each load one animation file once; any other id, 12
      // included, does nothing.
      switch (typeId) {
         case 1:
            if (normalEnemy == null) {
               normalEnemy = new AnimData("/enemy/nomalE.bin");
            }
            break;
         case 2:
            if (fireEnemy == null) {
               fireEnemy = new AnimData("/enemy/fireE.bin");
            }
            break;
         case 3:
            if (missleEnemy == null) {
               missleEnemy = new AnimData("/enemy/missleE.bin");
            }
            break;
         case 4:
            if (pao1Enemy == null) {
               pao1Enemy = new AnimData("/enemy/pao1E.bin");
            }
            break;
         case 5:
            if (flyEnemy == null) {
               flyEnemy = new AnimData("/enemy/flyE.bin");
            }
            break;
         case 6:
            if (paoEnemy == null) {
               paoEnemy = new AnimData("/enemy/paoE.bin");
            }
            break;
         case 7:
            if (tank1Enemy == null) {
               tank1Enemy = new AnimData("/enemy/tank1.bin");
            }
            break;
         case 8:
            if (jeepEnemy == null) {
               jeepEnemy = new AnimData("/enemy/jeep.bin");
            }
            break;
         case 9:
            if (motoEnemy == null) {
               motoEnemy = new AnimData("/enemy/moto.bin");
            }
            break;
         case 10:
            if (tank2Enemy == null) {
               tank2Enemy = new AnimData("/enemy/tank2.bin");
            }
            break;
         case 11:
            if (missleLauncherEnemy == null) {
               missleLauncherEnemy = new AnimData("/enemy/missles.bin");
            }
            break;
         case 13:
            if (plane1Enemy == null) {
               plane1Enemy = new AnimData("/enemy/plane1.bin");
            }
            break;
         case 14:
            if (plane2Enemy == null) {
               plane2Enemy = new AnimData("/enemy/plane2.bin");
            }
            break;
         case 15:
            if (migEnemy == null) {
               migEnemy = new AnimData("/enemy/migE.bin");
            }
            break;
      }
   }

   /**
    * All fourteen enemy animations loaded by loadEnemyData are set to null, so a following section
    * must request its enemies again.
    */
   private void unloadEnemyData() {
      normalEnemy = null;
      fireEnemy = null;
      missleEnemy = null;
      flyEnemy = null;
      repaintTick++;
      repaint();

      pao1Enemy = null;
      paoEnemy = null;
      migEnemy = null;
      tank1Enemy = null;
      repaintTick++;
      repaint();

      jeepEnemy = null;
      motoEnemy = null;
      tank2Enemy = null;
      missleLauncherEnemy = null;
      repaintTick++;
      repaint();

      plane1Enemy = null;
      plane2Enemy = null;
      repaintTick++;
      repaint();
   }

   //========================================
   // Bullet / projectile resource loading / unloading
   //========================================

   // Load all bullet and explosion animations for the current stage
   private void loadBulletData() {
      // Unlike sprites and enemies, these are created unconditionally on each call, so a Continue
      // replaces the animations that leaveStage released with new ones.
      normalBoomAnim = new AnimData("/bullet/normalBoom.bin");

      oilBoomAnim = new AnimData("/bullet/oilBoom.bin");

      paoBoomAnim = new AnimData("/bullet/paoBoom.bin");

      repaintTick++;
      repaint();

      normalBullet = new AnimData("/bullet/nomalB.bin");
      migBullet = new AnimData("/bullet/migB.bin");

      normalBulletReturn = new AnimData("/bullet/nomalBR.bin");
      migBulletReturn = new AnimData("/bullet/migBR.bin");

      bombBullet = new AnimData("/bullet/bombB.bin");

      repaintTick++;
      repaint();

      missleBullet = new AnimData("/bullet/missleB.bin");
      missleBulletReturn = new AnimData("/bullet/missleBR.bin");
      missle1Bullet = new AnimData("/bullet/missle1B.bin");
      paoBullet = new AnimData("/bullet/paoB.bin");
      paoBullet1 = new AnimData("/bullet/paoB1.bin");

      repaintTick++;
      repaint();

      fireBullet = new AnimData("/bullet/fireB.bin");
      bigBullet = new AnimData("/bullet/bigB.bin");
      bigMBullet = new AnimData("/bullet/bigMB.bin");
      rayBullet= new AnimData("/bullet/rayB.bin");

      repaintTick++;
      repaint();
   }

   /**
    * The counterpart of loadBulletData. leaveStage calls it only when the target is not a special
    * section.
    */
   private void unloadBulletData() {
      // Explosion animations
      normalBoomAnim = null;

      oilBoomAnim = null;

      paoBoomAnim = null;

      normalBullet = null;
      normalBulletReturn = null;
      repaintTick++;
      repaint();

      migBullet = null;
      bombBullet = null;
      missleBullet = null;
      migBulletReturn = null;
      missleBulletReturn = null;
      missle1Bullet = null;
      paoBullet = null;
      repaintTick++;
      repaint();

      paoBullet1 = null;

      fireBullet = null;
      bigBullet = null;
      bigMBullet = null;
      rayBullet= null;
      repaintTick++;
      repaint();
   }

   //========================================
   // Stage unload — release all resources
   //========================================

   private void leaveStage() {
      // Called from the loading tick whenever SCR_GAME is left. The sound is always closed;
      // startSpecialStage or startStage loads it again.
      closeSound();
      repaintTick++;
      repaint();

      // A special section keeps the map, HUD, dialog art and bullet data but empties every sprite
      // list, player included. startSpecialStage then adds the scroll layer and the player back.
      // This branch returns before clearKeys, but startSpecialStage clears keys itself.
      if (pendingState == SCR_SPECIAL) {
         // Moving on within the stage: only sprites and enemies are released
         unloadSpriteImages();
         unloadEnemyData();
         offscreenSprites.removeAllElements();
         activeSprites.removeAllElements();
         bullets.removeAllElements();
         explosions.removeAllElements();
         cloudSprites.removeAllElements();
         groundSprites.removeAllElements();
         return;
      } else {

         dialogImage = null;
         rectImage = null;
         selectImage = null;
         dialogData = null;

         hudImages = null;
         repaintTick++;
         repaint();

         unloadBulletData();
         unloadSpriteImages();
         unloadEnemyData();

         // With stageKept set (the player left a running stage for the menu), the map, scroll layer
         // and all sprite lists are kept so Continue can resume. startStage's else branch then
         // re-inits those same objects.
         if (!stageKept) {
            scrollLayer = null;
            offscreenSprites.removeAllElements();
            activeSprites.removeAllElements();
            bullets.removeAllElements();
            explosions.removeAllElements();
            cloudSprites.removeAllElements();
            groundSprites.removeAllElements();
            // stageScene must be set here; on this path it comes from the last startStage.
            stageScene.unload();
            stageScene = null;

         }
      }
      clearKeys();
   }

   public final int randomInt(int mod) {
      // The remainder lies between -(mod-1) and mod-1, so the absolute value is in 0..mod-1: for
      // example, nextInt -7 with mod 5 gives -2, returned as 2. A mod of 0 throws
      // ArithmeticException.
      return Math.abs(random.nextInt() % mod);
   }

   //========================================
   // Paint
   //========================================

   protected final void paint(Graphics g) {
      g.setFont(font);

      switch (screenState) {
         case SCR_INTRO:
            // The cover is centred on the 128×160 play area, at 64 by 80.
            g.drawImage(coverImage, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
            break;
         case SCR_LOADING:
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);
            g.setColor(0xffffff);
            // The texts differ only in their dot count. repaintTick % 4 picks one, and it changes
            // as the loading steps raise repaintTick.
            switch (repaintTick % 4) {
               // "Loading" with increasing dots
               case 0:
                  g.drawString("读取中...", 30, 50, Graphics.TOP | Graphics.LEFT);
                  break;
               case 1:
                  g.drawString("读取中....", 30, 50, Graphics.TOP | Graphics.LEFT);
                  break;
               case 2:
                  g.drawString("读取中.....", 30, 50, Graphics.TOP | Graphics.LEFT);
                  break;
               case 3:
                  g.drawString("读取中......", 30, 50, Graphics.TOP | Graphics.LEFT);
                  break;
            }
            break;

         case SCR_SPLASH:
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);
            g.setColor(0xffff00);

            // One title per stage index from 0 to 8; any other index draws only the black screen.
            switch (stage) {
               case 0:
                  g.drawString("序章", 64, 50, Graphics.TOP | Graphics.HCENTER);
                  break;
               case 1:
                  g.drawString("前哨", 64, 50, Graphics.TOP | Graphics.HCENTER);
                  break;
               case 2:
                  g.drawString("罪恶之镇", 64, 50, Graphics.TOP | Graphics.HCENTER);
                  break;
               case 3:
                  g.drawString("营地", 64, 50, Graphics.TOP | Graphics.HCENTER);
                  break;
               case 4:
                  g.drawString("穿越海峡", 64, 50, Graphics.TOP | Graphics.HCENTER);
                  break;
               case 5:
                  g.drawString("追踪", 64, 50, Graphics.TOP | Graphics.HCENTER);
                  break;
               case 6:
                  g.drawString("丛林之战", 64, 50, Graphics.TOP | Graphics.HCENTER);
                  break;
               case 7:
                  g.drawString("目标接近", 64, 50, Graphics.TOP | Graphics.HCENTER);
                  break;
               case 8:
                  g.drawString("直捣贼穴", 64, 50, Graphics.TOP | Graphics.HCENTER);
                  break;
            }
            break;

         case SCR_GAME:
            // The full-screen message returns straight away, so the grey bars that fill the rest
            // of a larger screen are not painted in this frame.
            if (messageOpen) {
               g.setColor(0x000000);
               g.fillRect(0, 0, 128, 160);
               g.setColor(0xffff00);
               g.drawString("佩恩在机场里找到", 64, 80, Graphics.BOTTOM | Graphics.HCENTER);
               g.drawString("了一个简易飞行器", 64, 80, Graphics.TOP | Graphics.HCENTER);
               return;
            } else {
               // The shift applies to the map and every sprite list. It is undone before the HUD,
               // so the HUD never shakes.
               if (shakeIndex >= 1) g.translate(shakeOffsets[shakeIndex - 1], shakeOffsets[shakeIndex - 1]);

               stageScene.paint(g);

               for (int i = 0; i < groundSprites.size(); i++) {
                  Bullet piece = (Bullet) groundSprites.elementAt(i);
                  piece.paint(g);
               }

               for (int i = 0; i < cloudSprites.size(); i++) {
                  Bullet piece = (Bullet) cloudSprites.elementAt(i);
                  piece.paint(g);
               }

               // Active sprites
               for (int i = 0; i < activeSprites.size(); i++) {
                  Sprite sp = (Sprite) activeSprites.elementAt(i);
                  sp.paint(g);
               }

               for (int i = 0; i < bullets.size(); i++) {
                  Shot st = (Shot) bullets.elementAt(i);
                  st.paint(g);
               }

               // Explosion animations
               for (int i = 0; i < explosions.size(); i++) {
                  Explosion exp = (Explosion) explosions.elementAt(i);
                  exp.paint(g);
               }

               // Undoes the same offset and counts the shake down here, so every painted frame
               // uses up one shake step.
               if (shakeIndex >= 1) {
                  g.translate(-shakeOffsets[shakeIndex - 1], -shakeOffsets[shakeIndex - 1]);
                  shakeIndex--;

               }
               // HUD
               drawHud(g);
            }
            break;

         case SCR_OVER:
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);
            g.setColor(0xff0000);
            g.drawString("GAME OVER", 64, 80, Graphics.BOTTOM | Graphics.HCENTER);

            break;

         case SCR_STORY:
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);
            g.setColor(0xffff00);
             {
               // Story text (5 lines per page)
               int offset = menuPage * 5;
               for (int k= 0; k< 5; k++) {
                  if (offset + k >= textLines.length) break;
                  g.drawString(textLines[k + offset], 64, 35 + lineHeight * k, Graphics.TOP | Graphics.HCENTER);
               }
             }
            break;

         case SCR_WIN:
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);
            g.setColor(0xffff00);
            g.drawString("YOU WIN", 64, 80, Graphics.BOTTOM | Graphics.HCENTER);
            break;

         case SCR_MENU:
            switch (menuMode) {
               case 0:// Title menu
                  drawMenu(g);
                  break;

               case 1:// Options (sound on/off + confirm)
                  g.setColor(0x000000);
                  g.fillRect(0, 0, 128, 160);
                  g.setColor(0xffff00);
                  if (soundOn) {
                     g.drawString("声音　　开", 64, 60, Graphics.TOP | Graphics.HCENTER);
                  } else {
                     g.drawString("声音　　关", 64, 60, Graphics.TOP | Graphics.HCENTER);
                  }
                  g.drawString("确定", 0, 160, Graphics.BOTTOM | Graphics.LEFT);
                  break;

               case 2:// Help pages
                  g.drawImage(menuImages[3], 0, 0, Graphics.TOP | Graphics.LEFT);
                  g.setColor(0xffff00);

                  {
                     int offset = menuPage * 5;
                     for (int k= 0; k< 5; k++) {
                        if (offset + k >= textLines.length) break;
                        g.drawString(textLines[k + offset], 10, 35 + lineHeight * k, 0);
                     }
                  }
                  // Pages are shown counted from 1: page index 0 of maxPage 3 is drawn as "1/4".
                  g.drawString((menuPage + 1) + "/" + (maxPage + 1), 120, 130, Graphics.BOTTOM | Graphics.RIGHT);
                  break;

               case 3:// New Game / Load Game sub-menu
                  g.drawImage(menuImages[0], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                  g.setColor(0xffffff);
                  g.drawString("开始新游戏", 80, 50, Graphics.TOP | Graphics.HCENTER);
                  g.drawString("读取自动存档", 80, 70, Graphics.TOP | Graphics.HCENTER);
                  g.setColor(0xffff00);
                  // Both rows are first drawn in white, then the selected row (menuIndex 5 or 6)
                  // is drawn again in yellow over it.
                  switch (menuIndex) {
                     case 5:
                        g.drawString("开始新游戏", 80, 50, Graphics.TOP | Graphics.HCENTER);
                        break;
                     case 6:
                        g.drawString("读取自动存档", 80, 70, Graphics.TOP | Graphics.HCENTER);
                        break;
                  }
                  break;
            }

            break;

         case SCR_PAUSED:
            // Only the outlined pause text is drawn; this branch does not repaint the game scene.
            drawOutlinedString(g, "游戏暂停中", 64, 80, Graphics.BOTTOM | Graphics.HCENTER, 0xffff00, 0xff0000);
            break;

         case SCR_REG:
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);
            g.setColor(0xffffff);
            g.drawString("系统将连续发送两", 64, 30, Graphics.TOP | Graphics.HCENTER);
            g.drawString("次文字短信，请连", 64, 50, Graphics.TOP | Graphics.HCENTER);
            g.drawString("续确定即可继续精", 64, 70, Graphics.TOP | Graphics.HCENTER);
            g.drawString("彩游戏", 64, 90, Graphics.TOP | Graphics.HCENTER);
            break;
      }

      // Paint grey bars for areas outside the 128×160 viewport
      g.setClip(0, 0, getWidth(), getHeight());
      g.setColor(0xaaaaaa);
      g.fillRect(0, 160, getWidth(), getHeight() - 160);
      g.fillRect(128, 0, getWidth() - 128, 160);
   }

   // Draws the title menu buttons and cursor
   private void drawMenu(Graphics g) {
      // The menu background is drawn first, then the buttons and text on top of it.
      g.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xffffff);

      // The Continue button is drawn only when stageKept is set; the other four are always shown.
      if (stageKept) {
         // Row 0 (Continue) sits at y 20; rows 1 to 4 follow at 45, 70, 95 and 120, each with its
         // label three pixels in.
         g.drawImage(menuImages[1], 40, 20, Graphics.TOP | Graphics.LEFT);
         g.drawString(menuLabels[0], 43, 23, Graphics.TOP | Graphics.LEFT);
      }

      for (int i = 1; i < menuLabels.length; i++) {
         g.drawImage(menuImages[1], 40, 20 + i * 25, Graphics.TOP | Graphics.LEFT);
         g.drawString(menuLabels[i], 43, 23 + i * 25, Graphics.TOP | Graphics.LEFT);
      }
      // The cursor sits four pixels below its row's button: menuIndex 1 puts it at y 49.
      g.drawImage(menuImages[2], 0, menuIndex * 25 + 24, Graphics.TOP | Graphics.LEFT);
   }

   // Draws the HUD bar (health, bombs, weapon, ammo) and the overlays
   private void drawHud(Graphics g) {
      g.setColor(0x000000);
      g.fillRect(0, 144, 128, 16);
      // The bottom bar area (y 144 to 160) is blacked out first, then the top HUD art is drawn
      // over the play area.
      g.drawImage(hudImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

      g.drawImage(hudImages[5], 24, 9, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xffff00);
      // Player health is shown next to the top HUD, and bombs on the right of the bottom bar.
      g.drawString(String.valueOf(player.health), 32, 4, Graphics.TOP | Graphics.LEFT);

      g.drawImage(hudImages[3], 82, 160, Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(hudImages[5], 98, 155, Graphics.BOTTOM | Graphics.LEFT);
      g.drawString(String.valueOf(player.bombs), 104, 160, Graphics.BOTTOM | Graphics.LEFT);

      g.drawImage(hudImages[2], 26, 160, Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(hudImages[5], 42, 155, Graphics.BOTTOM | Graphics.LEFT);

      // Weapon 0 shows an icon where the other weapons show their ammo count.
      if (player.weapon == 0) {
         g.drawImage(hudImages[4], 48, 155, Graphics.BOTTOM | Graphics.LEFT);
      } else {
         g.drawString(String.valueOf(player.ammo), 48, 160, Graphics.BOTTOM | Graphics.LEFT);
      }

      // The weapon strip is clipped to a 26×16 window at the bottom left, and its bottom edge is
      // drawn at 160 + 16*weapon. Weapon 0 therefore shows the strip's lowest 16-pixel band, and
      // weapon 2 pushes the bottom to 192 so that the third band from the bottom lands in the
      // window.
      g.setClip(0, 144, 26, 16);
      g.drawImage(hudImages[1], 0, 160 + 16 * player.weapon, Graphics.BOTTOM | Graphics.LEFT);
      g.setClip(0, 0, 128, 160);

      if (dialogOpen) {
         g.drawImage(dialogImage, 0, 30, Graphics.TOP | Graphics.LEFT);
         dialogData.draw(0, g, 78, 30);
         g.setColor(0xffffff);

         int offset = menuPage * 2;
         for (int k= 0; k< 2; k++) {
            if (offset + k >= textLines.length) break;
            g.drawString(textLines[k + offset], 2, 35 + lineHeight * k, 0);
         }
      }

      if (choiceOpen) {
         g.setColor(0x000000);
         g.fillRect(0, 80, 128, 80);
         g.setColor(0xffffff);

         // The text or selection art comes first, then the soft-key labels for the same
         // choiceIndex along the bottom edge.
         switch (choiceIndex) {
            case 0:// trial ended, purchase offer
               g.drawString("试玩已结束，只需", 64, 80, Graphics.TOP | Graphics.HCENTER);
               g.drawString("2元即可获得全部", 64, 100, Graphics.TOP | Graphics.HCENTER);
               g.drawString("游戏。", 64, 120, Graphics.TOP | Graphics.HCENTER);
               break;

            case 1:// give-up prompt
               g.drawString("是否放弃", 64, 100, Graphics.TOP | Graphics.HCENTER);
               g.drawString("游戏使用权", 64, 120, Graphics.TOP | Graphics.HCENTER);
               break;

            case 2:
               g.drawImage(rectImage, 64, 80, Graphics.TOP | Graphics.HCENTER);
               g.drawImage(selectImage, 0, 85, Graphics.TOP | Graphics.LEFT);
               break;

            case 3:
               g.drawImage(rectImage, 64, 80, Graphics.TOP | Graphics.HCENTER);
               g.drawImage(selectImage, 0, 120, Graphics.TOP | Graphics.LEFT);
               break;
         }

         g.setColor(0xffff00);
         switch (choiceIndex) {
            case 0:
               g.drawString("购买", 0, 160, Graphics.BOTTOM | Graphics.LEFT);
               break;

            case 1:// give-up prompt
               g.drawString("是", 0, 160, Graphics.BOTTOM | Graphics.LEFT);
               g.drawString("否", 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
               break;

            case 2:
            case 3:
               g.drawString("确定", 0, 160, Graphics.BOTTOM | Graphics.LEFT);
               break;
         }
      }
   }

   //========================================
   // Dialog / level intro setup
   //========================================

   // Opens the in-game dialog with the given stage text
   private void openDialog(int id) {
      // menuPage is assumed to be 0 here. Dialog close, leaving help and the end of the story
      // screen all set it back to 0.
      this.dialogId = id;
      dialogOpen = true;
      // dialogId indexes StageTexts.introTexts and also marks progress. checkStageTransition and
      // the dialog-close branch compare against it.
      textLines = ImageUtil.wrapText(font, StageTexts.introTexts[dialogId], 75);
      // lastPage is the last two-line page: 5 lines give 5/2 = 2 (pages 0 to 2), 4 lines give 4/2
      // - 1 = 1 (pages 0 and 1). With no lines it becomes -1, and the first confirm closes the
      // dialog.
      if ((textLines.length % 2) == 0) {
         lastPage = (textLines.length / 2) - 1;
      } else {
         lastPage = (textLines.length / 2);
      }
   }

   //========================================
   // Input handling
   //========================================

   protected final void keyPressed(int key) {
      // Key codes 48 to 57 and 42 are the Canvas number-key and star codes ('0' to '9' and '*').
      // The negative codes and 20 to 22 are device codes that this method groups with them: for
      // example, -1 and '2' both act as up.
      switch (screenState) {
         case SCR_INTRO:
            // Any key on the cover goes to the menu through a loading step, which releases the
            // cover image.
            prevState = SCR_INTRO;
            screenState = SCR_LOADING;
            pendingState = SCR_MENU;
            timer = 0;
            break;
         case SCR_LOADING:
            break;// input ignored while loading
         case SCR_SPLASH:// title card: confirm keys skip the wait
            switch (key) {
               case -7:
               case -6:
               case -5:
               case 20:
               case 21:
               case 22:
               case 53:
                  // Raising timer to 30 lets the next tick's increment reach the threshold, so the
                  // title card ends at once.
                  timer = 30;
                  break;
            }
            break;
         case SCR_GAME:
            // With the choice overlay open, the keys matched here return immediately. Keys not
            // matched in this switch fall through to the dialog and gameplay handling below.
            if (choiceOpen) {
               switch (key) {
                  case -7:
                  case 22:
                     // On the first two screens this key flips between the purchase offer (0) and
                     // the give-up prompt (1).
                     if (choiceIndex == 0) {
                        choiceIndex = 1;
                     } else if (choiceIndex == 1) {
                        choiceIndex = 0;
                     } else if (choiceIndex == 2 || choiceIndex == 3) {
                        // On the selection rows this key ends the run: the stage is not kept, so
                        // the loading tick frees it before the game-over screen.
                        stageKept = false;
                        prevState = SCR_GAME;
                        screenState = SCR_LOADING;
                        pendingState = SCR_OVER;
                     }
                     return;
                  case -6:
                  case -5:
                  case 20:
                  case 21:
                  case 53:
                     if (choiceIndex == 0) {
                        // The loader thread runs in three phases chosen by step. Its initializer
                        // fixes target and the starting savedSub, then run calls
                        // loader.loadPart(savedSub + 1, true) until savedSub reaches target or
                        // loadCancelled is set. With step 1, target is 2 and savedSub comes from
                        // "Gunsms", so savedSub 0 leads to loadPart(1) and loadPart(2), each saved
                        // as it succeeds. A false result throws into the empty catch and ends the
                        // loop early.
                        loader = new ResourceLoader(midlet, "/game.png");
                        Thread t = new Thread() {
                           int step;
                           int target;
                           private final GameCanvas owner;

                           {
                              owner = GameCanvas.this;
                              step = 1;
                              switch (step) {
                                 case 1:
                                    target = 2;
                                    GameCanvas.this.loadSaved();
                                    break;
                                 case 2:
                                    target = 3;
                                    GameCanvas.this.savedSub = 2;
                                    break;
                                 case 3:
                                    target = 4;
                                    GameCanvas.this.savedSub = 3;
                                    break;
                              }
                           }

                           public final synchronized void run() {
                              try {
                                 int retries = 0;
                                 while (owner.savedSub < target && !owner.loadCancelled) {
                                    if (!owner.loader.loadPart(owner.savedSub + 1, true)) {
                                       throw new Exception();
                                    } else {
                                       owner.savedSub++;
                                       if (step == 1) {
                                          owner.saveSaved();
                                       }
                                    }
                                 }
                              } catch (Exception ex) {
                              }

                              // Three outcomes all return to SCR_GAME: cancelled, reached target,
                              // or stopped early. Only reaching the target closes the choice
                              // overlay and applies the step's effect, so the other two leave the
                              // overlay open for another try.
                              if (owner.loadCancelled) {
                                 owner.screenState = SCR_GAME;
                              } else if (owner.savedSub >= target) {
                                 switch (step) {
                                    case 1:
                                       // A completed purchase clears the pending-offer flag and
                                       // stores it, so startStage stops reopening the offer.
                                       owner.savedStage = 0;
                                       owner.saveSaved();
                                       break;
                                    case 2:
                                       owner.player.loadStage(GameCanvas.getStage(owner));
                                       break;
                                    case 3:
                                       owner.player.loadStage(GameCanvas.getStage(owner));
                                       owner.player.delay = 130;
                                       break;
                                 }

                                 owner.choiceOpen = false;
                                 owner.screenState = SCR_GAME;
                              } else {
                                 owner.screenState = SCR_GAME;
                              }

                           }
                        };
                        // The notice screen shows while the loader thread runs. The thread
                        // switches back to SCR_GAME when it finishes or fails, so the notice is
                        // set before it starts.
                        screenState = SCR_REG;
                        t.start();
                     } else if (choiceIndex == 1) {
                        // Giving up returns to the menu with the map released, since stageKept is
                        // cleared.
                        choiceIndex = 0;
                        stageKept = false;
                        prevState = SCR_GAME;
                        screenState = SCR_LOADING;
                        pendingState = SCR_MENU;
                     } else if (choiceIndex == 2) {
                        // Step 2 runs the same loader with savedSub set to 2 and target 3, which
                        // means one loadPart(3) call. On success the player reloads the current
                        // stage through loadStage. No notice screen is shown, so play stays on
                        // SCR_GAME with the overlay open while the thread works.
                        loader = new ResourceLoader(midlet, "/game.png");
                        Thread t = new Thread() {
                           int step;
                           int target;
                           private final GameCanvas owner;
                           // A revive is no part of the game's purchase: the count of paid parts
                           // goes back to this once the revive is settled.
                           private final byte paidParts = GameCanvas.this.savedSub;

                           {
                              owner = GameCanvas.this;
                              step = 2;
                              switch (step) {
                                 case 1:
                                    target = 2;
                                    GameCanvas.this.loadSaved();
                                    break;
                                 case 2:
                                    target = 3;
                                    GameCanvas.this.savedSub = 2;
                                    break;
                                 case 3:
                                    target = 4;
                                    GameCanvas.this.savedSub = 3;
                                    break;
                              }
                           }

                           public final synchronized void run() {
                              try {
                                 int retries = 0;
                                 while (owner.savedSub < target && !owner.loadCancelled) {
                                    if (!owner.loader.loadPart(owner.savedSub + 1, true)) {
                                       throw new Exception();
                                    } else {
                                       owner.savedSub++;
                                       if (step == 1) {
                                          owner.saveSaved();
                                       }
                                    }
                                 }
                              } catch (Exception ex) {
                              }

                              if (owner.loadCancelled) {
                                 owner.screenState = SCR_GAME;
                              } else if (owner.savedSub >= target) {
                                 switch (step) {
                                    case 1:
                                       owner.savedStage = 0;
                                       owner.saveSaved();
                                       break;
                                    case 2:
                                       owner.player.loadStage(GameCanvas.getStage(owner));
                                       break;
                                    case 3:
                                       owner.player.loadStage(GameCanvas.getStage(owner));
                                       owner.player.delay = 130;
                                       break;
                                 }

                                 owner.choiceOpen = false;
                                 owner.screenState = SCR_GAME;
                              } else {
                                 owner.screenState = SCR_GAME;
                              }
                              // The paid-part count is put back whatever the outcome, so the
                              // revive never counts toward the purchase checked in advanceStage.
                              owner.savedSub = paidParts;

                           }
                        };
                        t.start();
                     } else if (choiceIndex == 3) {
                        // Step 3 is like step 2 but loads part 4 from savedSub 3, and on success
                        // it also sets player.delay to 130 after loadStage.
                        loader = new ResourceLoader(midlet, "/game.png");
                        Thread t = new Thread() {
                           int step;
                           int target;
                           private final GameCanvas owner;
                           // A revive is no part of the game's purchase: the count of paid parts
                           // goes back to this once the revive is settled.
                           private final byte paidParts = GameCanvas.this.savedSub;

                           {
                              owner = GameCanvas.this;
                              step = 3;
                              switch (step) {
                                 case 1:
                                    target = 2;
                                    GameCanvas.this.loadSaved();
                                    break;
                                 case 2:
                                    target = 3;
                                    GameCanvas.this.savedSub = 2;
                                    break;
                                 case 3:
                                    target = 4;
                                    GameCanvas.this.savedSub = 3;
                                    break;
                              }
                           }

                           public final synchronized void run() {
                              try {
                                 int retries = 0;
                                 while (owner.savedSub < target && !owner.loadCancelled) {
                                    if (!owner.loader.loadPart(owner.savedSub + 1, true)) {
                                       throw new Exception();
                                    } else {
                                       owner.savedSub++;
                                       if (step == 1) {
                                          owner.saveSaved();
                                       }
                                    }
                                 }
                              } catch (Exception ex) {
                              }

                              if (owner.loadCancelled) {
                                 owner.screenState = SCR_GAME;
                              } else if (owner.savedSub >= target) {
                                 switch (step) {
                                    case 1:
                                       owner.savedStage = 0;
                                       owner.saveSaved();
                                       break;
                                    case 2:
                                       owner.player.loadStage(GameCanvas.getStage(owner));
                                       break;
                                    case 3:
                                       owner.player.loadStage(GameCanvas.getStage(owner));
                                       owner.player.delay = 130;
                                       break;
                                 }

                                 owner.choiceOpen = false;
                                 owner.screenState = SCR_GAME;
                              } else {
                                 owner.screenState = SCR_GAME;
                              }
                              owner.savedSub = paidParts;

                           }
                        };
                        t.start();
                     }
                     return;
                  case -2:
                  case -1:
                  case 1:
                  case 6:
                  case 50:
                  case 56:
                     // On the selection screen up and down flip the cursor between rows 2 and 3;
                     // on the offer and give-up screens these keys do nothing.
                     if (choiceIndex == 2) {
                        choiceIndex = 3;
                     } else if (choiceIndex == 3) {
                        choiceIndex = 2;
                     }
                     return;
               }
            }
            // While a dialog is open only confirm keys act, and all gameplay keys are ignored.
            // Closing dialog 4 or 14 leads to the story screen; closing 9, 12 or 13 moves to the
            // next stage and saves it. Any other dialog just closes and play resumes.
            if (dialogOpen) { //出现哪个对话框
               switch (key) {
                  case -5:
                  case 20:
                  case 53:
                     menuPage++;
                     if (menuPage > lastPage) {
                        menuPage = 0;
                        dialogOpen = false;
                        textLines = null;
                        // The stage is not kept, so the loading tick releases the map before the
                        // story or title screen.
                        if (dialogId == 4 || dialogId == 14) {
                           stageKept = false;
                           prevState = SCR_GAME;
                           screenState = SCR_LOADING;
                           pendingState = SCR_STORY;
                        } else if (dialogId == 9 || dialogId == 12 || dialogId == 13) {
                           stage++;
                           saveProgress();
                           stageKept = false;
                           prevState = SCR_GAME;
                           screenState = SCR_LOADING;
                           pendingState = SCR_SPLASH;
                        }
                     }
                     break;
               }
            } else if (messageOpen) {
               switch (key) {
                  case -5:
                  case 20:
                  case 53:
                     messageOpen = false;
                     player.setState(2);
                     openDialog(8);
                     break;
               }
            } else {
               switch (key) {
                  case -7:
                  case 22:
                     // Pause takes effect at once. The loop has no SCR_PAUSED case, so nothing
                     // updates until -7 or 22 resumes play.
                     screenState = SCR_PAUSED;
                     break;
                  case -6:
                  case 21:
                     // Leaving for the menu with stageKept set keeps the map and sprites in memory
                     // for Continue (see leaveStage).
                     stageKept = true;
                     prevState = SCR_GAME;
                     screenState = SCR_LOADING;
                     pendingState = SCR_MENU;
                     break;
                  case -5:
                  case 20:
                  case 53:
                     // Besides toggling autofire, this cuts any running timer down to 1, so a
                     // stage-2 or stage-5 exit countdown ends on the next check.
                     player.autoFire = !player.autoFire;
                     if (timer > 1) timer = 1;
                     break;
                  case -4:
                  case 5:
                  case 54:
                     keyFlags |= KEY_RIGHT;
                     // The four flags are set only while dialogId is 8, each by a different
                     // direction key. checkStageTransition opens dialog 9 once all four are set.
                     if(dialogId==8)flagRight=true;
                     break;
                  case -3:
                  case 2:
                  case 52:
                     keyFlags |= KEY_LEFT;
                     if(dialogId==8)flagLeft=true;
                     break;
                  case -2:
                  case 6:
                  case 56:
                     keyFlags |= KEY_DOWN;
                     if(dialogId==8)flagDown=true;
                     break;
                  case -1:
                  case 1:
                  case 50:
                     keyFlags |= KEY_UP;
                     if(dialogId==8)flagUp=true;
                     break;
                  case 42:
                     // The star key drops a bomb only while the player has at least one.
                     if (player.bombs > 0) player.dropBomb();
                     break;
                  case 49:
                     keyFlags |= KEY_UP_LEFT;
                     break;
                  case 51:
                     keyFlags |= KEY_UP_RIGHT;
                     break;
                  case 55:
                     keyFlags |= KEY_DOWN_LEFT;
                     break;
                  case 57:
                     keyFlags |= KEY_DOWN_RIGHT;
                     break;
               }
            }
            break;
         case SCR_OVER:
            switch (key) {
               case -6:
               case -5:
               case 20:
               case 21:
               case 53:
                  // Raising timer to 40 lets the next tick pass the game-over threshold straight
                  // away.
                  timer = 40;
                  break;
            }
            break;
         case SCR_STORY:
            switch (key) {
               case -6:
               case -5:
               case 20:
               case 21:
               case 53:
                  // The story pages through textLines five lines at a time. Past the last page the
                  // stage moves on: story after stage 0 leads to 1, after 4 to 5, and after 8 to
                  // 9, which exceeds 8 and goes to the win screen without saving.
                  menuPage++;
                  if (menuPage > maxPage) {
                     menuPage = 0;
                     stage++;
                     if (stage > 8) {
                        // All stages complete → end-game screens
                        prevState = SCR_STORY;
                        screenState = SCR_LOADING;
                        pendingState = SCR_WIN;
                     } else {
                        saveProgress();
                        prevState = SCR_STORY;
                        screenState = SCR_LOADING;
                        pendingState = SCR_SPLASH;
                     }
                  }
                  break;
            }
            break;
         case SCR_WIN:
            switch (key) {
               case -6:
               case -5:
               case 20:
               case 21:
               case 53:
                  // Raising timer to 50 lets the next tick pass the win threshold straight away.
                  timer = 50;
                  break;
            }
            break;
         case SCR_MENU:
            switch (menuMode) {
               case 0:// title menu
                  switch (key) {
                     case -6:
                     case -5:
                     case 20:
                     case 21:
                     case 53:
                        switch (menuIndex) {
                           case 0:// continue
                              prevState = SCR_MENU;
                              screenState = SCR_LOADING;
                              pendingState = SCR_GAME;
                              break;
                           case 1:// new game
                              // Record store "Gun" exists once saveProgress has run. Then New Game
                              // offers the start/load choice, and without it a fresh game starts
                              // at stage 0.
                              if (GameCanvas.recordStoreExists("Gun")) {
                                 // Save exists → show load sub-menu
                                 menuMode = 3;
                                 menuIndex = 5;
                              } else {
                                 player.reset();
                                 stageKept = false;
                                 stage = 0;
                                 prevState = SCR_MENU;
                                 screenState = SCR_LOADING;
                                 pendingState = SCR_SPLASH;
                              }
                              break;
                           case 2:// options
                              menuMode = 1;
                              break;
                           case 3:// help
                              menuMode = 2;
                              break;
                           case 4:// exit
                              // Setting stopped ends the loop in run after its current tick, and
                              // run then calls exitApp.
                              stopped = true;
                              break;
                        }
                        break;
                     case -4:
                     case -2:
                     case 5:
                     case 6:
                     case 54:
                     case 56:
                        // Continue (index 0) is reachable only when stageKept is set. Otherwise the
                        // cursor wraps within 1 to 4.
                        menuIndex++;
                        if (stageKept) {
                           if (menuIndex > menuLabels.length - 1) menuIndex = 0;
                        } else {
                           if (menuIndex > menuLabels.length - 1) menuIndex = 1;
                        }
                        break;
                     case -3:
                     case -1:
                     case 1:
                     case 2:
                     case 50:
                     case 52:
                        // Up wraps the other way: with stageKept clear, 1 - 1 = 0 is below 1 and
                        // becomes 4.
                        menuIndex--;
                        if (stageKept) {
                           if (menuIndex < 0) menuIndex = menuLabels.length - 1;
                        } else {
                           if (menuIndex < 1) menuIndex = menuLabels.length - 1;
                        }
                        break;
                  }
                  break;
               case 1:// options
                  switch (key) {
                     case -6:
                     case -5:
                     case 20:
                     case 21:
                     case 53:
                        menuMode = 0;
                        break;
                     case -4:
                     case -3:
                     case -2:
                     case -1:
                     case 1:
                     case 2:
                     case 5:
                     case 6:
                     case 50:
                     case 52:
                     case 54:
                     case 56:
                        // Any direction key flips the sound setting; confirm returns to the title
                        // menu.
                        soundOn = !soundOn;
                        break;
                  }
                  break;
               case 2:// help pages
                  switch (key) {
                     case -7:
                     case -6:
                     case 21:
                     case 22:
                        menuMode = 0;
                        menuPage = 0;
                        break;
                     case -4:
                     case -2:
                     case 5:
                     case 6:
                     case 54:
                     case 56:
                        // Paging wraps in both directions between 0 and maxPage.
                        menuPage++;
                        if (menuPage > maxPage) menuPage = 0;
                        break;
                     case -3:
                     case -1:
                     case 1:
                     case 2:
                     case 50:
                     case 52:
                        menuPage--;
                        if (menuPage < 0) menuPage = maxPage;
                        break;
                  }
                  break;
               case 3:// new game / load sub-menu
                  switch (key) {
                     case -7:
                     case 22:
                        menuMode = 0;
                        menuIndex = 1;
                        break;

                     case -6:
                     case -5:
                     case 20:
                     case 21:
                     case 53:
                        switch (menuIndex) {
                           case 5: // start new game
                              stageKept = false;
                              stage = 0;
                              player.reset();
                              prevState = SCR_MENU;
                              screenState = SCR_LOADING;
                              pendingState = SCR_SPLASH;
                              break;
                           case 6: // load save
                              stageKept = false;
                              // The saved stage replaces stage before the title card, and the
                              // player starts fresh. If the store cannot be opened, stage keeps
                              // its current value.
                              loadProgress();
                              player.reset();
                              prevState = SCR_MENU;
                              screenState = SCR_LOADING;
                              pendingState = SCR_SPLASH;
                              break;
                        }
                        break;
                     case -2:
                     case 6:
                     case 56:
                        // Only 5 and 6 are used here; stepping past either end wraps to the other
                        // row.
                        menuIndex++;
                        if (menuIndex > 6) menuIndex = 5;
                        break;
                     case -1:
                     case 1:
                     case 50:
                        menuIndex--;
                        if (menuIndex < 5) menuIndex = 6;
                        break;
                  }
                  break;
            }
            break;
         case SCR_PAUSED:
            switch (key) {
               case -7:
               case 22:
                  // Keys pressed before the pause are dropped, because keyReleased does not track
                  // keys on this screen.
                  clearKeys();
                  screenState = SCR_GAME;
                  break;
            }
            break;

         case SCR_REG:
            switch (key) {
               case -7:
               case 22:
                  // -7 or 22 switches the notice to the cover screen. The loader thread still sets
                  // SCR_GAME when it ends.
                  screenState = SCR_INTRO;
                  break;
            }
            break;
      }
   }

   /**
    * Released keys clear the same bits keyPressed sets, but only in SCR_GAME. A key still held
    * during a screen change is dropped by clearKeys on stage start, leave and resume from pause.
    */
   protected final void keyReleased(int key) {
      switch (screenState) {
         case SCR_INTRO:
            break;
         case SCR_LOADING:
            break;
         case SCR_SPLASH:
            break;

         case SCR_GAME:
            // Each release clears only its own bit, so a diagonal key and a straight key held
            // together keep both bits until each is released.
            switch (key) {
               case -4:
               case 5:
               case 54:
                  keyFlags &= ~KEY_RIGHT;
                  break;
               case -3:
               case 2:
               case 52:
                  keyFlags &= ~KEY_LEFT;
                  break;
               case -2:
               case 6:
               case 56:
                  keyFlags &= ~KEY_DOWN;
                  break;
               case -1:
               case 1:
               case 50:
                  keyFlags &= ~KEY_UP;
                  break;
               case 49:
                  keyFlags &= ~KEY_UP_LEFT;
                  break;
               case 51:
                  keyFlags &= ~KEY_UP_RIGHT;
                  break;
               case 55:
                  keyFlags &= ~KEY_DOWN_LEFT;
                  break;
               case 57:
                  keyFlags &= ~KEY_DOWN_RIGHT;
                  break;
            }
            break;

         case SCR_REG:
            break;
      }
   }

   /**
    * The argument is a bit position, not one of the KEY_ masks. isKeyHeld(11) tests 0x800, the
    * KEY_UP bit, and isKeyHeld(3) tests 8, the KEY_UP_RIGHT bit.
    */
   public final boolean isKeyHeld(int key) {
      if (((keyFlags >>> key) & 1) == 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Called at the end of startStage and leaveStage, by startSpecialStage and on resume from
    * pause.
    */
   private void clearKeys() {
      keyFlags = 0;
   }

   //========================================
   // Next section within a stage
   //========================================

   private void startSpecialStage() {
      // Runs after leaveStage has emptied every list. The scroll layer becomes the first active
      // sprite, and its non-null value tells checkStageTransition that the special section is
      // running, so the stage-1, 3, 6, 7 and 8 checks do not fire again. syncSpriteLists never
      // moves a Background off-screen.
      clearKeys();
      loadSound();
      scrollLayer = new Background(this, stage);
      activeSprites.addElement(scrollLayer);
      // The player was removed with the other sprites, so it is attached again and put back into
      // activeSprites.
      player.attach();
      activeSprites.addElement(player);
   }

   //========================================
   // Choice overlay
   //========================================

   // Opens the choice overlay on its selection screen
   public final void showQuitPrompt() {
      // Public entry for code elsewhere. It opens the overlay on selection row 2, where up and
      // down pick a revive step, confirm starts the revive loader, and -7 or 22 ends the run.
      choiceOpen = true;
      choiceIndex = 2;
   }

   //========================================
   // Game loop
   //========================================

   public final void run() {
      // One tick per loop pass: update the current screen, ask for a repaint, then sleep out the
      // rest of a 100 ms frame.
      while (!stopped) {
         long startTime = System.currentTimeMillis();
         switch (screenState) {
            case SCR_INTRO:
               // On the cover the timer only cycles from 0 to 60; leaving the cover needs a key
               // press.
               if (timer < 60) {
                  timer++;
               } else {
                  timer = 0;
               }
               break;

            // The whole release and load runs inside this single tick on the game thread. The UI
            // thread may paint the dots screen meanwhile, using repaintTick as the loads raise it.
            case SCR_LOADING:
               // Release the resources of the screen being left
               switch (prevState) {
                  case SCR_INTRO:
                     unloadCover();
                     break;
                  case SCR_GAME:
                     leaveStage();
                     break;
                  case SCR_OVER:
                     repaintTick++;
                     repaint();
                     break;
                  case SCR_STORY:
                     textLines = null;
                     repaintTick++;
                     repaint();
                     break;
                  case SCR_MENU:
                     unloadMenu();
                     break;
               }
               // Prepare the target screen
               switch (pendingState) {
                  case SCR_SPLASH:
                     screenState = SCR_SPLASH;
                     break;
                  case SCR_GAME:
                     startStage();
                     screenState = SCR_GAME;
                     break;
                  case SCR_SPECIAL:
                     startSpecialStage();
                     screenState = SCR_GAME;
                     break;
                  case SCR_OVER:
                     screenState = SCR_OVER;
                     break;
                  case SCR_STORY:
                     // The story text is chosen by the stage just finished: 0, 4 or 8. Each is
                     // wrapped at the full 128-pixel width with five lines per page.
                     switch (stage) {
                        case 0:
                           textLines = ImageUtil.wrapText(font, StageTexts.endingTexts[0], 128);
                           maxPage = (textLines.length - 1) / 5;
                           break;
                        case 4:
                           textLines = ImageUtil.wrapText(font, StageTexts.endingTexts[1], 128);
                           maxPage = (textLines.length - 1) / 5;
                           break;
                        case 8:
                           textLines = ImageUtil.wrapText(font, StageTexts.endingTexts[2], 128);
                           maxPage = (textLines.length - 1) / 5;
                           break;
                     }

                     screenState = SCR_STORY;
                     break;
                  case SCR_WIN:
                     screenState = SCR_WIN;
                     break;
                  case SCR_MENU:
                     loadMenu();
                     screenState = SCR_MENU;
                     menuMode = 0;
                     // The cursor starts on Continue when a stage is kept, and on New Game
                     // otherwise.
                     if (stageKept) {
                        menuIndex = 0;
                     } else {
                        menuIndex = 1;
                     }
                     break;
               }
               // Reset so the next loading screen starts its dot cycle from the first text.
               repaintTick = 0;
               break;
            case SCR_SPLASH:
               timer++;
               // The title card lasts 30 ticks, about three seconds at the 100 ms frame, unless a
               // confirm key skips ahead.
               if (timer >= 30) {
                  prevState = SCR_SPLASH;
                  screenState = SCR_LOADING;
                  pendingState = SCR_GAME;
                  timer = 0;
               }
               break;

            case SCR_GAME:
               // Sorting runs on every tick, even while an overlay stops the updates.
               sortByDepth();
               if (dialogOpen) {
                  dialogData.advance(0, -1);
               }
               if (!dialogOpen && !messageOpen && !choiceOpen) {
                  // The player is updated first, and is skipped in the active-sprite pass below so
                  // it is not updated twice.
                  player.update();

                  for (int i = 0; i < activeSprites.size(); i++) {
                     Sprite sp = (Sprite) activeSprites.elementAt(i);
                     if (!(sp instanceof Player2)) {
                        sp.update();
                     }
                  }

                  for (int i = 0; i < bullets.size(); i++) {
                     Shot st = (Shot) bullets.elementAt(i);
                     st.update();
                  }

                  // Explosions
                  for (int i = 0; i < explosions.size(); i++) {
                     Explosion exp = (Explosion) explosions.elementAt(i);
                     exp.update();
                  }
                  // Transitions are checked after the update, so they see this frame's positions,
                  // unless the update already left the stage (a special section's end in stage 1
                  // moves on to stage 2, whose exit check must not run in this tick).
                  if (screenState == SCR_GAME) checkStageTransition();
               }
               break;

            case SCR_OVER:
               timer++;
               // The timer is not cleared here; loadMenu resets it when the menu loads.
               if (timer >= 40) {
                  stageKept = false;
                  prevState = SCR_OVER;
                  screenState = SCR_LOADING;
                  pendingState = SCR_MENU;
               }
               break;
            case SCR_WIN:
               timer++;
               if (timer >= 50) {
                  timer = 0;
                  stageKept = false;
                  prevState = SCR_WIN;
                  screenState = SCR_LOADING;
                  pendingState = SCR_MENU;
               }
               break;
         }

         // paint runs later on the UI thread; this only requests it.
         repaint();
         long elapsed = System.currentTimeMillis() - startTime;
         // The loop sleeps out the rest of a 100 ms frame: 30 ms of work is followed by a 70 ms
         // sleep. A tick longer than 100 ms does not sleep at all.
         if (elapsed < 100) {
            try {
               Thread.sleep(100 - elapsed);
            } catch (InterruptedException ex) {
               ex.printStackTrace();
            }
         }
      }
      // Reached only after stopped is set by the menu's Exit entry.
      exitApp();
   }

   //========================================
   // Stage transitions — per-stage trigger logic
   //========================================
   private void checkStageTransition() {
      switch (stage) {
         case 0:
            // Y shrinks as the player climbs the map. Each threshold opens the next intro dialog,
            // 1 to 4, once, guarded by dialogId. The return lets only one open per frame.
            if (dialogId < 1 && player.y < 720 && player.x > 160) {
               openDialog(1);
               return;
            }
            if (dialogId < 2 && player.y < 624) {
               openDialog(2);
               return;
            }
            if (dialogId < 3 && player.y < 400 && player.x < 160) {
               openDialog(3);
               return;
            }
            if (dialogId < 4 && player.y < 160) {
               openDialog(4);
               return;
            }
            break;
         case 1:
            // Stage 1 moves to its special section once the player is near the top (y < 128) and
            // no Enemy is left among the active sprites. Enemies still in offscreenSprites are not
            // counted. The end of the special section is handled in advanceStage.
            if (player.y < 128 && scrollLayer == null) {
               boolean dead = true;
               for (int i = 0; i < activeSprites.size(); i++) {
                  Sprite sp = (Sprite) activeSprites.elementAt(i);
                  if (sp instanceof Enemy) {
                     dead = false;
                     break;
                  }
               }
               if (dead) {
                  prevState = SCR_GAME;
                  screenState = SCR_LOADING;
                  pendingState = SCR_SPECIAL;
                  return;
               }
            }
            break;
         case 2:
         case 5:
            if (player.y < 128) {
               boolean dead = true;
               for (int i = 0; i < activeSprites.size(); i++) {
                  Sprite sp = (Sprite) activeSprites.elementAt(i);
                  if (sp instanceof Enemy) {
                     dead = false;
                     break;
                  }
               }

               // The countdown starts only from timer 0. Timer 31 is counted down one per tick to
               // 1, and the next pass moves to the next stage, about three seconds later. The fire
               // key's timer cut shortens this.
               if (dead && timer == 0) {
                  // Start the exit countdown
                  timer = 31;
                  player.frame = 6;
                  player.locked = false;
                  player.autoFire = false;
               }
               if (timer > 1) {
                  timer--;
               } else if (timer == 1) { //完成时  
                  // Next stage
                  stage++;
                  saveProgress();
                  stageKept = false;
                  prevState = SCR_GAME;
                  screenState = SCR_LOADING;
                  pendingState = SCR_SPLASH;
                  timer = 0;

                  return;
               }
            }
            break;
         case 3:
            // Like stage 1, but the move to the special section also waits until the player's
            // phase is not 2. advanceStage then shows the message that leads to dialog 8.
            if (player.y < 128 && scrollLayer == null && player.phase != 2) {
               boolean dead = true;
               for (int i = 0; i < activeSprites.size(); i++) {
                  Sprite sp = (Sprite) activeSprites.elementAt(i);
                  if (sp instanceof Enemy) {
                     dead = false;
                     break;
                  }
               }
               if (dead) {
                  prevState = SCR_GAME;
                  screenState = SCR_LOADING;
                  pendingState = SCR_SPECIAL;
               }
            }
               
   // All four directions pressed during dialog 8's sequence
   if(flagUp&&flagDown&&flagLeft&&flagRight&&dialogId<9){
                     openDialog(9);
                     return;
                  }
            break;
         case 4:
            // Stage 4 has no special section: clearing the top leads straight to the story screen,
            // which then moves to stage 5.
            if (player.y < 128) {
               boolean dead = true;
               for (int i = 0; i < activeSprites.size(); i++) {
                  Sprite sp = (Sprite) activeSprites.elementAt(i);
                  if (sp instanceof Enemy) {
                     dead = false;
                     break;
                  }
               }
               if (dead) {
                  stageKept = false;
                  prevState = SCR_GAME;
                  screenState = SCR_LOADING;
                  pendingState = SCR_STORY;
                  return;
               }
            }
            break;
         case 6:
            // dialogId < 12 stops a second special section after advanceStage has opened dialog
            // 12; closing that dialog moves to stage 7.
            if (player.y < 128 && scrollLayer == null && dialogId < 12) {
               boolean dead = true;
               for (int i = 0; i < activeSprites.size(); i++) {
                  Sprite sp = (Sprite) activeSprites.elementAt(i);
                  if (sp instanceof Enemy) {
                     dead = false;
                     break;
                  }
               }
               if (dead) {
                  prevState = SCR_GAME;
                  screenState = SCR_LOADING;
                  pendingState = SCR_SPECIAL;
                  return;
               }
            }
            break;
         case 7:
            if (player.y < 128 && scrollLayer == null && dialogId < 13) {
               boolean dead = true;
               for (int i = 0; i < activeSprites.size(); i++) {
                  Sprite sp = (Sprite) activeSprites.elementAt(i);
                  if (sp instanceof Enemy) {
                     dead = false;
                     break;
                  }
               }
               if (dead) {
                  prevState = SCR_GAME;
                  screenState = SCR_LOADING;
                  pendingState = SCR_SPECIAL;
                  return;
               }
            }
            break;
         case 8:
            // While the player is in phase 1 between x 80 and 160 and above y 1200, a shot is
            // spawned at the player's x on the top edge of the view. The timer then counts from 1
            // to 11 over ten ticks, and at 11 an explosion is placed at the player, the player
            // state is set to 0 with delay 30, and the timer clears so the cycle can repeat.
            if (player.y < 1200 && player.x > 80 && player.x < 160 && player.phase == 1 && timer == 0) {
               bullets.addElement(new Shot(this, 9, 1, player.x, stageScene.viewY, 1));
               timer++;
            }
            if (timer > 0 && timer < 11) {
               timer++;
            } else if (timer == 11) {
               explosions.addElement(new Explosion(this, 0, player.x, player.y, 0));
               player.setState(0);
               player.delay = 30;
               timer = 0;

            }
            // The section change is requested without returning, and the loading tick takes it on
            // the next pass.
            if (player.y < 128 && scrollLayer == null && dialogId < 14) {
               boolean dead = true;
               for (int i = 0; i < activeSprites.size(); i++) {
                  Sprite sp = (Sprite) activeSprites.elementAt(i);
                  if (sp instanceof Enemy) {
                     dead = false;
                     break;
                  }
               }
               if (dead) {
                  prevState = SCR_GAME;
                  screenState = SCR_LOADING;
                  pendingState = SCR_SPECIAL;
               }
            }
            break;
      }
   }

   // Reacts to the end of the current stage section
   public final void advanceStage() {
      // Called from outside this class when a section ends; the reaction depends on the stage.
      // Stages 6, 7 and 8 open dialogs 12, 13 and 14, whose closing moves on as keyPressed
      // describes. Stages not listed do nothing.
      switch (stage) {
         case 1:// outpost
               // Stage 1 moves to stage 2 immediately and saves it. If fewer than two parts are
               // recorded in savedSub, the pending offer is stored as savedStage 1 so that
               // startStage opens it when stage 2 begins.
               stage++;
               saveProgress();
               stageKept = false;
               prevState = SCR_GAME;
               screenState = SCR_LOADING;
               pendingState = SCR_SPLASH;
            if (savedSub < 2) {//只有进度小于2的才会提示
               savedStage = 1;
               choiceOpen = true; //弹出
               choiceIndex = 0; //第一个界面
               saveSaved();
               return;
            }
            break;
         case 3:
            // Show the aircraft message
            messageOpen = true;
            player.locked = true;
            break;
         case 6:

         openDialog(12);
         break;
         case 7:

         openDialog(13);
         break;
         case 8:

         openDialog(14);
         break;
      }
   }

   //========================================
   // Sprite sorting and active-list management
   //========================================

   // Sorts activeSprites by Y for back-to-front drawing
   private void sortByDepth() {
      // Sorts activeSprites so that smaller y comes first, and paint draws the list in order.
      // Example: sprites (y 50, x 10), (y 50, x 30) and (y 20) end up as (y 20), (y 50, x 10), (y
      // 50, x 30), so lower sprites are drawn over higher ones.
      int count = activeSprites.size();
      if (count == 0) return;

      sortBuffer = new Sprite[count];
      activeSprites.copyInto(sortBuffer);

      // Quick sort + tie-break by X for same-row sprites
      quickSort(0, count - 1);
      // After the descending-y quicksort, equal-y sprites are contiguous; this pass orders each
      // such run by descending x.
      for (int i = 0; i < sortBuffer.length - 1; i++) {
         for (int j = i + 1; j < sortBuffer.length; j++) {
            if (sortBuffer[i].y == sortBuffer[j].y && sortBuffer[i].x < sortBuffer[j].x) {
               Sprite tmp = sortBuffer[i];
               sortBuffer[i] = sortBuffer[j];
               sortBuffer[j] = tmp;
            }
         }
      }

      // The list is rebuilt from the end of the buffer, which turns descending y into ascending y
      // for painting.
      activeSprites.removeAllElements();
      for (int i = sortBuffer.length - 1; i >= 0; i--) {
         activeSprites.addElement(sortBuffer[i]);
      }
      sortBuffer = null;
   }

   public final void syncSpriteLists() {
      // A sprite counts as near the view when its offset from viewY is between -32 and 240 and its
      // offset from viewX is between -32 and 160, bounds included. Example: with viewY 400, a
      // sprite at y 650 is 250 below and stays off-screen. After each removal i is stepped back so
      // the next element is not skipped.
      for (int i = 0; i < offscreenSprites.size(); i++) {
         Sprite sp = (Sprite) offscreenSprites.elementAt(i);
         // If sprite has scrolled within visible range, move to active list
         if (sp.y - stageScene.viewY >= -32 && sp.y - stageScene.viewY <= 240 && sp.x - stageScene.viewX >= -32 && sp.x - stageScene.viewX <= 160) {
            activeSprites.addElement(sp);
            offscreenSprites.removeElementAt(i);
            i--;
         }
      }

      for (int i = 0; i < activeSprites.size(); i++) {
         Sprite sp = (Sprite) activeSprites.elementAt(i);
         // The scroll layer of a special section is never moved off-screen, whatever its
         // coordinates.
         if (!(sp instanceof Background)) {
            if (sp.y - stageScene.viewY < -32 || sp.y - stageScene.viewY > 240 || sp.x - stageScene.viewX < -32 || sp.x - stageScene.viewX > 160) {
               offscreenSprites.addElement(sp);
               activeSprites.removeElementAt(i);
               i--;
            }
         }
      }
   }

   // Quicksort on sortBuffer by Y descending.
   private void quickSort(int lo, int hi) {
      // Hoare-style partition around the y of the range's first element, giving descending y. It
      // needs lo <= hi with a non-empty buffer, which sortByDepth ensures by returning on an empty
      // list.
      int i = lo;
      int j = hi;
      int pivot = sortBuffer[i].y;
      while (i < j) {
         while (sortBuffer[i].y > pivot) i++;
         while (sortBuffer[j].y < pivot) j--;
         if (i <= j) {
            Sprite tmp = sortBuffer[i];
            sortBuffer[i] = sortBuffer[j];
            sortBuffer[j] = tmp;
            i++;
            j--;
         }
      }
      if (j > lo) quickSort(lo, j);
      if (i < hi) quickSort(i, hi);
   }

   // Returns true if any active sprite is a Bullet that collides with the given box.
   public final boolean hitTestBullets(int hx, int hy, int hw, int hh) {
      Sprite sp;
      for (int i = 0; i < activeSprites.size(); i++) {
         sp = (Sprite) activeSprites.elementAt(i);
         // Only Bullet instances in activeSprites are tested; groundSprites and cloudSprites are
         // not scanned.
         if (sp instanceof Bullet && sp.collides(hx, hy, hw, hh)) {
            return true;
         }
      }
      return false;
   }
   //========================================
   // RMS save/load
   //========================================

   // Saves the current stage to RMS record store "Gun".
   private void saveProgress() {
      // The store holds one record, a single int for the stage. The first save adds it, and later
      // saves overwrite record 1, the id RMS gives the first added record.
      DataOutputStream dos;
      byte[] buf;

      try {
         recordStore = RecordStore.openRecordStore("Gun", true);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         dos = new DataOutputStream(baos);
         // Format: [stage:int]
         if (stage > 8) {
            dos.writeInt(8);
         } else {
            dos.writeInt(stage);
         }
         buf = baos.toByteArray();
         if (recordStore.getNumRecords() == 0) {
            recordStore.addRecord(buf, 0, buf.length);
         } else {
            recordStore.setRecord(1, buf, 0, buf.length);
         }
         dos.close();
         recordStore.closeRecordStore();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      recordStore = null;
   }

   // Restores the stage from RMS record store "Gun".
   private void loadProgress() {
      // Opens without creating, so a missing store throws and leaves stage unchanged. The menu
      // calls this only after recordStoreExists("Gun") was true. An empty store resets the stage
      // to 0.
      DataInputStream dis;
      byte[] buf;

      try {
         recordStore = RecordStore.openRecordStore("Gun", false);
         if (recordStore.getNumRecords() == 0) {
            stage = 0;
         } else {
            // Read record 1 (index starts at 1)
            buf = recordStore.getRecord(1);
            dis = new DataInputStream(new ByteArrayInputStream(buf));
            stage = dis.readInt();
            dis.close();
         }
         recordStore.closeRecordStore();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      recordStore = null;
   }

   // Returns true if an RMS record store with the given name exists.
   private static boolean recordStoreExists(String name) {
      // listRecordStores returns null when the app has no stores, which counts as not found.
      String names[] = RecordStore.listRecordStores();
      if (names == null) return false;
      for (int i = names.length; --i >= 0; ) {
         if (names[i].equals(name)) {
            return true;
         }
      }
      return false;
   }

   //========================================
   // Audio
   //========================================

   public final void playSound() {
      // Plays only while the player is PREFETCHED. A call made while the sound is still playing
      // finds it STARTED and is skipped.
      if (soundOn && boomSound != null && boomSound.getState() == Player.PREFETCHED) {
         try {
            boomSound.start();
         } catch (MediaException ex) {
            ex.printStackTrace();
         }
      }
   }

   /**
    * Called at each stage and section start. If any step fails, the exception is printed and the
    * player is left without reaching PREFETCHED, so playSound does nothing.
    */
   private void loadSound() {
      InputStream is = getClass().getResourceAsStream("/boom.wav");
      try {
         boomSound = Manager.createPlayer(is, "audio/x-wav");
         boomSound.realize();
         boomSound.prefetch();
         boomSound.setLoopCount(1);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Release the audio player.
   private void closeSound() {
      // Safe to call twice: the second call finds null and returns.
      if (boomSound == null) {
         return;
      }
      boomSound.close();
      boomSound = null;
   }
   /**
    * Created anew each time a purchase or revive thread is started, and read by that thread.
    */
   ResourceLoader loader;
   /**
    * 1 means a purchase offer is pending; a completed purchase sets it back to 0. It is stored as
    * byte 0 of the "Gunsms" record.
    */
   byte savedStage;
   /**
    * Counts loaded parts, stored as byte 1 of the "Gunsms" record. advanceStage offers the
    * purchase while it is below 2, and revive threads change it only for the duration of their
    * load.
    */
   byte savedSub;
   /**
    * The loader threads stop their loop and return to play without applying their step's effect
    * when this is set.
    */
   boolean loadCancelled;

   public final synchronized void loadSaved() {
      // A record shorter than two bytes would throw here. When no record exists, both fields keep
      // their current values.
      byte[] buf = GameCanvas.accessRecord(true, null, "Gunsms");
      if (buf != null) {
         savedStage = buf[0];
         savedSub = buf[1];
      }
   }

   public final synchronized void saveSaved() {
      // The two bytes are written in the order loadSaved reads them: savedStage first, then
      // savedSub.
      byte[] arr = {savedStage, savedSub};
      GameCanvas.accessRecord(false, arr, "Gunsms");
   }

   // Reads record 1 of the store, or replaces the store with the given bytes
   private static byte[] accessRecord(boolean readOnly, byte[] buf, String name) {
      // Writing deletes the whole store first, so the reopened store is empty and the bytes go in
      // as record 1 through addRecord. Reading opens with creation allowed, so a read on a missing
      // store leaves an empty one behind and returns null. Every RMS error is swallowed, and null
      // is returned on error.
      if (buf == null && !readOnly) return null;
      byte[] arr = null;
      try {
         if (!readOnly) RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
      }
      try {
         RecordStore rs = RecordStore.openRecordStore(name, true);
         if (rs.getNumRecords() == 0) {
            if (!readOnly) rs.addRecord(buf, 0, buf.length);
         } else {
            if (readOnly) arr = rs.getRecord(1);
            else rs.setRecord(1, buf, 0, buf.length);
         }
         rs.closeRecordStore();
      } catch (Exception e) {
      }
      return arr;
   }

   /**
    * Static accessor for the stage index, used by the loader threads to reload the current stage.
    */
   static int getStage(GameCanvas canvas) {
      return canvas.stage;
   }
}
