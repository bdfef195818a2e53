/*
 * Loads a binary sprite descriptor together with its image and draws animation frames built from
 * several image regions. load reads the header and the image name, then a table of source
 * rectangles, then frames made of parts that each pick a rectangle, an offset and a transform
 * code, then per-sequence lists of frame indices. It then precomputes the bounding size of each
 * frame. draw and getBounds both take a sequence and frame index, fall back to 0 for indices past
 * the end, and look up that frame's parts. The sequences table is public so callers can read
 * sequence lengths, as Particle does.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAtlas {
   private Image image = null;
   /**
    * Each rect holds four shorts. draw passes all four as the source region, and computeBounds
    * treats index 2 as width and index 3 as height.
    */
   private short[][] rects = null;
   public byte[][] frameTable = null;
   /**
    * Indexed by frame, then by part; each part holds a rect index, an x offset, a y offset and a
    * transform code.
    */
   private byte[][][] frameParts = null;
   private byte[][] cellTable = null;
   /**
    * For each sequence, entries of two bytes whose first byte is a frame index into frameParts.
    */
   public byte[][][] sequences = null;
   private int[][][] bounds = null;

   public SpriteAtlas(String path) {
      this.load(path);
   }

   public final void draw(Graphics g, int x, int y, int sequence, int frame) {
      if (sequence >= this.sequences.length) {
         sequence = 0;
      }

      if (frame > this.sequences[sequence].length - 1) {
         frame = 0;
      }

      byte frameIndex = this.sequences[sequence][frame][0];

      for(int part = 0; part < this.frameParts[frameIndex].length; ++part) {
         int offsetX = 0;
         int offsetY = 0;
         byte[] partData;
         short[] rect = this.rects[(partData = this.frameParts[frameIndex][part])[0]];
         int transform = 0;
         // Translate the stored flip/rotation code into a draw transform and position correction
         switch(partData[3]) {
         case 0:
            transform = 0;
            break;
         // For transform codes 1, 3, 5 and 7 the part is shifted by its rect's height minus its
         // width, along x for 1 and 5 and along y for 3 and 7.
         case 1:
            transform = 5;
            offsetX = rect[3] - rect[2];
            break;
         case 2:
            transform = 3;
            break;
         case 3:
            transform = 6;
            offsetY = rect[3] - rect[2];
            break;
         case 4:
            transform = 2;
            break;
         case 5:
            transform = 7;
            offsetX = rect[3] - rect[2];
            break;
         case 6:
            transform = 1;
            break;
         case 7:
            transform = 4;
            offsetY = rect[3] - rect[2];
         }

         // Part offsets are relative to (x, y), so the whole frame moves with the sprite position.
         GameUtil.drawRegion(g, this.image, rect[0], rect[1], rect[2], rect[3], transform, partData[1] + x + offsetX, partData[2] + y + offsetY, 0);
      }

   }

   private boolean load(String path) {
      DataInputStream stream = null;
      try {
         // A missing resource makes the first read throw, and load then returns false.
         InputStream resource = "a".getClass().getResourceAsStream(path);
         stream = new DataInputStream(resource);
         // The image name inside the file is resolved relative to the descriptor's own directory.
         String directory = GameUtil.getParentPath(path);
         byte[] signature = new byte[]{74, 67, 65, 78, 73};
         byte[] version = new byte[]{48, 49, 49};
         // Eight header bytes: five signature bytes at positions 0 to 4 and three version bytes at
         // 5 to 7. Any mismatch returns false before the image loads.
         byte[] header = new byte[8];
         stream.read(header);

         // Validate the file signature and version bytes
         int i;
         for(i = 0; i < signature.length; ++i) {
            if (signature[i] != header[i]) {
               return false;
            }
         }

         for(i = 0; i < version.length; ++i) {
            if (version[i] != header[i + 5]) {
               return false;
            }
         }

         String imageName = stream.readUTF();
         this.image = GameUtil.loadImageOnce(this.image, (new StringBuffer(String.valueOf(directory))).append(imageName).toString());
         // Each table's count is one unsigned byte from read(), so a table holds at most 255
         // entries. At end of stream read() returns -1, the negative array size throws, and the
         // load ends as false.
         this.rects = new short[stream.read()][4];

         for(i = 0; i < this.rects.length; ++i) {
            this.rects[i][0] = stream.readShort();
            this.rects[i][1] = stream.readShort();
            this.rects[i][2] = stream.readShort();
            this.rects[i][3] = stream.readShort();
         }

         // The eight bytes of each frame are stored, but draw and computeBounds use only the
         // parts.
         this.frameTable = new byte[stream.read()][8];
         this.frameParts = new byte[this.frameTable.length][][];

         for(i = 0; i < this.frameTable.length; ++i) {
            this.frameTable[i][0] = stream.readByte();
            this.frameTable[i][1] = stream.readByte();
            this.frameTable[i][2] = stream.readByte();
            this.frameTable[i][3] = stream.readByte();
            this.frameTable[i][4] = stream.readByte();
            this.frameTable[i][5] = stream.readByte();
            this.frameTable[i][6] = stream.readByte();
            this.frameTable[i][7] = stream.readByte();
            this.frameParts[i] = new byte[stream.read()][4];

            for(int j = 0; j < this.frameParts[i].length; ++j) {
               this.frameParts[i][j][0] = stream.readByte();
               this.frameParts[i][j][1] = stream.readByte();
               this.frameParts[i][j][2] = stream.readByte();
               this.frameParts[i][j][3] = stream.readByte();
            }
         }

         // cellTable and sequences share one count, so cell i and sequence i are read together.
         this.cellTable = new byte[stream.read()][4];
         this.sequences = new byte[this.cellTable.length][][];

         for(i = 0; i < this.cellTable.length; ++i) {
            this.cellTable[i][0] = stream.readByte();
            this.cellTable[i][1] = stream.readByte();
            this.cellTable[i][2] = stream.readByte();
            this.cellTable[i][3] = stream.readByte();
            this.sequences[i] = new byte[stream.read()][2];

            for(int j = 0; j < this.sequences[i].length; ++j) {
               this.sequences[i][j][0] = stream.readByte();
               this.sequences[i][j][1] = stream.readByte();
            }
         }

         // Bounds are computed only after every table is read, since they need the rects, parts
         // and sequences.
         this.computeBounds();
         return true;
      } catch (Exception e) {
         return false;
      } finally {
         // The close is wrapped, so a failure there, or a null stream, does not escape.
         try {
            stream.close();
         } catch (Exception e) {
         }
      }
   }

   private void computeBounds() {
      this.bounds = new int[this.sequences.length][][];

      for(int sequence = 0; sequence < this.sequences.length; ++sequence) {
         this.bounds[sequence] = new int[this.sequences[sequence].length][2];

         for(int frame = 0; frame < this.sequences[sequence].length; ++frame) {
            // The sentinels assume offsets within ±999; a frame with no parts yields a size of
            // -1998 by -1998.
            int minX = 999;
            int minY = 999;
            int maxX = -999;
            int maxY = -999;
            byte frameIndex = this.sequences[sequence][frame][0];

            for(int part = 0; part < this.frameParts[frameIndex].length; ++part) {
               byte[] partData;
               short[] rect = this.rects[(partData = this.frameParts[frameIndex][part])[0]];
               if (partData[1] < minX) {
                  minX = partData[1];
               }

               if (partData[2] < minY) {
                  minY = partData[2];
               }

               // Sizes come from the rect as stored, whatever the part's transform code. Example:
               // parts at (-4, -8) sized 8x16 and at (2, 0) sized 6x4 give a box 12 wide and 16
               // high.
               if (partData[1] + rect[2] > maxX) {
                  maxX = partData[1] + rect[2];
               }

               if (partData[2] + rect[3] > maxY) {
                  maxY = partData[2] + rect[3];
               }
            }

            this.bounds[sequence][frame][0] = maxX - minX;
            this.bounds[sequence][frame][1] = maxY - minY;
         }
      }

   }

   final int[] getBounds(int sequence, int frame) {
      if (sequence >= this.sequences.length) {
         sequence = 0;
      }

      if (frame >= this.sequences[sequence].length) {
         frame = 0;
      }

      int[] result = null;

      // This catches an empty sequence, where index 0 is still out of range, and then returns
      // null. Otherwise callers receive the stored array itself.
      try {
         result = this.bounds[sequence][frame];
      } catch (Exception e) {
      }

      return result;
   }
}
