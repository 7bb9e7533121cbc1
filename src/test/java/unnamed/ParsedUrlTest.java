package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The URL rules every request rests on. */
public class ParsedUrlTest {

	@Test
	public void splitsAndNormalisesAUrl() {
		ParsedUrl u = new ParsedUrl("http://www.example.com:8080/a/b.html?x=1&y=2#top");
		assertEquals("www.example.com", u.host);
		assertEquals(8080, u.port);
		assertEquals("/a/b.html", u.path);
		assertEquals("?x=1&y=2", u.getQueryString());
		assertEquals("top", u.fragment);
		assertFalse(u.isHttps());
		assertEquals("http://www.example.com:8080/a/b.html?x=1&y=2#top", u.toString());

		ParsedUrl bare = new ParsedUrl("https://example.com");
		assertTrue(bare.isHttps());
		assertEquals(80, bare.port);
		assertEquals("", bare.path);
		assertEquals("", bare.getQueryString());
		assertEquals("https://example.com", bare.url);

		ParsedUrl query = new ParsedUrl("http://example.com?q=1");
		assertEquals("/", query.path);
		assertEquals("?q=1", query.getQueryString());
		assertEquals("http://example.com/?q=1", query.url);
	}

	@Test
	public void rejectsMalformedUrls() {
		String[] bad = { "://host/", "ht1p://host/", "http://bad_host/", "http://-host/", "http:///path", "a/b.html" };
		for (int i = 0; i < bad.length; i++) {
			try {
				new ParsedUrl(bad[i]);
				fail("accepted " + bad[i]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void encodesAndDecodesPercentEscapes() throws Exception {
		assertEquals("a%20b%7c%c3%a9%e2%82%ac%0a", ParsedUrl.percentEncode("a b|\u00e9\u20ac\n"));
		assertEquals("a b:c;<>d>", new String(ParsedUrl.decodePercentBytes("a%20b%3Ac%3b%3C%3ed%3E"), "UTF-8"));
		assertEquals("a/b+c@A\u00e9\u00e9", new String(ParsedUrl.decodePercentBytes("a%2Fb%2bc%40%41%C3%A9\u00e9"), "UTF-8"));
		try {
			ParsedUrl.decodePercentBytes("%zz");
			fail("decoded an escape that is no hex pair");
		} catch (Exception expected) {
		}
		assertEquals("page?a=1&b=2&c", ParsedUrl.unescapeAmpersands("page?a=1&amp;b=2&amp;c"));
		assertEquals("a&amp;b", ParsedUrl.unescapeAmpersands("a&amp;b"));
	}

	@Test
	public void domainIsTheHostAfterAnyUserAndBeforeThePort() {
		assertEquals("example.com", StringUtil.domainOf("http://Example.com:8080/a"));
		assertEquals("example.com", StringUtil.domainOf("http://ann:secret@example.com:8080/a"));
		assertEquals("example.com", StringUtil.domainOf("http://ann@example.com/a?b=c:d"));
	}
}
