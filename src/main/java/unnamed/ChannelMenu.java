/*
 * Background task behind a main-menu command that lists the user's selected channels. Each
 * selected channel is numbered from 1 and placed in an ItemListMenu opened through ChannelOpener
 * and set to the command's stored day. With no selection, a one-entry placeholder schedule is
 * shown instead. Both paths queue the screen and the back-to-main-menu footer on the midlet's
 * canvas.
 */
package unnamed;

import mobi.quamerio.main.Main;

public final class ChannelMenu extends BackgroundTask {
    private final MainMenuListener holder;

    public ChannelMenu(MainMenuListener holder) {
        this.holder = holder;
    }

    public final void run() {
        int[] selection;
        if ((selection = PageEntry.loadSelection()).length > 0) {
            TimedTextItem[] items = new TimedTextItem[selection.length];
            int i = 0;
            for (int i1 = 0; i1 < selection.length; i1++) {
                // formatLabel receives the 1-based position in the selection, not the stored entry
                // number.
                items[i++] = new TimedTextItem(PageEntry.loadEntry(selection[i1]).formatLabel(i1 + 1));
            }
            MainMenuListener.getMenu(this.holder).parentScreen = new ItemListMenu(
                    MainMenuListener.getMenu(this.holder).items[this.holder.command].text, items, new ChannelOpener(this));
            // For command 0, the stored day is reset to today's day number: local minutes since
            // the epoch divided by 1440. So 2000000 local minutes gives day 1388.
            if (this.holder.command == 0) {
                MainMenuListener.getMenu(this.holder).dayStamps[0] = (int) (((System.currentTimeMillis() / 60000 + Settings.getTimeZoneOffset()) + Settings.getDaylightOffset()) / 1440);
            }
            MainMenuListener.getMenu(this.holder).parentScreen.setScrollOffset(MainMenuListener.getMenu(this.holder).dayStamps[this.holder.command]);
            Main.midlet.canvas.pendingScreen = MainMenuListener.getMenu(this.holder).parentScreen;
        } else {
            ProgramSchedule schedule;
            schedule = new ProgramSchedule();
            schedule.setText(MainMenuListener.getMenu(this.holder).items[this.holder.command].text);
            SortedItemVector programs;
            programs = new SortedItemVector();
            // Start and end of -1 make ProgramEntry print no times, and a null description leaves
            // only the title line.
            programs.insertSorted(new ProgramEntry(-1, -1, null, 0, "Нет выбранных каналов", 0));
            schedule.setPrograms(programs);
            Main.midlet.canvas.pendingScreen = schedule;
        }
        Main.midlet.canvas.pendingFooter = Main.midlet.get_backToMainMenuFooter();
    }

    public final void update() {
    }

    public static MainMenuListener getHolder(ChannelMenu channelMenu) {
        return channelMenu.holder;
    }
}
