/*
 * Builds and draws a dialog box. create stacks child screens above an optional option selector,
 * sizes the box to fit its content and centers it on a 360 by 640 area. renderFrame paints the
 * tiled border over a captured copy of the view behind the box. The key and pointer handlers only
 * record what was asked for, as a new stateToken, a pending option index or a scroll end time, and
 * paint turns these into short animations on later frames. Scroll state is shared between input
 * and paint under scrollLock. The skin images and margin are static: the first create call loads
 * them and later instances reuse them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Dialog popup of the game, drawn inside a tiled frame.
 * <p>
 * The upper part shows the {@code children} screens, which can be scrolled
 * when they are taller than the view. Below them an optional selector shows
 * one of the options at a time, with arrows to switch between them.
 */
public final class Action extends BaseScreen {
    /** Options with a single confirmation. */
    public static final String[] okOnly = { "OK" };
    /** Options with the ability to postpone. */
    public static final String[] okLater = { "OK", "Innym razem" };
    /** Options for a yes/no question. */
    public static final String[] yesNo = { "Tak", "Nie" };

    // Dialog parameters
    public final int messageId;
    /**
     * Screens stacked from top to bottom in the view; null entries count as zero height in the
     * layout.
     */
    private final BaseScreen[] children;
    /**
     * Null when the dialog has no selector.
     */
    private final String[] options;
    /**
     * contentHeight is the total height of the children. scrollOffset stays between viewHeight -
     * contentHeight and 0, so it is zero or negative.
     */
    private final int viewHeight, contentHeight, innerWidth, listWidth;
    /**
     * Set when the children are taller than the view.
     */
    private final boolean hasScrollbar;
    // Dynamic drawing state
    private final int[] optionWidths;
    /**
     * Index of the label shown in the bar; after construction only paint changes it, when a switch
     * animation ends.
     */
    private int selected;
    /**
     * Target of a running option switch, or -1 when there is none; the input handlers write it and
     * paint reads it.
     */
    private volatile int pendingIndex;
    // Selecting animation
    private long switchTime;
    // blinking arrows
    private boolean blinkPhase;
    /**
     * Time of the next flip of the arrow blink, or 0 before the arrows are first painted.
     */
    private long blinkTime;
    // Vertical scrolling
    private Object scrollLock;
    private int scrollOffset;
    /**
     * End time of the running key scroll, or 0 when none is running; a key starts a new scroll
     * only while this is 0.
     */
    private long scrollEndTime;
    /**
     * Direction of that scroll; true moves scrollOffset up toward 0.
     */
    private boolean scrollUp;
    // Skin
    private static Image[] frameTiles;
    private static Image barTiles;
    private static int tileWidth, tileHeight;
    private static Image arrowSheet;
    private static int arrowWidth, arrowHeight;
    public static int[] pulseTable;
    /**
     * Scroll bar colors, rebuilt on every create call.
     */
    private static int[][] shadowColors;

    /** Font of the option labels. */
    private final TextFont font;
    /** Last pointer y while dragging, or Integer.MIN_VALUE. */
    private int lastDragY;
    // Dynamic layout values
    private static int margin, doubleMargin;
    private final int fontHeight;
    /**
     * Height of the selector strip, tileHeight + 12, or 0 without options; onPointer hit-tests
     * against it.
     */
    private final int optionAreaHeight;
    // Vertical offset of the arrows
    private int arrowY;
    /**
     * Offset that centers the label vertically within one bar tile.
     */
    private final int textY;

