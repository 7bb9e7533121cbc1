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
	public String baseUrl;
		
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
	 * Fragment of a local (file://) page url, without '#'.
	 */
	public String fragment;

	/**
	 * Set by the page owner; no reader distinguishes it.
	 */
	public boolean ownFrame;

	/**
	 * Content type string of the page, if known.
	 */
	public String contentType;

	/**
	 * Context of markup parsed into an element of a page (mwl.updateGroup / callbacks).
	 */
	public boolean isUrl;
	public boolean isText;
	public boolean isMenu;
	public int charset;
	public String basePath;
	public String searchUrl;
	public String persistentUrl;
	
	/**
	 * Populates variables in our PageState with data from the request and the response status.
	 */
	public final void copyFrom(PageRequest request, int statusCode) {
		// pageId is copied into groupId for matching responses to requests.
		groupId = request.pageId;
		url = request.getFullUrl();
		baseUrl = request.baseUrl;
		// Partial pages are never cacheable; otherwise only a 200 with no redirect seen by the
		// navigator is.
		if (request.partial) {
			cacheable = false;
		} else {
			PageLoader loader = BrowserScreen.getInstance().navigator;
			cacheable = statusCode == 200 && !loader.pageRedirectSeen;
		}
		visible = true;
		// Request flag 256 hides the page.
		if (request.hasFlag(256)) {
			visible = false;
		}
		// These fields are filled from differently named request members: title from referrer,
		// summary from refererUrl, status from kind, keywords from the fragment. id, flag,
		// flagged, ownFrame and contentType keep their previous values.
		title = request.referrer;
		summary = request.refererUrl;
		author = request.author;
		secure = request.sslRequired;
		status = request.kind;
		keywords = request.getFragment();
		partial = request.partial;
	}

	
}
