/*
 * Lazily created singleton holding colour codes and loaded images in one table keyed by name, plus
 * a table that maps image names to load paths. Colours and paths are filled from colorTable and
 * imageTable when the instance is built. Images are loaded through BrowserScreen.loadImage on
 * first request and then cached, and scaled copies are cached separately for each size.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Singleton cache for core images, scaled images and colour codes.
 */
public final class ThemeResources implements UiConstants {
	private Hashtable images = new Hashtable();
	private Hashtable scaledImages;
	private Hashtable imagePaths = new Hashtable();

	private static ThemeResources instance;

	public static Class ownerClass;	

	private ThemeResources() {
		loadTables();
	}

	public static final ThemeResources getInstance() {
		if (instance == null) {
			Class oc;
			if(ownerClass==null){
				ownerClass=loadClass("unnamed.ThemeResources");						
				oc=ownerClass;
			}else{
				oc=ownerClass;				
			}
			// Locks on ownerClass, which defaults to this class, and checks instance again inside
			// the lock so only one instance is created.
			synchronized (oc) {
				if (instance == null) {
					instance = new ThemeResources();
				}
			}
		}

		return instance;
	}
	
	public final int getCode(String ms) {
		int code = -1;		
		
		Integer color = (Integer) images.get(ms);
		
		if (color != null) {
			code = color.intValue();
		}

		return code;
	}

	public final Image getImage(String path) {
		Image img = null;
		img = loadImage(path);
		return img;
	}
	/**
	 * Returns only what is already in the table and never starts a load.
	 */
	public final Image getCachedImage(String path) {

		Image img = null;
		img = (Image) images.get(path);
		return img;
		
	}	
	public final Image getScaledImage(String key, int x, int y) {
		// Width and height are packed into one number for the cache key, so key "icon" at 100 by
		// 50 becomes "icon_6553650".
		String spath = key + "_" + (x << 16 | (y & 0xffff));
		Image img = null;

		if (scaledImages == null) {
			scaledImages = new Hashtable();
		} else {
			img = (Image) scaledImages.get(spath);
		}
		if (img == null) {
			Image source = getImage(key);
			if (source != null) {
				img = PixelScaler.scale(source, x, y);
				scaledImages.put(spath, img);
			}
		}
		return img;
	}

	public final void putImage(String key, Image image) {
		images.put(key, image);
	}
	public final void removeImage(String key) {
		images.remove(key);
	}	
	
	private Image loadImage(String path) {
		Image img = null;
		img = (Image) images.get(path);
		if (img == null) {
			String loadPath = (String) imagePaths.get(path);
			Image im = BrowserScreen.loadImage(loadPath);
			if (im != null) {
				images.put(path, im);
			}
			return im;
		} else {
			return img;
		}
	}

	private void loadTables() {

		for (int i = 0; i < colorTable.length; i++) {
			try {
				String ms = (String) colorTable[i][0];
				String hc = (String) colorTable[i][1];
				// Drops the first two characters before parsing as hex, so "0x00ff00" gives 65280;
				// entries that fail to parse are skipped.
				hc = hc.substring(2);
				Integer color = Integer.valueOf(hc, 16);
				images.put(ms, color);
			} catch (Exception e) {

			}
		}

		for (int i = 0; i < imageTable.length; i++) {
			try {
				String ms = (String) imageTable[i][0];
				imagePaths.put(ms, imageTable[i][1]);
			} catch (Exception e) {

			}

		}
	}
	
	public static final Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (java.lang.ClassNotFoundException cnfe) {
			throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
		}
	}

}
