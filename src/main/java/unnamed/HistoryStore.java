package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stores a Vector list of DeviceItem Objects that represent history entries which are persisted to RMS.
 */
public final class HistoryStore implements UiConstants {

	/**
	 * Utility method that deletes all records, regardless of type, from the store s.
	 */
	public static final void clearRecords(RecordStore s) throws RecordStoreException {
		// collect the current IDs first, then delete them
		Vector ids = new Vector();
		// IDs are gathered before deleting anything, so the enumeration is never read while
		// records are being removed under it.
		RecordEnumeration e = s.enumerateRecords(null, null, false);
		while (e.hasNextElement()) {
			ids.addElement(new Integer(e.nextRecordId()));
		}
		// Releases the enumeration before the deletes start.
		e.destroy();
		for (int i = 0; i < ids.size(); i++) {
			// A record that is already gone is skipped, so one stale ID does not stop the
			// remaining deletes.
			try {
				s.deleteRecord(((Integer) ids.elementAt(i)).intValue());
			} catch (InvalidRecordIDException e2) {
			}
		}
	}

	/* time of our last modification */
	public long lastUpdated = 1;

	/**
	 * Vector of DeviceItem objects.
	 */
	private Vector entries = new Vector(8);

	/**
	 * Name of the RMS store we are backed by.
	 */
	private String storeName;

	/**
	 * Max number of entries we should maintain.
	 */
	private int maxSize;

	/**
	 * Max number of previous entries...
	 */
	private int maxPrevious;

	/**
	 * Sort mode for our contents, meaning of sort field values determined by caller.
	 */
	private int sortMode;

