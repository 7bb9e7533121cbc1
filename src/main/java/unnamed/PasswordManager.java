package unnamed;

public final class PasswordManager implements UiConstants {
    private static PasswordManager instance;
    
    private HistoryStore passwordStore;

    private String account;
    private String attrName;
    private String attrValue;
    private String attrHint;
    
    private PasswordManager() {
	passwordStore = new HistoryStore("pwd_mgr", 
	                        30, 
	                     0);
    }
      
    public static final PasswordManager getInstance() {
	if (instance == null)
	    instance = new PasswordManager();

	return instance;
    }
    
    public final boolean isNeverSave(String url) {
        url = url.toLowerCase();
        
	int[] indices;
	if ((indices =
	     passwordStore.findIndices(2,
	                               "VelvavioNeverSave")) != null) {
	    String record;
	    
	    for (int i = 0; i < indices.length; i++) {
		record = (String)
				passwordStore.getField(8,
				                       				    indices[i]);
		
		if (record.equals(url))
		    return true;
	    }
	}  
	
	return false;
    }

    public final int findAttrId(String site,
			          String attr) {
	int id = -1;
	
	// substitute a placeholder name for nameless fields
	if (attr == null)
	    attr = "dummy_attr_name";
	
	int indices[];			    
	if ((indices =
	    passwordStore.findIndices(8,
				      site)) != null) {
	    for (int i = 0; i < indices.length; i++)
		if (attr.equals(getAttrName(indices[i])))
		    id = indices[i];
	}
	
	return id;
    }
    
    public final String getAttrName(int id) {
	return (String) passwordStore.getField(2, id);
    }
    
    public final String getAttrValue(int id) {
	return (String) passwordStore.getField(10, id);	    
    }

    public final String getAttrHint(int id) {
	return (String) passwordStore.getField(9, id);
    }

    public final boolean saveCredentials(String siteUrl, String name,  
                                         String value, String hint, FormField actionable) {
        this.account = siteUrl;	
        // substitute a placeholder name for nameless fields
        if (name == null)
            name = "dummy_attr_name";
        
	this.attrName = name;
	this.attrValue = value;
	this.attrHint = hint;
	
	int id = findAttrId(siteUrl, name);		    
	
	if (id == -1) {
	    notifyFailure(actionable);
	    
	    return false;
	}

	String storedName = (String) passwordStore.getField(2, id);
	String storedValue = (String) passwordStore.getField(10, id);	    
	String storedHint = (String) passwordStore.getField(9, id);

	if (!storedValue.equals(value) || !storedHint.equals(hint)) {
	    // stored values differ from the given ones
	    (new DialogScreen(393,
				BrowserScreen.getInstance(),
				null, null,
				new Object[] { actionable })).show();
	    
	    return false;
	}		    

	if (!storedName.equals(name))
	    passwordStore.upsert(siteUrl, name, value, hint);
	
	return true;
    }

    private void notifyFailure(FormField actionable) {
	// alert user on failure
	(new DialogScreen(392,
		    (TitleBarPage) ScreenManager.getInstance().getCurrentScreen(),
		    null, null, new Object[] { actionable })).show();
    }
    
    public final void requestLoad(FormField actionable) {
	BrowserScreen.getInstance().handleUrlRequest(actionable);
    }
    
    public final void requestSave(FormField actionable) {
	saveAndNotify(actionable);
    }
    
    public final void saveAndNotify(FormField actionable) {
	 
	passwordStore.upsert(account, attrName, attrValue, attrHint);
	
	BrowserScreen.getInstance().handleUrlRequest(actionable);
    }
    
    public final void resetStore() {
	passwordStore.clearAll();
	
	BrowserScreen.getInstance()
	.currentPage.clearPendingField();
    }
    
    public final void markNeverSave(FormField actionable) {
	passwordStore.upsert(account, "VelvavioNeverSave", null, null);
	
	requestLoad(actionable);
    }  
}
