/*
 * Drives image scaling through a local messaging service: scaleImage sends a Scale event with a
 * fresh transaction id and remembers the source path for that id, and onMessage decodes each
 * reply. A completed scale of the latest transaction is reported to the BrowserPage listener with
 * the output path and file size, while an OutOfMemory reply is retried once after the cached
 * output directory is emptied. The converting flag, together with notifyAll on this instance, lets
 * other threads wait for the current task. The transaction counter, the last id and the cached
 * directory are static and shared by every instance.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ImageScaler
    extends MessageProtocolClient
    implements UiConstants
{
    public boolean converting = false;
    private BrowserPage listener = null;
    private int slotIndex = -1;
    /**
     * Static so ids stay distinct across instances; lastTransactionId holds the id most recently
     * sent by any instance, and only replies carrying it reach the listener.
     */
    private static int transactionCounter = 1;
    private static int lastTransactionId = -1;
    private static String cachedDirectory = null;
    public String outputName;
    /**
     * Maps each sent transaction id, boxed as a Long, to its source path so an OutOfMemory reply
     * can resend the same file.
     */
    private Hashtable pendingNames = null;
    private boolean retrying = false;

    public ImageScaler(BrowserPage listener)
    {
        super("localmsg://nokia.image-processing", "1.0", false);
        this.listener = listener;
        pendingNames = new Hashtable();
    }

    public static final String getCachedDirectory()
    {
        return cachedDirectory;
    }

    public final void scaleImage(String path, String cachePath, int slotIndex)
    {
        // Start receiving messages
        if (!super.connected)
            startReceiving();

        // Only proceed if messaging is active
        if (!super.connected)
            return;

        // Setup state for new scaling task
        this.slotIndex = slotIndex;
        outputName = cachePath;
        converting = true;

        try
        {
            // Build scale event message
            DataEncoder enc = new DataEncoder("Conv-BEB");
            enc.putStart(14, "event");

            enc.put(13, "name", "Scale");
            enc.put(5, "trans_id", transactionCounter);
            // The id is recorded before the counter moves, so a reply to this request compares
            // equal to lastTransactionId.
            lastTransactionId = transactionCounter;
            transactionCounter++;

            enc.put(11, "filename", path);

            // Set image resolution limits (up to 640x640)
            enc.putStart(15, "limits");
            enc.put(5, "max_vres", 640L);
            enc.put(5, "max_hres", 640L);
            enc.putEnd(15, "limits");

            enc.put(10, "aspect", "FullImage");
            enc.put(2, "quality", 60L);
            enc.putEnd(14, "event");

            send(enc.getData());

            // Map transaction ID to file path for retry logic
            if (pendingNames != null)
                pendingNames.put(new Long(lastTransactionId), path);
        }
        catch (Exception e)
        {
            // Failure clears converting and closes, which also drops the listener so no later
            // reply is reported.
            converting = false;
            close();
        }
    }

    public final void cancelScaling()
    {
        // Start receiving messages
        if (!super.connected)
            startReceiving();

        // Only proceed if messaging is active
        if (!super.connected)
            return;

        try
        {
            // Send cancel event only if conversion is active
            if (converting && lastTransactionId != -1)
            {
                converting = false;
                DataEncoder enc = new DataEncoder("Conv-BEB");
                enc.putStart(14, "event");
                enc.put(13, "name", "Cancel");
                enc.put(5, "trans_id", lastTransactionId);
                enc.putEnd(14, "event");
                send(enc.getData());
            }
        }
        catch (Exception e)
        {
            close();
        }
    }

    public final void close()
    {
        super.close();
        listener = null;
    }

    public final void onMessage(DataDecoder decoder)
    {
        try
        {
            // Fields are read in the order the reply carries them (name, transaction id, event
            // type, output file name); a mismatch throws and the handler closes the client.
            decoder.getStart(14);
            String eventName = decoder.getString(13);
            long transId = decoder.getInteger(5);
            String eventType = decoder.getString(10);
            String outputPath = decoder.getString(11);
            decoder.getEnd(14);

            // Process event name
            if ("Scale".equals(eventName))
            {
                // Any reply type other than Complete counts as failure, and only OutOfMemory is
                // acted on; other failures leave the pending entry and converting as they were.
                boolean success = "Complete".equals(eventType);

                if (success)
                {
                    retrying = false;

                    // Clean up pending entry
                    if (pendingNames != null)
                        pendingNames.remove(new Long(transId));

                    // Get normalized output path
                    String outPath = StringUtil.toFileUrl(outputPath);
                    // Stays -1 when the output file cannot be opened read-only or sized.
                    long fileSize = -1;

                    // Get file size from output file
                    try
                    {
                        FileConnection fconn = (FileConnection) Connector.open(outPath, 1);
                        fileSize = fconn.fileSize();
                        fconn.close();
                    }
                    catch (Throwable ignore) { }

                    // Update listener with result
                    synchronized (this)
                    {
                        // Replies to an older transaction still remove their pending entry but are
                        // not reported; notifyAll needs this object's lock, which the synchronized
                        // block holds.
                        if (transId == lastTransactionId && listener != null)
                        {
                            listener.setItemData(slotIndex, outPath, fileSize);
                            converting = false;
                            super.notifyAll();
                        }
                    }

                    // Cache directory of output
                    if (cachedDirectory == null)
                        cachedDirectory = outPath.substring(0, outPath.lastIndexOf(47));
                }
                else
                {
                    // Handle OOM (retry once after clearing temp files)
                    if ("OutOfMemory".equals(eventType))
                    {
                        String originalPath = null;
                        if (pendingNames != null)
                            originalPath = (String) pendingNames.get(new Long(transId));

                        String baseName = null;
                        if (originalPath != null)
                            baseName = originalPath.substring(originalPath.lastIndexOf('\\') + 1);

                        // Remove pending mapping
                        if (pendingNames != null)
                            pendingNames.remove(new Long(transId));

                        // Retry once if not already
                        if (!retrying && originalPath != null && baseName != null)
                        {
                            // retrying is set only after the resend and reset by the next success,
                            // so a second OutOfMemory with no success in between ends the task
                            // instead; the resend reuses slotIndex and gets a new transaction id.
                            deleteTempFiles(); // Cleanup before retry
                            scaleImage(originalPath, baseName, slotIndex);
                            retrying = true;
                        }
                        else if (transId == lastTransactionId)
                        {
                            // With no retry, only a reply for the latest transaction clears
                            // converting and wakes waiters.
                            synchronized (this)
                            {
                                converting = false;
                                super.notifyAll();
                            }
                        }
                    }
                }
            }
            else if ("Cancel".equals(eventName))
            {
                // On cancel, just remove the pending mapping
                if (pendingNames != null)
                    pendingNames.remove(new Long(transId));
            }
            else
            {
                // Unexpected event
                if (pendingNames != null)
                    pendingNames.remove(new Long(transId));
                // Unknown event names become an exception so the catch below closes the client.
                throw new Exception("Image scaling response not recognized.");
            }
        }
        catch (Exception e)
        {
            close();
        }
    }

    public static final void deleteTempFiles()
    {
        // Skip if no cached directory
        String dirPath;
        // Does nothing until a scale has completed and set cachedDirectory.
        if ((dirPath = getCachedDirectory()) != null)
        {
            FileConnection dirConn = null;
            try
            {
                // Opened read-write; every entry in the directory is deleted, not just files this
                // class produced.
                dirConn = (FileConnection) Connector.open(dirPath, 3);

                // Enumerate files in directory
                Enumeration entries = dirConn.list();
                while (entries.hasMoreElements())
                {
                    String fileName = (String) entries.nextElement();
                    String filePath = new StringBuffer().append(dirPath).append("/").append(fileName).toString();

                    // Open, delete, and close file
                    FileConnection fileConn = (FileConnection) Connector.open(filePath, 3);
                    // A failed delete is ignored so the loop moves on to the next entry; any other
                    // throwable ends the whole loop.
                    try
                    {
                        fileConn.delete();
                    }
                    catch (Exception ignore) { }
                    if (fileConn.isOpen())
                        fileConn.close();
                }
            }
            catch (Throwable ignore) { }
            finally
            {
                // Closes the directory whether or not the listing succeeded.
                if (dirConn != null && dirConn.isOpen())
                {
                    try
                    {
                        dirConn.close();
                        return;
                    }
                    catch (IOException ignore) {}
                }
                return;
            }
        }
    }
}