	/**
	 * Opens/creates a new HistoryStore with the specified name in RMS, suggesting maximum number of
	 * entries m, and primary sort field type sf.
	 * 
	 * @param s
	 *            The name of the RMS store we are backed by
	 * @param m
	 *            The maximum number of entries we should track
	 * @param sf
	 *            The sort field type
	 */
	public HistoryStore(String s, int m, int sf) {
		// init
		storeName = s;
		maxSize = m;
		sortMode = sf;
		// Any failure here, including RecordStoreFullException, leaves the list with whatever was
		// read before it, possibly unsorted.
		try {
			// open the store
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			// grab all records first and process them after closing the store
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int id = re.nextRecordId();
				byte[] ra = rs.getRecord(id);
				// The record ID stays with the item, so later saves overwrite this same record
				// instead of adding a new one.
				DeviceItem av = new DeviceItem(id, ra);
				entries.addElement(av);
			}
			re.destroy();
			// The store is closed after loading; every later operation opens it again.
			rs.closeRecordStore();

			// sort the entries
			sortEntries();
		} catch (Exception e) {
			// catches RecordStoreFullException also
		}
	}

	/**
	 * Opens/creates a new HistoryStore with the specified name in RMS, suggesting base maximum number of
	 * entries m, maximum number of previous entries mp, and primary sort field type sf.
	 * 
	 * @param s
	 *            The name of the RMS store we are backed by
	 * @param mp
	 *            The max number of previous entries we should track
	 * @param m
	 *            The maximum number of entries we should track
	 * @param sf
	 *            The sort field type
	 */
	public HistoryStore(String s, int mp, int m, int sf) {
		// init
		this(s, mp + m, sf);
		// maxSize already holds the combined limit, e.g. mp=5 and m=20 give maxSize 25, while
		// maxPrevious keeps 5 for the "previousAddresses" check in trimEntries.
		maxPrevious = mp;
	}

	/**
	 * Swaps the values at positions i and j in Vector v.
	 */
	public static final void swapElements(Vector v, int i, int j) {
		// swap the two in the Vector
		Object o = v.elementAt(i);
		v.setElementAt(v.elementAt(j), i);
		v.setElementAt(o, j);
	}

	/**
	 * Sorts our entries: expired items move down, then items are ordered by hit count, then by sortMode
	 * (0: last access descending, 1: last access ascending, 10: keyword).
	 */
	private void sortEntries() {

		int size = entries.size();
		long time = 0;

		// time stays 0 when there is at most one entry, and the inner loop then never runs.
		if (size > 1) { // don't sort if there is nothing to do
			time = System.currentTimeMillis();
		}

		for (int i = 0; i < size; i++) {

			// Walks position j back to 1, swapping adjacent pairs; it does not stop at the first
			// pair left in place, so each call costs O(n^2) comparisons.
			for (int j = i; j > 0; j--) {

				DeviceItem c = (DeviceItem) entries.elementAt(j);
				DeviceItem p = (DeviceItem) entries.elementAt(j - 1);

				// Only the earlier item p is tested: an expired predecessor always moves behind c,
				// whatever the hit counts. expiresAt 0 means the item never expires.
				if (p.expiresAt != 0 && time >= p.expiresAt) { // expired items
					swapElements(entries, j, j - 1);
				} else if (c.hitCount > p.hitCount) { // hit count
					swapElements(entries, j, j - 1);
				} else if (c.hitCount == p.hitCount) {
					// Sort modes other than 0, 1 and 10 leave items with equal hit counts where
					// they are.
					switch (sortMode) {
					case 0:
						if (c.lastAccess > p.lastAccess) { // last accessed
							swapElements(entries, j, j - 1);
						}
						break;
					case 1:
						if (c.lastAccess < p.lastAccess) { // last accessed
							swapElements(entries, j, j - 1);
						}
						break;
					case 10:
						// In mode 10 every keyword must be non-null.
						String k1 = c.keyword.toLowerCase();
						String k2 = p.keyword.toLowerCase();
						if (k1.compareTo(k2) < 0) {
							swapElements(entries, j, j - 1);
						}
						break;
					} // end switch
				} // end else if
			} // end for
		} // end for
	}

	/**
	 * Records the modification of our data.
	 */
	public final void touch() {
		lastUpdated = System.currentTimeMillis();
	}

	/**
	 * Sets the data of every entry whose title or URL equals u and that has no data yet.
	 * 
	 * @param u
	 *            the title or URL key of the entries
	 * @param data
	 *            the data to store
	 */
	public final void setEntryData(String u, byte[] data) {

		// The first exception ends the loop, so later matching entries are left unchanged.
		try {
			// validate url
			if (u != null) {
				// cycle through titles, and update the appropriate entry
				for (int i = 0; i < entries.size(); i++) {
					// get entry
					DeviceItem av = (DeviceItem) entries.elementAt(i);
					if (av != null) {
						// compare
						if (u.equals(av.title) || u.equals(av.url)) {
							// Data is only filled in, never replaced; every entry matching u gets
							// its own save.
							if (av.data == null) {
								av.data = data;
								saveEntry(av);
							}
						}
					}
				}

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Saves or updates an existing entry av.
	 */
	private void saveEntry(DeviceItem av) {
		try {
			byte[] ra = av.toBytes();
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			// recordId must come from loading or insertEntry. A failed write is ignored and the
			// in-memory item keeps its changes.
			rs.setRecord(av.recordId, ra, 0, ra.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * Adds the new entry av to the record store and to the front of our list, then resorts.
	 */
	private void insertEntry(DeviceItem av) {
		try {
			byte[] ra = av.toBytes();
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			// Trimming comes before the add so the store has room; it may already have removed
			// entries from the list.
			trimEntries(rs);
			av.recordId = rs.addRecord(ra, 0, ra.length);
			rs.closeRecordStore();
			// update local vector
			entries.insertElementAt(av, 0);
			sortEntries();
		} catch (Exception e) {
		}
	}

	/**
	 * Updates the URL and/or Title of the DeviceItem at index i.
	 */
	public final void updateTitles(int i, String title, String url) {
		// An empty title falls back to the URL; an empty URL leaves the item unchanged.
		if (title == null || title.length() < 1) {
			title = url;
		}
		if (url == null || url.length() < 1) {
			return;
		}
		// update local vector
		DeviceItem av = (DeviceItem) entries.elementAt(i);
		av.title = title;
		av.url = url;
		// resort order based on item changes
		sortEntries();
		try {
			saveEntry(av);
			touch();
		} catch (Exception e) {
		}
	}

	/**
	 * Notes that we are going to access the DeviceItem with index i.
	 */
	public final void markAccessed(int i, boolean countHit) {
		// validate
		int size = entries.size();
		// Out-of-range indices are ignored.
		if (i < 0 || i >= size) {
			return;
		}
		// update local vector
		DeviceItem av = (DeviceItem) entries.elementAt(i);
		av.lastAccess = System.currentTimeMillis();
		if (countHit) {
			av.hitCount++;
		}
		// resort order based on item changes
		sortEntries();
		try {
			saveEntry(av);
			touch();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the index of the DeviceItem whose title (ignoring case) or url matches the lowercased s. If
	 * no match is found, returns -1.
	 */
	public final int indexOfName(String s) {
		// lowercase for case insensitive match
		s = s.toLowerCase();

		// cycle through titles
		for (int i = 0; i < entries.size(); i++) {
			// get entry name, compare to argument
			if (getTitle(i).toLowerCase().equals(s) || getUrl(i).equals(s)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the DeviceItem whose title=t and url=u, ignoring case. If no match is found,
	 * returns -1.
	 */
	public final int indexOfTitleAndUrl(String t, String u) {
		// lowercase for case insensitive match
		t = t.toLowerCase();
		u = u.toLowerCase();
		// cycle through titles
		for (int i = 0; i < entries.size(); i++) {
			// get entry name, compare to argument
			if (getTitle(i).toLowerCase().equals(t) && getUrl(i).toLowerCase().equals(u)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Wrapper to make a DeviceItem with name n, and then add it to this store at mode 1.
	 */
	public final int addTitled(String n, long maxAge) {
		// The URL becomes "title:" plus n; mode 1 replaces an existing entry with the same title
		// and URL.
		return addFullEntry("title:" + n, n, 1, null, 0, false, null, maxAge);
	}

	/**
	 * Creates and attempts to save a DeviceItem with title, URL, mode, favicon data, rank and
	 * fastfill flag, returning the new primary key for the entry.
	 */
	public final int addWithData(String title, String url, int mode, byte[] data, int rank, boolean fastfillFlag) {
		return addFullEntry(title, url, mode, data, rank, fastfillFlag, null, 0);

	}

	/**
	 * Creates a new DeviceItem with URL/type u, and type t, returning it.
	 */
	public final Object createEntry(String u, byte t) {
		// create item, add to RMS
		DeviceItem av = null;
		try {
			// null is returned only if construction throws; insertEntry swallows store failures,
			// so the item may be returned without being stored.
			av = new DeviceItem(u, t);
			insertEntry(av);
			touch();
		} catch (Exception e) {
		}
		return av;
	}

	/**
	 * Removes DeviceItem av.
	 */
	public final void removeEntry(Object av) {
		// An item not in the list gives -1, which removeAt turns into a silent no-op.
		int i = entries.indexOf(av);
		removeAt(i);
	}

	/**
	 * Returns the RMS record ID of DeviceItem av.
	 */
	public final int getEntryId(Object av) {
		return ((DeviceItem) av).recordId;
	}

	/**
	 * Returns the string value of field f of DeviceItem av.
	 */
	public final String getStringField(Object av, int f) {
		DeviceItem avt = (DeviceItem) av;
		// Field codes match those of getField: 2 title, 3 url.
		switch (f) {
		case 2:
			return avt.title;
		case 3:
			return avt.url;
		case 23:
			return avt.fileName;
		case 25:
			return avt.fileTitle;
		case 26:
			return avt.description;
		}
		// Unknown field codes return null.
		return null;
	}

	/**
	 * Returns the integer value of field f of DeviceItem av.
	 */
	public final int getIntField(Object av, int f) {
		DeviceItem avt = (DeviceItem) av;
		switch (f) {
		case 20:
			return avt.state;
		case 21:
			return avt.priority;
		case 22:
			return avt.bytesDone;
		case 27:
			return avt.resumable;
		}
		// Unknown field codes return -1, the same value a stored -1 would give.
		return -1;
	}

	/**
	 * Sets integer field f on DeviceItem av to v, optionally saving it if s is true.
	 */
	public final void setIntFieldAndSave(Object av, int f, int v, boolean s) {
		DeviceItem avt = (DeviceItem) av;
		switch (f) {
		case 20:
			// state and resumable are narrowed to byte, e.g. 300 is stored as 44.
			avt.state = (byte) v;
			break;
		case 21:
			avt.priority = v;
			break;
		case 22:
			avt.bytesDone = v;
			break;
		case 27:
			avt.resumable = (byte) v;
			break;
		}
		// With s false the change stays in memory only, until some later save of this item.
		if (s) {
			saveAndTouch(avt);
		}
	}

	/**
	 * Sets integer field f on DeviceItem av to v, saving it.
	 */
	public final void setIntField(Object av, int f, int v) {
		DeviceItem avt = (DeviceItem) av;
		switch (f) {
		case 20:
			avt.state = (byte) v;
			break;
		case 21:
			avt.priority = v;
			break;
		case 22:
			avt.bytesDone = v;
			break;
		case 27:
			avt.resumable = (byte) v;
			break;
		}
		// Unknown field codes still cause a save of the unchanged item.
		saveAndTouch(avt);
	}

	/**
	 * Sets string field f on DeviceItem av to val, saving it.
	 */
	public final void setStringField(Object av, int f, String val) {
		DeviceItem avt = (DeviceItem) av;
		switch (f) {
		case 2:
			avt.title = val;
			break;
		case 3:
			avt.url = val;
			break;
		case 23:
			avt.fileName = val;
			break;
		case 25:
			avt.fileTitle = val;
			break;
		case 26:
			avt.description = val;
			break;
		}
		saveAndTouch(avt);
	}

	/**
	 * Saves avt and touches our last-mod time.
	 */
	private void saveAndTouch(DeviceItem avt) {
		try {
			saveEntry(avt);
			touch();
		} catch (Exception e11) {
		}
		return;
	}

	/**
	 * Returns the DeviceItem located at position i of our list.
	 */
	public final Object getEntry(int i) {
		// Unlike getField, an out-of-range index throws here.
		return entries.elementAt(i);
	}

	/**
	 * Creates and stores a new DeviceItem with the passed-in title, URL, mode, favicon data, rank, fastfill flag,
	 * path and max age in seconds, returning the new primary key for the record.
	 */
	public final int addFullEntry(String title, String url, int mode, byte[] data, int rank, boolean fastfillFlag, String path, long maxAge) {
		// The title fallback runs first, so an empty URL still returns -1 even when a title is
		// given.
		if (title == null || title.length() < 1) {
			title = url;
		}
		if (url == null || url.length() < 1) {
			return -1;
		}
		DeviceItem av = null;
		// mode 0: don't allow duplicates
		if (mode == 0) {
			// first check for a match
			int matchIndex = indexOfTitleAndUrl(title, url);
			// Mode 0 returns the list index of the existing match, not a record ID.
			if (matchIndex != -1) {
				return matchIndex;
			}
		} else if (mode == 1) {
			// Reference comparison: it is false when the title was replaced by the URL above, so
			// those entries are never replaced.
			if (title != url) { // title is not URL
				// check for a match, replace it
				int matchIndex = indexOfTitleAndUrl(title, url);
				if (matchIndex != -1) {
					// The old item is kept so its data can carry over when no new data is passed.
					av = (DeviceItem) entries.elementAt(matchIndex);
					removeAt(matchIndex);
				}
			}
		}

		DeviceItem added = null;
		try {
			// create item, add to RMS
			added = new DeviceItem(title, url, System.currentTimeMillis(), data == null && av != null ? av.data : data,
					rank == -1 ? 65537 : rank, fastfillFlag, path, maxAge);
			insertEntry(added);
			touch();
		} catch (Exception e) {
		}
		return added.recordId;
	}

	/**
	 * Trims the size of the underlying record store r to fit an additional item by deleting records from it
	 * and our list.
	 */
	private void trimEntries(RecordStore r) throws Exception {
		int countNonHistory = 0;
		// Only the "previousAddresses" store counts non-deleted entries against maxPrevious.
		if (storeName.equals("previousAddresses")) {
			// count how many non-deleted entries we have
			for (int i = 0; i < size(); i++) {
				if (!((Boolean) getField(13, i)).booleanValue()) {
					countNonHistory++;
				}
			}
		}
		// trim old entries
		while ((maxSize > 0 && entries.size() >= maxSize) || // for all
				(storeName.equals("previousAddresses") && countNonHistory >= maxPrevious)) {
			// sort with mode 0 while trimming
			int heldSm = sortMode;
			// Mode 0 puts the fewest hits and oldest access last, so the last entry is the one
			// dropped.
			sortMode = 0;
			sortEntries();
			// the last entry is removed; it is counted off only if it has a title other than the
			// "never save" one and is not deleted
			int newIndex = entries.size() - 1;
			DeviceItem av;
			for (int i = newIndex; i >= 0 && (av = (DeviceItem) entries.elementAt(newIndex)).title != null
					&& !av.title.equals("VelvavioNeverSave"); i--) {
				if (!av.deleted) {
					countNonHistory--;
					break;
				}
			}
			// Entries stay in mode 0 order after this; insertEntry sorts again after adding.
			removeEntryAt(r, newIndex);
			// restore sort mode
			sortMode = heldSm;
		}
	}

	/**
	 * Clears out all our stored entries.
	 */
	public final void clearAll() {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			clearRecords(rs);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		// clear stuff
		entries.removeAllElements();
		touch();
	}

	/**
	 * Returns the number of stored items.
	 */
	public final int size() {
		return entries.size();
	}

	/**
	 * Returns true if we contain any type=webapp item.
	 */
	public final boolean hasWebapp() {
		boolean found = false;
		int from = 0;
		int len = entries.size();
		int ofs = -1;
		for (int i = 0; i < len; i++) {
			// The marker may appear anywhere in the URL.
			ofs = getUrl(i).indexOf("type=webapp");
			if (ofs != -1) {
				found = true;
				break;
			}
		}
		return found;

	}

	/**
	 * Returns the URL at position i of our list.
	 */
	public final String getUrl(int i) {
		return (String) getField(3, i);
	}

	/**
	 * Returns true if the item at position i of our list represents a page, false otherwise.
	 */
	public final boolean isPage(int i) {
		boolean is = false;
		String u = getUrl(i);
		if (u != null) {
			is = size() > 0 && i >= 0;
			// getType reads the path field (19), so a path of "web-apps" means not a page.
			String t = getType(i);
			if (is && t != null) {
				return !t.equals("web-apps");
			}
		}
		return is;
	}

	/**
	 * Returns true if the item at position i of our list is valid.
	 */
	public final boolean isValidIndex(int i) {
		String u = getUrl(i);
		return u != null && size() > 0 && i >= 0;
	}

	/**
	 * Removes the DeviceItem stored at position i in our list, and the record with the item's primary key
	 * from the specified record store r.
	 */
	private void removeEntryAt(RecordStore r, int i) throws Exception {
		DeviceItem av = (DeviceItem) entries.elementAt(i);
		// The list entry goes first; if deleteRecord then throws, the record stays in RMS and is
		// loaded again by the next HistoryStore for this store.
		entries.removeElementAt(i);
		r.deleteRecord(av.recordId);
	}

	/**
	 * Removes the DeviceItem stored at position i in our list, and the record with the item's primary key
	 * from the RMS record store.
	 */
	public final void removeAt(int i) {
		try {
			// delete record
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			// A bad index throws inside the try and is ignored.
			removeEntryAt(rs, i);
			touch();
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Removes any type=webapp DeviceItems from our list, and any such records from the RMS record store.
	 */
	public final void removeWebapps() {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			// i only advances when nothing was removed, because a removal shifts later items down
			// into position i.
			for (int i = 0; i < entries.size();) {
				int ofs = getUrl(i).indexOf("type=webapp");
				if (ofs != -1) {
					removeAt(i);
				} else {
					i++;
				}
			}
			touch();
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the string type of the DeviceItem located at index i of our list.
	 */
	public final String getType(int i) {
		return (String) getField(19, i);
	}

	/**
	 * Returns the string name of the DeviceItem located at index i of our list.
	 */
	public final String getTitle(int i) {
		return (String) getField(2, i);
	}

	/**
	 * Returns the DeviceItem located at index i of our list.
	 */
	public final DeviceItem getItem(int i) {
		// Field 24 returns the item itself.
		return (DeviceItem) getField(24, i);
	}

	/**
	 * Returns an array of images referenced by our entries.
	 */
	public final Image[] getImages() {
		return (Image[]) getFieldArray(7);
	}

	/**
	 * Quick lookup to return the favicon of the entry at position i of our list, scaled to width and height.
	 */
	public final Image getImage(int i, int width, int height) {
		// validate
		int size = entries.size();
		if (i < 0 || i >= size) {
			return null;
		}

		DeviceItem av = (DeviceItem) entries.elementAt(i);
		return av.getImage(width, height);
	}

	/**
	 * Returns an array of url strings referenced by our entries.
	 */
	public final String[] getUrls() {
		return (String[]) getFieldArray(3);
	}

	/**
	 * Returns true if the DeviceItem at position i has non-null data.
	 */
	public final boolean hasData(int i) {
		// validate
		int size = entries.size();
		if (i < 0 || i >= size) {
			return false;
		}
		DeviceItem av = (DeviceItem) entries.elementAt(i);
		if (av.data == null) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true if the item at position i of our list is deleted.
	 */
	public final boolean isDeleted(int i) {
		return ((Boolean) getField(13, i)).booleanValue();
	}

	/**
	 * Clears out all existing record entries that are marked as deleted from our viewable list of DeviceItem
	 * entries and our record store.
	 */
	public final void purgeDeleted() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			// Same pattern as removeWebapps: the index stays put after a removal.
			for (int i = 0; i < size();) {
				if (isDeleted(i)) {
					removeEntryAt(rs, i);
				} else {
					i++;
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Updates/saves the specified entry.
	 */
	public final void updateEntry(String title, String keyword, boolean fastfillFlag) {
		// do I have you or not
		int ofs = indexOfField(10, keyword);
		if (ofs >= 0) {
			// update local vector
			DeviceItem av = (DeviceItem) entries.elementAt(ofs);
			// Reference comparison; assigning an equal string changes nothing.
			if (title != getField(2, ofs)) {
				av.title = title;
			}
			// The flag can be set here but never cleared.
			if (fastfillFlag) {
				av.fastfillFlag = fastfillFlag;
			}
			av.lastAccess = System.currentTimeMillis();
			saveEntry(av);
			sortEntries();
		} else {
			insertEntry(new DeviceItem(title, keyword, System.currentTimeMillis(), fastfillFlag));
		}
	}

	/**
	 * Updates/saves the specified entry t (keyed on title), changing the item's keyword to n.
	 */
	public final void updateEntryTarget(String t, String n) {
		// do I have you or not
		int ofs = indexOfField(2, t);
		if (ofs >= 0) {
			// update local vector
			if (n != getField(10, ofs)) {
				DeviceItem av = (DeviceItem) entries.elementAt(ofs);
				av.keyword = n;
				saveEntry(av);
				sortEntries();
			}
		} else {
			insertEntry(new DeviceItem(t, n));
		}
	}

	/**
	 * Find entry indices by field type t and matching pattern p. An array of matching indices is returned,
	 * or if no match found, null.
	 */
	public final int[] findIndices(int t, Object p) {
		// init
		int size;
		// Returns null for an empty list or no matches, never an empty array.
		if ((size = entries.size()) < 1) {
			return null;
		}
		// find
		if (p instanceof String) {
			p = ((String) p).toLowerCase();
		}
		int count = 0;
		int result[] = new int[size];
		for (int i = 0; i < size; i++) {
			DeviceItem av = (DeviceItem) entries.elementAt(i);
			if (av.matches(t, p)) {
				result[count] = i;
				count++;
			}
		}
		// shrink
		if (count == size) {
			return result;
		} else if (count > 0) {
			int shrunk[] = new int[count];
			for (int i = 0; i < count; i++) {
				shrunk[i] = result[i];
			}
			return shrunk;
		}
		// no matches
		return null;
	}

	/**
	 * Alg: look for alias match. If hit look for type match. If alias and type match, update. If alias
	 * match but no type match, new entry. If no alias match at all, new entry.
	 */
	public final void upsert(String site, String name, String value, String hint) {
		// init
		String alias = site.toLowerCase();
		int ofs = -1;
		// cycle through entries with matching aliases
		int results[];
		// Field 8 is the site, compared against the lowercased alias.
		if ((results = findIndices(8, alias)) != null) {
			for (int j = 0; j < results.length; j++) {
				String storedName = (String) getField(2, results[j]);
				// Names are compared exactly; the last matching index wins.
				if (name.equals(storedName)) {
					ofs = results[j];
				}
			}
		}
		// ofs=-1 means no entry matched both alias and type
		if (ofs != -1) {
			// update entry
			DeviceItem av = (DeviceItem) entries.elementAt(ofs);
			av.title = name;
			av.keyword = value;
			av.hint = hint;
			av.lastAccess = System.currentTimeMillis();
			// The update path does not resort, unlike insertEntry.
			saveEntry(av);
		} else {
			// else create entry
			insertEntry(new DeviceItem(alias, name, value, hint, System.currentTimeMillis()));
		}
		return;
	}

	/**
	 * Returns the index in our entries matching pattern p at field f, ignoring case except for the URL
	 * field, or -1 if no match is found.
	 */
	public final int indexOfField(int f, Object p) {
		// init
		int size = 0;
		if ((size = entries.size()) < 1) {
			return -1;
		}
		// find
		if (p instanceof String) {
			// The URL is compared as given; title and keyword are lowercased on both sides.
			if (f != 3) { // don't do for url
				p = ((String) p).toLowerCase();
			}
		}

		String candidate = "";
		// cycle through keys
		for (int j = 0; j < size; j++) {

			DeviceItem av = (DeviceItem) entries.elementAt(j);

			// Other field codes leave candidate as "".
			if (f == 2) {
				candidate = av.title.toLowerCase();
			} else if (f == 10) {
				candidate = av.keyword.toLowerCase();
			} else if (f == 3) {
				candidate = av.url;
			}

			// A null title or keyword throws here.
			if (StringUtil.matches((String) p, candidate, true)) {
				return j;
			}
		}
		return -1;
	}

	/**
	 * Convenience method to return the value of field f for the item located at index i.
	 */
	public final Object getField(int f, int i) {
		// validate
		int size = entries.size();
		// Out-of-range indices return null instead of throwing.
		if (i < 0 || i >= size) {
			return null;
		}
		// get item candidate from local vector
		DeviceItem av = (DeviceItem) entries.elementAt(i);
		// branch on field type
		switch (f) {
		case 11:
			return new Boolean(av.fastfillFlag);
		case 13:
			return new Boolean(av.deleted);
		case 10:
			return av.keyword;
		case 9:
			return av.hint;
		case 8:
			return av.site;
		case 19:
			return av.path;
		case 6:
			return new Integer(av.hitCount);
		case 18:
			return new Integer(av.rank);
		case 3:
			return av.url;
		case 7:
			return av.getFavicon();
		case 2:
			return av.title;
		case 24:
			return av;
		}
		return null;
	}

	/**
	 * Returns an array of the values of field fieldType for the items in our list.
	 */
	public final Object[] getFieldArray(int fieldType) {
		// results objects
		Object[] result = null;
		// type per field type
		int size = entries.size();
		// The array type must fit what getField returns: the default String[] only holds string
		// fields, so Integer fields (6, 18) or the item itself (24) would throw
		// ArrayStoreException.
		switch (fieldType) {
		case 13:
			result = new Boolean[size];
			break;
		case 7:
			result = new Image[size];
			break;
		case 11:
			result = new Boolean[size];
			break;
		default:
			result = new String[size];
		}
		// build array
		for (int i = 0; i < size; i++) {
			result[i] = getField(fieldType, i);
		}
		return result;
	}

	////////////////////////////////// Fastfill additions

	/**
	 * Value of our singleton/global instance used for Fastfill operations.
	 */
	private static HistoryStore instance;

	/**
	 * Returns an array of Strings representing the keyword field of the Fastfill database, with entries
	 * matching name appearing first in the array, per the default sort order applied by HistoryStore.
	 * Returns null if we have no entries, the arguments are invalid etc. Entries titled with the "nov-"
	 * prefix are left out unless name has that prefix too.
	 */
	public static final String[] getFastfillList(String name) {
		// create the global instance on demand
		if (instance == null) {
			// Created lazily with a limit of 36 entries and sort mode 0.
			instance = new HistoryStore("Fastfill", 36, 0);
		}
		// get our array of keyword strings
		String[] results;
		// A null name returns every keyword, "nov-" entries included, in list order.
		if ((results = (String[]) instance.getFieldArray(10)) != null && name != null) {
			// pare off themes if we're not running a theme
			// such that they never get displayed
			if (!name.startsWith("nov-")) {
				int[] o = instance.findIndices(2, "nov-");
				for (int i = 0; o != null && i < o.length; i++) {
					// Nulled slots are removed by the compaction below.
					results[o[i]] = null;
				}
			}
			int matchCount = 0;
			int[] o = instance.findIndices(2, name);
			if (o != null) {
				// move each matching result to the front, keeping the order of the others
				for (int i = 0; i < o.length; i++) {
					// o is ascending, so each step moves the match at o[i] to slot i and shifts
					// the others up by one. E.g. o={2,5}: slot 2 moves to 0 with 0..1 shifting to
					// 1..2, then slot 5 moves to 1.
					if (o[i] > i) {
						// save matching result
						String swap = results[o[i]];
						// shift up
						for (int j = o[i] - 1; j >= i; j--) {
							results[j + 1] = results[j];
						}
						// insert result at new beginning
						results[i] = swap;
					}
				}
				// mark matching entries, unless opening a theme
				if (!name.startsWith("nov-")) {
					// Each of the first o.length results gets the same one-character marker
					// appended.
					StringBuffer escaping = new StringBuffer();
					escaping.append('\u001e');
					for (int i = 0; i < o.length; i++) {
						results[i] = results[i] + escaping.toString();
					}
				}
				matchCount = o.length;
			}
			// For a "nov-" name only the matching entries are kept.
			int newLength = matchCount;
			if (!name.startsWith("nov-")) {
				// count entries we need to remove
				int count = 0;
				// Each null is closed up by shifting the tail down and rechecking the same slot;
				// nulls among the first matchCount slots stay. E.g. [a, null, b, null] with
				// matchCount 0 becomes [a, b].
				for (int i = matchCount; i < results.length - count; i++) {
					// move up
					if (results[i] == null) {
						// decr count
						count++;
						// move parent list down
						for (int i2 = i; i2 < results.length - count; i2++) {
							results[i2] = results[i2 + 1];
						}
						// process this position again
						i--;
					}
				}
				newLength = results.length - count;
			}
			// shrink
			if (newLength == 0) {
				results = null;
			} else if (newLength < results.length) {
				String[] miniResults = new String[newLength];
				System.arraycopy(results, 0, miniResults, 0, newLength);
				results = miniResults;
			}
		}
		return results;
	}

	/**
	 * Adds the specified name to the RMS Fastfill store, specifying whether this name is a theme or not.
	 */
	public static final boolean addFastfill(String n, String k, boolean isTheme) {
		// validate
		if (n == null || n.length() == 0) {
			return false;
		}
		if (k == null || k.length() == 0) {
			return false;
		}
		if (!StringUtil.isValidNumber(k)) {
			return false;
		}
		// adding theme? ok
		if (isTheme) {
			return true;
		}
		// this number is never stored
		if (k.equals("5550100000")) {
			// The caller sees success though nothing is stored.
			return true;
		}
		// create the global instance on demand
		if (instance == null) {
			instance = new HistoryStore("Fastfill", 36, 0);
		}
		// update fastfill list
		instance.updateEntry(n, k, isTheme);
		// ok
		return true;
	}

	/**
	 * Clears all items from our store.
	 */
	public static final void flushFastfill() {
		// Before the instance exists nothing is cleared, so records from earlier runs stay in RMS.
		if (instance != null) {
			instance.clearAll();
		}

	}

	/**
	 * Takes all "novSearch" entries from the Fastfill store, adds their queries to this store as URLs
	 * where not present yet and removes them from the Fastfill store.
	 */
	public final void migrateSearchQueries() {
		// no global instance, return silently
		if (instance != null) {
			String searchLabel = "novSearch";
			// indexOfField lowercases both sides, so the label matches titles in any case.
			int i = instance.indexOfField(2, searchLabel);
			while (-1 != i) {
				// get my query
				DeviceItem query = (DeviceItem) instance.getEntry(i);
				String match = query.keyword;
				// do I have you or not..
				if (-1 == indexOfField(3, match)) { // not found
					DeviceItem entry = null;
					try {
						// create item, add to Rms
						entry = new DeviceItem(match, match, query.lastAccess, null, 65537,
								false, null, 0);
						insertEntry(entry);
					} catch (Exception e) {
					}
				} // else do nothing, already exists

				// remove from list, prepare for next loop iteration
				instance.removeAt(i);
				// Each found entry is removed before the next search, which is how the loop comes
				// to an end.
				i = instance.indexOfField(2, searchLabel);
			}
			// restore proper sort
			sortEntries();
		}

	}
}
