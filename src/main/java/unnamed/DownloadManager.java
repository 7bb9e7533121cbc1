package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A simple download manager.
 * <p>Most of the provided interfaces are unsynchronized,
 * the burden of synchronization is left on the caller.</p>
 *
 */
public final class DownloadManager implements Listener {
	
	/**
	 * Connection manager that runs the download requests
	 */
	private final ConnectionManager connectionManager = ConnectionManager.getOrCreate("DLMGR");

	/**
	 * Singleton instance
	 */
	private static DownloadManager instance = null;

	/**
	 * Midlet for invoking browser application
	 */
	private static MIDlet midlet = null;

	/**
	 * Current record data for every download in the list
	 */
	private IntKeyTable records;

	/**
	 * Backing store for downloads
	 */
	private HistoryStore store;

	/**
	 * File system properties of interest
	 */
	private static final String[] saveDirKeys = {
		"fileconn.dir.received",
		"fileconn.dir.memorycard",
		"fileconn.dir.graphics",
		"fileconn.dir.videos",
		"fileconn.dir.photos",
		"fileconn.dir.music",
		"fileconn.dir.tones",
		"fileconn.dir.themes"
	};

	/**
	 * BrowserScreen that will get notified on events
	 */
	public BrowserScreen listener = null;

	/**
	 * Stores a reference to the midlet instance,
	 * needed for launching the browser
	 *
	 * @param midlet
	 */
	public static final void setMidlet(MIDlet midlet)
	{
		DownloadManager.midlet = midlet;
	}

	/**
	 * Gets the single instance.
	 *
	 * @return DownloadManager
	 */
	public static final synchronized DownloadManager
		getInstance()
	{
		// The record store named "downloads" is deleted before the first instance is built. Any
		// failure there, including the store not existing, is swallowed so construction still
		// proceeds.
		if (instance == null)
		{
			// Instantiate the object
			try
			{
				// Delete the old downloads store
				RecordStore.deleteRecordStore
					("downloads");
			}
			catch (Throwable e) {}
			instance = new DownloadManager();	
		}
		return instance;
	}

	/**
	 * Construct download manager.
	 */
	private DownloadManager()
	{
		// At most three downloads run at once through this manager's own connection manager.
		connectionManager.setMaxConnections(3);
		this.store = new HistoryStore
			("downloads1",
				30, 0);
		this.records = new IntKeyTable
			(30);
		// Passing true marks every download that was still waiting or reading when the previous
		// run ended as failed (7), since no task survives a restart.
		loadRecords(true);
	}
	
	/**
	 * Reads records from the history store
	 * and enqueues requests.
	 *
	 * @param initializing  True - during manager construction
	 *                      False - during runtime
	 */
	private void loadRecords(boolean initializing)
	{
		int count;
		// Clear all entries and repopulate them
		this.records.clear();
		// The table is rebuilt from the store, and every request slot is left null. After any
		// reload, no record holds its HttpTask.
		count = this.store.size();
		for (int i = 0; i < count; i++)
		{
			// Restore download record
			Object record = this.store.getEntry(i);
			int recordId = this.store.getEntryId(record);
			// Slot 0 holds the store entry, slot 1 the HttpTask or null. getRecordField and
			// putRecord rely on this layout.
			this.records.putValue(recordId, new Object[] {record, null});
			if (initializing == true)
			{
				// Recover unended downloads
				if (isActiveState(recordId) == true)
				{
					// Set downloads to failed state
					setState(recordId, (byte) 7);
				}
			}
		}
	}

	/**
	 * Gets a string field from the specified record.
	 *
	 * @param recordId
	 * @param fieldIndex
	 * @return String       Null if the record does not exist
	 */
	private String getRecordString(int recordId, int fieldIndex)
	{
		Object o = getRecordObject(recordId);
		String result = null;

		if (o != null)
		{
			result = this.store.getStringField(o, fieldIndex);
		}
		
		return result;
	}

	/**
	 * Gets an integer field from the specified record.
	 *
	 * @param recordId
	 * @param fieldIndex
	 * @return int          Less than zero if the record does not exist
	 */
	private int getRecordInt(int recordId, int fieldIndex)
	{
		Object o = getRecordObject(recordId);
		int value = -1;

		if (o != null)
		{
			value = this.store.getIntField(o, fieldIndex);
		}
		return value;
	}

