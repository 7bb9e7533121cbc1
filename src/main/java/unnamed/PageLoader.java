/*
 * Drives page loading for the browser: PageConnection tasks report each stage through onEvent,
 * which hands them to handlers for start, response, stop, cancel, completion and errors.
 * handleResponse picks an action from the status code and request flags, and renderPage builds the
 * new BrowserPage that switchPage puts on screen and commitPage records in PageHistory. loadState,
 * pendingResponse, lastResponse and activeRequest are shared by all of these. changeState moves
 * loadState through its values and updates the progress UI. finishRequest closes the stream and
 * starts any queued follow-up request, and flushQueuedPage must be called to commit a page whose
 * commit switchPage deferred.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.pki.CertificateException;

/**
 * Implements Listener so each PageConnection it opens calls back into onEvent with the loader as
 * its owner.
 */
public final class PageLoader implements Listener, UiConstants {

   /**
    * The page being shown and filled by the current load. switchPage replaces it, clearAll nulls
    * it, and most UI updates read it.
    */
   private BrowserPage currentPage;
   private WrapperView context;
   /**
    * -1 means idle. changeState sets every other value (0, 1, 2, 4, 5, 6, 50, 100), and state 3
    * drops back to -1 before changeState returns. Handlers check for -1 (idle) and 50 (stopped) to
    * ignore late events.
    */
   public byte loadState = -1;
   /**
    * A follow-up request, such as a retry, credentials, a 304 re-request or a dialog reply, that
    * finishRequest starts once the current load ends and then clears.
    */
   private PageRequest pendingResponse = null;
   /**
    * The request whose response was last rendered. commitPage uses its targetUrl, switchPage uses
    * its dialog, and getUrlFor uses its webapp type. It is cleared when the load completes and by
    * SubmitWaiter.
    */
   private PageRequest lastResponse = null;
   /**
    * Connection of the current load. startLoad sets it only for requests without flag 8192, and
    * handleStop ignores any other task.
    */
   private PageConnection activeRequest = null;
   /**
    * App property with its first seven characters dropped. startLoad turns on subrequests for any
    * URL ending with it. substring throws during class initialization if the property is shorter
    * than seven characters.
    */
   private static String startPageHost = nWeb.getInstance().getAppProperty("Velvavio-Start-PageUrl").substring(7);
   /**
    * Old page kept by switchPage when the new page's commit is deferred. flushQueuedPage hides it,
    * and cancelQueued hides and drops it.
    */
   private BrowserPage pendingPage;
   /**
    * New page, flags and rerender flag saved by switchPage for a later flushQueuedPage call.
    */
   private BrowserPage queuedPage;
   private int queuedFlags;
   private boolean queuedFlag;
   /**
    * Background wait that starts a form submit after page-cache conversion. stopLoading and a new
    * submitForm cancel it.
    */
   private SubmitWaiter loaderThread;
   /**
    * renderPage only ever sets this to true, for webapp pages. While it is true, changeState 1 and
    * 2 leave the progress animation running, and changeState 4 and 5 stop it.
    */
   public boolean pageRedirectSeen = false;
   public int lastStatusCode = -1;
   public boolean hasSelectedEntry = false;

   /**
    * Hands the config and the app instance to PageConnection. Static, so it works before any
    * loader exists.
    */
   public static final void initializeCache() {
      PageConnection.init(Config.getInstance(), nWeb.instance);
   }

   public PageLoader(WrapperView context) {
      this.context = context;
   }

   /**
    * Event codes: 0 start, 1 and 2 webapp notice, 4 response, 5 stop, 6 cancel, 7 error, 9
    * complete, and any other code is ignored. Everything thrown here, including the error that
    * code 7 rethrows, goes to one catch. Unless the task was already cancelled, handleError
    * reports it and the task is cancelled, and clearPendingFlag always runs.
    */
   public final void onEvent(int eventCode, HttpTask task) {
      try {
         switch(eventCode) {
            case 0:
               this.handleStart(task);
               break;
            case 1:
            case 2:
               PageRequest request2 = (PageRequest)task.request;
               if(request2.webappRequest) {
                  // The dialog is shown only for non-local webapp requests whose method is not 1
                  // and that lack flag 8.
                  boolean showDialog = request2.webappRequest && !request2.localOnly && request2.method != 1 && !request2.hasFlag(8);
                  DisplayScreen prompt = ScreenManager.getInstance().getCurrentScreen();
                  // Skips the dialog if screen 280 is already on top, so codes 1 and 2 arriving
                  // together show it only once.
                  if(showDialog && (prompt == null || prompt.screenId != 280)) {
                     String appName = request2.appName;
                     (new DialogScreen(280, (TitleBarPage)null, null, (String)null, new Object[]{request2, appName})).show();
                  }
               }
               break;
            case 4:
               this.handleResponse(task);
               break;
            case 5:
               this.handleStop(task);
               break;
            case 6:
               this.handleCancel(task);
               break;
            case 7:
               throw task.getError();
            case 9:
               this.handleComplete(task);
         }
      } catch (Throwable e) {
         if(!task.cancelled) {
            this.handleError(task, e);
            task.cancel();
         }

         this.clearPendingFlag(task);
      }

   }

   private void handleStart(HttpTask task) {
      PageRequest request1;
      // Requests with flag 8192 keep their state in ErrorReporter and never start the loader's
      // progress UI.
      if(!(request1 = (PageRequest)task.request).hasFlag(8192)) {
         this.changeState((byte)0, request1);
      }

   }

   private void handleStop(HttpTask task) {
      PageRequest request1 = (PageRequest)task.request;
      // A stop from a task that is no longer the active one must not change the current load's
      // state.
      if(task == this.activeRequest) {
         this.changeState((byte)50, request1);
         if(this.loadState != -1 && this.loadState != 0) {
            this.currentPage.markPainted();
         }
      }

   }

   private void handleComplete(HttpTask task) {
      PageConnection pageConnection = (PageConnection)task;
      PageRequest request1 = (PageRequest)task.request;
      // Both fields are cleared before finishRequest because finishRequest may start
      // pendingResponse, which sets a new activeRequest. Clearing them afterwards would lose that
      // new connection.
      this.lastResponse = null;
      this.activeRequest = null;
      this.finishRequest(pageConnection);
      // Only a plain 200 load with a targetUrl stores that URL under config key 9.
      if(pageConnection.statusCode == 200 && !request1.hasFlag(8192) && request1.targetUrl != null) {
         Config.set(9, request1.targetUrl);
      }

      int availableBytes;
      // Received bytes set the shown page size and add to the transfer total, and sent bytes add
      // to the total as well.
      if((availableBytes = pageConnection.getAvailableBytes()) > 0) {
         BrowserScreen.getInstance().setPageSize(availableBytes);
         BrowserScreen.getInstance().addBytesTransferred(availableBytes);
      }

      int bytesSent;
      if((bytesSent = pageConnection.bytesSent) > 0) {
         BrowserScreen.getInstance().addBytesTransferred(bytesSent);
      }

   }

