/*
 * Builds an element tree in an attached MarkupPage from tokenizer callbacks. current is the open
 * element and lastTag the last start tag seen. Container start tags push a new element, the
 * matching end tags pop it, text runs become TextSink children, and a few tags set page flags
 * instead. Static helpers decode base64 markup into one element, and build menu dialogs by
 * inserting grid elements bound to state maps. attach must run before parsing, because every
 * callback uses document.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class PageParser implements UiConstants {
   private MarkupPage document;
   public Element current;
   /**
    * -1 means no start tag since attach; handleText uses this to route title text.
    */
   private int lastTag = -1;
   /**
    * Static, so it is shared by all parsers and keeps the value from the last tag 10981 parsed.
    */
   public static String segment = null;
   public final HtmlTokenizer parser = new HtmlTokenizer();
   public final PropertyParser styleSheet = new PropertyParser();

   public final void parseStream(InputStream input, int chars, PageState context, Hashtable initialLinks) throws Exception {
      // The tokenizer calls handleStartTag, handleText and handleEndTag back on this object.
      this.parser.parse(input, chars, this, context, initialLinks);
   }

   public final void attach(BrowserPage owner) {
      // Switching to another page hides the previous one; re-attaching the same page does not.
      if (this.document != null && this.document != owner) {
         this.document.onHide();
      }

      this.document = (MarkupPage)owner;
      this.lastTag = -1;
      // The page itself is the root open element.
      this.current = this.document;
   }

   public final void endDocument(PageState context) {
      this.document.onDetach();
   }

   public final void handleEndTag(PageState context, int tag) throws Exception {
      // These are the container codes that handleStartTag pushes, so each pops one level; other
      // end tags are ignored.
      switch(tag) {
      case 3137:
      case 9914:
      case 10621:
      case 10688:
      case 10982:
      case 11355:
      case 11374:
      case 11440:
      case 11635:
      case 11729:
      case 11844:
      case 11851:
      case 12022:
      case 12554:
      case 12670:
      case 12981:
      case 13258:
         this.closeCurrentElement();
      default:
      }
   }

   public final void handleText(int tag, char[] chars, int start, int length, boolean collapseWhitespace, boolean preserveWhitespace) throws Exception {
      // Empty runs add nothing.
      if (length != 0) {
         // This switches on the last start tag, not on the enclosing element, so text after tag
         // 12301 sets the title instead of becoming a child.
         switch(this.lastTag) {
         case 12301:
            // Pages whose base URL ends in "menuterms.html" get a single space as title.
            if (this.document.baseUrl.endsWith("menuterms.html")) {
               this.document.setTitle(new String(" "));
            } else {
               this.document.setTitle(new String(chars, start, length));
            }

            return;
         case 12554:
            TextSink textsink = this.newTextSink();
            textsink.append(chars, start, length, preserveWhitespace);
            this.addElement(textsink);
            break;
         default:
            TextSink textSink = this.newTextSink();
            textSink.append(chars, start, length, preserveWhitespace);
            this.addElement(textSink);
         }
      }
   }

   public final void handleStartTag(PageState context, int tag, AttributeMap attributes, boolean explicitSelfClosing) throws Exception {
      // Recorded before the switch, so leaf and unlisted tags also change how the following text
      // is routed.
      this.lastTag = tag;
      switch(tag) {
      case 3137:
         this.createElement(tag, attributes);
         break;
      case 9625:
      case 11551:
      case 12887:
         // Leaf elements are added under current but never become current.
         this.addElement(new Element((byte)2, tag, this.document, attributes));
         break;
      case 9914:
      case 10621:
      case 10688:
      case 10982:
      case 11355:
      case 11374:
      case 11440:
      case 11635:
      case 11729:
      case 11844:
      case 11851:
      case 12022:
      case 12554:
      case 12670:
      case 12981:
      case 13258:
         this.createElement(tag, attributes);
         break;
      case 10981:
         segment = attributes.getString(3617);
         this.document.pageKey = segment;
         // Right-to-left, from the attribute or from the screen, makes the page read-only.
         if (attributes.matches(11437, "RTL", false) || BrowserScreen.getInstance().isRightToLeft()) {
            this.document.readOnly = true;
         }
         break;
      case 11163:
      case 11667:
         this.addElement(new Element((byte)2, tag, this.document, attributes));
         break;
      case 11206:
         // Sets flag 16 on the most recently added child of current; with no child it does
         // nothing.
         if (this.current != null && this.current.lastChild != null) {
            ((Element)this.current.lastChild).setFlag(16, true);
         }
         break;
      case 12177:
         String s = attributes.getString(12871);
         if (s != null && s.equals("ssl")) {
            this.document.dirty = true;
         }

         if (BrowserScreen.getInstance().isRightToLeft()) {
            this.document.readOnly = true;
         }
      }
   }

   public final void putVar(String name, String value, boolean isExpression) {
      Hashtable vars = this.document.getProperties();
      if (!isExpression) {
         vars.put(name, value);
      } else {
         Element expr;
         // Expression values are stored as parsed elements; if parsing yields null, any earlier
         // value for that name is kept.
         if ((expr = parseFragment(value, this.document)) != null) {
            vars.put(name, expr);
         }

      }
   }

   public final String getVar(String name) {
      Object vars;
      // Only String values are returned. An Element value is resolved against current with no text
      // sink, and null is returned.
      if ((vars = this.document.getProperties().get(name)) != null) {
         if (vars instanceof String) {
            return (String)vars;
         }

         if (vars instanceof Element) {
            Element.resolve(this.document, this.current, (Element)vars, (TextSink)null);
         }
      }

      return null;
   }

   /**
    * Decodes base64 markup and parses it into a temporary MarkupPage that shares the owner's
    * attribute and property tables. It returns the page's first child after finish and releases
    * both widgets. Null or empty input, or any exception, gives null.
    */
   public static final Element parseFragment(String base64value, MarkupPage owner) {
      if (base64value != null && base64value.length() != 0) {
         ByteArrayInputStream bi = null;
         PageParser parser = null;
         PageState context = null;
         MarkupPage page = null;
         Element expressionElement = null;

         try {
            bi = new ByteArrayInputStream(Base64Util.decode(base64value));
            parser = new PageParser();
            context = new PageState();
            (page = new MarkupPage()).applyContext(context);
            if (owner != null) {
               page.attributes = owner.getAttributes();
               page.properties = owner.getProperties();
            }

            context.flagged = owner.readOnly;
            parser.attach(page);
            parser.current = page;
            // available() on the byte array stream is the full decoded length, so the whole
            // fragment is parsed.
            parser.parseStream(bi, bi.available(), context, (Hashtable)null);
            bi.close();
            (expressionElement = (Element)page.firstChild).finish();
            expressionElement.widget.release();
            page.widget.release();
         } catch (Exception e) {
            expressionElement = null;
         }

         return expressionElement;
      } else {
         return null;
      }
   }

   private TextSink newTextSink() {
      TextSink text = new TextSink();
      return text;
   }

   private void addElement(Element e) {
      this.document.disposeElement(e);
      // Unlike createElement, current is left unchanged, so the added element never receives
      // children.
      this.document.replaceElement(this.current, e);
   }

   private Element createElement(int tag, AttributeMap attributes) {
      Element newElement = new Element((byte)2, tag, this.document, attributes);
      this.document.replaceElement(this.current, newElement);
      this.current = newElement;
      return newElement;
   }

   private void closeCurrentElement() {
      this.document.disposeElement(this.current);
      // A type 11844 element with no children gets a single space of preserved text before being
      // stored as a field.
      if (this.current != null && this.current.type == 11844) {
         if (this.current.firstChild == null) {
            TextSink text = this.newTextSink();
            text.append(" ".toCharArray(), 0, 1, true);
            this.addElement(text);
         }

         this.document.storeField(this.current);
      }

      // Moves up one level; closing the root sets current to null.
      if (this.current.parent == null) {
         this.current = null;
      } else {
         this.current = (Element)this.current.parent;
      }

   }

   public final Hashtable getVars() {
      // Returns the attribute table, which is not the property table that putVar and getVar use.
      return this.document.getAttributes();
   }

   /**
    * Inserts a type 11851 element bound to "document.vars." plus name, so name "BTN_ON" gives
    * "document.vars.BTN_ON". gridId is added only when given, and a null target does nothing.
    */
   public static final void insertVarGrid(MarkupPage doc, Element target, String gridId, String name) {
      if (target != null) {
         AttributeMap elementAttributes = new AttributeMap();
         if (gridId != null) {
            elementAttributes.put(3394, gridId);
         }

         elementAttributes.put(11420, new StringBuffer().append("document.vars.").append(name).toString());
         elementAttributes.put(10728, name);
         Element grid = new Element((byte)2, 11851, doc, elementAttributes);
         doc.replaceElement(target, grid);
      }
   }

   private static void addOptionItem(MarkupPage doc, Element list, Hashtable stateAttributes, String image, int eventNumber, int eventItem, String text) {
      // The table is registered under the key before it is cleared and refilled, and the numbers
      // are stored as strings: command 45 with item 2 gives "45" and "2".
      doc.putStateMap("BTN_ON", stateAttributes);
      stateAttributes.clear();
      stateAttributes.put("selectable", image);
      stateAttributes.put("cmd", Integer.toString(eventNumber));
      stateAttributes.put("idx", Integer.toString(eventItem));
      stateAttributes.put("txt", text);
      insertVarGrid(doc, list, (String)null, "BTN_ON");
   }

   private static void addOffItem(MarkupPage doc, Element list, Hashtable stateAttributes, String text) {
      // Inactive items carry only their text.
      doc.putStateMap("BTN_OFF", stateAttributes);
      stateAttributes.clear();
      stateAttributes.put("txt", text);
      insertVarGrid(doc, list, (String)null, "BTN_OFF");
   }

   // With no page given, picks the page (100 items each) holding the first marked item.
   private static int findFirstPage(FormField list, int selectedItem, int listLength) {
      // -1 means no page was given; otherwise the given page is returned unchanged. If the first
      // marked item is at index 250 the result is page 2, and with nothing marked it is 0.
      if (selectedItem == -1) {
         selectedItem = 0;

         for(int i = 0; i < listLength; ++i) {
            if (list.isSelected(i)) {
               selectedItem = (short)(i / 100);
               break;
            }
         }
      }

      return selectedItem;
   }

   // Returns whether a previous and a next page exist.
   private static boolean[] pageBounds(int page, int listLength) {
      // Page 1 of 250 items gives bounds 100..200, so {true, true}; page 2 clamps 300 to 250, so
      // {true, false}.
      int firstIndex = page * 100;
      int lastIndex = (page + 1) * 100;
      // A page starting past the end is treated as page 0, so no previous page is reported.
      if (firstIndex > listLength) {
         page = 0;
      }

      if (lastIndex > listLength) {
         lastIndex = listLength;
      }

      return new boolean[]{page > 0, listLength > lastIndex};
   }

   /**
    * Builds a dialog listing a form field's options 100 per page. Back and next items use command
    * 45 with the neighbouring page number, and multi-select lists add two command-46 items with
    * index 1 and 0. The grid link carries the page and page size.
    */
   public static final MenuScreen createTemplateList(DisplayScreen screen, FormField assocView, int selectedItem) {
      int listLength = assocView.getOptionCount();
      int currentPage = findFirstPage(assocView, selectedItem, listLength);
      boolean[] pageBounds = pageBounds(currentPage, listLength);
      boolean isMulti = assocView.isMultiple();
      MenuScreen dialog = null;
      MarkupPage document = null;
      Element listElement = null;
      String url = null;
      Hashtable options = new Hashtable();
      if (isMulti) {
         url = "/selectokcancel.html";
      }

      boolean isReadOnly = assocView.isReadOnly();
      dialog = new MenuScreen(screen, "file://templateList.html", (MarkupPage)null, 2, (String)null, url, isReadOnly);
      dialog.screenId = 260;
      document = (MarkupPage)dialog.currentPage;
      document.view = assocView;
      document.setTitle(StringTable.getString(221));
      listElement = document.lookupElement("list");
      if (isReadOnly) {
         document.readOnly = true;
      }

      // Labels stay empty when that page does not exist; they are only used when it does.
      String backText = pageBounds[0] ? StringTable.getString(197) : "";
      String nextText = pageBounds[1] ? StringTable.getString(169) : "";
      if (pageBounds[0]) {
         addOptionItem(document, listElement, options, "", 45, currentPage - 1, backText);
      }

      if (pageBounds[1]) {
         addOptionItem(document, listElement, options, "", 45, currentPage + 1, nextText);
      }

      if (isMulti) {
         addOptionItem(document, listElement, options, "", 46, 1, StringTable.getString(222));
      }

      if (isMulti) {
         addOptionItem(document, listElement, options, "", 46, 0, StringTable.getString(66));
      }

      MwlCommandQueue renderer = document.getRenderer();
      // Page 2 gives "document.actionablefield?pg=2&sz=100".
      String elementLink = new StringBuffer().append("document.actionablefield?pg=").append(currentPage).append("&sz=").append(100).toString();
      // The grid style follows the field: "DD_MULT" for multi-select, "DD_SNGL" otherwise.
      renderer.insertGrid("list", "options", elementLink, (String)null, isMulti ? "DD_MULT" : "DD_SNGL", (String)null, (String)null, "1");
      // The back and next items are added a second time, after the grid.
      if (pageBounds[0]) {
         addOptionItem(document, listElement, options, "", 45, currentPage - 1, backText);
      }

      if (pageBounds[1]) {
         addOptionItem(document, listElement, options, "", 45, currentPage + 1, nextText);
      }

      // States are cleared only after all items are inserted, then the dialog is opened before it
      // is laid out.
      document.clearStates();
      dialog.open();
      dialog.layoutPage();
      dialog.currentPage.stopAnimations();
      return dialog;
   }

   /**
    * Builds a two-item dialog for one favourites entry. Each item is active, with command 35 or 34
    * and the entry index, when the store allows it; otherwise it becomes an inactive text-only
    * item.
    */
   public static final MenuScreen createPageSelector(DisplayScreen screen, int selectedItem) {
      HistoryStore shortcuts = BrowserScreen.getInstance().getFavoritesStore();
      MenuScreen dialog = null;
      MarkupPage document = null;
      Element listElement = null;
      Hashtable options = new Hashtable();
      BrowserScreen.getInstance();
      dialog = new MenuScreen(screen, "file://templateList.html", (MarkupPage)null, 2, (String)null, (String)null, BrowserScreen.isRightToLeft());
      dialog.screenId = 190;
      document = (MarkupPage)dialog.currentPage;
      document.setTitle(shortcuts.getTitle(selectedItem));
      listElement = document.lookupElement("list");
      if (shortcuts.isPage(selectedItem)) {
         addOptionItem(document, listElement, options, "", 35, selectedItem, StringTable.getString(89));
      } else {
         addOffItem(document, listElement, options, StringTable.getString(89));
      }

      if (shortcuts.isValidIndex(selectedItem)) {
         addOptionItem(document, listElement, options, "", 34, selectedItem, StringTable.getString(60));
      } else {
         addOffItem(document, listElement, options, StringTable.getString(60));
      }

      document.clearStates();
      dialog.open();
      dialog.layoutPage();
      return dialog;
   }
}
