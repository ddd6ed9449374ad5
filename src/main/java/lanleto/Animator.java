package lanleto;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The layout renderer for layouts2.bin: draws a layout by id at a given time, and tells
 * ActionTrack how long its animation segments run and at which time each list entry is shown
 * highlighted.
 *
 * File layout (big-endian): short layoutCount; per layout (its id is its position): byte
 * segmentCount, then per segment byte name, short start, short end (milliseconds; name 0 is the
 * intro and starts at 0); byte elementCount, then per element 11 shorts: kind, show, child,
 * state, x, y, w, h, value, font, anchor.
 */
public final class Animator {
    /** A node time of CHILD_TIME + i draws list entry i highlighted. */
    private static final int CHILD_TIME = 30000;
    /** Shorts per element. */
    private static final int ELEMENT = 11;

    // Element kinds; value is the palette index, resource id, text id, label id or part id.
    private static final int FILL = 1;
    private static final int IMAGE = 2;
    private static final int TEXT = 3;
    private static final int LABEL = 4;
    private static final int REGION = 5;
    private static final int ICON = 6;

    // show: bits 0-1 tie the element to list entry child (1 = only while it is highlighted,
    // 2 = only while it is not); bit 2 makes the element blink; bit 3 wraps a text to width w.
    private static final int SHOW_SELECTED = 1;
    private static final int SHOW_UNSELECTED = 2;
    private static final int SHOW_BLINK = 4;
    private static final int SHOW_WRAP = 8;

    private short[][] segments;
    private short[][] elements;
    private final Image[] images;
    private final WrappedText text;
    private GameScreen screen;
    private int clock;
    private boolean blinkOn;

