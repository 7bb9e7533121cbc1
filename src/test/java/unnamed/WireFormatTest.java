package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** The byte-level rules the proxy envelope and its replies rest on, and the streams and connections that carry them. */
public class WireFormatTest {

	private static String readAll(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int b;
		while ((b = in.read()) != -1)
			sb.append((char) b);
		return sb.toString();
	}

	@Test
	public void chunkedBodyIsJoinedAndExtensionsSkipped() throws IOException {
		InputStream in = new ChunkedInputStream(new ByteArrayInputStream(
				"4\r\nWiki\r\n5;name=x\r\npedia\r\nA\r\n in chunks\r\n0\r\n\r\n".getBytes()));
		assertEquals("Wikipedia in chunks", readAll(in));
		assertEquals(-1, in.read());
	}

	@Test
	public void malformedChunkedBodiesFail() {
		String[] bad = { "4\r\nWikiXX0\r\n\r\n", "zz\r\nWiki\r\n", "\r\n", "8\r\nshort" };
		for (int i = 0; i < bad.length; i++) {
			try {
				readAll(new ChunkedInputStream(new ByteArrayInputStream(bad[i].getBytes())));
				fail("accepted " + bad[i]);
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void limitedStreamStopsAtItsLengthAndLeavesTheRest() throws IOException {
		ByteArrayInputStream source = new ByteArrayInputStream("partonepartTWO".getBytes());
		LimitedInputStream part = new LimitedInputStream(source, 7);
		byte[] buf = new byte[20];
		assertEquals(7, ByteCodec.readFully(part, buf, 0, 20));
		assertEquals("partone", new String(buf, 0, 7));
		assertEquals(-1, part.read());
		assertEquals(0, part.skip(3));
		assertEquals("partTWO", readAll(source));
		part.close();
		try {
			part.read();
			fail("read after close");
		} catch (IOException expected) {
		}
	}

	@Test
	public void limitedStreamSkipsToItsEndAndRereadsFromAMark() throws IOException {
		ByteArrayInputStream source = new ByteArrayInputStream("partonepartTWO".getBytes());
		LimitedInputStream part = new LimitedInputStream(source, 7);
		part.mark(7);
		assertEquals('p', part.read());
		assertEquals('a', part.read());
		part.reset();
		assertEquals(7, part.available());
		assertEquals('p', part.read());
		assertEquals(6, part.skip(Long.MAX_VALUE));
		assertEquals(-1, part.read());
		assertEquals("partTWO", readAll(source));
	}

	@Test
	public void sessionCookieWithoutAttributesKeepsItsValue() {
		PageConnection.cookieJar = new java.util.Hashtable();
		Cookie cookie = new Cookie("SESSIONID=abc123");
		assertEquals("SESSIONID", cookie.name);
		assertEquals("abc123", cookie.value);
		assertEquals("abc123", PageConnection.getSessionId());
		assertEquals("v", new Cookie("a=v; Path=/").value);
	}

	@Test
	public void headerCountsKeepTheirPairAndCount() {
		for (int i = 0; i < 200; i++)
			HeaderRegistry.getInstance().recordPair((short) 1, (short) 3);
		HeaderRegistry.getInstance().recordPair((short) 300, (short) 1);
		String flags = HeaderRegistry.getInstance().buildParameterString();
		assertTrue(flags, flags.indexOf(",0x10003c8") != -1);
		assertTrue(flags, flags.indexOf(",0x12c000101") != -1);
	}

	@Test
	public void directConnectionSendsTheRequestWhenAHeaderIsAskedFirst() throws Exception {
		com.sun.net.httpserver.HttpServer origin = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			public void handle(com.sun.net.httpserver.HttpExchange x) throws IOException {
				x.getResponseHeaders().add("X-Part", "one");
				x.sendResponseHeaders(200, -1);
				x.close();
			}
		});
		origin.start();
		javax.microedition.io.HttpConnection c = SocketHttpConnection.openConnection("http://127.0.0.1:"
				+ origin.getAddress().getPort() + "/a");
		assertEquals("one", c.getHeaderField("X-Part"));
		assertEquals(200, c.getResponseCode());
		((SocketHttpConnection) c).disconnect();
		origin.stop(0);
	}

	@Test
	public void multipartEndWithContentLocationEndsTheParts() throws Throwable {
		java.lang.reflect.Constructor<PageConnection> make = PageConnection.class.getDeclaredConstructor(PageRequest.class);
		make.setAccessible(true);
		PageRequest page = new PageRequest(null, 1, 0, "http://a.example/", null, null, 0, 0, 0, 0, 0);
		assertNull(make.newInstance(page).readPart(page,
				new ByteArrayInputStream("Content-Type:Done\r\nContent-Location:http://a.example/\r\n\r\n".getBytes())));
	}

	@Test
	public void aRetriedLocalConnectionClosesTheOneBefore() throws Exception {
		// the service answers version 9.9 with an Error: the client connects again every 100 ms
		MessageProtocolClient client = new MessageProtocolClient("localmsg://nokia.file-ui", "9.9", true) {
			public void onMessage(com.nokia.mid.s40.codec.DataDecoder message) {
			}
		};
		com.nokia.mid.s40.io.LocalMessageProtocolConnection first = client.connection;
		Thread.sleep(500);
		java.lang.reflect.Field running = MessageProtocolClient.class.getDeclaredField("running");
		running.setAccessible(true);
		running.set(client, false);
		assertNotSame(first, client.connection);
		try {
			first.send(new byte[1], 0, 1);
			fail("the first connection is still open");
		} catch (IOException expected) {
		}
	}

	@Test
	public void byteCodecIsBigEndianAndRoundTrips() {
		byte[] b = new byte[16];
		assertEquals(4, ByteCodec.writeInt(0x01020304, b, 0));
		assertEquals(1, b[0]);
		assertEquals(4, b[3]);
		assertEquals(0x01020304, ByteCodec.readInt(b, 0));
		assertEquals(12, ByteCodec.writeLong(-2L, b, 4));
		assertEquals(-2L, ByteCodec.readLong(b, 4));
		assertEquals(14, ByteCodec.writeShort(0x1234, b, 12));
		assertEquals(0x12, b[12]);
		assertEquals(0x34, b[13]);
		assertNull(ByteCodec.concat(null, new byte[0]));
		assertEquals("abcd", new String(ByteCodec.concat("ab".getBytes(), "cd".getBytes())));
	}

	@Test
	public void recordsCarryKeyLengthAndValue() {
		RecordWriter w = new RecordWriter();
		w.writeByte((byte) 1, (byte) 9);
		w.writeString((byte) 23, "http://a.example/");
		w.writeInt((byte) 5, 0x0A0B0C0D);
		w.writeShort((byte) 6, (short) 0x0102);
		w.writeLong((byte) 7, 0x0102030405060708L);
		byte[] r = w.toByteArray();
		assertArrayEquals(new byte[] { 1, 0, 1, 9 }, ByteCodec.copyRange(r, 0, 4));
		assertEquals(23, r[4]);
		assertEquals(17, (r[5] << 8) | r[6]);
		assertEquals("http://a.example/", new String(r, 7, 17));
		int p = 24;
		assertArrayEquals(new byte[] { 5, 0, 4, 10, 11, 12, 13 }, ByteCodec.copyRange(r, p, 7));
		assertArrayEquals(new byte[] { 6, 0, 2, 1, 2 }, ByteCodec.copyRange(r, p + 7, 5));
		assertEquals(7, r[p + 12]);
		assertEquals(0x0102030405060708L, ByteCodec.readLong(r, p + 15));
		assertEquals(p + 23, r.length);
		try {
			w.writeBytes((byte) 2, new byte[0]);
			fail("empty record");
		} catch (IllegalArgumentException expected) {
		}
	}
}
