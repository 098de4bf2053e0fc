package unnamed;

import javax.microedition.lcdui.Graphics;

import mobi.quamerio.main.Main;

public final class WaitDialog extends CanvasScreen implements Runnable
{
    public static String title;
    public static String status;
    public static BackgroundTask worker;
    public static boolean cancelled;
    private static Thread instance;
    public static Thread loader;

    private TimedTextItem title_item;


    private WaitDialog(String label, String header, String message, BackgroundTask task)
    {
        setTitle(header);

        task.display = this;
        worker = task;
        cancelled = false;
        Main.midlet.canvas.backScreen = Main.midlet.canvas.emptyFooter;
        Main.midlet.canvas.lastAlertTime = Main.midlet.canvas.previousScreen;

        Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());

        setLabel(label);

        Main.midlet.canvas.interactive = false;
        Main.midlet.canvas.selectedIndex = 0;
        Main.midlet.canvas.setScreen(this);

        showMessage(message);

        instance = new Thread(this);
        instance.start();
    }


    public static Thread launch(String label, String header, String message, BackgroundTask task)
    {
        new WaitDialog(label, header, message, task);
        return instance;
    }



    public final void run()
    {
        // run the task on its own thread and wait for it to finish
        loader = new Thread(worker);
        loader.start();
        try { loader.join(); } catch (InterruptedException e) {}
        loader = null;

        if (!cancelled) {
            Main.midlet.canvas.restoreScreen();
            worker.update();
        }

        title = null;
        title_item = null;
        status = null;
        worker = null;
        instance = null;
    }


    public final void paintTitle()
    {
        Graphics g = getCanvas().getGraphics();
        g.setColor(Settings.getBackgroundColor());
        g.fillRect(0, 0, getWidth(), getHeight());

        title_item = new TimedTextItem(title);
        int h = title_item.measureHeight(g);
        if (h + 16 < getHeight())
            g.translate(-g.getTranslateX(), (getHeight() - h) / 2 - g.getTranslateY());
        else
            g.translate(-g.getTranslateX(), -g.getTranslateY());

        title_item.draw(g);
    }


    public final synchronized void drawProgress(int rate)
    {
        Graphics g = getCanvas().getGraphics();
        int h = title_item.measureHeight(g);
        if (h + 16 < getHeight())
            g.translate(-g.getTranslateX(), (getHeight() + h) / 2 - g.getTranslateY());
        else
            g.translate(-g.getTranslateX(), h - g.getTranslateY());

        // rate is given in thousandths of the full bar
        g.setColor(Settings.getBorderColor());
        g.drawRect(3, 1, getWidth() - 7, 6);
        g.setColor(Settings.getProgressColor());
        g.fillRect(4, 2, (getWidth() - 8) * rate / 1000, 5);

        flush();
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

} /* WaitDialog */
