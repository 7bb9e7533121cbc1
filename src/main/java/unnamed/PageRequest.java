package unnamed;

import java.io.InputStream;

public final class PageRequest extends HttpRequest implements UiConstants {

	public DialogScreen dialog;
	public InputStream backupStream = null;
	public byte[] body;
	public BrowserPage appCacheEntry;	
	public int kind;
	public int method;
	private String requestUrl;
	public String baseUrl;
	public String referrer;
	public int flags = 0;
	public int screenWidth = -1;
	public int screenHeight = -1;
	public String refererUrl;
	public String requestTag;
	public int pageId = -1;
	public int eventArg = -1;
	public int expiry = -1;
	public boolean noCache = false;
	public boolean skipCache = false;
	public boolean completed = false;
	public int totalLength;
	public int summaryLength;
	public int readyLength;
	public String sessionId = null;
	public int contentTypeFlags = 0;
	public String webappType;
	public String appName = null;
	public int geolocationPermission = -1;
	
	public String originUrl = null;
	public String originPath = null;
	public boolean preserveFlags = false;
	
	public int sequence = 0;

	private int redirectDepth = 0;

	public boolean ignoreCache = false;
	public boolean pending = false;
	public boolean completeFlag = false;
	public boolean deferred = false;
	public InputStream inputStream;
	public int length;
	public int knownTotal = 0;
	public int weight = 100;
	public boolean trusted = false;
	public long sizeHint = -1;
	public boolean dirty = false;
	
	public String appCacheImageList=null;
	public String appCacheImageListText=null;
	private static int instanceCount = 0;
	public boolean checkedFlag = false;
	public boolean forwarded = false;

	/** Answered from (or to be stored in) HttpCache. */
	public boolean fromCache = false;
	/** Form submits of this page must go over ssl (X-Velvavio-Onsubmit). */
	public boolean sslRequired = false;
	/** Sent with the "(J2ME-OPT)" user agent; cleared for non text/velvavio answers. */
	public boolean optimized = true;
	/** Web-app cache operations are uploaded with this request, chunkLimit bytes a chunk. */
	public boolean chunked = false;
	public int chunkLimit = 0;
	/** Path chosen by PageConnection (1 = announced direct scheme). */
	public int mode = 0;
	/** Image part: Velvavio-Image-Index-Scaled rather than Velvavio-Image-Index. */
	public boolean scaled = false;
	/** Image part: Velvavio-Downloadable: 1. */
	public boolean downloadable = false;
	/** Image part: Velvavio-Image-Index (decimal or #hex). */
	public long imageIndex = -1;
	/** Image part: Velvavio-Image-Converted-To-Color, a hex colour standing for the image. */
	public String convertedToColor = null;
	/** Replaces the image already bound to imageIndex. */
	public boolean replace = false;
	/** Velvavio-Image-Scale, in percent, when above 100. */
	public int scalePercent = 0;
	/** Total-Images: image slots of the page. */
	public int totalImages = 0;
	/** Total-Cached-Images. */
	public int cachedImages = 0;
	/** Image-Start-Index: id of the first image slot. */
	public int imageStartIndex = 0;
	public boolean hasImageStart = false;
	/** Total-New-Images. */
	public int newImages = 0;
	/** Id of the page that was current when this request was made. */
	public int currentPageId = -1;
	/** Velvavio-Page-Id equals pageType. */
	public boolean sameAsCurrent = false;
	/** Content-Location (or X-Nokia-Location for downloads). */
	public String targetUrl = null;
	/** Location to open in the platform browser (event type nativebrowser). */
	public String nativeLocation = null;
	public String author = null;
	/** The answer may be committed to HttpCache. */
	public boolean valid = true;
	/** Only part of the page was received. */
	public boolean partial = false;
	/** Loaded into the current page (mwl callback / updateGroup) instead of replacing it. */
	public boolean localOnly = false;
	/** Shows the progress dialog while loading. */
	public boolean showDialog = false;
	/** A second attempt after running out of memory. */
	public boolean retryPending = false;
	/** Image parts follow the document in the same answer. */
	public boolean hasSubrequests = false;
	public boolean formSubmission = false;
	public boolean noHistory = false;
	public boolean storable = true;
    
