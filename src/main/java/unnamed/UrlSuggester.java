package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Vector;

public final class UrlSuggester implements UiConstants {
  
  private String[] entries;
  private Vector results;
  private boolean fuzzyMatch;
  private String[] urlExtensions;
  
  public UrlSuggester(String[] urlHistory, boolean fuzzyMatch) {
    this.entries = urlHistory;
    this.fuzzyMatch = fuzzyMatch;
    results = new Vector();
    // Completion endings come from the comma-separated "urlExt" setting, which is "com" by
    // default.
    urlExtensions = StringUtil.split(nWeb.getConfig("urlExt", "com"), ',');
  }
  
  public final Suggestions suggest(String keywords) {
    if (entries == null) { return null; }

    Suggestions suggestions = new Suggestions();
    String s, extension = "", base = "", hostPrefix = "";
    int dotIndx = 0;
    
    // Every call clears and returns this same Vector, so the results of an earlier Suggestions
    // change when suggest runs again.
    results.removeAllElements();

    // Without fuzzy matching, keywords and entries are both lowercased, so the comparison ignores
    // case.
    if (keywords != null && !fuzzyMatch) {
      keywords = keywords.toLowerCase();
    }
    
    if (fuzzyMatch && keywords != null && keywords.length() > 0 &&
      !keywords.equals("www.") && !keywords.equals("http://www.") && !keywords.equals("https://www.")) {
      
      for (int i = 0; i < entries.length; i++) {
        if ((s = entries[i]).startsWith(keywords)) {
          if (!s.endsWith("\u001e")) { s = new StringBuffer().append(s).append("\u001e").toString(); }
          results.addElement(s);
          suggestions.prefixCount++;
        }
      }      
      
      // For example, "exa.c" gives base "exa." and extension "c", so with the default list
      // "exa.com" is suggested.
      if (keywords.indexOf('.') != -1) {
        base = keywords.substring(0, keywords.lastIndexOf('.') + 1);
        extension = keywords.substring(keywords.lastIndexOf('.') + 1);
      }

      // add url extensions to url base (everything up to the last dot)
      if (base.endsWith(".") && base.indexOf(' ') == -1) {
        for (int i = 0; i < urlExtensions.length; i++) {
          if (urlExtensions[i].startsWith(extension)) {
            s = new StringBuffer().append(base).append(urlExtensions[i]).toString();
            suggestions.prefixCount++;

            if (!results.contains(s) && !results.contains(new StringBuffer().append(s).append("\u001e").toString())) {
              results.addElement(s);
            }
          }
        }
      }
    }

    // With null or empty keywords, every entry not yet listed is added.
    for (int i = 0; i < entries.length; i++) {
      s = entries[i];
      boolean matchFound = fuzzyMatch ?
        StringUtil.matchesPrefix(keywords, s, false) :
        keywords != null && s.toLowerCase().startsWith(keywords);

      if ((matchFound || keywords == null || keywords.equals("")) &&
        !results.contains(s) && !results.contains(new StringBuffer().append(s).append("\u001e").toString())) {
          results.addElement(s);
      }
    }
    
    String a, b;
    
    for (int i = suggestions.prefixCount + 1; i < results.size(); i++) {
      b = (String)results.elementAt(i);
      results.removeElementAt(i);

      int j;
      for (j = i - 1; j >= 0; j--) {
        a = (String)results.elementAt(j);
        if (a.charAt(a.length() - 1) != '\u001e' &&
          b.charAt(b.length() - 1) == '\u001e') { continue; }
        break;
      }
      
      results.insertElementAt(b, j + 1);
    }
    
    suggestions.results = results;
    return suggestions;
  }
  
  public static class Suggestions {
    public Vector results = null;
    public int prefixCount = 0;
  }
  
}
