/*
 * Asks a local file-selection service for one file and feeds the reply into a page's form field.
 * start encodes and sends a single "event" request. onMessage decodes the reply and closes the
 * connection. If the status is "OK" and the file differs from the field's current item, it cancels
 * any running image scaling, adds the file to the page and, once loading has started, commits the
 * media type as the field's text.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

public final class FileSelectClient extends MessageProtocolClient {
   private BrowserPage page = null;
   private FormField fileList;

   public FileSelectClient(BrowserPage page, FormField fileList) {
      super("localmsg://nokia.file-ui", "1.0", false);
      this.page = page;
      this.fileList = fileList;
   }

   public final void start() {
      try {
         DataEncoder encoder;
         (encoder = new DataEncoder("Conv-BEB")).putStart(14, "event");
         encoder.put(13, "name", "FileSelect");
         encoder.put(5, "trans_id", 1L);
         encoder.put(10, "memory", "All");
         encoder.put(10, "media_type", "All");
         // The request allows one file only, and any memory or media type.
         encoder.put(0, "multiple_selection", false);
         encoder.put(11, "starting_url", "");
         encoder.putEnd(14, "event");
         // Any failure while encoding or sending is swallowed, so no request goes out and nothing
         // is reported.
         this.send(encoder.getData());
      } catch (Exception e) {
      }

   }

   public final void onMessage(DataDecoder decoder) {
      try {
         // Fields must be read in exactly the reply's layout order; a mismatch throws and ends in
         // the catch below, which closes the connection.
         decoder.getStart(14);
         String name = decoder.getString(13);
         if ("FileSelect".equals(name)) {
            decoder.getInteger(5);
            String status = decoder.getString(10);
            decoder.getStart(16);
            decoder.getStart(14);
            String memory = decoder.getString(10);
            String mediaType = decoder.getString(11);
            String folder = decoder.getString(11);
            decoder.getBoolean();
            long size = decoder.getInteger(7);
            decoder.getEnd(14);
            decoder.getEnd(16);
            decoder.getEnd(14);
            // The connection is closed before the result is used, so each start yields at most one
            // handled reply.
            this.close();
            if (status.equals("OK")) {
               String newImageUrl = StringUtil.toFileUrl(folder);
               String oldImageUrl = this.page.getItemName(this.fileList.getId());
               ImageScaler pageCache;
               // Picking the file already shown leaves the page untouched.
               if (oldImageUrl != null && oldImageUrl.equals(newImageUrl)) {
                  return;
               }

               if ((pageCache = this.page.pageCache) != null && pageCache.converting) {
                  pageCache.cancelScaling();
               }

               // commitText runs only when addItem reports that loading started.
               boolean hasLoadingStarted = this.page.addItem(newImageUrl, folder, mediaType, memory, size, this.fileList.getId());
               if (hasLoadingStarted) {
                  this.page.commitText(this.fileList, mediaType);
               }
            }
         } else {
            this.close();
         }
      } catch (Exception e) {
         this.close();
      }

   }
}