   private void handleCancel(HttpTask task) {
      PageRequest request1;
      // Only requests that showed a dialog record the pair (11, 2). changeState 100 records the
      // same pair on errors.
      if((request1 = (PageRequest)task.request) != null && request1.showDialog) {
         HeaderRegistry.getInstance().recordPair((short)11, (short)2);
      }

   }

   private void clearPendingFlag(HttpTask task) {
      PageConnection pageConnection = (PageConnection)task;
      PageRequest request1;
      // Runs after every exception. A request marked fromCache whose connection will store into
      // the cache is no longer treated as coming from the cache.
      if((request1 = (PageRequest)task.request).fromCache && pageConnection.storeInCache) {
         request1.fromCache = false;
      }

   }

   /**
    * Turns a failure into UI. It refreshes an open upload dialog (409), moves to state 100, may
    * queue one retry after out-of-memory, and otherwise shows dialog 350. Its severity and text
    * come from the error type, and a code in parentheses marks which branch produced the text.
    */
   private void handleError(HttpTask task, Throwable error) {
      int severity = -1;
      String text = null;
      PageRequest request1 = (PageRequest)task.request;
      String errorMessage = task.message;
      int pageType = request1.kind;
      boolean isOom;
      // A "Document too large" out-of-memory error goes through the handling below but never gets
      // a dialog.
      boolean docTooLarge = (isOom = error instanceof OutOfMemoryError) && error.getMessage() != null && error.getMessage().startsWith("Document too large");
      DisplayScreen menu;
      if(this.currentPage != null && this.currentPage.hasCachedItems() && (menu = ScreenManager.getInstance().getCurrentScreen()) instanceof DialogScreen && menu.screenId == 409) {
         menu.onUpdate();
      }

      if(!request1.hasFlag(8192)) {
         // After this call loadState is 100 for any request without flag 8192, so the check below
         // passes. Only a flag-8192 request can still see 50, and such requests return right after
         // the check.
         this.changeState((byte)100, request1);
      }

      if(isOom) {
         // Every OutOfMemoryError cancels all nWeb work before the retry decision.
         nWeb.getInstance().cancelAll();
      }

      if(this.loadState != 50) {
         if(request1.hasFlag(8192)) {
            return;
         }

         // Reopens a cached flag-256 load with flag 2 added. Because flag 2 is excluded here, this
         // happens at most once per URL chain.
         if(request1.fromCache && request1.hasFlag(256) && !request1.hasFlag(16) && !request1.hasFlag(2)) {
            BrowserScreen.getInstance().openUrlWithFlags(request1.getUrl(), request1.flags | 2);
         }

         try {
            // For out-of-memory errors other than "Document too large": on a second failure
            // (retryPending), image requests go to handleDocument with mask true, and all requests
            // then fall through to the error dialog.
            if(isOom && !docTooLarge) {
               if(request1.retryPending) {
                  if(request1.hasImageFlag()) {
                     this.handleDocument(request1, true);
                  }
               } else {
                  // Retry only for certain request kinds: 1, 28 and 23, or 10 at state 0, for
                  // image requests, and 1 or 28 at state 0 or 1 otherwise.
                  boolean retry = request1.hasImageFlag() && (pageType == 1 || pageType == 28 || pageType == 10 && this.loadState == 0 || pageType == 23) || !request1.hasImageFlag() && (pageType == 1 || pageType == 28) && (this.loadState == 0 || this.loadState == 1);
                  if(retry) {
                     // queue a single retry of the same url once the current load is finished
                     PageRequest retryRequest;
                     (retryRequest = request1.copyForRedirect()).setUrl(request1.getUrl());
                     // retryPending stops the retry from queuing another retry, and finishRequest
                     // starts the request in pendingResponse. Returning here shows no dialog for
                     // the first failure.
                     retryRequest.retryPending = true;
                     this.pendingResponse = retryRequest;
                     return;
                  }
               }
            }

            if(error instanceof CertificateException) {
               // With useAltIcon set, certificate errors get their own dialog (240) instead of the
               // generic message.
               if(BrowserScreen.useAltIcon) {
                  (new DialogScreen(240, (TitleBarPage)ScreenManager.getInstance().getCurrentScreen(), -1, (String)null, new Object[]{request1})).show();
                  return;
               }

               severity = 50;
               text = StringTable.getString(146) + " (001)";
            } else if(error instanceof OutOfMemoryError) {
               severity = 50;
               text = StringTable.getString(146) + " (002)";
            } else if(error instanceof Error) {
               severity = 50;
               text = StringTable.getString(49) + " (003)";
            } else if(error instanceof IOException) {
               // IOExceptions whose text contains "size over" end silently, apart from the state
               // change to 100 above.
               if(error.toString().indexOf("size over") != -1) {
                  return;
               }

               // errorMessage is the task's message, not the exception's. For example, a message
               // over 256 characters gives severity 50 with text 119 "(004)".
               if(errorMessage != null) {
                  if(errorMessage.length() > 256) {
                     severity = 50;
                     text = StringTable.getString(119) + " (004)";
                  } else if(HttpUtil.isHttps(errorMessage) && !BrowserScreen.active) {
                     severity = 100;
                     text = StringTable.getString(134) + " (005)";
                  } else {
                     severity = 100;
                     text = StringTable.getString(119) + " (006)";
                  }
               }

               // Without a task message, the text is 49 with "(007)" if any content length was
               // reported and "(008)" otherwise.
               if(severity == -1 || text == null) {
                  if(task.contentLength > 0L) {
                     severity = 50;
                     text = StringTable.getString(49) + " (007)";
                  } else {
                     severity = 50;
                     text = StringTable.getString(49) + " (008)";
                  }
               }
            }
         } catch (Exception e) {
            // A failure while classifying still produces a dialog, marked "(100)".
            severity = 50;
            text = StringTable.getString(49) + " (100)";
         }

         // Defaults for errors that matched no branch, such as a RuntimeException: severity 100
         // and text 119 with no code.
         if(severity == -1) {
            severity = 100;
         }

         if(text == null) {
            text = StringTable.getString(119);
         }

         BrowserScreen.maybeUpdateSearchMenu(this.currentPage, request1.webappRequest);
         if(!docTooLarge) {
            (new DialogScreen(350, (TitleBarPage)ScreenManager.getInstance().getCurrentScreen(), severity, text)).show();
         }

      }
   }

