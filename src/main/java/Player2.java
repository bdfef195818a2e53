/*
 * Controls the player's ship: it flies in from below after spawn, moves by the latched key masks,
 * fires from its two side options and applies pickups, hits and respawn loadouts. All weapon and
 * health state lives in stage.context rather than in the ship, so it survives the ship's
 * deactivation and respawn. update reads GameScreen input and asks stage.factory for shots. paint
 * draws the ship blinking for its first 80 frames, plus the options whenever an option mode is
 * set.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 extends MapObject {
   private StageScene stage;
   private int speed;
   /**
    * Counts frames since the last spawn and drives the fly-in, the blink and the fire rate of both
    * option modes.
    */
   public int timer;
   private SpriteAtlas optionAtlas;
   /**
    * Alternates between 0 and 1 on each update to animate the options.
    */
   private byte animFrame = 0;
   private Shell shot;
   private Enemy target;
   private boolean firstSpawn = true;

   public Player2(SpriteAtlas atlas, SpriteAtlas optionAtlas, StageScene stage) {
      super(atlas, 0);
      this.optionAtlas = optionAtlas;
      this.stage = stage;
      this.speed = 8;
      this.width = atlas.getBounds(0, 0)[0];
      this.height = atlas.getBounds(0, 0)[1];
   }

   /**
    * Item codes 0 and 1 choose gun type 1 or 2, items 2 and 3 map to option mode item - 1, and
    * item 4 restores health.
    */
   public final void pickUp(int item) {
      switch(item) {
      case 0:
      case 1:
         this.stage.context.gunType = item + 1;
         this.stage.context.gunLevel++;
         // Once the level is capped at 4, further gun pickups call spawnRing instead of raising
         // it.
         if (this.stage.context.gunLevel > 4) {
            this.stage.spawnRing();
            this.stage.context.gunLevel = 4;
         }
         break;
      case 2:
         if (this.stage.context.optionMode == item - 1) {
            // Repeated mode-1 pickups halve the fire interval from 16 to 8 to 4; after that they
            // spawn a ring.
            if (this.stage.context.optionInterval != 4) {
               this.stage.context.optionInterval >>= 1;
            } else {
               this.stage.spawnRing();
            }
         } else {
            this.setMode(item - 1);
         }
         break;
      case 3:
         if (this.stage.context.optionMode == item - 1) {
            // Mode-2 pickups add homing shots up to 3 per volley, then spawn a ring.
            if (this.stage.context.homingShots < 3) {
               this.stage.context.homingShots++;
            } else {
               this.stage.spawnRing();
            }
         } else {
            this.setMode(item - 1);
         }
         break;
      case 4:
         this.stage.context.health = 60;
      }

   }

   public final void hit() {
      this.stage.context.health -= 6;
      // Starting from 60, the tenth hit lands exactly on 0 and destroys the ship, leaving an
      // explosion and two bonuses 30 pixels apart.
      if (this.stage.context.health == 0) {
         this.active = false;
         this.stage.factory.createExplosion(this.stage, 2).place(this.x, this.y - 15);
         this.stage.factory.createBonus(this.stage, 0).place(this.x, this.y - 15);
         this.stage.factory.createBonus(this.stage, 0).place(this.x, this.y + 15);
      }

   }

   public final void spawn() {
      this.x = 88;
      // Starts below the lower limit of 220. The first 14 updates each raise it by speed 8, which
      // ends the fly-in 112 pixels higher.
      this.y = 220 + this.height;
      this.timer = 0;
      // Respawning a ship that is already active only resets its position and timer and leaves the
      // loadout alone.
      if (!this.active) {
         this.active = true;
         if (this.firstSpawn) {
            this.firstSpawn = false;
            // On the very first spawn a continued game keeps the loadout already in context, while
            // a new game gets gun level 3 and option mode 1.
            if (!this.stage.context.newGame) {
               return;
            }

            this.stage.context.gunLevel = 3;
            this.stage.context.optionMode = 1;
            this.stage.context.optionInterval = 8;
            this.stage.context.homingShots = 1;
         } else {
            // Every later spawn resets to the weakest loadout, with mode 0 and interval 16;
            // gunType is kept.
            this.stage.context.bombs = 3;
            this.stage.context.health = 60;
            this.stage.context.gunLevel = 1;
            this.stage.context.optionMode = 0;
            this.stage.context.optionInterval = 16;
            this.stage.context.homingShots = 1;
         }

      }
   }

   public final void update() {
      if (this.active) {
         ++this.timer;
         ++this.animFrame;
         if (this.animFrame > 1) {
            this.animFrame = 0;
         }

         // Fly in from the bottom edge before accepting input
         if (this.timer < 15) {
            this.y -= this.speed;
         } else {
            // Each direction moves first and undoes the step if it crossed a limit. This keeps x
            // between width/2 and 176 - width/2, and y between height/4 and 220.
            if (GameScreen.isHeld(4) || GameScreen.isPressed(4)) {
               // sequence is not reset while no key is down, so the last direction pose stays.
               this.sequence = 0;
               this.x -= this.speed;
               if (this.x < this.width / 2) {
                  this.x += this.speed;
               }
            }

            if (GameScreen.isHeld(8) || GameScreen.isPressed(8)) {
               this.sequence = 2;
               this.x += this.speed;
               if (this.x > 176 - this.width / 2) {
                  this.x -= this.speed;
               }
            }

            if (GameScreen.isHeld(1) || GameScreen.isPressed(1)) {
               this.sequence = 1;
               this.y -= this.speed;
               if (this.y < this.height >> 2) {
                  this.y += this.speed;
               }
            }

            if (GameScreen.isHeld(2) || GameScreen.isPressed(2)) {
               this.sequence = 1;
               this.y += this.speed;
               if (this.y > 220) {
                  this.y -= this.speed;
               }
            }

            ++this.frame;
            if (this.frame > 1) {
               this.frame = 0;
            }

            if (this.stage.context.optionMode != 0) {
               if (this.stage.context.optionMode == 1) {
                  // Fires from the same offsets where paint draws the options. Direction 7 gives a
                  // velocity of (0, -1000), and aimDirection turns speed 10 into 9 pixels per
                  // update.
                  if (this.timer % this.stage.context.optionInterval == 0) {
                     this.shot = this.stage.factory.createShot(this.stage, 4);
                     this.shot.place(this.x - 20, this.y);
                     this.shot.aimDirection(7, 10);
                     this.shot = this.stage.factory.createShot(this.stage, 4);
                     this.shot.place(this.x + 25, this.y);
                     this.shot.aimDirection(7, 10);
                  }
               } else if (this.timer % 16 == 0) {
                  // Fire homing shots at enemies not yet targeted
                  for(int i = 0; i < this.stage.context.homingShots; ++i) {
                     // Scans from the last enemy toward the first. Marking an enemy targeted makes
                     // the next shot of the volley pick a different one, and when all are marked
                     // no shot is created.
                     for(int j = this.stage.enemies.size() - 1; j >= 0; --j) {
                        this.target = (Enemy)this.stage.enemies.elementAt(j);
                        if (!this.target.targeted) {
                           this.target.targeted = true;
                           this.shot = this.stage.factory.createShot(this.stage, 3);
                           this.shot.place(this.x, this.y);
                           // Set after place and before the shell's first update; that update
                           // re-aims toward the target at this speed on every frame.
                           this.shot.speed = 8;
                           this.shot.attach(this.target);
                           break;
                        }
                     }
                  }
               }

            }
         }
      }
   }

   public final void paint(Graphics g) {
      if (this.active) {
         // Blink while freshly spawned
         if (this.timer < 80) {
            // Skipping every sixth frame, frame 0 included, makes both the ship and its options
            // flicker.
            if (this.timer % 6 == 0) {
               return;
            }

            this.atlas.draw(g, this.x, this.y, this.sequence, this.frame);
         } else {
            this.atlas.draw(g, this.x, this.y, this.sequence, this.frame);
         }

         if (this.stage.context.optionMode != 0) {
            this.optionAtlas.draw(g, this.x - 20, this.y, 0, this.animFrame);
            this.optionAtlas.draw(g, this.x + 25, this.y, 0, this.animFrame);
         }

      }
   }

   private void setMode(int mode) {
      this.stage.context.optionMode = mode;
   }
}
