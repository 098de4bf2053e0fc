/*
 * Base for runnable jobs that report through a LoadingScreen: subclasses implement run and update
 * and call the final helpers, which forward progress, status and messages to the attached display
 * or to LoadingScreen's static members. Cancellation is read from the shared static
 * LoadingScreen.cancelled flag.
 */
package unnamed;


import mobi.quamerio.main.Main;

public abstract class BackgroundTask implements Runnable {

    private int progress;
    public LoadingScreen display;

    public abstract void update();

    public final boolean isCancelled() {
        return LoadingScreen.cancelled;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
        if (this.display != null) {
            // Redraw progress indicator
            display.drawProgress(progress);
        }
    }

    /**
     * Requires display to be set, as refresh does; only setProgress tolerates a null display.
     */
    public final void setStatus(String status) {
        display.setText(status);
    }

    public final void showInfo(String info) {
        LoadingScreen.setTitle(info);
    }

    public final void showWarning(String warning) {
        LoadingScreen.showMessage(warning);
    }

    public final void refresh() {
        display.renderBody();
        if (this.progress > 0) {
            display.drawProgress(progress);
        } else {
            Main.midlet.canvas.repaint();
        }
    }

    public abstract void run();
}