   /**
    * Acts on a response according to its status code and request flags. It may render a page,
    * drain the body, prompt the user, hand off to the platform, or queue pendingResponse for
    * finishRequest to send. In the finally block, a 200 over a secure port sets
    * BrowserScreen.active even when a branch returns early.
    */
   private void handleResponse(HttpTask task) throws Throwable {
      PageConnection pageConnection = (PageConnection)task;
      PageRequest request1 = (PageRequest)task.request;
      int pageType = request1.kind;
      int statusCode = pageConnection.statusCode;

      try {
         byte state;
         if(request1.hasFlag(8192)) {
            state = ErrorReporter.getInstance().state;
         } else {
            state = this.loadState;
         }

         // Ignores responses when idle, after a stop (50), or for cancelled tasks.
         if(state == -1 || this.loadState == 50 || task.cancelled) {
            return;
         }

         // Kind 10 always carries the image flag from here on.
         if(pageType == 10 || request1.hasImageFlag()) {
            request1.setImageFlag();
         }

         InputStream stream;
         Boolean external;
         byte[] infoBytes;
         // With flag 16 the body is read and thrown away, in blocks of at most 1024 bytes. For
         // example, a length of 2500 reads 1024, 1024 and 452. A read of -1 ends the loop early,
         // and nothing is rendered.
         if(request1.hasFlag(16)) {
            // skip over the response body
            stream = request1.inputStream;
            int remaining = request1.length;
            byte[] buf = new byte[1024];
            int read = 0;

            while(read != -1 && remaining > 0) {
               if((read = stream.read(buf, 0, 1024 < remaining?1024:remaining)) > 0) {
                  remaining -= read;
               }
            }
            return;
         }

         // 401 asks for credentials and queues a copy of the request carrying them as data kind 5.
         // If the prompt is cancelled (null), nothing is queued.
         if(statusCode == 401) {
            String credentials;
            if((credentials = PromptDialog.promptCredentials(StringTable.getString(200))) != null) {
               this.pendingResponse = request1.copyWithData(5, credentials.getBytes());
            }
            return;
         }

         // 304 queues the same request object again, to be sent after finishRequest.
         if(statusCode == 304) {
            this.pendingResponse = request1;
            return;
         }

         // 1500 is not rendered; it opens a history item chosen by the request's flags.
         if(statusCode == 1500) {
            BrowserScreen.getInstance().openHistoryItem(request1.flags);
            return;
         }

         // Any flag-8192 request that reaches this point is rejected. The exception goes through
         // onEvent's catch to handleError.
         if(request1.hasFlag(8192) && !request1.hasFlag(16)) {
            throw new IOException("Invalid OTA response");
         }

         // Flag 262144 records (1, 3), plus (10, 4) for rtsp or (10, 5) for mailto targets, then
         // asks about the external target with dialog 203 and true. Flag 65536 uses the same
         // dialog with false.
         if(request1.hasFlag(262144)) {
            String targetUrl = request1.targetUrl;
            HeaderRegistry.getInstance().recordPair((short)1, (short)3);
            if(targetUrl.startsWith("rtsp")) {
               HeaderRegistry.getInstance().recordPair((short)10, (short)4);
            } else if(targetUrl.startsWith("mailto")) {
               HeaderRegistry.getInstance().recordPair((short)10, (short)5);
            }

            external = new Boolean(true);
            (new DialogScreen(203, BrowserScreen.getInstance(), -1, (String)null, new Object[]{request1, external})).show();
         } else if(request1.hasFlag(65536)) {
            external = new Boolean(false);
            (new DialogScreen(203, BrowserScreen.getInstance(), -1, (String)null, new Object[]{request1, external})).show();
         } else if(statusCode == 200 || request1.fromCache && statusCode == 304 || statusCode >= 400 && statusCode < 2001) {
            if(statusCode != 401) {
               this.lastStatusCode = request1.geolocationPermission;
               if(request1 != null && request1.hasFlag(8192)) {
                  // Flag-8192 requests use state 6, which stops the progress animation. All other
                  // requests use state 1.
                  this.changeState((byte)6, request1);
               } else {
                  this.changeState((byte)1, request1);
               }

               PageState response = new PageState();
               if(request1.fromCache && BrowserScreen.isRightToLeft()) {
                  // Cached pages are flagged when the UI is right-to-left.
                  response.flagged = true;
               }

               response.copyFrom(request1, statusCode);
               // Set before renderPage so switchPage and commitPage see the request being
               // rendered.
               this.lastResponse = request1;
               if(this.loadState == 50) {
                  return;
               }

               this.renderPage(request1, statusCode, response, false);
               // With subrequests enabled, readPart reads further parts from the same stream until
               // it returns null, and each part is handled as it arrives.
               if(request1.hasSubrequests) {
                  this.changeState((byte)2, request1);
                  stream = request1.inputStream;

                  for(PageRequest subrequest = pageConnection.readPart(request1, stream); subrequest != null; subrequest = pageConnection.readPart(request1, stream)) {
                     this.processSubrequest(subrequest);
                  }
               }
            }
         } else if(statusCode >= 2001 && statusCode <= 2003) {
            // Statuses 2001 to 2003 carry a UTF-8 text of request1.length bytes, taken from
            // backupStream if there is one, else from the input stream.
            infoBytes = new byte[request1.length];
            if((stream = request1.backupStream) == null) {
               stream = request1.inputStream;
            }

            ByteCodec.readFully(stream, infoBytes, 0, infoBytes.length);
            String info = new String(infoBytes, 0, infoBytes.length, "UTF-8");
            String reply = null;
            int replyKind = 6;
            // 2001 shows the message and replies "Cancel" (kind 6), 2002 replies "OK" or "Cancel"
            // (kind 7), and 2003 replies "OK=" plus the typed value or "Cancel" (kind 8). For
            // example, typing abc gives "OK=abc".
            switch(statusCode) {
            case 2001:
               PromptDialog.showMessage(info);
               reply = "Cancel";
               replyKind = 6;
               break;
            case 2002:
               if(PromptDialog.confirm(info)) {
                  reply = "OK";
               } else {
                  reply = "Cancel";
               }

               replyKind = 7;
               break;
            case 2003:
               String user;
               if((user = PromptDialog.prompt(info, "")) == null) {
                  reply = "Cancel";
               } else {
                  reply = "OK=" + user;
               }

               replyKind = 8;
            }

            this.pendingResponse = request1.copyWithData(replyKind, reply.getBytes());
         } else if(statusCode == 2004) {
            // 2004 sends the request body back as data kind 26.
            this.pendingResponse = request1.copyWithData(26, request1.body);
         } else if(statusCode == 2007) {
            // For 2007 with content flags 4354, a non-empty body is loaded into the whitelist
            // filter before the native location is opened.
            if(request1.contentTypeFlags == 4354) {
               infoBytes = new byte[request1.length];
               if((stream = request1.backupStream) == null) {
                  stream = request1.inputStream;
               }

               ByteCodec.readFully(stream, infoBytes, 0, infoBytes.length);
               if(infoBytes.length != 0) {
                  WhitelistFilter.getInstance().loadConfig(infoBytes);
               }
            }

            HeaderRegistry.getInstance().recordPair((short)10, (short)1);
            this.finishRequest(pageConnection);
            // platformRequest returning true means the MIDlet must exit before the platform can
            // handle the request, so the app exits.
            if(this.openExternal(request1.nativeLocation, request1)) {
               nWeb.getInstance().exit(false);
            }
         } else if(statusCode == 2010) {
            // 2010 finishes with cancelAll set, which skips the ErrorReporter flush, then opens
            // the base URL externally.
            this.finishRequest(pageConnection, true);
            HeaderRegistry.getInstance().recordPair((short)10, (short)0);
            if(this.openExternal(request1.baseUrl, request1)) {
               nWeb.getInstance().exit(false);
            }
         } else if(statusCode == 204) {
            // 204 goes to renderPage only for its early return, so nothing is rendered.
            this.renderPage(request1, statusCode, null, false);
         }
      } finally {
         if(statusCode == 200 && pageConnection.usesSecurePort()) {
            BrowserScreen.active = true;
         }

      }

   }

