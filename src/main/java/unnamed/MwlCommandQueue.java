/*
 * Turns script text made of "mwl.name(arg, ...)" calls into queued parameter arrays and runs them
 * on a background thread against a host page. queueScript and runScript hand text to parseScript,
 * a character state machine that checks each name's hash against a static table of maximum
 * argument counts and appends or front-inserts an Object[] into pendingEvents. The Worker thread
 * loops over processQueue, which pops each array and passes it through executeEvent to class
 * edits, HTML insertion, loads, timers, menus and item storage. A started load sets loading, which
 * pauses draining; success and error scripts re-enter at the front of the queue.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Its methods run on several threads: callers of queueScript, runScript and onResponse, the Worker
 * thread inside processQueue, and the java.util.Timer thread, whose tasks also call queueScript.
 * Insertion into and removal from pendingEvents are synchronized on that vector, and the idle
 * handshake uses lock.
 */
public final class MwlCommandQueue
{
    /**
     * Methods cast this object to BrowserPage and to Element as well as using it as a MarkupPage,
     * so the page passed to the constructor or setHost has to be all three.
     */
    private MarkupPage host;

    /**
     * Each entry is a 16-slot Object[]: slot 0 holds Integer[]{name hash, flags}, slots 1 to n
     * hold the string arguments, and a timer entry also carries its path and an Integer depth
     * after its four arguments.
     */
    private Vector pendingEvents;
    /**
     * Set by runScript. While it is true, loads, callbacks and timer scheduling are skipped, and
     * the worker leaves its loop after the current pass, setting this back to false as it exits.
     */
    private boolean stopped;

    /**
     * Scripts parsed at the queue front when a load succeeds or fails; set by loadUrlInternal and
     * loadWithFallback and cleared by clearPending.
     */
    private String successScript;
    private String errorScript;
    /**
     * Id of the element that receives a loaded body; null means the load is not aimed at an
     * element, and onResponse hands markup to the page loader instead.
     */
    private String currentTarget;
    /**
     * Set when loadUrlInternal's result is true and cleared by abort or abortAndNavigate; while it
     * is set, processQueue drains nothing and the worker waits.
     */
    private boolean loading;
    /**
     * 0 when idle, 1 for an element-targeted load, 2 for an untargeted load, 3 while
     * loadWithFallback's request is out; it is passed to openUrlInPage, and isLoadingPopup checks
     * for 1.
     */
    private int loadState;
    /**
     * Slot where the next prepended event goes. With queue [A, B] and insertIndex 0, prepending X
     * then Y gives [X, Y, A, B]; processQueue resets it to 0 and lowers it by one each time the
     * head is removed, so it keeps pointing just after the prepended run.
     */
    private int insertIndex;
    /**
     * Shared by every instance and by the static getItem and storeItem; created on first use.
     */
    private static HistoryStore itemStore;
    /**
     * "/name/id" segments recorded by addPathPart and consumed, newest first, by takePathPrefix
     * when an untargeted load builds its URL.
     */
    private Vector urlPathParts;

    /**
     * Maps a timer id to its TimerTask, so scheduling the same id again cancels the earlier task
     * first.
     */
    private Hashtable scheduledTimers;
    /**
     * One timer thread for all of this queue's tasks, created on the first schedule and cancelled
     * and dropped by stopTimer with an empty id.
     */
    private Timer timer;

    /**
     * Becomes null when the thread leaves run, which is how startWorker and startProcessing know
     * to create a new thread.
     */
    private Worker worker;

    /**
     * Monitor for the waitForIdle handshake: busy is set when the worker is woken, and
     * processQueue clears it and notifies when a caller has set drainRequested.
     */
    private Object lock = new Object();
    private boolean drainRequested = false;
    private boolean busy = false;
    /**
     * Set when a Block variant of a menu or browser command is parsed; queueScript then discards
     * each script it receives until the current processQueue pass ends.
     */
    private boolean suppressed = false;

    /**
     * Consumer thread: each loop iteration drains the queue, then sleeps on its own monitor until
     * wake or requestStop notifies it.
     */
    private final class Worker extends Thread
    { 
        /**
         * Checked by run and by processQueue before each event, so a stop takes effect between
         * events; stopWorker and waitForIdle read it too.
         */
        public boolean stopRequested;

        Worker()
        {
            stopRequested = false;
        }

        /**
         * Notifying under this object's monitor releases the wait in run; busy is set so a later
         * waitForIdle blocks until the following pass ends.
         */
        public final void wake()
        {
            synchronized(this)
            {
                notifyAll();
                busy = true;
            }
        }

        /**
         * The flag is set before notifying so the woken loop sees it, both at the check inside the
         * synchronized block and at the loop condition.
         */
        public final void requestStop()
        {
            stopRequested = true;
            synchronized(this)
            {
                notifyAll();
            }
        }

