package unnamed;

/****************************************************************************************************************************************/
/******************************************Assorted elements of UI state of the browser**************************************************/
/****************************************************************************************************************************************/
public final class PageState {
	/**
	 * Used to track the current page.
	 */
	public int id;
	
	/**
	 * Miscellaneous number used to match requests to responses.
	 */
	public int groupId = -1;
	
	/**
	 * Flag for whether or not we are currently allowed to cache to disk.
	 */
	public boolean cacheable;
	
	/**
	 * Flag for whether or not this page is visible.
	 */
	public boolean visible;
	
	/**
	 * Current Url.
	 */
	public String url;

	/**
	 * Title of this page.
	 */
	public String title;

	/**
	 * Summary of this page.
	 */
	public String summary;

	/**
	 * The author of this PageState's contents.
	 */
	public String author;


	/**
	 * Base Url of the request.
	 */
	public String type;
		
	/**
	 * Keywords for this PageState.
	 */
	public String keywords;

	/**
	 * Current response status code.
	 */
	public int status;
	
	/**
	 * Generic response flag.
	 */
	public boolean flag;
	
	/**
	 * Set if our connection with the portal is secured.
	 */
	public boolean secure = false;

	/**
	 * Set if we have received only part of the page from the server.
	 */
	public boolean partial = false;
	
	/**
	 * Flag to indicate form data sent to server requires a URL sent as a request to trigger other
	 * processing.
	 */
	public boolean flagged = false;
	
	/**
	 * Populates variables in our PageState with data from request i, and response status s.
	 */
	public final void copyFrom(HttpRequest2 i, int s) {
		groupId = i.maxSize;
		url = i.getFullUrl();
		type = i.baseUrl;
		if (i.partial) {
			cacheable = false;
		} else {
			PageLoader r = BrowserScreen.getInstance().navigator;
			cacheable = s == 200 && !r.restricted;
		}
		visible = true;
		if (i.hasFlag(256)) {
			visible = false;
		}
		title = i.referrer;
		summary = i.cacheKey;
		author = i.author;
		secure = i.secure;
		status = i.kind;
		keywords = i.cacheKey2();
		partial = i.partial;
	}

	
}
