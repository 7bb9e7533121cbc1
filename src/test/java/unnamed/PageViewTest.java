package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velvavio.j2me.browser.nWeb;

/**
 * Issue 11: a page from an origin shows its text, link, table, lists and images (sent by the proxy as a part of its
 * answer, Element imgid = the proxy's number), and its title is the screen's; scrolled, its scroll bar. Issue 29:
 * its words keep the spaces between them, lines start with no space, paragraphs stand on lines of their own.
 * Issue 36: a page with a background placed by one value is painted; a textarea's last line before its closing new
 * line is laid out; a script's replaceChild moves one node; the highlight keeps the part of a box that another cuts.
 */
public class PageViewTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.startWithProxy();
		Phone.acceptTerms();
	}

	@Test
	public void textLinkTableListsImageAndTitleShow() throws Exception {
		String site = Phone.origin("/page.html", "<html><head><title>Things</title></head><body><div>Some text</div>"
				+ "<a href=\"/other.html\">A link</a><table border=\"1\"><tr><td>A1</td><td>B1</td></tr>"
				+ "<tr><td>A2</td><td>B2</td></tr></table><ul><li>Bullet</li></ul><ol><li>First</li><li>Second</li></ol>"
				+ "<img src=\"/red.png\" width=\"16\" height=\"16\"/><img src=\"/last.png\" width=\"16\" height=\"16\"/>" + new String(new char[30]).replace("\0", "More<br>")
				+ "</body></html>");
		Phone.go(site + "/page.html");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return PageHistory.instance.getActivePage() == nWeb.browser.currentPage;
			}
		}, 10000);
		BrowserPage page = nWeb.browser.currentPage;
		assertEquals("Things", nWeb.browser.titleText);
		assertTrue(box("Some text").width > 0);
		assertEquals(3137, box("A link").props.type);
		// the cells in a grid: B1 right of A1, A2 under A1
		LayoutWidget a1 = box("A1"), b1 = box("B1"), a2 = box("A2");
		assertTrue(b1.absoluteX(0) > a1.absoluteX(0) && b1.absoluteY(0) == a1.absoluteY(0));
		assertTrue(a2.absoluteY(0) > a1.absoluteY(0) && a2.absoluteX(0) == a1.absoluteX(0));
		// the items of an ordered list are numbered
		assertEquals("2. ", ((Element) box("Second").props).getString((short) 30, null));
		// the last image: the proxy's last image part, painted in its box
		Element image = (Element) box("Bullet").props;
		for (TreeNode n = image; n != null; n = ((MarkupPage) page).getNextDepthFirst(n))
			if (n instanceof Element && ((Element) n).type == 11551)
				image = (Element) n;
		assertEquals(2L, image.getImageId());
		BufferedImage screen = Phone.screenshot();
		int x = image.widget.absoluteX(8) - page.viewport.offsetX, y = image.widget.absoluteY(8) - page.viewport.offsetY;
		assertEquals(0xff0000, screen.getRGB(x, y) & 0xffffff);
		// scrolled down, the scroll bar's grey thumb shows at its place on the right, not over the first column
		for (int i = 0; i < 20; i++)
			Phone.press(Phone.DOWN);
		screen = Phone.screenshot();
		int left = 0, right = 0;
		for (y = 0; y < screen.getHeight(); y++) {
			left += (screen.getRGB(1, y) & 0xffffff) == 0x8f8f8f ? 1 : 0;
			right += (screen.getRGB(page.viewport.width - UiConstants.fontHeight + 2, y) & 0xffffff) == 0x8f8f8f ? 1 : 0;
		}
		assertEquals(0, left);
		assertTrue(right > 0);
	}

	@Test
	public void wordsKeepTheirSpacesAndParagraphsTheirLines() throws Exception {
		String site = Phone.origin("/ws.html", "<html><head><title>Ws</title></head><body>\n<div>first block</div>\n"
				+ "<div>second block</div>\nline one<br/>\nline two<br/>\n<a href=\"a.html\">One</a> <a href=\"b.html\">"
				+ "Two</a><br/>\n<b>bold</b> <i>ital</i> end\n<p>Para one.</p>\n<p>Para two.</p>\n</body></html>");
		Phone.go(site + "/ws.html");
		MarkupPage page = (MarkupPage) nWeb.browser.currentPage;
		StringBuilder texts = new StringBuilder();
		for (TreeNode n = page.firstChild; n != null; n = page.getNextDepthFirst(n))
			if (n instanceof TextSink)
				texts.append('|').append(new String(((TextSink) n).chars));
		assertEquals("|first block|second block|line one|line two|One| Two|bold| ital| end |Para one.|Para two.",
				texts.toString());
		// each paragraph a block (div) of its own, under the one before
		assertEquals(10621, box("Para one.").props.type);
		assertTrue(box("Para two.").absoluteY(0) > box("Para one.").absoluteY(0));
	}

	@Test
	public void aBackgroundAtOnePositionAndATextareasLastLineShow() throws Exception {
		String site = Phone.origin("/bg.html", "<html><head><title>Bg</title><style>.bg { background-image: url(BackButton.png); "
				+ "background-repeat: no-repeat; background-position: 50%; height: 30px; }</style></head><body>"
				+ "<div class=\"bg\">Behind</div><form><textarea name=\"t\" cols=\"12\" rows=\"3\">one\ntwo\n</textarea>"
				+ "</form></body></html>");
		Phone.go(site + "/bg.html");
		// the page is painted: the text under the background shows
		assertTrue(darkPixels(box("Behind"), UiConstants.fontHeight) > 0);
		BrowserPage page = nWeb.browser.currentPage;
		// the textarea's text ends in a new line: both its lines are laid out
		TextSink text = null;
		for (TreeNode n = page.firstChild; n != null; n = ((MarkupPage) page).getNextDepthFirst(n))
			if (n instanceof TextSink && new String(((TextSink) n).chars).endsWith("two\n"))
				text = (TextSink) n;
		assertEquals(2, count(text.widget));
	}

	@Test
	public void replaceChildMovesOneNodeAndTheHighlightKeepsItsBoxes() throws Exception {
		String site = Phone.origin("/swap.html", "<html><head><title>Swap</title></head><body><div id=\"a\"><div id=\"x\">X</div>"
				+ "<div id=\"y\">Y</div></div><div id=\"b\"><div id=\"old\">Old</div></div><a name=\"swap\" href=\"#\" "
				+ "onclick=\"mwl.replaceChild('#b','#old','#x')\">Swap</a></body></html>");
		Phone.go(site + "/swap.html");
		final MarkupPage page = (MarkupPage) nWeb.browser.currentPage;
		Phone.pointAt("swap", null);
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return page.lookupElement("b").firstChild == page.lookupElement("x");
			}
		}, 5000);
		// x, the first of a's two children, is b's one child now; y stays a's
		assertNull(page.lookupElement("x").nextSibling);
		assertSame(page.lookupElement("y"), page.lookupElement("a").firstChild);
		// a box over the full width of a stored one and half its height leaves its other half, either way round
		Widget highlight = new MarkupPointerNavigator(page);
		highlight.subtractRect(new Rect(0, 0, 100, 40), false);
		highlight.subtractRect(new Rect(-10, 20, 120, 40), false);
		assertTrue(covers(highlight, 50, 10));
		highlight.rects.removeAllElements();
		highlight.subtractRect(new Rect(-10, 20, 120, 40), false);
		highlight.subtractRect(new Rect(0, 0, 100, 40), false);
		assertTrue(covers(highlight, 50, 10));
	}

	private static int count(TreeNode node) {
		int n = 0;
		for (TreeNode child = node.firstChild; child != null; child = child.nextSibling)
			n++;
		return n;
	}

	private static boolean covers(Widget widget, int x, int y) {
		for (int i = 0; i < widget.rects.size(); i++)
			if (((Rect) widget.rects.elementAt(i)).contains(x, y))
				return true;
		return false;
	}

	@Test
	public void anImageWithAnEmptyAddressLeavesThePageShown() throws Exception {
		String site = Phone.origin("/empty.html", "<html><head><title>Empty</title></head><body><img src=\"\" "
				+ "width=\"40\" height=\"40\"/><div>After it</div></body></html>");
		Phone.go(site + "/empty.html");
		// the text after the image is painted
		LayoutWidget after = box("After it");
		assertTrue(darkPixels(after, after.height) > 0);
	}

	/** The dark pixels on the screen in the first rows of a box. */
	private static int darkPixels(LayoutWidget box, int rows) throws Exception {
		BufferedImage screen = Phone.screenshot();
		BrowserPage page = nWeb.browser.currentPage;
		int dark = 0;
		for (int x = 0; x < box.width; x++)
			for (int y = 0; y < rows; y++)
				dark += (screen.getRGB(box.absoluteX(x) - page.viewport.offsetX, box.absoluteY(y) - page.viewport.offsetY)
						& 0xff) < 0x80 ? 1 : 0;
		return dark;
	}

	/** The box of the element whose text this is (its parent element's view). */
	private static LayoutWidget box(String text) {
		MarkupPage page = (MarkupPage) nWeb.browser.currentPage;
		for (TreeNode n = page.firstChild; n != null; n = page.getNextDepthFirst(n))
			if (n instanceof TextSink && ((TextSink) n).chars != null && text.equals(new String(((TextSink) n).chars).trim()))
				return ((Element) n.parent).widget;
		throw new AssertionError("no text " + text);
	}
}