	/**
	 * Gets file size of the specified download record.
	 *
	 * @param recordId  The download record ID
	 * @return int      The file size
	 */
	public final int getFileSize(int recordId)
		throws IOException
	{
		String filename;
		FileConnection c = null;
		long size = 0;
		try
		{
			if ((filename = getFileName(recordId)) == null)
			{
				return 0;
			}
			String destination = getDirectory(recordId);
			// The directory field holds a system property key such as "fileconn.dir.photos", not a
			// path. The URL is that property's value followed by the file name.
			filename = new StringBuffer()
				.append(System.getProperty(destination))
				.append(filename).toString();
			c = (FileConnection) Connector.open
				(filename, Connector.READ);
			if (c.exists() == true)
			{
				size = c.fileSize();
			}
			c.close();
		}
		catch (Exception e)
		{
			// Any failure reports size 0, the same as a missing file. The close here can itself
			// throw IOException out of the method.
			if (c != null)
			{
				c.close();
			}
			size = 0;
		}
		return (int) size;
	}

	/**
	 * Sets an integer field from the specified record.
	 *
	 * @param recordId  The download record ID
	 * @param index     The field index to set the value for
	 * @param value     The value to set
	 */
	private void setRecordInt(int recordId, int index, int value)
	{
		Object o = getRecordObject(recordId);
		
		this.store.setIntField(o, index, value);
	}

	/**
	 * Sets a string field to the specified record.
	 *
	 * @param recordId
	 * @param index     The field index to set the value for
	 * @param value     The value to set
	 */
	private void setRecordString(int recordId, int index, String value)
	{
		Object o = getRecordObject(recordId);

		this.store.setStringField(o, index, value);
	}

	/**
	 * Sets the filesystem path where the download is placed.
	 *
	 * @param recordId
	 * @param destination  The key of the destination
	 *                     directory to save to
	 *                     (see <tt>saveDirKeys</tt>)
	 */
	public final void setDirectory(int recordId, String destination)
		throws Exception
	{
		// This throws when no save directory property exists. What is stored is the resolved
		// property key.
		String savePath = resolveSaveDirectory(destination);
		// Field 2: directory
		setRecordString(recordId, 2, savePath);
	}

	/**
	 * Sets filename of the downloaded file.
	 *
	 * @param recordId
	 * @param filename     Name of the downloaded file.
	 */
	public final void setFileName(int recordId, String filename)
	{
		// Field 23: file name
		setRecordString(recordId, 23, filename);
	}

	/**
	 * Returns the history store's <tt>lastUpdated</tt> value.
	 *
	 * @return long        The value kept by the history store
	 */
	public final long getLastUpdated()
	{
		return this.store.lastUpdated;
	}

	/**
	 * Returns the filesystem directory for storing the file.
	 *
	 * @param recordId
	 * @return String      Directory of the downloaded file.
	 */
	public final String getDirectory(int recordId)
	{
		return getRecordString(recordId, 2);
	}

	/**
	 * Returns the URL of the downloaded file.
	 *
	 * @param recordId
	 * @return String      URL of downloaded file.
	 */
	public final String getUrl(int recordId)
	{
		// Field 3: URL
		return getRecordString(recordId, 3);
	}

	/**
	 * Returns the filename of the downloaded file.
	 *
	 * @param recordId
	 * @return String      Filename of downloaded file.
	 */
	public final String getFileName(int recordId)
	{
		return getRecordString(recordId, 23);
	}

	/**
	 * Returns the associated download registry number.
	 *
	 * @param task
	 * @return int         The registry number of the download.
	 */
	public final int getRequestId(HttpTask task)
	{
		return task.downloadRecordId;
	}

	/**
	 * Sets new state of the download.
	 *
	 * @param recordId
	 * @param newState
	 */
	private void setState(int recordId, byte newState)
	{
		// Field 20: state
		setRecordInt(recordId, 20, newState);
		// The state is persisted before the listener hears of it. The listener runs on the
		// caller's thread, often inside this object's lock.
		if (this.listener != null)
			this.listener.handleNetworkEvent(recordId, newState);
	}

