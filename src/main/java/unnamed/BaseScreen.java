package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for screens and items drawn with a Graphics context.
 */
public abstract class BaseScreen {
    /** Parent application instance. */
    public final GameView app;
    /** Screen rectangle coordinates corresponding to other elements. */
    public int posX, posY, width, height;

    // Pause bookkeeping
    private long pausedTotal, pauseStart = 0;
    // Whether the screen must repaint.
    public boolean dirty;
    // A new token marks a state change that needs a repaint.
    public volatile Object stateToken;
    /**
     * Tokens are compared by identity. Any newly assigned object forces exactly one repaint.
     */
    private Object lastState;
    // Render time and screen-local time
    protected long now, localTime;
    // Graphics while rendering
    protected Graphics graphics;
    // Clipping restoring stack
    private int[][] clipStack;
    private int clipDepth;
    // Message that marks the screen ready
    public static final Object READY = new Object();
    // When false, every frame repaints
    public boolean ready;
    // Slide spec: flags, start time, done flag, region offset, region length
    volatile Object[] slideSpec;
    private Object[] lastSlideSpec;
    // End time of the slide
    protected long slideEnd;
    private int slideDir;
    private int slideFromX, slideFromY;
    private int slideDx, slideDy;
    // Previous offsets
    private int prevDx, prevDy;
    // Region moved by the slide
    private int regionX, regionY;
    private int regionW, regionH;
    // Clip saved during the slide
    private int storedClipX, storedClipY;
    private int storedClipWidth, storedClipHeight;

    /**
     * Creates default screen rectangle bounds and initial modes.
     */
    public BaseScreen(final GameView app) {
        this(app, 0, 0, 360, 640);
    }

    /**
     * Creates default screen rectangle bounds and initial modes.
     */
    public BaseScreen(final GameView app, final int posX, final int posY,
            final int width, final int height) {
        
        this.app = app;
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;

        // Force initial paint change by dirty flag.

        this.dirty = true;
        this.ready = true;
    }

    public final void pause() {
        // Pauses do not nest: a second pause restarts the pause from the current time.
        pauseStart = app.host.gameTime();
    }

    public final void resume() {
        pausedTotal += app.host.gameTime() - pauseStart;
        pauseStart = 0;
    }

    public final boolean isPaused() {
        // 0 marks "not paused".
        return pauseStart != 0;
    }

    // Converts a host time into this screen's time, which stops while paused.

    public final long toLocalTime(final long now) {
        // Host time minus all paused time, held at the pause start while paused. Example: now 1000
        // and 300 ms paused gives 700.
        final long start = pauseStart == 0 ? now : pauseStart;
        return start - pausedTotal;
    }

    // This method performs call to the pure abstract ‹paint› method.

    public final void render(final long now, final Graphics graphics) {
        this.now = now;
        this.localTime = (pauseStart == 0 ? now : pauseStart) - pausedTotal;
        this.graphics = graphics;

        // A screen that is not ready repaints every frame.
        if (!ready) {
            dirty = true;
        } else {
            final Object state;
            if ((state = stateToken) != lastState) {
                lastState = state;
                dirty = true;
            }
        }

        // Paint in the screen's own coordinate space.
        graphics.translate(this.posX, this.posY);
        // paint's result becomes the dirty flag for the next frame.
        dirty = paint(); // paint tells whether to repaint next time
        graphics.translate(-this.posX, -this.posY);

        // graphics is only valid during render. resetClip relies on it being null.
        this.graphics = null;
    }

    /**
     * Pushes the current clip and translation onto the stack.
     * 
     * @see #popClip()
     */

    protected final void pushClip() {
        // Each entry holds the clip rectangle and translation. The stack grows by 3 entries.
        if (clipStack == null)
            clipStack = new int[3][6];
        else if (clipDepth >= clipStack.length) {
            // grow the stack
            final int[][] alt = new int[clipStack.length + 3][];
            for (int i = 0; i < alt.length; i++)
                alt[i] = i < clipStack.length ? clipStack[i] : new int[6];
            clipStack = alt;
        }
        final int[] clipCollection = clipStack[clipDepth++];
        clipCollection[0] = graphics.getClipX();
        clipCollection[1] = graphics.getClipY();
        clipCollection[2] = graphics.getClipWidth();
        clipCollection[3] = graphics.getClipHeight();
        clipCollection[4] = graphics.getTranslateX();
        clipCollection[5] = graphics.getTranslateY();
    }

    /**
     * Pops and restores the clip and translation saved by pushClip().
     * 
     * @see #pushClip()
     */

    protected final void popClip() {
        clipDepth -= 1;
        final int[] clipCollection = clipStack[clipDepth];
        // Graphics only offers relative translation, so the difference to the saved value is
        // applied.
        graphics.translate(clipCollection[4] - graphics.getTranslateX(),
                clipCollection[5] - graphics.getTranslateY());
        graphics.setClip(clipCollection[0], clipCollection[1],
                clipCollection[2], clipCollection[3]);
    }

    // Restores the last saved clip and translation without popping it.

    protected final void restoreClip() {
        final int[] clipCollection = clipStack[clipDepth - 1];
        graphics.translate(clipCollection[4] - graphics.getTranslateX(),
                clipCollection[5] - graphics.getTranslateY());
        graphics.setClip(clipCollection[0], clipCollection[1],
                clipCollection[2], clipCollection[3]);
    }

    public void resetClip() {
        // The stack is kept while a render is in progress.
        if (this.graphics != null)
            return;
        clipStack = null;
    }

    /**
     * Starts or advances the slide transition described by
     * {@link #slideSpec}. While the slide runs, the saved content is shifted
     * and the graphics are clipped and translated for painting.
     * 
     * @see #endSlide()
     */

