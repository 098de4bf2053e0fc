/*
 * Runs the TV-guide application and keeps its reminders. On first start it shows a loading screen,
 * removes old program and announce data once per program day when cleanup is enabled, and then
 * opens the day list. A low-priority thread redraws the clock each minute and raises a reminder
 * screen when the next selected program starts. The reminder state (alertTime, alertItem,
 * lastAlertTime) is shared by that thread, the settings code and the push-alarm code through
 * synchronized methods. Everything else reaches the canvas through the static midlet field, so
 * startApp must run before any other method here.
 */
package mobi.quamerio.main;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.CanvasScreen;
import unnamed.ProgramEntry;
import unnamed.TimedTextItem;
import unnamed.OptionSelector;
import unnamed.MainCanvas;
import unnamed.ChannelList;
import unnamed.Alarm;
import unnamed.ProgramGuide;
import unnamed.ItemListMenu;
import unnamed.ChannelRowItem;
import unnamed.PageEntry;
import unnamed.Announcement;
import unnamed.Settings;
import unnamed.ProgramSchedule;
import unnamed.DayListScreen;
import unnamed.FooterBar;
import unnamed.BackgroundTask;
import unnamed.CheckBoxItem;
import unnamed.MenuList;
import unnamed.LoadingScreen;
import unnamed.CyclicCursor;
import unnamed.ActionListener;
import unnamed.SortedItemVector;

/**
 * Application entry point: it also serves as the body of the reminder thread and as the listener
 * for the exit command.
 */
public class Main extends MIDlet implements Runnable, CommandListener {
    /**
     * Set on first start and never cleared; the anonymous tasks and listeners below use it to
     * reach the canvas.
     */
    public static Main midlet;

    /**
     * Created once in startApp and kept across pause and resume, so screens and their state
     * survive a minimize.
     */
    public MainCanvas canvas;

    /**
     * Built lazily by get_exitCommand, so commandAction can compare against the same instance.
     */
    public Command exitCommand;

    /**
     * Built lazily by get_emptyFooter; saveSetup resets it to null so the next call creates a
     * fresh bar.
     */
    public FooterBar emptyFooter;

    /**
     * Refilled on each buildAnnounceMenu call with the programs of the screen that was current
     * then, replacing any earlier list.
     */
    public static SortedItemVector announces;

    // Экран, на который возвращаемся после выбора в списке.
    public CanvasScreen previousScreen;

    // Сохранение экрана для возврата из напоминания.
    public CanvasScreen savedScreen;

    // Нижний бар экрана, открытого до напоминания.
    public FooterBar backScreen;

    // Время следующей выдачи напоминания.
    private int alertTime;

    // Время предыдущей выдачи напоминания.
    private int lastAlertTime;

    // Программа, для которой будет выдано напоминание.
    private ProgramEntry alertItem;

    // Настройка, для которой открыт список выбора.
    private OptionSelector selectorData;