    /**
     * Takes a layout that create has already computed. The selector fields are set only when there
     * is at least one option; otherwise they stay null or zero, and paint and onPointer skip the
     * selector because options is null.
     */
    private Action(final GameView app, final int messageId, final int x,
            final int y, final int width, final int height,
            final int viewHeight, final boolean hasScrollbar,
            final String[] options, int selected, final TextFont font,
            final BaseScreen[] children, final int childrenHeight) {
        super(app, x, y, width, height);

        this.lastDragY = Integer.MIN_VALUE;
        this.scrollLock = new Object();
        this.switchTime = 0;
        this.scrollEndTime = 0;
        this.pendingIndex = -1;

        this.messageId = messageId;
        this.viewHeight = viewHeight;
        // Both widths span the inside of the frame, between the left and right margins.
        this.listWidth = width - (margin << 1);
        this.innerWidth = listWidth;
        this.hasScrollbar = hasScrollbar;
        this.children = children;
        this.contentHeight = childrenHeight;

        if (options != null && options.length > 0) {
            this.options = options;
            this.optionWidths = new int[options.length];

            this.selected = selected;
            this.font = font;
            this.fontHeight = this.font.height;
            this.textY = (tileHeight - fontHeight) >> 1;
            this.optionAreaHeight = tileHeight + 12;
            // Centers the arrows vertically in the option area, which is 12 pixels taller than a
            // bar tile.
            this.arrowY = (optionAreaHeight - arrowHeight) >> 1;

            // Initialize font size related fields.
            final int length = optionWidths.length;
            // Each label width is measured once here; paint and onPointer use these widths to size
            // and hit-test the bar.
            for (int i = 0; i < length; i++)
                optionWidths[i] = this.font.stringWidth(options[i]);

            if (this.options.length > 1)
                this.blinkTime = 0;
        } else {
            this.options = null;
            this.optionWidths = null;
            this.font = null;
            this.fontHeight = 0;
            this.optionAreaHeight = 0;
            this.textY = 0;
        }
    }

    /**
     * Maps the -1 sentinel to the default width of 324; every other value, including 0 or a
     * negative one, passes through unchanged.
     */
    private static int resolveWidth(int width) {
        if (width == -1) // default dialog width
            width = 324;
        return width;
    }

    /**
     * Creates thematic dialog of fixed viewport size.
     * 
     * @param width   of the dialog or -1 for the default width
     * @param height  of the dialog or -1 for the default height
     * @param choices is optional list of string options (one of them might be
     *                initially selected)
     */
    public static Action create(final GameView app, final int messageId,
            int width, int height, BaseScreen[] children, final String[] choices,
            final int selection) {
        // Initialize window frame image (splitting).
        if (frameTiles == null) {
            // The frame image is split into tiles, which renderFrame places as a three by three
            // grid. The width of the first tile becomes margin, the frame thickness used in every
            // layout step.
            final Image image = ResourceLoader.loadImage("dc");
            frameTiles = ResourceLoader.splitFrames(image);
            doubleMargin = (margin = frameTiles[0].getWidth()) << 1;
        }
        // Initialize selector outer frame skin from an image.
        if (barTiles == null) {
            final Image bar = ResourceLoader.loadImage("db");
            final int barWidth = bar.getWidth();
            // The bar image holds three equal tiles side by side: left cap, repeatable middle and
            // right cap. Integer division drops any leftover width.
            tileWidth = barWidth / 3;
            tileHeight = bar.getHeight();

            barTiles = bar;
        }
        // Initialize arrows skin from image.
        if (arrowSheet == null) {
            arrowSheet = ResourceLoader.loadImage("da");
            arrowWidth = arrowSheet.getWidth();
            arrowHeight = arrowSheet.getHeight();
        }

        shadowColors = ResourceLoader.scrollBarColors(4, 0x33FFFFFF,
                0x77FFFFFF, 0xCCFFFFFF);

        // Without an app, return a bare instance.
        if (app == null)
            return new Action(null, messageId, 0, 0, 0, 0, 0, false, null, 0,
                    null, null, 0);

        // Reached only with an app; a null app above just loads the skins and gets a bare instance
        // with no children and no options.
        width = resolveWidth(width);
        // -1 picks the default height of 576, the starting point before the dialog shrinks to fit.
        height = height == -1 ? 576 : height;

        int childrenHeight = 0;
        if (children != null)
            for (int i = 0; i < children.length; i++)
                childrenHeight += children[i] == null ? 0 : children[i].height;

        TextFont font = app.host.font;
        final boolean hasScrollbar;

        // Example: height 576, margin 10, a selector and tileHeight 30 give 576 - 20 - 6 - 42 =
        // 508. Without choices the selector term is just 6.
        int viewHeight = height - (margin << 1) - 6
                - (choices != null ? tileHeight + 12 : 6);
        final int retract = viewHeight - childrenHeight;

        // When the children need less room than the view, the whole dialog shrinks by the
        // difference. With 300 pixels of children and a 508 view, retract is 208, so height
        // becomes 368 and viewHeight 300. When the children need more room, the size stays and the
        // content scrolls.
        if (retract > 0) {
            height -= retract;
            viewHeight -= retract;
        }

        // A retract of exactly zero is a perfect fit, so no scroll bar is shown.
        hasScrollbar = (retract < 0);

        // Centers the dialog: with width 324 and height 368 it lands at x 18, y 136. A null
        // children array becomes an empty one, so paint can loop without checks.
        return new Action(app, messageId, (360 - width) >> 1,
                (640 - height) >> 1, width, height, viewHeight, hasScrollbar,
                choices, selection, font,
                children == null ? new BaseScreen[0] : children, childrenHeight);
    }

