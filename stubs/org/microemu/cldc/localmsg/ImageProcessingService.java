/*
 * Part of the "localmsg" stand-in (see Connection): localmsg://nokia.image-processing, the phone's image scaler.
 * To the event "Scale" (ImageScaler: trans_id, filename as a phone path, limits{max_vres, max_hres}, aspect
 * "FullImage", quality) it scales the image down to fit the limits keeping its aspect ratio (never up), writes it in
 * its own format (JPEG at the quality asked, PNG as PNG) to the folder "scaled" of the image's root, and answers
 * "Complete" with the phone path of the result (FileRoots), or "OutOfMemory" when it could not (the only failure
 * ImageScaler retries and ends on). Each scaling runs on its own thread, so that "Cancel" (trans_id) can drop it:
 * a cancelled result is deleted and not reported; "Cancel" itself is answered with status "Cancelled".
 */
package org.microemu.cldc.localmsg;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

class ImageProcessingService extends Service {

    /** trans_ids cancelled while their scaling ran */
    private final Hashtable cancelled = new Hashtable();

    ImageProcessingService(LocalConnection connection) {
        super(connection, "nokia.image-processing");
    }

    void handleEvent(String name, DataDecoder event) throws IOException {
        if ("Scale".equals(name)) {
            final long transId = event.getInteger(5);
            final String filename = event.getString(11);
            event.getStart(15);
            final long maxV = event.getInteger(5);
            final long maxH = event.getInteger(5);
            event.getEnd(15);
            event.getString(10); // aspect: "FullImage", the whole image fitted in the limits, is all the browser asks
            final long quality = event.getInteger(2);
            event.getEnd(14);
            new Thread(getName() + " #" + transId) {
                public void run() {
                    scale(transId, filename, (int) maxH, (int) maxV, (int) quality);
                }
            }.start();
        } else if ("Cancel".equals(name)) {
            long transId = event.getInteger(5);
            event.getEnd(14);
            cancelled.put(new Long(transId), Boolean.TRUE);
            answer("Cancel", transId, "Cancelled", "");
        } else {
            throw new IOException("unknown event " + name);
        }
    }

    private void scale(long transId, String filename, int maxH, int maxV, int quality) {
        File out = null;
        try {
            File in = FileRoots.toFile(filename);
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
                throw new IOException("not an image ImageIO reads: " + in);
            }
            boolean png = in.getName().toLowerCase().endsWith(".png");
            int w = image.getWidth();
            int h = image.getHeight();
            double k = Math.min(1.0, Math.min(maxH / (double) w, maxV / (double) h));
            int sw = Math.max(1, (int) Math.round(w * k));
            int sh = Math.max(1, (int) Math.round(h * k));
            BufferedImage scaled = new BufferedImage(sw, sh,
                    png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            if (!png) {
                g.setColor(Color.WHITE); // JPEG has no alpha: transparent parts become white
                g.fillRect(0, 0, sw, sh);
            }
            g.drawImage(sw == w && sh == h ? image : image.getScaledInstance(sw, sh, Image.SCALE_AREA_AVERAGING),
                    0, 0, null);
            g.dispose();

            String path = FileRoots.toPhonePath(in);
            String root = path != null && path.indexOf('\\') != -1 ? path.substring(0, path.indexOf('\\')) : "c";
            File dir = new File(FileRoots.root(), root + File.separator + "scaled");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot make " + dir);
            }
            String base = in.getName();
            if (base.lastIndexOf('.') > 0) {
                base = base.substring(0, base.lastIndexOf('.'));
            }
            out = new File(dir, base + "_" + transId + (png ? ".png" : ".jpg"));
            if (png) {
                ImageIO.write(scaled, "png", out);
            } else {
                writeJpeg(scaled, out, quality);
            }
            if (cancelled.remove(new Long(transId)) != null) {
                out.delete();
            } else if (!isStopped()) {
                answer("Scale", transId, "Complete", FileRoots.toPhonePath(out));
            }
        } catch (Throwable e) {
            System.err.println(getName() + ": scaling " + filename + " failed: " + e);
            if (out != null) {
                out.delete();
            }
            if (cancelled.remove(new Long(transId)) == null && !isStopped()) {
                try {
                    answer("Scale", transId, "OutOfMemory", "");
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void writeJpeg(BufferedImage image, File file, int quality) throws IOException {
        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
        file.delete();
        ImageOutputStream stream = ImageIO.createImageOutputStream(file);
        try {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            stream.close();
            writer.dispose();
        }
    }

    private void answer(String name, long transId, String status, String path) throws IOException {
        DataEncoder reply = new DataEncoder(CODEC);
        reply.putStart(14, "event");
        reply.put(13, "name", name);
        reply.put(5, "trans_id", transId);
        reply.put(10, "status", status);
        reply.put(11, "path", path);
        reply.putEnd(14, "event");
        reply(reply);
    }
}
