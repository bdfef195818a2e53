/*
 * Hosts the active scene on a full-screen canvas and drives it from one background thread that
 * repaints, latches input and updates the scene at most once per 40 ms. Key events arrive on the
 * UI thread and are collected into instance masks under the canvas lock. The game thread copies
 * them once per frame into static fields, which any class reads through isHeld, isPressed and
 * anyPressed. Scene changes are requested by writing pendingScene and take effect on the game
 * thread before the next update. The public counters hold run state such as lives, score, health
 * and weapon settings.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {
   public MainMIDlet midlet;
   private GameObject scene = null;
   private Thread thread;
   private boolean visible = true;
   private boolean stopped = false;
   /**
    * Scene request: -1 means none, 1 selects the stage scene and 2 the menu. Any other value is
    * cleared without switching.
    */
   public int pendingScene = -1;
   /**
    * Current scene kind: 0 until the first switch (the splash), 1 for the stage and 2 for the
    * menu. hideNotify and showNotify cast scene according to this value.
    */
   private int sceneId;
   public int lives = 2;
   public int score = 0;
   public int stage = 1;
   public int health = 60;
   public int gunLevel = 3;
   public int gunType = 1;
   public int bombs = 3;
   public int optionMode = 1;
   public int optionInterval = 8;
   public int homingShots = 1;
   public int spawnCount = 50;
   /**
    * Static so input can be queried without a reference to the canvas; only the game thread writes
    * it, once per frame.
    */
   private static int keysPressed = 0;
   private static int keysHeld = 0;
   private int pressedMask = 0;
   private int releasedMask = 0;
   public boolean newGame = true;

   public GameScreen(MainMIDlet midlet) {
      this.midlet = midlet;
      super.setFullScreenMode(true);
      // The splash scene is set and reset before the thread starts, so run never sees a null
      // scene.
      this.scene = SplashScreen.getInstance(this);
      this.scene.reset();
      this.thread = new Thread(this);
      this.thread.start();
   }

   protected final void paint(Graphics g) {
      this.scene.paint(g);
   }

   public final void run() {
      while(!this.stopped) {
         long startTime = System.currentTimeMillis();
         long elapsed;
         if (this.visible) {
            super.repaint();
            super.serviceRepaints();
            // Keys pressed this frame, and keys held down until released
            synchronized(this) {
               keysPressed = this.pressedMask;
               // A key pressed and released within one frame still appears in keysPressed for that
               // frame but never becomes held, which is why movement code checks both.
               keysHeld = (keysHeld | this.pressedMask) & ~this.releasedMask;
               this.pressedMask = 0;
               this.releasedMask = 0;
            }
            // Switching happens after this frame's repaint and before update, so a new scene is
            // reset and updated once before it is first painted.
            if (this.pendingScene != -1) {
               switch(this.pendingScene) {
               case 1:
                  if (this.scene != null) {
                     this.scene.release();
                  }

                  this.sceneId = 1;
                  this.scene = StageScene.getInstance(this);
                  this.scene.reset();
                  break;
               case 2:
                  if (this.scene != null) {
                     this.scene.release();
                  }

                  this.sceneId = 2;
                  this.scene = MenuCanvas.getInstance(this);
                  this.scene.reset();
               }

               this.pendingScene = -1;
            }

            this.scene.update();
         }

         // Keep each frame at least 40 ms long
         if ((elapsed = System.currentTimeMillis() - startTime) < 40L) {
            try {
               Thread.sleep(40L - elapsed);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      }

   }

   public final void exit() {
      this.midlet.exitApp();
   }

   public final void stop() {
      // Takes effect only at the top of the next loop pass, after the current frame and its sleep
      // finish.
      this.stopped = true;
   }

   public final synchronized void keyPressed(int keyCode) {
      // Unmapped keys become 0 and leave the masks unchanged.
      keyCode = keyToMask(keyCode);
      this.pressedMask |= keyCode;
   }

   public final synchronized void keyReleased(int keyCode) {
      keyCode = keyToMask(keyCode);
      this.releasedMask |= keyCode;
   }

   public static boolean isHeld(int mask) {
      return (keysHeld & mask) != 0;
   }

   public static boolean isPressed(int mask) {
      return (keysPressed & mask) != 0;
   }

   public static boolean anyPressed() {
      return keysPressed != 0;
   }

   // Maps device key codes (soft keys, d-pad and number keys) to input bit masks
   private static int keyToMask(int keyCode) {
      // The character codes 50, 56, 52, 54 and 53 share their masks with -1, -2, -3, -4 and -5
      // respectively; 48 alone gives 128.
      switch(keyCode) {
      case -7:
         return 32;
      case -6:
         return 16;
      case -5:
      case 53:
         return 64;
      case -4:
      case 54:
         return 8;
      case -3:
      case 52:
         return 4;
      case -2:
      case 56:
         return 2;
      case -1:
      case 50:
         return 1;
      case 48:
         return 128;
      default:
         return 0;
      }
   }

   protected final void hideNotify() {
      if (this.midlet.musicOn) {
         // On the splash (sceneId 0) no track is stopped or started here.
         if (this.sceneId == 2) {
            ((MenuCanvas)this.scene).sound.stopTrack(0);
         } else if (this.sceneId == 1) {
            ((StageScene)this.scene).sound.stopTrack(1);
         }
      }

      this.visible = false;
      // In stage state 6 the mask 16 for key -6 is queued as a press. Because run skips input
      // while hidden, the scene receives it on the first frame after showNotify.
      if (this.sceneId == 1 && ((StageScene)this.scene).state == 6) {
         this.keyPressed(-6);
      }

      super.hideNotify();
   }

   protected final void showNotify() {
      if (this.midlet.musicOn) {
         if (this.sceneId == 2) {
            ((MenuCanvas)this.scene).sound.playTrack(0);
         } else if (this.sceneId == 1) {
            ((StageScene)this.scene).sound.playTrack(1);
         }
      }

      this.visible = true;
      super.showNotify();
   }
}
