/*
 * Builds a list of drawing records kept as tagged entries in the page's byte stream, then replays
 * them onto a MIDP Graphics. Callers add records in order with addOperation; it stores each
 * record's offset, reports visible areas to the page model in batches and registers images with
 * the image cache. paintScaled walks the stored offsets in the same order. Colour, style and size
 * records only mark pending state, which is applied when the next drawing record survives
 * clipping. hitTest scans the same offsets for the first matching record under a point. Each paint
 * overwrites tmpRect and unionRect, and all instances share textBuffer.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the operations of one page section: offsets indexes the records in stream, and the records
 * are replayed in the order they were added.
 */
public final class PaintList implements UiConstants {
  /**
   * The capacity is fixed, so addOperation refuses records once capacity offsets are stored.
   */
  public PaintList(int capacity, PaintPage model) {
    this.offsets = new int[capacity];
    this.model = model;
    // Accounts four bytes per offset slot plus a fixed 12, so a capacity of 100 adds 412 to the
    // starting 36.
    this.estimatedSize += (capacity << 2) + 12;
    // Records are read from the model's section reader, so the offsets stored here are positions
    // in that reader's data.
    this.stream = this.model.sectionReader;
  }

  /**
   * Drops the batch of visible area collected by addOperation; the next visible record starts a
   * new rectangle.
   */
  public final void clearDirty() {
    this.dirtyRect = null;
  }

  /**
   * Returns the record's byte size, or -1 when the list is full; on -1 nothing is stored and the
   * stream is not touched.
   */
  public final int addOperation(int type, int offset) throws IOException {
    if(this.count >= this.offsets.length) {
      return -1;
    }
    // The size is measured before the offset is stored, and setSize records it in the stream
    // against this offset.
    int size = ElementMetrics.measureTag(type, offset, this.stream);
    this.stream.setSize(offset, size);
    this.offsets[this.count] = offset;
    ++this.count;
    // These types carry a rectangle as four big-endian shorts starting one byte after the tag;
    // other types carry no bounds and skip the area and image handling.
    if(type == 1 || type == 2 || type == 3 || type == 6 || type == 7 || type == 8 || type == 13 || type == 14 || type == 16 || type == 17 || type == 18 || type == 19) {
      // groupCount counts type-13 records only.
      if(type == 13) {
        ++this.groupCount;
      }

      Rect bounds = new Rect();
      this.stream.readRect(offset + 1, bounds);
      // Types 6, 7 and 8 are image records; they go to the image cache and are never added to the
      // dirty area.
      if(type != 6 && type != 7 && type != 8) {
        // Only records the model reports as visible count toward the batch and widen the dirty
        // area.
        if(this.model.isVisibleRect(bounds)) {
          ++this.pendingCount;
          if(this.dirtyRect == null) {
            this.dirtyRect = new Rect();
          }

          // A dirty area with zero width or height takes the record's bounds as they are instead
          // of being unioned with them.
          if(this.dirtyRect.width != 0 && this.dirtyRect.height != 0) {
            this.dirtyRect.union(bounds.x, bounds.y, bounds.width, bounds.height);
          } else {
            this.dirtyRect.x = bounds.x;
            this.dirtyRect.y = bounds.y;
            this.dirtyRect.width = bounds.width;
            this.dirtyRect.height = bounds.height;
          }

          // flush the accumulated area every 50 visible operations
          if(this.pendingCount % 50 == 0) {
            // Every 50th visible record hands the union of the last 50 to the model for layout and
            // resets the counter. For example, the 100th visible record flushes only the area
            // gathered since the 50th.
            this.model.layoutRect(this.dirtyRect.x, this.dirtyRect.y, this.dirtyRect.width, this.dirtyRect.height);
            this.dirtyRect.clear();
            this.pendingCount = 0;
          }
        }
      } else {
        // The image id sits at a different offset per type: +9 for type 6, +10 for type 7 and +14
        // for type 8. The same offsets are read again in paintScaled.
        short imageId = 0;
        if(type == 6) {
          imageId = this.stream.readShort(offset + 9);
        } else if(type == 7) {
          imageId = this.stream.readShort(offset + 10);
        } else if(type == 8) {
          imageId = this.stream.readShort(offset + 14);
        }

        // Each attached image adds 24 to the size estimate.
        this.estimatedSize += 24;
        this.model.imageCache.attachWidget(imageId, bounds);
      }
    }

    // Types 18 and 19 name their image inline: a short at +9 gives the length of the string that
    // starts at +11, and the name is registered with the image cache.
    if(type == 18 || type == 19) {
      String name = this.stream.readString(offset + 11, this.stream.readShort(offset + 9));
      this.model.imageCache.getIndex(name);
    }

    return size;
  }

