package unnamed;

import javax.microedition.lcdui.Canvas;

import mobi.quamerio.main.Main;

public abstract class BackgroundTask implements Runnable {

    private int refreshRate;
    public LoadingScreen display;

    public abstract void update();

    public final boolean isActive() {
        return LoadingScreen.cancelled;
    }

    public final void setRefreshRate(int itemCount) {
        this.refreshRate = itemCount;
        if (this.display != null) {
            // Redraw progress indicator
            display.drawProgress(itemCount);
        }
    }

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
        if (this.refreshRate > 0) {
            display.drawProgress(refreshRate);
        } else {
            ((Canvas) Main.midlet.canvas).repaint();
        }
    }

    public abstract void run();
}
