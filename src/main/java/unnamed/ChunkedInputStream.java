/*
 * Decodes an HTTP-style chunked body from another InputStream and returns only the chunk data, one
 * byte at a time. chunkSize drives the states: 0 means the next chunk header must be parsed, a
 * positive value counts the data bytes left in the current chunk, and -1 marks the final zero-size
 * chunk. Data bytes pass through the buffer, while headers and CRLFs are read directly from the
 * source; this works because the buffer is never filled past the end of the current chunk.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * Used to un-chunk a response
 */
public final class ChunkedInputStream extends InputStream implements UiConstants {

	private InputStream source;
	private byte[] buffer;
	private int bufferLen;
	private int bufferPos;
	private int chunkSize = 0;
	private boolean closed = false;
	private boolean endReached = false;
	private static final byte[] CRLF = new byte[] { '\r', '\n' };
	private static int defaultBufferSize=32768;
	private static boolean debug = false;
	/*
	 * 
	 * @param source Source InputStream
	 */
	public ChunkedInputStream(InputStream source) {
		this.source = source;
		buffer = new byte[defaultBufferSize];
		bufferPos = 0;
	}

	/*
	 * closes the stream
	 * 
	 * @see java.io.InputStream#close()
	 */
	public final void close() throws IOException {
		super.close();
		closed = true;
	}

	public final int read() throws IOException {
		if (endReached)
			return -1;
		if (closed)
			throw new IOException("Stream closed");

		if (chunkSize == 0) {
			readHeader();
		}

		if (chunkSize == -1) { // end of stream
			endReached = true;
			return -1;
		}

		int b = readByte();

		// After the last data byte of a chunk is used, its trailing CRLF is checked here so the
		// next read starts at a header.
		if (chunkSize == 0) { //need to discard the CRLF after the chunk data.
			if (readRawByte() != CRLF[0] || readRawByte() != CRLF[1]) {
				throw new IOException("malformed stream");
			}
		}

		return b & 0xff;
	}

	/**
	 * Collects hex digits up to CRLF and skips any extension after a ';', so "1a;x=y\r\n" sets
	 * chunkSize to 26.
	 */
	private void readHeader() throws IOException {
		byte b;
		boolean endHeader = false;
		ByteArrayOutputStream sizeStr = new ByteArrayOutputStream();
		while (!endHeader) {
			b = readRawByte();
			if (b == ';') {
				// skip the chunk extension up to CR
				while ((b = readRawByte()) != CRLF[0]);
			}
			if (b == CRLF[0]) {
				b = readRawByte();
				if (b != CRLF[1]) {
					throw new IOException("malformed stream");
				} else {
					endHeader = true;
				}
			} else {
				sizeStr.write(b);
			}
		} //while
		if (sizeStr.size() == 0) {
			throw new IOException("malformed stream");
		}

		try {
			chunkSize = Integer.parseInt(sizeStr.toString().trim(),16);
		} catch (Throwable e) {
			if(debug){
				debugLog("readHeader string = "+sizeStr.toString()+" size = "+sizeStr.size());
			}
			throw new IOException("malformed stream: "+e.toString());
		}

		
		// A zero size ends the body: one more line is skipped up to its CRLF, and chunkSize
		// becomes -1 so read reports end of stream.
		if (chunkSize == 0) { //EOF
			b = readRawByte();
			while (b != CRLF[0]){
				b = readRawByte();
			}
			
			b = readRawByte();
			if (b != CRLF[1]) {
				throw new IOException("malformed stream");
			}
			chunkSize = -1;
		}else{
			fillBuffer();
		}
		
		if(debug){
			debugLog("readHeader _chunkSize="+chunkSize);
		}		


	}

	private void fillBuffer() throws IOException {

		int read = -1;
		// Capping the read at chunkSize leaves the next CRLF and header in the source for
		// readRawByte.
		int toread = Math.min(chunkSize, defaultBufferSize);
		read = source.read(buffer, 0, toread);

		if (read == -1) {
			throw new IOException("End of stream reached");
		}

		bufferPos = 0;
		bufferLen = read;
	}

	private byte readByte() throws IOException {
		byte b;
		if (bufferPos == bufferLen) {
			fillBuffer();
		}
		b = buffer[bufferPos];
		bufferPos++;
		chunkSize--;
		return b;
	}

	private byte readRawByte() throws IOException {
		int b = source.read();
		if (b == -1) {
			throw new IOException("End of stream reached");
		}
		return (byte) b;
	}
	
	private void debugLog(String s){
		if(debug){
			System.out.println("ChunkedInputStream :"+s);			
		}
	}

}
