/*
 * Draws a programme row as a start time shown as HH:MM, followed by the title wrapped beside it.
 * The time is shifted by the user's time zone, the entry's own offset and the day-end offset.
 * Titles whose announceId is registered in Announcement use a separate font and colour, and the
 * marked and selected states pick other colours for the time. The height is cached for one font
 * and clip width, and both paint and measure refresh that cache.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TimedEntryItem extends ListItem {
	public int minutes;
	public String title;
	public int announceId;
	public boolean marked;
	public int timeZoneOffset;
	public boolean selected;
	private Font font;
	private int cachedWidth;
	private int cachedHeight;

	public TimedEntryItem(int minutes, String title, int announceId, int timeZoneOffset) {
		this.minutes = minutes;
		this.title = title;
		this.announceId = announceId;
		this.timeZoneOffset = timeZoneOffset;
	}

	public TimedEntryItem() {
	}

	/**
	 * Minutes since midnight after all offsets; the result may be negative or 1440 or more.
	 */
	public final int getAbsoluteMinutes() {
		return minutes + Settings.getTimeZoneOffset() + timeZoneOffset + Settings
			.getDayEndOffset();
	}

	private int getHours() {
		// Whole days are added until the value is non-negative; -30 becomes 1410, shown as 23.
		int absMinutes = getAbsoluteMinutes();
		while (absMinutes < 0) absMinutes += 1440;

		// % 24 folds times past midnight back, so 1500 minutes shows as 01.
		return absMinutes / 60 % 24;
	}

	private int getMinutes() {
		int absMinutes = getAbsoluteMinutes();
		while (absMinutes < 0) absMinutes += 1440;

		return absMinutes % 60;
	}

	public final void setFocused(boolean selected) {
		this.selected = selected;
	}

	private int paintItem(Graphics graphics, boolean draw) {
		if (draw) {
			graphics.setColor(Settings
				.rowBackgroundColor());

			graphics.fillRect(0, 0, graphics.getClipWidth(), measureHeight(graphics));
		}
		Font font = Settings.getFont();
		graphics.setFont(font);
		int fontHeight = font.getHeight();
		int timeWidth = 0;
		// A negative minutes value hides the time, and the title then starts at x 0.
		if (minutes >= 0) {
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
				if (selected) {
					graphics.setColor(Settings
						.selectedRowBackgroundColor());

					// The highlight covers the time digits without the trailing space, plus one
					// pixel.
					graphics.fillRect(0, 0, timeWidth - graphics.getFont()
						.charWidth(' ') + 1, fontHeight);

					if (marked)
						graphics.setColor(Settings.markedSelectedTextColor());
					else
						graphics.setColor(Settings.selectedRowTextColor());
				} else if (marked) {
					graphics.setColor(Settings.markedRowTextColor());
				} else
					graphics.setColor(Settings.rowTextColor());

				graphics.drawString(buffer.toString(), 1, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		// 0 means no announcement, so no lookup is done.
		if (announceId != 0 && Announcement
			.containsId(announceId)) {
			graphics.setFont(Settings.getAnnouncedFont());
			if (draw)
				graphics.setColor(Settings.announcedColor());

		} else {
			graphics.setFont(font);
			if (draw)
				graphics.setColor(Settings.defaultTextColor());

		}
		int textHeight = drawWrappedText(graphics, graphics.getClipWidth(), 1, timeWidth, 4, title, draw);
		this.font = font;
		cachedWidth = graphics.getClipWidth();
		cachedHeight = textHeight * fontHeight;
		return cachedHeight;
	}

	public final int paint(Graphics graphics) {
		return paintItem(graphics, true);
	}

	public final int measureHeight(Graphics graphics) {
		if (sameFont(Settings.getFont(), font) && graphics
			.getClipWidth() == cachedWidth)
			return cachedHeight;

		else
			return paintItem(graphics, false);
	}
}
