package unnamed;

/**
 * Each record is a key byte, a two-byte big-endian length and then the payload. The buffer starts
 * at 1024 bytes and grows through ByteCodec.doubleSize.
 */
public final class RecordWriter
{
	/** The internal data buffer. */
	private byte[] buffer = new byte[1024];
	
	/** The number of bytes written to the buffer. */
	private int size = 0;
		
	
	/**
	 * Writes a record holding one byte.
	 */
	public final void writeByte(byte key, byte item)
	{
		// One grow step is enough because these fixed records are at most 11 bytes.
		if (buffer.length < (size + 1 + 2 + 1))
			buffer = ByteCodec.doubleSize(buffer);
		
		buffer[size++] = key;
		buffer[size++] = 0;
		buffer[size++] = 1;
		buffer[size++] = item;
	}
	
	/**
	 * Writes a record holding a non-empty byte array.
	 */
	public final void writeBytes(byte key, byte[] item)
	{
		// Empty arrays are rejected with IllegalArgumentException.
		if (item.length != 0)
		{
			// The header needs one byte for the key, and then two bytes
			// to contain the length.
			int l = item.length;
			
			// Resize the buffer if necessary so we have room for the record.
			while (buffer.length < (size + l + 1 + 2))
				buffer = ByteCodec.doubleSize(buffer);
			
			// Copy the key and the length of the data to the buffer.
			buffer[size++] = key;
			// The length is stored big-endian in two bytes, so 300 is written as 0x01 0x2C.
			// Lengths up to 65535 fit.
			buffer[size++] = (byte) ((l & 0x0000FF00) >> 8);
			buffer[size++] = (byte) ((l & 0x000000FF));
			
			// Copy the data.
			System.arraycopy(item, 0, buffer, size, l);
			size += l;
		}
		else
			throw new IllegalArgumentException();
	}

	/**
	 * Writes a record holding the bytes of a string.
	 */
	public final void writeString(byte key, String item)
	{
		// getBytes uses the platform default encoding. An empty string throws through writeBytes.
		writeBytes(key, item.getBytes());
	}
	
	/**
	 * Writes a record holding an int, big-endian.
	 */
	public final void writeInt(byte key, int item)
	{
		if (buffer.length < (size + 1 + 2 + 4))
			buffer = ByteCodec.doubleSize(buffer);
		
		buffer[size++] = key;
		buffer[size++] = 0;
		buffer[size++] = 4;
		// For example, 0x12345678 is written as 12 34 56 78 after the 0, 4 length header.
		buffer[size++] = (byte) ((item & 0xFF000000) >> 24);
		buffer[size++] = (byte) ((item & 0x00FF0000) >> 16);
		buffer[size++] = (byte) ((item & 0x0000FF00) >> 8);
		buffer[size++] = (byte) ((item & 0x000000FF));
	}
	
	/**
	 * Writes a record holding a long, big-endian.
	 */
	public final void writeLong(byte key, long item)
	{
		if (buffer.length < (size + 1 + 2 + 8))
			buffer = ByteCodec.doubleSize(buffer);
		
		buffer[size++] = key;
		buffer[size++] = 0;
		buffer[size++] = 8;
		// The length header is 0, 8, followed by the eight value bytes, most significant first.
		buffer[size++] = (byte) ((item & 0xFF00000000000000L) >> 56);
		buffer[size++] = (byte) ((item & 0x00FF000000000000L) >> 48);
		buffer[size++] = (byte) ((item & 0x0000FF0000000000L) >> 40);
		buffer[size++] = (byte) ((item & 0x000000FF00000000L) >> 32);
		buffer[size++] = (byte) ((item & 0x00000000FF000000L) >> 24);
		buffer[size++] = (byte) ((item & 0x0000000000FF0000L) >> 16);
		buffer[size++] = (byte) ((item & 0x000000000000FF00L) >> 8);
		buffer[size++] = (byte) ((item & 0x00000000000000FFL));
	}
	
	/**
	 * Writes a record holding a short, big-endian.
	 */
	public final void writeShort(byte key, short item)
	{
		if (buffer.length < (size + 1 + 2 + 2))
			buffer = ByteCodec.doubleSize(buffer);
		
		buffer[size++] = key;
		buffer[size++] = 0;
		buffer[size++] = 2;
		buffer[size++] = (byte) ((item & 0x0000FF00) >> 8);
		buffer[size++] = (byte) ((item & 0x000000FF));
	}

	/**
	 * Returns a copy of the bytes written so far.
	 */
	public final byte[] toByteArray()
	{
		byte[] record;
		
		// Copy only the used region of the buffer.
		record = new byte[size];
		// The returned array is separate from the buffer, so later writes do not change it.
		System.arraycopy(buffer, 0, record, 0, size);
		return record;
	}
}