   /**
    * Refreshes an open upload dialog (409) if the request's cache entry has items, then passes the
    * URL to the platform. It returns false if no handler is found.
    */
   private boolean openExternal(String externalUrl, PageRequest request1) {
      try {
         DisplayScreen screen;
         if(request1.appCacheEntry != null && request1.appCacheEntry.hasCachedItems() && (screen = ScreenManager.getInstance().getCurrentScreen()) instanceof DialogScreen && screen.screenId == 409) {
            screen.onUpdate();
         }

         if(externalUrl.indexOf("://") < 0) {
            externalUrl = "http://" + externalUrl;
         }

         return nWeb.getInstance().platformRequest(externalUrl);
      } catch (ConnectionNotFoundException e) {
         return false;
      }
   }

   /**
    * Builds a BrowserPage from the response and makes it current, then, for documents, streams the
    * body into it. localOnly requests without forceRerender go to the page's renderer through
    * updateUi instead. 204 does nothing.
    */
   public final void renderPage(PageRequest request1, int statusCode, PageState response, boolean forceRerender) throws Exception {
      if(request1.localOnly && !forceRerender || statusCode == 204) {
         if(request1.localOnly && !forceRerender) {
            this.updateUi(request1, (byte)1, statusCode);
         }

         return;
      }

      int imageStartIndex = request1.imageStartIndex;
      // A page stays out of history when it is not storable, or when it is marked noHistory and
      // starts at image index 0.
      boolean noHistory = request1.noHistory && imageStartIndex == 0 || !request1.storable;
      int totalImages;
      // offset is the number of images not already cached. For example, 10 total with 4 cached
      // gives 6. When cached exceeds total, offset keeps the total: 3 total with 5 cached gives 3.
      int offset = totalImages = request1.totalImages;
      int cachedImages = request1.cachedImages;
      if(totalImages >= cachedImages) {
         offset = totalImages - cachedImages;
      }

      BrowserPage newPage = BrowserPage.create(request1.contentTypeFlags, offset, imageStartIndex, noHistory, response);
      String chosenUrl;
      boolean isCurrentUrl = (chosenUrl = this.chooseUrl(response.title, response.baseUrl, response.status)) != null && PageHistory.instance.isCurrentUrl(chosenUrl);
      // A page tracked in history takes over state from the current page, and the current page
      // scrolls by the image index and offset.
      if(!noHistory) {
         newPage.copyFrom(this.currentPage, true);
         if(this.currentPage != null) {
            this.currentPage.scrollBy(imageStartIndex, offset);
         }
      }

      if(request1.hasFlag(8192)) {
         newPage.markFormChanged();
      }

      boolean isWebApp = request1.webappType != null;
      newPage.isWebApp = isWebApp;
      newPage.hoverText = request1.appName;
      if(isWebApp) {
         pageRedirectSeen = true;
      }

      // For webapps, the cache image list becomes the pending URL if it differs from the page
      // title, or if the page has no title yet.
      if(isWebApp) {
         String imageList;
         if((imageList = request1.appCacheImageList) != null) {
            String titleText;
            if((titleText = newPage.getTitleText()) != null && !titleText.equals(imageList)) {
               newPage.setPendingUrl(imageList);
            } else if(titleText == null) {
               newPage.setPendingUrlIfEmpty(imageList);
            }
         }

         newPage.refreshCachedIds();
      }

      // A document keeps the current page's state when it reloads the current URL in the same
      // window in document mode 2, or when its base domain is "nweb_staythere".
      if(request1.isDocument() && (isCurrentUrl && newPage.windowId == this.currentPage.windowId && this.currentPage.documentMode == 2 || "nweb_staythere".equals(request1.getBaseDomain()))) {
         newPage.copyFrom(this.currentPage, false);
      }

      // Equivalent to: switch pages unless the request is both from cache and flagged 16.
      if(!request1.fromCache || request1.fromCache && !request1.hasFlag(16)) {
         BrowserPage activePage;
         MwlCommandQueue frame;
         // On forced rerender with a mode-1 renderer active, the new page takes over that page's
         // state when it has the same window and mode. Otherwise the old renderer's timer is
         // stopped and it is aborted.
         if(forceRerender && (activePage = this.getActivePage()) != null && activePage.documentMode == 1 && (frame = activePage.getRenderer()) != null) {
            if(newPage.windowId == activePage.windowId && newPage.documentMode == 1) {
               newPage.copyStateFrom(activePage);
            } else {
               frame.stopTimer("");
               frame.abort(false);
            }
         }

         this.switchPage(newPage, request1.flags, forceRerender);
         if(this.currentPage != null) {
            BrowserScreen.getInstance().titleText = this.currentPage.pageTitle;
         }
      }

      if(request1.isDocument()) {
         InputStream backup;
         ProgressInputStream progressStream;
         if((backup = request1.backupStream) == null) {
            // The body is read through a ProgressInputStream. For a backup stream, its known total
            // is passed along so progress can be computed.
            progressStream = new ProgressInputStream(request1.inputStream, 666);
         } else {
            (progressStream = new ProgressInputStream(backup, 666)).knownTotal = request1.knownTotal;
         }

         progressStream.reportingEnabled = true;
         this.currentPage.loadStream(progressStream, request1.length, response, BrowserScreen.getInstance().getPageVariables(null));
      }
   }

   /**
    * Routes a local-only outcome to the active mode-1 renderer: 1 passes the response on, 2 aborts
    * with true, and any other code aborts and navigates. Without such a renderer nothing happens.
    */
   private void updateUi(PageRequest request, byte stateCode, int statusCode) {
      BrowserPage activePage;
      if((activePage = this.getActivePage()) != null && activePage.documentMode == 1 && activePage.getRenderer() != null) {
         if(stateCode == 1) {
            activePage.getRenderer().onResponse(statusCode, request, this);
            return;
         }

         if(stateCode == 2) {
            activePage.getRenderer().abort(true);
            return;
         }

         activePage.getRenderer().abortAndNavigate();
      }
   }