    // Wraps the optional text into a single TextBlock child.
    private static Action buildText(GameView app, int kind, String text,
            String[] result, int selected) {
        TextFont font = app.host.textFont;
        // The text is wrapped 12 pixels narrower than the inner area; paint draws children shifted
        // 6 pixels to the right.
        int width = resolveWidth(-1) - (margin << 1);
        BaseScreen block = text == null ? null :
                new TextBlock(app, 0, 0, width - 12, text, font);

        // Null text gives a dialog with no child screens, leaving only the selector, if there is
        // one.
        return Action.create(app, kind, -1, -1, block == null ? null : new BaseScreen[] { block },
                result, selected);
    }
    
    /**
     * Build action with text label. Optional String[] gives the selectable
     * options.
     */
    public static Action createText(GameView app, int kind, String text,
            String[] result, int selected) {
        return buildText(app, kind, text, result, selected);
    }
    
    /**
     * Build action with text label. Optional String[] gives the selectable
     * options.
     */
    public static Action createText(GameView app, int kind, String text,
            String[] result) {
        // Starts with the first option selected.
        return buildText(app, kind, text, result, 0);
    }
    
    public static Action createText(GameView app, String text) {
        // Plain message with message id 0 and no selector.
        return buildText(app, 0, text, null, 0);
    }

    public final int getSelected() {
        // While an option switch is animating, the target index is reported, so a confirm that
        // arrives mid-animation sees the option that was moved to.
        if (pendingIndex != -1)
            return pendingIndex;
        return selected;
    }

    /**
     * Handles key codes -1 to -5. Every case ignores events with flags 1, and fire also needs
     * flags 0. Each accepted change sets a new stateToken, so render marks the screen dirty.
     * Always returns false.
     */
    public final boolean onKey(final int flags, final int code) {
        switch (code) {
        case -2: // scroll down
            if (flags != 1)
                synchronized (scrollLock) {
                    // Starts a scroll only when the content is not already at its lowest offset
                    // and no scroll animation is running; paint then moves it 80 pixels over the
                    // next 200 time units.
                    if (scrollOffset > viewHeight - contentHeight
                            && scrollEndTime == 0) {
                        stateToken = new Object();
                        scrollUp = false;
                        // Uses screen-local time, which stops while the screen is paused, matching
                        // the localTime that paint compares against.
                        scrollEndTime = toLocalTime(app.host.gameTime()) + 200;
                    }
                }
            break;
        case -1: // scroll up
            if (flags != 1)
                synchronized (scrollLock) {
                    if (scrollOffset < 0 && scrollEndTime == 0) {
                        stateToken = new Object();
                        scrollUp = true;
                        scrollEndTime = toLocalTime(app.host.gameTime()) + 200;
                    }
                }
            break;
        case -3: // previous value
            if (flags != 1 && options != null) {
                stateToken = new Object();
                // Steps back from the committed selection and wraps around: with 3 options and
                // selected 0, (3 + 0 - 1) % 3 gives 2. Adding the length keeps the dividend
                // non-negative.
                pendingIndex = (options.length + selected - 1) % options.length;
            }
            break;
        case -4: // next value
            if (flags != 1 && options != null) {
                stateToken = new Object();
                // Wraps forward: with 3 options and selected 2 this gives 0.
                pendingIndex = (selected + 1) % options.length;
            }
            break;
        case -5: // fire
            if (flags == 0 && options != null)
                app.host.postEvent(18, null);
            break;
        }
        return false;
    }

