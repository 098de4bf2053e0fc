/*
 * Shows a waiting screen while a BackgroundTask runs on its own thread, and draws the task's
 * progress as a bar under a centered title. launch saves the canvas's current screen and footer as
 * pending, shows this screen with the message in a footer, and starts a thread that runs the task
 * and waits for it. When the task ends without being cancelled, the canvas returns to its pending
 * screen and the task's update is called. All state sits in static fields, so a second launch
 * replaces the state of the first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import mobi.quamerio.main.Main;

public final class LoadingScreen extends CanvasScreen implements Runnable
{
    public static String title;
    public static String status;
    public static BackgroundTask worker;
    public static boolean cancelled;
    private static Thread instance;
    public static Thread loader;

    private TimedTextItem title_item;


    /**
     * A task may replace canvas.pendingScreen while it runs, as AnnouncementOpener's task does, to
     * choose the screen shown afterwards.
     */
    private LoadingScreen(String label, String header, String message, BackgroundTask task)
    {
        setTitle(header);

        task.display = this;
        worker = task;
        cancelled = false;
        Main.midlet.canvas.pendingFooter = Main.midlet.canvas.footer;
        Main.midlet.canvas.pendingScreen = Main.midlet.canvas.screen;

        Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());

        setText(label);

        Main.midlet.canvas.repeating = false;
        Main.midlet.canvas.repeatCount = 0;
        Main.midlet.canvas.setScreen(this);

        showMessage(message);

        instance = new Thread(this);
        instance.start();
    }


    /**
     * Returns the thread that waits for the task; the task's own thread is held in loader.
     */
    public static Thread launch(String label, String header, String message, BackgroundTask task)
    {
        new LoadingScreen(label, header, message, task);
        return instance;
    }



    public final void run()
    {
        // run the task on its own thread and wait for it to finish
        loader = new Thread(worker);
        loader.start();
        try { loader.join(); } catch (InterruptedException e) {}
        // from here Отмена does nothing: FooterBar cancels only while status is set, under this lock
        synchronized (LoadingScreen.class) {
            status = null;
        }
        loader = null;

        if (!cancelled) {
            Main.midlet.canvas.returnToPendingScreen();
            worker.update();
        }

        title = null;
        title_item = null;
        status = null;
        worker = null;
    }


    public final void renderBody()
    {
        Graphics g = getImage().getGraphics();
        g.setColor(Settings.getBackgroundColor());
        g.fillRect(0, 0, getWidth(), getBodyHeight());

        title_item = new TimedTextItem(title);
        int h = title_item.measureHeight(g);
        // The title is centered only when it leaves more than 16 pixels of body free; otherwise it
        // starts at the top.
        if (h + 16 < getBodyHeight())
            g.translate(-g.getTranslateX(), (getBodyHeight() - h) / 2 - g.getTranslateY());
        else
            g.translate(-g.getTranslateX(), -g.getTranslateY());

        title_item.paint(g);
    }


    public final synchronized void drawProgress(int progress)
    {
        Graphics g = getImage().getGraphics();
        int h = title_item.measureHeight(g);
        if (h + 16 < getBodyHeight())
            g.translate(-g.getTranslateX(), (getBodyHeight() + h) / 2 - g.getTranslateY());
        else
            g.translate(-g.getTranslateX(), h - g.getTranslateY());

        // progress is given in thousandths of the full bar
        g.setColor(Settings.getBorderColor());
        g.drawRect(3, 1, getWidth() - 7, 6);
        g.setColor(Settings.getProgressColor());
        // On a screen 128 pixels wide the fill spans up to 120 pixels, so progress 500 fills 60.
        g.fillRect(4, 2, (getWidth() - 8) * progress / 1000, 5);

        repaintCanvas();
    }


    public static void setTitle(String header)
    {
        title = header;
    }


    public static void showMessage(String message)
    {
        status = message;
        FooterBar footer = new FooterBar();
        footer.setTexts("", status);
        Main.midlet.canvas.setFooter(footer);
    }

} /* LoadingScreen */