	/**
	 * Notifies listeners about progress.
	 *
	 * @param recordId
	 * @param readSize        Size of bytes read
	 */
	private void notifyProgress(int recordId, int readSize)
	{
	
		if (this.listener != null)
			this.listener.addBytesForEvent(recordId, readSize);
			
	}

	/**
	 * Returns the state of the download.
	 *
	 * @param recordId
	 * @return byte           The state
	 */
	public final byte getState(int recordId)
	{
		// For a missing record, getRecordInt returns -1, which casts to byte -1. That matches no
		// state, so isActiveState gives false.
		return (byte) getRecordInt(recordId, 20);
	}

	/**
	 * Sets a new priority of the download.
	 *
	 * @param recordId
	 * @param newPriority
	 */
	public final void setPriority(int recordId, int newPriority)
	{
		// Field 21: priority
		setRecordInt(recordId, 21, newPriority);
	}

	/**
	 * Gets the current priority of the download.
	 *
	 * @param recordId
	 * @return int             The priority of the download
	 */
	public final int getPriority(int recordId)
	{
		return getRecordInt(recordId, 21);
	}

	/**
	 * Sets the number of bytes transferred.
	 *
	 * @param recordId
	 * @param byteSize         The number of bytes downloaded
	 */
	public final synchronized void setBytesDone(int recordId, int byteSize)
	{
		// Field 22: bytes downloaded
		setRecordInt(recordId, 22, byteSize);
	}

	/**
	 * Gets the number of bytes transferred.
	 *
	 * @param recordId
	 * @return int             The number of bytes downloaded
	 */
	public final int getBytesDone(int recordId)
	{
		return getRecordInt(recordId, 22);
	}

	/**
	 * The size of the document list.
	 *
	 * @return int         The number of download records
	 */
	public final int getCount()
	{
		return this.records.size();
	}

	/**
	 * Sets the title of the downloaded file.
	 *
	 * @param recordId
	 * @param title
	 */
	public final void setTitle(int recordId, String title)
	{
		// Field 25: title
		setRecordString(recordId, 25, title);
	}

	/**
	 * Gets the title of the downloaded file.
	 *
	 * @param recordId
	 * @return String      The title of the downloaded file.
	 */
	public final String getTitle(int recordId)
	{
		return getRecordString(recordId, 25);
	}

	/**
	 * Sets the description of the downloaded file.
	 *
	 * @param recordId
	 * @param description
	 */
	public final void setDescription(int recordId, String description)
	{
		// Field 26: description
		setRecordString(recordId, 26,
			description);
	}

	/**
	 * Gets the description of the downloaded file.
	 *
	 * @param recordId
	 * @return String      The description of the downloaded file.
	 */
	public final String getDescription(int recordId)
	{
		return getRecordString(recordId, 26);
	}

	/**
	 * Sets whether the specified download has resumable content.
	 *
	 * @param recordId
	 * @param on           True - resumable <br>
	 *                     False - non-resumable
	 */
	public final void setResumable(int recordId, boolean on)
	{
		// Field 27: resumable flag
		if (on) setRecordInt
			(recordId, 27, 1);
		else setRecordInt
			(recordId, 27, 0);
	}

	/**
	 * Returns the flag showing if the specified download
	 * has resumable content.
	 *
	 * @param recordId
	 * @return boolean     True - resumable <br>
	 *                     False - non-resumable
	 */
	public final boolean isResumable(int recordId)
	{
		boolean t = false;
		// Only exactly 1 counts as resumable. A missing record (-1) reads as false.
		int x = getRecordInt(recordId, 27);
		if (x == 1)
		{
			t = true;
		}
		return t;
	}

	/**
	 * Gets a field from the record corresponding to the given ID.
	 *
	 * @param recordId
	 * @param fieldIndex
	 * @return Object
	 */
	private synchronized Object getRecordField(int recordId, int fieldIndex)
	{
		Object[] o = (Object[]) this.records.getInt(recordId);
		Object value = null;

		if (o != null && fieldIndex >= 0 && fieldIndex < o.length)
		{
			value = o[fieldIndex];
		}

		return value;
	}

