package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's font. There is no glyph art, so it draws with the device's system font in one
 * colour. Anchor 0 puts x at the left edge, 2 at the centre; y is always the top.
 */
public final class TextFont {
    private final Font face;
    private final int color;
    public final int height;

    TextFont(final Font face, final int color) {
        this.face = face;
        this.color = color;
        this.height = face.getHeight();
    }

    /** A font from a glyph sheet; without glyph art it is the system font. */
    TextFont(final Image glyphs, final String characters, final int size) {
        this(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFFFF);
    }

    /** The same face in black, for light backgrounds. */
    public TextFont inBlack() {
        return new TextFont(face, 0x000000);
    }

    public int stringWidth(final String text) {
        return face.stringWidth(text);
    }

    public int charWidth(final char c) {
        return face.charWidth(c);
    }

    public void drawString(final Graphics g, final String text, final int x, final int y, final int anchor) {
        g.setFont(face);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | (anchor == 2 ? Graphics.HCENTER : Graphics.LEFT));
    }

    /** True with the given percent chance; always for 100. */
    public static boolean chance(final int percent) {
        return ResourceLoader.nextInt(100) < percent;
    }
}
