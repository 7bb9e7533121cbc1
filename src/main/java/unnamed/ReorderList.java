package unnamed;

import java.util.Vector;

/**
 * Collects one line's widgets and reverses runs of them by level, moving them along X.
 */
public final class ReorderList {
	
	/**
	 * A list of layout widgets, which should be in screen order
	 */
	private Vector items;

	public ReorderList() {
		items = new Vector(5);
	}

	/**
	 * Adds one inline-ish widget to the list
	 * 
	 * @param wdg the widget
	 */
	public final void addItem(LayoutWidget wdg) {
		items.addElement(wdg);
	}

	/**
	 * Reorders any elements in the list according to their scores, and moves them on X-axis
	 */
	public final void resolveOrder() {
		if (items.size() > 1) {
			int count = items.size(), ct;
			int levels[] = new int[count];
			int order[] = new int[count];
			LayoutWidget wld;
			boolean reorderNeeded = false;
			for (ct = 0; ct < count; ++ ct) {
				wld = (LayoutWidget) items.elementAt(ct);
				// Scrolled children take their level from their parent.
				if (wld.isScrolledChild()) {
					levels[ct] = ((LayoutWidget) wld.parent).extraFlags;
				} else {
					levels[ct] = wld.extraFlags;
				}
			}
			// If a level exceeds maxDepth + 1, computeOrder returns false and positions stay as
			// they are.
			if (computeOrder(levels, order)) {
				// Packs widgets left to right in the new order from the first item's X. Controls
				// also add their right margin.
				int curPosX = ((LayoutWidget) items.elementAt(0)).posX;
				for (ct = 0; ct < count; ++ ct) {
					if (ct != order[ct]) { reorderNeeded = true; }
				}
				for (ct = 0; ct < count; ++ ct) {
					wld = (LayoutWidget) items.elementAt(order[ct]);
					wld.setPosition(curPosX, wld.posY);
					curPosX += wld.width;
					if (wld.isControl()) {
						curPosX += wld.getLayout().marginRight;
					} else if (reorderNeeded && (wld.parent != null) && ((LayoutWidget) wld.parent).isScrollable() && ((TextSink) ((LayoutWidget) wld.parent).props).hasBrackets()) {
						wld.setFlag(8, true);
					}
				}
			}
		}
	}

	/**
	 * Reorders the widgets of the line that is finished and empties the list for the next one
	 */
	public final void clear() {
		resolveOrder();
		items.removeAllElements();
	}

	/**
	 * Reorders the widgets of the last line; the list is not used after this
	 */
	public final void dispose() {
		resolveOrder();
		items.removeAllElements();
	}

	/**
	 * Fills order with the logical index shown at each position. Levels {0,1,1} give order
	 * {0,2,1}.
	 */
	private boolean computeOrder(int score[], int order[]) {
		int minScore, maxScore;
		int idx, start, startMarker;

		minScore = LayoutUtil.maxDepth + 1;
		maxScore = 0;
		for (idx = score.length - 1; idx >= 0; -- idx) {
			if (score[idx] > LayoutUtil.maxDepth + 1) { return false; }
			if (score[idx] < minScore) { minScore = score[idx]; }
			if (score[idx] > maxScore) { maxScore = score[idx]; }
		}
		for (idx = score.length - 1; idx >= 0; -- idx) {
			order[idx] = idx;
		}
		// Nothing moves when all levels are equal and even.
		if ((minScore != maxScore) || ((minScore & 1) != 0)) {
			// Runs are reversed for each level from the highest down to the lowest odd one.
			minScore |= 1;
			while (true) {
				idx = 0;
				// reverse every run of entries scoring at least maxScore
				while (true) {
					while ((idx < score.length) && (score[idx] < maxScore)) {
						++idx;
					}
					if (idx < score.length) {
						start = idx;
						while ((++idx < score.length) && (score[idx] >= maxScore)) { }
						startMarker = idx - 1;
						while (start < startMarker) {
							int swap = order[start];
							order[start] = order[startMarker];
							order[startMarker] = swap;
							++start;
							--startMarker;
						}
						if (idx != score.length) {
							// Skips the lower-level entry that ended the run.
							++idx;
							continue;
						}
					}
					break;
				}
				--maxScore;
				if (maxScore < minScore) { break; }
			}
		}
		return true;
	}

}
