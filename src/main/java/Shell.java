/**
 * Moves one projectile in a straight line from a start point, computing each position as distance
 * travelled times a direction vector scaled by 1000. launchAt aims at a point, and aimDirection
 * picks one of a fixed set of headings. attach makes the shell call launchAt on its target every
 * update, so it homes in. When a shell leaves the field or is deactivated, a homing shell clears
 * its target's targeted flag so that enemy can be chosen again. The type decides damage, frame
 * animation and how leaving the field is detected.
 */
public final class Shell extends MapObject {
   public int speed = 4;
   private int startX;
   private int startY;
   private int velX;
   private int velY;
   private int travel;
   /**
    * The constructor sets this to 10 for type 0; every other type keeps 1.
    */
   public int damage = 1;
   private Enemy target;
   private boolean hasTarget = false;

   public Shell(SpriteAtlas atlas, int type) {
      super(atlas, type);
      this.sequence = 0;
      this.frame = 0;
      if (type == 0) {
         this.damage = 10;
      }

      this.width = atlas.getBounds(this.sequence, this.frame)[0];
      this.height = atlas.getBounds(this.sequence, this.frame)[1];
   }

   public final void update() {
      if (this.active) {
         // Homing shells re-aim at their target every frame
         if (this.hasTarget && this.target.active) {
            // Once the target is inactive, the shell keeps its last heading.
            this.launchAt(this.target.x, this.target.y, this.speed);
         }

         // Velocity components are stored scaled by 1000
         this.travel += this.speed;
         // Example: a velocity of (600, 800) from start (0, 0) after five updates at speed 8 gives
         // travel 40 and position (24, 32).
         this.x = this.startX + this.travel * this.velX / 1000;
         this.y = this.startY + this.travel * this.velY / 1000;
         switch(this.type) {
         case 2:
            ++this.frame;
            if (this.frame > 2) {
               this.frame = 0;
            }
            break;
         case 3:
            if (this.hasTarget) {
               // The direction index turns the sprite toward the target; its first value, 1,
               // becomes frame 0.
               this.frame = GameUtil.getDirectionIndex(this.x, this.y, this.target.x, this.target.y) - 1;
            }
            break;
         case 7:
            // The post-increment compares the old value, so the frame cycles 0, 1, 2.
            if (this.frame++ > 1) {
               this.frame = 0;
            }
            break;
         case 10:
            ++this.frame;
            if (this.frame > 3) {
               this.active = false;
            }
            break;
         default:
            break;
         }

         // Type 0 is removed only when it leaves past the top. Other types are removed beyond any
         // edge, with a margin of their own size.
         if (this.type == 0) {
            if (this.y < -this.height) {
               this.active = false;
            }
         } else if (this.x < -this.width || this.x > 176 + this.width || this.y < -this.height || this.y > 220 + this.height) {
            this.active = false;
            // Releasing the mark lets Player2's volley scan pick this enemy again.
            if (this.hasTarget) {
               this.target.targeted = false;
            }
         }
      }

   }

   public final void place(int x, int y) {
      this.x = x;
      this.y = y;
      this.active = true;
   }

   public final void deactivate(boolean hit) {
      this.active = false;
      if (this.hasTarget) {
         this.target.targeted = false;
      }

   }

   public final void attach(Enemy target) {
      this.target = target;
      this.hasTarget = true;
   }

   public final void launchAt(int targetX, int targetY, int speed) {
      // Resetting start and travel makes later updates measure distance from the current position.
      this.startX = this.x;
      this.startY = this.y;
      this.travel = 0;
      this.speed = speed;
      // Math.max(1, ...) avoids dividing by zero when the target sits at the start point. Example:
      // an offset of (30, 40) with a distance of 50 gives a velocity of (600, 800).
      int distance = Math.max(1, GameUtil.isqrt((targetX - this.startX) * (targetX - this.startX) + (this.startY - targetY) * (this.startY - targetY)));
      this.velX = 1000 * (targetX - this.startX) / distance;
      this.velY = 1000 * (targetY - this.startY) / distance;
   }

   // Direction 1..24 steps clockwise in 15 degree increments starting from the left
   public final void aimDirection(int direction, int speed) {
      this.startX = this.x;
      this.startY = this.y;
      this.travel = 0;
      // Speed is stored one lower than passed, so aimDirection(7, 10) moves 9 per update.
      this.speed = speed - 1;
      // Direction 7 points along negative y, 13 along positive x and 19 along positive y. 25 and
      // 26 lean slightly to either side of 7, and any other value keeps the previous velocity.
      switch(direction) {
      case 1:
         this.velX = -1000;
         this.velY = 0;
         break;
      case 2:
         this.velX = -966;
         this.velY = -259;
         break;
      case 3:
         this.velX = -866;
         this.velY = -500;
         break;
      case 4:
         this.velX = -707;
         this.velY = -707;
         break;
      case 5:
         this.velX = -500;
         this.velY = -866;
         break;
      case 6:
         this.velX = -259;
         this.velY = -966;
         break;
      case 7:
         this.velX = 0;
         this.velY = -1000;
         break;
      case 8:
         this.velX = 259;
         this.velY = -966;
         break;
      case 9:
         this.velX = 500;
         this.velY = -866;
         break;
      case 10:
         this.velX = 707;
         this.velY = -707;
         break;
      case 11:
         this.velX = 866;
         this.velY = -500;
         break;
      case 12:
         this.velX = 966;
         this.velY = -259;
         break;
      case 13:
         this.velX = 1000;
         this.velY = 0;
         break;
      case 14:
         this.velX = 966;
         this.velY = 259;
         break;
      case 15:
         this.velX = 866;
         this.velY = 500;
         break;
      case 16:
         this.velX = 707;
         this.velY = 707;
         break;
      case 17:
         this.velX = 500;
         this.velY = 866;
         break;
      case 18:
         this.velX = 259;
         this.velY = 966;
         break;
      case 19:
         this.velX = 0;
         this.velY = 1000;
         break;
      case 20:
         this.velX = -259;
         this.velY = 966;
         break;
      case 21:
         this.velX = -500;
         this.velY = 866;
         break;
      case 22:
         this.velX = -707;
         this.velY = 707;
         break;
      case 23:
         this.velX = -866;
         this.velY = 500;
         break;
      case 24:
         this.velX = -966;
         this.velY = 259;
         break;
      case 25:
         this.velX = -122;
         this.velY = -993;
         break;
      case 26:
         this.velX = 122;
         this.velY = -993;
      }

   }
}
