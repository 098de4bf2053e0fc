/*
 * Draws one channel row in a settings-style list: a background in the highlight or normal colour,
 * line-drawn glyphs at both edges, and the channel title wrapped between them, optionally prefixed
 * with its number. A single routine both paints and measures. measureHeight reuses the last height
 * while the font and clip width are unchanged, and paint asks it for the height before filling the
 * background.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChannelRowItem extends SettingItem {
	public int channelId;

	private String title;
	public int position;

	private Font font;
	private int cachedWidth;
	private int cachedHeight;

	private boolean selected;

	public ChannelRowItem() {
	}

	public ChannelRowItem(PageEntry channel, int position) {
		super();
		bindChannel(channel);
		this.position = position;
	}

	/**
	 * With numbering on, position 5 and title "News" give "5) News".
	 */
	private String getLabel() {
		if (Settings.isNumberingEnabled())
			return String.valueOf(position) + ") " + title;
		return title;
	}

	private void bindChannel(PageEntry channel) {
		channelId = channel.recordId;
		title = channel.text;
	}

	/**
	 * With paint false nothing is drawn and only the wrapped line count is taken, so the same code
	 * is the measuring pass. With paint true it first gets the height from measureHeight, which
	 * may call back here once with paint false.
	 */
	private int drawRow(Graphics g, boolean paint) {
		int h = 0;
		if (paint) {
			h = measureHeight(g);
		}
		Font font;
		g.setFont(font = Settings.getFont());
		int nH;
		// Glyph width w is three quarters of the font height. A 16 px font gives w 12 and d (3/8
		// of the height) 6, the vertical reach of each glyph from the row's middle line y.
		int w = (nH = font.getHeight()) * 3 / 4;
		if (paint) {
			if (selected)
				g.setColor(Settings.highlightBackgroundColor());
			else
				g.setColor(Settings.optionBackgroundColor());
			int y = h / 2;
			int d = nH * 3 / 8;
			g.fillRect(0, 0, g.getClipWidth(), h);
			g.setColor(Settings.arrowColor());

			// The left glyph lies within x 1 to w around y. The group below mirrors it against the
			// right clip edge and flips it vertically.
			g.drawLine(1, y, w / 2 + 1, y - d);
			g.drawLine(w / 2 + 1, y - d, w, y);
			g.drawLine(1, y, w / 2, y);
			g.drawLine(w / 2 + 2, y, w, y);
			g.drawLine(w / 2, y, w / 2, y + d);
			g.drawLine(w / 2 + 2, y, w / 2 + 2, y + d - 2);
			g.drawLine(w / 2, y + d, w - 1, y + d);
			g.drawLine(w / 2 + 2, y + d - 2, w - 1, y + d - 2);
			g.drawLine(w - 1, y + d - 2, w - 1, y + d);

			g.drawLine(g.getClipWidth() - 2, y, g.getClipWidth() - w / 2 - 2, y
					+ d);
			g.drawLine(g.getClipWidth() - w / 2 - 2, y + d, g.getClipWidth()
					- w - 1, y);
			g.drawLine(g.getClipWidth() - 2, y, g.getClipWidth() - w / 2 - 1, y);
			g.drawLine(g.getClipWidth() - w / 2 - 3, y, g.getClipWidth() - w
					- 1, y);
			g.drawLine(g.getClipWidth() - w / 2 - 3, y, g.getClipWidth() - w
					/ 2 - 3, y - d + 2);
			g.drawLine(g.getClipWidth() - w / 2 - 1, y, g.getClipWidth() - w
					/ 2 - 1, y - d);
			g.drawLine(g.getClipWidth() - w / 2 - 3, y - d + 2, g
					.getClipWidth()
					- w, y - d + 2);
			g.drawLine(g.getClipWidth() - w / 2 - 1, y - d, g.getClipWidth()
					- w, y - d);
			g.drawLine(g.getClipWidth() - w, y - d, g.getClipWidth() - w, y - d
					+ 2);
		}
		// The text width leaves room for both glyphs plus 4 pixels. The returned line count times
		// the font height becomes the row height.
		int lines = ListItem.drawWrappedText(g, g.getClipWidth() - w * 2 - 4, 1, 0, 1,
				getLabel(), paint);
		// Records the font and clip width that produced cachedHeight; measureHeight compares
		// against them to decide whether the cache still holds.
		this.font = font;
		cachedWidth = g.getClipWidth();
		cachedHeight = lines * nH;
		return cachedHeight;
	}

	public final int paint(Graphics g) {
		return drawRow(g, true);
	}

	public final int measureHeight(Graphics g) {
		if (ListItem.sameFont(Settings.getFont(), font)
				&& g.getClipWidth() == cachedWidth)
			return cachedHeight;
		return drawRow(g, false);
	}

	public final void setFocused(boolean set) {
		// Only records the flag; the colour changes on the next paint.
		selected = set;
	}

	public final void onLeft() {
	}

	public final void onRight() {
	}

	public final void toggle() {
	}
}