   private void processSubrequest(PageRequest subrequest) throws Exception {
      // Deferred parts move to state 5, which hides progress through shouldDisplay.
      if(subrequest.deferred) {
         this.changeState((byte)5, subrequest);
      }

      this.handleDocument(subrequest, !subrequest.hasImageFlag());
   }

   private void handleDocument(PageRequest request1, boolean mask) throws Exception {
      int pageType;
      // Only kinds 10 and 5 are added to the current page. A part with completeFlag moves the
      // state to 4.
      if((pageType = request1.kind) == 10 || pageType == 5) {
         this.currentPage.onLoaded(request1, mask);
         if(request1.completeFlag) {
            this.changeState((byte)4, request1);
         }

         if((this.loadState == 2 || this.loadState == 4) && !request1.hasFlag(256)) {
            // Progress is reported from the bytes read so far on the request's stream, which must
            // be a ProgressInputStream here.
            BrowserScreen.getInstance().onProgressUpdate(false, ((ProgressInputStream)request1.inputStream).bytesRead, 1);
         }

      }
   }

   private BrowserPage getActivePage() {
      DisplayScreen currentScreen;
      // When a menu covers the page, the menu's page counts as active.
      return (currentScreen = ScreenManager.getInstance().getCurrentScreen()) instanceof MenuScreen?((MenuScreen)currentScreen).currentPage:this.currentPage;
   }

   public final boolean isBackgroundLoading() {
      boolean loading = false;
      if(this.activeRequest != null) {
         PageRequest request;
         // True only for a local-only, non-webapp request on the active connection.
         loading = (request = (PageRequest)this.activeRequest.request) != null && request.localOnly && !request.webappRequest;
      }

      return loading;
   }

   public final boolean isForegroundLoad() {
      boolean loading = false;
      if(this.activeRequest != null) {
         HttpRequest request;
         loading = (request = this.activeRequest.request) != null && request.webappRequest;
      }

      return loading;
   }

   public final void finishRequest(PageConnection conn) {
      this.finishRequest(conn, false);
   }

   /**
    * Ends a load, with conn null when called from stopLoading. It closes the input stream and
    * ignores close errors. It then either returns early, for idle or cancelled loads, or finishes
    * the state. Any pendingResponse is started next; otherwise ErrorReporter is flushed unless
    * cancelAll is set.
    */
   public final void finishRequest(PageConnection conn, boolean cancelAll) {
      int statusCode;
      PageRequest request;
      if(conn == null) {
         statusCode = 0;
         request = null;
      } else {
         statusCode = conn.statusCode;
         request = (PageRequest)conn.request;
      }

      byte state;
      if(request != null && request.hasFlag(8192)) {
         state = ErrorReporter.getInstance().state;
      } else {
         state = this.loadState;
      }

      if(request != null && request.inputStream != null) {
         try {
            request.inputStream.close();
         } catch (Throwable e) {
            ;
         }
      }

      // Flag 8388608 makes a request finish fully even when idle or cancelled. A null request
      // never takes this early return.
      if(request != null && !request.hasFlag(8388608) && (state == -1 || conn != null && conn.cancelled)) {
         if(request != null && request.localOnly) {
            this.updateUi(request, (byte)0, statusCode);
         }

         return;
      }

      if(request != null && request.hasFlag(8192)) {
         ErrorReporter.getInstance().setState((byte)3);
      } else if(this.pendingResponse == null) {
         this.changeState((byte)3, request);
         if(request != null && request.localOnly) {
            byte uiState = 2;
            // state is read before changeState(3). For example, a 404, or an earlier error state
            // 100, gives 0 (abort and navigate), while 200 or 204 gives 2 (abort).
            if(state == 100 || statusCode != 200 && statusCode != 204) {
               uiState = 0;
            }

            this.updateUi(request, uiState, statusCode);
         }
      }

      if(this.pendingResponse != null) {
         this.startLoad(this.pendingResponse);
         // Cleared after startLoad. startLoad never reads this field, so the started request does
         // not see itself as pending.
         this.pendingResponse = null;
         return;
      }

      if(!cancelAll) {
         ErrorReporter.getInstance().flush();
      }
   }

   /**
    * Sets loadState and the matching progress, menu and soft-key UI. Callers may pass a null
    * request only for states that don't dereference it, which in the calls shown here is state 3.
    */
   private void changeState(byte target, PageRequest request) {
      switch(target) {
      case -1:
         BrowserScreen.getInstance().stopProgressAnimation();
         this.loadState = target;
         break;
      case 0:
         BrowserScreen.getInstance().resetProgressState();
         // shouldDisplay is checked before loadState becomes 0, so it sees the previous state.
         if(this.shouldDisplay(request)) {
            BrowserScreen.getInstance().startProgressAnimation();
            BrowserScreen.getInstance().updateAddressBar(request, null);
         }

         BrowserScreen.getInstance().lockMenu();
         this.loadState = target;
         break;
      case 1:
         if(!this.pageRedirectSeen && request.webappType == null) {
            BrowserScreen.getInstance().stopProgressAnimation();
         }

         if(this.shouldDisplay(request)) {
            BrowserScreen.getInstance().setProgressLayout(true, request.length);
            BrowserScreen.getInstance().enterMenuMode();
            BrowserScreen.getInstance().updateAddressBar(request, null);
         }

         this.loadState = target;
         break;
      case 2:
         if(!this.pageRedirectSeen && request.webappType == null) {
            BrowserScreen.getInstance().stopProgressAnimation();
         }

         // From 0, a request for state 2 goes to 1 with a byte-count layout. State 2 never
         // overwrites 4 or 5, and only it sizes progress blocks by image count.
         if(this.loadState == 0) {
            this.loadState = 1;
            if(this.shouldDisplay(request)) {
               BrowserScreen.getInstance().setProgressLayout(false, request.length);
               BrowserScreen.getInstance().enterMenuMode();
            }
         } else if(this.loadState != target && this.loadState != 4 && this.loadState != 5) {
            this.loadState = target;
            if(this.shouldDisplay(request) && request.totalImages > 0) {
               BrowserScreen.getInstance().computeProgressBlocks(request.totalImages);
            }
         }
         break;
      case 3:
         if(this.currentPage != null) {
            this.currentPage.closeCache();
         }

         BrowserScreen.getInstance().stopProgressAnimation();
         if(request != null) {
            BrowserScreen.getInstance().unlockMenu();
         }

         // A finished non-local webapp load is saved to favorites under "web-apps", and its
         // referrer is replaced by the URL with the webapp type added.
         if(request != null && request.webappType != null && !request.localOnly) {
            String url = PageRequest.withWebappType(request.referrer, request);
            request.referrer = url;
            BrowserScreen.getInstance().getFavoritesStore().addFullEntry(this.currentPage.pageTitle, url, 0, this.currentPage.imageBytes, -1, false, "web-apps", 0L);
         }

         // State 3 is visible only while soft keys, bars and the pulse timer update. Cookies are
         // saved, config is saved if changed, and the loader ends idle at -1.
         this.loadState = target;
         BrowserScreen.getInstance().refreshSoftKeys();
         BrowserScreen.getInstance().resetBarBounds();
         BrowserScreen.getInstance().startPulseTimer();
         PageConnection.saveCookies();
         if(Config.hasChanges()) {
            Config.save();
         }

         this.loadState = -1;
         if(this.currentPage != null) {
            boolean showAll = request == null || request != null && !request.localOnly;
            this.currentPage.onShow(showAll);
         }
         break;
      case 4:
      case 5:
         // Repeated 4 or 5 requests are ignored, so the progress layout resets only once.
         if(this.loadState != target) {
            if(this.pageRedirectSeen || request.webappType != null) {
               BrowserScreen.getInstance().stopProgressAnimation();
               BrowserScreen.getInstance().unlockMenu();
            }

            this.loadState = target;
            BrowserScreen.getInstance().setProgressLayoutOn(true, 0);
            BrowserScreen.getInstance().resetBarBounds();
         }
         break;
      case 6:
         BrowserScreen.getInstance().stopProgressAnimation();
         this.loadState = target;
         break;
      case 50:
         this.loadState = target;
         BrowserScreen.getInstance().unlockMenuPreservingButtons();
         break;
      case 100:
         BrowserScreen.getInstance().stopProgressAnimation();
         BrowserScreen.getInstance().refreshSoftKeys();
         BrowserScreen.getInstance().resetBarBounds();
         BrowserScreen.getInstance().startPulseTimer();
         BrowserScreen.getInstance().syncTitleFromPage();
         // Records (11, 2) for a failed load that showed a dialog, unless it was stopped (50).
         if(this.lastResponse != null && this.lastResponse.showDialog && this.loadState != 50) {
            HeaderRegistry.getInstance().recordPair((short)11, (short)2);
         }

         if(this.currentPage != null) {
            this.currentPage.closeCache();
         }

         if(this.loadState != target) {
            this.loadState = target;
         }
      }

   }

