/*
 * Draws a list header made of an optional date band and a title band, or only measures it.
 * layoutDate does both jobs and paints only when draw is set. It caches the height together with
 * the font and clip width it was computed for. measureHeight therefore recomputes only when the
 * font or width changes, while paint always redraws.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DateHeader
  extends ListItem
{
  private int layoutDate(Graphics g, boolean draw)
  {
    int ly = 1;
    
    int y = 0;
    if (draw) {
      // Resets the translation to the absolute origin plus one pixel down, whatever earlier items
      // left, so both bands start from a known spot.
      g.translate(0 - g.getTranslateX(), 1 - g.getTranslateY());
    }
    if (Settings.isDateShown())
    {
      if (draw)
      {
        g.setColor(Settings.getDateBackColor());
        g.fillRect(0, -1, g.getClipWidth(), measureHeight(g));
        g.setColor(Settings.getDateTextColor());
      }
      Font font = Settings.getSmallFont();
      int lineHeight = font.getHeight();
      g.setFont(font);
      

      // minutes may exceed a day and the modulo wraps it: 1505 gives hours 1 and minutes 5, shown
      // as "01:05".
      int hrs = minutes / 60 % 24;
      int mins = minutes % 60;
      StringBuffer time = new StringBuffer();
      if (hrs < 10) {
        time.append("0");
      }
      time.append(hrs);
      time.append(":");
      if (mins < 10) {
        time.append("0");
      }
      time.append(mins);
      

      int day1;
      // A day of 0 means today: the local minute count divided by 1440 gives days since the epoch.
      if ((day1 = day) == 0) {
        day1 = (int)((System.currentTimeMillis() / 60000L + Settings.getTimeZoneOffset() + Settings.getDaylightOffset()) / 1440L);
      }
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      
      // Long arithmetic keeps day1 times a day's milliseconds from overflowing int, and the GMT
      // calendar reads the date without any zone shift.
      cal.setTime(new Date(day1 * 24L * 60L * 60L * 1000L));
      int year = cal.get(Calendar.YEAR);
      int month = cal.get(Calendar.MONTH) + 1;
      int date = cal.get(Calendar.DAY_OF_MONTH);
      
      StringBuffer dat = new StringBuffer();
      dat.append(Settings.getWeekDayNames()[(cal.get(Calendar.DAY_OF_WEEK) - 1)]);
      dat.append(" ");
      if (date < 10) {
        dat.append("0");
      }
      dat.append(date);
      dat.append(".");
      if (month < 10) {
        dat.append("0");
      }
      dat.append(month);
      // Tries the full year first, then its last two digits, and leaves the year out if even the
      // short form plus the time does not fit the clip width.
      if (g.getFont().stringWidth(dat.toString() + "." + String.valueOf(year) + " " + time.toString()) <= g.getClipWidth())
      {
        dat.append(".");
        dat.append(year);
      }
      else if (g.getFont().stringWidth(dat.toString() + "." + String.valueOf(year).substring(2) + " " + time.toString()) <= g.getClipWidth())
      {
        dat.append(".");
        dat.append(String.valueOf(year).substring(2));
      }
      ly += drawWrappedText(g, g.getClipWidth(), ly, 1, 4, dat.toString(), draw) - 1;
      ly = drawWrappedText(g, g.getClipWidth(), ly, 0, 8, time.toString(), draw);
      y += ly * lineHeight + 2;
      if (draw) {
        g.translate(0, y);
      }
    }
    if (draw)
    {
      g.setColor(Settings.getTitleBackColor());
      g.fillRect(0, -1, g.getClipWidth(), measureHeight(g));
      g.setColor(Settings.getTitleTextColor());
    }
    Font fontBold = Settings.getTitleFont();
    int differ = fontBold.getHeight();
    g.setFont(fontBold);
    int lines = drawWrappedText(g, g.getClipWidth(), ly, 0, 1, text, draw);
    
    font = fontBold;
    width = g.getClipWidth();
    height = (y + lines * differ + 2);
    return height;
  }
  
  public final int paint(Graphics g)
  {
    return layoutDate(g, true);
  }
  
  public final void setFocused(boolean on) {}
  
  public Font font;
  public String text;
  public int minutes;
  public int day;
  private int width;
  private int height;
  
  public final int measureHeight(Graphics g)
  {
    // The cached height is reused only while the title font and clip width match those of the last
    // layout.
    if ((ListItem.sameFont(Settings.getTitleFont(), font)) && (g.getClipWidth() == width)) {
      return height;
    }
    return layoutDate(g, false);
  }
}