  /**
   * A scale of 10000 means unscaled; with no clip list, the clip comes from the Graphics.
   */
  public final void paint(Graphics graphics) throws Exception {
    this.paintScaled(graphics, 10000, false, (Vector)null);
  }

  /**
   * Replays every record at scale/10000 of its stored size. When clipRects is given, each area is
   * first filled with the background colour and each drawing record is drawn once per clip
   * rectangle it overlaps. showValues lets type-157 control values draw even on layer 2. The
   * caller's colour and stroke style are restored in the finally block, including when drawing
   * throws.
   */
  public final void paintScaled(Graphics graphics, int scale, boolean showValues, Vector clipRects) throws Exception {
    ByteStream stream = this.stream;
    ControlList controls = this.model.controls;
    ImageCache imageCache = this.model.imageCache;
    int clipIndex = 0;
    int clipActive = 0;
    int clipCount = 0;
    int trackRegions = 0;
    PaintPointerNavigator navigator = null;
    int activeLayer;
    // Image rectangles are handed to the navigator only when the active layer isn't 2 and the
    // navigator's sequenceId is -1.
    if((activeLayer = this.model.getActiveLayerIndex()) != 2 && (navigator = this.model.getNavigator()) != null && navigator.sequenceId == -1L) {
      trackRegions = 1;
    }

    // The caller's colour and stroke style are saved here and put back in the finally block; font
    // state is local and never touches the Graphics.
    int color = graphics.getColor();
    int strokeStyle = graphics.getStrokeStyle();
    int fontStyle = 0;
    int fontSize = 16;
    int opCount = this.count;
    // Without a clip list, the Graphics clip is the only visibility bound, and clipRight and
    // clipBottom are its far edges.
    Rect clip = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    int clipRight = clip.x + clip.width;
    int clipBottom = clip.y + clip.height;
    // Drawing colour defaults to 255,255,255 until a type-0 record is applied.
    int red = 255;
    int green = 255;
    int blue = 255;
    int savedRed = 0;
    int savedGreen = 0;
    int savedBlue = 0;
    // These hold the index of the most recent colour, style or size record not yet applied; -1
    // means none is pending.
    int colorOp = -1;
    int styleOp = -1;
    int sizeOp = -1;
    try {
      // The background colour is set before the clip areas are filled, and it stays current until
      // a drawing record sets its own colour.
      graphics.setColor(this.model.bgColor);
      // unionRect becomes the bounding box of all clip rectangles, and a record is skipped only
      // when it misses that whole box.
      if(clipRects != null) {
        clipCount = clipRects.size();
        for(int k = 0; k < clipCount; ++k) {
          Rect rect = (Rect)clipRects.elementAt(k);
          graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
          if(k == 0) {
            this.unionRect.setFrom(rect);
          } else {
            this.unionRect.union(rect.x, rect.y, rect.width, rect.height);
          }
        }

        clipRight = this.unionRect.x + this.unionRect.width;
        clipBottom = this.unionRect.y + this.unionRect.height;
      }

      // Records are processed strictly in insertion order, so a state record affects only the
      // drawing records after it.
      for(int op = 0; op < opCount; ++op) {
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        byte type;
        // Types 0, 4 and 5 only note their index as pending colour, style and size; type 5 reaches
        // sizeOp = op at the end of the else branch.
        if((type = stream.data[this.offsets[op]]) == 0) {
          colorOp = op;
        } else if(type == 4) {
          styleOp = op;
        } else {
          if(type != 5) {
            if(type == 1 || type == 2 || type == 3 || type == 6 || type == 7 || type == 8 || type == 13 || type == 14 || type == 16
                || type == 17 || type == 18 || type == 19) {
              // Each coordinate is a signed big-endian 16-bit value: the high byte keeps its sign
              // and the low byte is masked to 0..255.
              x = stream.data[this.offsets[op] + 1] << 8 | stream.data[this.offsets[op] + 2] & 0xff;
              y = stream.data[this.offsets[op] + 3] << 8 | stream.data[this.offsets[op] + 4] & 0xff;
              w = stream.data[this.offsets[op] + 5] << 8 | stream.data[this.offsets[op] + 6] & 0xff;
              h = stream.data[this.offsets[op] + 7] << 8 | stream.data[this.offsets[op] + 8] & 0xff;
              if(scale != 10000) {
                // Rounds v*scale/10000 to the nearest integer. For example, v=15 and scale=5000
                // gives (150000+10000)/20000 = 8. Width and height are then kept at 1 or more so
                // small shapes don't vanish.
                x = ((x * scale << 1) + 10000) / 20000;
                y = ((y * scale << 1) + 10000) / 20000;
                int scaledW = ((w * scale << 1) + 10000) / 20000;
                w = scaledW >= 1 ? scaledW : 1;
                int scaledH = ((h * scale << 1) + 10000) / 20000;
                h = scaledH >= 1 ? scaledH : 1;
              }

              // A record is dropped, with its pending state left pending, when its intersection
              // with the clip box has no area. clipActive then makes the loop below draw it once
              // per clip rectangle.
              if(clipRects != null) {
                this.tmpRect.x = this.unionRect.x >= x ? this.unionRect.x : x;
                this.tmpRect.y = this.unionRect.y >= y ? this.unionRect.y : y;
                int right = x + w;
                this.tmpRect.width = (clipRight <= right ? clipRight : right) - this.tmpRect.x;
                int bottom = y + h;
                this.tmpRect.height = (clipBottom <= bottom ? clipBottom : bottom) - this.tmpRect.y;
                if(this.tmpRect.width <= 0 || this.tmpRect.height <= 0) {
                  continue;
                }

                clipActive = 1;
              } else {
                // Non-geometric record types (9, 10 and the rest) skip this test, so they reach
                // the state and draw steps whatever the clip.
                this.tmpRect.x = clip.x >= x ? clip.x : x;
                this.tmpRect.y = clip.y >= y ? clip.y : y;
                int right = x + w;
                this.tmpRect.width = (clipRight <= right ? clipRight : right) - this.tmpRect.x;
                int bottom = y + h;
                this.tmpRect.height = (clipBottom <= bottom ? clipBottom : bottom) - this.tmpRect.y;
                if(this.tmpRect.width <= 0 || this.tmpRect.height <= 0) {
                  continue;
                }
              }
            }

            // Colour bytes sit at +2, +3 and +4 of the colour record, and are masked to 0..255
            // when set.
            if(colorOp != -1) {
              red = stream.data[this.offsets[colorOp] + 2];
              green = stream.data[this.offsets[colorOp] + 3];
              blue = stream.data[this.offsets[colorOp] + 4];
              colorOp = -1;
            }

            // In the style byte, value 2 keeps style bit 2 only when unscaled, and value 3 always
            // sets bit 1 and adds bit 2 only when unscaled, so scaled output uses style 0 or 1.
            if(styleOp != -1) {
              byte value;
              if((value = stream.data[this.offsets[styleOp] + 1]) == 0) {
                fontStyle = 0;
              } else if(value == 1) {
                fontStyle = 1;
              } else if(value == 2) {
                if(scale != 10000) {
                  fontStyle = 0;
                } else {
                  fontStyle = 2;
                }
              } else if(value == 3) {
                int italic;
                if(scale != 10000) {
                  italic = 0;
                } else {
                  italic = 2;
                }

                fontStyle = italic | 1;
              }

              styleOp = -1;
            }

            // Size byte 0 maps to 16, 1 to 10 and 2 to 20; any other value keeps the previous
            // size.
            if(sizeOp != -1) {
              byte value;
              if((value = stream.data[this.offsets[sizeOp] + 1]) == 0) {
                fontSize = 16;
              } else if(value == 1) {
                fontSize = 10;
              } else if(value == 2) {
                fontSize = 20;
              }

              sizeOp = -1;
            }

            // The colour is set again before every drawing record, because the control and image
            // branches below change it.
            if(graphics != null) {
              graphics.setColor(red & 0xff, green & 0xff, blue & 0xff);
            }

            // With a clip list active, this loop runs once per clip rectangle and sets the
            // Graphics clip to that rectangle's intersection with the record. Otherwise it runs
            // once with the current clip. A continue goes to the loop condition after clipIndex
            // has moved on.
            do {
              if(clipRects != null && clipActive == 1) {
                clip = (Rect)clipRects.elementAt(clipIndex);
                this.tmpRect.x = clip.x >= x ? clip.x : x;
                this.tmpRect.y = clip.y >= y ? clip.y : y;
                int clipEdgeX = clip.x + clip.width;
                int opEdgeX = x + w;
                this.tmpRect.width = (clipEdgeX <= opEdgeX ? clipEdgeX : opEdgeX) - this.tmpRect.x;
                int clipEdgeY = clip.y + clip.height;
                int opEdgeY = y + h;
                this.tmpRect.height = (clipEdgeY <= opEdgeY ? clipEdgeY : opEdgeY) - this.tmpRect.y;
                if(this.tmpRect.width <= 0 || this.tmpRect.height <= 0) {
                  ++clipIndex;
                  continue;
                }

                // Rectangle outlines and text get one extra pixel of clip, since MIDP drawRect
                // covers w+1 by h+1 pixels.
                if(type != 13 && type != 2) {
                  graphics.setClip(this.tmpRect.x, this.tmpRect.y, this.tmpRect.width, this.tmpRect.height);
                } else {
                  graphics.setClip(this.tmpRect.x, this.tmpRect.y, this.tmpRect.width + 1, this.tmpRect.height + 1);
                }
              }

              // Text records pass the short at +9 and the data start at +11 to readChars; the
              // shared buffer doubles until the result is shorter than the buffer.
              if(type == 13) {
                short textId = stream.readShortAt(this.offsets[op] + 9);
                if(textBuffer == null) {
                  textBuffer = new char[256];
                }

                int length;
                while((length = stream.readChars(this.offsets[op] + 11, textId, textBuffer)) >= textBuffer.length) {
                  textBuffer = new char[textBuffer.length * 2];
                }

                this.drawText(graphics, scale, op, textBuffer, length, x, y, w, h, fontSize, fontStyle, false);
              } else if(type == 1) {
                graphics.fillRect(this.tmpRect.x, this.tmpRect.y, this.tmpRect.width, this.tmpRect.height);
              } else if(type == 2) {
                graphics.drawRect(x, y, w, h);
              } else if(type == 3) {
                graphics.drawLine(x, y, w, h);
              } else if(type == 14) {
                short controlId = stream.readShortAt(this.offsets[op] + 9);
                int controlType;
                // The control's type code chooses the drawing: 153 draws lines of text, 154 uses
                // the radio images or arcs, 155 uses the checkbox images or lines, and 157 draws a
                // value label.
                if((controlType = controls.getTypeCode(controlId)) == 153) {
                  if(graphics != null) {
                    graphics.setColor(0);
                  }

                  Vector lines;
                  // Marked nodes supply their own lines and get a font from the current size and
                  // style the first time; others draw their getText as a single line.
                  if(controls.isMarkedNode(controlId)) {
                    lines = controls.getLines(controlId);
                    if(!controls.hasLineFont(controlId)) {
                      controls.setLineFont(controlId, BrowserScreen.getFontByStyle(fontSize, fontStyle));
                    }
                  } else {
                    (lines = new Vector(1)).addElement(controls.getText(controlId).toCharArray());
                  }

                  int lineCount;
                  if(lines != null && (lineCount = lines.size()) > 0) {
                    int lineX = x;
                    int lineY = y;
                    if(clipRects == null) {
                      graphics.setClip(this.tmpRect.x, this.tmpRect.y, this.tmpRect.width, this.tmpRect.height);
                    }

                    // Lines are spaced 10 pixels apart at every scale, and the padding below is
                    // scaled separately.
                    for(int line = 0; line < lineCount; ++line) {
                      if(line > 0) {
                        lineY += 10;
                      }

                      String text = new String((char[])lines.elementAt(line));
                      // masked input shows one asterisk per character
                      if(controls.readByteAttr(controlId, 10) == 1) {
                        int length = text.length();
                        StringBuffer buffer = new StringBuffer();
                        for(int k = 0; k < length; ++k) {
                          buffer.append('*');
                        }

                        text = buffer.toString();
                      }

                      // A padding of 3 is scaled like the coordinates; at scale 5000 it becomes
                      // (30000+10000)/20000 = 2.
                      int padding = 3;
                      if(scale != 10000) {
                        padding = ((3 * scale << 1) + 10000) / 20000;
                      }

                      // Lines whose padded top falls below the visible part of the control are not
                      // drawn, and the loop stops at the first such line.
                      if(lineY + padding > this.tmpRect.y + this.tmpRect.height) {
                        break;
                      }

                      boolean rightAligned = controls.isRightAligned(controlId);
                      this.drawText(graphics, scale, op, text.toCharArray(), text.length(), lineX + padding, lineY + padding,
                          w - padding, h - padding, fontSize, fontStyle, rightAligned);
                    }

                    if(clipRects == null) {
                      graphics.setClip(clip.x, clip.y, clip.width, clip.height);
                    }
                  }
                } else if(controlType == 154) {
                  // With plainControls set, the control is drawn with arcs or lines and colours.
                  // Otherwise one of four preloaded images is chosen by the disabled and checked
                  // flags.
                  if(this.model.options.plainControls) {
                    if(!controls.isDisabled(controlId)) {
                      graphics.setColor(0);
                    } else {
                      graphics.setColor(6710886);
                    }

                    // The circle's height uses w as well, so the radio button is drawn as a circle
                    // w pixels across.
                    graphics.drawArc(x, y, w, w, 0, 360);
                    if(controls.isChecked(controlId)) {
                      graphics.fillArc(x + 1, y + 1, w - 2, w - 2, 0, 360);
                    } else {
                      graphics.drawArc(x, y, w - 1, w - 1, 0, 360);
                    }
                  } else if(!controls.isDisabled(controlId)) {
                    if(controls.isChecked(controlId)) {
                      graphics.drawImage(radioCheckedImage, x, y, 20);
                    } else {
                      graphics.drawImage(radioImage, x, y, 20);
                    }
                  } else if(controls.isChecked(controlId)) {
                    graphics.drawImage(radioDisabledCheckedImage, x, y, 20);
                  } else {
                    graphics.drawImage(radioDisabledImage, x, y, 20);
                  }
                } else if(controlType == 155) {
                  if(this.model.options.plainControls) {
                    graphics.setColor(15263976);
                    graphics.fillRect(x + 1, y + 1, w - 2, w - 2);
                    if(!controls.isDisabled(controlId)) {
                      graphics.setColor(8158332);
                    }

                    graphics.drawLine(x, y, x + w - 1, y);
                    graphics.drawLine(x, y, x, y + w - 1);
                    graphics.drawLine(x + w - 1, y, x + w - 1, y + w - 1);
                    graphics.drawLine(x, y + w - 1, x + w - 1, y + w - 1);
                    if(controls.isChecked(controlId)) {
                      graphics.setColor(0);
                    } else {
                      graphics.setColor(16777215);
                    }

                    graphics.fillRect(x + 3, y + 3, w - 6, w - 6);
                  } else if(!controls.isDisabled(controlId)) {
                    if(controls.isChecked(controlId)) {
                      graphics.drawImage(checkboxCheckedImage, x, y, 20);
                    } else {
                      graphics.drawImage(checkboxImage, x, y, 20);
                    }
                  } else if(controls.isChecked(controlId)) {
                    graphics.drawImage(checkboxDisabledCheckedImage, x, y, 20);
                  } else {
                    graphics.drawImage(checkboxDisabledImage, x, y, 20);
                  }
                } else if(controlType == 157 && (activeLayer != 2 || showValues)) {
                  String value;
                  if((value = controls.getValue(controlId)) != null) {
                    value = value.trim();
                  }

                  if(value != null && value.length() > 0) {
                    x += 3;
                    graphics.setColor(0);
                    // Values as wide as the box or wider are truncated to width w with labelFont.
                    if(BrowserScreen.labelFont.measureString(value) >= w) {
                      value = TextUtils.truncate(w, value, BrowserScreen.labelFont);
                    }

                    boolean rightAligned;
                    // Right alignment moves the text so it ends 6 pixels before the right edge,
                    // after the 3-pixel indent already added to x.
                    if(rightAligned = controls.isRightAligned(controlId)) {
                      x += w - 6 - BrowserScreen.labelFont.measureChars(value.toCharArray(), 0, value.length());
                    }

                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y+3) is the text's
                    // top-left corner.
                    BrowserScreen.labelFont.drawString(graphics, value, x, y + 3, 20);
                  }
                }
              } else if(type == 16) {
                graphics.drawArc(x, y, w, h, 0, 360);
              } else if(type == 17) {
                graphics.fillArc(x, y, w, h, 0, 360);
              } else if(type == 10) {
                x = stream.data[this.offsets[op] + 1];
              } else if(type == 9) {
                // Stroke byte 0 selects Graphics.SOLID and any other value selects
                // Graphics.DOTTED; the setting stays in force until the finally block restores the
                // caller's.
                if((x = stream.data[this.offsets[op] + 1]) == 0) {
                  graphics.setStrokeStyle(0);
                } else {
                  graphics.setStrokeStyle(1);
                }
              } else if(type == 6 || type == 7 || type == 8 || type == 18 || type == 19) {
                short imageId;
                if(type == 7) {
                  imageId = stream.readShortAt(this.offsets[op] + 10);
                } else if(type == 8) {
                  imageId = stream.readShortAt(this.offsets[op] + 14);
                } else {
                  imageId = stream.readShortAt(this.offsets[op] + 9);
                }

                // The record's rectangle is given to the navigator only when it has an active
                // index above -1; the navigator is fetched lazily if it wasn't found earlier.
                if(trackRegions != 0) {
                  if(navigator == null) {
                    navigator = this.model.getNavigator();
                  }

                  if(navigator != null && navigator.activeIndex > -1) {
                    navigator.addRegion(x, y, w, h);
                  }
                }

                int fillColor = -1;
                Image[] images;
                // Types 6, 7 and 8 look up frames by id and, when none exist, fall back to the
                // cache's colour for that id. Types 18 and 19 look up by the inline name, reading
                // the short at +9 as the name's length.
                if(type != 18 && type != 19) {
                  if(scale != 10000) {
                    images = imageCache.getFramesFor(imageId, scale);
                  } else {
                    images = imageCache.getFrames(imageId);
                  }

                  if(images == null) {
                    if(scale != 10000) {
                      fillColor = imageCache.getScaledColor(imageId);
                    } else {
                      fillColor = imageCache.getColor(imageId);
                    }
                  }
                } else {
                  String name = stream.readString(this.offsets[op] + 11, imageId);
                  if(scale != 10000) {
                    images = imageCache.getImages(name, scale);
                  } else {
                    images = imageCache.getFrames(name);
                  }
                }

                // With neither frames nor a fallback colour, break leaves the clip loop for this
                // record; the clip state reset below still runs.
                if((images == null || images.length == 0) && fillColor == -1) {
                  break;
                }

                if(fillColor > -1) {
                  graphics.setColor(fillColor);
                  graphics.fillRect(x, y, w, h);
                } else if(type != 7 && type != 8 && type != 19) {
                  // Types 6 and 18 stack their frames downward from y, each frame starting at the
                  // bottom of the one before; null frames are skipped without a gap.
                  int length = images.length;
                  int imageY = y;
                  for(int k = 0; k < length; ++k) {
                    if(images[k] != null) {
                      graphics.drawImage(images[k], x, imageY, 20);
                      imageY += images[k].getHeight();
                    }
                  }
                } else {
                  // Type 8 shifts the tile origin by the shorts at +9 and +11 and reads its
                  // alignment byte at +13. Type 7 reads alignment at +9, and type 19 uses 3.
                  if(type == 8) {
                    x += stream.readShortAt(this.offsets[op] + 9);
                    y += stream.readShortAt(this.offsets[op] + 11);
                  }

                  byte alignment = 3;
                  if(type == 7) {
                    alignment = stream.data[this.offsets[op] + 9];
                  } else if(type == 8) {
                    alignment = stream.data[this.offsets[op] + 13];
                  }

                  ImageUtils.drawTiled(graphics, this.tmpRect, images, x, y, w, h, alignment);
                  // Tiling may change the clip, so the clip is reset afterwards to clip, which
                  // holds the current clip rectangle when a clip list is active.
                  graphics.setClip(clip.x, clip.y, clip.width, clip.height);
                }
              }

              // clipIndex advances after each drawing pass, even when a break skips this, and both
              // are reset below for the next record.
              if(clipActive == 1) {
                ++clipIndex;
              }
            } while(clipActive == 1 && clipRects != null && clipIndex < clipCount);

            if(clipRects != null && clipActive == 1) {
              clipIndex = 0;
              clipActive = 0;
            }

            continue;
          }

          // Reached only for type 5, whose index becomes the pending size record.
          sizeOp = op;
        }
      }
    } catch (Exception e) {
      throw e;
    } finally {
      // Runs even when drawing throws, so the caller's Graphics keeps its colour and stroke style.
      if(graphics != null) {
        graphics.setColor(color);
        graphics.setStrokeStyle(strokeStyle);
      }
    }
  }

  /**
   * Draws length chars with their top at y, moved right by width minus the text width when
   * rightAligned. Both paths return false.
   */
  public final boolean drawText(Graphics graphics, int scale, int opIndex, char[] chars, int length, int x, int y, int width, int height, int fontSize, int fontStyle, boolean rightAligned) {
    // Scaled drawing always uses the plain font, ignoring fontSize and fontStyle, and limits the
    // clip to the text box for the call. The finally block restores the caller's clip.
    if(scale != 10000) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();

      try {
        Rect.clipVisible(x, y, width, height, graphics);
        if(rightAligned) {
          x += width - TextFont.plainFont.measureChars(chars, 0, length);
        }

        TextFont.plainFont.drawCharsAtBaseline(graphics, chars, 0, length, x, y);
      } finally {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }

      return false;
    }

    // Unscaled text uses the font chosen by size and style, with no extra clipping.
    TextFont font = BrowserScreen.getFontByStyle(fontSize, fontStyle);
    if(rightAligned) {
      x += width - font.measureChars(chars, 0, length);
    }

    font.drawCharsAtBaseline(graphics, chars, 0, length, x, y);
    return false;
  }

  /**
   * Returns a copy of the bounds of the first record in list order that contains the point and
   * passes the type and subtype checks, or null when none matches.
   */
  public final Rect hitTest(int x, int y) {
    Rect result = null;
    int rightEdge = this.resources.getRightEdge();

    try {
      for(int i = 0; i < this.count; ++i) {
        short rectX = this.stream.readShortAt(this.offsets[i] + 1);
        short rectY = this.stream.readShortAt(this.offsets[i] + 3);
        short rectWidth = this.stream.readShortAt(this.offsets[i] + 5);
        short rectHeight = this.stream.readShortAt(this.offsets[i] + 7);
        byte type;
        byte subtype;
        // A record matches only if its tag is a geometric type, the point lies inside its bounds
        // and its subtype is 13, 6 or 7. Subtypes 6 and 7 also need a width no greater than the
        // screen's right edge.
        if(((type = this.stream.readType(this.offsets[i])) == 1 || type == 2 || type == 3 || type == 6 || type == 7 || type == 8
            || type == 13 || type == 14 || type == 16 || type == 17 || type == 18 || type == 19)
            && Rect.containsPoint(x, y, rectX, rectY, rectWidth, rectHeight) && ((subtype = this.stream.readSubtype(this.offsets[i])) == 13 || subtype == 6 || subtype == 7)
            && (subtype != 7 && subtype != 6 || rectWidth <= rightEdge)) {
          return new Rect(rectX, rectY, rectWidth, rectHeight);
        }
      }
    } catch (Exception e) {
      // a failed read ends the search
    }

    return result;
  }

  /**
   * Supplies getRightEdge, which limits hitTest matches.
   */
  public BrowserScreen resources = BrowserScreen.getInstance();
  /**
   * Allocated with 256 chars on the first text record and doubled as needed; it is static, so all
   * lists share it.
   */
  private static char[] textBuffer;
  /**
   * Scratch rectangle that paintScaled overwrites for every record, holding that record's
   * intersection with the clip.
   */
  private Rect tmpRect = new Rect();
  /**
   * Byte positions in stream of each added record; only the first count entries are valid.
   */
  private int[] offsets;
  private int count;
  private PaintPage model;
  private ByteStream stream = null;
  /**
   * Incremented only by addOperation, once per type-13 record.
   */
  private int groupCount = 0;
  /**
   * Union of visible bounds since the last flush; null until the first visible record or after
   * clearDirty.
   */
  private Rect dirtyRect;
  /**
   * Counts visible records toward the next 50-record flush.
   */
  private int pendingCount = 0;
  /**
   * All eight control images are loaded once for the class and shared by all lists.
   */
  private static final Image radioImage = BrowserScreen.loadImage("radioDV.png");
  private static final Image radioCheckedImage = BrowserScreen.loadImage("radioCheckedDV.png");
  private static final Image radioDisabledImage = BrowserScreen.loadImage("radioDisabledDV.png");
  private static final Image radioDisabledCheckedImage = BrowserScreen.loadImage("radioDisabledCheckedDV.png");
  private static final Image checkboxImage = BrowserScreen.loadImage("checkboxDV.png");
  private static final Image checkboxCheckedImage = BrowserScreen.loadImage("checkboxCheckedDV.png");
  private static final Image checkboxDisabledImage = BrowserScreen.loadImage("checkboxDisabledDV.png");
  private static final Image checkboxDisabledCheckedImage = BrowserScreen.loadImage("checkboxDisabledCheckedDV.png");
  /**
   * Bounding box of the clip list during a paint; its edges set clipRight and clipBottom.
   */
  private Rect unionRect = new Rect();
  /**
   * Starts at 36, grows in the constructor by the offset table and by 24 for each image record
   * added.
   */
  public int estimatedSize = 36;

  static {
    // The text buffer starts unallocated; paintScaled allocates it on the first text record.
    textBuffer = null;
  }
}