   private boolean shouldDisplay(PageRequest request1) {
      // Progress UI is hidden for flags 4194304 and 8192 and during states 4 and 5.
      if(!request1.hasFlag(4194304) && !request1.hasFlag(8192) && this.loadState != 5 && this.loadState != 4) {
         return true;
      } else {
         return false;
      }
   }

   public final void navigateTo(BrowserPage target, int flags) {
      this.switchPage(target, flags, false);
   }

   /**
    * Makes target the current page everywhere. Before that, updateViewport saves the old page's
    * scroll. A viewport is taken only when a current page exists and target's window is -1 or
    * differs from it. Then, unless the last response showed a dialog, its content is attached now
    * (mode 3 for flag 512, else 4) and the commit waits for flushQueuedPage. Otherwise the commit
    * happens at once and the dialog is dismissed.
    */
   private void switchPage(BrowserPage target, int flags, boolean rerender) {
      BrowserPage activePage = this.currentPage;
      this.updateViewport();
      ScrollPane viewport;
      if((viewport = (this.currentPage != null && (target.windowId == -1 || target.windowId != this.currentPage.windowId)?this.currentPage.viewport:null)) == null) {
         // Without a viewport the old page is hidden right away.
         this.releaseOldPage(activePage, target);
      } else {
         // the new page is committed later, in flushQueuedPage
         this.pendingPage = this.currentPage;
         this.queuedFlags = flags;
         this.queuedPage = target;
         this.queuedFlag = rerender;
      }

      this.currentPage = target;
      BrowserScreen.getInstance().currentPage = target;
      target.owner = BrowserScreen.getInstance();
      target.pageHost = BrowserScreen.getInstance();
      this.context.attachModel(target);
      boolean attachNow = viewport != null && (viewport == null || this.lastResponse == null || !this.lastResponse.showDialog);
      if(attachNow) {
         int mode = (flags & 512) != 0?3:4;
         BrowserScreen.getInstance().attachContent(viewport, mode);
      } else {
         this.commitPage(target, flags, rerender);
         if(this.lastResponse != null && this.lastResponse.showDialog && this.lastResponse.dialog != null) {
            this.lastResponse.dialog.dismiss();
         }

      }
   }

   public final void flushQueuedPage() {
      if(this.queuedPage != null) {
         this.releaseOldPage(this.pendingPage, this.queuedPage);
         this.commitPage(this.queuedPage, this.queuedFlags, this.queuedFlag);
         this.pendingPage = null;
         this.queuedPage = null;
      }

   }

   /**
    * The old page is hidden only if it is neither the new page nor the page history holds as
    * active.
    */
   private void releaseOldPage(BrowserPage page, BrowserPage newPage) {
      PageHistory history;
      BrowserPage historyPage = (history = PageHistory.instance).getActivePage();
      if(page != null && page != newPage && page != historyPage) {
         page.onHide();
      }

   }

   private void commitPage(BrowserPage page, int flags, boolean force) {
      PageHistory pageHistory = PageHistory.instance;
      if(page != null) {
         // Flag 1024 moves history forward and 512 moves it back, with 1024 checked first. Any
         // other value pushes a new entry, using lastResponse's targetUrl as the local URL.
         if((flags & 1024) != 0) {
            pageHistory.goForward();
            pageHistory.setActivePage(page);
         } else if((flags & 512) != 0) {
            pageHistory.goBack();
            pageHistory.setActivePage(page);
         } else {
            String url = this.getUrlFor(page);
            String localUrl = this.lastResponse != null?this.lastResponse.targetUrl:null;
            pageHistory.pushEntry(url, force, page.formAction, page, localUrl);
         }
      }

      // A destroyed cache entry is detached from the last response once the page is committed.
      if(this.lastResponse != null && this.lastResponse.appCacheEntry != null && this.lastResponse.appCacheEntry.destroyed) {
         this.lastResponse.detachCacheEntry();
      }

      BrowserScreen.getInstance().refreshSoftKeys();
   }

   public final void goBack() {
      PageHistory history;
      // If history still holds the page object, it is shown again without a network load, using
      // flag 8. Otherwise its URL is reopened with its title.
      BrowserPage page = (history = PageHistory.instance).getCurrentPage();
      if(page != null) {
         this.stop();
         this.currentPage.onDestroy();
         page.onResume();
         this.navigateTo(page, 8);
         BrowserScreen.getInstance().layoutPage();
         page.adjustScroll();
         page.onPageShown();
         BrowserScreen.getInstance().refreshSoftKeys();
      } else {
         String url = history.getCurrentUrl();
         String title = history.getCurrentTitle();
         BrowserScreen.getInstance().openUrlInCurrent(url, 8, title);
      }
   }

