/*
 * Static helpers that encode and decode big-endian integers in byte arrays, copy and join arrays,
 * and fill a buffer from an InputStream. Each write method stores its value at a start index and
 * returns the index just past its last byte, so several writes can be chained into one buffer; the
 * read methods take an offset but do not report how far they moved.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/*
 * Static methods for manipulating byte arrays
 */
public final class ByteCodec {

	/**
	 * Builds the value most significant byte first; masking with 0xff keeps a negative byte from
	 * sign-extending over the bits already shifted in, so bytes 01 02 03 04 give 0x01020304.
	 */
	public static final int readInt(byte[] array, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (0xff & array[offset++]);
		}
		return value;
	}

	public static final long readLong(byte[] array, int offset) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8) | (0xff & array[offset++]);
		}
		return value;
	}

	public static final int writeShort(int val, byte[] buffer, int startIndex) {
		// Only the low 16 bits of val are kept, so 0x12345 writes 0x23 then 0x45.
		short v = (short) val;
		buffer[startIndex++] = (byte) ((v & 0xff00) >>> 8);
		buffer[startIndex++] = (byte) ((v & 0xff) >>> 0);
		return startIndex;
	}

	public static final int writeInt(int v, byte[] buffer, int startIndex) {
		buffer[startIndex++] = (byte) ((v & 0xff000000) >>> 24);
		buffer[startIndex++] = (byte) ((v & 0x00ff0000) >>> 16);
		buffer[startIndex++] = (byte) ((v & 0x0000ff00) >>> 8);
		buffer[startIndex++] = (byte) ((v & 0x000000ff) >>> 0);
		return startIndex;
	}

	public static final int writeLong(long v, byte[] buffer, int startIndex) {
		// The high 32 bits go out first through msb, then the low four bytes are taken straight
		// from v.
		int msb = (int) ((v & 0xffffffff00000000L) >>> 32);
		buffer[startIndex++] = (byte) ((msb & 0xff000000) >>> 24);
		buffer[startIndex++] = (byte) ((msb & 0x00ff0000) >>> 16);
		buffer[startIndex++] = (byte) ((msb & 0x0000ff00) >>> 8);
		buffer[startIndex++] = (byte) ((msb & 0x000000ff) >>> 0);
		buffer[startIndex++] = (byte) ((v & 0xff000000) >>> 24);
		buffer[startIndex++] = (byte) ((v & 0x00ff0000) >>> 16);
		buffer[startIndex++] = (byte) ((v & 0x0000ff00) >>> 8);
		buffer[startIndex++] = (byte) ((v & 0x000000ff) >>> 0);
		return startIndex;
	}

	public static final int writeAscii(String s, byte[] b, int offset) {
		for (int i = 0; i < s.length(); i++) {
			// Each char is cast to a byte and keeps only its low 8 bits.
			b[offset++] = (byte) s.charAt(i);
		}
		return offset;
	}

	public static final byte[] copyRange(byte[] buffer, int offset, int length) {
		byte[] newBuffer = new byte[length];
		System.arraycopy(buffer, offset, newBuffer, 0, length);
		return newBuffer;
	}

	/**
	 * Returns the number of bytes actually read, which is less than length if the stream ends
	 * early.
	 */
	public static final int readFully(InputStream input, byte[] buffer,
			int start, int length) throws IOException {

		int total = 0;
		while (length > 0) {
			// read at most 768 bytes at a time
			int n = input.read(buffer, start, length > 768 ? 768 : length);
			if (n < 1)
				return total;
			total += n;
			length -= n;
			start += n;
		}
		return total;
	}

	/**
	 * Null and empty inputs count as length 0, and if both are empty the result is null, not an
	 * empty array.
	 */
	public static final byte[] concat(final byte[] a, final byte[] b) {
		int za = (a == null) ? 0 : a.length;
		int zb = (b == null) ? 0 : b.length;
		if (za == 0 && zb == 0)
			return null;
		byte[] nb = new byte[za + zb];
		if (za > 0)
			System.arraycopy(a, 0, nb, 0, za);
		if (zb > 0)
			System.arraycopy(b, 0, nb, za, zb);
		return nb;
	}

	public static final byte[] copyOf(byte[] a) {
		if (a == null || a.length == 0)
			return null;
		byte[] na = new byte[a.length];
		System.arraycopy(a, 0, na, 0, a.length);
		return na;
	}

	public static final byte[] doubleSize(byte[] input) {
		byte[] newArray = new byte[input.length * 2];
		System.arraycopy(input, 0, newArray, 0, input.length);
		return newArray;
	}
}
