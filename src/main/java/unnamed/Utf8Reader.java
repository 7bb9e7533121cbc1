/*
 * Decodes UTF-8 bytes from an InputStream into chars through a 768-byte buffer, stopping after
 * limit bytes unless limit is -1. read pulls bytes one at a time from readByte, which refills the
 * buffer and counts the bytes taken from the stream. A lead byte of the form 1110xxxx is decoded
 * as a three-byte sequence and any other byte from 128 up as two-byte, both through Utf8Util.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class Utf8Reader extends Reader {
    private InputStream stream;
    /**
     * Maximum number of bytes to take from the stream, or -1 for no limit.
     */
    private int limit;
    private int totalRead;
    private byte[] buf;
    private int bufferSize;
    /**
     * position is the next unread index in buf; count is how many bytes the last stream read
     * filled in.
     */
    private int position;
    private int count;

    public Utf8Reader(InputStream inputStream, int limit) {
        this.bufferSize = 768;
        this.buf = new byte[this.bufferSize];
        this.stream = inputStream;
        this.limit = limit;
    }

    public final int read(char[] chars, int off, int len) throws IOException {
        // Returns -1 once the stream has reported its end, or when the limit is reached and the
        // buffer is drained.
        if (this.count == -1 || this.limit == this.totalRead && this.limit != -1 && this.count == this.position) {
            return -1;
        } else {
            int read = 0;

            for (int i = 0; i < len; ++i) {
                int b1;
                // A sequence cut off by the end of input is dropped, and the chars decoded so far
                // are returned, which can be 0.
                if ((b1 = this.readByte()) == -1) {
                    return read;
                }

                int b1Masked = b1 & 0xFF;

                int c;
                if (b1Masked <= 127) {
                    c = b1Masked;
                } else {
                    int b2;
                    if ((b2 = this.readByte()) == -1) {
                        return read;
                    }

                    b2 &= 0xFF;
                    boolean topNibble3 = (b1Masked & 0xF0) == 224;
                    if (topNibble3) {
                        int b3;
                        if ((b3 = this.readByte()) == -1) {
                            return read;
                        }

                        if ((b3 &= 0xFF) > 255) {
                            throw new IOException(new StringBuffer().append("Bad Data on stream ").append(b3).toString());
                        }

                        c = Utf8Util.decodeThreeBytes(b1Masked, b2, b3);
                    } else {
                        c = Utf8Util.decodeTwoBytes(b1Masked, b2);
                    }
                }

                chars[off + i] = (char) c;
                ++read;
            }

            return read;
        }
    }

    private int readByte() throws IOException {
        if (this.count <= this.position) {
            if (this.totalRead == this.limit && this.limit != -1) {
                return -1;
            }

            // A refill asks for no more than the bytes left under the limit; limit 1000 with 768
            // already read asks for 232.
            int k = bufferSize;
            if (this.limit != -1 && bufferSize > this.limit - this.totalRead) {
                k = this.limit - this.totalRead;
            }

            this.count = this.stream.read(this.buf, 0, k);
            this.position = 0;
            this.totalRead += this.count;
        }

        // A stream read that returned 0 or less makes this return -1.
        return this.count > 0 ? this.buf[this.position++] : -1;
    }

    /**
     * Does nothing, so the InputStream is not closed here.
     */
    public final void close() throws IOException {
    }
}