    private volatile boolean pressing;

    // flags: 0 press, 1 drag, 2 release
    public final boolean onPointer(final int flags, final int x, final int y) {
        // Makes pointer coordinates relative to the inside of the frame.
        final int posX = x - margin;
        final int posY = y - margin;

        // All pointer input is ignored while an option switch is animating.
        if (pendingIndex != -1)
            return false;

        if (lastDragY != Integer.MIN_VALUE) { // dragging the content
            if (flags == 1) {
                // Keeps the old offset so that a repaint is requested only when the drag actually
                // moved the content.
                final int firstView = scrollOffset;
                synchronized (scrollLock) {
                    // Clamps the offset to [viewHeight - contentHeight, 0]. The pointer y is stored
                    // after each move, so every drag event applies only its own delta.
                    scrollOffset = Math.min(0,
                            Math.max(viewHeight - contentHeight,
                                    scrollOffset + posY - lastDragY));
                    // Dragging past either end leaves the offset unchanged, so no repaint is
                    // requested.
                    if (firstView != scrollOffset)
                        stateToken = new Object();
                }
                lastDragY = posY;
            } else if (flags == 2) {
                // Release ends the drag and forces a repaint, so the scroll bar returns to its
                // idle style.
                stateToken = new Object();
                lastDragY = Integer.MIN_VALUE;
            }
        } else if (posX >= 0 && posX < width && posY >= 0 && posY < viewHeight) {
            // start dragging when the content is taller than the view
            if (flags == 0 && viewHeight < contentHeight)
                lastDragY = posY;
        } else if (options != null) { // check for selection options
            // coordY is measured from the top of the option area, which starts right under the
            // view.
            final int coordY = posY - viewHeight;

            if (posX >= 0 && posX < listWidth && coordY >= 0
                    && coordY < optionAreaHeight) {
                // Width of the side zones. Example: listWidth 300 and a label 48 wide give (300 -
                // 100) >> 1 = 100, so x below 100 means previous and x above 200 means next.
                final int localX = listWidth - (optionWidths[selected] + 24 + 28) >> 1;

                // The side zones act only on release, through onKey with flags 0, so they animate
                // just like key presses.
                if (posX < localX) {
                    previous: {
                        if (flags == 2)
                            onKey(0, -3);
                    }
                } else if (posX > listWidth - localX) {
                    next: {
                        if (flags == 2)
                            onKey(0, -4);
                    }
                } else if (flags == 0) {
                    // A press in the middle arms the bar; only a later release in the middle while
                    // it is armed confirms.
                    stateToken = new Object();
                    pressing = true;
                } else if (pressing && flags == 2) {
                    stateToken = new Object();
                    pressing = false;
                    app.host.postEvent(18, null);
                }
            }
        }
        // Any release disarms the bar, so a press in the middle followed by a release elsewhere
        // does nothing.
        if (flags == 2)
            pressing = false;

        return false;
    }

