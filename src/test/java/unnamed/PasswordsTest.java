package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.velvavio.j2me.browser.nWeb;

/**
 * Issue 13, passwords: a login is saved when the user says so (dialog 392), fills the login form on the next
 * visit, is forgotten when the private data is cleared, and "Never" stops the question for the site.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PasswordsTest {

	static String site;

	@BeforeClass
	public static void start() throws Exception {
		site = Phone.origin("/login.html", "<html><head><style>.w { width: 160px; }</style></head><body><form "
				+ "method=\"post\" action=\"/login\"><input class=\"w\" type=\"text\" name=\"user\"/><input class=\"w\" "
				+ "type=\"password\" name=\"pass\"/><input class=\"w\" type=\"submit\" value=\"Log in\"/></form></body></html>",
				"/login", "<html><body>welcome</body></html>");
		Phone.startWithProxy();
		Phone.acceptTerms();
	}

	static Element field(int inputType) {
		BrowserPage page = nWeb.browser.currentPage;
		for (TreeNode n = page.firstChild; n != null; n = page.getNextDepthFirst(n))
			if (n instanceof Element && ((Element) n).type == 11667 && ((Element) n).getInputType() == inputType)
				return (Element) n;
		return null;
	}

	/** The login form: the user name and the password typed in their editors, then Log in. */
	static void logIn(String user, String password) throws Exception {
		Phone.go(site + "/login.html");
		UploadTest.pointAt(1);
		Phone.press(Phone.FIRE);
		Phone.enter(user);
		UploadTest.pointAt(2);
		Phone.press(Phone.FIRE);
		Phone.enter(password);
		UploadTest.pointAt(5);
		Phone.press(Phone.FIRE);
	}

	static void waitForTop(final int dialog) throws Exception {
		DownloadsTest.waitForTop(dialog);
	}

	static void waitForLogin(final int count) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				int n = 0;
				for (int i = 0; i < Phone.originBodies.size(); i++)
					if (Phone.originLog.get(i).startsWith("POST /login"))
						n++;
				return n == count && "user=alice&pass=secret".equals(new String(Phone.originBodies.lastElement(), "UTF-8"));
			}
		}, 20000);
	}

	@Test
	public void a_aSavedLoginFillsTheForm() throws Exception {
		logIn("alice", "secret");
		waitForTop(392);
		Phone.press(Phone.LEFT_SOFT); // Yes
		waitForLogin(1);
		Phone.go(site + "/login.html");
		assertEquals("alice", field(1).getValue());
		assertEquals("secret", field(2).getValue());
	}

	@Test
	public void b_clearingThePrivateDataForgetsIt() throws Exception {
		Phone.options();
		Phone.choose("settings_unselected");
		waitForTop(120);
		Phone.choose("clear_passwords");
		waitForTop(394);
		Phone.press(Phone.LEFT_SOFT);
		Thread.sleep(1000);
		for (int i = 0; i < 5 && Phone.top() != nWeb.browser; i++)
			Phone.press(Phone.RIGHT_SOFT); // the settings, shown again
		Phone.go(site + "/login.html");
		assertEquals("", field(2).getValue());
	}

	@Test
	public void c_neverStopsTheQuestion() throws Exception {
		logIn("alice", "secret");
		waitForTop(392);
		Phone.press(Phone.FIRE); // Never, the middle soft key
		waitForLogin(2);
		logIn("alice", "secret"); // no question: the form goes at once
		waitForLogin(3);
	}
}