	/**
	 * Construct a standard HTTP request
	 */ 
	public PageRequest(Listener listener_, int kind_, int method_, String url_, byte[] body_, String refererUrl_, int flags_, int width_, int height_, int pageId_, int eventArg_) {
		super(url_, (method_ == 0) ? "GET" : "POST");
		listener = listener_;
		instanceCount++;
		kind = kind_;
		method = method_;
		setUrl(url_);
		baseUrl = requestUrl;
		body = body_;
		refererUrl = refererUrl_;
		flags |= flags_;
		screenWidth = width_;
		screenHeight = height_;
		pageId = pageId_;
		eventArg = eventArg_;
	}
	
	public PageRequest(Listener listener_, int kind_, int method_, String url_, String refererUrl_, int flags_, int width_, int height_, int pageId_, int eventArg_, BrowserPage appCacheEntry) {
		super(url_, (method_ == 0) ? "GET" : "POST");
		listener = listener_;
		instanceCount++;
		kind = kind_;
		method = method_;
		setUrl(url_);
		baseUrl = requestUrl;			
		this.appCacheEntry = appCacheEntry;
		if(this.appCacheEntry != null) {
			this.appCacheEntry.hoverText = appName;
		}
		refererUrl = refererUrl_;
		flags |= flags_;
		screenWidth = width_;
		screenHeight = height_;
		pageId = pageId_;
		eventArg = eventArg_;
		
	}
	private void parseWebappUrl(){
		if(requestUrl !=null && requestUrl.indexOf("type=webapp") != -1){
			String[] urlTypeSplit= StringUtil.splitAt(requestUrl,"type=");
			String baseUrl = urlTypeSplit[0];
			setWebappTypeFromUrl(urlTypeSplit[1]);
			String[] originSplit;
			if(baseUrl.indexOf("origin=") != -1){
				originSplit = StringUtil.splitAt(baseUrl,"origin=");
				baseUrl = originSplit[0];
			}
			if(baseUrl.indexOf("name=") != -1){
				originSplit = StringUtil.splitAt(baseUrl,"name=");
				try{
					String ut = new String(ParsedUrl.decodePercentBytes(StringUtil.splitAt(originSplit[1], "&")[0]));
					this.setAppName(ut);
					baseUrl = originSplit[0];
				}catch(Exception e){
					//Could not parse the App Name
				}
			}
			appCacheImageList = WebAppCache.getInstance().loadText(requestUrl);
			appCacheImageListText=(WebAppCache.getInstance().describeEntries(requestUrl));
			requestUrl = baseUrl;
		}
	}
	
	public final String getAppCacheImageList()
	{
		System.out.println("getAppCacheImageList: imageList="+this.appCacheImageListText);
		return this.appCacheImageListText;
	}
	
	public final void setUrl(String url) {
		if (url != null) { url = url.trim(); }
		this.requestUrl = url;
		parseWebappUrl();
		super.setUrl(requestUrl);
		requestUrl = super.getUrl(); // with the scheme an address typed without it was given
	}
	
	public final String getFullUrl() {
		if (method == 0 && body != null) {
			return requestUrl + "?" + new String(body);
		}
		return requestUrl;
	}

	public final void detachCacheEntry() {
		appCacheEntry = null;
	}

	public final boolean isWebapp() {
		return webappType != null;
	}

	/** The fragment of the requested url, without '#'. */
	public final String getFragment() {
		return (url == null) ? null : url.fragment;
	}

	public final void addFlags(int flags_) {
		flags |= flags_;
	}
	
	public final boolean hasFlag(int flag) {
		return ((flags & flag) != 0);
	}
	
	public final static String withWebappType(String url, PageRequest request){
		if(url != null && url.indexOf("type=webapp") == -1) {
			StringBuffer buf = new StringBuffer(url);
			if(url.indexOf('?') == -1) {
				buf.append("?type=");
			} else {
				buf.append("&type=");
			}
			if(request!=null && request.webappType != null){
				buf.append(request.webappType);
			}
			else
			{
				buf.append("webapp");
			}
			return buf.toString();
		}
		return url;
	}

	public final void setInputStream(InputStream stream, int size) {
		inputStream = stream;
		length = size;
	}
	
	public final void setBackupStream(InputStream stream, int size) {
		backupStream = stream;
		knownTotal = size;
	}
	
	public final void setContentType(String type) {
        if (type==null) {return;}
        if (type.startsWith("dv")) { contentTypeFlags = 0x1100; }
        else if (type.startsWith("text/whitelist+xml")) { contentTypeFlags = 0x1102; }
        else if (type.startsWith("text/javascript")) { contentTypeFlags = 0x1101; }
        else if (type.startsWith("text")) { contentTypeFlags = 0x1001; }
        else if (type.startsWith("image")) { 
            if (type.endsWith("png")) { contentTypeFlags = 0x10001; }
            else if (type.endsWith("jpg") || type.endsWith("jpeg")) { contentTypeFlags = 0x10011; }
            else if (type.endsWith("mng")) { contentTypeFlags = 0x10101; }
        }
    }
	
