/*
 * Holds a schedule screen's list of program entries. It fills the list either from the marked
 * programs of every selected page or from a single announcement. loadFiltered walks the pages with
 * a cursor and works out which day each page belongs to from its offsets and the configured day
 * start. It may visit a page twice so that programs past midnight land on the following day.
 * setPrograms replaces the list and resets all scroll state; dayOffset and startMinute are shared
 * state that loading changes and then restores for each page.
 */
package unnamed;

import mobi.quamerio.main.Main;

public final class ProgramSchedule
  extends BaseScreen
{
  public final void setDay(int dayOffset)
  {
    this.dayOffset = dayOffset;
    setScrollOffset(dayOffset);
  }
  
  public ProgramSchedule()
  {
    initItems();
    
    // current day number, taken from the local time in minutes
    int dayOffset = (int)((System.currentTimeMillis() / 60000L +
                           Settings.getTimeZoneOffset() + 
                           Settings.getDaylightOffset()) / 1440L);
    setDay(dayOffset);
    
    startMinute = -1;
  }
  
  public ProgramSchedule(int dayOffset, int startTime)
  {
    initItems();
    
    setDay(dayOffset);
    startMinute = startTime;
  }
  
  private void initItems()
  {
    items = new SortedItemVector();
  }
  
  public final SortedItemVector getVisiblePrograms()
  {
    SortedItemVector visItems = new SortedItemVector();
    // selectedIndex becomes the result size at the first kept item whose index is at or after
    // topIndex, and stays -1 if there is none.
    selectedIndex = -1;
    for (int i = 0; i < items.size(); i++)
    {
      ProgramEntry chan;
      if (((chan = items.itemAt(i)).announceId != 0) && (Announcement.containsId(chan.announceId)))
      {
        if ((i >= topIndex) && (selectedIndex < 0)) {
          selectedIndex = visItems.size();
        }
        visItems.insertSorted(chan);
      }
    }
    return visItems;
  }
  
  public final void setPrograms(SortedItemVector items)
  {
    // A null or empty list is replaced by a single placeholder entry, so the screen always has a
    // row to show.
    if (items == null) {
      items = new SortedItemVector();
    }
    if (items.size() == 0) {
      items.insertSorted(new ProgramEntry(-1, -1, null, 0, "Нет выбранных программ", 0));
    }
    this.items = items;
    
    // Scroll and cursor state are reset because positions in the old list do not apply to the new
    // one.
    scrollOffset = 0;
    topIndex = 0;
    selectedOffset = 0;
    cursor = 0;
    topItemOffset = 0;
    topItemPos = 0;
  }
  
  public final int getFirstId()
  {
    if ((items == null) || (items.size() == 0)) {
      return -1;
    }
    // Returns the start time of the first item, or -1 for an empty list.
    return items.itemAt(0).startTime;
  }
  
  public final ProgramEntry getFirstProgram()
  {
    if ((items == null) || (items.size() == 0)) {
      return null;
    }
    return items.itemAt(0);
  }
  
  public final void load(CyclicCursor cursor)
  {
    loadFiltered(cursor, false);
  }
  
  public final void loadFiltered(CyclicCursor cursor, boolean showOnlySoonPrograms)
  {
    setText("Выбранное");
    
    int savedDay = dayOffset;
    int savedStartTime = startMinute;

    boolean firstDateDetected = true;
    SortedItemVector items = new SortedItemVector();

    // a page is visited a second time for the following day unless its date begins at the day start
    for (cursor.reset(); (cursor.hasMore()); )
    {
      // Cdate is the page's date in minutes after adding the source, zone and day-end offsets.
      int Cdate = Settings.getSourceOffset() + Settings.getTimeZoneOffset() +
        cursor.current().offset + Settings.getDayEndOffset();
      
      if (firstDateDetected)
      {
        // On a first visit, dayOffset shifts by one or two days depending on how far the day start
        // and Cdate lie apart. For example, a Cdate above the day start by less than a day gives
        // -1.
        int curTimeInMin = Settings.getDayStart();
        if (curTimeInMin + 24 * 60 < Cdate) {
          dayOffset -= 2;
        } else if (curTimeInMin < Cdate) {
          dayOffset -= 1;
        } else if (curTimeInMin >= Cdate + 2 * 24 * 60) {
          dayOffset += 2;
        } else if (curTimeInMin >= Cdate + 1 * 24 * 60) {
          dayOffset += 1;
        }
      }
      // dayEpsilon moves the time window by +1440 when a first visit's date lies past the day
      // start, and by -1440 on a second visit whose date lies before it.
      int dayEpsilon = 0;
      if ((firstDateDetected) && (Settings.getDayStart() < Cdate)) {
        dayEpsilon = 24 * 60;
      } else if ((!firstDateDetected) && (Settings.getDayStart() > Cdate)) {
        dayEpsilon = -24 * 60;
      }
      PageEntry page = cursor.current();

      boolean flag2 = false;
      // Pages with no selection flag set for this day are skipped.
      boolean[] flags2 = Alarm.loadSelection(dayOffset, page.recordId);
      for (int ti = 0; ti < flags2.length; ti++) {
        if (flags2[ti])
        {
          flag2 = true;
          break;
        }
      }
      if (flag2)
      {
        // Brings startMinute below one day past the day start: with a day start of 360, 2000
        // becomes 560. The value is restored once the page is done.
        for (; startMinute >= Settings.getDayStart() + 24 * 60; startMinute -= 24 * 60) {}
        TimedEntryItem[] times = cursor.currentFor(dayOffset).programs;
        for (int ti = 0; ti < times.length; ti++) {
          if ((times[ti].marked) && ((firstDateDetected) || (times[ti].getAbsoluteMinutes() < Settings.getDayStart() + dayEpsilon + 24 * 60)))
          {
            if (!showOnlySoonPrograms)
            {
              // A program is kept while the next one starts after the start minute, so programs
              // still running count. The last program is treated as one hour long.
              if ((ti < times.length - 1) && (times[(ti + 1)].getAbsoluteMinutes() > startMinute + dayEpsilon))
              {
                items.insertSorted(new ProgramEntry(times[ti], times[(ti + 1)], page, cursor.index + 1, dayOffset));
              }
              else if ((ti == times.length - 1) && (times[ti].getAbsoluteMinutes() + 60 > startMinute + dayEpsilon))
              {
                items.insertSorted(new ProgramEntry(times[ti], null, page, cursor.index + 1, dayOffset));
              }
            }
            else if ((ti <= times.length - 1) && (times[ti].getAbsoluteMinutes() > startMinute + dayEpsilon))
            {
              if (ti < times.length - 1)
              {
                items.insertSorted(new ProgramEntry(times[ti], times[(ti + 1)], page, cursor.index + 1, dayOffset));
              }
              else
              {
                items.insertSorted(new ProgramEntry(times[ti], null, page, cursor.index + 1, dayOffset));
                break;
              }
              break;
            }
          }
        }
      }
      // With day start 360 and Cdate 300, the first visit leaves dayOffset unchanged. The second
      // visit uses dayOffset plus one and dayEpsilon -1440, so only programs before minute 360 are
      // kept. Restoring both values before the next page stops the shifts from piling up.
      if ((!firstDateDetected) || (Settings.getDayStart() == Cdate))
      {
        dayOffset = savedDay;
        startMinute = savedStartTime;
        
        cursor.next();
        firstDateDetected = true; 
      }
      else
      {
        dayOffset += 1;
        firstDateDetected = false;
      }
    }
    setPrograms(items);
  }
  
  private int mode;
  
  public final synchronized int handleKey(int keyCode)
  {
    if ((keyCode == 3) || (keyCode == 4))
    {
      // mode is read by the background task through getMode after this method has returned.
      mode = keyCode;
      if (Main.midlet.canvas.announceScreen != null)
      {
        LoadingScreen.launch("Подготовка данных", 
        				  "Пожалуйста, подождите",
        				  null, 
        			      new BackgroundTask()
        			      {
        		        	private final ProgramSchedule outer;
						
        		        	{ outer = ProgramSchedule.this; }
						
        		        	public final void run()
        		        	{
        		        		if (ProgramSchedule.getMode(outer) == 3)
        		        		{
        		        			// Adding the count minus one before the modulo steps back
        		        			// without going negative: cursor 0 of 5 becomes 4.
        		        			Main.midlet.canvas.announceScreen.cursor = ((Main.midlet.canvas.announceScreen.cursor + Main.midlet.canvas.announceScreen.getItemCount() - 1) % Main.midlet.canvas.announceScreen.getItemCount());
        		        			Main.midlet.canvas.announceScreen.setTopIndex(Main.midlet.canvas.announceScreen.cursor);
        		        		}
        		        		else if (ProgramSchedule.getMode(outer) == 4)
        		        		{
        		        			Main.midlet.canvas.announceScreen.cursor = ((Main.midlet.canvas.announceScreen.cursor + 1) % Main.midlet.canvas.announceScreen.getItemCount());
        		        			Main.midlet.canvas.announceScreen.setTopIndex(Main.midlet.canvas.announceScreen.cursor);
        		        		}
        		        		SortedItemVector items = new SortedItemVector();
        		        		
        		        		// The schedule is replaced by one entry built from the
        		        		// announcement at the new cursor.
        		        		items.insertSorted(new ProgramEntry(Main.announces.itemAt(Main.midlet.canvas.announceScreen.cursor).startTime, 
        		        				Main.announces.itemAt(Main.midlet.canvas.announceScreen.cursor).endTime, Main.announces.itemAt(Main.midlet.canvas.announceScreen.cursor).description, 
        		        				Main.announces.itemAt(Main.midlet.canvas.announceScreen.cursor).timeZoneOffset, 
        		        				Announcement.readText(Main.announces.itemAt(Main.midlet.canvas.announceScreen.cursor).announceId).text, 0));
        		        		
        		        		
        		        		outer.setPrograms(items);
        		        		
        		        		outer.itemHeights = null;
        		        		
        		        		outer.createBuffers(outer.getTotalWidth(), outer.getHeaderHeight() + outer.getBodyHeight());
        		        	}
        		        	
        		        	public final void update() {}
        			      });
      }
    }
    // The key is always passed on to the base class as well.
    return super.handleKey(keyCode);
  }
  
  public final ListItem getItem(int index)
  {
    return items.itemAt(index);
  }
  
  public final int getItemCount()
  {
    return items.size();
  }
  
  public final boolean hasSelection()
  {
    return false;
  }
  
  private SortedItemVector items;
  public int dayOffset;
  public int startMinute;
  public int selectedIndex;
  
  public static int getMode(ProgramSchedule schedule)
  {
	  return schedule.mode;
  }


}