    /**
     * Handles both first start and resume: when the MIDlet and canvas already exist it only shows
     * the canvas again and returns, without building a second canvas or thread.
     */
    public void startApp() {
        if (midlet != null && canvas != null) {
            // Setting null and then the canvas again makes the canvas current once more after
            // minimizeApp cleared it; the repaint redraws the existing screen.
            Display.getDisplay(this).setCurrent(null);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.repaint();
            return;
        }
        midlet = this;
        canvas = new MainCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        // Full-screen mode is switched on once the canvas is current, before the loading screen
        // draws on it.
        canvas.setFullScreenMode(true);

        try {
            // join blocks startApp until the cleanup task has ended, so the day list below is
            // built only from data that survived the cleanup.
            LoadingScreen.launch(
                    "Запуск",
                    "Миделет запускается, подождите.",
                    null,
                    new BackgroundTask() {
                        public final void run() {
                            // Удаление старой программы.
                            int currentDay = (int) ((System.currentTimeMillis()
                                    / 60000L + Settings.getTimeZoneOffset() + Settings
                                    .getDaylightOffset()) / (24 * 60));
                            // Minutes before the configured day start belong to the previous
                            // program day. Example: day start 360 and local 01:30 gives minute 90,
                            // which is under 360, so the day drops by one.
                            if ((System.currentTimeMillis() / 60000L
                                    + Settings.getTimeZoneOffset() + Settings
                                    .getDaylightOffset()) % (24 * 60) < Settings.getDayStart()) {
                                currentDay--;
                            }

                            // Cleanup runs at most once per program day: only when a mode is set
                            // and the stored last cleanup day is earlier than today.
                            if (Settings.getCleanupMode() > 0
                                    && currentDay > Settings.getLastCleanupDay()) {
                                setStatus("Удаление");
                                showInfo("Удаляется старая программа, подождите.");
                                showWarning("Отмена");
                                refresh();

                                // Only the Monday branch below uses startDate.
                                long startDate = 0;
                                int timeLimit;
                                // The limit is halved to 500 when an announce purge will follow in
                                // the same run, which happens only for modes 1 and 2 with stored
                                // announces; otherwise it is 1000.
                                if (Settings.getCleanupMode() > 0
                                        && Settings.getCleanupMode() < 3
                                        && Announcement.hasEntries()) {
                                    timeLimit = 500;
                                } else {
                                    timeLimit = 1000;
                                }

                                // Bit 1 of the mode picks the first branch and bit 2 the second;
                                // mode 3 has both bits but only the first branch runs. A mode of
                                // exactly 4 passes the check above yet runs neither branch.
                                if ((Settings.getCleanupMode() & 1) > 0) {
                                    // This calendar holds the current instant in GMT with no local
                                    // offset applied, unlike the one used for the announce purge.
                                    Calendar cal = Calendar
                                            .getInstance(TimeZone
                                                    .getTimeZone("GMT"));
                                    cal
                                            .setTime(new Date(
                                                    System
                                                            .currentTimeMillis()));
                                    Alarm.cleanupOldRecords(
                                            cal, this, timeLimit);
                                } else if ((Settings.getCleanupMode() & 2) > 0) {
                                    Calendar cal = Calendar
                                            .getInstance(TimeZone
                                                    .getTimeZone("GMT"));
                                    startDate = System.currentTimeMillis();
                                    cal.setTime(new Date(startDate));
                                    // Steps back one day at a time until the GMT calendar reads
                                    // Monday, at most six steps. Example: on a Thursday it moves
                                    // back three days.
                                    while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                                        startDate -= 24 * 60 * 60 * 1000;
                                        cal.setTime(new Date(startDate));
                                    }
                                    Alarm.cleanupOldRecords(
                                            cal, this, timeLimit);
                                }

                                // Only modes 1 and 2 purge announces; 3 and any mode that carries
                                // the extra 4 from the settings checkbox skip it.
                                if (Settings.getCleanupMode() > 0
                                        && Settings.getCleanupMode() < 3
                                        && Announcement.hasEntries()) {
                                    showInfo("Удаляются старые анонсы, подождите.");
                                    refresh();
                                    Calendar cal = Calendar
                                            .getInstance(TimeZone
                                                    .getTimeZone("GMT"));
                                    // The instant is shifted by the local offsets, so the
                                    // day-of-week fields below give the local weekday rather than
                                    // the GMT one.
                                    cal
                                            .setTime(new Date(
                                                    System
                                                            .currentTimeMillis()
                                                            + (Settings
                                                                    .getTimeZoneOffset()
                                                            + Settings
                                                                    .getDaylightOffset())
                                                            * 60
                                                            * 1000));
                                    // The first flag is true only on Wednesday and the second on
                                    // any day except Monday, both judged by the local weekday.
                                    Announcement.purge(
                                            cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY,
                                            cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY,
                                            this, 500);
                                }

                                // The day is recorded only when the user did not cancel, so an
                                // interrupted cleanup runs again on the next start.
                                if (!isCancelled()) {
                                    Settings.setLastCleanupDay(currentDay);
                                    Settings.save();
                                }
                            }
                        }
                        // Nothing is pushed back to the loading screen while the task runs.
                        public final void update() {}
                    }).join();
        } catch (InterruptedException interrupted) {
        }

        // Built only after join returns, so the list reflects the cleaned records; the main-menu
        // footer is set after the screen.
        canvas.mainScreen = new DayListScreen();
        canvas.setScreen(canvas.mainScreen);
        canvas.setFooter(get_mainMenuFooter());

        // The reminder and clock loop in run() starts here at minimum priority and loops for the
        // life of the application.
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Clears the current displayable; the resume path of startApp puts the canvas back.
     */
    public void minimizeApp() {
        Display.getDisplay(this).setCurrent(null);
    }

    public void pauseApp() {
    }