    protected final void applySlide() {
        // Check for a new slide specification.
        final Object[] spec;
        if ((spec = slideSpec) != lastSlideSpec) {
            lastSlideSpec = spec;

            // spec[1] is the start time as a Long. Slides last 1000 ms of local time.
            slideEnd = (Long) spec[1] + 1000;

            final int param = (Integer) spec[0];
            // Bit 0 selects the direction. Bit 1 clear slides horizontally from width, set slides
            // vertically from height.
            slideDir = (param & 1) == 0 ? -1 : 1;
            slideFromX = (param & 2) == 0 ? width : 0;
            slideFromY = (param & 2) == 2 ? height : 0;

            final int trimY = (Integer) spec[3];
            final int trimHeight = (Integer) spec[4];

            // Check for region constraints (in pairs).
            if (trimY > 0 || trimHeight > 0) {
                // spec[3] and spec[4] bound the region across the slide axis: rows for a
                // horizontal slide, columns for a vertical one.
                if ((param & 2) == 0) {
                    regionX = 0;
                    regionW = width;
                    regionY = trimY;
                    regionH = trimHeight;
                } else {
                    regionX = trimY;
                    regionW = trimHeight;
                    regionY = 0;
                    regionH = height;
                }
            } else {
                regionY = 0;
                regionX = 0;
                regionW = width;
                regionH = height;
            }

            // Reset previous offsets.
            prevDx = 0;
            prevDy = 0;
        }

        if (localTime < slideEnd) {
            dirty = true;

            // Progress runs 0 to 1000 and indexes the easing table. The table values are scaled by
            // 1024.
            final int progress = 1000
                    - Math.max(0, (int) (slideEnd - localTime));

            // Calculate current offsets from the easing table.
            slideDx = slideFromX == 0 ? 0
                    : (app.easeTable[(app.easeTable.length - 1) * progress
                            / 1000] * slideFromX) >> 10;
            slideDy = slideFromY == 0 ? 0
                    : (app.easeTable[(app.easeTable.length - 1) * progress
                            / 1000] * slideFromY) >> 10;

            // Shift saved region before clipping by delta.
            final int deltaX = prevDx - slideDx;
            // Deltas are taken against the previous frame's offsets, so copyArea moves the saved
            // content only by this frame's step.
            prevDx = slideDx;
            final int deltaY = prevDy - slideDy;
            prevDy = slideDy;

            // Shift the saved region by the delta.
            graphics.copyArea(regionX, regionY, regionW, regionH,
                    regionX + slideDir * deltaX, regionY + slideDir * deltaY,
                    Graphics.LEFT | Graphics.TOP);

            // Save current clip for later recovery.
            storedClipX = graphics.getClipX();
            storedClipY = graphics.getClipY();
            storedClipWidth = graphics.getClipWidth();
            storedClipHeight = graphics.getClipHeight();

            // Clip to the region and translate to the slide offset.
            graphics.clipRect(regionX, regionY, regionW, regionH);
            // Painting after this lands at the incoming offset. endSlide must follow to undo the
            // clip and translation.
            graphics.translate(slideDir * (slideFromX - slideDx), slideDir
                    * (slideFromY - slideDy));
        }
    }

    /**
     * Completes the slide when an animation is in progress.
     * <p>
     * Do not paint anything in the area indicated by {@link #applySlide()}
     * method, while slide is still pending, as there is saved and shifted
     * content in it.
     * 
     * @return false when an animation has been completed
     */

    protected final boolean endSlide() {
        // Restore the state saved by applySlide().
        if (localTime < slideEnd) {
            // Reverses the translation from applySlide.
            graphics.translate(slideDir * (slideDx - slideFromX), slideDir
                    * (slideDy - slideFromY));
            graphics.setClip(storedClipX, storedClipY, storedClipWidth,
                    storedClipHeight);
            return true;
        }
        // Mark the slide as done once.
        if (lastSlideSpec != null && !(Boolean) lastSlideSpec[2]) {
            // Marks the spec done only once. Input is unblocked only if no newer slide has been
            // requested since.
            lastSlideSpec[2] = new Boolean(true);
            if (slideSpec == lastSlideSpec)
                app.inputBlocked = false;
        }
        return false;
    }

    /**
     * Paints the screen in its own coordinates.
     * 
     * @return true if screen retains dirty flag
     */

    public abstract boolean paint();

    /**
     * Event handler for keys.
     * 
     * @param flags denotes event type
     * @param key   pressed key code
     * @return true by default
     */
    public boolean onKey(int flags, int key) {
        return true;
    }

    /**
     * Event handler for pointer events.
     * 
     * @param flags denotes event type
     * @param x     pointer coordinate
     * @param y     pointer coordinate
     * @return true by default
     */
    public boolean onPointer(int flags, int x, int y) {
        return true;
    }

    /**
     * Receives the outcome of a send; does nothing by default.
     */
    public void onFocus(boolean success) {
    }

    /**
     * Receives binary data; does nothing by default.
     * 
     * @param data to process
     */
    public void onData(byte[] data) {
    }

    /**
     * Event handler for commands; does nothing by default.
     * 
     * @param c the command
     */
    public void onCommand(Command c) {
    }

    /**
     * Event handler for messages. {@link #READY} marks the screen ready.
     * 
     * @param value the message
     * @return true if the message was handled
     */
    public boolean onMessage(Object value) {
        if (value == READY) {
            ready = true;
            return true;
        }
        return false;
    }

    /**
     * Passes a state value to the screen; does nothing by default.
     * 
     * @param value to integrate
     */
    public void setState(Object value) {
    }
}
