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
		Main.midlet.screenManager.currentScreen = MainMenuListener.stateOf(
				ChannelMenu.getRoot(parent)).screen;
		index = position;
		LoadingScreen.launch("Подготовка данных", "Пожалуйста, подождите",
				null, new BackgroundTask() {
					public void update() {
					}

					public void run() {
						CyclicCursor periods = new CyclicCursor(Channel
								.allIds());
						if (ChannelMenu.getRoot(parent).selected == 0) {
							MainMenuListener
									.stateOf(ChannelMenu.getRoot(parent)).dayStamps[0] = (int) ((System
									.currentTimeMillis()
									/ 60000
									+ Preferences.getUtcOffset() + Preferences
									.getDstOffset()) / 1440);
						}
						ProgramGuide guide = new ProgramGuide(MainMenuListener.stateOf(
								ChannelMenu.getRoot(parent)).dayStamps[ChannelMenu.getRoot(parent).selected]);
						Main.midlet.screenManager.backScreen = guide;
						Main.midlet.screenManager.footer = Main.midlet
								.get_programListFooter();
						if (ChannelMenu.getRoot(parent).selected != 0) {
							guide.load(periods, index);
						} else {
							int t = (int) ((System.currentTimeMillis() / 60000
									+ Preferences.getUtcOffset() + Preferences
									.getDstOffset()) % 1440);
							if (t < Preferences.getDayStart()) {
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
