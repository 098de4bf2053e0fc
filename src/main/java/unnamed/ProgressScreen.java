/*
 * Shows a progress screen while a Task runs on its own thread. startLoading saves the canvas's
 * ticker, menu and commands, shows this view and starts a controller thread. That thread starts
 * the worker in loaderThread, waits for it, then restores the saved canvas and calls onComplete,
 * unless the user cancelled. The state is held in static fields shared by every instance, and the
 * class lock orders a cancel against the end of the worker.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import mobi.quamerio.main.Main;

public final class ProgressScreen extends BaseView implements Runnable {
	public static String title;
	public static String cancelLabel;
	public static Task worker;
	public static boolean cancelled;
	private static Thread thread;
	public static Thread loaderThread;
	private static Command cancelCommand;
	private TitleBox titleBox;

	private ProgressScreen(String text, String title, String cancelLabel, Task worker) {
		// renderContent reads the static title, so the title is set before anything here can
		// render.
		setTitle(title);
		ProgressScreen.worker = worker;
		ProgressScreen.worker.owner = this;
		ProgressScreen.cancelled = false;
		Main.midlet.canvas.savedTicker = Main.midlet.canvas.ticker;
		Main.midlet.canvas.savedMenu = Main.midlet.canvas.menu;
		Main.midlet.canvas.savedCommands = Main.midlet.canvas.commands;
		Main.midlet.canvas.reset();
		setText(text);
		Main.midlet.canvas.inputLocked = false;
		Main.midlet.canvas.mode = 0;
		Main.midlet.canvas.show(this);
		setCancelLabel(cancelLabel);
		thread = new Thread(this);
		thread.start();
	}

	public static Thread startLoading(final String text, String title, final String cancelLabel, final Task worker) {
		new ProgressScreen(text, title, cancelLabel, worker);
		// Returns the controller thread, which ends only after the completion or cancel path has
		// finished, so a caller can join it.
		return thread;
	}

	public final void run() {
		loaderThread = new Thread(worker);
		loaderThread.start();
		try { loaderThread.join(); } catch (final InterruptedException ex) {}
		// From here a cancel does nothing: the command handler checks cancelLabel under this lock.
		synchronized(ProgressScreen.class) {
			cancelLabel = null;
		}
		loaderThread = null;
		cancelCommand = null;
		// On cancel the command handler has already restored the screen, and the reset and
		// onComplete are skipped.
		if(!cancelled) {
			Main.midlet.canvas.reset();
			Main.midlet.canvas.restore();
			worker.onComplete();
		}
		title = null;
		titleBox = null;
		worker = null;
		thread = null;
	}

	public final void renderContent() {
		final Graphics g = getBuffer().getGraphics();
		g.setColor(Config.getBackgroundColor());
		g.fillRect(0, 0, getWidth(), getContentHeight());
		titleBox = new TitleBox(title);
		final int h = titleBox.measureTitle(g);
		// Centres the title when it fits with 16 pixels to spare for the bar below; otherwise it
		// draws from the top. The translation is set absolutely by subtracting the current one.
		if((h + 16) < getContentHeight()) g.translate(-g.getTranslateX(), (getContentHeight() - h)/2 - g.getTranslateY());
		else g.translate(-g.getTranslateX(), -g.getTranslateY());
		titleBox.paintTo(g);
	}
	
	public final synchronized void drawProgress(final int progress) {
		// No title yet (not painted) or no more (run() has ended): nothing to draw the bar under.
		final TitleBox box = titleBox;
		if(box == null) return;
		final Graphics g = getBuffer().getGraphics();
		final int h = box.measureTitle(g);
		// Places the bar just below the centred title: with a content height of 100 and a title
		// height of 20, the title starts at 40 and the bar at 60.
		if((h + 16) < getContentHeight()) g.translate(-g.getTranslateX(), (getContentHeight() + h)/2 - g.getTranslateY());
		else g.translate(-g.getTranslateX(), h - g.getTranslateY());
		g.setColor(Config.getBorderColor());
		g.drawRect(3, 1, getWidth()-7, 6);
		g.setColor(Config.getFillColor());
		// progress is in thousandths: with a width of 108 and progress 500, the fill is
		// 100*500/1000 = 50 pixels.
		g.fillRect(4, 2, (getWidth()-8)*progress/1000, 5);
		repaint2();
	}

	public static void setTitle(final String title) {
		ProgressScreen.title = title;
	}

	public static void setCancelLabel(final String label) {
		cancelLabel = label;
		if(cancelLabel != null) {
			cancelCommand = new Command(cancelLabel, Command.BACK, 1);
			Main.midlet.canvas.addCommand(cancelCommand);
			Main.midlet.canvas.setCommandListener(new CommandListener() {
				public final void commandAction(final Command c, final Displayable d) {
					// cancelLabel is null once the worker has ended, so a late command does nothing.
					synchronized(ProgressScreen.class) {
						if(cancelLabel != null) {
							Main.midlet.canvas.reset();
							cancelled = true;
							// The loader is not stopped; it keeps running at minimum priority, and
							// run() still waits for it before clearing up.
							loaderThread.setPriority(Thread.MIN_PRIORITY);
							Main.midlet.canvas.restore();
						}
					}
				}
			});
		}
	}
}
