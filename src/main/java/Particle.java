public final class Particle extends MapObject {
   private int maxFrame;
   private int fallSpeed;
   private int toggle;

   public Particle(SpriteAtlas atlas, int type) {
      super(atlas, type);
      this.maxFrame = atlas.sequences[this.tileW].length - 1;
   }

   public final void update() {
      if (this.active) {
         if (this.fallSpeed != 0) {
            this.y -= this.fallSpeed;
            if (this.y < -this.extraE) {
               this.active = false;
            }

            ++this.tileH;
            if (this.tileH > this.maxFrame) {
               this.tileH = 0;
            }
         } else if (this.type == 2) {
            // Type 2 advances its animation every other frame
            if (this.toggle++ % 2 == 0) {
               ++this.tileH;
               if (this.tileH > this.maxFrame) {
                  this.active = false;
                  return;
               }
            }
         } else {
            ++this.tileH;
            if (this.tileH > this.maxFrame) {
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
      this.tileH = GameUtil.nextRandom(7);
   }
}