    /**
     * Repaints only what changed. A dirty frame redraws the background, children, scroll bar, bar
     * and label, while other frames refresh only the blinking arrows. Returns true while a scroll,
     * an option switch or a child still needs more frames.
     */
    public final boolean paint() {
        boolean pending = false;
        pushClip();

        // Draws the saved background from layerImage over the whole dialog to erase the previous
        // frame.
        if (dirty) {
            graphics.setClip(0, 0, width, height);
            graphics.drawImage(app.layerImage, 0, 0, Graphics.LEFT
                    | Graphics.TOP);
        }

        // Moves the origin to the top left of the content view, 6 pixels below the top frame edge;
        // the clip keeps children and scroll bar inside the view.
        graphics.translate(margin, margin + 6);
        graphics.setClip(0, 0, innerWidth, viewHeight);

        int accumulator;
        synchronized (scrollLock) {
            // Advance the scroll animation, if any.
            if (scrollEndTime != 0) {
                pending = true;
                // Once the end time has passed, the full 80-pixel step is committed, clamped to
                // the scroll range, and the animation is cleared.
                if (localTime > scrollEndTime) {
                    accumulator = scrollOffset + (scrollUp ? 1 : -1) * 80;

                    if (accumulator < viewHeight - contentHeight)
                        accumulator = viewHeight - contentHeight;
                    if (accumulator > 0)
                        accumulator = 0;

                    scrollEndTime = 0;
                    scrollOffset = accumulator;
                } else {
                    int translation = scrollUp ? 1 : -1;

                    // Linear progress: with 50 units left, 80 * 150 / 200 = 60 pixels of the step
                    // are shown. scrollOffset itself changes only when the animation ends.
                    int transition = 80 * (int) (200 - scrollEndTime + localTime)
                            / 200;
                    accumulator = scrollOffset + translation * transition;

                    // Hitting either end moves the end time to now, so a later frame with a larger
                    // localTime commits the clamped value.
                    if (accumulator < viewHeight - contentHeight) {
                        accumulator = viewHeight - contentHeight;
                        scrollEndTime = localTime;
                    } else if (accumulator > 0) {
                        accumulator = 0;
                        scrollEndTime = localTime;
                    }
                }
            } else
                accumulator = scrollOffset;
        }

        if (dirty) {
            scroll_view: {
                // scrollY keeps the offset for the visibility test and the scroll bar, while
                // accumulator becomes the running top of each child.
                final int scrollY = accumulator;
                // Children are stacked one below another.
                paint_children: {
                    graphics.translate(6, 0);

                    // Children are stacked by cumulative height starting at the scroll offset.
                    // Only those present and passing the visibility test are rendered.
                    for (int i = 0, c = children.length; i < c; i++) {
                        final BaseScreen screen = children[i];
                        // A child is drawn when its range, shifted by the scroll offset, overlaps
                        // the view from 0 to viewHeight.
                        if (screen != null && scrollY + screen.posY + screen.height > 0
                                && scrollY + screen.posY < viewHeight) {
                            graphics.translate(0, accumulator);
                            // Each drawn child is forced dirty because the background under it was
                            // just redrawn; the dirty flag it returns keeps the dialog animating.
                            screen.dirty = true;
                            screen.render(now, graphics);
                            pending |= screen.dirty;
                            graphics.translate(0, -accumulator);
                        }
                        accumulator += screen.height;
                    }

                    graphics.translate(-6, 0);
                }

                vertical_scrollbar: {
                    if (!hasScrollbar)
                        break vertical_scrollbar;

                    // Shadowed scroller on the right side of messages.
                    // Draws the thumb from -scrollY over the content length contentHeight. Style 2
                    // is used while dragging, 1 otherwise.
                    ResourceLoader.drawScrollBar(graphics, contentHeight,
                            viewHeight, -scrollY, innerWidth - 6 - 2, 0, 32, 4,
                            shadowColors, lastDragY == Integer.MIN_VALUE ? 1 : 2);
                }
            }
        }
        // The selector sits directly below the view.
        graphics.translate(0, viewHeight);
        selector: {
            if (options == null)
                break selector;

            graphics.setClip(0, 0, listWidth, optionAreaHeight);

            // Local label width that drives the bar size; it shadows the field of the same name.
            final int innerWidth;

            // width of the bar, animated while switching options
            if (dirty) {
                final int nextIndex = pendingIndex;
                if (nextIndex != -1) {
                    pending = true;

                    // The first dirty frame after a switch request starts a 200-unit animation at
                    // the old width.
                    if (switchTime == 0) {
                        switchTime = localTime + 200;
                        innerWidth = optionWidths[selected];
                    } else {
                        if (localTime <= switchTime) {
                            final int remain = (int) (switchTime - localTime);
                            // Blends the two widths linearly: going from 40 to 80 with 50 units
                            // left gives (40 * 50 + 80 * 150) / 200 = 70.
                            innerWidth = (optionWidths[selected] * remain + optionWidths[nextIndex]
                                    * (200 - remain))
                                    / 200;
                        } else { // switching finished
                            // When the animation ends, the pending index becomes the selection and
                            // pendingIndex returns to -1, so pointer input is accepted again.
                            pendingIndex = -1;
                            selected = nextIndex;
                            switchTime = 0;
                            innerWidth = optionWidths[selected];
                        }
                    }
                } else
                    innerWidth = optionWidths[selected];
            } else
                innerWidth = optionWidths[selected];

            // Centers the bar, which adds 24 pixels of padding around the label, 12 on each side,
            // matching the text clip below.
            final int barX = (listWidth - (innerWidth + 24)) >> 1;

            // Draw selection arrows, if there is more than one option.
            if (options.length > 1) {
                // The blinking works by countdown and alternating phase
                if (blinkTime == 0) {
                    // Keeps blinkTime no more than 500 units after localTime. Once it is reached,
                    // the phase flips once for every 500 units that have passed; if it lies
                    // further ahead, it is stepped back with the same flips.
                    blinkTime = localTime + 500;
                } else if (blinkTime <= localTime) {
                    do {
                        blinkPhase = !blinkPhase;
                        blinkTime += 500;
                    } while (blinkTime <= localTime);
                } else
                    while (blinkTime > localTime + 500) {
                        blinkPhase = !blinkPhase;
                        blinkTime -= 500;
                    }

                // phase falls from the last table index toward 0 as the countdown runs; reversing
                // the index on alternate phases makes the pulse run forward and then back.
                final int phase = (pulseTable.length - 1)
                        * (int) (blinkTime - localTime) / 500;
                final int pulse = pulseTable[blinkPhase ? pulseTable.length
                        - 1 - phase
                        : phase];

                // Table entries are fixed point, with 1024 giving the full 15-pixel shift.
                final int pulseOffset = 15 * pulse >> 10;

                if (!dirty) {
                    // restore the background behind the arrows
                    int pixel = barX - (arrowWidth << 1) - 15;
                    // Without a full repaint, the arrows' old positions are erased by copying the
                    // saved background back. The left patch, 15 + arrowWidth wide, starts where
                    // the left arrow sits at its largest offset and is kept from reaching past the
                    // frame's left edge. layerImage is in dialog coordinates, which is why margin,
                    // 6 and viewHeight are added.
                    final int posX = Math.max(-margin, pixel);

                    graphics.drawRegion(app.layerImage, margin + posX,
                            margin + 6 + viewHeight + arrowY, 15 + arrowWidth,
                            arrowHeight, 0, posX, arrowY,
                            Graphics.LEFT | Graphics.TOP);

                    // The right patch starts where the right arrow sits at zero offset and is held
                    // inside the dialog width.
                    final int posW = barX + innerWidth + 24 + arrowWidth;
                    final int posE = Math.min(width - (15 + arrowWidth)
                            - margin, posW);

                    graphics.drawRegion(app.layerImage, margin + posE,
                            margin + 6 + viewHeight + arrowY, 15 + arrowWidth,
                            arrowHeight, 0, posE, arrowY,
                            Graphics.LEFT | Graphics.TOP);
                }

                // The left arrow moves left with the pulse, and the mirrored right arrow moves
                // right by the same amount.
                graphics.drawRegion(arrowSheet, 0, 0, arrowWidth, arrowHeight,
                        Sprite.TRANS_NONE, barX - (arrowWidth << 1)
                                - pulseOffset, arrowY, Graphics.LEFT
                                | Graphics.TOP);

                graphics.drawRegion(arrowSheet, 0, 0, arrowWidth, arrowHeight,
                        Sprite.TRANS_MIRROR, barX + innerWidth + 24
                                + arrowWidth + pulseOffset, arrowY,
                        Graphics.LEFT | Graphics.TOP);
            }

            // The bar and label are drawn only on dirty frames.
            if (!dirty)
                break selector;

            // Paint main body of the selection bar.

            graphics.drawRegion(barTiles, 0, 0, tileWidth, tileHeight, Sprite.TRANS_NONE,
                    barX, 6, Graphics.LEFT | Graphics.TOP);
            // The caps come from the first and third tiles.
            graphics.drawRegion(barTiles, tileWidth << 1, 0, tileWidth, tileHeight, Sprite.TRANS_NONE,
                    barX + innerWidth + 24 - tileWidth, 6, Graphics.LEFT | Graphics.TOP);

            // Repeats the middle tile between the caps; the clip cuts the last copy so it does not
            // cover the right cap.
            graphics.setClip(barX + tileWidth, 6, innerWidth + 24
                    - (tileWidth << 1), optionAreaHeight);
            for (int offset = 0; offset < innerWidth + 24 - (tileWidth << 1); offset += tileWidth)
                graphics.drawRegion(barTiles, tileWidth, 0, tileWidth, tileHeight, Sprite.TRANS_NONE,
                        barX + tileWidth + offset, 6, Graphics.LEFT | Graphics.TOP);

            // Clips the label to the current bar width, so during a switch the new label is cut to
            // the bar as it grows or shrinks; the text itself stays centered on its full width.
            graphics.setClip(barX + 12, 6 + this.textY, innerWidth,
                    this.fontHeight);

            font.drawString(graphics,
                    options[selected],
                    (this.listWidth - this.optionWidths[selected]) >> 1,
                    6 + this.textY, 0);
        }

        graphics.translate(-margin, -(margin + viewHeight));
        // Restores the clip and translation saved on entry.
        popClip();

        return pending;
    }

