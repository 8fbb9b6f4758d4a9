import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: opens the game canvas on the cover and starts its thread.
 */
public final class GunMidlet extends MIDlet {

   private GameCanvas canvas;

   protected void startApp() {
      // startApp runs again after a pause; the game keeps its one canvas and thread.
      if (canvas == null) {
         canvas = new GameCanvas(this);
         Display.getDisplay(this).setCurrent(canvas);
         canvas.start();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      notifyDestroyed();
   }
}