	public final void setImageFlag() {
		contentTypeFlags |= 0x10000;
	}
	
	public final boolean hasImageFlag() {
		return ((contentTypeFlags & 0x10000) != 0);
	}
	
	public final boolean isDocument() {
		return ((contentTypeFlags & 0x1000) != 0);
	}
	
	public final String getBaseDomain() {
		return super.url.host;
	}
	
	/**
	 * Returns a copy of this request, with alternate flags
	 */
	public final PageRequest copyForRedirect() {
		String newUrl;
		if (originPath == null || originPath.length() == 0) {
			newUrl = HttpUtil.resolveUrl(originUrl, HttpUtil.stripQuery(requestUrl));
		} else {
			newUrl = HttpUtil.resolveUrl(originUrl, originPath);
		}
		PageRequest out = new PageRequest(listener, kind, 0, newUrl, null, refererUrl, flags & ~ 0x80, screenWidth, screenHeight, pageId, eventArg);
        out.skipCache = skipCache;
        out.baseUrl = baseUrl;
        out.redirectDepth = redirectDepth + 1;
        return out;
	}
	
	public final PageRequest copyWithUrl(String targetUrl, int targetKind) {
		PageRequest out = new PageRequest(listener, targetKind, method, targetUrl, null, refererUrl, flags & ~ 0x80, screenWidth, screenHeight, -1, -1);
        out.skipCache = skipCache;
        out.noCache = noCache;
        if (deferred) { out.markDeferred(); }
        out.requestTag = requestTag;
        out.forwarded = forwarded;
        out.preserveFlags = preserveFlags;
        return out;
	}
	
	public final PageRequest copyWithData(int targetKind, byte[] targetData) {
		PageRequest out = new PageRequest(listener, targetKind, 1, this.getUrl(), targetData, refererUrl, flags & ~ 0x80, screenWidth, screenHeight, pageId, eventArg);
        out.skipCache = skipCache;
        if (targetKind == 5) { out.sizeHint = sizeHint; }
        out.requestTag = requestTag;
        out.setWebappTypeFromUrl(webappType);
        out.setAppName(appName);
        
        //Without a URL the copy falls back to the referer url as its baseUrl
        if(this.getUrl() != null) {
        	out.baseUrl = this.getUrl();
        }
        else {
        	out.baseUrl = this.refererUrl;
        }
        return out;
	}
	
	public final void markComplete() {
		completeFlag = true;
	}

	public final void markDeferred() {
		deferred = true;
	}
	

	/* Example geolocationPermissionString= geolocation=Allow, sb=Deny*/
	public final void setGeolocationPermission(String permissionString){
		if(permissionString != null){
			String[] split = StringUtil.split(permissionString, ',');
			
			for (int i = 0; i < split.length; i++) {
				String[] temp = StringUtil.split(split[i], '=');
				if (temp.length >= 2){
					String url = temp[0];
					if (url.equals("geolocation")){
						String permission = temp[1];
						if (permission != null){
							if(permission.equalsIgnoreCase("Allow")){
								geolocationPermission = 88;
							}
							else if(permission.equalsIgnoreCase("Deny")){
								geolocationPermission = 89;
							}
							else if(permission.equalsIgnoreCase("Ask")){
								geolocationPermission = 87;
							}
							else if(permission.equalsIgnoreCase("not_set")){
								geolocationPermission = 0;
							}
						}
					}
				}
			}
		}
		else{
			geolocationPermission = -1;
		}	
	}
	
	public final void setWebappTypeFromUrl(String type){
		boolean status = false;
		if( type !=null ){
			int endOfPath = type.lastIndexOf('/');
			if(endOfPath != -1){
				type = type.substring(0,endOfPath);
			}
			if(type.equals("webapp1_0")) {
				type = "webapp";
				
			}
			status = true;
			((PageLoader)listener).pageRedirectSeen = true;
		}
		this.webappType = type;
		if(appCacheEntry != null && kind != 2 && !hasFlag(0x1000000)) {
			appCacheEntry.isWebApp = status;
		}
	}
	
	public final void setAppName(String name) {
		appName = name;
		if(appCacheEntry != null) {
			appCacheEntry.hoverText = appName;
		}
	}
}
