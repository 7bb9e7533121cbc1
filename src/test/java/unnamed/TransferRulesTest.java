package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

/** Issue 13: the rules the file transfers rest on. */
public class TransferRulesTest {

	/**
	 * The upload body after the envelope (ChunkedWriter): chunks of at most the limit, each with the upload id,
	 * its number and its length; their data is one stream of field and file records, ended by a record of kind 0.
	 */
	@Test
	public void anUploadIsChunksOfFieldAndFileRecords() throws Exception {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		ChunkedWriter writer = new ChunkedWriter(sent, "42", 100, null);
		StringBuffer value = new StringBuffer();
		for (int i = 0; i < 30; i++)
			value.append("abcd");
		writer.writeField("who", value.toString());
		writer.writeFile("pic", "", "application/octet-stream", "", new Long(0)); // a file input left empty
		writer.finish();

		DataInputStream chunks = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int count = 0;
		while (chunks.available() > 0) {
			byte[] id = new byte[chunks.readUnsignedShort()];
			chunks.readFully(id);
			assertEquals("42", new String(id, "UTF-8"));
			assertEquals(count++, chunks.readUnsignedShort());
			byte[] chunk = new byte[chunks.readInt()];
			assertTrue(chunk.length <= 100);
			chunks.readFully(chunk);
			data.write(chunk);
		}
		assertEquals(2, count);

		DataInputStream records = new DataInputStream(new ByteArrayInputStream(data.toByteArray()));
		assertEquals(1, records.read());
		assertEquals(2, records.readUnsignedShort());
		assertEquals("who", records.readUTF());
		assertEquals(value.toString(), records.readUTF());
		assertEquals(2, records.read());
		assertEquals(4, records.readUnsignedShort());
		assertEquals("pic", records.readUTF());
		assertEquals("", records.readUTF());
		assertEquals("application/octet-stream", records.readUTF());
		assertEquals(8, records.readUnsignedShort());
		assertEquals(0L, records.readLong());
		assertEquals(0, records.read());
		assertEquals(-1, records.read());
	}

	/**
	 * The phone's picker and image service name files by phone paths ("c\folder\name"); the browser opens them
	 * as file:/// URLs, with the names as they are (MicroEmulator's FileConnection does not decode %20).
	 */
	@Test
	public void aPhonePathIsAFileUrlAsItIs() {
		assertEquals("file:///c/My Photos/cat 1.jpg", StringUtil.toFileUrl("c\\My Photos\\cat 1.jpg"));
		assertEquals("file:///e/a.png", StringUtil.toFileUrl("/e/a.png"));
		assertEquals("file:///c/x.png", StringUtil.toFileUrl("file:///c/x.png"));
	}
}