   /**
    * Moves back when mask is 512 and forward otherwise. The current page gets the first chance to
    * handle mask as a focus move, and history is used only if it can't.
    */
   public final void navigateHistory(int mask) {
      if(this.currentPage != null && this.currentPage.isFocusable(mask)) {
         BrowserScreen.getInstance().refreshSoftKeys();
      } else {
         PageHistory pageHistory;
         if((pageHistory = PageHistory.instance).canGoBack() || pageHistory.canGoForward()) {
            int combined;
            BrowserPage page;
            if(mask == 512) {
               page = pageHistory.backToPreviousPage();
            } else {
               page = pageHistory.forwardToNextPage();
            }

            // For example, a mask of 512 gives 520, which commitPage treats as a back step, and
            // 1024 gives 1032, a forward step.
            combined = 8 | mask;
            if(page != null) {
               this.stop();
               this.updateViewport();
               this.currentPage.onDestroy();
               page.onResume();
               this.navigateTo(page, combined);
               BrowserScreen.getInstance().layoutPage();
               page.adjustScroll();
               page.onPageShown();
               BrowserScreen.getInstance().refreshSoftKeys();
               BrowserScreen.getInstance().updateAddressBar(null, page.baseUrl);
            } else {
               String url;
               String title;
               if(mask == 512) {
                  url = pageHistory.getPreviousUrl();
                  title = pageHistory.getPreviousTitle();
               } else {
                  url = pageHistory.getNextUrl();
                  title = pageHistory.getNextTitle();
               }

               BrowserScreen.getInstance().openUrlInCurrent(url, combined, title);
               BrowserScreen.getInstance().updateAddressBar(null, url);
            }
         }

      }
   }

   public final void stop() {
      this.stopLoading(false);
   }

   /**
    * Stops loading and forgets the current, the queued and the last loaded page (the history was reset).
    */
   public final void clearAll() {
      this.stop();
      this.currentPage = null;
      this.pendingPage = null;
      this.queuedPage = null;
      this.lastResponse = null;
      this.pendingResponse = null;
   }

   /**
    * Shows the current page again, as it is.
    */
   public final void refresh() {
      if(this.currentPage != null) {
         this.currentPage.onShow(false);
      }

      BrowserScreen.getInstance().refreshSoftKeys();
   }

   /**
    * Cancels the submit waiter and any running load. allowRedirect is passed to finishRequest as
    * cancelAll, so true skips the ErrorReporter flush. The page cache stays open while it is
    * converting.
    */
   public final void stopLoading(boolean allowRedirect) {
      if(this.currentPage != null && this.currentPage.pageCache != null && !this.currentPage.pageCache.converting) {
         this.currentPage.closeCache();
      }

      if(this.loaderThread != null) {
         this.loaderThread.cancel();
      }

      this.loaderThread = null;
      if(this.lastResponse != null && this.lastResponse.showDialog) {
         HeaderRegistry.getInstance().recordPair((short)11, (short)3);
      }

      // Only a load in progress with an active connection is cancelled. finishRequest gets null,
      // so it has no request to inspect.
      if(this.loadState != -1 && this.activeRequest != null) {
         this.activeRequest.cancel();
         this.finishRequest(null, allowRedirect);
         BrowserScreen.getInstance().refreshSoftKeys();
         BrowserScreen.getInstance().titleText = this.currentPage.pageTitle;
      }
   }

