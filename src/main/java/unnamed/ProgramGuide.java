/*
 * Shows one channel's programme listing for a guide day that can run past midnight into the next
 * stored day. load reads the start day's programmes from the schedule cursor and, when the day
 * window needs it, appends the next day's entries with their minutes shifted by 1440. getItem
 * joins programs from offset onward with nextPrograms, bounded by count. Channel and day keys
 * reload the list on a background task while keeping the focus time and active state. Selecting
 * toggles marks, and Alarm saves the marks for startDay and startDay + 1.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

import mobi.quamerio.main.Main;

public final class ProgramGuide extends BaseScreen {
	public int day;

	private CyclicCursor schedule;

	private TimedEntryItem[] programs;
	private TimedEntryItem[] nextPrograms;
	/**
	 * offset is the first shown index into programs, and count is how many nextPrograms entries
	 * are shown.
	 */
	private int offset;
	private int count;

	/**
	 * baseDay gives reminder times their day, while startDay is the day the saved programs belong
	 * to; the two differ when the first day was empty.
	 */
	private int baseDay;
	private int startDay;

	/**
	 * Last time requested by scrollToTime; set to -1 once the base handler moves the view or the
	 * selection is dropped.
	 */
	private int scrollTime;
	public boolean active;
	private boolean wasActive;

	private int focusTime;
	public int focusIndex;

	{
		initPrograms();
	}

	/**
	 * An empty array lets getItemCount and getItem work before the first load.
	 */
	private void initPrograms() {
		// program list is explicitly NON-NULL
		programs = new TimedEntryItem[0];
	}

	public ProgramGuide() {
		super();
		// Today's local day number: minutes plus offsets, divided by 1440.
		setDay((int) ((System.currentTimeMillis() / 60000 + Settings.getTimeZoneOffset() + Settings.getDaylightOffset()) / 1440));
	}

	public ProgramGuide(int day) {
		super();
		setDay(day);
	}

	public final void setDay(int d) {
		day = d;
		setScrollOffset(d);
	}

	public final SortedItemVector buildItemList() {
		// Collects a ProgramEntry, in sorted order, for each shown item whose non-zero announceId
		// Announcement.containsId finds. Each entry gets the following item and the current
		// channel. focusIndex ends at the first such entry at or after topIndex, or -1 if there is
		// none.
		SortedItemVector v = new SortedItemVector();
		focusIndex = -1;

		for (int i = 0; i < getItemCount(); i++) {
			if (((TimedEntryItem) getItem(i)).announceId == 0)
				continue;
			if (Announcement.containsId(((TimedEntryItem) getItem(i)).announceId)) {
				if (i >= topIndex && focusIndex < 0)
					focusIndex = v.size();
				TimedEntryItem next = getNextItem(i);
				v.insertSorted(new ProgramEntry((TimedEntryItem) getItem(i), next, schedule
						.current(), schedule.index + 1));
			}
		}

		return v;
	}

	private void setPrograms(TimedEntryItem[] list) {
		// An empty or null list becomes one placeholder item with code -2, which firstProgramCode
		// reports. A cursor of -1 means no selection.
		if (list == null || list.length == 0)
			list = new TimedEntryItem[] { new TimedEntryItem(-2, "Нет программы для этого канала", 0, 0) };
		programs = list;

		scrollOffset = 0;
		topIndex = 0;
		selectedOffset = 0;
		cursor = -1;
		topItemOffset = 0;
		topItemPos = 0;
	}

	private int firstProgramCode() {
		// Negative values mark a placeholder, for example -2 from setPrograms.
		if (getItemCount() == 0)
			return -2;
		return ((TimedEntryItem) getItem(0)).minutes;
	}

	public final void load(CyclicCursor schedule, int index) {
		nextPrograms = null;
		count = 0;

		// Reset, then advance index times so the cursor sits on the requested channel.
		schedule.reset();
		while (index-- > 0)
			schedule.next();
		this.schedule = schedule;

		setText(schedule.current().formatLabel(schedule.index + 1));

		int origDay = day;

		boolean firstDay = true;
		// The boundary minute combines the source, zone, channel and day-end offsets. Comparing it
		// with the day start decides which stored day holds the start of the guide day.
		int mustBeDisplayed = Settings.getSourceOffset()
				+ Settings.getTimeZoneOffset() + schedule.current().offset
				+ Settings.getDayEndOffset();

		// the first pass loads the start day, a second pass appends the following day
		for (;;) {
			if (firstDay) {
				// With a day start of 300: a boundary of 1800 exceeds 1740, so day goes back two.
				// A boundary of 600 moves it back one. A boundary of -1200 moves it forward one,
				// because 300 >= 240 but not >= 1680.
				if (Settings.getDayStart() + 1440 < mustBeDisplayed)
					day -= 2;
				else if (Settings.getDayStart() < mustBeDisplayed)
					day--;
				else if (Settings.getDayStart() >= mustBeDisplayed + 2880)
					day += 2;
				else if (Settings.getDayStart() >= mustBeDisplayed + 1440)
					day++;
			}

			int intervalStart = 0;
			// When the day start is below the boundary, the window begins at the day start plus
			// 1440 in that day's minutes.
			if (Settings.getDayStart() < mustBeDisplayed)
				intervalStart = 1440;

			TimedEntryItem[] list = schedule.currentFor(day).programs;

			if (firstDay) {
				this.offset = list.length;
				// offset becomes the first programme at or after the window start; if there is
				// none it stays at list.length.
				for (int i = 0; i < list.length; i++) {
					if (list[i].getAbsoluteMinutes() >= Settings.getDayStart()
							+ intervalStart) {
						this.offset = i;
						break;
					}
				}
				// A single negative-coded entry is a placeholder and stays shown. A day with
				// nothing in the window is emptied, so setPrograms puts in the -2 placeholder.
				if (list.length == 1 && list[0].minutes < 0) {
					this.offset = 0;
				} else if (this.offset == list.length) {
					list = new TimedEntryItem[] {};
					this.offset = 0;
				}
				setPrograms(list);
				startDay = day;
				baseDay = day;
			} else {
				// Real programmes of the following day are shifted by 1440 so their minutes
				// continue from the first day; a placeholder list is left unchanged.
				if (list.length > 0 && list[0].minutes >= 0) {
					for (int i = 0; i < list.length; i++)
						list[i].minutes += 1440;
				}
				// If the first day held only a placeholder, the following day replaces it and
				// startDay moves forward while baseDay stays.
				if (firstProgramCode() < -1) {
					this.offset = 0;
					setPrograms(list);
					startDay = day;
				} else {
					nextPrograms = list;
					count = nextPrograms.length;
				}
				// Trims from the tail: each item at or past day start + 1440 + intervalStart
				// lowers count by one, until an earlier item stops the scan. getItemCount clamps a
				// negative total to 0.
				for (int i = getItemCount() - 1; i >= 0; i--) {
					if (((TimedEntryItem) getItem(i)).getAbsoluteMinutes() >= Settings
							.getDayStart()
							+ 1440 + intervalStart)
						count--;
					else
						break;
				}

				// When nothing remains, all state falls back to the placeholder list.
				if (getItemCount() <= 0) {
					nextPrograms = null;
					count = 0;
					offset = 0;
					setPrograms(new TimedEntryItem[] {});
				}
			}
			// Only when the day start equals the boundary is a single pass enough. Otherwise the
			// second pass appends the next day. Restoring origDay keeps the adjustments above
			// local to this method.
			if (!firstDay || Settings.getDayStart() == mustBeDisplayed) {
				day = origDay;
				break;
			}

			day++;
			firstDay = false;
			continue;
		}
	}

	private int lastAction;
	
	public final synchronized int handleKey(int action) {
		// 3/4: previous/next channel, 10/11: previous/next day
		switch (action) {
		case 3:
		case 4:
		case 10:
		case 11:
			// Kept for the background task, which runs after this method returns.
			lastAction = action;
			if (schedule == null)
				break;

			wasActive = active;
			focusTime = scrollTime;
			// With no stored scroll time, focus falls back to the selected row when active, or to
			// the top row otherwise.
			if (focusTime < 0) {
				if (wasActive)
					focusTime = ((TimedEntryItem) getItem(cursor)).getAbsoluteMinutes();
				else
					focusTime = ((TimedEntryItem) getItem(topIndex)).getAbsoluteMinutes();
			}
			if (wasActive)
				setActive(false);

			setPrograms((TimedEntryItem[]) null);
			LoadingScreen.launch("Подготовка данных", "Пожалуйста, подождите",
					null, new BackgroundTask() {
						public void update() {
						}

						public void run() {
							if (lastAction == 3) {
								schedule.previous();
								// Wraps the return screen's cursor backward: with 5 items, cursor
								// 0 becomes (0 + 5 - 1) % 5 = 4.
								Main.midlet.canvas.returnScreen.cursor = (Main.midlet.canvas.returnScreen.cursor
										+ Main.midlet.canvas.returnScreen.getItemCount() - 1)
										% Main.midlet.canvas.returnScreen.getItemCount();
								Main.midlet.canvas.returnScreen
										.setTopIndex(Main.midlet.canvas.returnScreen.cursor);
							} else if (lastAction == 4) {
								schedule.next();
								Main.midlet.canvas.returnScreen.cursor = (Main.midlet.canvas.returnScreen.cursor + 1)
										% Main.midlet.canvas.returnScreen.getItemCount();
								Main.midlet.canvas.returnScreen
										.setTopIndex(Main.midlet.canvas.returnScreen.cursor);
							} else if (lastAction == 10) {
								day--;
							} else if (lastAction == 11) {
								day++;
							}
							// Switching channel while the main screen cursor is 0 resets the day
							// and focus time to now, stepping back a day if now is before the day
							// start.
							if ((lastAction == 3 || lastAction == 4)
									&& Main.midlet.canvas.mainScreen.cursor == 0) {
								day = (int) ((System.currentTimeMillis() / 60000
										+ Settings.getTimeZoneOffset() + Settings
										.getDaylightOffset()) / 1440);
								focusTime = (int) ((System.currentTimeMillis() / 60000
										+ Settings.getTimeZoneOffset() + Settings
										.getDaylightOffset()) % 1440);
								if (focusTime < Settings.getDayStart()) {
									day--;
									focusTime += 1440;
								}
							}
							// Reloads at the new channel position; the height, scrollbar and image
							// caches are cleared so they are rebuilt for the new list.
							load(schedule, schedule.index);
							itemHeights = null;
							scrollbarImage = null;
							setMessage(schedule.current().formatLabel(
									schedule.index + 1), false);
							if (wasActive)
								setActive(true);
							getBodyHeight();
							updateTime();
							image = null;
							scrollToTime(focusTime);
							setDay(day);
						}
					});
			break;
		}
		// Every action still goes to the base handler. A non-zero result means the view moved, so
		// the stored scroll time is dropped.
		int rc = super.handleKey(action);
		if (rc != 0)
			scrollTime = -1;
		return rc;
	}

	public final synchronized void scrollToTime(int m) {
		// Folds m into the window: with a day start of 300, 1800 becomes 360. It then adds 1440
		// when the window starts on the next stored day, and tops the list at the last item
		// starting at or before m.
		while (m >= Settings.getDayStart() + 1440)
			m -= 1440;
		scrollTime = m;
		int d = Settings.getDayStart();
		int mustBeDisplayed = Settings.getSourceOffset()
				+ Settings.getTimeZoneOffset() + schedule.current().offset
				+ Settings.getDayEndOffset();
		if (d < mustBeDisplayed)
			m += 1440;
		int index = 0;
		while (index < getItemCount() - 1 && ((TimedEntryItem) getItem(index + 1)).getAbsoluteMinutes() <= m)
			index++;
		setTopIndex(index);
	}

	public final boolean hasSelection() {
		return active;
	}

	public final void setActive(boolean value) {
		active = value;
		if (value) {
			// The selection starts at the top row. If that row does not fit, or the main cursor is
			// not 0, it advances until its offset reaches half the body height. The row is painted
			// selected into the off-screen image, and then the flag is cleared.
			if (getItemCount() > 0) {
				Graphics g = getImage().getGraphics();
				selectedOffset = scrollOffset;
				cursor = topIndex;
				if (topItemOffset + getItemHeight(topItemPos) >= getBodyHeight()
						|| Main.midlet.canvas.mainScreen.cursor != 0) {
					while (cursor < getItemCount() - 1
							&& selectedOffset + getItemHeight(cursor) < getBodyHeight() / 2) selectedOffset += getItemHeight(cursor++);
				}
				((TimedEntryItem) getItem(cursor)).selected = true;
				g.translate(-g.getTranslateX(), selectedOffset - g.getTranslateY());
				getItem(cursor).paint(g);
				((TimedEntryItem) getItem(cursor)).selected = false;
				repaintCanvas();
			}
		} else {
			// Deselecting repaints the row unselected. The marks are then saved for startDay, and
			// for startDay + 1 when next-day entries are shown, unless the list is a placeholder;
			// storage errors are ignored.
			if (cursor >= 0) {
				scrollTime = -1;
				Graphics g = getImage().getGraphics();
				g.translate(-g.getTranslateX(), selectedOffset - g.getTranslateY());
				((TimedEntryItem) getItem(cursor)).selected = false;
				getItem(cursor).paint(g);
				selectedOffset = 0;
				cursor = -1;
				repaintCanvas();
			}
			try {
				if (firstProgramCode() >= 0) {
					(new Alarm(startDay, schedule.current().recordId, programs)).saveSelection();
					if (count > 0)
						(new Alarm(startDay + 1, schedule.current().recordId, nextPrograms)).saveSelection();
				}
			} catch (RecordStoreException ex) {
			} catch (IOException ex) {
			}
		}
	}

	public final void onSelect() {
		if (active) {
			Graphics g = getImage().getGraphics();
			g.translate(-g.getTranslateX(), selectedOffset - g.getTranslateY());
			((TimedEntryItem) getItem(cursor)).marked = !((TimedEntryItem) getItem(cursor)).marked;
			if (Settings.isRemindersEnabled() && ((TimedEntryItem) getItem(cursor)).minutes >= 0) {
				// Absolute minute of the programme: for example, baseDay 20000 and item 1260 give
				// 28801260.
				int t = baseDay * 24 * 60 + ((TimedEntryItem) getItem(cursor)).getAbsoluteMinutes();
				// The marks are saved and the alert time cleared when a newly marked programme is
				// still ahead and earlier than any pending alert, or when the unmarked programme
				// was exactly the pending alert.
				if ((((TimedEntryItem) getItem(cursor)).marked && System.currentTimeMillis() / 60000 + Settings.getTimeZoneOffset() + Settings.getDaylightOffset() < t
						&& (Main.midlet.getAlertTime() < 0 || Main.midlet
								.getAlertTime() > t))
						|| (!((TimedEntryItem) getItem(cursor)).marked && Main.midlet.getAlertTime() == t)) {
					try {
						(new Alarm(startDay, 
								schedule.current().recordId, programs)).saveSelection();
						if (count > 0) {
							(new Alarm(startDay + 1, 
									schedule.current().recordId, nextPrograms)).saveSelection();
						}
					} catch (RecordStoreException ex1) {
					} catch (IOException ex1) {
					}
					Main.midlet.clearAlertTime();
				}
			}
			((TimedEntryItem) getItem(cursor)).selected = true;
			getItem(cursor).paint(g);
			((TimedEntryItem) getItem(cursor)).selected = false;
			repaintCanvas();
		} else {
			setActive(true);
			Main.midlet.canvas.setFooter(Main.midlet.get_programListViewFooter());
		}

	}

	public final ListItem getItem(int index) {
		// With 10 programs and offset 3, indices 0 to 6 map to programs[3..9] and index 7 to
		// nextPrograms[0].
		if (programs == null || index < 0 || index > getItemCount())
			return null;
		if (index < programs.length - offset)
			return programs[index + offset];
		if (nextPrograms != null)
			return nextPrograms[index - (programs.length - offset)];
		return null;
	}

	private TimedEntryItem getNextItem(int index) {
		// Uses the same mapping as getItem, applied to index + 1.
		if (programs == null || index < 0 || index > getItemCount()){
			return null;
		}
		
		if (index + 1 < programs.length - offset){
			return programs[index + 1 + offset];
		}
		
		if (nextPrograms != null && index + 1 - (programs.length - offset) >= 0){
			return nextPrograms[index + 1 - (programs.length - offset)];
		}
		
		return null;
	}

	public final int getItemCount() {
		if (programs == null)
			return 0;
		// The total is programs past offset plus count, clamped to 0 if negative.
		int n = programs.length - offset + count;
		if (n >= 0)
			return n;
		return 0;
	}
}
