/*
 * Handles a pick in the announcement list. A valid index is stored, then a LoadingScreen task
 * builds a one-entry ProgramSchedule from that announcement and queues it on the owner's canvas as
 * the next screen.
 */
package mobi.quamerio.main;

import unnamed.ActionListener;
import unnamed.Announcement;
import unnamed.BackgroundTask;
import unnamed.LoadingScreen;
import unnamed.ProgramEntry;
import unnamed.ProgramSchedule;
import unnamed.SortedItemVector;

public final class AnnouncementOpener implements ActionListener {
	public int selectedIndex;

	private final Main owner;

	public AnnouncementOpener(Main owner) {
		this.owner = owner;
	}

	public final void onItemSelected(int index) {
		// Indexes outside Main.announces are ignored, so no task starts and selectedIndex keeps
		// its last value.
		if (index < 0 || index >= Main.announces.size())
			return;
		this.selectedIndex = index;
		LoadingScreen.launch("Подготовка данных", "Пожалуйста, подождите",
				null, new BackgroundTask() {
					private final AnnouncementOpener outer;

					{
						outer = AnnouncementOpener.this;
					}

					// selectedIndex is read when the task runs, not when it was queued, so a later
					// selection made before then decides which announcement is shown. The entry
					// gets the text from Announcement.readText as its title and announceId 0, so
					// ProgramEntry draws it in the default style.
					public final void run() {
						ProgramSchedule schedule;
						schedule = new ProgramSchedule();
						schedule.setText("Анонс");
						SortedItemVector programs = new SortedItemVector();
						programs.insertSorted(new ProgramEntry(
								Main.announces.itemAt(outer.selectedIndex).startTime,
								Main.announces.itemAt(outer.selectedIndex).endTime,
								Main.announces.itemAt(outer.selectedIndex).description,
								Main.announces.itemAt(outer.selectedIndex).timeZoneOffset,
								Announcement.readText(Main.announces.itemAt(outer.selectedIndex).announceId).text,
								0));
						schedule.setPrograms(programs);
						// The schedule's header shows the day of the midlet's previous screen.
						schedule.setScrollOffset(Main.midlet.previousScreen
								.getScrollOffset());
						getOwner(outer).canvas.pendingScreen = schedule;
					}

					public final void update() {}
				});
	}

	public static Main getOwner(AnnouncementOpener listener) {
		return listener.owner;
	}
}
