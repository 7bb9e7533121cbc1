/*
 * Works out how many bytes an encoded element takes from its tag code. classifyTag sorts the tag
 * into a range, and measureTag switches on that range, then either returns a fixed size or reads a
 * length field from the ByteStream at the element's offset.
 */
package unnamed;

import java.io.IOException;

public final class ElementMetrics {

   // Maps a tag code to its range: 0 (0-100), 1 (101-150), 2 (151-200), 3 otherwise.
   public static final int classifyTag(int tag) {
      // Negative tags and tags over 200 fall to 3; for example, 120 gives 1 and -5 gives 3.
      switch (tag >= 0 && tag <= 200 ? (tag <= 100 ? 0 : (tag <= 150 ? 1 : (tag <= 200 ? 2 : 3))) : 3) {
         case 0:
            return 0;
         case 1:
            return 1;
         case 2:
            return 2;
         default:
            return 3;
      }
   }

   public static final int measureTag(int tag, int offset, ByteStream source) throws IOException {
      switch(classifyTag(tag)) {
         case 0:
            switch(tag) {
               case 0:
                  return 5;
               case 1:
               case 2:
               case 3:
               case 16:
               case 17:
                  return 9;
               case 4:
               case 5:
               case 9:
               case 10:
               case 11:
                  return 2;
               case 6:
               case 14:
                  return 11;
               case 7:
                  return 12;
               case 8:
                  return 16;
               case 12:
                  return 1;
               case 13:
               case 18:
               case 19:
                  // Variable size: 11 fixed bytes plus the short at offset+9, so a stored 4 gives
                  // 15.
                  return 11 + source.readShortAt(offset + 9);
            }
            break;
         case 1:
            switch(tag) {
               case 101:
                  // Eight bytes per counted entry: a count of 3 at offset+3 gives 4 + 24 = 28.
                  return 4 + source.readShortAt(offset + 3) * 8;
               case 102:
                  return 4 + source.readShortAt(offset + 3) * 4;
               case 103:
                  return 11;
            }
            break;
         case 2:
            return source.readByteAt(offset + 1) + 3;
      }
      // Unlisted tags in ranges 0 and 1, and every range-3 tag, yield 0.
      return 0;
   }
}
