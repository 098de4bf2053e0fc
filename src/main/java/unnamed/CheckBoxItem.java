/*
 * A settings row with a checkbox and a wrapped label, drawn into a Graphics clipped to the row
 * width. One routine both paints and measures: painting fills the background and draws the box,
 * while measuring runs the same layout without drawing. Either pass caches the height together
 * with the font and width it was computed for.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CheckBoxItem extends SettingItem {

    private String text;
    private Font font;
    private int cachedWidth;
    private int cachedHeight;
    private boolean selected;
    public boolean checked;

    public CheckBoxItem() {
    }

    public CheckBoxItem(String text) {
        this.text = text;
    }

    private int paintItem(Graphics g, boolean paint) {
        if (paint) {
            if (selected) {
                g.setColor(Settings.highlightBackgroundColor());
            } else {
                g.setColor(Settings.optionBackgroundColor());
            }
            // measureHeight may first run a non-painting pass here to refresh the cache when the
            // font or width changed, so the fill covers the current height.
            g.fillRect(0, 0, g.getClipWidth(), measureHeight(g));
        }
        Font fnt = Settings.getFont();
        g.setFont(fnt);
        int h = fnt.getHeight();
        // For a 16 pixel font the box is 12 pixels square, drawn at y = (16 - 12) / 2 = 2 so it
        // sits centred on the first line, and the text starts at x = 14.
        int checkboxSize = h * 3 / 4;
        // Draw checkbox box, crossed when checked
        if (paint) {
            g.setColor(Settings.getBorderColor());
            g.drawRect(1, (h - checkboxSize) / 2, checkboxSize - 1, checkboxSize - 1);
            if (checked) {
                g.drawLine(1, (h - checkboxSize) / 2, checkboxSize, (h - checkboxSize) / 2 + checkboxSize - 1);
                g.drawLine(checkboxSize, (h - checkboxSize) / 2, 1, (h - checkboxSize) / 2 + checkboxSize - 1);
            }
        }
        int lineCount = ListItem.drawWrappedText(
                g,
                g.getClipWidth(),
                1,
                checkboxSize + 2,
                4,
                text,
                paint);
        // These cached values let measureHeight skip layout until the settings font or the clip
        // width changes.
        font = fnt;
        cachedWidth = g.getClipWidth();
        cachedHeight = lineCount * h;
        return cachedHeight;
    }

    public final int paint(Graphics g) {
        return paintItem(g, true);
    }

    public final int measureHeight(Graphics g) {
        if (!ListItem.sameFont(Settings.getFont(), font)
                || g.getClipWidth() != cachedWidth) {
            // Recalculate text
            return paintItem(g, false);
        }
        return cachedHeight;
    }

    public final void setFocused(boolean selected) {
        this.selected = selected;
    }

    public final void onLeft() {
    }

    public final void onRight() {
    }

    public final void toggle() {
        checked = !checked;
    }
}