    /**
     * Builds the dialog's background: captures the view under the dialog's rectangle, then draws
     * the nine frame tiles onto it. Corners sit at fixed spots, while edges and center repeat
     * every doubleMargin pixels inside clips that span the gaps between the corners. Relies on the
     * tiles and margin loaded by create.
     */
    public static Image renderFrame(Action action, Image layer) {
        // low and dirtiness start as the dialog position for the capture and are then reused as
        // tile x and y in the loops below.
        int low = action.posX;
        int dirtiness = action.posY;
        final int innerWidth = action.width;
        final int innerHeight = action.height;

        Image canvas = action.app.captureView(low, dirtiness, innerWidth,
                innerHeight, layer);

        Graphics g = canvas.getGraphics();

        // posX and posE are the left and top of the right and bottom frame strips; dx and dy are
        // the spans between the corners.
        final int posX = innerWidth - margin;
        final int posE = innerHeight - margin;
        final int dx = innerWidth - doubleMargin;
        final int dy = innerHeight - doubleMargin;

        // corners
        g.drawImage(frameTiles[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(frameTiles[2], posX, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(frameTiles[6], 0, action.height - margin, Graphics.LEFT
                | Graphics.TOP);
        g.drawImage(frameTiles[8], posX, action.height - margin, Graphics.LEFT
                | Graphics.TOP);
        // edges
        for (g.setClip(margin, 0, dx, margin), low = margin; low < posX; low += doubleMargin)
            g.drawImage(frameTiles[1], low, 0, Graphics.LEFT | Graphics.TOP);
        for (g.setClip(margin, posE, dx, margin), low = margin; low < posX; low += doubleMargin)
            g.drawImage(frameTiles[7], low, posE, Graphics.LEFT | Graphics.TOP);
        for (g.setClip(0, margin, margin, dy), dirtiness = margin; dirtiness < posE; dirtiness += doubleMargin)
            g.drawImage(frameTiles[3], 0, dirtiness, Graphics.LEFT | Graphics.TOP);
        for (g.setClip(posX, margin, margin, dy), dirtiness = margin; dirtiness < posE; dirtiness += doubleMargin)
            g.drawImage(frameTiles[5], posX, dirtiness, Graphics.LEFT
                    | Graphics.TOP);
        // center
        for (g.setClip(margin, margin, dx, dy), low = margin; low < posX; low += doubleMargin)
            for (dirtiness = margin; dirtiness < posE; dirtiness += doubleMargin)
                g.drawImage(frameTiles[4], low, dirtiness, Graphics.LEFT
                        | Graphics.TOP);

        return canvas;
    }
}
