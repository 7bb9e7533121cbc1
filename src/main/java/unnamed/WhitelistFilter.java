package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

public final class WhitelistFilter implements UiConstants {
    private static HistoryStore store;
    
    private static final String[] filterKeys = { "action", "value",
	                                         "max_age" };
    
    public static WhitelistFilter instance;
    
    public boolean enabled;
    
    public WhitelistFilter() {
        store = createStore();
        
        enabled = true;
    }

    public static final WhitelistFilter getInstance() {
        if (instance == null) {
            Class lock = selfClass != null ? selfClass : 
                 (selfClass = WhitelistFilter.loadClass("unnamed.WhitelistFilter"));
            
            synchronized (lock) {
                if (instance == null)
                    instance = new WhitelistFilter();
            }
        }
        
        return instance;
    }
    
    public static final boolean isWhitelisted(String host) {
        boolean result = false;
        
        if (host == null || host.trim().length() < 1)
            return false;
             
        try {
            host = StringUtil.normalize(host.toLowerCase());
    	
      	    for (int i = 0; i < store.size(); i++) {
                DeviceItem historyItem = store.getItem(i);
    		    String pattern = historyItem.url;
    		    
    		    if (System.currentTimeMillis() >= historyItem.expiresAt) {
    		        store.removeAt(i);
    		        
    		        i--; continue;
    		    }
    		    
    		    if (pattern.startsWith("//")) {
    		        String tempPattern = StringUtil.canonicalize(host);
    		        
    		        result = 
        		         matchPattern(tempPattern,
        		    		      pattern.substring(2), '*');
    		    } else {
        		    result = 
        		         matchPattern(host, pattern, '*');
    		    }
    		    
    		    if (result) {
    		        // mark the matching entry as accessed
    		        store.markAccessed(i, true);

    		        break;
    		    }
            }
        } catch (Exception e) {
            result = false;
        }
        
        return result;
    }
    
    private static boolean matchPattern(String query,
                                  String wildcards, char marker) {
        boolean match = false;
        
        String[] chunks = StringUtil.split(wildcards, marker);
        String target = query;
        
        int pre_idx = wildcards.charAt(0) == marker ? 1 : 0;
        int post_idx = wildcards.charAt(wildcards.length() - 1) == marker ? 1 : 0;
        
        if (pre_idx == 0 && !query.startsWith(chunks[0]))
            return false;
        
        if (post_idx == 0 && !query.endsWith(chunks[chunks.length - 1]))
            return false;
        
        for (int i = 0; i < chunks.length; i++) {
            if (chunks[i].equals("")) continue;
            
            int idx = -1;
            if (-1 == (idx = target.indexOf(chunks[i])))
                return false;
            
            if (i < chunks.length -1)
        	target = 
        	    target.substring(idx + chunks[i].length());
        	
            match = true;
        }
        
        return match;
    }

    private static HistoryStore createStore() {
        if (store == null)
            store = new HistoryStore("whitelist",
                  	30,
                  	0);
        
        return store;
    }
    
    /**
     * Looks up the entry of the store by its name.
     * 
     * @param identifier name of the entry
     * @return index of the entry, or -1
     */
    private int indexOfEntry(String identifier) {
        return store.indexOfName(identifier);
    }
    
    private int addEntry(String pattern, long maxAge) {
        return store.addTitled(pattern, maxAge);
    }
    
    /**
     * Removes given entry from the store
     * @param name of the entry to be deleted
     * @return index of the removed item
     */
    private int removeEntry(String name) {
        int index;
        
        if ((index = indexOfEntry(name)) != -1) {
            // delete the removed field
            store.removeAt(index);
        }
        
        return index;
    }
    
    /**
     * Clears all entries associated with this collection
     */
    public final void clearEntries() {	
	store.clearAll();
    }

    public final void loadConfig(byte[] data) {
        Vector tokens = new Vector();
        
        boolean isToken = false;
        int startTag = 0, tokenLength = 0;
        
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '<') {
                isToken = true; startTag = i + 1;
            } else if (data[i] == '>') {
                isToken = false;
                
                try {
                    tokens.addElement(new String(data, startTag, tokenLength, "UTF-8"));
                } catch (UnsupportedEncodingException uee) {}
                
                tokenLength = 0;
            } else if (isToken) {
                tokenLength++;
            }
        }
        
        String token;
        boolean inWhitelist = false;
        
        Enumeration e = tokens.elements();
        while (e.hasMoreElements()) {
            token = ((String) e.nextElement()).trim();
            
            if (token.toLowerCase().equals("whitelist")) {
                inWhitelist = true;
                
                continue;
            } else if (token.toLowerCase().equals("/whitelist")) {
                inWhitelist = false;
                
                continue;
            }
            
            if (inWhitelist && token.toLowerCase().
                              startsWith("filter ")) {
                int value_offset = 0, max_age_offset = 0;
                int start_offset = 0, end_offset = 0;
                
                int offsets[] = new int[] { -1, -1, -1 };
                String values[] = new String[3];
                
                boolean stop = false;
                
                for (int i = 0; i < offsets.length; i++) {
                    if ((offsets[i] =
                         token.toLowerCase().
                         indexOf(filterKeys[i])) == -1) {
                        if (i == 0) // hasAction?
                            stop = true;
                        else if (i == 1)
                            if ("add".equals(values[0]) ||
                                "remove".equals(values[0]))
                                stop = true;
                        
                        if (stop) break;
                        
                        continue;
                    }
                    
                    value_offset = start_offset = 0;
                    end_offset = 0;
                    
                    start_offset = token.indexOf('"', offsets[i]);
                    if ((end_offset = token.indexOf('"',
                                     start_offset + 1)) > start_offset) {
                        values[i] = token.substring(start_offset + 1,
                                                    end_offset);
                    }
                    
                    if (i == 0 && ("removeall".equals(values[0]) ||
                        "report".equals(values[0]) || "disable".equals(values[0])))                     
                        break;
                    else if (i == 1 && "remove".equals(values[0]))
                        break;
                }
                
                if (stop) continue;
                
                // perform operation
                if ("removeall".equals(values[0])) {
                    clearEntries();
                    
                    continue;
                } else if ("report".equals(values[0])) {
                    // nothing to do for reports
                    continue;
                } else if ("disable".equals(values[0])) {
                    enabled = false;
                    
                    continue;
                }
                
                String value = values[1];                        
                if (value != null && value.indexOf("**") != -1)
                    value = collapseRepeats(values[1], '*');
                
                if ("add".equals(values[0])) {
                    int maxAge = 7 * 24 * 60 * 60;
                        
                    if (offsets[2] != -1) {
                        int mage = 0;
                        maxAge = ((mage =
                                  StringUtil.parseIntOrDefault(values[2], 0)) > 0) ? mage : maxAge;
                    }
                        
                    addEntry(value.toLowerCase(), maxAge);
                } else if ("remove".equals(values[0])) {
                    removeEntry(value.toLowerCase());
                }
            }
        }
    }
    
    private String collapseRepeats(String str, char div) {
        StringBuffer buffer = new StringBuffer(str);
        
        char ch;
        char last = ' ';
        
      	for (int i = 0; i < buffer.length(); i++) {
      	    if ((ch = buffer.charAt(i)) == div)
      		if (last == div) {
                    buffer.deleteCharAt(i);
                    
                    i--;
      		} else
      		    last = ch;
      	    else
      		last = ch;
	}
      	
      	return buffer.toString();
    }
    
    public static Class selfClass;
    
    public static final Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