    /**
     * Reads the whole layout table; a stream that cannot be read leaves no layouts, so every draw
     * does nothing and every layout counts as static.
     */
    public Animator(DataInputStream in, WrappedText text) {
        this.text = text;
        // There is one slot per resource id, so any id in ResourceTable.sizes can be cached. All
        // slots start unloaded.
        images = new Image[ResourceTable.sizes.length];
        // Blinking elements show until the first animate call.
        blinkOn = true;
        segments = new short[0][];
        elements = new short[0][];
        try {
            int count = in.readShort();
            short[][] segs = new short[count][];
            short[][] elems = new short[count][];
            for (int id = 0; id < count; id++) {
                // Each segment takes three shorts in order: name, start, end. getDuration and
                // getStartFrame step through them by 3.
                short[] s = new short[in.readUnsignedByte() * 3];
                for (int k = 0; k < s.length; k += 3) {
                    s[k] = (short) in.readUnsignedByte();
                    s[k + 1] = in.readShort();
                    s[k + 2] = in.readShort();
                }
                short[] e = new short[in.readUnsignedByte() * ELEMENT];
                for (int k = 0; k < e.length; k++) {
                    e[k] = in.readShort();
                }
                segs[id] = s;
                elems[id] = e;
            }
            // Both tables are assigned only after the whole file is read. A stream that ends early
            // leaves both empty, so they always hold the same number of layouts.
            segments = segs;
            elements = elems;
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * The screen answers labels, item states and custom parts; null while screens are switched.
     */
    public void setScreen(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * Draws layout id in the rectangle at the given time. Sizes of 0 or less reach to the far edge
     * of the rectangle less their magnitude.
     */
    public void draw(Graphics g, int layout, int x, int y, int width, int height, int time) {
        // An unknown layout id draws nothing, and so does any id when the table failed to load.
        if (layout < 0 || layout >= elements.length) {
            return;
        }
        short[] e = elements[layout];
        // Below CHILD_TIME no entry is highlighted (-1), so SHOW_SELECTED elements hide and
        // SHOW_UNSELECTED ones show. For example, time 30002 highlights entry 2.
        int selected = time >= CHILD_TIME ? time - CHILD_TIME : -1;
        GameScreen screen = this.screen;
        for (int i = 0; i < e.length; i += ELEMENT) {
            int show = e[i + 1];
            int child = e[i + 2];
            int state = e[i + 3];
            // && binds tighter than ||, so any one of the three tests hides the element.
            if ((show & SHOW_SELECTED) != 0 && child != selected
                    || (show & SHOW_UNSELECTED) != 0 && child == selected
                    || (show & SHOW_BLINK) != 0 && !blinkOn) {
                continue;
            }
            // An element tied to an item state is hidden while the screen reports -1, and while
            // no screen is set.
            if (state >= 0 && (screen == null || screen.getItemState(state) == -1)) {
                continue;
            }
            int ex = x + e[i + 4];
            int ey = y + e[i + 5];
            int w = e[i + 6];
            int h = e[i + 7];
            // Example: rectangle x 10, width 100, element offset 20 and w -5. Then ex is 30 and w
            // becomes -5 + 10 + 100 - 30 = 75, ending 5 short of the right edge at 110.
            if (w <= 0) {
                w += x + width - ex;
            }
            if (h <= 0) {
                h += y + height - ey;
            }
            int value = e[i + 8];
            switch (e[i]) {
                case FILL:
                    SceneData.setPaletteColor(g, value);
                    g.fillRect(ex, ey, w, h);
                    break;
                case IMAGE:
                    // An image id that is out of range or not yet loaded is skipped. e[i + 10] is
                    // the anchor passed to drawImage.
                    if (value >= 0 && value < images.length && images[value] != null) {
                        g.drawImage(images[value], ex, ey, e[i + 10]);
                    }
                    break;
                case TEXT:
                    drawText(text.getText(value), show, ex, ey, w, e[i + 9], e[i + 10]);
                    break;
                case LABEL:
                    if (screen != null) {
                        drawText(screen.getLabelText(value), show, ex, ey, w, e[i + 9], e[i + 10]);
                    }
                    break;
                case REGION:
                    // The screen gets the part id and the left, top, right and bottom edges. Its
                    // clip is undone afterwards.
                    if (screen != null) {
                        int cx = g.getClipX();
                        int cy = g.getClipY();
                        int cw = g.getClipWidth();
                        int ch = g.getClipHeight();
                        screen.drawFrame(g, value, ex, ey, ex + w, ey + h);
                        g.setClip(cx, cy, cw, ch);
                    }
                    break;
                case ICON:
                    if (screen != null) {
                        screen.drawSprite(g, value, ex, ey);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws one line, or with SHOW_WRAP all lines of the text wrapped to width, through the text
     * engine (which draws on the Graphics last given to CharCodec.setGraphics).
     */
    private void drawText(PackedString s, int show, int x, int y, int width, int font, int anchor) {
        if (s == null) {
            return;
        }
        if ((show & SHOW_WRAP) == 0) {
            text.drawText(s, font, x, y, anchor);
            return;
        }
        // The text is measured at the given width first, and the line count returned limits how
        // many lines drawChars draws.
        int lines = text.measureWrapped(s, font, width);
        CharCodec.drawChars(text.text, text.lineBreaks, 1, lines, x, y, anchor);
    }

    /**
     * Loads a whole image by resource id for IMAGE elements; an image already held is kept.
     */
    public void load(int imageId) {
        // Only an empty slot is filled, so a repeated load reads nothing. unload clears the slot,
        // so the next load reads the image again.
        if (imageId >= 0 && imageId < images.length && images[imageId] == null) {
            images[imageId] = ResourceLoader.loadImage(imageId);
        }
    }

    public void unload(int imageId) {
        if (imageId >= 0 && imageId < images.length) {
            images[imageId] = null;
        }
    }

    /**
     * Advances the shared clock that blinking elements follow.
     */
    public void update(int delta) {
        clock += delta;
    }

    /**
     * Takes this frame's blink phase from the clock: shown for 500 ms of every 800.
     */
    public void animate(int delta) {
        // The phase depends only on clock. For example, clock 1299 is on (1299 % 800 = 499) and
        // 1300 is off; without update the phase stays as it is.
        blinkOn = clock % 800 < 500;
    }

    /**
     * End time of the segment of layout that contains time, or -1 if none does; with time 0 this
     * is the end of the intro, and -1 means the layout is static.
     */
    public int getDuration(int layout, int time) {
        if (layout >= 0 && layout < segments.length) {
            short[] s = segments[layout];
            for (int k = 0; k < s.length; k += 3) {
                // Segments are half-open, so a time equal to one segment's end belongs to the
                // next. For example, with 0-500 and 500-900, time 500 returns 900.
                if (s[k + 1] <= time && time < s[k + 2]) {
                    return s[k + 2];
                }
            }
        }
        return -1;
    }

    /**
     * Start time of the segment named frame (8 to 11 are the car slides), or -1 if the layout
     * has none.
     */
    public int getStartFrame(int layout, int frame) {
        if (layout >= 0 && layout < segments.length) {
            short[] s = segments[layout];
            for (int k = 0; k < s.length; k += 3) {
                // If a name occurs more than once, the first segment with it is used.
                if (s[k] == frame) {
                    return s[k + 1];
                }
            }
        }
        return -1;
    }

    /**
     * The time at which the layout shows list entry child highlighted.
     */
    public int getChildFrame(int layout, int child) {
        // This is the same for every layout: entry 3, for example, is shown highlighted at 30003.
        return CHILD_TIME + child;
    }

    public void reset() {
        // Putting the clock back to 0 starts the next blink cycle in its visible part.
        clock = 0;
    }

    public void restart() {
        blinkOn = true;
    }

    // The other build's names (UnitController, BoardScreen) for the members above.
    public void tick(int delta) {
        update(delta);
    }

    public void step(int delta) {
        animate(delta);
    }

    public void refresh() {
        restart();
    }

    public void stop() {
        reset();
    }

    public int getNextFrame(int layout, int frame) {
        return getStartFrame(layout, frame);
    }

    public int getStepped(int layout, int child) {
        return getChildFrame(layout, child);
    }

    public void drawFrame(Graphics g, int layout, int x, int y, int width, int height, int time) {
        draw(g, layout, x, y, width, height, time);
    }

    /**
     * BoardScreen tells it each tick whether the car or event on show is available; no running
     * counterpart: no layout element follows that, so nothing changes.
     */
    public void setShown(boolean shown) {
    }
}