	/**
	 * Gets the stored record object associated with the given ID.
	 *
	 * @param recordId
	 * @return Object
	 */
	private Object getRecordObject(int recordId)
	{
		return getRecordField(recordId, 0);
	}

	/**
	 * Gets the request associated with the given ID.
	 *
	 * @param recordId
	 * @return HttpTask
	 */
	private HttpTask getRequest(int recordId)
	{
		return (HttpTask) getRecordField(recordId, 1);
	}

	/**
	 * Creates a record.
	 *
	 * @param recordId
	 * @param recordObject
	 * @param request
	 */
	private void putRecord(int recordId, Object recordObject, HttpTask request)
	{
		this.records.putValue(recordId, new Object[] {recordObject, request});
		// More table entries than store entries means the store no longer holds one of them. The
		// reload then rebuilds every slot with a null request, including the one just stored.
		if (this.records.size() > this.store.size())
		{
			// More records than store entries, reload records
			loadRecords(false);
		}
	}

	/**
	 * Creates a download record.
	 *
	 * @param url
	 * @return int      The download record ID
	 */
	private int createRecord(String url)
	{
		Object o = this.store.createEntry(url,
						(byte) 20);
		int recordId = this.store.getEntryId(o);
		putRecord(recordId, o, null);
		return recordId;
	}

	/**
	 * Creates a record using an existing request.
	 *
	 * @param url
	 * @param request
	 * @return int        The download record ID
	 */
	private int createRecordWithRequest(String url, HttpTask request)
	{
		Object o = this.store.createEntry(url,
						(byte) 1);
		int recordId = this.store.getEntryId(o);
		putRecord(recordId, o, request);
		return recordId;
	}

	/**
	 * Starts the downloading of a download record
	 * using the platform browser.
	 *
	 * @param url
	 * @return int       The download record ID
	 */
	public final synchronized int startBrowserDownload(String url)
	{
		// The record is created before the browser is asked. A failed platformRequest, including a
		// null midlet, is swallowed, and the record still ends in state 21.
		int recordId = createRecord(url);
		try
		{
			url = ParsedUrl.percentEncode(url);
			url = ParsedUrl.unescapeAmpersands(url);
			DownloadManager.midlet.platformRequest(url);
		}
		catch (Exception e)
		{
		}
		// The name comes from the percent-encoded URL; extractFileName decodes the percent bytes
		// again.
		setFileName(recordId, extractFileName(url));
		// Downloading in the browser
		setState(recordId, (byte) 21);
		return recordId;
	}

	/**
	 * Starts the downloading of a download record.
	 * The record is enqueued in the connection manager.
	 * <p><b>Caveat:</b> The record can be already downloading.
	 * This is handled in the connection manager level.</p>
	 *
	 * @param url
	 * @param task
	 * @return int         The download record ID
	 */
	public final synchronized int startDownload(String url, HttpTask task)
	{
		// The task must carry its record ID before it is enqueued, because onEvent and saveToFile
		// find the record only through downloadRecordId.
		int recordId = createRecordWithRequest(url, task);
		task.downloadRecordId = recordId;
		if (this.connectionManager.enqueue(task) == false)
		{
			// Cannot add to task queue, downloading busy
			// Set to failed
			setState(recordId, (byte) 7);
			// A task that was never queued is detached from the record, so cancelDownload will not
			// try to cancel it.
			putRecord(recordId, getRecordObject(recordId), null);
		}
		else
		{
			// Set to waiting state
			setState(recordId, (byte) 2);
		}
		setFileName(recordId, extractFileName(url));
		return recordId;
	}
	
	/**
	 * Continues the downloading of a downloaded record.
	 * The record is enqueued in the connection manager.
	 * <p><b>Caveat:</b> The record can be already downloading.
	 * This is handled in the connection manager level.</p>
	 *
	 * @param recordId
	 * @param task
	 * @return int         The download record ID
	 */
	public final synchronized int attachRequest
		(int recordId, HttpTask task)
	{
		task.downloadRecordId = recordId;
		if (this.connectionManager.enqueue(task) == false)
		{
			// Cannot add to task queue, downloading busy
			// Set to failed
			setState(recordId, (byte) 7);
			putRecord(recordId, getRecordObject(recordId), null);
		}
		else
		{
			setState(recordId, (byte) 2);
		}
		return recordId;
	}

