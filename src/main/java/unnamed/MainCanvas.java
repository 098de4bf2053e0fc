/*
 * Hosts the current screen and a footer bar on one canvas. Event callbacks only record the last
 * key in volatile fields, and a thread started by the constructor polls them every 10 ms to
 * dispatch. Soft keys become footer commands 1 and 2, directions and the keys 1, 7, 3, 9, 0, * and
 * # become BaseScreen.handleKey codes 1 to 11, and fire selects. Screen size can be forced by the
 * Force-Screen-Width and Force-Screen-Height application properties, and every layout splits the
 * height between the screen above and the footer below. playMusic starts a bundled tune, and while
 * that tune is playing the next key press only stops it.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MainCanvas extends Canvas implements Runnable {
	public int width;
	public int height;
	/**
	 * Positive values override the reported canvas size; 0, a missing property or an unparsable
	 * property means the real size is used.
	 */
	public int forcedWidth;
	public int forcedHeight;
	public CanvasScreen screen;
	/**
	 * Screen and footer that returnToPendingScreen swaps in later.
	 */
	public CanvasScreen pendingScreen;
	public BaseScreen returnScreen;
	public BaseScreen announceScreen;
	public DayListScreen mainScreen;
	public FooterBar footer;
	public FooterBar pendingFooter;
	/**
	 * The Player for the tune started by playMusic; it is null when nothing was started or after a
	 * key stopped it.
	 */
	private Object player;
	public volatile boolean keyPending;
	public volatile int lastKey;
	/** Keys pressed so far: a key pressed while another is handled is not cleared with it */
	private volatile int keyCount;
	/**
	 * While true, run re-fires lastKey at intervals to repeat a held key in software.
	 */
	public volatile boolean repeating;
	/**
	 * Set by the first key release; until then run never advances repeatCount.
	 */
	public volatile boolean keyReleasedOnce;
	public volatile int repeatCount;
	private int pointerX = -1;
	private int pointerY = -1;

	public MainCanvas() {
		readScreenSize();
		new Thread(this).start();
	}

	private void readScreenSize() {
		String prop;
		prop = mobi.quamerio.main.Main.midlet.getAppProperty("Force-Screen-Width");
		if (prop != null) {
			try {
				forcedWidth = Integer.parseInt(prop);
			} catch (NumberFormatException e) {
				forcedWidth = 0;
			}
		} else {
			forcedWidth = 0;
		}
		prop = mobi.quamerio.main.Main.midlet.getAppProperty("Force-Screen-Height");
		if (prop != null) {
			try {
				forcedHeight = Integer.parseInt(prop);
			} catch (NumberFormatException e) {
				forcedHeight = 0;
			}
		} else {
			forcedHeight = 0;
		}
		width = (forcedWidth > 0) ? forcedWidth : getWidth();
		height = (forcedHeight > 0) ? forcedHeight : getHeight();
	}

	public final void keyPressed(int key) {
		keyCount++;
		lastKey = key;
		keyPending = true;
		// Modes 2 and above use the software repeat in run instead of platform repeat events.
		if (Settings.keyMode() >= 2) {
			repeating = true;
		}
		repeatCount = 0;
	}

	public final void keyReleased(int key) {
		if (!keyReleasedOnce) {
			keyReleasedOnce = true;
			// In mode 3 the first release switches the stored repeat mode to 2 and persists it.
			if (Settings.keyMode() == 3) {
				Settings.setKeyRepeatMode(2);
				Settings.save();
			}
		}
		repeating = false;
		repeatCount = 0;
	}

	public final void keyRepeated(int key) {
		// Only mode 1 treats platform repeat events as new presses.
		if (Settings.keyMode() == 1) {
			keyCount++;
			lastKey = key;
			keyPending = true;
			repeatCount = 0;
		}
	}

	public final void run() {
		while (true) {
			// Software key repeat while a key is held down
			if (repeating) {
				// repeatCount grows once per 10 ms cycle. At 21 the key fires again and the count
				// drops to 12, so the first repeat comes after 21 cycles and each later one after
				// 9.
				if (repeatCount > 20) {
					keyPending = true;
					repeatCount = 12;
				} else if (keyReleasedOnce) {
					repeatCount = repeatCount + 1;
				}
			}
			// Snapshot of the press count, compared at the end of the cycle to tell whether
			// another press arrived meanwhile.
			int taken = keyCount;
			if (keyPending) {
				int key = lastKey;
				taken = keyCount;
				// A key pressed while the tune plays stops and closes the player and does nothing
				// else.
				if (Settings.soundEnabled() && player != null &&
						((Player) player).getState() == Player.STARTED) {
					try {
						((Player) player).stop();
					} catch (Exception ignore) {
					}
					((Player) player).close();
					player = null;
				} else if (Settings.isMinimizeKey(key)) {
					mobi.quamerio.main.Main.midlet.minimizeApp();
				} else if (Settings.isLeftSoftKey(key)) {
					if (footer != null) {
						footer.handleCommand(1);
					}
					repeating = false;
				} else if (Settings.isRightSoftKey(key)) {
					if (footer != null) {
						footer.handleCommand(2);
					}
					repeating = false;
				} else if (screen != null) {
					int gameAction = 0;
					try {
						// getGameAction may throw for codes that the device does not map; the key
						// then falls through to the digit checks.
						gameAction = getGameAction(key);
					} catch (Exception ignore) {
					}
					if (gameAction == UP) {
						if (screen instanceof BaseScreen) {
							((BaseScreen) screen).handleKey(1);
						}
					} else if (gameAction == DOWN) {
						if (screen instanceof BaseScreen) {
							((BaseScreen) screen).handleKey(2);
						}
					} else if (gameAction == LEFT) {
						if (screen instanceof BaseScreen) {
							((BaseScreen) screen).handleKey(3);
						}
					} else if (gameAction == RIGHT) {
						if (screen instanceof BaseScreen) {
							((BaseScreen) screen).handleKey(4);
						}
					} else if (key == '1') {
						if (screen instanceof BaseScreen) {
							((BaseScreen) screen).handleKey(5);
						}
					} else if (key == '7') {
						if (screen instanceof BaseScreen) {
							((BaseScreen) screen).handleKey(6);
						}
					} else if (key == '3') {
						if (screen instanceof BaseScreen) {
							((BaseScreen) screen).handleKey(7);
						}
					} else if (key == '9') {
						if (screen instanceof BaseScreen) {
							((BaseScreen) screen).handleKey(8);
						}
					} else if (key == '0') {
						if (screen instanceof BaseScreen) {
							((BaseScreen) screen).handleKey(9);
						}
					} else if (key == '*') {
						if (screen instanceof BaseScreen) {
							((BaseScreen) screen).handleKey(10);
						}
					} else if (key == '#') {
						if (screen instanceof BaseScreen) {
							((BaseScreen) screen).handleKey(11);
						}
					} else if (gameAction == FIRE) {
						// Fire is dispatched by screen type, and the first matching type wins.
						if (screen instanceof ProgramGuide) {
							((ProgramGuide) screen).onSelect();
						} else if (screen instanceof ItemListMenu) {
							((ItemListMenu) screen).onSelect();
						} else if (screen instanceof MenuList) {
							((MenuList) screen).refreshSelected(false);
						}
						repeating = false;
					}
				}
			}
			// a key pressed while this one was handled stays pending
			if (keyCount == taken) {
				keyPending = false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException ignore) {
			}
		}
	}

	public final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
	}

	public final void pointerReleased(int x, int y) {
		// A tap inside the footer triggers the soft key of the half it was made in
		if (footer != null) {
			int footerHeight = footer.getBarHeight();
			int footerTop = height - footerHeight;
			// Press and release must both fall below footerTop and in the same half of the width,
			// so a drag across the middle triggers nothing.
			if (pointerY > footerTop && y > footerTop) {
				if (x < width / 2 && pointerX < width / 2) {
					footer.handleCommand(1);
				} else if (x >= width / 2 && pointerX >= width / 2) {
					footer.handleCommand(2);
				}
			}
		}
		// Cleared so that a release without a recorded press matches no footer half.
		pointerX = -1;
		pointerY = -1;
	}

	public final void paint(Graphics graphics) {
		int currentWidth = getWidth();
		int currentHeight = getHeight();
		// A change is found by comparing against the stored size. With a forced size these differ,
		// so the layout is redone on every paint.
		if (currentWidth != width || currentHeight != height) {
			sizeChanged(currentWidth, currentHeight);
		}
		if (screen != null)
			screen.paint(graphics);

		if (footer != null)
			footer.paint(graphics);

	}

	public final void setFooter(FooterBar newFooter) {
		int footerHeight;
		if (newFooter != null)
			footerHeight = newFooter.getBarHeight();
		else
			footerHeight = 0;

		// The screen gets the height above the footer. For example, a height of 320 and a footer
		// of 30 gives the screen 0..290 and puts the footer at y 290.
		if (screen != null)
			screen.setLayout(this, 0, 0, width, height -
				footerHeight);

		if (newFooter != null)
			newFooter.setLayout(this, 0, height - footerHeight, width, footerHeight);

		footer = newFooter;
		repaint();
	}

	public final void setScreen(CanvasScreen newScreen) {
		if (screen != null)
			screen.reset();

		// The new screen is not laid out here; a following setFooter or sizeChanged does that.
		newScreen.updateTime();
		screen = newScreen;
	}

	public final void returnToPendingScreen() {
		if (pendingScreen != null) {
			// With screen cleared, the empty footer lays out no screen and setScreen does not
			// reset the outgoing one. The final setFooter then lays out the pending screen, at
			// full height when pendingFooter is null.
			screen = null;
			setFooter(mobi.quamerio.main.Main.midlet.get_emptyFooter());
			setScreen(pendingScreen);
			pendingScreen = null;
			setFooter(pendingFooter);
			pendingFooter = null;
			repaint();
		}
	}

	public final void sizeChanged(int width0, int height0) {
		if (forcedWidth > 0)
			width = forcedWidth;

		else
			width = width0;

		if (forcedHeight > 0)
			height = forcedHeight;

		else
			height = height0;

		int footerHeight;
		if (footer != null)
			footerHeight = footer.getBarHeight();
		else
			footerHeight = 0;

		if (screen != null)
			screen.setLayout(this, 0, 0, width, height -
				footerHeight);

		if (footer != null)
			footer.setLayout(this, 0, height - footerHeight, width, footerHeight);

	}

	public final void playMusic() {
		if (Settings.soundEnabled()) {
			try {
				InputStream songStream = null;
				// Tries /1.mp3, then /1.wav, then /1.midi. A missing resource or a failed player
				// leaves songStream null, which moves on to the next format.
				String name = "/1.mp3";
				songStream = mobi.quamerio.main.Main.midlet.getClass().getResourceAsStream(name);

				if (songStream != null) {
					try {
						// The sound setting is checked again just before the player is created.
						if (Settings.soundEnabled()) {
							player = Manager.createPlayer(songStream, "audio/mpeg");
							((Player) player).start();
						}
					} catch (Exception ignore) {
						songStream.close();
						songStream = null;

					}
				}
				if (songStream == null) {
					name = "/1.wav";
					songStream = mobi.quamerio.main.Main.midlet.getClass().getResourceAsStream(name);

					if (songStream != null) {
						try {
							if (Settings.soundEnabled()) {
								player = Manager.createPlayer(songStream, "audio/x-wav");
								((Player) player).start();
							}
						} catch (Exception ignore) {
							songStream.close();
							songStream = null;

						}
					}
				}
				if (songStream == null) {
					name = "/1.midi";
					songStream = mobi.quamerio.main.Main.midlet.getClass().getResourceAsStream(name);

					if (songStream != null) {
						try {
							if (Settings.soundEnabled()) {
								player = Manager.createPlayer(songStream, "audio/midi");
								((Player) player).start();
							}
						} catch (Exception ignore) {
							songStream.close();
							songStream = null;

						}
					}
				}
			} catch (Exception ignore) {

			}
		}
	}
}
