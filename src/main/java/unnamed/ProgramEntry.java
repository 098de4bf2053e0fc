/*
 * One row of a program schedule. It draws the start time and, when known, the end time at the top
 * left, an optional description right-aligned and wrapped after them, and the title wrapped below.
 * Times are stored in source minutes and shifted to local time through Settings offsets and the
 * entry's own zone offset. render serves both paint and height measurement; measureHeight caches the
 * measured height per font and clip width so list layout avoids repeated wrapping.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgramEntry extends ListItem {
    /**
     * Day count added only by getAbsoluteStartMinutes; only the five-argument constructor sets it,
     * so it is otherwise 0.
     */
    private int dayOffset;
    /**
     * Minute values before offsets; a negative startTime or endTime means that time is not shown.
     */
    public int startTime;
    public int endTime;
    public String description;
    public int timeZoneOffset;
    public String title;
    public int announceId;
    /**
     * Normal font, clip width and height from the last render, used by measureHeight to skip
     * re-measuring.
     */
    private Font lastFont;
    private int lastWidth;
    private int lastHeight;

    public ProgramEntry() {
    }

    /**
     * A null endItem leaves the end unknown (-1). The label comes from the page for labelIndex,
     * and the zone offset from the page.
     */
    public ProgramEntry(TimedEntryItem startItem, TimedEntryItem endItem, PageEntry page, int labelIndex, int dayOffset) {
        this.dayOffset = dayOffset;
        this.startTime = startItem.minutes;
        if (endItem == null) {
            this.endTime = -1;
        } else {
            this.endTime = endItem.minutes;
        }
        this.description = page.formatLabel(labelIndex);
        this.timeZoneOffset = page.offset;
        this.title = startItem.title;
        this.announceId = startItem.announceId;
    }

    public ProgramEntry(TimedEntryItem startItem, TimedEntryItem endItem, PageEntry page, int labelIndex) {
        this.startTime = startItem.minutes;
        if (endItem == null) {
            this.endTime = -1;
        } else {
            this.endTime = endItem.minutes;
        }
        this.description = page.formatLabel(labelIndex);
        this.timeZoneOffset = page.offset;
        this.title = startItem.title;
        this.announceId = startItem.announceId;
    }

    public ProgramEntry(int startTime, int endTime, String description, int timeZoneOffset, String title, int announceId) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.description = description;
        this.timeZoneOffset = timeZoneOffset;
        this.title = title;
        this.announceId = announceId;
    }

    public final int getStartMinutes() {
        // Local start in minutes: stored start plus base, zone and extra offsets. The result can
        // be negative or exceed one day.
        return (this.startTime + Settings.getTimeZoneOffset() + this.timeZoneOffset) + Settings.getDayEndOffset();
    }

    public final int getAbsoluteStartMinutes() {
        // Adds whole days so entries from different days can be ordered on one scale.
        return getStartMinutes() + (this.dayOffset * 24 * 60);
    }

    public final int getStartHour() {
        int minutes;
        // Adds full days until the value is non-negative. A start of 30 with offsets totalling
        // -120 becomes -90, then 1350, which is hour 22 and minute 30.
        for (minutes = getStartMinutes(); minutes < 0; minutes += 1440) {
        }
        // The modulo wraps values past one day: 1500 minutes gives hour 1.
        return (minutes / 60) % 24;
    }

    public final int getStartMinute() {
        int minutes;
        for (minutes = getStartMinutes(); minutes < 0; minutes += 1440) {
        }
        return minutes % 60;
    }

    private int getEndMinutes() {
        return this.endTime + Settings.getTimeZoneOffset() + this.timeZoneOffset + Settings.getDayEndOffset();
    }

    private int getEndHour() {
        int minutes;
        for (minutes = getEndMinutes(); minutes < 0; minutes += 1440) {
        }
        return (minutes / 60) % 24;
    }

    private int getEndMinute() {
        int minutes;
        for (minutes = getEndMinutes(); minutes < 0; minutes += 1440) {
        }
        return minutes % 60;
    }

    /**
     * With draw false, this only measures: fonts are set for width calculations but nothing is
     * filled or drawn. The height is stored in the cache either way.
     */
    private int render(Graphics graphics, boolean draw) {
        if (draw) {
            graphics.setColor(Settings.rowBackgroundColor());
            // measureHeight may itself call render with draw false, which does not come back here, so
            // the nesting stops after one level.
            graphics.fillRect(0, 0, graphics.getClipWidth(), measureHeight(graphics));
            graphics.setColor(Settings.rowTextColor());
        }
        Font font = Settings.getFont();
        graphics.setFont(font);
        int height = font.getHeight();
        int timeWidth;
        if (this.startTime >= 0) {
            int hour = getStartHour();
            int minute = getStartMinute();
            StringBuffer buffer = new StringBuffer();
            if (hour < 10) {
                buffer.append("0");
            }
            buffer.append(hour);
            buffer.append(":");
            if (minute < 10) {
                buffer.append("0");
            }
            buffer.append(minute);
            timeWidth = graphics.getFont().stringWidth(buffer.toString());
            if (draw) {
                graphics.drawString(buffer.toString(), 1, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            timeWidth = 0;
        }
        // x becomes the indent for the description, just past the start time and the end time with
        // its trailing space.
        int x = 1 + timeWidth;
        if (this.endTime >= 0) {
            int endHour = getEndHour();
            int endMinute = getEndMinute();
            StringBuffer buffer;
            buffer = new StringBuffer();
            buffer.append("-");
            if (endHour < 10) {
                buffer.append("0");
            }
            buffer.append(endHour);
            buffer.append(":");
            if (endMinute < 10) {
                buffer.append("0");
            }
            buffer.append(endMinute);
            buffer.append(" ");
            int width = graphics.getFont().stringWidth(buffer.toString());
            if (draw) {
                graphics.drawString(buffer.toString(), x, 0, Graphics.TOP | Graphics.LEFT);
            }
            x += width;
        }
        int line = 1;
        if (this.description != null) {
            if (draw) {
                graphics.setColor(Settings.getDescriptionColor());
            }
            line = drawWrappedText(graphics, graphics.getClipWidth(), 1, x, 8, this.description, draw) + 1;
        }
        // A title is bold and in the announcement colour only when announceId is non-zero and listed in
        // Announcement; otherwise it uses the normal font and default color.
        if (this.announceId == 0 || !Announcement.containsId(this.announceId)) {
            graphics.setFont(font);
            if (draw) {
                graphics.setColor(Settings.defaultTextColor());
            }
        } else {
            graphics.setFont(Settings.getAnnouncedFont());
            if (draw) {
                graphics.setColor(Settings.announcedColor());
            }
        }
        int lineCount = line + (drawWrappedText(graphics, graphics.getClipWidth(), line, 0, 4, this.title, draw) - 1);
        this.lastFont = font;
        this.lastWidth = graphics.getClipWidth();
        // Height is lineCount times the normal font height, even when the title was set in bold.
        this.lastHeight = lineCount * height;
        return this.lastHeight;
    }

    public final int paint(Graphics graphics) {
        return render(graphics, true);
    }

    public final int measureHeight(Graphics graphics) {
        // The cached height is reused until the normal font or the clip width changes; edits to
        // the public text fields after a measurement are not reflected until then.
        if (!sameFont(Settings.getFont(), this.lastFont) || graphics.getClipWidth() != this.lastWidth) {
            return render(graphics, false);
        }
        return this.lastHeight;
    }

    /**
     * Program rows have no focused look, so focus changes are ignored.
     */
    public final void setFocused(boolean focused) {
    }
}