   /**
    * Opens a connection for the request and starts the progress UI for the request kinds listed
    * below. Other kinds start no UI state.
    */
   public final void startLoad(PageRequest request) {
      DisplayScreen.setActive(DisplayScreen.pendingScreen, false);
      if(request != null) {
         // Subrequests are on when config key 25 is "2", and always for URLs ending with the
         // start-page host.
         request.hasSubrequests = "2".equals(Config.getValue(25));
         if(request.getUrl().endsWith(startPageHost)) {
            request.hasSubrequests = true;
         }

         // Flag-8192 connections are never stored as activeRequest, so stop events for them are
         // ignored.
         boolean isCancelled = request.hasFlag(8192);
         PageConnection pageConnection = PageConnection.openConnection("CM_BRW", request);
         if(!isCancelled && pageConnection != null) {
            this.activeRequest = pageConnection;
         }

         // Flag 4194304 finishes the UI state at once (3, which ends at -1).
         if(request.hasFlag(4194304)) {
            this.changeState((byte)3, request);
         } else {
            switch(request.kind) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 13:
            case 14:
            case 23:
            case 26:
            case 28:
               if(request.hasFlag(8192)) {
                  ErrorReporter.getInstance().setState((byte)0);
               } else {
                  this.changeState((byte)0, request);
               }
            // Kinds not listed start no UI state.
            default:
            }
         }
      }
   }

   /**
    * Requests the link target as kind 10, passing the field's size hint and the current page's URL
    * and window id.
    */
   public final void openLink(FormField fieldSet) {
      String href = fieldSet.getHref();
      long sizeHint = fieldSet.getSizeHint();
      if(href != null) {
         PageRequest request;
         (request = new PageRequest(this, 10, 0, href, null, this.getCurrentUrl(), 8, this.context.getPreferredWidth(), this.context.getPreferredHeight(), this.getCurrentPageType(), -1)).sizeHint = sizeHint;
         request.currentPageId = this.getCurrentPageType();
         this.startLoad(request);
      }

   }

   public final void openFrame(int kind, int flags, String url) {
      PageRequest request = new PageRequest(this, 13, 0, url, this.getCurrentRefer(), 0, this.context.getPreferredWidth(), this.context.getPreferredHeight(), kind, flags, this.currentPage);
      // A dirty current page forces the frame request to skip the cache.
      if(!request.skipCache && this.currentPage != null && this.currentPage.dirty) {
         request.skipCache = true;
      }

      request.currentPageId = this.getCurrentPageType();
      this.startLoad(request);
   }

   /**
    * Stops any load, then submits the form. actionType 3, 5 or 10 gives kind 14, 11 gives 13, and
    * any other value gives 2. A targetUrl overrides this with kind 1, flag 16777216 and that URL
    * as the action. When the page has cached items, an upload dialog (409) is shown and the body
    * is sent in chunks. If the page cache is still converting, the request waits in SubmitWaiter.
    */
   public final void submitForm(FormField fieldSet, int flags, int actionType, String targetUrl) throws IOException {
      this.stopLoading(true);
      int requestFlags = 0;
      String formAction = this.getCurrentUrl();
      PageHistory.instance.pruneUnreferenced();
      int kind;
      if(actionType != 3 && actionType != 5 && actionType != 10) {
         if(actionType == 11) {
            kind = 13;
         } else {
            kind = 2;
         }
      } else {
         kind = 14;
      }

      if(targetUrl != null) {
         kind = 1;
         formAction = targetUrl;
         requestFlags = 16777216;
      }

      PageRequest request = new PageRequest(this, kind, 1, formAction, this.getCurrentUrl(), requestFlags, this.context.getPreferredWidth(), this.context.getPreferredHeight(), this.getCurrentPageType(), flags, this.currentPage);
      // The cache is skipped for a dirty page, or when there is no action URL and a page is
      // already loaded.
      if(!request.skipCache && (this.currentPage != null && this.currentPage.dirty || formAction == null && BrowserScreen.getInstance().hasLoadedPage())) {
         request.skipCache = true;
      }

      if(PageHistory.instance.isCached(this.currentPage.windowId)) {
         PageHistory.instance.getCache(this.currentPage.windowId).skipChunk = ((MarkupPage)this.currentPage).getKeyMajor();
      }

      if(this.currentPage != null && this.currentPage.hasCachedItems()) {
         DialogScreen dlg = new DialogScreen(409, BrowserScreen.getInstance());
         request.showDialog = true;
         // the files go after the envelope, in chunks (PageConnection.writeBody, ChunkedWriter)
         request.chunked = true;
         request.chunkLimit = nWeb.getInstance().chunkSize;
         // The timeout comes from config key 119, and Long.parseLong throws NumberFormatException
         // if it is not numeric.
         request.timeoutMillis = Long.parseLong(Config.getValue(119));
         request.dialog = dlg;
         ImageScaler pageCache;
         // While conversion runs, any earlier waiter is cancelled and the dialog shows the cached
         // file's name.
         if((pageCache = this.currentPage.pageCache) != null && pageCache.converting) {
            if(this.loaderThread != null) {
               this.loaderThread.cancel();
            }

            dlg.currentPage.setTitle(StringTable.getString(217));
            dlg.setFileName(this.currentPage.getCachedUrl());
            dlg.show();
            // start the request only once the page cache has finished converting
            SubmitWaiter thread = new SubmitWaiter(request, pageCache);
            this.loaderThread = thread;
            thread.start();
            return;
         }
      } else if(kind == 1) {
         request.showDialog = true;
      }

      request.currentPageId = this.getCurrentPageType();
      this.startLoad(request);
   }

   public final void clearSelection() {
      if(this.currentPage != null) {
         this.currentPage.setSelection(null, null);
      }

   }

   /**
    * Saves the current page's cursor and scroll offset in history. They are stored under
    * referrerUrl when an https referrer leads to a non-https page, else under baseUrl, which is
    * the same rule chooseUrl uses.
    */
   private void updateViewport() {
      if(this.currentPage != null) {
         ScrollPane scrollPane;
         int cursorX = (scrollPane = this.currentPage.viewport).cursorX;
         int cursorY = scrollPane.cursorY;
         int offsetX = scrollPane.offsetX;
         int offsetY = scrollPane.offsetY;
         if(HttpUtil.isHttps(this.currentPage.referrerUrl) && !HttpUtil.isHttps(this.currentPage.pageUrl)) {
            PageHistory.instance.setScrollPosition(this.currentPage.referrerUrl, cursorX, cursorY, offsetX, offsetY);
         } else {
            PageHistory.instance.setScrollPosition(this.currentPage.baseUrl, cursorX, cursorY, offsetX, offsetY);
         }

      }
   }

   public final String getUrlFor(BrowserPage page) {
      if(page != null && page.isWebApp) {
         return PageRequest.withWebappType(page.referrerUrl, this.lastResponse);
      } else if(page != null && page.referrerUrl != null && (page.referrerUrl.startsWith("http://more") || page.referrerUrl.startsWith("https://more"))) {
         return page.referrerUrl;
      } else {
         return this.chooseUrl(page.baseUrl, page.referrerUrl, page.frameId);
      }
   }

   /**
    * Chooses between two URLs. Without a current page it returns url1. It returns url2 for an
    * https referrer with a non-https current page, for frame ids 5 to 8, and on a special page,
    * and url1 in all other cases.
    */
   private String chooseUrl(String url1, String url2, int frameId) {
      if(this.currentPage == null) {
         return url1;
      } else if(HttpUtil.isHttps(this.currentPage.referrerUrl) && !HttpUtil.isHttps(this.currentPage.pageUrl)) {
         return url2;
      } else {
         switch(frameId) {
         case 5:
         case 6:
         case 7:
         case 8:
            return url2;
         default:
            if(BrowserScreen.getInstance().isSpecialPage()) {
               return url2;
            } else {
               return url1;
            }
         }
      }
   }

   public final String getCurrentUrl() {
      String url = null;
      if(this.currentPage != null) {
         url = this.currentPage.sourceName;
      }

      return url;
   }

   public final int getCurrentPageType() {
      if(this.currentPage != null) {
         return this.currentPage.windowId;
      } else {
         return -1;
      }
   }

   public final String getCurrentRefer() {
      if(this.currentPage != null) {
         return this.currentPage.formAction;
      } else {
         return null;
      }
   }

   /**
    * Hides and drops the deferred old page. The queued new page is kept.
    */
   public final void cancelQueued() {
      if(this.pendingPage != null) {
         this.pendingPage.onHide();
      }

      this.pendingPage = null;
   }

   /**
    * Waits until the page cache finishes converting, then starts the held form request. The wait
    * is on the ImageScaler's monitor, so it ends when that object is notified or when cancel is
    * called.
    */
   private final class SubmitWaiter extends Thread {
      private boolean cancelled;
      private PageRequest pendingRequest;
      private Object lock;

      SubmitWaiter(PageRequest pendingRequest, Object lock) {
         this.pendingRequest = pendingRequest;
         this.lock = lock;
      }

      /**
       * Marks the waiter cancelled, wakes it, and clears lastResponse, so a woken run starts
       * nothing.
       */
      public final void cancel() {
         this.cancelled = true;
         if(this.lock != null) {
            synchronized(this.lock) {
               this.lock.notifyAll();
            }
         }

         PageLoader.this.lastResponse = null;
         this.lock = null;
      }

      public final void run() {
         try {
            synchronized(this.lock) {
               // Converting is checked inside the lock, so a notify sent under the same lock after
               // the check cannot be missed.
               if(PageLoader.this.currentPage.pageCache.converting) {
                  this.lock.wait();
               }
            }

            // The load starts only if the waiter was not cancelled and conversion has finished.
            // Any exception ends the thread without starting it.
            if(!this.cancelled && !PageLoader.this.currentPage.pageCache.converting) {
               PageLoader.this.startLoad(this.pendingRequest);
            }

            this.lock = null;
            PageLoader.this.lastResponse = null;
            PageLoader.this.loaderThread = null;
         } catch (Throwable e) {
            ;
         }
      }
   }
}
