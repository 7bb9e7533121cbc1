package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the browsing jobs rest on: the parser's tag codes and the elements it builds (fields and images
 * numbered as the proxy numbers them, table grids, checked states), the encoding of a form posted to the proxy,
 * the header blocks of a reply, gzip bodies, long records.
 */
public class PageRulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	private static MarkupPage parse(String html) throws Exception {
		byte[] bytes = html.getBytes("UTF-8");
		MarkupPage page = new MarkupPage();
		PageState context = new PageState();
		page.applyContext(context);
		PageParser parser = new PageParser();
		parser.attach(page);
		parser.current = page;
		parser.parseStream(new ByteArrayInputStream(bytes), bytes.length, context, null);
		return page;
	}

	private static Element nth(MarkupPage page, int type, int n) {
		for (TreeNode node = page.firstChild; node != null; node = page.getNextDepthFirst(node))
			if (node instanceof Element && ((Element) node).type == type && n-- == 0)
				return (Element) node;
		return null;
	}

	@Test
	public void tagCodesFieldAndImageNumbersGridsAndTheFormPosted() throws Exception {
		assertEquals(11355, CharMapper.tagCode("table"));
		assertEquals(11635, CharMapper.tagCode("td"));
		assertEquals(11635, CharMapper.tagCode("th"));
		assertEquals(11551, CharMapper.tagCode("img"));
		assertEquals(11667, CharMapper.tagCode("input"));
		MarkupPage page = parse("<html><body><form method=\"post\"><input type=\"text\" name=\"q\" value=\"a b\"/>"
				+ "<input type=\"checkbox\" name=\"c\" checked=\"0\"/><input type=\"checkbox\" name=\"d\" checked=\"checked\"/>"
				+ "<input type=\"hidden\" name=\"h\" value=\"x\"/><select name=\"s\"><option value=\"1\">One</option>"
				+ "<option value=\"2\" selected=\"selected\">Two</option></select></form><img src=\"file://icon.png\"/>"
				+ "<img src=\"/a.png\"/><img src=\"b.png\"/><table><tr><td>1</td><td colspan=\"2\">2</td></tr>"
				+ "<tr><td rowspan=\"2\">3</td></tr><tr></tr></table></body></html>");
		// the controls in document order from 1, options too (the ids of a posted form, HtmlScan's numbering)
		for (int i = 0; i < 4; i++)
			assertEquals(i + 1, nth(page, 11667, i).getId());
		assertEquals(5, nth(page, 11729, 0).getId());
		assertEquals(7, nth(page, 12554, 1).getId());
		// the images the proxy sends as parts, from 1; a bundled one (file://) is not one of them
		assertEquals(-1L, nth(page, 11551, 0).getImageId());
		assertEquals(1L, nth(page, 11551, 1).getImageId());
		assertEquals(2L, nth(page, 11551, 2).getImageId());
		// a table's grid: its rows and the columns of its widest row
		Element table = nth(page, 11355, 0);
		assertEquals(3, table.getIntOrDefault((short) 8198, 0));
		assertEquals(3, table.getIntOrDefault((short) 8197, 0));
		// checked="0" is not checked; the form posted to the proxy: "id=value" pairs, a hidden value in base64
		assertFalse(nth(page, 11667, 1).isChecked());
		assertTrue(nth(page, 11667, 2).isChecked());
		String body = new String(page.buildEncodedBody(false), "UTF-8");
		assertEquals(new HashSet<String>(Arrays.asList("1=a+b", "2=0", "3=1", "4=eA%3D%3D", "7=1")),
				new HashSet<String>(Arrays.asList(body.split("&"))));
	}

	@Test
	public void hexColoursStoredKeysAndLineFonts() {
		// a colour as the proxy names it for an image part (Velvavio-Image-Converted-To-Color), with or without '#'
		assertEquals(0xff0000, HexParser.parseHex("ff0000"));
		assertEquals(0x00ff00, HexParser.parseHex("00ff00"));
		assertEquals(0x0000ff, HexParser.parseHex("#0000ff"));
		// a stored value whose key has its top bit set (an 8-byte value) is found
		byte[] values = new SharedByteBuffer(16).putValue(0x8123, 5L).toByteArray();
		assertTrue(SharedByteBuffer.hasAttributes(new short[] { (short) 0x8123 }, values, values.length));
		// a paint page's text control with no line font of its own is wrapped in the default font
		ControlList controls = new ControlList(2, null);
		controls.setLineFont(0, BrowserScreen.getFontByStyle(20, 1));
		assertSame(BrowserScreen.getFontByStyle(10, 0), controls.getStyle(1));
	}

	@Test
	public void headerBlocksGzipBodiesAndLongRecords() throws Exception {
		// an inner header block (text/velvavio and the image parts): Name:value lines, CR, LF or CRLF, empty line
		Hashtable headers = new Hashtable();
		ByteArrayInputStream in = new ByteArrayInputStream("Content-Type:image/png\r\nVelvavio-Image-Index: 2\n\r\nDATA".getBytes());
		HttpUtil.readHeaders(in, headers);
		assertEquals("image/png", headers.get("Content-Type"));
		assertEquals("2", headers.get("Velvavio-Image-Index"));
		assertEquals('D', in.read());

		// a gzip body (Content-Encoding: gzip)
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(zipped);
		gzip.write("<html>zipped page</html>".getBytes());
		gzip.close();
		InflateInputStream inflated = new InflateInputStream(new ByteArrayInputStream(zipped.toByteArray()), zipped.size());
		byte[] page = new byte[100];
		int n = ByteCodec.readFully(inflated, page, 0, 24);
		assertEquals("<html>zipped page</html>", new String(page, 0, n));

		// a record longer than the writer's buffer (a long address)
		char[] url = new char[5000];
		Arrays.fill(url, 'a');
		RecordWriter w = new RecordWriter();
		w.writeString((byte) 23, new String(url));
		byte[] r = w.toByteArray();
		assertEquals(5003, r.length);
		assertEquals(5000, (r[1] & 0xff) << 8 | r[2] & 0xff);
	}
}
