package unnamed;

import mobi.quamerio.main.Main;

public final class ScheduleLoader
  implements MenuAction
{
  public ScheduleLoader(MainMenuListener mainMenuListener) {
	  owner = mainMenuListener;
  }
  
  public final void openProgram(int selected)
  {
    Main.midlet.canvas.previousScreen = MainMenuListener.getScreen(owner).parentScreen;
    this.selected = selected;
    WaitDialog.launch("Подготовка данных", 
    		          "Пожалуйста, подождите", 
    		          null, new Task()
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
          int dayOffset = (int)((System.currentTimeMillis() / 60000L + Preferences.getZoneOffset() + Preferences.getClockCorrection()) / 1440L);
          int startTimeInMin;
          if ((startTimeInMin = (int)((System.currentTimeMillis() / 60000L + Preferences.getZoneOffset() + Preferences.getClockCorrection()) % 1440L)) < Preferences.getDayStartMinute())
          {
            dayOffset--;
            startTimeInMin += 24 * 60;
          }
          schedule = new ProgramSchedule(dayOffset, startTimeInMin);
        }
        else
        {
          schedule = new ProgramSchedule(MainMenuListener.getScreen(ScheduleLoader.getOwner(outer)).oStores[outer.selected], Preferences.getDayStartMinute());
        }
        schedule.load(new CyclicCursor(PageEntry.loadSelection()));
        Main.midlet.canvas.pendingScreen = schedule;
        Main.midlet.canvas.pendingFooter = Main.midlet.get_programListFooter();
      }
      
      public final void cancel() {}
    });
  }
  
  
  public static MainMenuListener getOwner(ScheduleLoader loader)
  {
  		return loader.owner;
  }
  
  public int selected;
  private final MainMenuListener owner;
}
