package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.velvavio.j2me.browser.nWeb;

/**
 * Issue 11: a form filled in as a user does (text, password, checkbox, radio, a select and a multiple select in
 * the picker of templateList.html, textarea, hidden) and sent, by POST (through the proxy, by field ids) and by GET
 * (the query built on the phone): the values reach the origin.
 */
public class FormsTest {

	static String form(String method) {
		// every control as wide as the page, in a row with room under it: an arrow key moves the pointer on from
		// one to the next (ScrollPane.moveFocus)
		return "<html><head><title>Form</title><style>.w { width: 100%; } .r { height: 30px; }</style></head><body>"
				+ "<form action=\"/sent\" method=\"" + method + "\">"
				+ "<div class=\"r\"><input class=\"w\" type=\"text\" name=\"q\" value=\"old\" size=\"12\"/></div>"
				+ "<div class=\"r\"><input class=\"w\" type=\"password\" name=\"pw\" size=\"12\"/></div>"
				+ "<div class=\"r\"><input class=\"w\" type=\"checkbox\" name=\"cb\" value=\"yes\"/></div>"
				+ "<div class=\"r\"><input class=\"w\" type=\"radio\" name=\"r\" value=\"a\" checked=\"checked\"/></div>"
				+ "<div class=\"r\"><input class=\"w\" type=\"radio\" name=\"r\" value=\"b\"/></div>"
				+ "<div class=\"r\"><select class=\"w\" name=\"s\"><option value=\"1\">Choice one</option><option value=\"2\">Choice two</option></select></div>"
				// a multiple select gives all its choices by POST (the query built on the phone takes one per control)
				+ (method.equals("get") ? "" : "<div class=\"r\"><select class=\"w\" name=\"m\" multiple=\"multiple\"><option value=\"1\" "
				+ "selected=\"selected\">Many one</option><option value=\"2\">Many two</option><option value=\"3\">Many three</option></select></div>")
				+ "<div class=\"r\"><textarea class=\"w\" name=\"ta\" cols=\"12\">hi</textarea></div><input type=\"hidden\" name=\"h\" value=\"hidden\"/>"
				+ "<div class=\"r\"><input class=\"w\" type=\"submit\" name=\"go\" value=\"Send the form\"/></div></form></body></html>";
	}

	@Test
	public void controlsFilledInReachTheOriginByPostAndByGet() throws Exception {
		String site = Phone.origin("/post.html", form("post"), "/get.html", form("get"), "/sent",
				"<html><head><title>Sent</title></head><body>sent</body></html>");
		Phone.startWithProxy();
		Phone.acceptTerms();
		String values = "q=new+text&pw=secret&cb=yes&r=b&s=2&m=1&m=3&ta=area+text&h=hidden&go=Send+the+form";

		Phone.go(site + "/post.html");
		fillInAndSend();
		waitForPage(site + "/sent");
		assertEquals("POST /sent cookie=seen=1", Phone.originLog.lastElement());
		assertEquals(values, new String(Phone.originBodies.lastElement(), "UTF-8"));

		Phone.go(site + "/get.html");
		fillInAndSend();
		waitForPage(site + "/sent?" + values.replace("&m=1&m=3", ""));
		assertEquals("GET /sent cookie=seen=1", Phone.originLog.lastElement());
	}

	private static void fillInAndSend() throws Exception {
		Phone.pointAt("q", null);
		Phone.press(Phone.FIRE);
		Phone.enter("new text");
		Phone.pointAt("pw", null);
		Phone.press(Phone.FIRE);
		Phone.enter("secret");
		Phone.pointAt("cb", null);
		Phone.press(Phone.FIRE);
		Phone.pointAt("r", "b");
		Phone.press(Phone.FIRE);
		// a select opens the picker; the choice shows, Back closes it
		Phone.pointAt("s", null);
		Phone.press(Phone.FIRE);
		pick("Choice two");
		Phone.press(Phone.RIGHT_SOFT);
		backOnThePage();
		// a multiple select: each item toggles, OK takes them
		if (Phone.page().endsWith("/post.html")) {
			Phone.pointAt("m", null);
			Phone.press(Phone.FIRE);
			pick("Many three");
			Phone.press(Phone.LEFT_SOFT);
			backOnThePage();
		}
		Phone.pointAt("ta", null);
		Phone.press(Phone.FIRE);
		Phone.enter("area text");
		Phone.pointAt("go", null);
		Phone.press(Phone.FIRE);
		// the password manager offers to keep the password: not now
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.top() instanceof DialogScreen;
			}
		}, 5000);
		Phone.press(Phone.RIGHT_SOFT);
	}

	/** In the picker (templateList.html), moves down to the item with this text and presses FIRE on it. */
	private static void pick(String text) throws Exception {
		Thread.sleep(500);
		for (int i = 0; i < 10 && !text.equals(focusedText()); i++) {
			Phone.press(Phone.DOWN);
			Thread.sleep(150);
		}
		assertEquals(text, focusedText());
		Phone.press(Phone.FIRE);
		Thread.sleep(300);
	}

	private static void backOnThePage() throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.top() == nWeb.browser;
			}
		}, 5000);
	}

	private static String focusedText() {
		Element item = ((TitleBarPage) Phone.top()).currentPage.viewport.getFocusedElement();
		TreeNode text = item == null ? null : item.lastChild;
		return text instanceof TextSink ? new String(((TextSink) text).chars) : null;
	}

	private static void waitForPage(final String url) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return url.equals(Phone.page()) && Phone.top() == nWeb.browser;
			}
		}, 20000);
	}
}
