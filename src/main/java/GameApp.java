import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameApp extends MIDlet {

   /**
    * Set by createCanvas; pauseApp and destroyApp check it for null because the system may pause
    * or destroy the MIDlet before any canvas exists.
    */
   public static GameScreen canvas;
   public static Display display;
   /**
    * Goes from 0 to 1 on the first start only. Afterwards every startApp takes the resume path.
    */
   public static int startCount = 0;

   public final void startApp() {
      // The first start builds the game; later starts resume after a pause.
      if(startCount == 0) {
         (new GameScreen(this, 0)).startThread();
         ++startCount;
      } else {
         // destroyApp drops the canvas, so a start after it in the same VM builds a new one.
         if(display == null) {
            this.createCanvas();
         }
         this.resumeCanvas();
      }

   }

   public final void pauseApp() {
      if(canvas != null) {
         canvas.hideNotify();
      }

      // notifyPaused comes before the flag is set; resumeCanvas clears the same flag when the
      // canvas is shown again.
      this.notifyPaused();
      GameScreen.appSuspended = true;
   }

   public final void destroyApp(boolean unconditional) {
      if(canvas != null) {
         GameScreen.shutdown();
      }

      // Static fields outlive the instance, so both are cleared to drop references once the MIDlet
      // is destroyed.
      canvas = null;
      if(display != null) {
         display.setCurrent(null);
      }

      display = null;
      this.notifyDestroyed();
   }

   public final void exit() {
      // Takes the same path as a system destroy with unconditional false; destroyApp calls
      // notifyDestroyed itself.
      this.destroyApp(false);
   }

   public void createCanvas() {
      display = Display.getDisplay(this);

      try {
         canvas = new GameScreen(this);
         GameScreen.gameThread.start();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public void resumeCanvas() {
      // Requires createCanvas to have run, since display is null until then. A canvas that is
      // already current is not set again: MicroEmulator answers that with showNotify and then a
      // hideNotify, which would hide the game again right after startApp resumes it.
      if(display.getCurrent() != canvas) {
         display.setCurrent(canvas);
      }
      GameScreen.appSuspended = false;
   }

   public void initialize() {
      this.createCanvas();
   }

   public void showCanvas() {
      this.resumeCanvas();
   }

}