        /**
         * Any Throwable from processQueue is swallowed so one failing event does not end the
         * thread; the loop simply starts another pass.
         */
        public final void run()
        {
            while (stopRequested == false)
            {
                try
                {
                    processQueue();
                    if (stopped)
                    {
                        break;
                    }

                    synchronized(this)
                    {
                        if (stopRequested)
                        {
                            break;
                        }

                        // The wait happens only with nothing queued or a load outstanding. If the
                        // thread is woken while loading is still set, processQueue drains nothing
                        // and the thread comes back here to wait again until loading is cleared.
                        if ((pendingEvents.isEmpty() == true)
                            || (loading))
                        {
                            try
                            {
                                wait();
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                    }
                }
                catch (Throwable t)
                {
                }
            }

            // Clearing these lets the next startWorker create a fresh thread and lets later
            // scripts run with loads and timers enabled again.
            worker = null;
            stopped = false;
        }
    }

    /**
     * Four-byte values filled by the static initializer and stored by setHost in the host's
     * attribute table under "HideClass" and "ShowClass".
     */
    private static final byte[] hideClassKey = new byte[4];
    private static final byte[] showClassKey = new byte[4];

    /**
     * Builds the queue, registers the class keys on the host, fills the shared command table if
     * needed, and only then starts the worker, so its first pass finds the table ready when it
     * dispatches events.
     */
    public MwlCommandQueue(MarkupPage document)
    {
        pendingEvents = new Vector();
        stopped = false;

        successScript = null;
        errorScript = null;
        currentTarget = null;
        loading = false;
        loadState = 0;
        insertIndex = 0;

        worker = new Worker();

        setHost(document);

        ensureItemStore();

        // The table is static, so only the first instance fills it; each entry maps a name hash to
        // the largest number of arguments the parser stores for that command.
        if (commandTable == null)
        {
            commandTable = new IntKeyTable();

            // The name strings appear only in warning messages; the key is the hash constant. A
            // call with fewer arguments than its count leaves null slots, which executeEvent
            // treats as a reason to drop the event unless that slot is optional for the command.
            registerCommand(commandTable,"SHOW_HASH",showHash,1);
            registerCommand(commandTable,"HIDE_HASH",hideHash,1);
            registerCommand(commandTable,"TOGGLE_HASH",toggleHash,1);

            registerCommand(commandTable,"EXEC_BROWSER_COMMAND_HASH",execBrowserCommandHash,3);
            registerCommand(commandTable,"EXEC_BROWSER_COMMAND_BLOCK_HASH",execBrowserCommandBlockHash,3);
            registerCommand(commandTable,"POPUP_MENU_HASH",popupMenuHash,1);
            registerCommand(commandTable,"POPUP_MENU_BLOCK_HASH",popupMenuBlockHash,1);
            registerCommand(commandTable,"POPUP_SUBMENU_HASH",subMenuHash,1);
            registerCommand(commandTable,"POPUP_SUBMENU_BLOCK_HASH",subMenuBlockHash,1);

            registerCommand(commandTable,"LOADURL_HASH",loadUrlHash,2);

            registerCommand(commandTable,"ADDCLASS_HASH",addClassHash,2);
            registerCommand(commandTable,"REMOVECLASS_HASH",removeClassHash,2);
            registerCommand(commandTable,"TOGGLECLASS_HASH",toggleClassHash,2);

            registerCommand(commandTable,"POPUP_CONTEXTMENU_HASH",contextMenuHash,2);
            registerCommand(commandTable,"POPUP_CONTEXTMENU_BLOCK_HASH",contextMenuBlockHash,2);

            registerCommand(commandTable,"SWITCHCLASS_HASH",switchClassHash,3);

            registerCommand(commandTable,"ITERATECLASS_HASH",iterateClassHash,6);

            registerCommand(commandTable,"SETGROUPNEXT_HASH",setGroupNextHash,4);
            registerCommand(commandTable,"SETGROUPTARGET_HASH",setGroupTargetHash,4);
            registerCommand(commandTable,"REPLACEGROUPCLASS_HASH",replaceGroupClassHash,3);

            registerCommand(commandTable,"INSERTHTML_HASH",insertHtmlHash,2);

            registerCommand(commandTable,"SETINPUTVALUE_HASH",setInputValueHash,2);

            registerCommand(commandTable,"REPLACECHILD_HASH",replaceChildHash,3);

            registerCommand(commandTable,"SCROLLTO_HASH",scrollToHash,1);

            registerCommand(commandTable,"SHOWDIALOG_HASH",showDialogHash,3);
            registerCommand(commandTable,"RESIZE_HASH",resizeHash,3);

            registerCommand(commandTable,"CALLBACK_HASH",callbackHash,3);
            registerCommand(commandTable,"UPDATEGROUP_HASH",updateGroupHash,4);

            // The timer count is 4, but parseScript adds the caller's path in slot 5 and depth in
            // slot 6 once the fourth argument is parsed, and executeEvent reads all six.
            registerCommand(commandTable,"TIMER_HASH",timerHash,4);
            registerCommand(commandTable,"STOP_TIMER_HASH",stopTimerHash,1);

            registerCommand(commandTable,"PARENT_HASH",parentHash,1);
            registerCommand(commandTable,"MENU_HASH",menuHash,1);

            registerCommand(commandTable,"SETITEM_HASH",setItemHash,2);
            registerCommand(commandTable,"ADDNEWSTYLE_HASH",addNewStyleHash,2);

            registerCommand(commandTable,"RANDOMIZEGROUP_HASH",randomizeGroupHash,2);

            // insertGrid is the widest command, filling slots 1 to 8 of the 16-slot array.
            registerCommand(commandTable,"INSERTGRID_HASH",insertGridHash,8);
            registerCommand(commandTable,"UPDATEGRID_HASH",updateGridHash,1);

            registerCommand(commandTable,"PLACEHOLDER_HASH",placeHolderHash,4);

            registerCommand(commandTable,"HANDLETEXTEVENT_HASH",handleTextEventHash,2);

            registerCommand(commandTable,"GETCURRENTPOSITION_HASH",currentPositionHash,4);
        }

        worker.start();
    }

    /**
     * Stores the page and puts the two byte keys into its attribute table under the same class
     * names that showElement and hideElement add and remove.
     */
    public final void setHost(MarkupPage host)
    {
        Hashtable attributes;

        this.host = host;

        (attributes = this.host.getAttributes()).put("HideClass",hideClassKey);
        attributes.put("ShowClass",showClassKey);
    }

    /**
     * Problems are only printed: a duplicate hash overwrites the earlier entry, and a count
     * outside 0 to 15 is stored anyway. 15 is the most the 16-slot array can hold after the header
     * in slot 0.
     */
    private void registerCommand(IntKeyTable commands, String commandName, int commandHash, int paramCount)
    {
        if (commands.containsIntKey(commandHash))
        {
            System.out.println("duplicate key "+commandName);
        }

        if ((paramCount > 15) || (paramCount < 0))
        {
            System.out.println("key '"+commandName+"' has too many or too few parameters: "+paramCount);
        }

        commands.putValue(commandHash,new Integer(paramCount));
    }

    /**
     * Lazily opens the shared item store under the name "mwl_items" with the constructor arguments
     * shown.
     */
    private static void ensureItemStore()
    {
        if (itemStore == null)
        {
            itemStore = new HistoryStore("mwl_items",25,0);
        }
    }

    /**
     * Finds the row whose field 2 equals the key and returns its field 10; a null result becomes
     * the text "nov_mwl_null", which executeEvent treats as a missing argument.
     */
    public static final String getItem(String key)
    {
        ensureItemStore();

        int index = itemStore.indexOfField(2,key);
        String value;
        if ((value = (String)itemStore.getField(10,index)) == null)
        {
            value = "nov_mwl_null";
        }
        return value;
    }

    public static final boolean isMissingItem(String key)
    {
        return getItem(key).equals("nov_mwl_null");
    }

    /**
     * Entry point for script text from outside, from timers and from wrap scripts. path and
     * pathPart, when both are given, are recorded as a URL path segment; depth, prepend and
     * skipLink go to parseScript. Parse errors are swallowed, and commands parsed before the error
     * stay queued.
     */
    public final void queueScript(String command,
                                  String path,
                                  int depth,
                                  String pathPart,
                                  boolean prepend,
                                  boolean skipLink)
    {
        if (suppressed)
        {
            return;
        }

        try
        {
            if ((path != null) && (pathPart != null))
            {
                addPathPart(path,pathPart);
            }

            parseScript(command,path,depth,prepend,skipLink);
            // The worker is woken only if no load is pending, after animations are reset;
            // otherwise the new events wait for the load to be resolved.
            if (loading == false)
            {
                host.resetAnimations();
                startWorker();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Creates and starts a new thread if the previous one has exited, then notifies it; a newly
     * started thread begins with a processQueue pass rather than a wait.
     */
    public final void startWorker()
    {
        if (worker == null)
        {
            worker = new Worker();
            worker.start();
        }
        worker.wake();
    }

    /**
     * Acts only when there is no worker: it starts one and then calls startWorker, which finds the
     * new worker and just wakes it.
     */
    public final void startProcessing()
    {
        if (worker == null)
        {
            worker = new Worker();
            worker.start();
            startWorker();
        }
    }

    /**
     * Asks the worker to exit unless runScript's stop is already in effect, there is no worker, or
     * a stop was already requested.
     */
    public final void stopWorker()
    {
        if ((stopped == false) && (worker != null) && (worker.stopRequested == false))
        {
            worker.requestStop();
        }
    }

    /**
     * Blocks the caller for one processQueue completion if the worker was woken and has not
     * finished its pass. It returns at once when there is no worker or it is stopping, and an
     * interrupt just ends the wait.
     */
    public final void waitForIdle()
    {
        if ((worker == null) || (worker.stopRequested))
        {
            return;
        }

        synchronized(lock)
        {
            try
            {
                if (busy)
                {
                    drainRequested = true;
                    lock.wait();
                }
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * An empty id makes stopTimer cancel every timer and the Timer thread itself.
     */
    public final void reset()
    {
        stopTimer("");
        host.resetAnimations();
    }

    /**
     * States: 0 skips whitespace, ';' and "return false" between calls and looks for "mwl."; 1
     * reads the name up to '('; 2 skips whitespace before an argument and notes a leading quote; 3
     * and 5 store one quoted or bare argument; 4 ends the call at ')'. A call is queued only when
     * its ')' is reached. Any other character throws, leaving earlier calls queued.
     */
    private void parseScript(String command, String key, int position, boolean prepend, boolean pathHandling)
        throws Exception
    {
        Object[] parameters;
        int arity;
        int state;
        int length;
        int eventKey;
        int flags;
        char c;
        int i;

        // The only flag bit is 1, set from pathHandling; executeEvent passes it to openUrl and
        // loadUrlInternal, which turn it into 0x800000 in the open mode.
        eventKey = 0;
        flags = 0;
        if (pathHandling == true)
        {
            flags = 1;
        }

        // Held for the whole parse so the worker cannot remove the head while events are being
        // inserted at insertIndex.
        synchronized(pendingEvents)
        {
            state = 0;

            parameters = null;

            arity = 0;
            i = 0;

            // Trace for "mwl.addClass('#box', 'on');": state 0 matches "mwl.", state 1 hashes
            // "addClass" and stores the header, state 2 sees a quote, state 3 stores "#box" and
            // stops at ',', the same path stores "on" and stops at ')', and state 4 queues the
            // array.
            for (length = command.length();i < length;)
            {
                switch (state)
                {
                    case 0: //SCAN_WHITESPACE
                    {
                        if (((i + mwlPrefixLength) <= length)
                            && (command.substring(i,i + mwlPrefixLength).equals("mwl.") == true))
                        {
                            i += mwlPrefixLength;
                            state = 1; //SCAN_EVENT_NAME
                        }
                        else
                        {
                            if (((i + returnFalseLength) <= length)
                                && (command.substring(i,i + returnFalseLength).equals("return false") == true))
                            {
                                i += returnFalseLength;
                            }
                            else
                            {
                                switch (c = command.charAt(i))
                                {
                                    case 9: //'\t'
                                    case 10: //'\n'
                                    case 13: //'\r'
                                    case 32: //' '
                                    case 59: //';'
                                    {
                                        i++;
                                        break;
                                    }
                                    default:
                                    {
                                        throw new Exception("Unexpected character "+c
                                                            +" at position "+i);
                                    }
                                }
                            }
                        }

                        break;
                    }

                    case 1: //SCAN_EVENT_NAME
                    {
                        // A new array per call; slots past the stored arguments stay null, which
                        // is how executeEvent spots missing arguments.
                        parameters = new Object[16 /* 0x10 */];
                        arity = 0;
                        state = 2; //SCAN_NEW_PARAM

                        int nameEnd;
                        if ((nameEnd = command.indexOf("(",i)) != -1)
                        {
                            // Hashed with String.hashCode, matching the constants at the end of
                            // the class, so names are compared as ints.
                            eventKey = command.substring(i,nameEnd).hashCode();

                            parameters[0] = new Integer[] {new Integer(eventKey),new Integer(flags)};

                            i = nameEnd + 1;
                        }
                        else
                        {
                            throw new Exception("Could not locate end of Mwl event name");
                        }

                        break;
                    }

                    case 2: //SCAN_NEW_PARAM
                    {
                        // Any character other than whitespace or a quote starts a bare argument;
                        // for a known name called as "mwl.x()", the ')' itself lands in state 5
                        // and an empty string is stored as argument 1.
                        switch (c = command.charAt(i))
                        {
                            case 9: //'\t'
                            case 10: //'\n'
                            case 13: //'\r'
                            case 32: //' '
                            {
                                i++;
                                break;
                            }

                            case 39: //'\''
                            {
                                i++;
                                state = 3; //SCAN_STRING_PARAM

                                break;
                            }

                            default:
                            {
                                state = 5; //SCAN_NON_STRING_PARAM
                                break;
                            }
                        }

                        break;
                    }

                    case 5: //SCAN_NON_STRING_PARAM
                    case 3: //SCAN_STRING_PARAM
                    {
                        // The name is checked here, at the first argument, so an unknown name
                        // throws only after its '(' has been found.
                        arity++;
                        if (commandTable.containsIntKey(eventKey) == false)
                        {
                            throw new Exception("Internal error: Unknown event before position "+i);
                        }

                        Object paramCount;
                        if ((paramCount = commandTable.getInt(eventKey)) instanceof Integer)
                        {
                            // Arguments beyond the command's count are skipped by jumping to the
                            // next ')'. For "mwl.show('#a', 'extra')" with count 1, the second
                            // argument moves i to the ')' and state 4 queues the call with only
                            // slot 1 filled.
                            if ((arity < 1) || (arity > ((Integer)paramCount).intValue()))
                            {
                                i = command.indexOf(")",i);
                            }
                            else
                            {
                                i = parseParam(command,i,arity,parameters,(state == 3));
                                // a timer also carries the caller's path and position after its own parameters
                                if ((eventKey == timerHash) && (arity == ((Integer)paramCount).intValue()))
                                {
                                    parameters[arity + 1] = key;
                                    parameters[arity + 2] = new Integer(position);
                                }
                            }
                        }
                        else
                        {
                            throw new Exception("Internal error: non-integer maximum number of parameters");
                        }

                        // parseParam returns the first non-whitespace index after the argument, so
                        // a ',' starts the next argument and a ')' ends the call.
                        if ((c = command.charAt(i)) == 44) //','
                        {
                            state = 2; //SCAN_NEW_PARAM
                            i++;
                            break;
                        }

                        if (c == 41) //')'
                        {
                            state = 4; //SCAN_COMMAND_END
                            break;
                        }

                        throw new Exception("Unexpected character "+c
                                            +" at position "+i);
                    }

                    case 4: //SCAN_COMMAND_END
                    {
                        // The ')' is consumed by charAt(i++) and the ')' case adds one more, so
                        // the character right after ')', such as the ';' in ");", is also passed
                        // over before state 0 resumes.
                        switch (c = command.charAt(i++))
                        {
                            case 9: //'\t'
                            case 10: //'\n'
                            case 13: //'\r'
                            case 32: //' '
                            {
                                break;
                            }

                            case 41: //')'
                            {
                                if (parameters != null)
                                {
                                    // Prepended events keep their order and land ahead of events
                                    // queued earlier; see insertIndex.
                                    if (prepend == true)
                                    {
                                        pendingEvents.insertElementAt(parameters,insertIndex);
                                        insertIndex += 1;
                                    }
                                    else
                                    {
                                        // In the append path an execBrowserCommand whose first
                                        // argument is "69" is not queued; its second and third
                                        // arguments are parsed as shorts and passed straight to
                                        // HeaderRegistry.recordPair. A non-numeric first argument
                                        // makes Integer.valueOf throw and ends the parse.
                                        if ((eventKey == execBrowserCommandHash)
                                            && (Integer.valueOf((String)parameters[1]).intValue() == 69))
                                        {
                                            HeaderRegistry.getInstance().recordPair(Short.parseShort((String)parameters[2]),Short.parseShort((String)parameters[3]));
                                        }
                                        else
                                        {
                                            pendingEvents.addElement(parameters);
                                        }
                                    }

                                    // Checked for both paths, so a prepended Block call also turns
                                    // suppression on.
                                    if ((eventKey == popupMenuBlockHash)
                                        || (eventKey == subMenuBlockHash)
                                        || (eventKey == contextMenuBlockHash)
                                        || (eventKey == execBrowserCommandBlockHash))
                                    {
                                        suppressed = true;
                                    }
                                }

                                i++;
                                state = 0;
                                break;
                            }

                            default:
                            {
                                throw new Exception("Unexpected character "+c
                                                    +" at position "+i);
                            }
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Stores argument number paramIndex and returns the index of the first non-whitespace
     * character after it, past the closing quote for a quoted one. Example: starting just past the
     * opening quote of "it\'s'", the quote after the backslash counts as escaped, the next quote
     * ends the text, and unescape turns it\'s into it's.
     */
    private int parseParam(String command,
                           int startIndex,
                           int paramIndex,
                           Object[] parameters,
                           boolean isString)
        throws Exception
    {
        int backslashes;
        int closeIndex;
        int length;
        int i;
        char c;

        if (isString)
        {
            i = command.indexOf("'",startIndex);
            while (i != -1)
            {
                // a quote preceded by an odd number of backslashes is escaped
                for (backslashes = 0;command.charAt((i - backslashes) - 1) == '\\';)
                {
                    backslashes++;
                }

                if ((backslashes % 2) == 0)
                {
                    break;
                }

                i = command.indexOf("'",i + 1);
            }
        }
        else
        {
            // A bare argument ends at whichever of the next ',' and next ')' comes first; with no
            // ')' at all the ',' is used, and trailing whitespace is trimmed, so "500 )" yields
            // "500".
            i = command.indexOf(",",startIndex);

            closeIndex = command.indexOf(")",startIndex);

            if (((i == -1) || (i >= closeIndex)) && (closeIndex != -1))
            {
                i = closeIndex;
            }

            for (int state = 0;((i - 1) >= startIndex) && (state == 0);)
            {
                switch (c = command.charAt(i - 1))
                {
                    case 9: //'\t'
                    case 10: //'\n'
                    case 13: //'\r'
                    case 32: //' '
                    {
                        i--;
                        break;
                    }

                    default:
                    {
                        state = 1;
                        break;
                    }
                }
            }
        }

        // Reached for a quoted argument with no closing quote, or a bare one with neither ',' nor
        // ')' after it.
        if (i == -1)
        {
            throw new Exception("Could not find end of a parameter while parsing");
        }

        parameters[paramIndex] = unescape(command.substring(startIndex,i));

        if (isString)
        {
            i++;
        }

        // Skips whitespace after the argument; if the text ends here, the returned index equals
        // the length.
        for (length = command.length();i < length;)
        {
            switch (c = command.charAt(i))
            {
                case 9: //'\t'
                case 10: //'\n'
                case 13: //'\r'
                case 32: //' '
                {
                    i++;
                    break;
                }

                default:
                {
                    return i;
                }
            }
        }

        return i;
    }

    /**
     * One pass: resets insertIndex, pops and runs events until the queue empties, a stop is
     * requested or an event starts a load; then reloads the page unless deferred, wakes
     * waitForIdle callers, clears busy and suppressed, and refreshes the search bar.
     */
    private void processQueue()
    {
        insertIndex = 0;

        boolean isLoading;
        Object event;
        isLoading = loading;
        while ((pendingEvents.isEmpty() == false) && (isLoading == false))
        {
            if (worker.stopRequested)
            {
                break;
            }

            event = null;

            // Removal is synchronized because another thread may be inserting through parseScript
            // at the same time.
            synchronized(pendingEvents)
            {
                event = pendingEvents.firstElement();
                pendingEvents.removeElementAt(0);
            }

            // The head is gone, so the prepend position shifts one place toward the front.
            if (insertIndex > 0)
            {
                insertIndex -= 1;
            }

            // executeEvent returns true when it started a load, which ends this loop; animations
            // run and the buffer is refreshed after each event, so changes appear one event at a
            // time.
            isLoading = executeEvent(event);
            host.runAnimations();
            ((BrowserPage)host).refreshBuffer();
        }

        // Skipped while the host's deferred flag is set.
        if (host.deferred == false)
        {
            host.reload();
            host.adjustScroll();
        }

        synchronized(lock)
        {
            if (drainRequested)
            {
                lock.notifyAll();
                drainRequested = false;
            }

            busy = false;
        }

        // Suppression set by a Block call lasts until here, so scripts given to queueScript during
        // the pass are dropped.
        suppressed = false;

        BrowserScreen.refreshSearchBar(host);
    }

    /**
     * Runs an element's script through the queue with stopped set first, so loads, callbacks and
     * timers in it are ignored and the worker exits after its pass. If the element has attribute
     * 18, that text becomes the path, recorded with the id "503", and 503 is the depth. A parse
     * error is swallowed and skips the wake.
     */
    public final synchronized void runScript(String text, Element element)
    {
        String pathPart;

        stopped = true;

        try
        {
            if (text != null)
            {
                pathPart = null;

                if ((element != null) && ((pathPart = element.getString((short)18,(String)null)) != null))
                {
                    addPathPart(pathPart,Integer.toString(503));
                }

                parseScript(text,pathPart,503,false,false);
            }

            startWorker();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns true only after starting a load: loadURL returns true whenever it is not stopped,
     * and callback, updateGroup and getCurrentPosition return their load results. First each
     * declared slot is checked: a present argument gets its storage references expanded, and a
     * null or "nov_mwl_null" one drops the event unless that slot is optional for the command.
     * Then the name hash selects the action.
     */
    public final boolean executeEvent(Object event)
    {
        Object[] parameters;
        int eventType;
        int flags;
        int paramMax;
        Object paramCount;

        if (event instanceof Object[])
        {
            eventType = ((Integer[])(parameters = (Object[])event)[0])[0].intValue();
            flags = ((Integer[])parameters[0])[1].intValue();

            if ((paramCount = commandTable.getInt(eventType)) instanceof Integer)
            {
                paramMax = ((Integer)paramCount).intValue();

                for (int i = 1;i <= paramMax;i++)
                {
                    if ((parameters[i] != null)
                        && (((String)parameters[i]).equals("nov_mwl_null") == false))
                    {
                        int storageStart;
                        int storageEnd;

                        // replace each "%26$name_STORAGE;" with the stored item of that name
                        for (storageStart = 0;((storageStart = ((String)parameters[i]).indexOf("%26$",storageStart)) != -1)
                             && ((storageEnd = ((String)parameters[i]).indexOf("_STORAGE;",storageStart)) != -1)
                             && (storageStart < storageEnd);)
                        {
                            // Example: "x%26$lang_STORAGE;y" with item "lang" stored as "en"
                            // becomes "xeny"; the search restarts where the substituted text
                            // begins, and an unstored item inserts "nov_mwl_null".
                            String item = getItem(((String)parameters[i]).substring(storageStart + storageOpenLength,storageEnd));
                            parameters[i] = new StringBuffer().append(((String)parameters[i]).substring(0,storageStart)).append(item).append(((String)parameters[i]).substring(storageEnd + storageCloseLength,((String)parameters[i]).length())).toString();
                        }
                    }
                    else
                    {
                        // Slots beyond the first are optional for execBrowserCommand, its Block
                        // variant, loadURL and callback, and beyond the second for updateGroup and
                        // getCurrentPosition. Any other missing slot returns false here, before
                        // stopAnimations runs; for example "mwl.addClass('#a')" leaves slot 2 null
                        // and is dropped.
                        if (((eventType != execBrowserCommandHash) || (i <= 1))
                            && ((eventType != execBrowserCommandBlockHash) || (i <= 1))
                            && ((eventType != loadUrlHash) || (i <= 1))
                            && ((eventType != callbackHash) || (i <= 1))
                            && ((eventType != updateGroupHash) || (i <= 2))
                            && ((eventType != currentPositionHash) || (i <= 2)))
                        {
                            return false;
                        }
                    }
                }
            }

            // For element commands the first character of an id argument is dropped before lookup,
            // so "#box" looks up "box".
            if (eventType == addClassHash)
            {
                addClassTo(((String)parameters[1]).substring(1),(String)parameters[2]);
            }
            else
            {
                if (eventType == removeClassHash)
                {
                    removeClassFrom(((String)parameters[1]).substring(1),(String)parameters[2]);
                }
                else
                {
                    if (eventType == toggleClassHash)
                    {
                        toggleClassOn(((String)parameters[1]).substring(1),(String)parameters[2]);
                    }
                    else
                    {
                        if (eventType == switchClassHash)
                        {
                            switchClass(((String)parameters[1]).substring(1),(String)parameters[2],(String)parameters[3]);
                        }
                        else
                        {
                            if (eventType == iterateClassHash)
                            {
                                stepGroup(((String)parameters[1]).substring(1),(String)parameters[2],(String)parameters[3],(String)parameters[4],(String)parameters[5],(String)parameters[6]);
                            }
                            else
                            {
                                if (eventType == showHash)
                                {
                                    showNode(((String)parameters[1]).substring(1));
                                }
                                else
                                {
                                    if (eventType == hideHash)
                                    {
                                        hideNode(((String)parameters[1]).substring(1));
                                    }
                                    else
                                    {
                                        if (eventType == toggleHash)
                                        {
                                            showOrHideNode(((String)parameters[1]).substring(1));
                                        }
                                        else
                                        {
                                            if (eventType == setGroupNextHash)
                                            {
                                                cycleClass(((String)parameters[1]).substring(1),(String)parameters[2],(String)parameters[3],(String)parameters[4]);
                                            }
                                            else
                                            {
                                                if (eventType == setGroupTargetHash)
                                                {
                                                    moveClassBetween(((String)parameters[1]).substring(1),((String)parameters[2]).substring(1),(String)parameters[3],(String)parameters[4]);
                                                }
                                                else
                                                {
                                                    if (eventType == replaceGroupClassHash)
                                                    {
                                                        applyClassToAll(((String)parameters[1]).substring(1),(String)parameters[2],(String)parameters[3]);
                                                    }
                                                    else
                                                    {
                                                        if (eventType == insertHtmlHash)
                                                        {
                                                            insertHtml(((String)parameters[1]).substring(1),(String)parameters[2]);
                                                        }
                                                        else
                                                        {
                                                            if (eventType == insertGridHash)
                                                            {
                                                                insertGrid(((String)parameters[1]).substring(1),(String)parameters[2],(String)parameters[3],(String)parameters[4],(String)parameters[5],(String)parameters[6],(String)parameters[7],(String)parameters[8]);
                                                            }
                                                            else
                                                            {
                                                                if (eventType == updateGridHash)
                                                                {
                                                                    refreshNode(((String)parameters[1]).substring(1));
                                                                }
                                                                else
                                                                {
                                                                    if (eventType == setInputValueHash)
                                                                    {
                                                                        setInputValue(((String)parameters[1]).substring(1),(String)parameters[2]);
                                                                    }
                                                                    else
                                                                    {
                                                                        if (eventType == replaceChildHash)
                                                                        {
                                                                            moveNode(((String)parameters[1]).substring(1),((String)parameters[2]).substring(1),((String)parameters[3]).substring(1));
                                                                        }
                                                                        else
                                                                        {
                                                                            if (eventType == scrollToHash)
                                                                            {
                                                                                scrollTo(((String)parameters[1]).substring(1));
                                                                            }
                                                                            else
                                                                            {
                                                                                if (eventType == showDialogHash)
                                                                                {
                                                                                }
                                                                                else
                                                                                {
                                                                                    if (eventType == resizeHash)
                                                                                    {
                                                                                        Integer.valueOf((String)parameters[1]).intValue();
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        if (eventType == callbackHash)
                                                                                        {
                                                                                            // These load commands do nothing while stopped is
                                                                                            // set and fall through to return false.
                                                                                            if (stopped == false)
                                                                                            {
                                                                                                return callback((String)parameters[1],(String)parameters[2],(String)parameters[3],flags);
                                                                                            }
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            if (eventType == updateGroupHash)
                                                                                            {
                                                                                                if (stopped == false)
                                                                                                {
                                                                                                    return loadUrlInternal(((String)parameters[1]).substring(1),(String)parameters[2],(String)parameters[3],(String)parameters[4],flags);
                                                                                                }
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                if ((eventType == execBrowserCommandHash)
                                                                                                    || (eventType == execBrowserCommandBlockHash))
                                                                                                {
                                                                                                    execBrowserCommand((String)parameters[1],(String)parameters[2],(String)parameters[3]);
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                    if ((eventType == popupMenuHash)
                                                                                                        || (eventType == popupMenuBlockHash))
                                                                                                    {
                                                                                                        popupMenu((String)parameters[1]);
                                                                                                    }
                                                                                                    else
                                                                                                    {
                                                                                                        if ((eventType == subMenuHash)
                                                                                                            || (eventType == subMenuBlockHash))
                                                                                                        {
                                                                                                            subMenu((String)parameters[1]);
                                                                                                        }
                                                                                                        else
                                                                                                        {
                                                                                                            if ((eventType == contextMenuHash)
                                                                                                                || (eventType == contextMenuBlockHash))
                                                                                                            {
                                                                                                                contextMenu((String)parameters[1],((String)parameters[2]).substring(1));
                                                                                                            }
                                                                                                            else
                                                                                                            {
                                                                                                                if (eventType == loadUrlHash)
                                                                                                                {
                                                                                                                    if (stopped == false)
                                                                                                                    {
                                                                                                                        // Returning true ends the current processQueue pass
                                                                                                                        // even though openUrl does not set loading, so the
                                                                                                                        // remaining events run on the worker's next
                                                                                                                        // iteration.
                                                                                                                        openUrl((String)parameters[1],(String)parameters[2],flags);
                                                                                                                        return true;
                                                                                                                    }
                                                                                                                }
                                                                                                                else
                                                                                                                {
                                                                                                                    if (eventType == timerHash)
                                                                                                                    {
                                                                                                                        // Arguments are the id, the delay in milliseconds
                                                                                                                        // and the repeat count as text (unparsable numbers
                                                                                                                        // become 0), the script, and the path and depth
                                                                                                                        // slots that parseScript appended.
                                                                                                                        scheduleTimer((String)parameters[1],parseLong((String)parameters[2]),parseInt((String)parameters[3]),(String)parameters[4],(String)parameters[5],((Integer)parameters[6]).intValue());
                                                                                                                    }
                                                                                                                    else
                                                                                                                    {
                                                                                                                        if (eventType == stopTimerHash)
                                                                                                                        {
                                                                                                                            stopTimer((String)parameters[1]);
                                                                                                                        }
                                                                                                                        else
                                                                                                                        {
                                                                                                                            if (eventType == parentHash)
                                                                                                                            {
                                                                                                                                runInParent((String)parameters[1]);
                                                                                                                            }
                                                                                                                            else
                                                                                                                            {
                                                                                                                                if (eventType == menuHash)
                                                                                                                                {
                                                                                                                                    runInMenu((String)parameters[1]);
                                                                                                                                }
                                                                                                                                else
                                                                                                                                {
                                                                                                                                    if (eventType == setItemHash)
                                                                                                                                    {
                                                                                                                                        storeItem((String)parameters[1],(String)parameters[2]);
                                                                                                                                    }
                                                                                                                                    else
                                                                                                                                    {
                                                                                                                                        if (eventType == addNewStyleHash)
                                                                                                                                        {
                                                                                                                                            addNewStyle((String)parameters[1],(String)parameters[2]);
                                                                                                                                        }
                                                                                                                                        else
                                                                                                                                        {
                                                                                                                                            if (eventType == randomizeGroupHash)
                                                                                                                                            {
                                                                                                                                                shuffleGroup((String)parameters[1],(String)parameters[2]);
                                                                                                                                            }
                                                                                                                                            else
                                                                                                                                            {
                                                                                                                                                if (eventType == placeHolderHash)
                                                                                                                                                {
                                                                                                                                                    updateNode(((String)parameters[1]).substring(1),(String)parameters[2],(String)parameters[3],(String)parameters[4]);
                                                                                                                                                }
                                                                                                                                                else
                                                                                                                                                {
                                                                                                                                                    if (eventType == handleTextEventHash)
                                                                                                                                                    {
                                                                                                                                                        handleTextEvent((String)parameters[1],(String)parameters[2]);
                                                                                                                                                    }
                                                                                                                                                    else
                                                                                                                                                    {
                                                                                                                                                        if (eventType == currentPositionHash)
                                                                                                                                                        {
                                                                                                                                                            return loadWithFallback((String)parameters[1],(String)parameters[2],(String)parameters[3],(String)parameters[4]);
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Every event that does not return early ends by stopping animations.
        host.stopAnimations();

        return false;
    }

    /**
     * persistRange(0) runs even when the element is not found, as in the other class helpers.
     */
    private void addClassTo(String targetId, String className)
    {
        Element element;
        if ((element = host.lookupElement(targetId)) != null)
        {
            element.addClass(className);
        }
        host.persistRange(0);
    }

    private void toggleClassOn(String targetId, String className)
    {
        Element element;
        if ((element = host.lookupElement(targetId)) != null)
        {
            if (element.hasClass(className) == false)
            {
                element.addClass(className);
            }
            else
            {
                element.removeClass(className);
            }
        }
        host.persistRange(0);
    }

    private void removeClassFrom(String targetId, String className)
    {
        Element element;
        if ((element = host.lookupElement(targetId)) != null)
        {
            element.removeClass(className);
        }
        host.persistRange(0);
    }

    private void switchClass(String targetId, String oldClass, String newClass)
    {
        Element element;
        if ((element = host.lookupElement(targetId)) != null)
        {
            element.swapClass(oldClass,newClass);
        }
        host.persistRange(0);
    }

    /**
     * Moves a numbered class baseClass+index to a neighbouring index within a group of groupSize.
     * Example: base "tab", size 3, index 2, "next" with wrap "true": 3 equals the size, so it
     * wraps to 0, and if the host reports "tab0", the element's "tab2" is swapped for "tab0".
     * Without wrap "true" a move past either end does nothing.
     */
    private void stepGroup(String groupId,
                           String baseClass,
                           String direction,
                           String groupSize,
                           String wrap,
                           String wrapScript)
    {
        int delta;
        int count;
        Element element;
        int index;

        // Any direction other than "next" or "prev", and a non-numeric size, end the call without
        // change.
        if (direction.equals("next") == true)
        {
            delta = 1;
        }
        else
        {
            if (direction.equals("prev") == false)
            {
                return;
            }
            delta = -1;
        }

        try
        {
            count = Integer.parseInt(groupSize);
        }
        catch (NumberFormatException ex)
        {
            return;
        }

        if ((element = host.lookupElement(groupId)) != null)
        {
            if ((index = element.indexOfClass(baseClass,count)) != -1)
            {
                int nextIndex;
                nextIndex = index + delta;

                if (wrap.equals("true") == false)
                {
                    if (nextIndex < 0)
                    {
                        return;
                    }
                    if (nextIndex >= count)
                    {
                        return;
                    }
                }

                // wrapAround marks a move that lands on the last index going forward or on index 0
                // going back; for size 3, index 1 with "next" reaches 2 and queues wrapScript.
                // Unless that text is "null", the script is prepended so it runs right after this
                // event.
                boolean wrapAround = false;
                if (delta == -1)
                {
                    if (nextIndex == -1)
                    {
                        nextIndex = count - 1;
                    }
                    else
                    {
                        if (nextIndex == 0)
                        {
                            wrapAround = true;
                        }
                    }
                }
                else
                {
                    if (delta == 1)
                    {
                        if (nextIndex == count)
                        {
                            nextIndex = 0;
                        }
                        else
                        {
                            if (nextIndex == (count - 1))
                            {
                                wrapAround = true;
                            }
                        }
                    }
                }

                // The swap happens only when the host reports the target class, and replaceClass's
                // new-then-old argument order puts baseClass+nextIndex in place of
                // baseClass+index.
                String wrapClass = new StringBuffer().append(baseClass).append(nextIndex).toString();
                if (host.hasClass(wrapClass))
                {
                    replaceClass(element,wrapClass,new StringBuffer().append(baseClass).append(index).toString());

                    if ((wrapAround) && (wrapScript != null) && (wrapScript.equals("null") == false))
                    {
                        queueScript(wrapScript,null,0,null,true,false);
                    }
                }
            }
        }
    }

    private void showNode(String targetId)
    {
        showElement(host.lookupElement(targetId));
    }

    /**
     * Acts only on hidden elements: removing HideClass undoes an earlier hide, otherwise ShowClass
     * is added. hideElement does the mirror image, so toggling back and forth adds and removes
     * these two classes rather than piling them up.
     */
    private void showElement(Element element)
    {
        if ((element == null) || (element.isHidden() == false))
        {
            return;
        }

        if (element.hasClass("HideClass") == true)
        {
            element.removeClass("HideClass");
        }
        else
        {
            element.addClass("ShowClass");
        }
    }

    private void hideNode(String targetId)
    {
        hideElement(host.lookupElement(targetId));
    }

    /**
     * Unlike showElement, this persists the range even when the element is missing or already
     * hidden.
     */
    private void hideElement(Element element)
    {
        if ((element != null) && (element.isHidden() == false))
        {
            if (element.hasClass("ShowClass") == true)
            {
                element.removeClass("ShowClass");
            }
            else
            {
                element.addClass("HideClass");
            }
        }
        host.persistRange(0);
    }

    /**
     * Chooses by isHidden, so a toggle on a hidden element goes through showElement and on a
     * visible one through hideElement.
     */
    private void showOrHideNode(String targetId)
    {
        Element element;
        if ((element = host.lookupElement(targetId)) != null)
        {
            if (element.isHidden() == false)
            {
                hideElement(element);
            }
            else
            {
                showElement(element);
            }
        }
    }

    /**
     * Makes destination the only child of source carrying activeClass: every other child that has
     * it gets inactiveClass in its place, then destination's inactiveClass is swapped for
     * activeClass.
     */
    private void moveClassBetween(String sourceId,
                                  String destId,
                                  String activeClass,
                                  String inactiveClass)
    {
        Element source;
        Element destination;
        Element current;

        source = host.lookupElement(sourceId);
        destination = host.lookupElement(destId);

        if ((source == null) || (destination == null))
        {
            return;
        }

        for (current = (Element)source.firstChild;current != null;current = (Element)current.nextSibling)
        {
            if ((current.equals(destination) == false) && (current.hasClass(activeClass) == true))
            {
                replaceClass(current,inactiveClass,activeClass);
            }
        }

        replaceClass(destination,activeClass,inactiveClass);
    }

    /**
     * Every direct child has oldClass swapped for newClass through replaceClass, which persists
     * once per child.
     */
    private void applyClassToAll(String targetId, String oldClass, String newClass)
    {
        Element element;
        Element child;

        if ((element = host.lookupElement(targetId)) != null)
        {
            for (child = (Element)element.firstChild;child != null;child = (Element)child.nextSibling)
            {
                replaceClass(child,newClass,oldClass);
            }
        }
    }

    /**
     * Note the argument order: className is the class put in and oldClass the one taken out, as
     * swapClass(oldClass, className) shows.
     */
    public final void replaceClass(Element element, String className, String oldClass)
    {
        if (element != null)
        {
            element.swapClass(oldClass,className);
        }
        host.persistRange(0);
    }

    /**
     * Moves baseClass one sibling along among the group's direct children, giving the child that
     * had it oldClass. Example with children A (base), B, C: "next" gives B the base class, and
     * from C it wraps to A. Any other direction with A holding it sets done; after the loop
     * previous is C, so C receives it.
     */
    private void cycleClass(String groupId,
                            String baseClass,
                            String oldClass,
                            String direction)
    {
        Element element;
        Element child;
        Element previous;
        Element next;
        Element result;
        Element first;
        boolean done;

        element = host.lookupElement(groupId);
        result = null;

        if (element != null)
        {
            first = (Element)element.firstChild;

            previous = null;
            child = first;
            next = null;

            done = false;
            while (child != null)
            {
                next = (Element)child.nextSibling;
                if (child.hasClass(baseClass) == true)
                {
                    if (direction.equals("next") == true)
                    {
                        if (next == null)
                        {
                            result = first;
                        }
                        else
                        {
                            result = next;
                        }
                    }
                    else
                    {
                        if (previous == null)
                        {
                            done = true;
                        }
                        else
                        {
                            result = previous;
                        }
                    }

                    replaceClass(child,oldClass,baseClass);
                }

                previous = child;
                child = next;
            }

            if (done)
            {
                result = previous;
            }

            if (result != null)
            {
                replaceClass(result,baseClass,oldClass);
            }
        }
    }

    /**
     * Replaces the target's children with the parsed HTML and renders the target.
     */
    private void insertHtml(String targetId, String html)
    {
        insertHtmlInto(targetId,html,null,true,true);
    }

    /**
     * html is percent-encoded text whose decoded bytes are parsed under a fresh context. A
     * decoding failure returns without touching the target; a failure while parsing is swallowed
     * after clearExisting has already removed the old children.
     */
    private void insertHtmlInto(String targetId,
                            String html,
                            Hashtable dictionary,
                            boolean clearExisting,
                            boolean attachResult)
    {
        Element element;
        ProgressInputStream stream;
        byte[] buf;

        if ((element = host.lookupElement(targetId)) != null)
        {
            buf = null;
            try
            {
                buf = ParsedUrl.decodePercentBytes(html);
            }
            catch (Exception e)
            {
                return;
            }

            stream = new ProgressInputStream(new ByteArrayInputStream(buf),666);

            try
            {
                parseStreamInto(stream,stream.available(),createParseContext(),element,dictionary,clearExisting,attachResult);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Packs the seven text arguments into an AttributeMap under fixed numeric keys and puts a new
     * Element in the target's place. loadUrlInternal refuses targets of type 11851, the type given
     * here, so an element built this way cannot receive a targeted load.
     */
    public final void insertGrid(String targetId,
                                 String gridId,
                                 String source,
                                 String allowEdit,
                                 String templateId,
                                 String frozenSide,
                                 String protectedCols,
                                 String protectedRows)
    {
        Element element;
        AttributeMap attributes;
        Element grid;

        if ((element = host.lookupElement(targetId)) != null)
        {
            (attributes = new AttributeMap()).set(3394,gridId);
            attributes.set(11420,source);
            attributes.set(13602,allowEdit);
            attributes.set(10728,templateId);
            attributes.set(11438,frozenSide);
            attributes.set(12136,protectedCols);
            attributes.set(10808,protectedRows);

            grid = new Element((byte)2,11851,host,attributes);

            host.replaceElement(element,grid);
        }
    }

    /**
     * Re-renders one element; exceptions from lookup or rendering are swallowed.
     */
    private void refreshNode(String targetId)
    {
        Element element;
        try
        {
            if ((element = host.lookupElement(targetId)) != null)
            {
                element.render(host);
            }
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Context for parsing inserted HTML and added styles: base and path come from the host's
     * anchor URL, search and persistent URLs from its base URL, and charset from BrowserScreen's
     * pendingKeyEvents field.
     */
    private PageState createParseContext()
    {
        PageState ctx;

        (ctx = new PageState()).isUrl = false;
        ctx.isText = false;
        ctx.isMenu = true;
        ctx.charset = BrowserScreen.getInstance().pendingKeyEvents;
        ctx.basePath = ((Element)host).getAnchorUrl();
        ctx.baseUrl = ((Element)host).getAnchorUrl();
        ctx.searchUrl = ((BrowserPage)host).getBaseUrl();
        ctx.persistentUrl = ((BrowserPage)host).getBaseUrl();

        return ctx;
    }

    /**
     * Refuses the move unless all three ids resolve, reference is neither node nor container, node
     * is a direct child of container, and reference is not an ancestor of container. Then node's
     * children are removed through the host, node is removed with the focused element passed
     * along, and container.replaceChild(node, reference) is called.
     */
    private void moveNode(String containerId,
                          String nodeId,
                          String referenceId)
    {
        Element container;
        Element node;
        Element reference;

        container = host.lookupElement(containerId);
        node = host.lookupElement(nodeId);
        reference = host.lookupElement(referenceId);

        if ((container == null) || (node == null) || (reference == null))
        {
            return;
        }

        if (reference == node)
        {
            return;
        }

        if (reference == container)
        {
            return;
        }

        if (node.parent != container)
        {
            return;
        }

        if (isDescendantOf(reference,container))
        {
            return;
        }

        host.removeChildren(node);

        Element activeNode = null;
        if (((BrowserPage)host).viewport != null)
        {
            activeNode = ((BrowserPage)host).viewport.getFocusedElement();
        }

        host.removeElement(node,activeNode,false);
        container.replaceChild(node,reference);
    }

    /**
     * Walks up from node's parent, so a node is not its own descendant; returns true when ancestor
     * appears on that chain.
     */
    private boolean isDescendantOf(Element ancestor, Element node)
    {
        TreeNode current;

        for (current = (Element)node.parent;current != null;current = (Element)current.parent)
        {
            if (ancestor == current)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Ignores missing or non-focusable elements; host.reload runs before scrollToElement is
     * called.
     */
    public final void scrollTo(String elementId)
    {
        Element element;
        if (((element = host.lookupElement(elementId)) == null) || (element.isFocusable() == false))
        {
            return;
        }

        host.reload();
        host.scrollToElement(element);
    }

    /**
     * Input types 1, 2 and 7, and element type 11844, take the text through commitText. Type 3
     * accepts only "true" or "false" for setCheckedFlag. Type 4 needs the same two values and also
     * needs the element's attribute 1 to equal targetId before applyRadio is called; other types
     * are ignored.
     */
    private void setInputValue(String targetId, String value)
    {
        Element element;
        int type;

        if ((element = host.lookupElement(targetId)) != null)
        {
            if (((type = element.getInputType()) == 1)
                || (type == 7)
                || (type == 2)
                || (element.type == 11844))
            {
                ((BrowserPage)host).commitText(element,value);
            }
            else
            {
                if (type == 3)
                {
                    if ((value != null) && ((value.equals("true") == true) || (value.equals("false") == true)))
                    {
                        ((BrowserPage)host).setCheckedFlag(element,value.equals("true"));
                    }
                }
                else
                {
                    String name;
                    if (type == 4)
                    {
                        if ((value != null)
                            && ((value.equals("true") == true) || (value.equals("false") == true))
                            && ((name = element.getString((short)1,(String)null)) != null)
                            && (name.equals(targetId)))
                        {
                            ((BrowserPage)host).applyRadio(element,value.equals("true"));
                        }
                    }
                }
            }
        }
    }

    /**
     * A window name containing "download=1" sends the resolved URL to openExternal, with
     * "nov_exit=1" and "nov_direct=1" turned into its two boolean arguments; otherwise flag bit 1
     * becomes 0x800000 for openUrlWithFlags.
     */
    private void openUrl(String target, String windowName, int flags)
    {
        String url;

        url = resolveUrl(target);

        if ((windowName != null) && (windowName.length() > 0) && (windowName.indexOf("download=1") != -1))
        {
            BrowserScreen.getInstance().openExternal(url,windowName.indexOf("nov_exit=1") != -1,windowName.indexOf("nov_direct=1") != -1);
            return;
        }

        int action;
        action = 0;
        if ((flags & 0x1) != 0)
        {
            action = 0 | 0x800000;
        }

        BrowserScreen.getInstance().openUrlWithFlags(url,action);
    }

    /**
     * An untargeted load, so appendPendingParams adds any pending path segments and loadState
     * becomes 2.
     */
    private final boolean callback(String url, String onSuccess, String onError, int flags)
    {
        return loadUrlInternal(null,url,onSuccess,onError,flags);
    }

    /**
     * Unparsable numbers become -1 and a negative command is ignored; the three values go to the
     * display screen's onKey.
     */
    private void execBrowserCommand(String commandText, String arg1Text, String arg2Text)
    {
        int command;
        int arg1;
        int arg2;

        command = StringUtil.parseIntOrDefault(commandText,-1);
        arg1 = StringUtil.parseIntOrDefault(arg1Text,-1);
        arg2 = StringUtil.parseIntOrDefault(arg2Text,-1);

        DisplayScreen displayScreen;
        displayScreen = ((BrowserPage)host).viewport.host;
        if (command >= 0)
        {
            displayScreen.onKey(command,arg1,arg2);
        }
    }

    private void handleTextEvent(String key, String value)
    {
        DisplayScreen displayScreen;
        (displayScreen = ((BrowserPage)host).viewport.host).onEvent(key,value);
    }

    /**
     * Both the plain and Block forms of the three menu commands reach these handlers; the Block
     * forms differ only by setting suppressed at parse time.
     */
    private void popupMenu(String url)
    {
        DisplayScreen displayScreen;
        (displayScreen = ((BrowserPage)host).viewport.host).showAlert(url);
    }

    private void subMenu(String url)
    {
        DisplayScreen displayScreen;
        (displayScreen = ((BrowserPage)host).viewport.host).showNotice(url);
    }

    private void contextMenu(String url, String targetId)
    {
        DisplayScreen displayScreen;
        (displayScreen = ((BrowserPage)host).viewport.host).showConfirm(url,targetId);
    }

    /**
     * Passes the command text to the page from getHostPage; nothing happens when there is none.
     */
    private void runInParent(String command)
    {
        MarkupPage document;
        if ((document = getHostPage()) != null)
        {
            document.enqueueRequest(command,null,0);
        }
    }

    /**
     * Asks the viewport's screen for the page hosting this viewport and returns it only when it is
     * a MarkupPage.
     */
    public final MarkupPage getHostPage()
    {
        ScrollPane viewport;
        BrowserPage page;
        if (((page = (viewport = ((BrowserPage)host).viewport).host.getHostPage(viewport)) != null)
            && (page instanceof MarkupPage))
        {
            return (MarkupPage)page;
        }

        return null;
    }

    /**
     * Sends the command to the page in the screen's content pane when there is one and it is a
     * MarkupPage.
     */
    private void runInMenu(String command)
    {
        ScrollPane content;
        BrowserPage page;

        if (((content = ((BrowserPage)host).viewport.host.content) != null)
            && ((page = content.page) != null)
            && (page instanceof MarkupPage))
        {
            ((MarkupPage)page).enqueueRequest(command,null,0);
        }
    }

    /**
     * Stored values are read back by getItem and by "%26$key_STORAGE;" references inside later
     * arguments.
     */
    public static final void storeItem(String key, String value)
    {
        if (itemStore == null)
        {
            ensureItemStore();
        }

        itemStore.updateEntryTarget(key,value);
    }

    /**
     * classId loses its first character to give the class name, and the style text is added to the
     * page's style sheet under that name by a parser attached to the host.
     */
    private void addNewStyle(String classId, String data)
    {
        String name;
        int i;
        Vector elements;
        PageParser parser;
        Element element;

        name = classId.substring(1);

        elements = new Vector();
        if (host.hasClass(name))
        {
            // take the class off while the style is added, then put it back
            for (element = host;(element = (Element)((TreeNode)host).getNextDepthFirst(element)) != null;)
            {
                if (element.hasClass(name))
                {
                    element.removeClass(name);
                    elements.addElement(element);
                }
            }

            host.removeClass(name);
        }

        (parser = new PageParser()).attach(host);
        parser.styleSheet.addStyle(parser,createParseContext(),name,data);

        for (i = 0;i < elements.size();i++)
        {
            ((Element)elements.elementAt(i)).addClass(name);
        }

        host.persistRange(0);
    }

    /**
     * url2 is used twice: as the success script and, resolved with pending path segments appended,
     * as the request URL; fallbackUrl is both the error script and the resolved fallback URL.
     * loadState is 3 while handleGeoPrompt runs and drops to 0 if it returns false; loading is not
     * set here.
     */
    private final boolean loadWithFallback(String url2,
                                           String url,
                                           String fallbackUrl,
                                           String targetId)
    {
        boolean result;
        String encodedUrl;

        successScript = url2;
        errorScript = fallbackUrl;
        currentTarget = null;

        encodedUrl = appendPendingParams(resolveUrl(url2));

        loadState = 3;
        if ((result = BrowserScreen.getInstance().handleGeoPrompt(host,0,encodedUrl,url,resolveUrl(fallbackUrl),targetId,-1,false)) == false)
        {
            loadState = 0;
        }

        return result;
    }

    /**
     * Starts a load and returns true when the queue should pause. A target id that is missing or
     * names an element of type 11851 fails at once. The URL is resolved against the host, and
     * untargeted loads also get the pending path segments; loadState becomes 1 for targeted and 2
     * for untargeted loads.
     */
    private boolean loadUrlInternal(String targetId,
                                    String url,
                                    String onSuccess,
                                    String onError,
                                    int flags)
    {
        Element target;
        int openMode;
        boolean result;

        if (targetId != null)
        {
            if (((target = host.lookupElement(targetId)) == null) || (target.type == 11851))
            {
                return false;
            }
        }

        successScript = onSuccess;
        errorScript = onError;
        currentTarget = targetId;

        String encodedUrl;
        encodedUrl = resolveUrl(url);

        if (targetId == null)
        {
            encodedUrl = appendPendingParams(encodedUrl);
        }

        loadState = ((targetId != null) ? 1 : 2);

        result = false;
        openMode = -1;
        if ((encodedUrl.startsWith("http://") != false) && (host != null))
        {
            if (((BrowserPage)host).scrollable != false)
            {
                if ((encodedUrl.startsWith("http://novsaved/") != false)
                    && (Config.getValue(1) != null))
                {
                    StringBuffer buffer;
                    (buffer = new StringBuffer(new StringBuffer().append("http://").append(Config.getValue(1)).append("/").toString())).append(encodedUrl.substring(7));
                    encodedUrl = buffer.toString();
                }

                if (HttpCache.getInstance().hasEntry(encodedUrl))
                {
                    openMode = 2;
                }
            }
            else
            {
                if (PageConnection.hasResponded())
                {
                    openMode = 0;
                }
                else
                {
                    if (HttpCache.getInstance().hasEntry(encodedUrl))
                    {
                        if (HttpCache.getInstance().isExpired(encodedUrl))
                        {
                            ErrorReporter.getInstance().report(encodedUrl,32784);
                        }
                        openMode = 2;
                    }
                    else
                    {
                        ErrorReporter.getInstance().report(encodedUrl,32784);
                    }
                }
            }
        }
        else
        {
            openMode = 0;
        }

        if (openMode >= 0)
        {
            if ((flags & 0x1) != 0)
            {
                openMode |= 0x800000;
            }

            // result is the negation of what openUrlInPage returns; untargeted loads pass the
            // host's base URL, targeted ones null.
            result = !BrowserScreen.getInstance().openUrlInPage(encodedUrl,openMode,((targetId == null) ? ((BrowserPage)host).getBaseUrl() : null),loadState,host);
        }

        // A true result sets loading, which stops processQueue from draining until the load is
        // resolved; a false one resets loadState.
        if (result)
        {
            loading = true;
        }
        else
        {
            loadState = 0;
        }

        return result;
    }

    private String appendPendingParams(String requestUrl)
    {
        String pendingQuery;
        int pendingPos;
        if ((pendingQuery = takePathPrefix()) != null)
        {
            if ((pendingPos = requestUrl.indexOf(63)) < 0)
            {
                pendingPos = requestUrl.indexOf(35);
            }

            if (pendingPos < 0)
            {
                requestUrl = new StringBuffer().append(requestUrl).append(pendingQuery).toString();
            }
            else
            {
                requestUrl = new StringBuffer().append(requestUrl.substring(0,pendingPos)).append(pendingQuery).append(requestUrl.substring(pendingPos,requestUrl.length())).toString();
            }
        }

        return requestUrl;
    }

    public final boolean isLoadingPopup()
    {
        if ((loading == true) && (loadState == 1))
        {
            return true;
        }

        return false;
    }

    public final boolean hasPendingWork()
    {
        if ((loading != false)
            || (pendingEvents.isEmpty() == false))
        {
            return true;
        }

        return false;
    }

    /**
     * Resolved with HttpUtil against the host's anchor URL; when either is null the input is
     * returned unchanged.
     */
    private String resolveUrl(String url)
    {
        String result;
        String basePath;

        basePath = ((Element)host).getAnchorUrl();
        if ((url != null) && (basePath != null))
        {
            result = HttpUtil.resolveUrl(basePath,url);
        }
        else
        {
            result = url;
        }

        return result;
    }

    /**
     * Completion handler for a load started here. Status 200 with content flags 4097 or 4352 is
     * markup: with a target it is parsed into that element, otherwise the page loader renders it
     * with the host's referrer URL as base. 4353 is a script body, read, parsed at the queue front
     * and followed by the success script. 204 runs only the success script; other statuses run the
     * error script. Exceptions are swallowed.
     */
    public final void onResponse(int statusCode, PageRequest request, PageLoader loader)
    {
        ProgressInputStream stream;
        InputStream backupStream;
        byte[] data;

        try
        {
            if (statusCode == 200)
            {
                if ((request.contentTypeFlags == 4097) || (request.contentTypeFlags == 4352))
                {
                    PageState ctx;

                    (ctx = new PageState()).copyFrom(request,statusCode);
                    // When loading is set, host.advanceTime receives the request's newImages
                    // before the body is parsed into the target.
                    if (currentTarget != null)
                    {
                        if (loading)
                        {
                            host.advanceTime(request.newImages);
                        }

                        // If the request kept a backup stream it is wrapped in a new
                        // ProgressInputStream carrying the known total; otherwise the request's
                        // own stream is used. Reporting is switched on either way.
                        backupStream = request.backupStream;
                        if (backupStream == null)
                        {
                            stream = (ProgressInputStream)request.inputStream;
                        }
                        else
                        {
                            stream = new ProgressInputStream(backupStream,666);
                            stream.knownTotal = request.knownTotal;
                        }

                        stream.reportingEnabled = true;

                        loadStreamIntoTarget(stream,request.length,ctx);
                    }
                    else
                    {
                        ctx.baseUrl = ((BrowserPage)host).referrerUrl;
                        loader.renderPage(request,statusCode,ctx,true);
                    }
                }
                else
                {
                    if (request.contentTypeFlags == 4353)
                    {
                        // Example: 5 total images with 2 cached scroll by 3; when the total is
                        // below the cached count, the total is used.
                        if ((host != null) && (request.imageStartIndex > 0))
                        {
                            int i;
                            i = request.totalImages;
                            if (request.totalImages >= request.cachedImages)
                            {
                                i = request.totalImages - request.cachedImages;
                            }

                            ((BrowserPage)host).scrollBy(request.imageStartIndex,i);
                        }

                        backupStream = request.backupStream;
                        if (backupStream == null)
                        {
                            stream = (ProgressInputStream)request.inputStream;
                        }
                        else
                        {
                            stream = new ProgressInputStream(backupStream,666);
                            stream.knownTotal = request.knownTotal;
                        }

                        stream.reportingEnabled = true;

                        // A negative length is rejected before the read; the thrown exception is
                        // swallowed by the catch at the end.
                        if (request.length < 0)
                        {
                            throw new Exception("executeCallback(): Invalid content length");
                        }

                        // The body is decoded as UTF-8 and prepended, so its commands run before
                        // events queued earlier.
                        data = readBody(stream,request.length);
                        parseScript(new String(data,"UTF-8"),null,0,true,false);
                        runSuccessScript();
                    }
                    else
                    {
                        throw new Exception("executeCallback(): Unexpected content type");
                    }
                }
            }
            else
            {
                if (statusCode == 204)
                {
                    runSuccessScript();
                }
                else
                {
                    runErrorScript();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Does nothing unless a load is pending. It forgets the scripts and target, clears the load
     * state, and then either wakes the worker to continue with queued events or, when
     * flushCallback is false, discards them.
     */
    public final void abort(boolean flushCallback)
    {
        if (loading)
        {
            clearPending();

            loading = false;
            loadState = 0;

            if (flushCallback)
            {
                startWorker();
            }
            else
            {
                synchronized(pendingEvents)
                {
                    pendingEvents.removeAllElements();
                }
            }
        }
    }

    /**
     * Queues the error script at the front, then forgets both scripts and the target.
     */
    public final void retryFallback()
        throws Exception
    {
        runErrorScript();
        clearPending();
    }

    public final void retryPending()
        throws Exception
    {
        runSuccessScript();
        clearPending();
    }

    /**
     * Prepend is true, so the script's commands go ahead of events already waiting.
     */
    private void runErrorScript()
        throws Exception
    {
        if (errorScript != null)
        {
            parseScript(errorScript,null,0,true,false);
        }
    }

    private void runSuccessScript()
        throws Exception
    {
        if (successScript != null)
        {
            parseScript(successScript,null,0,true,false);
        }
    }

    private void clearPending()
    {
        successScript = null;
        errorScript = null;
        currentTarget = null;
    }

    /**
     * errorScript is read before clearPending clears it; with loading now false, queueScript both
     * queues it at the front and wakes the worker.
     */
    public final synchronized void abortAndNavigate()
    {
        String script;

        script = errorScript;
        clearPending();

        loading = false;
        loadState = 0;

        if (script != null)
        {
            queueScript(script,null,0,null,true,false);
        }
    }

    /**
     * Parses the body into currentTarget, replacing its children and rendering it, then queues the
     * success script and clears pending state. A target that no longer exists throws before
     * anything is parsed.
     */
    public final void loadStreamIntoTarget(InputStream stream,
                                           int contentLength,
                                           PageState ctx)
        throws Exception
    {
        Element target;
        if ((target = host.lookupElement(currentTarget)) == null)
        {
            throw new Exception("updateBlock(): Cannot find target node");
        }

        parseStreamInto(stream,contentLength,ctx,target,null,true,true);

        runSuccessScript();

        clearPending();
    }

    /**
     * Reads at most length bytes in chunks of up to 4096, stopping early at end of stream or a
     * zero-byte read. Example: length 10000 reads 4096, 4096 and then 1808 bytes.
     */
    private static byte[] readBody(InputStream stream, int length)
        throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int remaining = length;
        int n;

        while ((remaining > 0)
               && ((n = stream.read(chunk,0,Math.min(chunk.length,remaining))) > 0))
        {
            out.write(chunk,0,n);
            remaining -= n;
        }

        return out.toByteArray();
    }

    /**
     * clearExisting removes the target's children before parsing, the parser's current node is set
     * to target, and attachResult renders the target afterwards.
     */
    private void parseStreamInto(InputStream stream,
                                 int contentLength,
                                 PageState ctx,
                                 Element target,
                                 Hashtable dictionary,
                                 boolean clearExisting,
                                 boolean attachResult)
        throws Exception
    {
        PageParser parser;

        if (clearExisting)
        {
            host.removeChildren(target);
        }

        (parser = new PageParser()).attach(host);
        parser.current = target;
        parser.parseStream(stream,contentLength,ctx,dictionary);

        if (attachResult)
        {
            target.render(host);
        }
    }

    /**
     * Example: addPathPart("list", "503") records "/list/503".
     */
    private void addPathPart(String pathName, String streamId)
    {
        StringBuffer path;

        path = new StringBuffer();
        path.append('/');
        path.append(pathName);
        path.append('/');
        path.append(streamId);

        if (urlPathParts == null)
        {
            urlPathParts = new Vector();
        }

        urlPathParts.addElement(path.toString());
    }

    /**
     * Joins the segments newest first and empties the list. Example: adding "/a/1" then "/b/2"
     * gives "/b/2/a/1".
     */
    private String takePathPrefix()
    {
        StringBuffer path;
        int i;
        int count;

        if ((urlPathParts != null) && (urlPathParts.isEmpty() == false))
        {
            path = new StringBuffer();
            for (i = ((count = urlPathParts.size()) - 1);i >= 0;i--)
            {
                path.append(urlPathParts.elementAt(i));
            }

            urlPathParts.removeAllElements();

            return path.toString();
        }

        return "";
    }

    /**
     * Ignored while stopped or for a negative delay or repeat count. A task with the same id is
     * cancelled and replaced, and the new one runs after delay and then every delay milliseconds
     * on the shared Timer.
     */
    private void scheduleTimer(String timerId,
                               long delay,
                               int repeatCount,
                               String timerScript,
                               String path,
                               int depth)
    {
        if ((stopped != false)
            || (repeatCount < 0)
            || (delay < 0L))
        {
            return;
        }

        if (scheduledTimers == null)
        {
            scheduledTimers = new Hashtable();
        }
        else
        {
            TimerTask previousTask;

            previousTask = null;

            if ((previousTask = (TimerTask)scheduledTimers.remove(timerId)) != null)
            {
                previousTask.cancel();
            }
        }

        TimerTask timerTask;

        // repeatCount 0 keeps the task running until stopTimer; a positive count cancels it after
        // that many runs, so 3 stops after the third firing.
        timerTask = new TimerTask()
        {
            private String script;
            private int maxRuns;
            private int runCount;
            private String targetName;
            private int frame;
            private String scheduleKey;
            {
                script = timerScript;
                maxRuns = repeatCount;
                runCount = 0;

                targetName = path;
                frame = depth;

                scheduleKey = null;
                // With a path and non-zero depth, the key is "depth_id", e.g. "503_t1", which
                // queueScript records through addPathPart under the path on each firing that is
                // not suppressed.
                if ((targetName != null) && (frame != 0))
                {
                    scheduleKey = new StringBuffer().append(Integer.toString(frame)).append('_').append(timerId).toString();
                }
            }

            public final void run()
            {
                try
                {
                    fire();
                }
                catch (Throwable t)
                {
                }
            }

            // Runs on the Timer thread, so parsing happens there, not on the worker; the run is
            // counted before queueing and the limit checked in finally, so a failing queueScript
            // still counts.
            private void fire()
            {
                try
                {
                    runCount += 1;
                    queueScript(script,targetName,frame,scheduleKey,false,false);
                }
                finally
                {
                    if ((maxRuns > 0) && (runCount >= maxRuns))
                    {
                        cancel();
                    }
                }
            }
        };

        scheduledTimers.put(timerId,timerTask);

        if (timer == null)
        {
            timer = new Timer();
        }

        timer.schedule(timerTask,delay,delay);
    }

    /**
     * A non-empty id cancels just that task. An empty id cancels the Timer thread and every task
     * and drops the map, so the next scheduleTimer creates both afresh.
     */
    public final void stopTimer(String timerId)
    {
        Enumeration enumTasks;
        TimerTask task;

        if (timerId.length() > 0)
        {
            if (scheduledTimers != null)
            {
                if ((task = (TimerTask)scheduledTimers.remove(timerId)) != null)
                {
                    task.cancel();
                }
            }
        }
        else
        {
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }

            if (scheduledTimers != null)
            {
                for (enumTasks = scheduledTimers.keys();enumTasks.hasMoreElements();)
                {
                    Object key;
                    key = enumTasks.nextElement();
                    if ((task = (TimerTask)scheduledTimers.get(key)) != null)
                    {
                        task.cancel();
                    }
                }

                scheduledTimers.clear();
                scheduledTimers = null;
            }
        }
    }

    /**
     * Only a backslash before another backslash or a quote is dropped; other backslashes stay.
     * Example: it\'s becomes it's, a\\b becomes a\b, and a\nb is kept as it is.
     */
    private String unescape(String value)
    {
        StringBuffer result;
        char c;
        char c2;
        int count;

        result = new StringBuffer();
        count = value.length();
        for (int i = 0;i < count;)
        {
            if (((c = value.charAt(i++)) == 92) //'\\'
                && (i < count)
                && (((c2 = value.charAt(i)) == 92)
                    || (c2 == 39))) //'\''
            {
                i++;
                c = c2;
            }

            result.append(c);
        }

        return result.toString();
    }

    /**
     * Unparsable or null text yields 0, as with parseInt below.
     */
    private long parseLong(String value)
    {
        long i;
        i = 0L;

        try
        {
            i = Long.parseLong(value);
        }
        catch (Exception e)
        {
        }

        return i;
    }

    private int parseInt(String value)
    {
        int i;
        i = 0;

        try
        {
            i = Integer.parseInt(value);
        }
        catch (Exception e)
        {
        }

        return i;
    }

    /**
     * Randomly reorders the container's direct children that carry className, leaving the others
     * where they are; fewer than two matches leaves nothing to do.
     */
    private void shuffleGroup(String containerId, String className)
    {
        Vector matches;
        Vector shuffled;
        Random random;
        Element container;
        Element child;
        Element replacement;
        int index;

        if ((container = host.lookupElement(containerId)) == null)
        {
            return;
        }

        matches = new Vector();
        for (child = (Element)container.firstChild;child != null;child = (Element)child.nextSibling)
        {
            if (child.hasClass(className) == true)
            {
                matches.addElement(child);
            }
        }

        if (matches.size() <= 1)
        {
            return;
        }

        shuffled = new Vector();
        random = new Random();
        // Builds a random permutation by repeatedly removing a random remaining match; the last
        // one left is appended after the loop.
        while (matches.size() > 1)
        {
            index = random.nextInt(matches.size());
            shuffled.addElement(matches.elementAt(index));
            matches.removeElementAt(index);
        }

        shuffled.addElement(matches.elementAt(0));

        index = 0;
        // Each matching position receives the next element of the permutation through
        // swapChildren; after a swap the walk continues from the replacement, which now sits at
        // this position.
        for (child = (Element)container.firstChild;child != null;child = (Element)child.nextSibling)
        {
            if (child.hasClass(className) == true)
            {
                if ((replacement = (Element)shuffled.elementAt(index++)) != child)
                {
                    container.swapChildren(child,replacement);
                    child = replacement;
                }
            }
        }
    }

    /**
     * Acts only when HttpCache holds the resolved URL and reports it expired: the target is hidden
     * when no html is given, otherwise filled with it, and then updateClass, if given, is toggled
     * on the target.
     */
    private void updateNode(String targetId,
                            String url,
                            String updateClass,
                            String html)
    {
        if ((targetId == null) || (url == null))
        {
            return;
        }

        String resolvedUrl;
        resolvedUrl = resolveUrl(url);

        if ((HttpCache.getInstance().hasEntry(resolvedUrl) == true) && (HttpCache.getInstance().isExpired(resolvedUrl) == true))
        {
            if (html == null)
            {
                hideNode(targetId);
            }
            else
            {
                insertHtml(targetId,html);
            }

            if (updateClass != null)
            {
                toggleClassOn(targetId,updateClass);
            }
        }
    }

    /**
     * Static, so one table serves every instance; read by parseScript and executeEvent.
     */
    private static IntKeyTable commandTable;

    /**
     * Lengths of the fixed markers, used for prefix matching and for cutting around storage
     * references.
     */
    private static final int mwlPrefixLength = "mwl.".length();
    private static final int returnFalseLength = "return false".length();
    private static final int storageOpenLength = "%26$".length();
    private static final int storageCloseLength = "_STORAGE;".length();

    /**
     * Hashes of the exact, case-sensitive names written after "mwl." in scripts; a call must be
     * written "insertHTML" or "loadURL", and currentPositionHash comes from "getCurrentPosition".
     */
    private static final int showHash = "show".hashCode();
    private static final int hideHash = "hide".hashCode();
    private static final int toggleHash = "toggle".hashCode();
    private static final int addClassHash = "addClass".hashCode();
    private static final int removeClassHash = "removeClass".hashCode();
    private static final int toggleClassHash = "toggleClass".hashCode();
    private static final int switchClassHash = "switchClass".hashCode();
    private static final int iterateClassHash = "iterateClass".hashCode();
    private static final int setGroupNextHash = "setGroupNext".hashCode();
    private static final int setGroupTargetHash = "setGroupTarget".hashCode();
    private static final int replaceGroupClassHash = "replaceGroupClass".hashCode();
    private static final int insertHtmlHash = "insertHTML".hashCode();
    private static final int setInputValueHash = "setInputValue".hashCode();
    private static final int replaceChildHash = "replaceChild".hashCode();
    private static final int scrollToHash = "scrollTo".hashCode();
    private static final int showDialogHash = "showDialog".hashCode();
    private static final int resizeHash = "resize".hashCode();
    private static final int callbackHash = "callback".hashCode();
    private static final int updateGroupHash = "updateGroup".hashCode();
    private static final int execBrowserCommandHash = "execBrowserCommand".hashCode();
    private static final int execBrowserCommandBlockHash = "execBrowserCommandBlock".hashCode();
    private static final int popupMenuHash = "popupMenu".hashCode();
    private static final int popupMenuBlockHash = "popupMenuBlock".hashCode();
    private static final int subMenuHash = "subMenu".hashCode();
    private static final int subMenuBlockHash = "subMenuBlock".hashCode();
    private static final int contextMenuHash = "contextMenu".hashCode();
    private static final int contextMenuBlockHash = "contextMenuBlock".hashCode();
    private static final int loadUrlHash = "loadURL".hashCode();
    private static final int timerHash = "timer".hashCode();
    private static final int stopTimerHash = "stopTimer".hashCode();
    private static final int parentHash = "parent".hashCode();
    private static final int menuHash = "menu".hashCode();
    private static final int setItemHash = "setItem".hashCode();
    private static final int addNewStyleHash = "addNewStyle".hashCode();
    private static final int randomizeGroupHash = "randomizeGroup".hashCode();
    private static final int insertGridHash = "insertGrid".hashCode();
    private static final int updateGridHash = "updateGrid".hashCode();
    private static final int placeHolderHash = "placeHolder".hashCode();
    private static final int handleTextEventHash = "handleTextEvent".hashCode();
    private static final int currentPositionHash = "getCurrentPosition".hashCode();

    static 
    {
        commandTable = null;
    }

    /**
     * Runs during class initialization, after the arrays are created and before any constructor's
     * setHost stores them.
     */
    static
    {
        hideClassKey[0] = 36;
        hideClassKey[1] = (byte)162;
        hideClassKey[2] = 7;
        hideClassKey[3] = 56;

        showClassKey[0] = 36;
        showClassKey[1] = (byte)162;
        showClassKey[2] = 5;
        showClassKey[3] = (byte)175;
    }
}
