/*
 * Scrolls a page inside a fixed view. offsetX/offsetY place the view over content of size anchorX
 * by anchorY, and cursorX/cursorY move a pointer navigator over that content. Key presses only
 * record a pending direction and step. Repeats and releases then move the cursor through
 * moveCursor, which calls panBy to scroll once the cursor nears a view edge, while the navigator
 * does hit testing and focus. Scroll bars exist only while content overflows the view and are
 * drawn while the dirty flag is set. In scaled mode coordinates pass through scaleDown/scaleUp,
 * with scale in units where 10000 is 1:1.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollPane extends PageView {
	   private Timer timer = null;
	   public int viewWidth;
	   public int viewHeight;
	   private ScrollBar vBar;
	   private ScrollBar hBar;
	   /**
	    * Top-left of the view in content coordinates; clampOffset keeps it between 0 and content
	    * size minus view size.
	    */
	   public int offsetX;
	   public int offsetY;
	   /**
	    * Pointer position in content coordinates, not view coordinates; paintContent hands it to
	    * the navigator after translating by the offset.
	    */
	   public int cursorX;
	   public int cursorY;
	   /**
	    * 0 while no key is held; onKeyPressed adds one for a scroll key (1 after a fresh press)
	    * and each repeat adds one, which decides between tap, pause and continuous scrolling.
	    */
	   private int keyRepeatCount;
	   /**
	    * Direction codes as moveCursor reads them: 1 up, 2 down, 3 left, 4 right, 0 none.
	    */
	   private int pendingDirection = 0;
	   private int pendingStep;
	   public Widget navigator;
	   /**
	    * Focus rectangle last seen under the cursor; sameRect records that its horizontal scroll
	    * adjustment has already been made.
	    */
	   private Rect lastFocusRect = null;
	   private boolean sameRect = false;
	   private Rect scratchRect = null;
	   private Rect boundsRect = null;
	   /**
	    * Fixed-point ratio of fitted width to content width, 10000 meaning 1:1; set by setAnchor
	    * in scaled mode and 0 before that.
	    */
	   private int scale = 0;
	   public boolean scaled = false;
	   /**
	    * While set, paintContent also draws the scroll bars; scheduleRedraw sets it and deactivate
	    * or the timer task clears it.
	    */
	   public boolean dirty = false;

	   public ScrollPane(BrowserPage page) {
	      this(page, false);
	   }

	   /**
	    * Scaled mode goes with a PaintPage: applySize casts the navigator to PaintPointerNavigator
	    * whenever scaled is set.
	    */
	   public ScrollPane(BrowserPage page, boolean scaled) {
	      super(page);
	      this.scaled = scaled;
	      if(page instanceof PaintPage) {
	         this.navigator = new PaintPointerNavigator(page, this.scaled);
	      } else {
	         this.navigator = new MarkupPointerNavigator(page);
	      }

	   }

	   public final int getViewWidth() {
	      return this.viewWidth;
	   }

	   public final void setAnchor(int newAnchorX, int newAnchorY) {
	      if(super.host != null) {
	         boolean hostEmpty;
	         // The host's size is read before it is told of the new size, and a host that had zero
	         // width and height ends the resize here.
	         if(super.host.width == 0 && super.host.height == 0) {
	            hostEmpty = true;
	         } else {
	            hostEmpty = false;
	         }

	         super.host.onChildEvent(this, newAnchorX, newAnchorY);
	         if(hostEmpty) {
	            return;
	         }
	      }

	      // Scaled mode fits the content to the pane width: for width 240 and content 480x1000,
	      // fitHeight is 1000*240/480 = 500, scale rounds 240*10000/480 to 5000, and the stored
	      // content size becomes 240x500.
	      if(this.scaled) {
	         int fitWidth = this.width;
	         int fitHeight;
	         if((fitHeight = newAnchorY * fitWidth / newAnchorX) > this.height) {
	            fitHeight = (fitWidth = fitWidth + 0) * newAnchorY / newAnchorX;
	         }

	         this.scale = (2 * fitWidth * 10000 + newAnchorX) / (2 * newAnchorX);
	         int scaledWidth = fitWidth;
	         newAnchorY = fitHeight;
	         newAnchorX = scaledWidth;
	      }

	      int oldViewWidth = this.viewWidth;
	      if(super.page.documentMode == 2) {
	         if(newAnchorY < this.viewHeight) {
	            this.viewWidth = this.width;
	         } else {
	            this.viewWidth = this.width - 0;
	         }
	      }

	      // Nothing is re-laid out unless the content size or the view width actually changed.
	      if(newAnchorX != super.anchorX || newAnchorY != super.anchorY || oldViewWidth != this.viewWidth) {
			applySize(newAnchorX, newAnchorY, true);
	      }
	   }

	   private void applySize(int newAnchorX, int newAnchorY, boolean adjust) {
		   // In mode 1, when the content got shorter or the view reaches past the content bottom,
		   // the X passed on is computeScrollTarget's result rather than newAnchorX.
		   if((adjust && super.page.documentMode == 1 && (super.anchorY > newAnchorY || this.viewHeight > super.anchorY - this.offsetY))) {
			   int target = this.computeScrollTarget();
			   super.setAnchor(target, newAnchorY);
		   } else {
		 	   super.setAnchor(newAnchorX, newAnchorY);
		   }

		   // Offset and cursor are clamped, and the bars rebuilt, only after the size change, so
		   // all three fit the new content size.
		   this.clampOffset();
		   this.clampCursor();
		   this.updateScrollBars(this.width, this.height);
		   // The navigator gets the view size scaled down to page units.
		   if(true == this.scaled) {
		 	   ((PaintPointerNavigator)this.navigator).scaledWidth = this.scaleDown(this.viewWidth);
		 	   ((PaintPointerNavigator)this.navigator).scaledHeight = this.scaleDown(this.viewHeight);
		   }
	   }

	   private void updateScrollBars(int availableWidth, int availableHeight) {
	      boolean needsHBar;
	      // A horizontal bar is needed when content is wider than the view; viewHeight is reset to
	      // the available height before the vertical test.
	      if(super.anchorX > this.viewWidth) {
	         needsHBar = true;
	      } else {
	         needsHBar = false;
	      }

	      this.viewHeight = availableHeight;
	      if(needsHBar) {
	         this.viewHeight -= 0;
	      }

	      boolean needsVBar;
	      if(super.anchorY > this.viewHeight) {
	         needsVBar = true;
	      } else {
	         needsVBar = false;
	      }

	      // Bars are one font height thick: the horizontal one sits on the bottom row, the
	      // vertical one on the right edge or the left edge in right-to-left layout; an unneeded
	      // bar becomes null so paint and syncScrollBars skip it.
	      if(needsHBar) {
	         if(this.hBar == null) {
	            this.hBar = new ScrollBar(this, 0);
	         }

	         this.hBar.setPreferredSize(this.viewWidth, UiConstants.fontHeight);
	         this.hBar.setPosition(0, (short)(availableHeight - UiConstants.fontHeight));
	         this.hBar.setRange(super.anchorX);
	      } else {
	         this.hBar = null;
	      }

	      if(needsVBar) {
	         if(this.vBar == null) {
	            this.vBar = new ScrollBar(this, 1);
	         }

	         (this.vBar).setPreferredSize((int)UiConstants.fontHeight, this.viewHeight - 0);
	         BrowserScreen.getInstance();
	         if(BrowserScreen.isRightToLeft()) {
	            (this.vBar).setPosition(0, 0);
	         } else {
	            (this.vBar).setPosition((int)((short)(this.width - UiConstants.fontHeight)), 0);
	         }

	         (this.vBar).setRange(super.anchorY - 0);
	      } else {
	         this.vBar = null;
	      }
	   }

	   public final void onSizeChanged(int newWidth, int newHeight) {
	      // With no page, offsets and bars are reset and only the new size is kept.
	      if(super.page == null) {
	         this.vBar = null;
	         this.hBar = null;
	         this.offsetX = 0;
	         this.offsetY = 0;
	         this.width = newWidth;
	         this.height = newHeight;
	      } else {
	         // Content size is re-read from the page and the view fills the new size before the
	         // bars are rebuilt.
	         int oldViewWidth = this.viewWidth;
	         super.anchorX = super.page.getViewWidth();
	         super.anchorY = super.page.getViewHeight();
	         this.viewWidth = newWidth - 0;
	         this.viewHeight = newHeight;
	         this.updateScrollBars(newWidth, newHeight);
	         boolean widthChanged;
	         // Compared before width is overwritten below; only a width change is passed on to the
	         // page's setScrollPosition.
	         if(newWidth != this.width || oldViewWidth != this.viewWidth) {
	            widthChanged = true;
	         } else {
	            widthChanged = false;
	         }

	         this.width = newWidth;
	         this.height = newHeight;
	         if(widthChanged) {
	            super.page.setScrollPosition(this.viewWidth, this.height);
	         }
	      }

	   }

	   public final void scrollToFit() {
	      if(super.page != null) {
	         int contentHeight = super.page.getContentHeight();
	         if(this.scaled) {
	            contentHeight = this.scaleDown(contentHeight);
	         }

	         // When all content fits vertically, the view widens to the full pane width and the
	         // page is told; a redraw is scheduled either way.
	         if(contentHeight < this.viewHeight && this.viewWidth < this.width) {
	            this.viewWidth = this.width;
	            super.page.setScrollPosition(this.viewWidth, this.height);
	         }
	      }

	      this.scheduleRedraw();
	   }

	   public final void paintContent(Graphics g) {
	      int clipX = g.getClipX();
	      int clipY = g.getClipY();
	      int clipWidth = g.getClipWidth();
	      int clipHeight = g.getClipHeight();
	      // Page content is drawn only when Rect.clipVisible accepts the view rectangle for this
	      // clip.
	      if(Rect.clipVisible(0, 0, this.viewWidth, this.viewHeight, g)) {
	         int scrollX;
	         int scrollY;
	         int pointerX;
	         int pointerY;
	         // Offsets and cursor are copied under the lock panBy holds, so one frame never mixes
	         // values from a half-finished scroll.
	         synchronized(this) {
	            scrollX = this.offsetX;
	            scrollY = this.offsetY;
	            pointerX = this.cursorX;
	            pointerY = this.cursorY;
	         }

	         // Translating by minus the offset lets the page paint in content coordinates; the
	         // finally block restores translation and clip even if painting throws.
	         g.translate(-scrollX, -scrollY);

	         try {
	            if(super.page != null) {
	               // Unscaled pages are painted at 10000, that is 1:1.
	               super.page.paintBuffered(g, this.scaled?this.scale:10000);
	               if(super.page.allowsHover()) {
	                  this.navigator.paintAt(g, pointerX, pointerY);
	               }
	            }
	         } finally {
	            g.translate(scrollX, scrollY);
	            g.setClip(clipX, clipY, clipWidth, clipHeight);
	         }
	      }

	      // Scroll bars are drawn only while dirty is set.
	      synchronized(this) {
	         if(this.dirty) {
	            if(this.vBar != null) {
	               this.vBar.paint(g, null, false);
	            }

	            if(this.hBar != null) {
	               this.hBar.paint(g, null, false);
	            }
	         }

	      }
	   }

	   private void moveCursor(int direction, int step) {
	      // Step 0 is a no-op; an unknown direction changes nothing but still reaches clampCursor
	      // and panBy.
	      if(step == 0) {
	         return;
	      }

	      synchronized(this) {
	         int oldCursorY = this.cursorY;
	         switch(direction) {
	         case 1:
	            this.cursorY -= step;
	            break;
	         case 2:
	            this.cursorY += step;
	            break;
	         case 3:
	            this.cursorX -= step;
	            break;
	         case 4:
	            this.cursorX += step;
	         }

	         // In mode 1 a vertical move re-runs applySize with computeScrollTarget as the X value
	         // and without the adjust check.
	         if(oldCursorY != this.cursorY && super.page.documentMode == 1) {
	            this.applySize(this.computeScrollTarget(), super.anchorY, false);
	         }

	         this.clampCursor();
	      }

	      // panBy runs after clamping, so it scrolls toward the cursor's final position.
	      this.panBy(direction, step);
	   }

	   private int computeScrollTarget() {
	      int top;
	      // Looks 20 pixels above the cursor, floored at 0 (cursorY 15 gives 0), and passes a
	      // third of the view height to the page's indexAt; the result is scaled down in scaled
	      // mode.
	      if((top = this.cursorY - 20) < 0) {
	         top = 0;
	      }

	      int target = super.page.indexAt(top, this.viewHeight / 3);
	      if(this.scaled) {
	         target = this.scaleDown(target);
	      }

	      return target;
	   }

	   public final synchronized void panBy(int direction, int step) {
	      if(step == 0) {
	         return;
	      }

	      // The view scrolls only once the cursor passes a threshold inside it: unscaled, with
	      // viewHeight 200 and offsetY 100, a down move scrolls when cursorY + navHeight exceeds
	      // 250 and content extends past 300; an up move needs the cursor above offset plus a
	      // quarter. Scaled thresholds are the view edges themselves.
	      int threshold = 0;
	      int navWidth = this.navigator.getWidth();
	      int navHeight = this.navigator.getHeight();
	      switch(direction) {
	      case 1:
	         if(true == this.scaled) {
	            threshold = 0;
	         } else {
	            threshold = this.viewHeight * 1 / 4;
	         }

	         if(this.offsetY > 0 && this.cursorY < this.offsetY + threshold) {
	            this.offsetY -= step;
	         }
	         break;
	      case 2:
	         if(true == this.scaled) {
	            threshold = this.viewHeight;
	         } else {
	            threshold = this.viewHeight * 3 / 4;
	         }

	         if(this.offsetY + this.viewHeight < super.anchorY && this.cursorY + navHeight > this.offsetY + threshold) {
	            this.offsetY += step;
	         }
	         break;
	      case 3:
	         if(true == this.scaled) {
	            threshold = 0;
	         } else {
	            threshold = this.viewWidth * 1 / 4;
	         }

	         if(this.offsetX > 0 && this.cursorX < this.offsetX + threshold) {
	            this.offsetX -= step;
	         }
	         break;
	      case 4:
	         if(true == this.scaled) {
	            threshold = this.viewWidth;
	         } else {
	            threshold = this.viewWidth * 3 / 4;
	         }

	         if(this.offsetX + this.viewWidth < super.anchorX && this.cursorX + navWidth > this.offsetX + threshold) {
	            this.offsetX += step;
	         }
	      }

	      // Clamping and bar sync follow every pan; a redraw is scheduled only if none is already
	      // pending.
	      this.clampOffset();
	      this.syncScrollBars();
	      if(!this.dirty) {
	         this.scheduleRedraw();
	      }

	   }

	   public final void scheduleRedraw() {
	      this.dirty = true;
	      // Each call cancels the previous timer, so only the latest call's task can run, one
	      // second after that call.
	      if(this.timer != null) {
	         this.timer.cancel();
	         this.timer = null;
	      }

	      final TimerTask task = new TimerTask() {
			private final ScrollPane owner;

	         {
				owner = ScrollPane.this;
			}

	         public final void run() {
	            // The task clears dirty and the timer and fully renders the bars only while the
	            // page reports layoutPending; otherwise it leaves dirty set.
	            if(this.owner.page.layoutPending) {
		           ScrollPane.setDirty(this.owner, false);
		           ScrollPane.setTimer(this.owner, null);
	               if((ScrollPane.getVBar(this.owner)) != null) {
	                  (ScrollPane.getVBar(this.owner)).renderFull();
	               }

	               if((ScrollPane.getHBar(this.owner)) != null) {
	                  (ScrollPane.getHBar(this.owner)).renderFull();
	               }
	            }

	         }
	      };
	      // Inside a popup menu no timer starts, so dirty stays set until deactivate.
	      if(!(super.host instanceof MenuScreen) || !((MenuScreen)super.host).isPopupMenu()) {
	         this.timer = new Timer();
	         this.timer.schedule(task, 1000L);
	      }

	   }

	   public final void onClose() {
	      super.onClose();
	      this.scheduleRedraw();
	   }

	   // The pane leaves the screen or gets new content: a pending redraw is dropped
	   public final void deactivate() {
	      // Cancelling first means no task runs afterwards; clearing dirty stops paintContent from
	      // drawing the bars.
	      if(this.timer != null) {
	         this.timer.cancel();
	         this.timer = null;
	      }

	      this.dirty = false;
	   }

	   // The focused element goes away: nothing stays highlighted
	   public final void clearFocus() {
	      // lastFocusRect and sameRect are reset so the next updateFocusRect treats any rect as
	      // new.
	      this.navigator.onAttach();
	      this.lastFocusRect = null;
	      this.sameRect = false;
	      this.invalidateAll();
	   }

	   public final boolean tryFocusMove() {
	      if(!(super.page instanceof MarkupPage)) {
	         return false;
	      } else {
	         // Away from zoom level 1 the offset is clamped and the cursor shifted by the same
	         // amount, keeping its place in the view: offsetY clamped from 300 to 250 moves
	         // cursorY up by 50.
	         if(super.page.zoomLevel != 1) {
	            int oldOffsetX = this.offsetX;
	            int oldOffsetY = this.offsetY;
	            this.clampOffset();
	            this.cursorX = this.cursorX + (this.offsetX - oldOffsetX);
	            this.cursorY = this.cursorY + (this.offsetY - oldOffsetY);
	         }

	         Element focused;
	         // Returns true, after navigator.onAttach, only when an element with a focus rect is
	         // focused and no navigator rect both overlaps the view and holds the cursor; an
	         // element whose usesFocusRects is false always counts as outside.
	         if((focused = this.getFocusedElement()) != null && focused.focusRect != null) {
	            boolean outside = true;
	            this.navigator.onDetach();
	            Vector rects = this.navigator.rects;

	            for(int index = 0; index < rects.size(); ++index) {
	               Rect rect = (Rect)rects.elementAt(index);
	               if(focused.usesFocusRects() && Rect.intersects(rect.x, rect.y, rect.width, rect.height, this.offsetX, this.offsetY, this.viewWidth, this.viewHeight) && Rect.containsPoint(this.cursorX, this.cursorY, rect.x, rect.y, rect.width, rect.height)) {
	                  outside = false;
	                  break;
	               }
	            }

	            if(outside) {
	               this.navigator.onAttach();
	               return true;
	            } else {
	               return false;
	            }
	         } else {
	            return false;
	         }
	      }
	   }

	   private void clampCursor() {
	      int navWidth;
	      int navHeight;
	      // The limit is content size minus half the navigator size unscaled, or minus the whole
	      // size scaled: content width 240 and navigator width 16 cap cursorX at 232 unscaled. The
	      // 0 floor comes last, so it wins when content is smaller than the navigator.
	      if(true == this.scaled) {
	         navWidth = this.navigator.getWidth();
	         navHeight = this.navigator.getHeight();
	      } else {
	         navWidth = this.navigator.getWidth() / 2;
	         navHeight = this.navigator.getHeight() / 2;
	      }

	      if(this.cursorX >= super.anchorX - navWidth) {
	         this.cursorX = super.anchorX - navWidth;
	      }

	      if(this.cursorY >= super.anchorY - navHeight) {
	         this.cursorY = super.anchorY - navHeight;
	      }

	      if(this.cursorX < 0) {
	         this.cursorX = 0;
	      }

	      if(this.cursorY < 0) {
	         this.cursorY = 0;
	      }

	   }

	   private void clampOffset() {
	      // Upper bound first and 0 floor last, so content smaller than the view always gives
	      // offset 0.
	      if(this.offsetX > super.anchorX - this.viewWidth) {
	         this.offsetX = super.anchorX - this.viewWidth;
	      }

	      if(this.offsetX < 0) {
	         this.offsetX = 0;
	      }

	      if(this.offsetY > super.anchorY - this.viewHeight) {
	         this.offsetY = super.anchorY - this.viewHeight;
	      }

	      if(this.offsetY < 0) {
	         this.offsetY = 0;
	      }

	   }

	   private void syncScrollBars() {
	      if(this.vBar != null) {
	         this.vBar.setValue(this.offsetY);
	      }

	      if(this.hBar != null) {
	         this.hBar.setValue(this.offsetX);
	      }

	   }

	   public final boolean onKeyPressed(int action, int param) {
	      // Action 1029 first re-checks focus and, if it left the focused element, runs moveFocus
	      // with direction 0, which moves the cursor nowhere but still probes the navigator.
	      if(action == 1029 && this.tryFocusMove()) {
	         this.moveFocus(0);
	      }

	      boolean handled;
	      // The navigator gets the key first. Otherwise the key only records a direction and step:
	      // page-sized steps are the view size minus 10, or the navigator size when scaled, and
	      // actions 1030 to 1033 use 10 pixels; the cursor moves on repeat or release.
	      if(!(handled = this.navigator.onKeyAction(action, param))) {
	    	  // d-pad based scroll
	         switch(action) {
	         case 1001:
	            this.pendingDirection = 0x1;
	            if(true == this.scaled) {
	               this.pendingStep = this.navigator.getHeight();
	            } else {
	               this.pendingStep = this.viewHeight - 10;
	            }
	            break;
	         case 1003:
	            this.pendingDirection = 0x3;
	            if(true == this.scaled) {
	               this.pendingStep = this.navigator.getWidth();
	            } else {
	               this.pendingStep = this.viewWidth - 10;
	            }
	            break;
	         case 1005:
	            this.pendingDirection = 0x4;
	            if(true == this.scaled) {
	               this.pendingStep = this.navigator.getWidth();
	            } else {
	               this.pendingStep = this.viewWidth - 10;
	            }
	            break;
	         case 1007:
	            this.pendingDirection = 2;
	            if(true == this.scaled) {
	               this.pendingStep = this.navigator.getHeight();
	            } else {
	               this.pendingStep = this.viewHeight - 10;
	            }
	            break;
	         // up
	         case 1032:
	            this.pendingDirection = 1;
	            this.pendingStep = 10;
	            break;
	         // down
	         case 1033:
	            this.pendingDirection = 2;
	            this.pendingStep = 10;
	            break;
	         // left
	         case 1030:
	            this.pendingDirection = 3;
	            this.pendingStep = 10;
	            break;
	         // right
	         case 1031:
	            this.pendingDirection = 4;
	            this.pendingStep = 10;
	            break;
	         default:
	            this.pendingDirection = 0;
	            break;
	         }

	         // keyRepeatCount counts up only for a recognised scroll key.
	         if(this.pendingDirection != 0) {
	            ++this.keyRepeatCount;
	            handled = true;
	         }
	      }

	      return handled;
	   }

	   public final boolean onKeyRepeated(int action, int param) {
	      boolean handled;
	      if(!(handled = this.navigator.isTouched(action, param))) {
	         // The first repeat performs the single step a tap would, including the focus update
	         // in unscaled mode; counts 2 to 4 do nothing, giving a pause before continuous
	         // scrolling.
	         if(this.keyRepeatCount == 1) {
	            if(!this.navigator.checkSlot(action)) {
	               this.moveCursor(this.pendingDirection, this.pendingStep);
	               if(false == this.scaled) {
	                  this.moveFocus(this.pendingDirection);
	                  this.updateFocusRect(false);
	               }
	            }

	            this.invalidateAll();
	         } else if(this.keyRepeatCount >= 5) {
	            this.moveCursor(this.pendingDirection, this.pendingStep == 10 ? this.pendingStep * Math.min((this.keyRepeatCount + 3) / 4, 4) : this.pendingStep);
	            this.invalidateAll();
	         }

	         handled = true;
	         // Counting only when a press started it keeps stray repeats from scrolling.
	         if(this.keyRepeatCount > 0) {
	            ++this.keyRepeatCount;
	         }
	      }

	      return handled;
	   }

	   public final boolean onKeyReleased(int action, int param) {
	      boolean handled;
	      if(!(handled = this.navigator.isHeld(action, param))) {
	         // Count 1 means no repeat arrived, so the tap step happens here. With 2 to 5 the step
	         // already ran on the first repeat and nothing more is done. Above 5 continuous
	         // scrolling ran, and the navigator is handed the final cursor position.
	         if(this.keyRepeatCount == 1) {
	            if(!this.navigator.checkSlot(action)) {
	               this.moveCursor(this.pendingDirection, this.pendingStep);
	               if(false == this.scaled) {
	                  this.moveFocus(this.pendingDirection);
	                  this.updateFocusRect(false);
	               }

	               this.invalidateAll();
	            }
	         } else if(this.keyRepeatCount > 5) {
	            this.navigator.handlePointer(this.cursorX, this.cursorY);
	            this.invalidateAll();
	         }
	      } else {
	         this.invalidateAll();
	      }

	      // State is reset and the key reported handled whatever happened.
	      this.keyRepeatCount = 0;
	      this.pendingDirection = 0;
	      this.pendingStep = 0;
	      return true;
	   }

	   public final void onShow() {
	      // Moving up by cursorY puts the cursor at the top of the content, panning the view
	      // along.
	      this.moveCursor(1, this.cursorY);
	      this.navigator.handlePointer(this.cursorX, this.cursorY);
	      this.invalidateAll();
	   }

	   public final void onHide() {
		  // Moving down by the remaining content height puts the cursor at the bottom, where
		  // clampCursor holds it.
		  this.moveCursor(2, super.anchorY - this.cursorY);
		  this.navigator.handlePointer(this.cursorX, this.cursorY);
		  this.invalidateAll();
	   }

	   public final void setCursor(int x, int y) {
	      if(this.scaled) {
	         x = this.scaleDown(x);
	         y = this.scaleDown(y);
	      }

	      this.cursorX = x;
	      this.cursorY = y;
	      this.clampCursor();
	      int navWidth = this.navigator.getWidth();
	      int navHeight = this.navigator.getHeight();
	      // When the navigator would leave the view, the offset jumps to the requested point and
	      // is then clamped. Vertically a font-height margin is kept at the bottom: viewHeight
	      // 200, offsetY 0, fontHeight 16, navigator height 16 and cursorY 170 give 186 > 184, so
	      // offsetY becomes 170.
	      if((this.cursorX + navWidth > this.offsetX + this.viewWidth || this.cursorX < this.offsetX)) {
	         this.offsetX = x;
	      }

	      if(this.cursorY + navHeight > this.offsetY + this.viewHeight - UiConstants.fontHeight || this.cursorY < this.offsetY) {
	         this.offsetY = y;
	      }

	      this.clampOffset();
	      this.syncScrollBars();
	      this.navigator.handlePointer(this.cursorX, this.cursorY);
	      this.invalidateAll();
	   }

	   public final int moveFocus(int direction) {
		   int totalMoved = 0;
		   // The start page is always handled at zoom level 1.
		   if (BrowserScreen.isStartPageOf(super.page)) {
			   super.page.zoomLevel = 1;
		   }

		   int limit;
		   // At zoom 1 the search reaches at most to the content edge in that direction; otherwise
		   // a configured distance applies.
		   if (super.page.zoomLevel != 1) {
			   limit = Integer.parseInt(Config.getValue(108));
		   } else {
			   limit = this.edgeOffset(direction);
		   }

		   int startX = this.cursorX;
		   int startY = this.cursorY;
		   // the key's own step (onKeyReleased) may have reached the next element already: it is looked at first
		   while((this.navigator.handlePointer(this.cursorX, this.cursorY) || this.navigator.isHidden()) && totalMoved + 10 <= limit) {
			   // The cursor advances in 10-pixel steps while the navigator's handlePointer returns
			   // true or it reports hidden, never past the limit: a limit of 35 allows three
			   // steps, 30 pixels.
			   this.moveCursor(direction, 10);
			   totalMoved += 10;
		   }

		   // If nothing was reached at zoom 1, the cursor goes back to where it started, without a
		   // focus update.
		   if(super.page.zoomLevel == 1 && this.navigator.isHidden()) {
			   this.setCursorAndFocus(startX, startY, false);
			   this.navigator.handlePointer(this.cursorX, this.cursorY);
		   }

		   // With an element reached at zoom 1, the cursor moves to the point clampX and clampY
		   // give for half the element's content size, horizontally and then vertically so each
		   // axis can pan; the cast expects the MarkupPointerNavigator built for a page that isn't
		   // a PaintPage.
		   if(super.page.zoomLevel == 1 && !this.navigator.isHidden()) {
			   Element current = ((MarkupPointerNavigator)this.navigator).current;
			   int centerX = current.contentWidth();
			   int centerY = current.contentHeight();
			   centerX = current.clampX(centerX / 2);
			   centerY = current.clampY(centerY / 2);
			   if(centerX > this.cursorX) {
				   this.moveCursor(4, centerX - this.cursorX);
			   } else {
				   this.moveCursor(3, this.cursorX - centerX);
			   }

			   if(centerY > this.cursorY)
				   this.moveCursor(2, centerY - this.cursorY);
			   else
				   this.moveCursor(1, this.cursorY - centerY);
		   } else if(!this.navigator.isHidden()) {
			   // snap the cursor to the nearest visible rect within reach
			   this.navigator.onDetach();
			   Vector rects;
			   int count = (rects = this.navigator.rects).size();
			   int bestDistance = 2147483647;
			   int targetX = this.cursorX;
			   int targetY = this.cursorY;

			   // A cursor already inside any rect stops the search. Otherwise each rect
			   // overlapping the view offers its point nearest the cursor, one pixel inside its
			   // edge, and the closest one within squared distance 512 (about 22 pixels) wins:
			   // cursor (100,50) and a rect starting at x 110 give nearX 111 and distance 121.
			   for(int index = 0; index < count; ++index) {
				   Rect rect;
				   if((rect = (Rect)rects.elementAt(index)).contains(this.cursorX, this.cursorY)) {
					   targetX = this.cursorX;
					   targetY = this.cursorY;
					   break;
				   }

				   if(Rect.intersects(rect.x, rect.y, rect.width, rect.height, this.offsetX, this.offsetY, this.viewWidth, this.viewHeight)) {
					   int nearX;
					   if(this.cursorX < rect.x) {
						   nearX = rect.x + 1;
					   } else if(this.cursorX > rect.x + rect.width) {
						   nearX = rect.x + rect.width - 1;
					   } else {
						   nearX = this.cursorX;
					   }

					   int nearY;
					   if(this.cursorY < rect.y) {
						   nearY = rect.y + 1;
					   } else if(this.cursorY > rect.y + rect.height) {
						   nearY = rect.y + rect.height - 1;
					   } else {
						   nearY = this.cursorY;
					   }

					   int distance;
					   if((distance = (this.cursorX - nearX) * (this.cursorX - nearX) + (this.cursorY - nearY) * (this.cursorY - nearY)) < bestDistance && distance < 512) {
						   bestDistance = distance;
						   targetX = nearX;
						   targetY = nearY;
					   }
				   }
			   }

			   this.cursorX = targetX;
			   this.cursorY = targetY;
			   this.clampCursor();
			   this.tryFocusMove();
			   // Returns the pixels stepped in the search loop, not the snap or centering moves.
			   return totalMoved;
		   }

		   return totalMoved;
	   }

	   private int edgeOffset(int direction) {
	      int value;
	      // Distance from the cursor to the content edge in the given direction; any other
	      // direction uses the same configured value moveFocus uses away from zoom 1.
	      switch(direction) {
	      case 1:
	         value = this.cursorY;
	         break;
	      case 2:
	         value = super.anchorY - this.cursorY;
	         break;
	      case 3:
	         value = this.cursorX;
	         break;
	      case 4:
	         value = super.anchorX - this.cursorX;
	         break;
	      default:
	         value = Integer.parseInt(Config.getValue(108));
	      }

	      return value;
	   }

	   private void updateFocusRect(boolean commit) {
	      Rect candidate = null;
	      if(commit) {
	         this.sameRect = false;
	      }

	      Rect hitRect;
	      // With commit, a new rect is stored at once, so it matches below and is scrolled into
	      // view in this same call; without commit, the first call only records it and a later
	      // call makes the adjustment.
	      if (this.lastFocusRect != null && this.lastFocusRect.contains(this.cursorX, this.cursorY)) {
		      // same focus rect as last (cursor hasn't left the focus rect)
	    	  hitRect = this.lastFocusRect;
	      } else {
	    	  // check whether the cursor is now in another focus rect
		      hitRect = super.page.rectAt(this.cursorX, this.cursorY);
		      if (commit) {
		   		  // now we have new focus rect
		    	  this.lastFocusRect = hitRect;
		      }
	      }

		  /* scroll stuff */

	      if(!this.sameRect && this.lastFocusRect != null && (candidate = hitRect) != null && this.lastFocusRect.x == candidate.x && this.lastFocusRect.y == candidate.y && this.lastFocusRect.width == candidate.width && this.lastFocusRect.height == candidate.height) {
	         // The adjustment runs once per rect, because sameRect then blocks it until the rect
	         // changes; a rect wider than the view is not scrolled.
	         this.sameRect = true;
	         if(this.lastFocusRect.width <= this.viewWidth) {
	        	// near right edge of screen and scroll right
	            if((this.pendingDirection == 4 || this.pendingDirection == 2 || this.pendingDirection == 1 || commit && this.lastFocusRect.x > this.offsetX) && this.relativeOffset(this.lastFocusRect.x) + this.lastFocusRect.width > this.viewWidth) {
	               this.offsetX += this.relativeOffset(this.lastFocusRect.x) - (this.viewWidth - this.lastFocusRect.width);
	               this.clampOffset();
	               this.syncScrollBars();
	            }

	            // A rect starting less than 2 pixels into the view is brought to 2 pixels in: rect
	            // x 38 with offsetX 40 gives -2, so offsetX drops by 4 to 36.
	            if((this.pendingDirection == 3 || this.pendingDirection == 2 || this.pendingDirection == 1 || commit && this.lastFocusRect.x < this.offsetX) && this.relativeOffset(this.lastFocusRect.x) < 2) {
	               this.offsetX -= -this.relativeOffset(this.lastFocusRect.x) + 2;
	               this.clampOffset();
	               this.syncScrollBars();
	               return;
	            }
	         }
	      } else if(!this.sameRect || this.lastFocusRect == null || (candidate = hitRect) == null || this.lastFocusRect.x != candidate.x || this.lastFocusRect.y != candidate.y || this.lastFocusRect.width != candidate.width || this.lastFocusRect.height != candidate.height) {
	         this.lastFocusRect = hitRect;
	         this.sameRect = false;
	         return;
	      }

	   }

	   private int relativeOffset(int x) {
	      return x - this.offsetX;
	   }

	   public final void setCursorAndFocus(int x, int y, boolean updateFocus) {
	      // Sets the cursor as given, without clamping, scaling or panning.
	      this.cursorX = x;
	      this.cursorY = y;
	      if(updateFocus) {
	         this.updateFocusRect(true);
	      }

	   }

	   public final void layoutRegion(int x, int y, int width, int height) {
	      // The two rects are allocated once and reused on later calls.
	      if(this.scratchRect == null) {
	         this.scratchRect = new Rect();
	      }

	      if(this.boundsRect == null) {
	         this.boundsRect = new Rect();
	      }

	      synchronized(this) {
	         this.boundsRect.x = this.offsetX;
	         this.boundsRect.y = this.offsetY;
	         this.boundsRect.width = this.viewWidth;
	         this.boundsRect.height = this.viewHeight;
	      }

	      // In scaled mode the region is scaled down first.
	      if(this.scaled) {
	         x = this.scaleDown(x);
	         y = this.scaleDown(y);
	         width = this.scaleDown(width);
	         height = this.scaleDown(height);
	      }

	      // Only the overlap with the view is invalidated, shifted by the view origin, so under
	      // offset (0,100) a page point (10,150) becomes (10,50).
	      if(this.boundsRect.intersect(x, y, width, height, this.scratchRect)) {
	         super.invalidateRect(this.scratchRect.x - this.boundsRect.x, this.scratchRect.y - this.boundsRect.y, this.scratchRect.width, this.scratchRect.height);
	      }

	   }

	   public final void getBounds(Rect bounds) {
	      // Reports the visible area, scaled back up to page units in scaled mode.
	      if(this.scaled) {
	         bounds.x = this.scaleUp(this.offsetX);
	         bounds.y = this.scaleUp(this.offsetY);
	         bounds.width = this.scaleUp(this.viewWidth);
	         bounds.height = this.scaleUp(this.viewHeight);
	      } else {
	         bounds.x = this.offsetX;
	         bounds.y = this.offsetY;
	         bounds.width = this.viewWidth;
	         bounds.height = this.viewHeight;
	      }

	   }

	   public final Element getFocusedElement() {
	      return this.navigator.getChild();
	   }

	   public final boolean hasFocusable() {
	      return this.navigator.isModal();
	   }

	   public final void setFocusTarget(FormField panel) {
	      this.navigator.onEvent(panel, panel.getX(0), panel.getY(0));
	   }

	   public final boolean isVisible(Rect rect) {
	      // The rect is scaled down in scaled mode before the overlap test.
	      return this.scaled?Rect.intersects(this.offsetX, this.offsetY, this.viewWidth, this.viewHeight, this.scaleDown(rect.x), this.scaleDown(rect.y), this.scaleDown(rect.width), this.scaleDown(rect.height)):Rect.intersects(this.offsetX, this.offsetY, this.viewWidth, this.viewHeight, rect.x, rect.y, rect.width, rect.height);
	   }

	   public final void copyFrom(ScrollPane pane) {
	      // The same mode copies positions directly. From a scaled pane, the cursor is scaled up
	      // with that pane's scale and the offset set to the cursor. From an unscaled pane, that
	      // pane's offset is scaled down with this pane's scale and becomes the cursor, with
	      // offsetX reset to 0. Clamping follows in every case.
	      if(this.scaled == pane.scaled) {
	         this.cursorX = pane.cursorX;
	         this.cursorY = pane.cursorY;
	         this.offsetX = pane.offsetX;
	         this.offsetY = pane.offsetY;
	      } else if(pane.scaled) {
	         this.cursorX = pane.scaleUp(pane.cursorX);
	         this.cursorY = pane.scaleUp(pane.cursorY);
	         this.offsetX = this.cursorX;
	         this.offsetY = this.cursorY;
	      } else {
	         this.cursorX = this.scaleDown(pane.offsetX);
	         this.cursorY = this.scaleDown(pane.offsetY);
	         this.offsetX = 0;
	         this.offsetY = this.scaleDown(pane.offsetY);
	      }

	      this.clampOffset();
	      this.clampCursor();
	      this.syncScrollBars();
	      // Unscaled, the navigator is probed at the cursor plus half the host size.
	      if(!this.scaled && super.host != null) {
	         this.navigator.handlePointer(this.cursorX + super.host.width / 2, this.cursorY + super.host.height / 2);
	      }

	      BrowserScreen.instance.refreshSoftKeys();
	      this.invalidateAll();
	   }

	   /**
	    * Computes value*scale/10000 with a half added before truncating: scale 5000 turns 100 into
	    * (1000000+10000)/20000 = 50.
	    */
	   private int scaleDown(int value) {
	      return ((value * this.scale << 1) + 10000) / 20000;
	   }

	   /**
	    * Approximate inverse of scaleDown: scale 5000 turns 50 into 1000000/9999 = 100.
	    */
	   private int scaleUp(int value) {
	      return value * 20000 / (2 * this.scale - 1);
	   }

	   /**
	    * Static accessors that the anonymous TimerTask in scheduleRedraw uses to reach private
	    * fields.
	    */
	   public static final boolean setDirty(ScrollPane pane, boolean dirty) {
	      return pane.dirty = dirty;
	   }

	   public static final Timer setTimer(ScrollPane pane, Timer timer) {
	      return pane.timer = timer;
	   }

	   public static final ScrollBar getVBar(ScrollPane pane) {
	      return pane.vBar;
	   }

	   public static final ScrollBar getHBar(ScrollPane pane) {
	      return pane.hBar;
	   }


}
