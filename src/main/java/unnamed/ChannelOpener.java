/*
 * Reacts to a channel being picked in a menu by building a ProgramGuide for that channel on a
 * background task and queuing it, with the programme list footer, as the next screen. The return
 * screen is set before the task starts. The task then positions a schedule cursor on the chosen
 * channel and picks the day stamp by the holder's command; for command 0 it also scrolls the guide
 * to the current local time.
 */
package unnamed;

import mobi.quamerio.main.Main;

public final class ChannelOpener implements ActionListener {
	private final ChannelMenu parent;
	public int index;

	public ChannelOpener(ChannelMenu parent) {
		super();
		this.parent = parent;
	}

	public final void onItemSelected(int position) {
		Main.midlet.canvas.returnScreen = MainMenuListener.getMenu(
				ChannelMenu.getHolder(parent)).parentScreen;
		// The position is kept in a field because the anonymous task reads it later, after this
		// method has returned.
		index = position;
		LoadingScreen.launch("Подготовка данных", "Пожалуйста, подождите",
				null, new BackgroundTask() {
					public void update() {
					}

					public void run() {
						CyclicCursor periods = new CyclicCursor(PageEntry
								.loadSelection());
						if (ChannelMenu.getHolder(parent).command == 0) {
							// Command 0 refreshes dayStamps[0] to today's local day number:
							// minutes since the epoch, plus the time-zone and daylight offsets,
							// divided by 1440 minutes per day.
							MainMenuListener
									.getMenu(ChannelMenu.getHolder(parent)).dayStamps[0] = (int) ((System
									.currentTimeMillis()
									/ 60000
									+ Settings.getTimeZoneOffset() + Settings
									.getDaylightOffset()) / 1440);
						}
						ProgramGuide guide = new ProgramGuide(MainMenuListener.getMenu(
								ChannelMenu.getHolder(parent)).dayStamps[ChannelMenu.getHolder(parent).command]);
						Main.midlet.canvas.pendingScreen = guide;
						Main.midlet.canvas.pendingFooter = Main.midlet
								.get_programListFooter();
						if (ChannelMenu.getHolder(parent).command != 0) {
							guide.load(periods, index);
						} else {
							// Minute within the local day. Before the configured day start it
							// belongs to the previous guide day, so the day steps back and 1440 is
							// added. For example, 120 with a day start of 300 becomes 1560.
							int t = (int) ((System.currentTimeMillis() / 60000
									+ Settings.getTimeZoneOffset() + Settings
									.getDaylightOffset()) % 1440);
							if (t < Settings.getDayStart()) {
								guide.setDay(guide.day - 1);
								t += 1440;
							}
	
							guide.load(periods, index);
							guide.scrollToTime(t);
						}
					}
				});

	}
}
