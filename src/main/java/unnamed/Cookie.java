/*
 * Parses one cookie string of the form name=value with an optional max-age attribute, and while
 * constructing it adds, replaces or removes the entry for that name in the shared
 * PageConnection.cookieJar. serialize joins the expires, value and name fields into one string.
 */
package unnamed;

public final class Cookie {
    
    /**
     * Holds -1 when there is no max-age, and an absolute time in milliseconds when max-age is
     * positive. Otherwise it holds the parsed age itself, which is 0 when the age is unparsable or
     * has no '='.
     */
    public long    expires;
    public String  value;
    public String  name;
    
    public Cookie() {
        this.expires = 0;
        this.value   = null ;
        this.name    = null ;
    }
    
    /**
     * For example "id=abc; Max-Age=60" gives name "id", value "abc", and expires about 60000 ms
     * after the current time.
     */
    public Cookie(String stringData) {
        this.expires = 0;
        this.value   = null ;
        this.name    = null ;
        
        // We only support max age
        int ageIndex = stringData.toLowerCase().indexOf("max-age");
        
        // Get pair
        int stop = stringData.indexOf('=');
        long cookieAge = -1;
        // The name is the trimmed text before the first '='. With no '=', or a leading one, the
        // name stays null.
        if(stop > 0) {
           this.name  = stringData.substring(0, stop      );
           if(this.name != null) {
               this.name = this.name.trim();
           }
        }
        int start = stringData.indexOf('=', 0    );
        stop  = stringData.indexOf(';');
        if(stop == -1) {
            stop = stringData.length();
        }
        // If a ';' comes before the first '=', the value stays null. With no '=' at all, start is
        // -1 and the value is the text from index 0 up to the ';'.
        if(stop > start) {
            this.value = stringData.substring(start + 1, stop);
            if(this.value != null) {
                this.value = this.value.trim();
            }
        }
        
        // Check for age
        if(ageIndex != -1) {
            // Check if we already have this cookie
            boolean inList = PageConnection.cookieJar.containsKey(this.name);
            // The age is the text between the '=' that follows "max-age" and the next ';' or the
            // end of the string.
            int start2 = stringData.toLowerCase().indexOf('=', ageIndex);
            if(start2 != -1) {
                ageIndex = stringData.toLowerCase().indexOf(';', start2);
                if(ageIndex == -1) {
                    ageIndex = stringData.toLowerCase().length();
                }
                
                
                try {
                    cookieAge = Long.parseLong(stringData.toLowerCase().substring(start2 +1, ageIndex));
                } catch (NumberFormatException error) {
                    // An unparsable age counts as 0, which removes any existing jar entry below.
                    cookieAge = 0;
                }
                
                if(cookieAge > 0) {
                    // Add the cookie
                    cookieAge = System.currentTimeMillis() + (cookieAge*1000);
                    PageConnection.cookieJar.put(this.name, this);
                } else if (inList) {
                    // Remove the cookie
                    PageConnection.cookieJar.remove(this.name);
                }
                this.expires = cookieAge;
                return;
            } else {
                // Remove this cookie if it exists
                if(inList) {
                    PageConnection.cookieJar.remove(this.name);
                }
            }
                
            this.expires = 0;
            return;
        } else {
            // Without max-age the cookie is always stored in the jar and marked with -1.
            PageConnection.cookieJar.put(this.name, this);
            this.expires = -1;
        }
        
        return;
    }
    
    /**
     * The fields are written in the order expires, value, name, separated by the 0x1E character. A
     * null value or name is appended as the text "null".
     */
    public final String serialize() {
        StringBuffer cache = new StringBuffer(30);
        cache.append(this.expires);
        cache.append((char)0x1E);
        cache.append(this.value  );
        cache.append((char)0x1E);
        cache.append(this.name   );
       
        return cache.toString();
    }
    
}
