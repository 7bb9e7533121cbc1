/*
 * Lays out and paints a run of inline content that may span several lines. When isScrollable
 * reports true, layout sends it to layoutContent, which wraps the characters of its text props
 * into child line widgets. Otherwise it goes to layoutFlow, which lays out the existing children
 * in flow. Both paths read the parent LayoutState's cursorX and cursorY, set this block's position
 * and size, and write the cursor back so following content continues after the last line. The
 * block keeps three values: indent (x of the first line's start), lineHeight (first line's height)
 * and cursorX (x of the last line's end). paintBackground uses them to shape its fill, and hit
 * testing, bounds and drawing are handed to the children in order.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextBlock extends LayoutWidget {
    /**
     * x at which the first line begins, taken from the parent cursor when layout starts and moved
     * by shiftIndent.
     */
    private short indent;
    /**
     * Height of the first line; paintBackground treats a block no taller than this as a single
     * line.
     */
    private short lineHeight;
    /**
     * x at which the last line ends; layout copies it into the parent layout's cursorX.
     */
    private short cursorX;

    public TextBlock(Element element) {
        super(element);
    }

    public TextBlock() {
    }

    /**
     * The three line-geometry fields are cleared together with the inherited bounds, so painting
     * after a reset sees no first or last line.
     */
    public final void resetBounds() {
        super.resetBounds();

        this.indent = 0;
        this.lineHeight = 0;
        this.cursorX = 0;
    }

    private void applyAlignment(int widthOrPadding) {
        this.indent = (short) widthOrPadding;
    }

    private void setLineHeight(int height) {
        this.lineHeight = (short) height;
    }

    public final short getLayoutHeight() {
        return this.lineHeight;
    }

    private void setCursorX(int x) {
        this.cursorX = (short) x;
    }

    /**
     * Descends through nested blocks that are the last child at each level, summing their posY, to
     * give the last line's y relative to this block; 0 with no children.
     */
    public final int getLastLineY() {
        TreeNode last = this.lastChild;
        if (last != null) {
            LayoutWidget child = (LayoutWidget) this.lastChild;
            return child.isContainer() ? child.posY + ((TextBlock) child).getLastLineY() : child.posY;
        } else {
            return 0;
        }
    }

    /**
     * Gives the x where the last line's content ends: the last leaf's posX plus its width, with
     * each nested block on the way adding its own posX; 0 when empty.
     */
    public final int getTrailingExtent() {
        TreeNode last = this.lastChild;
        if (last != null) {
            LayoutWidget child = (LayoutWidget) this.lastChild;
            return child.isContainer() ? child.posX + ((TextBlock) child).getTrailingExtent() : child.posX + child.width;
        } else {
            return 0;
        }
    }

    /**
     * The shift climbs to an ancestor block only while this block is its first child, because only
     * then is this first line also the ancestor's first line.
     */
    public final void shiftIndent(int delta) {
        this.indent += delta;
        LayoutWidget parent = (LayoutWidget) this.parent;
        if (parent != null && parent.isContainer()) {
            TextBlock parentBlock = (TextBlock) parent;
            if (parentBlock.firstChild != this) {
                return;
            }
            parentBlock.shiftIndent(delta);
        }
    }

    /**
     * Counterpart of shiftIndent for the last line's end: the shift climbs only while this block
     * has no next sibling.
     */
    public final void shiftCursorX(int delta) {
        this.cursorX += delta;
        LayoutWidget parent = (LayoutWidget) this.parent;
        if (parent != null && parent.isContainer()) {
            TextBlock parentBlock = (TextBlock) parent;
            if (this.nextSibling != null) {
                return;
            }
            parentBlock.shiftCursorX(delta);
        }
    }

    public final boolean isContainer() {
        return true;
    }

    /**
     * Returns the first non-null bounds among the children in order, or null if none has any.
     */
    public final Rect getBounds() {
        Rect result = null;
        LayoutWidget child = (LayoutWidget) this.firstChild;

        while (child != null && result == null) {
            result = child.getBounds();
            child = (LayoutWidget) child.nextSibling;
        }

        return result;
    }

    /**
     * The first child result other than -1 is returned, so -1 means no child answered.
     */
    public final int distanceToCenter(int x, int y) {
        int result = -1;
        LayoutWidget child = (LayoutWidget) this.firstChild;

        while ((result == -1) && (child != null)) {
            result = child.distanceToCenter(x, y);
            child = (LayoutWidget) child.nextSibling;
        }

        return result;
    }

    /**
     * Stops at the first child that reports a hit.
     */
    public final boolean hitTest(int x, int y) {
        boolean result = false;
        LayoutWidget child = (LayoutWidget) this.firstChild;

        while (child != null && !result) {
            result = child.hitTest(x, y);
            child = (LayoutWidget) child.nextSibling;
        }

        return result;
    }

    /**
     * Every child is drawn in order with the same context and origin.
     */
    public final void drawInto(MarkupPointerNavigator context, int x, int y) {
        for (LayoutWidget child = (LayoutWidget) this.firstChild; child != null;
             child = (LayoutWidget) child.nextSibling) {
            child.drawInto(context, x, y);
        }
    }

    public final void paintBackground(Graphics g) {
        int bgColor;

        // -2 is the fallback when the color property is absent, so no background is painted
        // without one.
        if (this.props != null && (bgColor = this.props.getColorProp(16868, -2)) != -2) {
            char[] textBuf = null;
            g.setColor(bgColor);
            // A leading space in the first text child is left unfilled, using the space width of
            // the Graphics font.
            int spaceWidth = g.getFont().charWidth(' ');
            TreeNode firstTextNode = (Element) this.props.firstChild;
            // nodeType 3 marks a text node; only its characters are checked for a leading space.
            if (firstTextNode != null && firstTextNode.nodeType == 3) {
                textBuf = ((TextSink) firstTextNode).getChars();
            }

            boolean hasLeadingSpace = (textBuf != null) && (textBuf[0] == ' ');
            // Single line: fill from indent to cursorX over the line's height, and nothing when
            // the line ends at or before its start.
            if (this.height <= this.lineHeight) {
                if (this.cursorX <= this.indent) {
                    return;
                }

                if (this.lineHeight > 0) {
                    if (hasLeadingSpace) {
                        g.fillRect(this.indent + spaceWidth, 0, this.cursorX - this.indent - spaceWidth,
                                this.lineHeight);
                    } else {
                        g.fillRect(this.indent, 0, this.cursorX - this.indent, this.lineHeight);
                    }
                }
            } else {
                // Multi-line fill uses up to three rectangles. Example: indent 20, width 100,
                // lineHeight 12, last line at y 36, trailing extent 40, height 48 gives
                // (20,0,80,12), (0,12,100,24) and (0,36,40,12).
                if (this.width > this.indent && this.lineHeight > 0) {
                    if (hasLeadingSpace) {
                        g.fillRect(this.indent + spaceWidth, 0, this.width - this.indent - spaceWidth, this.lineHeight);
                    } else {
                        g.fillRect(this.indent, 0, this.width - this.indent, this.lineHeight);
                    }
                }

                int lastLineY = this.getLastLineY();
                // Lines between the first and the last span the full width.
                if (this.width > 0 && lastLineY > this.lineHeight) {
                    g.fillRect(0, this.lineHeight, this.width, lastLineY - this.lineHeight);
                }

                int trailingExtent = this.getTrailingExtent();
                int remainingHeight = this.height - lastLineY;
                // The last line is filled from x 0 to where its content ends, down to the block's
                // bottom.
                if (trailingExtent > 0 && remainingHeight > 0) {
                    g.fillRect(0, lastLineY, trailingExtent, remainingHeight);
                }
            }
        }
    }

    /**
     * While the props still need layout, only flag 1 is cleared and nothing is measured.
     */
    public final void layout(boolean finalPass, boolean siblingFlag, boolean propagateChildren) {
        if (this.props != null && this.props.needsLayout()) {
            this.setFlag(1, false);
            return;
        }

        // Reset bounds if flag 1 is set
        if (this.hasFlag(1)) {
            this.resetBounds();
        }

        // The text path wraps the characters of props; the flow path lays out the existing
        // children.
        if (this.isScrollable()) {
            this.layoutContent(finalPass, siblingFlag);
        } else {
            this.layoutFlow(finalPass, siblingFlag);
        }

        // Flag 1 is cleared after layout, so the next call resets the bounds only if the flag is
        // set again.
        this.setFlag(1, false);
    }

    /**
     * Text is wrapped only when the block has never been sized (width < 0) or forceReflow is set;
     * otherwise only the one-time flag-16 placement is done.
     */
    public final void layoutContent(boolean forceReflow, boolean allowShrink) {
        LayoutState parentLayout = this.getParentLayout();
        if (parentLayout == null) {
            return;
        }

        // this.layout is read right after this call, and its line item list is shared with the
        // parent's.
        this.getLayout();
        this.layout.lineItems = parentLayout.lineItems;
        this.applyLayout(parentLayout);
        LayoutState resolvedLayout = this.getLinkedLayout();

        if (this.width < 0 || forceReflow) {
            // The font and the properties checked below come from the parent's props, not from
            // this block's own props.
            Element textProps = ((LayoutWidget) this.parent).props;
            TextFont font = this.fontFor(textProps);
            int lineHeight = font.getHeight();
            // Local cursorX is passed to wrapText as extraSpacing: how much taller the current
            // line already is than this font, added once below the first line. Example: line
            // height 20 and font height 14 give 6.
            int maxLineHeight = resolvedLayout.lineHeight > lineHeight ? resolvedLayout.lineHeight : lineHeight;
            int cursorX = maxLineHeight - lineHeight;
            int baseline = 0;
            // The first line starts at the parent's current x.
            this.applyAlignment(parentLayout.cursorX);

            // Find the enclosing root group
            Element root = textProps;
            // Climbs from the parent's props to the first element whose widget is a root group, or
            // to the top of the tree.
            while (root.parent != null && !root.widget.isRootGroup()) {
                root = (Element) root.parent;
            }

            boolean rootVertical = false;
            if (root != null) {
                int dir1 = root.getIntProp(11246, 2896);
                int dir2 = root.getIntProp(9218, 3154);
                // True only when both properties of that element have the listed values; it
                // becomes wrapText's ellipsis argument.
                rootVertical = (dir1 == 209) && (dir2 == 426);
            }

            int parentWidth = parentLayout.cursorX;
            int layoutWidth = parentWidth;
            // containerWidth is the left content edge where wrapped lines start; totalWidth is the
            // right edge they must stay within.
            int containerWidth = resolvedLayout.borderLeft + resolvedLayout.paddingLeft;
            int totalWidth = containerWidth + parentLayout.contentWidth;
            int yOffset = 0;
            // Passed to wrapText as singleLine, so all the text is kept on one line.
            boolean wrapFlag = textProps.getIntProp(9762, 231) == 2443;

            // Start on the next line when the current one is already full
            if (parentWidth >= totalWidth && !wrapFlag) {
                // The text then starts at the left content edge one resolved line lower, and
                // attachTo runs before wrapping starts there.
                layoutWidth = containerWidth;
                yOffset = resolvedLayout.lineHeight;
                this.attachTo(resolvedLayout, null, 0, 0);
                parentWidth = layoutWidth;
            }

            // The fallback 1605 is the baseline case, so an element without this property aligns
            // on the baseline.
            int alignment = textProps.getIntProp(10702, 1605);

            if (alignment == 1605) {
                // Baseline alignment
                baseline = font.getBaseline();
                // diff is how far this font's baseline must drop to meet the line's shared
                // baseline. It moves the first line down and is taken off the first-line spacing.
                // Example: shared 15 and font 11 give diff 4.
                short baselineOffset = resolvedLayout.alignBaseline(baseline);
                int diff = baselineOffset - baseline;
                yOffset += diff;
                cursorX -= diff;
                if (resolvedLayout.lineHeight <= lineHeight) {
                    // When the existing line was no taller than this font, baseline alignment
                    // makes the line taller by diff.
                    maxLineHeight += diff;
                }
            } else if (alignment == 3477 || alignment == 3627) {
                // These two values leave vertical placement to the line by setting the flag on the
                // shared layout.
                resolvedLayout.verticalAlignPending = true;
            }

            // Text is rewrapped unless forceReflow is set while flags 1 and 2 are both clear; in
            // that case the existing line children are only repositioned.
            if (!(forceReflow && !this.hasFlag(1) && (!forceReflow || !this.hasFlag(2)))) {
                this.layout.contentWidth = parentLayout.contentWidth;
                // Old line children are dropped, and wrapText appends new ones through addLine.
                this.firstChild = null;
                this.lastChild = null;
                this.wrapText(wrapFlag, ((TextSink) this.props).getChars(), layoutWidth, yOffset, containerWidth,
                        totalWidth, parentWidth, cursorX, baseline, font, parentLayout, rootVertical, null);
                this.setLineHeight(maxLineHeight);
            } else {
                LayoutWidget child;
                if ((child = (LayoutWidget) this.firstChild) != null) {

                    // A first line positioned left of the indent goes to x 0 one font line down;
                    // each later line goes to x 0, one font line below the previous one.
                    if (child.posX < this.indent) {
                        layoutWidth = 0;
                        yOffset += lineHeight;
                    }

                    do {
                        child.setPosition(layoutWidth, yOffset);
                        child.attachToLine(resolvedLayout, baseline);
                        child = (LayoutWidget) child.nextSibling;
                        layoutWidth = 0;
                        yOffset += lineHeight;
                    } while (child != null);
                }
            }

            // For parents of type 11844, the block's position and the parent cursor are left as
            // they are.
            int anchor = textProps.type;
            if (anchor != 11844) {
                this.setPosition(0, parentLayout.cursorY);
                // The parent continues after the last line, and its y cursor moves down by the
                // block's height beyond the current line. Example: a height of 36 over a 12-high
                // line moves it 24.
                parentLayout.cursorX = this.cursorX;
                if (this.height > resolvedLayout.lineHeight) {
                    parentLayout.cursorY += this.height - resolvedLayout.lineHeight;
                }
            }
        } else {
            // Already sized and not forced: the flag-16 placement runs at most once, guarded by
            // floatPlaced.
            if (this.props.hasFlag(16) && !this.layout.floatPlaced) {
                LayoutWidget.attachLayout(parentLayout, resolvedLayout);
                LayoutWidget.alignLine(resolvedLayout);
                this.attachTo(resolvedLayout, null, 0, 0);
                this.layout.floatPlaced = true;
            }
            return;
        }

        // After a rewrap the flag-16 placement runs again without checking floatPlaced.
        if (this.props.hasFlag(16)) {
            LayoutWidget.attachLayout(parentLayout, resolvedLayout);
            LayoutWidget.alignLine(resolvedLayout);
            this.attachTo(resolvedLayout, null, 0, 0);
        }
    }

    /**
     * Breaks charArray into lines from x startX at y. Continuation lines start at wrapX and should
     * end within maxX. extraSpacing is added below the first emitted line only and then zeroed. In
     * multi-line mode each line becomes a child through addLine when layoutState is non-null;
     * otherwise its characters are copied into lines if that is non-null.
     */
    public final void wrapText(boolean singleLine, char[] charArray, int startX, int y, int wrapX, int maxX,
            int lineStartX, int extraSpacing, int baseline, TextFont textFont, LayoutState layoutState,
            boolean ellipsis, Vector lines) {
        // lineStart is the current line's left x and cursorX the x reached so far; maxWidth ends
        // as the x where the most recently emitted line stops.
        int lineStart = startX;
        int cursorX = startX;
        int maxWidth = startX;
        // currentWordStart is the index of the current line's first character; spaceIndex is the
        // index just past the last break point that fit, or -1 when the line has none yet.
        int currentWordStart = 0;
        int spaceIndex = -1;
        int fontHeight = textFont.getHeight();
        int lineCount = 0;
        int charWidth = textFont.measureChar(' ');
        boolean breakInsideWord = false;
        // For fontStyle 2, widths are remeasured from the line's first character each time instead
        // of being summed piece by piece.
        boolean useAccurateMeasurement = textFont.fontStyle == 2;
        int n = charArray.length;

        if (singleLine) {
            boolean clipped = false;
            int endIndex = n - 1;

            // The limit leaves room for the ellipsis. Example: maxX 100, ellipsis 6 wide,
            // characters 10 wide from x 0: the tenth character reaches 100 > 94, giving endIndex 8
            // and clip width 96; the eleventh reaches 110 > 100, so the line is clipped at 96.
            if (ellipsis) {
                int ellipsisLimit = maxX - textFont.measureChar('\u2026');
                boolean overflowed = false;
                int clipWidthAtBreak = 0;

                for (int idx = 0; idx < n; ++idx) {
                    if (useAccurateMeasurement) {
                        cursorX = lineStart + this.measureText(textFont, charArray, 0, idx - 0 + 1);
                    } else {
                        cursorX += textFont.measureChar(charArray[idx]);
                    }

                    // Only the first overflow records the last index that still fits with an
                    // ellipsis appended.
                    if (!overflowed && cursorX > ellipsisLimit) {
                        endIndex = idx > 0 ? idx - 1 : 0;
                        clipWidthAtBreak = cursorX - textFont.measureChar(charArray[idx])
                                + textFont.measureChar('\u2026');
                        overflowed = true;
                    }

                    if (overflowed && cursorX > maxX) {
                        clipped = true;
                        cursorX = clipWidthAtBreak;
                        break;
                    }
                }

                // Text past the ellipsis limit but within maxX is still clipped when a TextBlock
                // follows; otherwise it is shown in full.
                if (overflowed && !clipped) {
                    TreeNode next = getNextSibling(this);
                    if (next instanceof TextBlock) {
                        clipped = true;
                        cursorX = clipWidthAtBreak;
                    } else {
                        endIndex = n - 1;
                    }
                }
            } else {
                // Without ellipsis the whole text is measured and kept on one line, even beyond
                // maxX.
                cursorX = lineStart + this.measureText(textFont, charArray, 0, n);
            }

            this.addLine(layoutState, 0, endIndex, lineStart, y, cursorX - lineStart, fontHeight, baseline, clipped);
            maxWidth = cursorX;
            y += fontHeight + extraSpacing;
        } else {
            for (int i = 0; i < n; ++i) {
                char ch = charArray[i];
                int prevCursor = cursorX;

                // Widths are checked, and a line can end, only at spaces, newlines, soft hyphens
                // and the last character.
                if (ch == ' ' || (ch == '\n') || (i == n - 1) || (ch == '\u00ad')) {
                    // Accurate mode measures from the line's first character; otherwise only the
                    // piece since the last break point is added.
                    if (useAccurateMeasurement) {
                        cursorX = lineStart + this.measureText(textFont, charArray, currentWordStart,
                                i - currentWordStart + 1);
                    } else if (spaceIndex == -1) {
                        cursorX += this.measureText(textFont, charArray, currentWordStart, i - currentWordStart + 1);
                    } else {
                        cursorX += this.measureText(textFont, charArray, spaceIndex, i - spaceIndex + 1);
                    }

                    if (cursorX <= maxX) {
                        // A newline that fits closes the line, newline included, and the next line
                        // starts at wrapX.
                        if (ch == '\n') {
                            if (layoutState != null) {
                                this.addLine(layoutState, currentWordStart, i, lineStart, y, cursorX - lineStart,
                                        fontHeight, baseline, false);
                            } else if (lines != null) {
                                char[] segment = new char[i - currentWordStart + 1];
                                System.arraycopy(charArray, currentWordStart, segment, 0,
                                        i - currentWordStart + 1);
                                lines.addElement(segment);
                            }

                            y += fontHeight + extraSpacing;
                            extraSpacing = 0;
                            lineCount++;
                            maxWidth = cursorX;
                            if (i != n - 1) {
                                lineStart = wrapX;
                                cursorX = wrapX;
                                spaceIndex = -1;
                                currentWordStart = i + 1;
                            }
                        } else if (lineCount > 0 && (ch == ' ' || ch == '\u00ad') && currentWordStart == i) {
                            // Skip a separator at the start of a wrapped line
                            if (i != n - 1) {
                                lineStart = wrapX;
                                cursorX = wrapX;
                                spaceIndex = -1;
                                currentWordStart = i + 1;
                            }
                        } else {
                            // The piece fits, so its end becomes the latest break point; at the
                            // last character the final line is emitted.
                            spaceIndex = i + 1;
                            if (i == n - 1) {
                                if (layoutState != null) {
                                    this.addLine(layoutState, currentWordStart, i, lineStart, y, cursorX - lineStart,
                                            fontHeight, baseline, false);
                                } else if (lines != null) {
                                    char[] segment = new char[i - currentWordStart + 1];
                                    System.arraycopy(charArray, currentWordStart, segment, 0, i - currentWordStart + 1);
                                    lines.addElement(segment);
                                }

                                lineCount++;
                                maxWidth = cursorX;
                                y += fontHeight + extraSpacing;
                                extraSpacing = 0;
                            }
                        }
                    } else {
                        // On overflow at a space or soft hyphen, the line ends just before the
                        // separator if it fits without it. The non-accurate path subtracts a
                        // space's width for either separator.
                        boolean lineBroken = false;
                        if (ch == ' ' || ch == '\u00ad') {
                            int measuredX = cursorX;
                            int trimmedX;
                            if (!useAccurateMeasurement) {
                                trimmedX = measuredX - charWidth;
                            } else {
                                trimmedX = lineStart
                                        + this.measureText(textFont, charArray, currentWordStart, i - currentWordStart);
                            }

                            // Requiring i - 1 >= currentWordStart keeps the line from being empty.
                            if (trimmedX <= maxX && i - 1 >= currentWordStart) {
                                maxWidth = trimmedX;
                                int newLineEndIndex = i - 1;
                                if (layoutState != null) {
                                    this.addLine(layoutState, currentWordStart, newLineEndIndex, lineStart, y,
                                            cursorX - lineStart, fontHeight, baseline, false);
                                } else if (lines != null) {
                                    char[] segment = new char[newLineEndIndex - currentWordStart + 1];
                                    System.arraycopy(charArray, currentWordStart, segment, 0,
                                            newLineEndIndex - currentWordStart + 1);
                                    lines.addElement(segment);
                                }

                                y += fontHeight + extraSpacing;
                                extraSpacing = 0;
                                lineCount++;
                                lineStart = wrapX;
                                cursorX = wrapX;
                                spaceIndex = -1;
                                int probe = i + 1;
                                char next;
                                // Skip the run of separators after the break
                                while (probe < n && ((next = charArray[probe]) == ' ' || next == '\u00ad')) {
                                    i = probe++;
                                }

                                currentWordStart = i + 1;
                                lineBroken = true;
                            }
                        }

                        if (!lineBroken) {
                            // Overflow with an earlier break point: the line ends there, its width
                            // taken from the cursor before this piece, and the overflowing piece
                            // moves to a new line at wrapX.
                            if (spaceIndex != -1) {
                                int lineEnd = spaceIndex - 1;
                                if (layoutState != null) {
                                    this.addLine(layoutState, currentWordStart, lineEnd, lineStart, y,
                                            prevCursor - lineStart, fontHeight, baseline, false);
                                } else if (lines != null) {
                                    char[] segment = new char[lineEnd - currentWordStart + 1];
                                    System.arraycopy(charArray, currentWordStart, segment, 0,
                                            lineEnd - currentWordStart + 1);
                                    lines.addElement(segment);
                                }

                                y += fontHeight + extraSpacing;
                                extraSpacing = 0;
                                ++lineCount;
                                maxWidth = prevCursor;
                                lineStart = wrapX;
                                currentWordStart = spaceIndex;
                                spaceIndex = -1;
                                if (!useAccurateMeasurement) {
                                    // The moved piece's width is cursorX - prevCursor, re-based at
                                    // wrapX.
                                    cursorX = wrapX + cursorX - prevCursor;
                                } else {
                                    cursorX = lineStart
                                            + this.measureText(textFont, charArray, currentWordStart, i - currentWordStart + 1);
                                }

                                // If the piece fits on the new line it continues, or closes the
                                // line at a newline or the text's end; otherwise it is broken
                                // inside.
                                if (cursorX <= maxX) {
                                    if (ch != '\n' && i != n - 1) {
                                        spaceIndex = i + 1;
                                    } else {
                                        if (layoutState != null) {
                                            this.addLine(layoutState, currentWordStart, i, lineStart, y,
                                                    cursorX - lineStart, fontHeight, baseline, false);
                                        } else if (lines != null) {
                                            char[] segment = new char[i - currentWordStart + 1];
                                            System.arraycopy(charArray, currentWordStart, segment, 0,
                                                    i - currentWordStart + 1);
                                            lines.addElement(segment);
                                        }

                                        y += fontHeight + 0;
                                        extraSpacing = 0;
                                        ++lineCount;
                                        maxWidth = cursorX;
                                        if (i != n - 1) {
                                            cursorX = wrapX;
                                            currentWordStart = i + 1;
                                        }
                                    }
                                } else {
                                    breakInsideWord = true;
                                }
                            } else {
                                // No earlier break point: when the line began right of wrapX,
                                // shifting it to wrapX may make it fit, and no line is emitted for
                                // the empty first line. Example: startX 60, wrapX 0, maxX 100, a
                                // word 70 wide: 130 becomes 70 and the word starts the next line.
                                breakInsideWord = true;
                                if (lineStart != wrapX && (cursorX -= lineStart - wrapX) <= maxX) {
                                    y += fontHeight + extraSpacing;
                                    extraSpacing = 0;
                                    lineStart = wrapX;
                                    breakInsideWord = false;
                                    if (ch != '\n' && i != n - 1) {
                                        spaceIndex = i + 1;
                                    } else {
                                        if (layoutState != null) {
                                            this.addLine(layoutState, currentWordStart, i, lineStart, y,
                                                    cursorX - lineStart, fontHeight, baseline, false);
                                        } else if (lines != null) {
                                            char[] segment = new char[i - currentWordStart + 1];
                                            System.arraycopy(charArray, currentWordStart, segment, 0,
                                                    i - currentWordStart + 1);
                                            lines.addElement(segment);
                                        }

                                        y += fontHeight + 0;
                                        extraSpacing = 0;
                                        ++lineCount;
                                        maxWidth = cursorX;
                                        if (i != n - 1) {
                                            cursorX = wrapX;
                                            currentWordStart = i + 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The word does not fit on a line of its own: break it character by character
                if (breakInsideWord) {
                    breakInsideWord = false;
                    // With ellipsis, each broken line reserves the ellipsis width from its start.
                    cursorX = lineStart;
                    if (ellipsis) {
                        cursorX += textFont.measureChar('\u2026');
                    }

                    int lastCharWidth = 0;
                    int l = currentWordStart;
                    while (true) {
                        if (l <= i) {
                            if (useAccurateMeasurement) {
                                cursorX = lineStart + this.measureText(textFont, charArray, currentWordStart,
                                        l - currentWordStart + 1);
                            } else {
                                lastCharWidth = textFont.measureChar(charArray[l]);
                                cursorX += lastCharWidth;
                            }

                            // Characters that still fit extend the current piece.
                            if (cursorX <= maxX) {
                                l++;
                                continue;
                            }

                            // The line ends before the overflowing character. With ellipsis the
                            // line is flagged and the rest of the word up to i is dropped;
                            // otherwise that character starts the next line at wrapX.
                            int breakEnd = l - 1;
                            if (layoutState != null) {
                                this.addLine(layoutState, currentWordStart, breakEnd, lineStart, y, cursorX - lineStart,
                                        fontHeight, baseline, ellipsis);
                            } else if (lines != null) {
                                char[] segment = new char[breakEnd - currentWordStart + 1];
                                System.arraycopy(charArray, currentWordStart, segment, 0, breakEnd - currentWordStart + 1);
                                lines.addElement(segment);
                            }

                            if (useAccurateMeasurement) {
                                maxWidth = lineStart + this.measureText(textFont, charArray, currentWordStart,
                                        l - currentWordStart);
                            } else {
                                // maxWidth leaves out the overflowing character.
                                maxWidth = cursorX - lastCharWidth;
                            }

                            y += fontHeight + extraSpacing;
                            extraSpacing = 0;
                            lineCount++;
                            lineStart = wrapX;
                            if (!useAccurateMeasurement) {
                                cursorX = wrapX + lastCharWidth;
                            }

                            if (!ellipsis) {
                                currentWordStart = l;
                                l++;
                                continue;
                            }

                            currentWordStart = i + 1;
                        }

                        // Once the rest fits, more text means the main loop continues with a break
                        // point after i; at a newline or the end, the remainder is emitted as the
                        // last line.
                        if (ch != '\n' && i != n - 1) {
                            lineStart = wrapX;
                            spaceIndex = i + 1;
                            break;
                        }

                        if (layoutState != null) {
                            this.addLine(layoutState, currentWordStart, i, lineStart, y, cursorX - lineStart,
                                    fontHeight, baseline, false);
                        } else if (lines != null) {
                            char[] segment = new char[i - currentWordStart + 1];
                            System.arraycopy(charArray, currentWordStart, segment, 0, i - currentWordStart + 1);
                            lines.addElement(segment);
                        }

                        y += fontHeight + extraSpacing;
                        extraSpacing = 0;
                        ++lineCount;
                        maxWidth = cursorX;
                        if (i != n - 1) {
                            lineStart = wrapX;
                            cursorX = wrapX;
                            spaceIndex = -1;
                            currentWordStart = i + 1;
                        }
                        break;
                    }
                }
            }
        }

        // Only with a layout state does the block take its size: the layout's content width, and
        // the final y including the last line's advance.
        if (layoutState != null) {
            this.setCursorX(maxWidth);
            this.setSize(this.layout.contentWidth, y);
        }

    }

    private int measureText(TextFont font, char[] buf, int start, int len) {
        return font.measureChars(buf, start, len);
    }

    /**
     * Appends one child line for characters start..end at x, y with the given width, height and
     * baseline, and records it in layout.parentNode. For a parent of type 11844, a line whose y +
     * height exceeds the parent props' getInnerWidth is not added.
     */
    private void addLine(LayoutState state, int start, int end, int x, int y, int width, int height, int align, boolean wrappedFlag) {
        Element parentProps = ((LayoutWidget) this.parent).props;
        if (parentProps.type == 11844 && y + height > parentProps.getInnerWidth()) {
            // Lines past the container's bounds are not added
            return;
        }
        LayoutWidget line = new LayoutWidget();
        this.appendChild(line);
        this.layout.parentNode = line;
        line.placeTextRun(start, end, x, y, width, height, align, wrappedFlag);
    }

    /**
     * Lays out the existing children within the parent's LayoutState and sizes this block from
     * where their layout leaves the cursor.
     */
    public final void layoutFlow(boolean finalPass, boolean allowReflow) {
        LayoutState parentLayout = this.getParentLayout();
        if (parentLayout == null) {
            return;
        }

        if (finalPass) {
            // A final pass discards the layout state, so it is obtained again from getLayout.
            this.layout = null;
        }

        this.getLayout();
        this.layout.lineItems = parentLayout.lineItems;
        LayoutState resolvedLayout = null;

        // Only an unsized block or a final pass is placed from the parent cursor; otherwise the
        // current position is kept.
        if (this.width < 0 || finalPass) {
            this.applyLayout(parentLayout);
            resolvedLayout = this.getLinkedLayout();
            this.layout.contentWidth = parentLayout.contentWidth;
            this.layout.cursorX = parentLayout.cursorX;
            this.setPosition(0, parentLayout.cursorY);
            this.applyAlignment(parentLayout.cursorX);
        } else {
            resolvedLayout = this.getLinkedLayout();
        }

        LayoutWidget child;
        if (this.firstChild != null) {
            LayoutWidget layoutWidget;
            // layout.parentNode holds the last child laid out, so a later call resumes from that
            // child and lays it out again instead of starting from the first child.
            if (this.layout.parentNode == null) {
                layoutWidget = (LayoutWidget) this.firstChild;

                for (child = layoutWidget; child != null; child = (LayoutWidget) child.nextSibling) {
                    child.layout(finalPass, allowReflow, false);
                    this.layout.parentNode = child;
                }
            } else {
                for (child = this.layout.parentNode; child != null; child = (LayoutWidget) child.nextSibling) {
                    child.layout(finalPass, allowReflow, false);
                    this.layout.parentNode = child;
                }
            }
        }

        short rowHeight = 0;
        child = (LayoutWidget) this.firstChild;

        // The first-line height is the tallest child at y 0, and the scan stops at the first child
        // on a lower row; with none, the resolved line height is used.
        while (child != null && child.posY == 0) {
            short height;
            if ((height = child.getLayoutHeight()) > rowHeight) {
                rowHeight = height;
            }

            child = (LayoutWidget) child.nextSibling;
        }

        if (rowHeight == 0) {
            rowHeight = (short) resolvedLayout.lineHeight;
        }

        this.setLineHeight(rowHeight);
        this.setCursorX(this.layout.cursorX);
        // Content height reaches through the current line: the layout's y cursor plus one resolved
        // line.
        this.layout.contentHeight = this.layout.cursorY + resolvedLayout.lineHeight;
        // Under a root group, the width also includes the parent's left and right border and
        // padding.
        if (((LayoutWidget) this.parent).isRootGroup()) {
            this.setSize(
                    parentLayout.borderLeft + parentLayout.paddingLeft + this.layout.contentWidth + parentLayout.paddingRight + parentLayout.borderRight,
                    this.layout.contentHeight);
        } else {
            this.setSize(this.layout.contentWidth, this.layout.contentHeight);
        }

        // The parent continues at the end of this block's last line.
        parentLayout.cursorX = this.cursorX;
        parentLayout.cursorY = this.posY + this.layout.cursorY;
        // The flag-16 placement runs at most once, guarded by floatPlaced.
        if (this.props.hasFlag(16) && !this.layout.floatPlaced) {
            LayoutWidget.attachLayout(parentLayout, resolvedLayout);
            LayoutWidget.alignLine(resolvedLayout);
            LayoutWidget.attachTo(resolvedLayout, null, 0, 0);
            this.layout.floatPlaced = true;
        }

    }

    /**
     * For text, the minimum width is the widest run between spaces, newlines (10) and soft hyphens
     * (173), so "ab cde" gives the wider of "ab" and "cde"; adjacent separators add no empty run.
     */
    public final int getMinWidth(int width) {
        if (!this.isScrollable()) {
            return super.getMinWidth(width);
        } else {
            TextFont textFont = this.fontFor(this.props);
            char[] characters = ((TextSink) this.props).getChars();
            int currentX = 0;
            int lineStartX = 0;

            for (int j = 0; j < characters.length; ++j) {
                char c = characters[j];
                if (c == ' ' || c == 10 || c == 173) {
                    if (j > lineStartX) {
                        currentX = Math.max(textFont.measureChars(characters, lineStartX, j - lineStartX), currentX);
                    }

                    lineStartX = j + 1;
                }
            }

            // The run after the last separator is measured as well.
            if (lineStartX < characters.length) {
                currentX = Math.max(
                        textFont.measureChars(characters, lineStartX, characters.length - lineStartX),
                        currentX);
            }

            return currentX;
        }
    }

    /**
     * For text, the maximum width is the whole text measured on one line with getFont.
     */
    public final int getMaxWidth(int width) {
        if (!this.isScrollable()) {
            return super.getMaxWidth(width);
        } else {
            TextFont textFont = this.getFont();
            char[] characters = ((TextSink) this.props).getChars();
            return this.measureText(textFont, characters, 0, characters.length);
        }
    }

}
