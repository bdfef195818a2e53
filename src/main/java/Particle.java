/**
 * Runs one short-lived animated sprite. After place, update advances the frame on each call and
 * deactivates the particle once the last frame of its sequence has passed; type 2 steps only on
 * every other call. The three-argument place sets a fall speed of 10. The particle then loops its
 * frames while y drops by 10 per call, until y goes below minus its height.
 */
public final class Particle extends MapObject {
   private int maxFrame;
   private int fallSpeed;
   private int toggle;

   public Particle(SpriteAtlas atlas, int type) {
      super(atlas, type);
      this.maxFrame = atlas.sequences[this.sequence].length - 1;
   }

   public final void update() {
      if (this.active) {
         if (this.fallSpeed != 0) {
            this.y -= this.fallSpeed;
            if (this.y < -this.height) {
               this.active = false;
            }

            ++this.frame;
            if (this.frame > this.maxFrame) {
               this.frame = 0;
            }
         } else if (this.type == 2) {
            // Type 2 advances its animation every other frame
            if (this.toggle++ % 2 == 0) {
               ++this.frame;
               if (this.frame > this.maxFrame) {
                  this.active = false;
                  return;
               }
            }
         } else {
            ++this.frame;
            if (this.frame > this.maxFrame) {
               this.active = false;
            }
         }

      }
   }

   public final void place(int x, int y) {
      this.active = true;
      this.x = x;
      this.y = y;
   }

   public final void place(int x, int y, int variant) {
      this.active = true;
      this.fallSpeed = 10;
      this.x = x;
      this.y = y;
      this.frame = GameUtil.nextRandom(7);
   }
}
