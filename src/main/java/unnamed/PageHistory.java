/*
 * Keeps a single browser back/forward history as a list of entries with a cursor (currentIndex)
 * and a forward limit (lastIndex). Alongside it sits a cache of PageCacheEntry objects keyed by
 * window id. pushEntry adds entries and truncates forward history, while goBack/goForward move the
 * cursor. The can* and get* helpers may detach neighbouring or trailing pages as a side effect.
 * Memory is kept under nWeb's heapBudget by recalcUsage and reclaimMemory, which detach pages
 * starting from the entries farthest from the cursor. hasPendingNav records a push that was
 * skipped, so that back returns to the current entry itself.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;


public final class PageHistory
    implements UiConstants
{

    /**
     * Private; the only instance is the static field below.
     */
    private PageHistory()
    {
        entries = new Vector();
        currentIndex = -1;
        lastIndex = -1;
        hasPendingNav = false;
        StringUtil.parseIntOrDefault(nWeb.getInstance().getAppProperty("Velvavio-Fastback"), 2);
        pendingPage = null;
        usedBytes = 0;
    }

    public final void reset()
    {
        entries.removeAllElements();
        currentIndex = -1;
        lastIndex = -1;
        hasPendingNav = false;
        clearCache();
    }

    /**
     * Leaves the active entry as the single entry at index 0, and keeps only its window's cache.
     * With no active page, the id passed is -1, so every cache key other than -1 is removed.
     */
    public final void retainCurrent()
    {
        PageElement pageelement = getActiveEntry();
        int i = pageelement != null && pageelement.page != null ? pageelement.page.windowId : -1;
        entries.removeAllElements();
        if(pageelement != null)
        {
            entries.addElement(pageelement);
            lastIndex = 0;
            currentIndex = 0;
        }
        clearCacheExcept(i);
    }

    /**
     * Cuts off forward history, then keeps cache entries only for windows still referenced by a
     * remaining page whose documentMode is not 2.
     */
    public final void pruneUnreferenced()
    {
        // Example: 3 entries with currentIndex 2 means nothing lies ahead, so the method returns
        // and the cache is untouched.
        if(entries.size() <= currentIndex + 1)
            return;
        if(currentIndex > -1)
        {
            entries.setSize(currentIndex + 1);
            lastIndex = currentIndex;
        }
        if(!hasCachedPages())
            return;
        // ai collects distinct window ids; i and j are always advanced together. Example:
        // remaining pages of windows 4, 4, 7, all cached, give ai {4, 7} and i = 2.
        int ai[] = new int[entries.size()];
        int i = 0;
        int j = 0;
        
        PageElement element;
        for(Enumeration enumeration = entries.elements(); enumeration.hasMoreElements();)
        {
            element = (PageElement)enumeration.nextElement();
            BrowserPage page;
            if((page = element.page) != null && page.documentMode != 2)
            {
                int id = page.windowId;
                if(isCached(id))
                    if(j == 0)
                    {
                        ai[j] = id;
                        j++;
                        i++;
                    } else
                    {
                        boolean flag = false;
                        for(int k = 0; k < i; k++)
                            if(id == ai[k])
                            {
                                flag = true;
                                break;
                            }

                        if(!flag)
                        {
                            ai[j] = id;
                            j++;
                            i++;
                        }
                    }
            } 
                
        }
        

        if(i > 0) {
            retainCache(ai, i);
        }
        else {
            clearCache();
        }
        
    }

    /**
     * Side effect: a painted page in the previous entry is detached by releasePage. At index 0 a
     * pending navigation still allows back, because the current entry is then the target.
     */
    public final boolean canGoBack()
    {
        if(currentIndex > 0)
            releasePage(currentIndex - 1);
        // current index > 0 OR (current index = 0 AND pendingNav)
        return currentIndex > 0 || currentIndex == 0 && hasPendingNav;
    }

    public final boolean canGoForward()
    {
        if(currentIndex < lastIndex)
            releasePage(currentIndex + 1);
        if(currentIndex < lastIndex)
            return true;
        else
            return false;
    }

    /**
     * With a pending navigation, the target is the current entry, because the skipped page was
     * never pushed. Example: currentIndex 0 with hasPendingNav returns entryAt(0).
     */
    public final PageElement getPreviousEntry()
    {
        Object obj = null;
        if(canGoBack())
            obj = entryAt(!hasPendingNav ? currentIndex - 1 : currentIndex);
        return ((PageElement) (obj));
    }

    public final PageElement getNextEntry()
    {
        Object obj = null;
        if(canGoForward())
            obj = entryAt(currentIndex + 1);
        return ((PageElement) (obj));
    }

    /**
     * Reads the selected flag directly; unlike getPreviousEntry it neither checks canGoBack nor
     * releases anything.
     */
    public final boolean isPreviousWebapp()
    {
        PageElement pageelement = entryAt(currentIndex - 1);
        if(pageelement != null)
            return pageelement.selected;
        else
            return false;
    }

    public final String getCurrentUrl()
    {
        PageElement pageelement = findLastWebappEntry();
        if(pageelement == null)
            return null;
        else
            return pageelement.value;
    }
    
    /**
     * Searches backwards for the last selected entry and moves both currentIndex and lastIndex to
     * it. It then removes every later entry and releases its page. Example: 5 entries selected at
     * 1 and 3 leave currentIndex = lastIndex = 3 and remove entry 4. With no selected entry,
     * nothing changes and null is returned. getCurrentUrl, getCurrentPage and getCurrentTitle all
     * mutate history through this method.
     */
    private PageElement findLastWebappEntry() {
        PageElement activeEntry = null;
        for(int i = entries.size() - 1; i >= 0; i--)
            if((activeEntry = entryAt(i)) != null && activeEntry.selected)
            {
                lastIndex = i;
                currentIndex = i;
                break;
            } else
            {
                // Cleared so that a loop ending without a match leaves null.
                activeEntry = null;
            }

        if(activeEntry != null)
        {
            for(int k = entries.size() - 1; k > currentIndex; k--)
            {
                releaseEntryPage(k);
                entries.removeElementAt(k);
            }

        }
        return activeEntry;
    }

    public final BrowserPage getCurrentPage()
    {
        PageElement pe;
        if((pe = findLastWebappEntry()) != null) {
            return pe.page;
        }
        else
            return null;
    }

    public final String getCurrentTitle()
    {
        PageElement pageelement = findLastWebappEntry();
        if(pageelement == null)
            return null;
        else
            return pageelement.label;
    }

    /**
     * For a selected entry, the element at currentIndex is removed and lastIndex becomes one less;
     * currentIndex is left unchanged. In every case the navigator's hasSelectedEntry flag is then
     * recomputed from the remaining entries.
     */
    private void dropEntry(PageElement entry)
    {
        if(entry == null) {
            return;
        }
        boolean flag;
        if(entry.selected)
        {
            int i = currentIndex;
            releaseEntryPage(i);
            entries.removeElementAt(i);
            lastIndex = i - 1;
        }
        flag = false;
        for(int j = entries.size() - 1; j >= 0; j--)
        {
            PageElement pe;
            if((pe = entryAt(j)) != null && pe.selected)
                flag = true;
        }

        BrowserScreen.getInstance().navigator.hasSelectedEntry = flag;
    }

    private boolean isSameUrlBase(PageElement entry, BrowserPage page, String s1)
    {
        if(entry == null || entry.page == null || page == null || s1 == null) {
                return false;
        } else if(entry.selected && entry.page.windowId != page.windowId)
        {
            String s2= entry.page.getBaseUrl();
            if(s2 == null) {
                return false;
            }
                        
            // compare the URLs without their query parts
            if(s2.indexOf("?") > 0)
                s2 = s2.substring(0, s2.indexOf("?"));
            if(s1.indexOf("?") > 0)
                s1 = s1.substring(0, s1.indexOf("?"));
            return s2.equals(s1);
        } else {
            return false;
        }
    }

    /**
     * Detaches only a painted page, and does not call onHide or touch the cache, unlike
     * releaseEntryPage. Pages that are not painted stay attached.
     */
    private void releasePage(int index)
    {
        if(index < 0 || index >= entries.size()) {
            return;
        }
        PageElement pe;
        if((pe = (PageElement)entries.elementAt(index)) == null) {
            return;
        }
        BrowserPage browserpage;
        if((browserpage = pe.page) != null && browserpage.painted)
        {
            pe.page = null;
            if(BrowserScreen.isStartPageOf(browserpage))
                pendingPage = null;
        }
    }

    public final String getPreviousTitle()
    {
        PageElement pe = getPreviousEntry();
        if(pe == null)
            return null;
        else
            return pe.label;
    }

    public final String getNextTitle()
    {
        PageElement pe = getNextEntry();
        if(pe == null)
            return null;
        else
            return pe.label;
    }

    /**
     * A painted pending page is detached from its entry and the field is cleared, so null is
     * returned. A page that is not painted gets its view disposed and is returned, and the field
     * keeps it.
     */
    public final BrowserPage takePendingPage()
    {
        if(pendingPage != null)
            if(pendingPage.painted)
            {
                for(int i = 0; i < entries.size(); i++)
                {
                    PageElement pe = (PageElement)entries.elementAt(i);
                    if(pe.page == pendingPage)
                    {
                        pe.page = null;
                        break;
                    }
                }

                pendingPage = null;
            } else
            {
                pendingPage.disposeView();
            }
        return pendingPage;
    }

    /**
     * Disposes the view but keeps the field, so each call disposes it again.
     */
    public final BrowserPage getNextPage()
    {
        if(nextPage != null) {
            nextPage.disposeView();
        }
        return nextPage;
    }

    /**
     * Checked only when browserpage is the active entry's page. Returns true when headroom, still
     * at most 153600 after reclaiming, remains so. Example: budget 1000000, usedBytes 800000, i
     * 100000 leaves 100000, so memory is reclaimed and the check is repeated with the refreshed
     * usedBytes.
     */
    public final synchronized boolean canAllocate(BrowserPage browserpage, int i)
    {
        boolean flag = false;
        PageElement pe = entryAt(currentIndex);
        int budget;
        if(browserpage != null && pe != null && pe.page == browserpage && (budget = nWeb.getInstance().heapBudget) - (usedBytes + i) <= 153600)
        {
            reclaimMemory(browserpage.isWebApp ? 512000 : 307200);
            if(budget - usedBytes - i <= 153600)
                flag = true;
        }
        return flag;
        
    }

    /**
     * Escalates in steps. First it reclaims from other entries, then calls persistRange(0) on the
     * current page, then repaintPage. It stops as soon as budget minus total usage, the current
     * page included, reaches 153600.
     */
    public final synchronized void ensureMemory()
    {
        int total = reclaimMemory(153600);
        int budget = nWeb.getInstance().heapBudget;
        if((budget - total) >= 153600)
            return;
        PageElement pageelement = entryAt(currentIndex);
        if(pageelement == null)
            return;
        if(pageelement.page == null)
            return;
        pageelement.page.persistRange(0);
        if((budget - recalcUsage()) >= 153600)
            return;
        pageelement.page.repaintPage();
        recalcUsage();
    }

    /**
     * Returns total usage, the current page included, after detaching pages until budget minus
     * usage reaches i. The current entry is never released.
     */
    private int reclaimMemory(int i)
    {
        int j = recalcUsage();
        int budget = nWeb.getInstance().heapBudget;
        if((budget - j) >= i) {
            return j;
        }
        
        int k = entries.size();
        int l = 0;
        int i1 = k - 1;
        // release pages from whichever end lies farther from the current entry
        while((budget - j) < i) {
            if(l < currentIndex || i1 > currentIndex)
            {
                
                PageElement pageelement = null;
                int j1;
                
                if (currentIndex - l > i1 - currentIndex) {
                    j1 = l++;
                } else {
                    j1 = i1--;
                }
                if((pageelement = entryAt(j1)) != null && pageelement.page != null)
                {
                    // Sizes are subtracted before releaseEntryPage, which clears the page
                    // reference.
                    j -= pageelement.page.getSizeEstimate();
                    usedBytes -= pageelement.page.getSizeEstimate();
                    releaseEntryPage(j1);
                }
            } 
            else
                break;
        }
        return j;
    }

    /**
     * Returns the sum of the size estimates of all attached pages. usedBytes gets the same sum
     * without the current entry's page. Example: pages of 100, 200 and 300 with current 1 return
     * 600 and set usedBytes to 400.
     */
    private int recalcUsage()
    {
        usedBytes = 0;
        int i = 0;
        int j = entries.size();
        for(int k = 0; k < j; k++)
        {
            PageElement pageelement;
            if((pageelement = entryAt(k)) != null && pageelement.page != null)
            {
                int l = pageelement.page.getSizeEstimate();
                i += l;
                boolean flag;
                if(flag = k == currentIndex ? true : false)
                    continue;
                
                usedBytes += l;
            }
        }

        return i;
    }

    /**
     * A null or splash URL only sets hasPendingNav and records nothing. Otherwise the current
     * entry is either reused for page, or a new entry is added after the cursor and all forward
     * history is dropped.
     */
    public final void pushEntry(String url, boolean flag, String s1, BrowserPage page, String s3)
    {
        if(hasPendingNav = url == null || isSplashUrl(url))
        {
            return;
        }
        if(page != null && page.referrerUrl != null) {
            if(BrowserScreen.getInstance().isSpecialPage())
            {
                pendingPage = page;
                if(page.referrerUrl.equals(BrowserScreen.startPageUrl))
                    url = BrowserScreen.startPageUrl;
            }
        }
        PageElement pageelement = getActiveEntry();
        BrowserPage browserpage = null;
        // The old page is handled only if it differs from the incoming one.
        if(pageelement != null && (browserpage = pageelement.page) != null && browserpage == page)
        {
            browserpage = null;
        }
        // The entry is reused when: a flagged push is in the same window with documentMode 1, or
        // an unflagged push repeats the current URL, or a flagged push matches the current entry's
        // base URL via s3.
        if(flag && browserpage != null && page.windowId == browserpage.windowId && page.documentMode == 1 || !flag && isCurrentUrl(url) || flag && isSameUrlBase(pageelement, page, s3))
        {
            if(browserpage != null)
            {
                if(flag)
                    browserpage.onDestroy();
                else
                    browserpage.onHide();
            }
            setActivePage(page);
            return;
        }
        if(browserpage != null)
            browserpage.onDestroy();
        // Example: entries 0..4 with current 2 move current to 3, release pages 4 and 3, set
        // lastIndex to 3, and shrink the list to 4 before slot 3 is replaced.
        currentIndex++;
        if(currentIndex <= lastIndex)
        {
            for(int i = lastIndex; i >= currentIndex; i--)
                releaseEntryPage(i);

        }
        lastIndex = currentIndex;
        entries.setSize(currentIndex + 1);
        pageelement = new PageElement(url, s1, page != null ? page.isWebApp : false);
        entries.setElementAt(pageelement, currentIndex);
        setActivePage(page);
    }

    private boolean isSplashUrl(String s)
    {
        return s.startsWith("file://splash_webapps.html") || s.startsWith("file://splash.html");
    }

    /**
     * Stored only for the current URL and never while a navigation is pending. offsetX goes into
     * line, which getActiveWidth returns, and offsetY goes into span, which getActiveHeight
     * returns.
     */
    public final void setScrollPosition(String url, int cursorX, int cursorY, int offsetX, int offsetY)
    {
        if(url == null || hasPendingNav)
            return;
        if(isCurrentUrl(url))
        {
            PageElement pageelement = entryAt(currentIndex);
            pageelement.start = cursorX;
            pageelement.end = cursorY;
            pageelement.line = offsetX;
            pageelement.span = offsetY;
        }
    }

    /**
     * Both URLs have "type=webapp1_0" replaced by "type=webapp" before an exact comparison, so the
     * two spellings count as the same URL.
     */
    public final boolean isCurrentUrl(String s)
    {
        if(s == null) {
            return false;
        }
        else
        {
            String s1 = getActiveUrl();
            if(s1 != null)
                s1 = StringUtil.replaceAll(s1, "type=webapp1_0", "type=webapp");
            if(s != null)
                s = StringUtil.replaceAll(s, "type=webapp1_0", "type=webapp");
            return s1 != null ? s1.compareTo(s) == 0 : false;
        }
    }

    public final String getPreviousUrl()
    {
        PageElement pageelement = getPreviousEntry();
        if(pageelement == null)
            return null;
        else
            return pageelement.value;
    }

    public final String getNextUrl()
    {
        PageElement pageelement = getNextEntry();
        if(pageelement == null)
            return null;
        else
            return pageelement.value;
    }

    /**
     * With a pending navigation the cursor stays put; clearing the flag makes the current entry
     * active again.
     */
    public final void goBack()
    {
        if(canGoBack())
        {
            if(!hasPendingNav)
                currentIndex--;
            hasPendingNav = false;
        }
    }

    public final void goForward()
    {
        if(canGoForward())
        {
            currentIndex++;
            hasPendingNav = false;
        }
    }

    public final String getActiveUrl()
    {
        PageElement pageelement = getActiveEntry();
        if(pageelement == null)
            return null;
        else
            return pageelement.value;
    }

    public final int getActiveScrollX()
    {
        PageElement pageelement = getActiveEntry();
        if(pageelement == null)
            return -1;
        else
            return pageelement.start;
    }

    public final int getActiveScrollY()
    {
        PageElement pageelement = getActiveEntry();
        if(pageelement == null)
            return -1;
        else
            return pageelement.end;
    }

    public final int getActiveHeight()
    {
        PageElement pageelement = getActiveEntry();
        if(pageelement == null)
            return 0;
        else
            return pageelement.span;
    }

    public final int getActiveWidth()
    {
        PageElement pageelement = getActiveEntry();
        if(pageelement == null)
            return 0;
        else
            return pageelement.line;
    }

    /**
     * Returns null for any index out of range, so callers may pass -1 or currentIndex ± 1 freely.
     */
    private PageElement entryAt(int index)
    {
        return ((index >= 0) && (index < entries.size())) ? (PageElement) entries.elementAt(index) : null;
    }

    public final BrowserPage getActivePage()
    {
        PageElement pe = getActiveEntry();
        if(pe != null)
            return pe.page;
        else
            return null;
    }

    private PageElement getActiveEntry()
    {
        if(currentIndex > -1)
            return entryAt(currentIndex);
        else
            return null;
    }

    /**
     * The target is looked up first, and canGoBack may already have detached its page, so null can
     * be returned. The active page is written into its window's cache when that window is cached,
     * then dropEntry runs.
     */
    public final BrowserPage backToPreviousPage()
    { 
        PageElement pageelement = getPreviousEntry();
        if(pageelement == null) {
            return null;
        }
        PageElement activeEntry;
        BrowserPage activePage = (activeEntry = getActiveEntry()) != null ? activeEntry.page : null;
        if(activePage != null) {
        	if(isCached(activePage.windowId)){
        		((MarkupPage)activePage).writeTo(getCache(activePage.windowId));
        	}
            dropEntry(activeEntry);
        }
        
        return pageelement.page;
    }

    /**
     * Saves the active page to its cache like backToPreviousPage but drops no entry.
     */
    public final BrowserPage forwardToNextPage()
    {
        PageElement pageelement = getNextEntry();
        if(pageelement == null) {
            return null;
        }
        BrowserPage activePage = getActivePage();
        if(activePage != null)
        {
            if(isCached(activePage.windowId)){
        		((MarkupPage)activePage).writeTo(getCache(activePage.windowId));
        	}
        }
        return pageelement.page;
    }

    /**
     * The current page is detached during reclaimMemory so that its size is not counted. The
     * headroom asked for is 0 for null, 512000 for a web app, 153600 while layout is pending, and
     * otherwise 307200.
     */
    public final synchronized void setActivePage(BrowserPage browserpage)
    {
        PageElement pageelement = getActiveEntry();
        if(pageelement != null)
            pageelement.page = null;
        int i = browserpage == null ? 0 : browserpage.isWebApp ? 512000 : browserpage.layoutPending ? 153600 : 307200;
        reclaimMemory(i);
        if(pageelement != null)
            pageelement.page = browserpage;
    }

    /**
     * Hides and detaches every page except the current one and the one at index i. A window's
     * cache is removed once no entry still holds a page of it. The pending and next pages are
     * hidden and cleared too.
     */
    public final void releaseAllExcept(int i)
    {
        int j = entries.size();
        for(int k = 0; k < j; k++)
        {
            boolean flag = k == currentIndex ? true : false;
            PageElement pageelement = entryAt(k);
            if(pageelement == null || pageelement.page == null || flag || k == i)
                continue;
            int l = pageelement.page.windowId;
            pageelement.page.onHide();
            pageelement.page = null;
            if(isCached(l) && !isPageInUse(l))
                removeCache(l);
        }

        if(pendingPage != null)
        {
            pendingPage.onHide();
            pendingPage = null;
        }
        if(nextPage != null)
        {
            nextPage.onHide();
            nextPage = null;
        }
        recalcUsage();
    }

    /**
     * The page is nulled before isPageInUse runs, so this entry does not count as a user of its
     * own window. The pending page is detached but neither hidden nor removed from the cache.
     * Returns whether a page was attached.
     */
    private boolean releaseEntryPage(int i)
    {
        PageElement pageelement = entryAt(i);
        int j = -1;
        if(pageelement != null)
        {
            if(pageelement.page != null && pageelement.page != pendingPage)
            {
                j = pageelement.page.windowId;
                pageelement.page.onHide();
            }
            boolean flag = pageelement.page != null;
            pageelement.page = null;
            if(j != -1 && isCached(j) && !isPageInUse(j))
                removeCache(j);
            return flag;
        } else
        {
            return false;
        }
    }

    public final boolean hasCachedPages()
    {
        if(pageData == null || pageData.isEmpty())
            return false;
        else
            return true;
    }

    public final boolean isCached(int i)
    {
        if(pageData != null)
            return pageData.containsKey(new Integer(i));
        else
            return false;
    }

    public final PageCacheEntry getCache(int i)
    {
        if(pageData != null)
            return (PageCacheEntry)pageData.get(new Integer(i));
        else
            return null;
    }

    /**
     * Replaces any existing cache for window i; j is the chunk count.
     */
    public final PageCacheEntry createCache(int i, int j)
    {
        if(pageData == null)
            pageData = new Hashtable();
        PageCacheEntry pagecacheentry = new PageCacheEntry(j);
        pageData.put(new Integer(i), pagecacheentry);
        return pagecacheentry;
    }

    public final boolean removeCache(int i)
    {
        if(pageData != null)
            return pageData.remove(new Integer(i)) != null;
        else
            return false;
    }

    public final void clearCache()
    {
        pageData = null;
    }

    public final void clearCacheExcept(int i)
    {
        if(pageData == null)
            return;
        Enumeration enumeration = pageData.keys();
        do
        {
            if(!enumeration.hasMoreElements())
                break;
            Integer integer;
            if((integer = (Integer)enumeration.nextElement()).intValue() != i) {
                pageData.remove(integer);
            }
        } while(true);
    }

    /**
     * Keeps only the keys that appear among the first i elements of ai.
     */
    public final void retainCache(int ai[], int i)
    {
        if(pageData == null || ai == null || i <= 0) {
            return;
        }
        Enumeration enumeration = pageData.keys();

        for(boolean flag = false; enumeration.hasMoreElements();)
        {
            Integer integer = (Integer)enumeration.nextElement();
            for(int j = 0; j < i; j++)
            {
                if(integer.intValue() != ai[j]) {
                    continue;
                }
                flag = true;
                break;
            }

            if(!flag) {
                pageData.remove(integer);
            }
            flag = false;
        }

    }

    /**
     * Looks only at entries, not at pendingPage or nextPage.
     */
    private boolean isPageInUse(int i)
    {
        for(Enumeration enumeration = entries.elements(); enumeration.hasMoreElements();)
        {
            PageElement pageelement = (PageElement)enumeration.nextElement();
            BrowserPage browserpage;
            if((browserpage = pageelement.page) != null && browserpage.windowId == i)
                return true;
        }

        return false;
    }

    /**
     * Calls resetForm on every history page in the given window.
     */
    public final void attachListener(int windowId, FormField actionableSet)
    {
        Enumeration enumeration = entries.elements();
        BrowserPage page;
        do
        {
            if(!enumeration.hasMoreElements()) {
                break;
            }
            page = ((PageElement)enumeration.nextElement()).page;
            if(page == null) {
                continue;
            }
            if(page.windowId == windowId) {
                page.resetForm(actionableSet);
            }
        } while(true);
    }

    /**
     * The active entry must exist. If its page is in window i, the entry's URL becomes the
     * "/more/<i>/0/1" path on the host from Config.getValue(1), using https when the page is
     * secure.
     */
    public final void updateMoreUrl(int i)
    {
        PageElement pageelement = getActiveEntry();
        if(pageelement.page != null && pageelement.page.windowId == i)
        {
            String s;
            if(pageelement.page.secure)
                s = new StringBuffer().append("https://").append(Config.getValue(1)).append("/more/")
                        .append(String.valueOf(i)).append("/0/1").toString();
            else
                s = new StringBuffer().append("http://").append(Config.getValue(1)).append("/more/")
                        .append(String.valueOf(i)).append("/0/1").toString();
            pageelement.value = s;
        }
    }

    public static PageHistory instance = new PageHistory();
    private Vector entries;
    /**
     * -1 when the history is empty.
     */
    private int currentIndex;
    private int lastIndex;
    /**
     * Window id to PageCacheEntry, null until createCache is first called or after clearCache.
     */
    private Hashtable pageData;
    private boolean hasPendingNav;
    public BrowserPage pendingPage;
    public BrowserPage nextPage;
    /**
     * Size of attached pages excluding the current entry's, as set by recalcUsage.
     */
    private int usedBytes;

}
