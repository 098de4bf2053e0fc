/*
 * Runs one data-clearing action, chosen by the index of the picked menu item, on a background task
 * behind a loading screen, then makes a fresh DayListScreen the main screen. Action 0 purges old
 * alarm stores, and actions 1 and 2 hand Alarm.cleanupOldRecords a GMT cut-off of now or of the
 * latest Monday. Action 3 turns reminders and sound off, clears alarm records and resets each
 * selected channel's count. Actions 4 to 7 call Announcement removal routines, and action 8
 * deletes the record stores and resets caches and flags.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.rms.RecordStoreException;

import mobi.quamerio.main.Main;

public final class ClearDataTask implements ActionListener {
	public int action;

	public ClearDataTask(MainMenuListener listener) {
	}

	public final void onItemSelected(int index) {
		// Kept in a field because the background task reads it when it runs.
		action = index;
		LoadingScreen.launch("Удаление данных",
				"Пожалуйста, подождите", null,
				new BackgroundTask() {
					public void update() {
					}

					public void run() {
						if (action == 0) {
							Alarm.purgeOldStores();
						} else if (action == 1) {
							Calendar c;
							(c = Calendar.getInstance(TimeZone
									.getTimeZone("GMT")))
									.setTime(new Date(System
											.currentTimeMillis()));
							Alarm
									.cleanupOldRecords(c, this,
											1000);
						} else if (action == 2) {
							Calendar c = Calendar
									.getInstance(TimeZone
											.getTimeZone("GMT"));
							long t = System.currentTimeMillis();
							c.setTime(new Date(t));
							// Steps back one day at a time until the GMT weekday is Monday,
							// keeping the time of day. On a Monday the loop does not run; on a
							// Wednesday it moves back two days.
							while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
								t -= 24 * 60 * 60 * 1000L;
								c.setTime(new Date(t));
							}
							Alarm
									.cleanupOldRecords(c, this,
											1000);
						} else if (action == 3) {
							Settings.setRemindersEnabled(false);
							Settings.setSoundEnabled(false);
							Settings.save();
							Calendar c;
							(c = Calendar.getInstance(TimeZone
									.getTimeZone("GMT")))
									.setTime(new Date(0L));
							// An epoch cut-off with no progress target; progress for this action
							// comes from the loop below instead.
							Alarm.cleanupOldRecords(c, null, 0);
							int[] ids = PageEntry
									.loadSelection();
							setProgress(0);
							for (int i = 0; i < ids.length; i++) {
								PageEntry ch;
								(ch = PageEntry
										.loadEntry(ids[i])).count = -1;
								// A failed save is ignored and the loop moves on to the next
								// channel.
								try {
									ch.save();
								} catch (RecordStoreException e) {
								} catch (IOException e) {
								}
								// Progress is scaled to 1000: with 4 channels it reads 250, 500,
								// 750, 1000. With no channels the loop body never runs, so there
								// is no division by zero.
								setProgress(1000
										* (i + 1)
										/ ids.length);
							}
						} else if (action == 4) {
							Announcement
									.purge(true, true, this, 0);
						} else if (action == 5) {
							Announcement
									.deleteNegativeRecords(this);
						} else if (action == 6) {
							Announcement
									.deletePositiveRecords(this);
						} else if (action == 7) {
							Announcement.deleteAll();
						} else if (action == 8) {
							Main.deleteRecordStores();
							PageEntry.reset();
							Announcement.resetTables();
							Alarm.resetCache(0);
							Settings.showHelp = false;
							Settings.soundEnabled = false;
							Settings.remindersEnabled = false;
						}
	
						// Every action ends here, so the main view is rebuilt from the cleared
						// data and queued with the main menu footer.
						Main.midlet.canvas.mainScreen = new DayListScreen();
						Main.midlet.canvas.pendingScreen = Main.midlet.canvas.mainScreen;
						Main.midlet.canvas.pendingFooter = Main.midlet.get_mainMenuFooter();
					}
				});
	}
}