	/**
	 * Cancels the download of a specified download record.
	 * The remote connection is closed.
	 *
	 * @param recordId     The download record ID
	 */
	public final synchronized void cancelDownload(int recordId)
	{
		// Setting state 8 is what stops saveToFile. Its read loop checks the state before each
		// chunk. Records that already finished keep their state.
		HttpTask task = getRequest(recordId);
		if (task != null)
		{
			task.cancel();
		}
		if (isActiveState(recordId) == true)
		{
			// Set to cancelled state
			setState(recordId, (byte) 8);
		}
	}
	
	/**
	 * Cancels downloads of all records.
	 */
	public final void cancelAll()
	{
		// This works on a snapshot of the keys. Each cancelDownload takes the lock separately, so
		// the whole sweep is not atomic.
		int[] recordIds = this.records.keyArray();
		for (int i = 0; i < recordIds.length; i++)
		{
			cancelDownload(recordIds[i]);
		}
	}
	
	/**
	 * Pauses the downloading of the current record.
	 * <p><b>Caveat:</b> Does nothing if the given record
	 * has already finished.</p>
	 *
	 * @param recordId  The download record ID
	 */
	public final synchronized void pauseDownload(int recordId)
	{
		// Pausing leaves the partial file and the byte count in place. saveToFile's cleanup skips
		// state 5, so a later attachRequest can continue at the saved offset.
		if (isActiveState(recordId) == true)
		{
			// Set to stopped state
			setState(recordId, (byte) 5);
		}
	}
	
	/**
	 * Remove the specified record from the download manager.
	 *
	 * @param recordId  The download record ID
	 */
	public final synchronized void removeRecord(int recordId)
	{
		// The store entry must be looked up while the ID is still in the table, so the table
		// removal comes second.
		this.store.removeEntry(getRecordObject(recordId));
		this.records.removeInt(recordId);
	}

	/**
	 * Remove all the records that have finished downloading.
	 */
	public final void removeInactive()
	{
		// The key snapshot lets removeRecord change the table during the loop.
		int[] recordIds = this.records.keyArray();
		for (int i = 0; i < recordIds.length; i++)
		{
			int recordId = recordIds[i];
			if (isActiveState(recordId) == true)
			{
				// No action
				continue;
			}
			removeRecord(recordId);
		}
	}

	/**
	 * Pauses all downloads in the download manager.
	 */
	public final static void pauseAllDownloads()
	{
		// Static entry point: with no instance there is nothing to pause. It locks the instance so
		// it excludes the synchronized methods.
		if (instance != null)
		{
			synchronized (instance)
			{
				instance.pauseAllRecords();
			}
		}
	}

	/**
	 * Returns an array of record IDs in the download manager.
	 *
	 * @return int[]    Array of download record IDs
	 */
	public final synchronized int[] getRecordIds()
	{
		int[] recordIds;
		// Record IDs are taken from the store by position, using the table's size as the count.
		// The table and the store must hold the same entries.
		int count = this.records.size();
		recordIds = new int[count];
		for (int i = 0; i < count; i++)
		{
			// Restore download record
			Object o = this.store.getEntry(i);
			recordIds[i] = this.store.getEntryId(o);
		}
		return recordIds;
	}

