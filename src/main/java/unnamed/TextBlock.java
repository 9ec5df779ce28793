package unnamed;

import java.util.Vector;

/**
 * Block of text wrapped to a fixed width and drawn line by line.
 * <p>
 * Painting stops at the first line below the clip area, and lines above it
 * are skipped.
 */
public final class TextBlock extends BaseScreen {
    // Current theme values
    private TextFont font;
    private TextFont pendingFont;
    // Vertical translation offset to normalize font baseline.
    private final int baseline;
    // Height of one line
    private final int lineHeight;
    // Active data
    private final String[] lines;
    
    /**
     * A negative value means no background fill.
     */
    private int backColor = -1;

    @Override
    public final boolean paint() {
        // A font change forces a full repaint.
        if (font != pendingFont) {
            font = pendingFont;
            dirty = true;
        }
        if (dirty) {
            if (backColor >= 0) {
                graphics.setColor(backColor);
                graphics.fillRect(0, 0, width, height);
            }
            final int clipY = graphics.getClipY();
            final int clipHeight = graphics.getClipHeight();

            // Skips lines above the clip and empty lines. Drawing stops at the first line below
            // the clip.
            for (int i = 0, y = 0; i < lines.length; i++, y += lineHeight)
                if (y + lineHeight >= clipY && lines[i].length() != 0) {
                    if (y > clipY + clipHeight)
                        return false;
                    font.drawString(graphics, lines[i], 0, y + baseline, 0);
                }
        }
        // Wrapped text is static, so no repaint is requested.
        return false;
    }

    private TextBlock(final GameView app, int x, int y, int width, String[] lines,
            TextFont font) {
        // Height is the line count times the line height. Empty text gives height 0.
        super(app, x, y, width, (font.height * 130 / 100) * lines.length);

        pendingFont = this.font = font;

        // Lines are 130% of the font height, with the glyphs centred. Example: font 20 gives line
        // 26 and baseline 3.
        this.lineHeight = ((this.font.height * 130) / 100);
        this.baseline = (this.lineHeight - this.font.height) / 2;

        this.lines = lines;
    }

    /**
     * Creates text block with specified width and font.
     * 
     * @param x     of the block
     * @param y     of the block
     * @param width to wrap the text to
     * @param text  to wrap
     * @param font  to draw with
     */
    public TextBlock(final GameView app, int x, int y, int width, String text,
            TextFont font) {
        this(app, x, y, width, wrap(width, text, font), font);
    }

    // Splits text into lines that fit the width, breaking at the last space
    // where possible.

    private static String[] wrap(final int width, final String text,
            TextFont font) {
        final StringBuffer current = new StringBuffer("");
        final Vector queues = new Vector();

        // previous is the pixel width of the current line. last is the index in text of the last
        // space on it, or -1.
        int previous = 0, last = -1;

        for (int i = 0, step = 0; i < text.length(); i++, step = 0) {
            char local = text.charAt(i);
            if (local == ' ')
                last = i;
            else if (local == '\r')
                continue;
            // Breaks when the next character would reach the width, or on a newline.
            if (local == '\n' || previous + font.charWidth(local) >= width) {
                if (last != -1 && local != '\n') {
                    // The position of that space inside current. Everything from it on is dropped.
                    final int space = current.length() - (i - last);
                    current.delete(space, current.length());
                    // Rewinds to the space so the loop continues after it, and the space itself is
                    // not carried over.
                    local = text.charAt(i = last);
                }

                queues.addElement(current.toString());
                current.delete(0, current.length());

                last = -1;
                previous = 0;

                // Newlines and the breaking space are consumed. Any other character starts the
                // next line.
                if (local == '\n' || local == ' ')
                    step = 1;
            }
            if (step == 0) {
                previous += font.charWidth(local);
                current.append(local);
            }
        }

        // Append remaining carry buffer.
        if (current.length() > 0)
            queues.addElement(current.toString());

        final String[] m = new String[queues.size()];
        for (int i = 0; i < queues.size(); i++)
            m[i] = (String) queues.elementAt(i);

        return m;
    }
}
