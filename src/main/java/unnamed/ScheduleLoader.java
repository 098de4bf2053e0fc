/*
 * Handles a menu selection by building a ProgramSchedule in a background task. It hands the
 * schedule and its footer to the canvas as the pending screen. Selection 0 starts from the current
 * moment; any other selection starts at the day start of the marked day at that index.
 */
package unnamed;

import mobi.quamerio.main.Main;

public final class ScheduleLoader
  implements ActionListener
{
  public ScheduleLoader(MainMenuListener mainMenuListener) {
	  owner = mainMenuListener;
  }
  
  public final void onItemSelected(int selected)
  {
    // The menu's parent screen becomes the screen to return to.
    Main.midlet.canvas.returnScreen = MainMenuListener.getMenu(owner).parentScreen;
    this.selected = selected;
    LoadingScreen.launch("Подготовка данных", 
    		          "Пожалуйста, подождите", 
    		          null, new BackgroundTask()
    {
      private final ScheduleLoader outer;
      
      {
        outer = ScheduleLoader.this;
      }
      
      public final void run()
      {
        ProgramSchedule schedule;
        if (outer.selected == 0)
        {
          int dayOffset = (int)((System.currentTimeMillis() / 60000L + Settings.getTimeZoneOffset() + Settings.getDaylightOffset()) / 1440L);
          int startTimeInMin;
          // Minutes before the day start belong to the previous schedule day: with a day start of
          // 360, minute 120 becomes minute 1560 of the day before.
          if ((startTimeInMin = (int)((System.currentTimeMillis() / 60000L + Settings.getTimeZoneOffset() + Settings.getDaylightOffset()) % 1440L)) < Settings.getDayStart())
          {
            dayOffset--;
            startTimeInMin += 24 * 60;
          }
          schedule = new ProgramSchedule(dayOffset, startTimeInMin);
        }
        else
        {
          schedule = new ProgramSchedule(MainMenuListener.getMenu(ScheduleLoader.getOwner(outer)).markedDays[outer.selected], Settings.getDayStart());
        }
        schedule.load(new CyclicCursor(PageEntry.loadSelection()));
        Main.midlet.canvas.pendingScreen = schedule;
        Main.midlet.canvas.pendingFooter = Main.midlet.get_programListFooter();
      }
      
      public final void update() {}
    });
  }
  
  
  public static MainMenuListener getOwner(ScheduleLoader loader)
  {
  		return loader.owner;
  }
  
  public int selected;
  private final MainMenuListener owner;
}
