package unnamed;

import java.io.InputStream;

public final class HttpRequest2 extends HttpRequest implements UiConstants {

	public BrowserPage2 browserPage;
	public InputStream backupStream = null;
	public byte[] body2;
	public BrowserPage appCacheEntry;	
	public int kind;
	public int method;
	private String url2;
	public String baseUrl;
	public String referrer;
	public int flags = 0;
	public int priority2 = -1;
	public int cacheMode = -1;
	public String cacheKey;
	public String requestTag;
	public int maxSize = -1;
	public int maxAge = -1;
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
	public boolean deferredFlag = false;
	public InputStream inputStream;
	public int inputLength;
	public int backupLength = 0;
	public int weight = 100;
	public boolean trusted = false;
	public long contentLength = -1;
	public boolean dirty = false;
	
	public String appCacheImageList=null;
	public String appCacheImageListText=null;
	private static int instanceCount = 0;
	public boolean checkedFlag = false;
	public boolean forwarded = false;
    
	/**
	 * Construct a standard HTTP request
	 */ 
	public HttpRequest2(Listener owner_, int kind_, int method_, String url_, byte[] body_, String cacheKey_, int flags_, int priority_, int cacheMode_, int maxSize_, int maxAge_) {
		super(url_, (method_ == 0) ? "GET" : "POST");
		body = owner_;
		instanceCount++;
		kind = kind_;
		method = method_;
		setUrl(url_);
		baseUrl = url2;
		body2 = body_;
		cacheKey = cacheKey_;
		flags |= flags_;
		priority2 = priority_;
		cacheMode = cacheMode_;
		maxSize = maxSize_;
		maxAge = maxAge_;
	}
	
	public HttpRequest2(Listener owner_, int kind_, int method_, String url_, String cacheKey_, int flags_, int priority_, int cacheMode_, int maxSize_, int maxAge_, BrowserPage appCacheEntry) {
		super(url_, (method_ == 0) ? "GET" : "POST");
		body = owner_;
		instanceCount++;
		kind = kind_;
		method = method_;
		setUrl(url_);
		baseUrl = url2;			
		this.appCacheEntry = appCacheEntry;
		if(this.appCacheEntry != null) {
			this.appCacheEntry.hoverText = appName;
		}
		cacheKey = cacheKey_;
		flags |= flags_;
		priority2 = priority_;
		cacheMode = cacheMode_;
		maxSize = maxSize_;
		maxAge = maxAge_;
		
	}
	private void parseWebappUrl(){
		if(url2 !=null && url2.indexOf("type=webapp") != -1){
			String[] urlTypeSplit= StringUtil.splitAt(url2,"type=");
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
					String ut = new String(ParsedUrl.decodePercentBytes(originSplit[1]));
					this.setAppName(ut);
					baseUrl = originSplit[0];
				}catch(Exception e){
					//Could not parse the App Name
				}
			}
			appCacheImageList = eo.getInstance().loadText(url2);
			appCacheImageListText=(eo.getInstance().describeEntries(url2));
			url2 = baseUrl;
		}
	}
	
	public final String getAppCacheImageList()
	{
		System.out.println("getAppCacheImageList: imageList="+this.appCacheImageListText);
		return this.appCacheImageListText;
	}
	
	public final void setUrl(String url) {
		if (url != null) { url = url.trim(); }
		this.url2 = url;
		parseWebappUrl();
		super.setUrl(url2);
	}
	
	public final String getFullUrl() {
		if (method == 0 && body2 != null) {
			return url2 + "?" + body2.toString();
		}
		return url2;
	}

	public final void detachCacheEntry() {
		appCacheEntry = null;
	}

	public final void addFlags(int flags_) {
		flags |= flags_;
	}
	
	public final boolean hasFlag(int flag) {
		return ((flags & flag) != 0);
	}
	
	public final static String withWebappType(String url, HttpRequest2 request){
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
		inputLength = size;
	}
	
	public final void setBackupStream(InputStream stream, int size) {
		backupStream = stream;
		backupLength = size;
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
	
	public final boolean hasFlagBit12() {
		return ((contentTypeFlags & 0x1000) != 0);
	}
	
	public final String getBaseDomain() {
		return super.url.domain;
	}
	
	/**
	 * Returns a copy of this request, with alternate flags
	 */
	public final HttpRequest2 copyForRedirect() {
		String newUrl;
		if (originPath == null || originPath.length() == 0) {
			newUrl = HttpUtil.resolveUrl(originUrl, HttpUtil.stripQuery(url2));
		} else {
			newUrl = HttpUtil.resolveUrl(originUrl, originPath);
		}
		HttpRequest2 out = new HttpRequest2(body, kind, 0, newUrl, null, cacheKey, flags & ~ 0x80, priority2, cacheMode, maxSize, maxAge);
        out.skipCache = skipCache;
        out.baseUrl = baseUrl;
        out.redirectDepth = redirectDepth + 1;
        return out;
	}
	
	public final HttpRequest2 copyWithUrl(String targetUrl, int targetKind) {
		HttpRequest2 out = new HttpRequest2(body, targetKind, method, targetUrl, null, cacheKey, flags & ~ 0x80, priority2, cacheMode, -1, -1);
        out.skipCache = skipCache;
        out.noCache = noCache;
        if (deferredFlag) { out.markDeferred(); }
        out.requestTag = requestTag;
        out.forwarded = forwarded;
        out.preserveFlags = preserveFlags;
        return out;
	}
	
	public final HttpRequest2 copyWithData(int targetKind, byte[] targetData) {
		HttpRequest2 out = new HttpRequest2(body, targetKind, 1, this.getUrl(), targetData, cacheKey, flags & ~ 0x80, priority2, cacheMode, maxSize, maxAge);
        out.skipCache = skipCache;
        if (targetKind == 5) { out.contentLength = contentLength; }
        out.requestTag = requestTag;
        out.setWebappTypeFromUrl(webappType);
        out.setAppName(appName);
        
        //Without a URL the copy falls back to the cache key as its baseUrl
        if(this.getUrl() != null) {
        	out.baseUrl = this.getUrl();
        }
        else {
        	out.baseUrl = this.cacheKey;
        }
        return out;
	}
	
	public final void markComplete() {
		completeFlag = true;
	}

	public final void markDeferred() {
		deferredFlag = true;
	}
	

	/* Example geolocationPermissionString= geolocation=Allow, sb=Deny*/
	public final void setGeolocationPermission(String permissionString){
		if(permissionString != null){
			String[] split = StringUtil.splitByChar(permissionString, ',');
			
			for (int i = 0; i < split.length; i++) {
				String[] temp = StringUtil.splitByChar(split[i], '=');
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
			((PageLoader)body).pageRedirectSeen = true;
		}
		this.webappType = type;
		if(appCacheEntry != null && kind != 2 && !hasFlag(0x1000000)) {
			appCacheEntry.hasFocus = status;
		}
	}
	
	public final void setAppName(String name) {
		appName = name;
		if(appCacheEntry != null) {
			appCacheEntry.hoverText = appName;
		}
	}
}