    /**
     * In alarm mode 1 the push alarm is registered only at exit, so the platform can start the
     * MIDlet again for the next reminder after it has closed.
     */
    public void destroyApp(boolean unconditional) {
        if (Settings.getAlarmMode() == 1) {
            setPushAlarm();
        }

        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Turns alertTime, which is in local minutes since the epoch, back into UTC milliseconds for
     * PushRegistry. It subtracts one minute and both local offsets and adds the alarm advance as
     * stored. Example: alertTime 1000, zone 180, daylight 0, advance 0 gives (1000 - 1 - 180) *
     * 60000 ms. Nothing is registered for 0 (not yet computed) or -1 (no program found), and a
     * security, connection or class error simply leaves no alarm set.
     */
    public synchronized void setPushAlarm() {
        // Будильник регистрируется только при поддержке PushRegistry.
        if (Settings.isPushSupported()) {
            try {
                if (alertTime > 0) {
                    long millis = ((long) (
                            alertTime - 1
                            - Settings.getTimeZoneOffset()
                            - Settings.getDaylightOffset()
                            + Settings.getAlarmAdvance()
                            ))
                            * 60L * 1000L;
                    PushRegistry.registerAlarm(getClass().getName(), millis);
                }
            } catch (SecurityException e) {
            } catch (ConnectionNotFoundException e) {
            } catch (ClassNotFoundException e) {
            }
        }
    }

    /**
     * Synchronized so reads never interleave with scheduleAlert or clearAlertTime running on
     * another thread.
     */
    public synchronized int getAlertTime() {
        return alertTime;
    }

    public synchronized ProgramEntry getAlertItem() {
        return alertItem;
    }

    /**
     * Zero tells the run loop to compute a new reminder on its next pass; the settings code calls
     * this whenever a change may move program times.
     */
    public synchronized void clearAlertTime() {
        alertTime = 0;
        alertItem = null;
    }

    /**
     * Finds the earliest program on the selected channels that starts after the current minute and
     * stores it as the next reminder.
     */
    private synchronized void scheduleAlert() {
        int minuteOfDay;
        // After a reminder has been shown the search starts at the current minute, which skips the
        // program just announced. Before any reminder it starts one minute earlier, so a program
        // starting this very minute is still found.
        if (lastAlertTime > 0) {
            minuteOfDay = (int) (
                    (System.currentTimeMillis() / 60000L
                    + Settings.getTimeZoneOffset()
                    + Settings.getDaylightOffset())
                    % (24 * 60));
        } else {
            minuteOfDay = (int) (
                    (System.currentTimeMillis() / 60000L
                    + Settings.getTimeZoneOffset()
                    + Settings.getDaylightOffset()
                    - 1)
                    % (24 * 60));
        }

        // The program day comes from the unshifted current minute; the check below may move it one
        // day back.
        int day = (int) ((System.currentTimeMillis() / 60000L
                + Settings.getTimeZoneOffset()
                + Settings.getDaylightOffset()) / (24 * 60));
        // Minutes before the day start count as late hours of the previous program day. Example:
        // day start 360 and local 02:00 (minute 120) give minute 1560 of the day before.
        if (minuteOfDay < Settings.getDayStart()) {
            day--;
            minuteOfDay += 24 * 60;
        }

        // The search is limited to channels in the saved selection, walked through a cursor over
        // that list.
        ProgramSchedule schedule = new ProgramSchedule(day, minuteOfDay);
        schedule.loadFiltered(new CyclicCursor(
                PageEntry.loadSelection()), true);

        // Ищем ближайшую программу в следующих днях, не дальше недели.
        while (schedule.getFirstId() < 0 && schedule.dayOffset - day < 7) {
            schedule.setDay(schedule.dayOffset + 1);
            // programs after this minute: a day's first one, at the day start, counts too
            schedule.startMinute = Settings.getDayStart() - 1;
            schedule.loadFiltered(new CyclicCursor(
                    PageEntry.loadSelection()), true);
        }

        // A negative start time on the returned entry means nothing was found; alertTime then
        // becomes -1, which the run loop never recomputes until clearAlertTime sets it back to 0.
        alertItem = schedule.getFirstProgram();
        if (alertItem.startTime >= 0) {
            alertTime = alertItem.getAbsoluteStartMinutes();
            // In alarm mode 2 the push alarm is registered as soon as a reminder is found, but
            // only if it is at least two minutes away.
            if (Settings.getAlarmMode() == 2) {
                if (System.currentTimeMillis() / 60000L
                        + Settings.getTimeZoneOffset()
                        + Settings.getDaylightOffset()
                        + 2
                        <= alertTime) {
                    setPushAlarm();
                }
            }
        } else {
            alertTime = -1;
        }
    }

    /**
     * Loops forever, checking at least once a second whether the clock needs redrawing or a
     * reminder is due.
     */
    public void run() {
        int lastTick = 0;
        while (true) {
            if (canvas != null) {
                // lastTick holds whole minutes since the epoch, so updateTime runs once per minute
                // change.
                if (canvas.screen != null
                        && System.currentTimeMillis() / 60000L > lastTick) {
                    canvas.screen.updateTime();
                    lastTick = (int) (System.currentTimeMillis() / 60000L);
                }

                if (Settings.isRemindersEnabled()) {
                    // Zero means no reminder is known yet or the settings have just invalidated
                    // it; -1 means the last search found nothing.
                    if (alertTime == 0) {
                        scheduleAlert();
                    }

                    // the reminder, read once it is due: a settings save may clear it meanwhile
                    ProgramEntry item = null;
                    if (alertTime > 0) {
                        if (System.currentTimeMillis() / 60000L
                                + Settings.getTimeZoneOffset()
                                + Settings.getDaylightOffset()
                                >= alertTime && (item = getAlertItem()) != null) {
                            // Clearing and then setting the canvas brings it to the front even
                            // when the application was minimized.
                            Display.getDisplay(this).setCurrent(null);
                            Display.getDisplay(this).setCurrent(canvas);

                            // Сохраняем текущий экран, чтобы можно было вер-
                            // нуться из экрана напоминания.
                            if (savedScreen == null) {
                                savedScreen = canvas.screen;
                                backScreen = canvas.footer;
                            }

                            // The empty bar goes in before the screen change and the back bar
                            // after it, the same order used by the other screen switches in this
                            // class.
                            midlet.canvas.setFooter(midlet.get_emptyFooter());

                            // Экран напоминания с одной программой.
                            ProgramSchedule schedule = new ProgramSchedule();
                            schedule.setText("Напоминание");
                            SortedItemVector vector = new SortedItemVector();
                            vector.insertSorted(item);
                            schedule.setPrograms(vector);

                            midlet.canvas.setScreen(schedule);

                            midlet.canvas.setFooter(
                                    midlet.get_backFromAlertFooter());
                            canvas.playMusic();
                            // Storing the shown time makes the next scheduleAlert search start at
                            // the current minute, so the same program is not announced twice.
                            lastAlertTime = alertTime;
                            clearAlertTime();
                            // The next reminder is looked up at once rather than on the next pass
                            // of the loop.
                            scheduleAlert();
                        }
                    }
                }
            }

            // Waking on the minute boundary keeps the clock and reminders on time. Example: at
            // 59.7 s into a minute it sleeps 300 ms; early in a minute it sleeps 1000 ms.
            try {
                // Спим не дольше секунды и не позже начала следующей минуты.
                Thread.sleep(Math.min(
                    1000,
                    60000L - System.currentTimeMillis() % 60000L));
            } catch (InterruptedException interrupted) {
            }
        }
    }

    public Command get_exitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command(
                    "Выход", Command.EXIT, 1);
        }
        return exitCommand;
    }

    public FooterBar get_emptyFooter() {
        if (emptyFooter == null) {
            emptyFooter = new FooterBar();
        }
        return emptyFooter;
    }

    /**
     * Each footer getter except the empty one returns a new bar; menuType carries a distinct
     * number from 1 to 10 for each kind.
     */
    public FooterBar get_mainMenuFooter() {
        FooterBar footer = new FooterBar();
        footer.setTexts("Свернуть", "Выход");
        footer.menuType = 1;
        return footer;
    }

    public FooterBar get_backToMainMenuFooter() {
        FooterBar footer = new FooterBar();
        footer.setTexts("", "Назад");
        footer.menuType = 2;
        return footer;
    }

    public FooterBar get_nextToMainMenuFooter() {
        FooterBar footer = new FooterBar();
        footer.setTexts("", "Далее");
        footer.menuType = 3;
        return footer;
    }

    public FooterBar get_programListFooter() {
        FooterBar footer = new FooterBar();
        footer.setTexts("Анонсы", "Назад");
        footer.menuType = 4;
        return footer;
    }

    public FooterBar get_programListViewFooter() {
        FooterBar footer = new FooterBar();
        footer.setTexts("Анонсы", "Просмотр");
        footer.menuType = 5;
        return footer;
    }

    public FooterBar get_backToProgramListFooter() {
        FooterBar footer = new FooterBar();
        footer.setTexts("", "Назад");
        footer.menuType = 6;
        return footer;
    }

    public FooterBar get_setupListFooter() {
        FooterBar footer = new FooterBar();
        footer.setTexts("Сохранить", "Отмена");
        footer.menuType = 7;
        return footer;
    }

    public FooterBar get_backToSetupListFooter() {
        FooterBar footer = new FooterBar();
        footer.setTexts("", "Назад");
        footer.menuType = 8;
        return footer;
    }

    public FooterBar get_newVersionFooter() {
        FooterBar footer = new FooterBar();
        footer.setTexts("Да", "Нет");
        footer.menuType = 9;
        return footer;
    }

    public FooterBar get_backFromAlertFooter() {
        FooterBar footer = new FooterBar();
        footer.setTexts("", "Назад");
        footer.menuType = 10;
        return footer;
    }

    /**
     * Only the exit command is handled; it runs the same shutdown path, including the push-alarm
     * step.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == get_exitCommand()) {
            destroyApp(true);
        }
    }

    // Показывает список анонсов для программ текущего экрана.
    public void buildAnnounceMenu() {
        if (canvas.screen instanceof ProgramGuide
                || canvas.screen instanceof ProgramSchedule) {
            canvas.setFooter(get_emptyFooter());

            int focusDay = 0;
            int focusIndex = 0;
            if (canvas.screen instanceof ProgramGuide) {
                focusDay = ((ProgramGuide) canvas.screen).day;
                announces = ((ProgramGuide) canvas.screen).buildItemList();
                focusIndex = ((ProgramGuide) canvas.screen).focusIndex;
            } else if (canvas.screen instanceof ProgramSchedule) {
                focusDay = ((ProgramSchedule) canvas.screen).dayOffset;
                announces = ((ProgramSchedule)
                        canvas.screen).getVisiblePrograms();
                focusIndex = ((ProgramSchedule) canvas.screen).selectedIndex;
            }

            // Each row gets its program title and start minute plus 1440. Example: a start of 1200
            // becomes 2640.
            TimedTextItem[] items = new TimedTextItem[announces.size()];
            for (int i = 0; i < announces.size(); i++) {
                items[i] = new TimedTextItem(
                        announces.itemAt(i).title,
                        announces.itemAt(i).getStartMinutes() + 24 * 60);
            }

            // The screen the list was opened from is kept in previousScreen so later code can
            // return to it.
            previousScreen = canvas.screen;

            // With no programs a one-line schedule reading "no announces" is shown instead of an
            // empty list, still positioned on the focused day.
            if (items.length > 0) {
                midlet.canvas.announceScreen =
                        new ItemListMenu("Анонсы", items, new AnnouncementOpener(this));
                midlet.canvas.announceScreen.setTopIndex(focusIndex);
                midlet.canvas.announceScreen.setScrollOffset(focusDay);
                canvas.setScreen(midlet.canvas.announceScreen);
            } else {
                ProgramSchedule schedule = new ProgramSchedule();
                schedule.setText("Анонсы");
                SortedItemVector vector = new SortedItemVector();
                vector.insertSorted(
                        new ProgramEntry(-1, -1, null, 0, "Нет анонсов", 0));
                schedule.setScrollOffset(focusDay);
                schedule.setPrograms(vector);
                canvas.setScreen(schedule);
            }
            canvas.setFooter(get_backToProgramListFooter());
        }
    }

    /**
     * Opens the option list of one setting; choosing a row writes its index back, returns to the
     * settings screen and restores the save footer.
     */
    public void buildSelectorMenu(OptionSelector item) {
        selectorData = item;

        TimedTextItem[] items = new TimedTextItem[selectorData.options.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new TimedTextItem(selectorData.options[i]);
        }
        previousScreen = canvas.screen;
        canvas.setFooter(get_emptyFooter());
        ItemListMenu menu = new ItemListMenu(selectorData.label, items,
                new ActionListener() {
                    // Resets both previousScreen and selectorData after use, so each selector menu
                    // works on its own setting.
                    public final void onItemSelected(int i) {
                        selectorData.index = i;
                        canvas.setFooter(get_emptyFooter());
                        canvas.setScreen(previousScreen);
                        canvas.screen.renderBody();
                        canvas.setFooter(get_setupListFooter());
                        previousScreen = null;
                        selectorData = null;
                    }
                });
        // The list opens scrolled to the option currently chosen.
        menu.setTopIndex(selectorData.index);
        canvas.setScreen(menu);
        canvas.setFooter(get_backToSetupListFooter());
    }

    // Сохраняет изменения текущего экрана-списка.
    public void saveSetup() {
        // Dispatches on the current screen: MenuList focused on row 0 saves the general settings,
        // ChannelList saves the channel selection, MenuList on row 2 saves the channel order, on
        // row 3 the per-channel time shifts. Any other screen saves nothing.
        if (!(canvas.screen instanceof MenuList)
                || ((MenuList)
                        canvas.screen).focusIndex != 0) {
            if (!(canvas.screen instanceof ChannelList)) {
                if (!(canvas.screen instanceof MenuList)
                        || ((MenuList)
                                canvas.screen).focusIndex != 2) {
                    if (!(canvas.screen instanceof MenuList)
                            || ((MenuList)
                                    canvas.screen).focusIndex != 3) {
                    } else {
                        // Сохранить сдвиги времени каналов.
                        previousScreen = canvas.screen;

                        try {
                            LoadingScreen.launch(
                                    "Сохранение",
                                    "Настройки сохраняются, подождите.",
                                    null,
                                    new BackgroundTask() {
                                        // Rows of the list must line up one to one with the saved
                                        // channel selection, since row i is matched with
                                        // channelList[i].
                                        public final void run() {
                                            boolean doClear = false;

                                            MenuList settingsList =
                                                    (MenuList) previousScreen;

                                            int[] channelList =
                                                    PageEntry.loadSelection();
                                            for (int i = 0; i < settingsList.getItemCount(); i++) {
                                                PageEntry page =
                                                        PageEntry.loadEntry(channelList[i]);
                                                // Option index 24 means no shift and each step is 30
                                                // minutes. Example: index 26 gives 60, index 20
                                                // gives -120.
                                                int offset =
                                                        (((OptionSelector) settingsList.getItem(i)).index - 24)
                                                        * 30;
                                                // Only changed channels are written; any change
                                                // invalidates the pending reminder because program
                                                // times move.
                                                if (offset != page.offset) {
                                                    doClear = true;
                                                    page.offset = offset;
                                                    try {
                                                        page.save();
                                                    } catch (RecordStoreException e) {
                                                    } catch (IOException e) {
                                                    }
                                                }
                                            }

                                            if (doClear) {
                                                clearAlertTime();
                                            }

                                            // The next screen is handed over through the canvas
                                            // pending fields: returnScreen when set, otherwise the
                                            // main day list.
                                            midlet.canvas.pendingFooter =
                                                midlet.get_emptyFooter();
                                            if (midlet.canvas.returnScreen != null) {
                                                midlet.canvas.pendingScreen =
                                                    midlet.canvas.returnScreen;
                                            } else {
                                                midlet.canvas.pendingScreen =
                                                    midlet.canvas.mainScreen;
                                            }
                                        }
                                        public final void update() {}
                                    }).join();
                        } catch (InterruptedException interrupted) {
                        }

                        previousScreen = null;
                    }
                } else {
                    // Сохранить порядок каналов.
                    MenuList channels = (MenuList) canvas.screen;
                    // Channel ids are taken in the order the rows are shown, so that order becomes
                    // the saved selection order.
                    int[] channelList = new int[channels.getItemCount()];
                    for (int i = 0; i < channelList.length; i++) {
                        channelList[i] =
                            ((ChannelRowItem) channels.getItem(i)).channelId;
                    }
                    PageEntry.saveSelection(channelList);
                }
            } else {
                // Сохранить список каналов.
                PageEntry.clearCache();
                ChannelList channels = (ChannelList) canvas.screen;
                int[] channelList = new int[channels.channels.size()];
                for (int i = 0; i < channelList.length; i++) {
                    // Each pass takes element 0 and removes it, so the vector ends up empty with
                    // ids copied in their original order.
                    channelList[i] =
                        ((Integer) channels.channels.elementAt(0)).intValue();
                    channels.channels.removeElementAt(0);
                }
                canvas.screen = null;
                PageEntry.saveSelection(channelList);
            }
        } else {
            // Задать временную зону.
            MenuList list = (MenuList) canvas.screen;
            int index = 0;

            int selectedTimezone = 0;
            int previousTimezone = Settings.getTimeZoneOffset();

            if (list.getItem(0) instanceof OptionSelector) {
                selectedTimezone = ((OptionSelector) list.getItem(
                        0)).index;
                // Index to minutes: up to 17 it is (index - 12) * 60, so 0 gives -720 and 17 gives
                // 300; 18 to 21 give 330, 345, 360, 390; 22 to 24 give 420 to 540; 25 gives 570;
                // from 26 it is (index - 16) * 60, so 26 gives 600.
                if (selectedTimezone <= 17) {
                    Settings.setTimeZoneOffset((selectedTimezone - 12) * 60);
                } else if (selectedTimezone >= 22
                        && selectedTimezone <= 24) {
                    Settings.setTimeZoneOffset((selectedTimezone - 15) * 60);
                } else if (selectedTimezone >= 26) {
                    Settings.setTimeZoneOffset((selectedTimezone - 16) * 60);
                } else if (selectedTimezone == 18) {
                    Settings.setTimeZoneOffset(330);
                } else if (selectedTimezone == 19) {
                    Settings.setTimeZoneOffset(345);
                } else if (selectedTimezone == 20) {
                    Settings.setTimeZoneOffset(360);
                } else if (selectedTimezone == 21) {
                    Settings.setTimeZoneOffset(390);
                } else if (selectedTimezone == 25) {
                    Settings.setTimeZoneOffset(570);
                }
            }
            // The counter is advanced after each fixed row so that it reads 5 once the fixed rows
            // are done.
            index++;

            // Включить летнее время.
            if (list.getItem(1) instanceof CheckBoxItem) {
                if (((CheckBoxItem) list.getItem(1)).checked) {
                    Settings.setDaylightOffset(60);
                } else {
                    Settings.setDaylightOffset(0);
                }
            }
            index++;

            // The old value is kept so a change can invalidate the reminder below; the new one is
            // (index - 24) * 30, e.g. index 22 gives -60.
            int endOfDay = Settings.getDayEndOffset();
            if (list.getItem(2) instanceof OptionSelector) {
                Settings.setDayEndOffset(
                    (((OptionSelector) list.getItem(2)).index - 24) * 30);
            }
            index++;

            // Only a change of time zone or day end clears the reminder here.
            if ((previousTimezone != Settings.getTimeZoneOffset())
                    || (endOfDay != Settings.getDayEndOffset())) {
                clearAlertTime();
            }

            if (list.getItem(3) instanceof OptionSelector) {
                // Day start is a whole hour: index 6 gives 360 minutes.
                Settings.setDayStart(((OptionSelector) list.getItem(3)).index * 60);
            }
            index++;

            // Использовать напоминания.
            if (list.getItem(4) instanceof CheckBoxItem) {
                Settings.setRemindersEnabled(((CheckBoxItem) list.getItem(4)).checked);
            }
            index++;

            // With reminders off the stored reminder is dropped so nothing fires.
            if (!Settings.isRemindersEnabled()) {
                clearAlertTime();
            }

            // Rows 5 and 6 exist only when push is supported; the old mode and advance are kept
            // for the comparison further down.
            if (Settings.isPushSupported()) {
                int previousAction = Settings.getAlarmMode();
                if (list.getItem(5) instanceof OptionSelector) {
                    Settings.setAlarmMode(
                        ((OptionSelector) list.getItem(5)).index);
                }
                index++;

                int previousAlert = Settings.getAlarmAdvance();
                if (list.getItem(6) instanceof OptionSelector) {
                    int option = ((OptionSelector) list.getItem(
                            6)).index;
                    // Option to advance: above 26 it is (option - 26) * 30, so 27 gives 30; below
                    // 24 it is (option - 24) * 30, so 23 gives -30; 24 and 26 store the two fixed
                    // constants; 25 gives 0.
                    if (option > 26) {
                        Settings.setAlarmAdvance(
                            (option - 26)
                            * 30);
                    } else if (option < 24) {
                        Settings.setAlarmAdvance(
                            (option - 24)
                            * 30);
                    } else if (option == 26) {
                        Settings.setAlarmAdvance(0x7FFF);
                    } else if (option == 24) {
                        Settings.setAlarmAdvance(0xFFFF8000);
                    } else {
                        Settings.setAlarmAdvance(0);
                    }
                }
                index++;

                // The push alarm is registered again when mode 2 has just been chosen, or when the
                // advance changed while in mode 2.
                if ((Settings.getAlarmMode() == 2)
                        && (previousAction != 2
                                || previousAlert != Settings.getAlarmAdvance())) {
                    setPushAlarm();
                }
            }

            if (Settings.isSoundSupported()) {
                // From here on the row position depends on whether the optional rows exist.
                if (list.getItem(index) instanceof CheckBoxItem) {
                    Settings.setSoundEnabled(
                        ((CheckBoxItem) list.getItem(index)).checked);
                }
                index++;
            }

            if (list.getItem(index) instanceof CheckBoxItem) {
                Settings.setNumberingEnabled(((CheckBoxItem) list.getItem(index)).checked);
            }
            index++;

            if (list.getItem(index) instanceof CheckBoxItem) {
                Settings.setLightTheme(((CheckBoxItem) list.getItem(index)).checked);
            }
            index++;

            if (list.getItem(index) instanceof CheckBoxItem) {
                Settings.setUpdateAllowed(
                        ((CheckBoxItem) list.getItem(index)).checked);
            }
            index++;

            if (list.getItem(index) instanceof CheckBoxItem) {
                Settings.setUpdateCheck(
                        ((CheckBoxItem) list.getItem(index)).checked);
            }
            index++;

            if (list.getItem(index) instanceof OptionSelector) {
                // Option to batch size; any other index falls back to 10.
                switch (((OptionSelector) list.getItem(index)).index) {
                case 0:
                    Settings.setBatchSize(1);
                    break;
                case 1:
                    Settings.setBatchSize(5);
                    break;
                case 2:
                    Settings.setBatchSize(10);
                    break;
                case 3:
                    Settings.setBatchSize(20);
                    break;
                case 4:
                    Settings.setBatchSize(30);
                    break;
                case 5:
                    Settings.setBatchSize(40);
                    break;
                case 6:
                    Settings.setBatchSize(50);
                    break;
                default:
                    Settings.setBatchSize(10);
                }
            }
            index++;

            if (list.getItem(index) instanceof OptionSelector) {
                // Option to announce batch size; any other index falls back to 50.
                switch (((OptionSelector) list.getItem(index)).index) {
                case 0:
                    Settings.setAnnounceBatchSize(1);
                    break;
                case 1:
                    Settings.setAnnounceBatchSize(10);
                    break;
                case 2:
                    Settings.setAnnounceBatchSize(25);
                    break;
                case 3:
                    Settings.setAnnounceBatchSize(50);
                    break;
                case 4:
                    Settings.setAnnounceBatchSize(100);
                    break;
                case 5:
                    Settings.setAnnounceBatchSize(150);
                    break;
                case 6:
                    Settings.setAnnounceBatchSize(200);
                    break;
                case 7:
                    Settings.setAnnounceBatchSize(300);
                    break;
                case 8:
                    Settings.setAnnounceBatchSize(400);
                    break;
                case 9:
                    Settings.setAnnounceBatchSize(500);
                    break;
                default:
                    Settings.setAnnounceBatchSize(50);
                }
            }
            index++;

            // Режим удаления старой программы.
            int type = 0;
            if (list.getItem(index) instanceof OptionSelector) {
                type = ((OptionSelector) list.getItem(index)).index;
            }
            index++;

            if (list.getItem(index) instanceof CheckBoxItem && ((CheckBoxItem) list.getItem(index)).checked) {
                type += 4;
            }
            index++;

            Settings.setCleanupMode(type);

            // Mode 1 is kept only when the canvas reports key repeat events; otherwise any choice
            // other than 0 becomes 2.
            if (list.getItem(index) instanceof OptionSelector) {
                int item = ((OptionSelector) list.getItem(index)).index;
                if (item == 0) {
                    Settings.setKeyRepeatMode(0);
                } else if (item == 1 && canvas.hasRepeatEvents()) {
                    Settings.setKeyRepeatMode(1);
                } else {
                    Settings.setKeyRepeatMode(2);
                }
            }
            index++;

            if (list.getItem(index) instanceof CheckBoxItem) {
                Settings.setSaveMode(((CheckBoxItem) list.getItem(index)).checked);
            }
            index++;

            if (list.getItem(index) instanceof CheckBoxItem) {
                // The box is inverted: ticked means programs are not hidden.
                Settings.setProgramsHidden(!((CheckBoxItem) list.getItem(index)).checked);
            }
            index++;

            if (list.getItem(index) instanceof CheckBoxItem) {
                Settings.setAnnouncesOn(((CheckBoxItem) list.getItem(index)).checked);
            }
            index++;

            if (list.getItem(index) instanceof CheckBoxItem) {
                Settings.setSaveAnnounces(((CheckBoxItem) list.getItem(index)).checked);
            }
            index++;

            if (list.getItem(index) instanceof OptionSelector) {
                OptionSelector item = (OptionSelector)
                        list.getItem(index);
                // Stored action is index plus one for indexes 0 to 2; any other index leaves the
                // setting unchanged.
                switch (item.index) {
                case 0:
                    Settings.setTapAction(1);
                    break;
                case 1:
                    Settings.setTapAction(2);
                    break;
                case 2:
                    Settings.setTapAction(3);
                    break;
                default:
                }
            }
            index++;

            int saveLast = 0;
            if (list.getItem(index) instanceof OptionSelector) {
                OptionSelector item = (OptionSelector)
                        list.getItem(index);
                // Option to flags: 0 gives 8, 1 gives 0, 2 gives 16; the checkbox that follows
                // adds bit 1. Example: option 2 with the box ticked stores 17.
                switch (item.index) {
                case 0:
                    saveLast = 8;
                    break;
                case 1:
                    saveLast = 0;
                    break;
                case 2:
                    saveLast = 16;
                    break;
                default:
                }
            }
            index++;

            if (list.getItem(index) instanceof CheckBoxItem) {
                if (((CheckBoxItem) list.getItem(index)).checked) {
                    saveLast |= 1;
                }
            }

            Settings.setSaveFlags(saveLast);

            // All values are written in one save after every setter has run.
            Settings.save();

            // Both the main list and the return screen, when present, are rebuilt with their info
            // font reset, so the new settings show at once.
            midlet.canvas.mainScreen.rebuild();
            midlet.canvas.mainScreen.info.font = null;
            if (midlet.canvas.returnScreen != null) {
                midlet.canvas.returnScreen.rebuild();
                midlet.canvas.returnScreen.info.font = null;
            }

            // Dropping the cached empty bar makes the next get_emptyFooter build a new one.
            emptyFooter = null;
        }
    }

    // Удаление всех RecordStore.
    public static void deleteRecordStores() {
        String[] rmsNames = RecordStore.listRecordStores();
        // listRecordStores returns null when the MIDlet has no stores, so the loop is skipped.
        if (rmsNames != null) {
            for (int i = 0; i < rmsNames.length; i++) {
                // A failure on one store is ignored so the remaining stores are still deleted.
                try {
                    Settings.releaseStore(rmsNames[i]);
                    RecordStore.deleteRecordStore(rmsNames[i]);
                } catch (RecordStoreException exception) {
                }
            }
        }
    }

}
