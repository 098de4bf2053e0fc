/*
 * Draws a text row with an optional HH:MM prefix taken from minutes since midnight, filled with
 * normalColor or the selected background. Only positive minutes show a time, so 0 means no prefix.
 * The height is cached per font and clip width.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TimedTextItem extends ListItem {
	public String text;
	private int minutes;
	/**
	 * Background for the unselected state, read from Settings when the item is created.
	 */
	public int normalColor = Settings.getBackgroundColor();
	private boolean selected;
	private Font font;
	private int clipWidth;
	private int cachedHeight;

	public TimedTextItem(String text) {
		this.text = text;
	}

	public TimedTextItem(String text, int minutes) {
		this.text = text;
		this.minutes = minutes;
	}

	public TimedTextItem() {
	}

	private int getHours() {
		// No offsets apply here; % 24 folds values past a day, so 1500 shows as 01:00.
		return minutes / 60 % 24;
	}

	private int getMinutes() {
		return minutes % 60;
	}

	public final void setFocused(boolean selected) {
		this.selected = selected;
	}

	private int paintItem(Graphics graphics, boolean draw) {
		if (draw) {
			if (selected)
				graphics.setColor(Settings.selectedBackgroundColor());
			else
				graphics.setColor(normalColor);

			graphics.fillRect(0, 0, graphics.getClipWidth(), measureHeight(graphics));
		}
		Font font = Settings.getFont();
		graphics.setFont(font);
		int fontHeight = font.getHeight();
		int timeWidth = 0;
		// minutes is a constructor value here, and the local below shadows it only inside this
		// block.
		if (minutes > 0) {
			int hours = getHours();
			int minutes = getMinutes();
			StringBuffer buffer = new StringBuffer();
			if (hours < 10)
				buffer.append("0");

			buffer.append(hours);
			buffer.append(":");
			if (minutes < 10)
				buffer.append("0");

			buffer.append(minutes);
			buffer.append(" ");
			timeWidth = graphics.getFont().stringWidth(buffer.toString());
			if (draw) {
				if (selected)
					graphics.setColor(Settings.selectedTimeColor());
				else
					graphics.setColor(Settings.timeColor());

				graphics.drawString(buffer.toString(), 1, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (draw) {
			if (selected)
				graphics.setColor(Settings.selectedItemTextColor());
			else
				graphics.setColor(Settings.itemTextColor());
		}
		int textHeight;
		// With a time, the text is indented by timeWidth and its fifth argument is 4; without a
		// time it starts at x 0 with 1.
		if (minutes > 0)
			textHeight = drawWrappedText(graphics, graphics.getClipWidth(), 1, timeWidth, 4, text, draw);
		else
			textHeight = drawWrappedText(graphics, graphics.getClipWidth(), 1, 0, 1, text, draw);
		this.font = font;
		clipWidth = graphics.getClipWidth();
		cachedHeight = textHeight * fontHeight;
		return cachedHeight;
	}

	public final int paint(Graphics graphics) {
		return paintItem(graphics, true);
	}

	public final int measureHeight(Graphics graphics) {
		if (sameFont(Settings.getFont(), font) && graphics
			.getClipWidth() == clipWidth)
			return cachedHeight;

		else
			return paintItem(graphics, false);
	}
}
