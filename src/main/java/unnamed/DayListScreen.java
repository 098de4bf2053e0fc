/*
 * Builds the main menu: two fixed entries, one entry per stored day, then five fixed tail entries.
 * It keeps each entry's day number and the indices of the tail entries. Day entries come from
 * record stores whose names start with "d", sorted so that their yyyyMMdd suffix puts them in date
 * order. The class also serves as a record comparator that orders records by their leading int.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;

import mobi.quamerio.main.Main;

public final class DayListScreen
  extends ItemListMenu
  implements RecordComparator
{
  public static void refresh(DayListScreen screen)
  {
    screen.initScreen();
  }
  
  /**
   * Bubble sort in ascending String order; a null array is left as is.
   */
  private static void sortStrings(String[] names)
  {
    if (names != null) {
      for (int j = 0; j < names.length - 1; j++) {
        for (int i = 0; i < names.length - 1 - j; i++) {
          if (names[i].compareTo(names[(i + 1)]) > 0)
          {
            String str = names[i];names[i] = names[(i + 1)];names[(i + 1)] = str;
          }
        }
      }
    }
  }
  
  private void initScreen()
  {
    String login;
    // The app properties fill in the login and password only when no value has been stored yet, so
    // stored settings take precedence.
    if (((login = Main.midlet.getAppProperty("Default-Login")) != null) && (Settings.getLogin().length() == 0)) {
    	Settings.setLogin(login);
    }
    String password;
    if ((password = Main.midlet.getAppProperty("Default-Password")) != null) {
      if (Settings.getPassword().length() == 0) {
    	  Settings.setPassword(password);
      }
    }
    String[] rmsNames = null;
    sortStrings(rmsNames = RecordStore.listRecordStores());
    
    // day stores are named "d" followed by yyyyMMdd
    Vector dayItems = new Vector();
    if (rmsNames != null) {
      for (int i = 0; i < rmsNames.length; i++) {
        if (rmsNames[i].startsWith("d")) {
          dayItems.addElement(rmsNames[i].substring(1));
        }
      }
    }
    // Room for the two leading entries, the days, and the five tail entries placed after daysEnd.
    items = new TimedTextItem[dayItems.size() + 2 + 5];
    dayStamps = new int[dayItems.size() + 2];
    
    items[0] = new TimedTextItem("Сейчас");
    // Today's day number from local minutes; index 1 keeps a stamp of 0.
    dayStamps[0] = ((int)((System.currentTimeMillis() / 60000L + Settings.getTimeZoneOffset() + Settings.getDaylightOffset()) / 1440L));
    items[1] = new TimedTextItem("Выбранное");
    
    int i = 2;
    
    for (Enumeration e = dayItems.elements(); e.hasMoreElements(); i++)
    {
      String day = (String)e.nextElement();
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      // Starting from the epoch in GMT keeps the time of day at midnight, so the later division
      // gives a whole day number.
      cal.setTime(new Date(0L));
      // Year, month and day are read from fixed positions of the suffix: characters 0 to 3, 4 to
      // 5, and 6 onward.
      cal.set(Calendar.YEAR, Integer.parseInt(day.substring(0, 4)));
      cal.set(Calendar.MONTH, Integer.parseInt(day.substring(4, 6)) - 1);
      cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day.substring(6)));
      
      items[i] = new TimedTextItem(new StringBuffer().append(Settings.getWeekDayNames()[(cal.get(Calendar.DAY_OF_WEEK) - 1)])
    		  .append(" ").append(day.substring(6)).append(".")
    		  .append(day.substring(4, 6)).append(".")
    		  .append(day.substring(0, 4)).toString());
      // Dividing milliseconds by a day's length gives the same kind of day number as the one
      // computed for today.
      dayStamps[i] = ((int)(cal.getTime().getTime() / 86400000L));
    }
    // daysEnd is the index just past the last day entry, and the tail indices follow it in order.
    daysEnd = i;
    
    settingsIndex = (i++);
    items[settingsIndex] = new TimedTextItem("Настройки");
    deleteIndex = (i++);
    items[deleteIndex] = new TimedTextItem("Удалить");
    memoryIndex = (i++);
    items[memoryIndex] = new TimedTextItem("Память");
    helpIndex = (i++);
    items[helpIndex] = new TimedTextItem("Помощь");
    
    loadIndex = i;
    items[loadIndex] = new TimedTextItem("Загрузить телепрограмму");
    
    setText("Listings Viewer");
    setItems(items);
    
    itemHeights = null;
    callback = new MainMenuListener(this);
  }
  
  public TextField loginField;
  public TextField passwordField;
  public boolean messageShown;
  
  public DayListScreen()
  {
    initScreen();
  }
  
  public int daysEnd;
  public int[] dayStamps;
  public int[] markedDays;
  public int settingsIndex;
  public int deleteIndex;
  public int memoryIndex;
  public int helpIndex;
  public int loadIndex;
  public ItemListMenu parentScreen;
  public String title;
  public boolean newVersionShown;
  
  public final int compare(byte[] rec1, byte[] rec2)
  {
    int val1 = 0;
    int val2 = 0;
    try
    {
      ByteArrayInputStream bis;
      bis = new ByteArrayInputStream(rec1);
      DataInputStream is;
      // The first four bytes of each record are read as a big-endian int. A shorter record throws
      // EOFException, an IOException, which leaves that value at 0.
      val1 = (is = new DataInputStream(bis)).readInt();
      is.close();
      
      bis = new ByteArrayInputStream(rec2);
      val2 = (is = new DataInputStream(bis)).readInt();
      is.close();
    }
    catch (IOException e) {}
    // Explicit comparisons instead of subtraction avoid overflow for values far apart.
    if (val1 < val2) {
      return -1;
    }
    if (val1 > val2) {
      return 1;
    }
    return 0;
  }
}