	/**
	 * Saves the downloaded content to the destination file:
	 * <ul>
	 * <li>If not yet existent, creates the
	 * file with the extracted file name.</li>
	 * <li>Opens an output stream at the offset
	 * equal to the number of bytes downloaded.</li>
	 * <li>Until the download stream is empty,
	 * read and append to the file, updating
	 * the number of bytes downloaded in the
	 * history store.</li>
	 * </ul>
	 *
	 * @param request  The download request
	 *
	 */
	private void saveToFile(HttpTask request)
	{
		Object record = null;
		FileConnection destination = null;
		int bytesDone = 0;
		int numRead = 0;
		int id = request.downloadRecordId;
		InputStream is = null;
		OutputStream os = null;
		String filename = null;
		String savePath = null;
		try
		{
			// This runs on the thread delivering onEvent and mostly outside this object's lock.
			// Only the state switch below is synchronized.
			record = getRecordField(id, 0);
			if (record == null)
			{
				throw new Exception("Record object is null");
			}

			filename = this.store.getStringField
				(record, 23);
			if (filename == null)
			{
				throw new Exception("Missing filename when saving download");
			}

			String destDir = this.store.getStringField
				(record, 2);
			savePath = new StringBuffer()
				.append(System.getProperty(destDir))
				.append(filename).toString();
			// Open the destination file
			destination = (FileConnection) Connector.open
				(savePath, Connector.READ_WRITE);
			if (destination.exists() == true)
			{
				try
				{
					// A 200 response carries the whole body again, so the partial file and the
					// byte count are discarded. A 206 keeps both and appends. If reading the code
					// fails, the existing file is kept.
					if (request.getResponseCode() == 200)
					{
						// Full content is sent again: reset the
						// number of bytes downloaded without syncing
						// and delete the old file
						this.store.setIntFieldAndSave
							(record, 22, 0, false);
						destination.delete();
					}
				}
				catch (IOException e)
				{
					// Ignore exception
				}
			}

			if (destination.exists() == false)
			{
				// Create empty new file
				destination.create();
			}
			
			if (destination.canWrite() == false)
			{
				// Cannot write to the file: set to failed state
				throw new Exception("Destination file is not writable");
			}
			
			// This switches to reading only while the record is still active. A cancel or pause
			// that arrived first keeps its state, and the read loop then never runs.
			synchronized(this)
			{
				if (isActiveRecord(record) == true)
				{
					// Set to reading state
					this.store.setIntFieldAndSave
						(record, 20,
							4, false);
					if (this.listener != null)
					{
						this.listener.handleNetworkEvent(id, 4);
					}
				}
			}
			
			// Get the number of bytes downloaded
			bytesDone = this.store.getIntField
				(record, 22);
			// Append to the file after the downloaded bytes
			os = destination.openOutputStream(bytesDone);
			// Get contents from download stream
			is = request.openDataInputStream();
			byte[] buffer = new byte[16384];
			
			// Turn off the request timeout while reading
			request.cancelTimeout();
			// Pause (5), cancel (8) or delete (9) take effect at the next chunk boundary, because
			// the state is read before each write.
			while ((numRead = is.read(buffer)) != -1
					 && this.store.getIntField
					 	(record, 20) == 4)	{
				// Update the transfer byte size
				notifyProgress(id, numRead);
				// A chunk equal to the free space also fails. For example, 16384 bytes read with
				// 16384 available sets state 7.
				if (numRead >= destination.availableSize())
				{
					// Out of space to write to file, set to failed state
					this.store.setIntFieldAndSave
						(record, 20,
							7, true);
					break;
				}
				// Store in file
				os.write(buffer, 0, numRead);
				// Update the number of bytes downloaded
				bytesDone += numRead;
				// Save to history without syncing
				this.store.setIntFieldAndSave
					(record, 22,
						bytesDone, false);
			}

			// Completion is recorded only if the state is still reading. A loop that ended through
			// cancel, delete or lack of space skips it.
			if (getState(id) == 4)
			{
				// Update the number of bytes downloaded
				this.store.setIntFieldAndSave
					(record, 22,
						bytesDone, true);
				// Set to completed state
				this.store.setIntFieldAndSave
					(record, 20,
						6, true);
				if (this.listener != null)
				{
					this.listener.handleNetworkEvent(id, 6);
				}
			}
		}
		catch (Exception e)
		{
			// Set to failed state unless cancelled
			int state = getState(id);
			if (state != 8)
			{
				setState(id, (byte) 7);
			}
		}
		finally
		{
			// In states 8, 7 and 9 the progress is thrown away: the byte count becomes 0 and the
			// partial file is deleted, so a resume starts from zero. A paused record keeps both.
			int state = getState(id);
			// Cancelled, failed or deleted
			if (state == 8 || state == 7
				|| state == 9)
			{
				// Do not store the number of bytes downloaded
				setBytesDone(id, 0);
				
				// Delete the file and close connection
				if (destination != null && destination.exists() == true)
				{
					try
					{
						// Make resume unavailable
						destination.delete();
						// The record is removed only if the file existed and its deletion did not
						// throw.
						if (state == 9)
						{
							// Clear all traces of the record
							removeRecord(id);
						}
					}
					catch (Exception e)
					{
					}
				}
			}
			// Each close swallows its own error, so the remaining ones still run.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{
				}
			}
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (Exception e)
				{
				}
			}
			if (destination != null)
			{
				try
				{
					destination.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Tells if the given downloaded record exists
	 * in the filesystem or not.
	 *
	 * @param recordId
	 * @return boolean        False if it does not exist
	 *                        True otherwise
	 */
	public final boolean fileExists(int recordId)
	{
		FileConnection destination = null;
		boolean result = false;
		try
		{
			// A null directory key makes System.getProperty throw NullPointerException, which is
			// caught here and reported as "does not exist".
			String savePath = new StringBuffer()
				.append(System.getProperty(getDirectory(recordId)))
				.append(getFileName(recordId)).toString();
			destination = (FileConnection) Connector.open
				(savePath);
			if (destination.exists() == true)
			{
				result = true;
			}
		}
		catch (NullPointerException e)
		{
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				if (destination != null)
				{
					destination.close();
				}
			}
			catch (Exception e)
			{
			}
		}
		return result;
	}

	/**
	 * Deletes a downloaded record from the filesystem.
	 *
	 * @param recordId
	 * @return boolean        False if it could not be deleted
	 *                        True otherwise
	 */
	public final boolean deleteFile(int recordId)
	{
		int state = getState(recordId);
		
		// Still reading: saveToFile deletes the file
		// and the record when it sees the deleted state
		if (state == 4)
		{
			// Set to deleted state
			setState(recordId, (byte) 9);
			return true;
		}
		
		// Apart from the reading case, the record is always removed in the finally block, even
		// when the file was missing or could not be deleted. The result reports only the file.
		boolean result = true;
		FileConnection destination = null;
		String filename = new StringBuffer()
			.append(System.getProperty(getDirectory(recordId)))
			.append(getFileName(recordId)).toString();
		try
		{
			destination = (FileConnection) Connector.open
				(filename);
			if (destination.exists() == true)
			{
				// Delete the file
				destination.delete();
			}
			else
			{
				result = false;
			}
		}
		catch (IOException e)
		{
			result = false;
		}
		finally
		{
			try
			{
				if (destination != null)
				{
					destination.close();
				}
			}
			catch (Exception e)
			{
			}
			// Clear all traces of the record
			removeRecord(recordId);
		}
		return result;
	}

	/**
	 * Extract file name in URL.
	 *
	 * @param url
	 * @return String       File name in URL
	 */
	private static String extractFileName(String url)
	{
		String filename = null;
		try
		{
			// Forward slash or backslash, whichever is latest
			int begin = Math.max(url.lastIndexOf('/'),
				url.lastIndexOf('\\')) + 1;
			// Query string
			int end = url.lastIndexOf('?');
			if (end == -1)
			{
				end = url.length();
			}
			if (end < begin)
			{
				end = url.length();
			}
			if (end == begin)
			{
				// An empty name becomes a single space rather than an empty string.
				filename = " ";
			}
			else {
				// percent-encoded bytes
				filename = new String(ParsedUrl.decodePercentBytes
					(url.substring(begin, end)), "UTF-8");
				// Keep only the last path segment of the decoded name
				int sep = Math.max(filename.lastIndexOf('/'),
					filename.lastIndexOf('\\'));
				if (sep >= 0)
				{
					// A decoded "%2F" could still carry a separator, e.g. "a%2Fb.txt" decodes to
					// "a/b.txt" and becomes "b.txt".
					filename = filename.substring(sep + 1);
				}
				if (filename.length() == 0 || filename.equals(".")
					|| filename.equals(".."))
				{
					filename = " ";
				}
			}
		}
		catch (Exception e)
		{
			filename = null;
		}
		return filename;
	}

	/**
	 * Resolves a specified save directory to
	 * a filesystem directory property, falling back
	 * to the first available one in <tt>saveDirKeys</tt>.
	 *
	 * @param  dir       File system directory reference
	 * @return String    Resolved directory
	 */
	private static String resolveSaveDirectory(String dir)
		throws Exception
	{
		String resolved = null;
		// Example: "photos" gives "fileconn.dir.photos" if that property is defined. Otherwise the
		// first defined key in saveDirKeys is used. The result is always a key, never a path.
		resolved = new StringBuffer().append
			("fileconn.dir.").append(dir).toString();
		if (System.getProperty(resolved) != null)
		{
			return resolved;
		}
		for (int i = 0; i < saveDirKeys.length; i++)
		{
			resolved = saveDirKeys[i];
			if (System.getProperty(resolved) != null)
			{
				return resolved;
			}
		}
		// No downloadable space
		throw new Exception("No saveable location.");
	}

	/**
	 * Listener implementation.
	 *
	 * @param state             The request event
	 * @param request           The request the event is for
	 */
	public void onEvent(int state, HttpTask request)
	{
		int id = request.downloadRecordId;
		// The current state is read before saveToFile runs. Because newState stays equal to it on
		// that path, the state saveToFile sets is not overwritten below.
		int currentState = getState(id);
		int newState = currentState;
		switch (state)
		{
		case 1:
			newState = 3;
			break;
		case 4:
			int code = request.getResponseCode();
			if (code == 200 || code == 206)
			{
				// Success, read and create file
				saveToFile(request);
				// saveToFile updates the state itself
				break;
			}
			newState = 7;
			break;
		case 6:
		case 7:
			newState = 7;
			break;
		default:
			// Nothing to do
			break;
		}
		if (currentState != newState)
		{
			// Only the state change is locked. saveToFile runs unlocked so cancel and pause can
			// get in during a long read.
			synchronized (this)
			{
				setState(id, (byte) newState);
			}
		}
	}
	
	/**
	 * Tells if any downloads are actively proceeding.
	 *
	 * @return boolean True if there are active downloads
	 *                 False otherwise
	 */
	 public final static boolean hasActiveDownloads()
	 {
		boolean active = false;
		if (instance != null)
		{
			// Static entry point; it locks the instance to match the synchronized methods.
			synchronized (instance)
			{
				active = instance.hasActiveRecords();
			}
		}
		return active;
	 }
	 
	/**
	 * Tells if any downloads are actively proceeding.
	 *
	 * @return boolean True if there are active downloads
	 *                 False otherwise
	 */
	 private boolean hasActiveRecords()
	 {
		int count = this.records.size();
		for (int i = 0; i < count; i++)
		{
			// Restore download record
			Object record = this.store.getEntry(i);
			if (isActiveState(this.store.getEntryId(record)) == true)
			{
				return true;
			}
		}
		return false;
	 }

	/**
	 * Pauses all download records.
	 */
	private void pauseAllRecords()
	{
		int count = this.records.size();
		for (int i = 0; i < count; i++)
		{
			// Restore download record
			Object record = this.store.getEntry(i);
			int recordId = this.store.getEntryId(record);
			// pauseDownload is synchronized. The caller already holds this lock, and Java monitors
			// are reentrant.
			pauseDownload(recordId);
		}
	}

	/**
	 * Returns flag indicating if the given ID
	 * represents an active state.
	 *
	 * @param  recordId       Download record ID
	 * @return boolean   true  - active
	 *                   false - inactive
	 */
	private boolean isActiveState(int recordId)
	{
		byte state = getState(recordId);
		// Active states are 2 (waiting), 4 (reading) and 3, which onEvent sets on request event 1.
		// isActiveRecord must keep the same set.
		if (state == 3
			|| state == 4
			|| state == 2)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns flag indicating if the given record
	 * represents an active state.
	 *
	 * @param  record    Stored record object
	 * @return boolean   true  - active
	 *                   false - inactive
	 */
	private boolean isActiveRecord(Object record)
	{
		// This reads the state straight from a store entry the caller already holds, avoiding a
		// table lookup.
		int state = this.store.getIntField
			(record, 20);
		if (state == 3
			|| state == 4
			|| state == 2)
		{
			return true;
		}
		return false;
	}
}
