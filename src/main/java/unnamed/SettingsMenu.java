/*
 * Listener of the "Настройки" submenu. Items 0, 2, 3 and 4 open a list that Main.saveSetup
 * saves ("Сохранить"/"Отмена", footer type 7): the general settings (MenuList 0), the channel
 * selection (ChannelList), the channel order (MenuList 2) and the channel time shifts (MenuList 3).
 * Item 1 downloads the channel list from the schedule server, item 5 edits login and password
 * in an LCDUI form.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import mobi.quamerio.main.Main;

/**
 * Builds and shows the screens of the settings submenu. `onItemSelected` fills `MenuList` rows
 * from the current `Settings` values and hands them to `showSetup`. For login and password it
 * shows an LCDUI form, and `commandAction` stores the fields. `loadChannels` runs a background
 * task whose `run` downloads the list and rewrites the channel store, then `update` shows any
 * error. The owner's `DayListScreen` is shared state: it holds the form's text fields and, in
 * `title`, the error text that `run` leaves for `update` (null means none).
 */
public final class SettingsMenu implements ActionListener, CommandListener {
    /**
     * Index of the last chosen item, stored before the dispatch; indices outside 0 to 5 are stored
     * and do nothing else.
     */
    public int command;
    // Commands of the login form.
    public Command okCommand;
    /**
     * Needs no check of its own: `commandAction` treats every command other than `okCommand` as
     * leaving the form without saving.
     */
    public Command backCommand;
    /**
     * Submenu listener whose `DayListScreen` (through `MainMenuListener.getMenu`) holds the login
     * fields, the error title of the download and the parent screen that setup lists return to.
     */
    private final MainMenuListener owner;

    // Time zones as Main.saveSetup reads the index of the first row.
    private static final int[] ZONES = {
        -720, -660, -600, -540, -480, -420, -360, -300, -240, -180, -120, -60, 0, 60, 120, 180,
        240, 300, 330, 345, 360, 390, 420, 480, 540, 570, 600, 660, 720, 780, 840
    };

    /**
     * A batch size missing from this table is shown at index 2, which is 10, the default
     * `batchSize` in `Settings`.
     */
    private static final int[] BATCH_SIZES = {1, 5, 10, 20, 30, 40, 50};

    /**
     * A value missing from this table is shown at index 3, which is 50, the default
     * `announceBatchSize`.
     */
    private static final int[] ANNOUNCE_BATCH_SIZES = {1, 10, 25, 50, 100, 150, 200, 300, 400, 500};

    public SettingsMenu(MainMenuListener owner) {
        this.owner = owner;
    }

    /**
     * Each branch only builds and shows a screen; nothing here changes `Settings` except through
     * the form's OK command.
     */
    public final void onItemSelected(int index) {
        command = index;
        if (command == 0) {
            showSetup(generalList());
        } else if (command == 1) {
            loadChannels();
        } else if (command == 2) {
            showSetup(new ChannelList());
        } else if (command == 3) {
            // Порядок каналов: left and right move the row.
            int[] selection = PageEntry.loadSelection();
            // Rows follow the stored selection order, and each gets its 1-based position in it.
            SettingItem[] rows = new SettingItem[selection.length];
            for (int i = 0; i < selection.length; i++) {
                rows[i] = new ChannelRowItem(PageEntry.loadEntry(selection[i]), i + 1);
            }
            // `focusIndex` 2 is the mark of the channel order list.
            showSetup(list("Порядок каналов", 2, rows));
        } else if (command == 4) {
            // Время каналов: the shift of each selected channel in half hours.
            int[] selection = PageEntry.loadSelection();
            String[] shifts = halfHours();
            SettingItem[] rows = new SettingItem[selection.length];
            for (int i = 0; i < selection.length; i++) {
                PageEntry entry = PageEntry.loadEntry(selection[i]);
                // Minutes become a `halfHours` index: offset -90 gives -3 + 24 = 21, "-1:30"; 0
                // gives 24, "0:00"; 45 truncates to 1 + 24 = 25, "+0:30". The index is in range
                // only for offsets from -720 to +720.
                rows[i] = new OptionSelector(entry.text, shifts, entry.offset / 30 + 24);
            }
            showSetup(list("Время каналов", 3, rows));
        } else if (command == 5) {
            // Расширенный доступ: login and password, sent with the program request.
            DayListScreen menu = MainMenuListener.getMenu(owner);
            // The fields are kept on the owner's menu rather than locally, so `commandAction` can
            // read them after the form closes; each takes at most 64 characters.
            menu.loginField = new TextField("Логин", Settings.getLogin(), 64, TextField.ANY);
            menu.passwordField = new TextField("Пароль", Settings.getPassword(), 64, TextField.PASSWORD);
            Form form = new Form("Расширенный доступ");
            form.append(menu.loginField);
            form.append(menu.passwordField);
            // New commands are made on every opening, and `commandAction` compares by identity
            // with the latest `okCommand`.
            okCommand = new Command("OK", Command.OK, 1);
            backCommand = new Command("Назад", Command.BACK, 2);
            form.addCommand(okCommand);
            form.addCommand(backCommand);
            form.setCommandListener(this);
            Display.getDisplay(Main.midlet).setCurrent(form);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // `save` writes the whole settings record, not only login and password.
        if (c == okCommand) {
            DayListScreen menu = MainMenuListener.getMenu(owner);
            Settings.setLogin(menu.loginField.getString());
            Settings.setPassword(menu.passwordField.getString());
            Settings.save();
        }
        // Both OK and Back leave the form for the canvas, whose screen is still the submenu.
        Display.getDisplay(Main.midlet).setCurrent(Main.midlet.canvas);
    }

    // Shows a list with "Сохранить"/"Отмена"; both return to this submenu.
    private void showSetup(BaseScreen screen) {
        // The setup list's "Сохранить" and "Отмена" go back to this screen.
        Main.midlet.canvas.returnScreen = MainMenuListener.getMenu(owner).parentScreen;
        // The footer is blanked while the screen is swapped, and the setup footer is put in only
        // after the new screen is set.
        Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
        Main.midlet.canvas.setScreen(screen);
        Main.midlet.canvas.setFooter(Main.midlet.get_setupListFooter());
        // as returnToPendingScreen: the footer's own repaint may come before it is the canvas footer
        Main.midlet.canvas.repaint();
    }

    /**
     * The second argument becomes the list's `focusIndex`, which tells the setup lists apart: 0
     * general, 2 order, 3 time.
     */
    private static MenuList list(String title, int focusIndex, SettingItem[] rows) {
        MenuList list = new MenuList();
        list.focusIndex = focusIndex;
        list.setText(title);
        list.setItems(rows);
        return list;
    }

    // The rows Main.saveSetup reads, in its order, each showing the current value.
    private static MenuList generalList() {
        // A `Vector` is used because the row count varies: without `PushRegistry` the two alarm
        // rows are left out and later rows move up by two, and without media support the sound row
        // is left out too.
        Vector rows = new Vector();
        String[] zones = new String[ZONES.length];
        for (int i = 0; i < zones.length; i++) {
            // Labels come from `hours`: 330 gives "GMT+5:30", -60 gives "GMT-1:00", and 0 gives
            // plain "GMT".
            zones[i] = ZONES[i] == 0 ? "GMT" : "GMT" + hours(ZONES[i]);
        }
        // An offset not in `ZONES` shows index 15, which is 180, the default time zone.
        rows.addElement(new OptionSelector("Часовой пояс", zones,
                indexOf(ZONES, Settings.getTimeZoneOffset(), 15)));
        // Any nonzero summer offset shows as checked.
        rows.addElement(check("Летнее время", Settings.getDaylightOffset() != 0));
        // Same minutes-to-index rule as the channel time list: -60 / 30 + 24 = 22, "-1:00".
        rows.addElement(new OptionSelector("Сдвиг программы", halfHours(),
                Settings.getDayEndOffset() / 30 + 24));
        String[] dayStart = new String[24];
        for (int i = 0; i < dayStart.length; i++) {
            dayStart[i] = i + ":00";
        }
        // Only whole hours are offered: minute 90 shows as index 1, "1:00".
        rows.addElement(new OptionSelector("Начало дня", dayStart, Settings.getDayStart() / 60));
        rows.addElement(check("Напоминания", Settings.isRemindersEnabled()));
        // The alarm rows are offered only where the `PushRegistry` class loads.
        if (Settings.isPushSupported()) {
            rows.addElement(new OptionSelector("Запуск мидлета для напоминания",
                    new String[] {"Нет", "При выходе", "Сразу"}, Settings.getAlarmMode()));
            // 24 half hours before, a mark, 0, a mark, 24 half hours after.
            String[] advance = new String[51];
            for (int i = 0; i < advance.length; i++) {
                // Indices 0 to 23 map to -720 to -30 minutes, and 26 to 50 map to 0 to +720. For
                // example 0 is "-12:00", 23 "-0:30", 27 "+0:30" and 50 "+12:00". Indices 24 to 26
                // are overwritten below.
                advance[i] = hours((i < 24 ? i - 24 : i - 26) * 30);
            }
            advance[24] = "-32768 мин.";
            advance[25] = "0:00";
            advance[26] = "+32767 мин.";
            int minutes = Settings.getAlarmAdvance();
            int index;
            // `0xFFFF8000` is -32768 as an int and `0x7FFF` is 32767, the two end marks of the
            // list.
            if (minutes == 0xFFFF8000) {
                index = 24;
            } else if (minutes == 0x7FFF) {
                index = 26;
            } else if (minutes > 0) {
                // Whole half hours above zero count from the "0:00" row's neighbour: 30 gives 27,
                // "+0:30"; 720 gives 50.
                index = 26 + minutes / 30;
            } else if (minutes < 0) {
                // Java division truncates toward zero: -30 gives 23, "-0:30"; -720 gives 0.
                index = 24 + minutes / 30;
            } else {
                index = 25;
            }
            rows.addElement(new OptionSelector("Сдвиг запуска", advance, index));
        }
        // The sound row appears only where the `javax.microedition.media.Manager` class loads.
        if (Settings.isSoundSupported()) {
            rows.addElement(check("Звук напоминания", Settings.soundEnabled()));
        }
        rows.addElement(check("Нумеровать каналы", Settings.isNumberingEnabled()));
        rows.addElement(check("Светлая тема", Settings.isLightTheme()));
        rows.addElement(check("Предлагать установить новую версию", Settings.isUpdateAllowed()));
        rows.addElement(check("Сообщать о новой версии", Settings.isUpdateCheck()));
        rows.addElement(new OptionSelector("Каналов в запросе", numbers(BATCH_SIZES),
                indexOf(BATCH_SIZES, Settings.getBatchSize(), 2)));
        rows.addElement(new OptionSelector("Анонсов в запросе", numbers(ANNOUNCE_BATCH_SIZES),
                indexOf(ANNOUNCE_BATCH_SIZES, Settings.getAnnounceBatchSize(), 3)));
        // The low two bits of `cleanupMode` pick the row, and bit 4 belongs to the check box on
        // the next row.
        rows.addElement(new OptionSelector("Удалять старую программу",
                new String[] {"Нет", "До сегодня", "До начала недели"}, Settings.getCleanupMode() & 3));
        rows.addElement(check("Не удалять при этом анонсы", (Settings.getCleanupMode() & 4) != 0));
        // Modes 2 and 3 both show as "Свой", because `min` caps the index at 2.
        rows.addElement(new OptionSelector("Повтор клавиш",
                new String[] {"Нет", "Телефона", "Свой"}, Math.min(Settings.keyMode(), 2)));
        rows.addElement(check("Хранить программу сжатой", Settings.isSaveMode()));
        // The check box shows the opposite of the stored flag.
        rows.addElement(check("Показывать программу", !Settings.isProgramsHidden()));
        rows.addElement(check("Загружать анонсы", Settings.isAnnouncesOn()));
        rows.addElement(check("Хранить анонсы сжатыми", Settings.isSaveAnnounces()));
        // Stored values 1 to 3 map to indices 0 to 2.
        rows.addElement(new OptionSelector("Действие касания",
                new String[] {"1", "2", "3"}, Settings.getTapAction() - 1));
        // Only bits 8 and 16 are kept: 8 gives row 0 and 16 row 2, while 0 or both bits (24) give
        // row 1, "0".
        int saveFlags = Settings.getSaveFlags() & 24;
        rows.addElement(new OptionSelector("Сохранять последнее",
                new String[] {"8", "0", "16"}, saveFlags == 8 ? 0 : saveFlags == 16 ? 2 : 1));
        // Bit 1 of the same flags.
        rows.addElement(check("Сохранять последнее: 1", (Settings.getSaveFlags() & 1) != 0));
        // `copyInto` keeps insertion order, the order `Main.saveSetup` reads the rows back in.
        SettingItem[] items = new SettingItem[rows.size()];
        rows.copyInto(items);
        return list("Общие", 0, items);
    }

    /**
     * Sets `checked` directly after construction, so the row starts in the stored state.
     */
    private static CheckBoxItem check(String text, boolean checked) {
        CheckBoxItem item = new CheckBoxItem(text);
        item.checked = checked;
        return item;
    }

    /**
     * Returns the first matching index, or `missing` when the value is absent, so an unknown
     * stored value still gets a valid row.
     */
    private static int indexOf(int[] values, int value, int missing) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return missing;
    }

    /**
     * Labels are the plain decimal values, in table order, so a label's index is the value's
     * index.
     */
    private static String[] numbers(int[] values) {
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = String.valueOf(values[i]);
        }
        return labels;
    }

    // -12:00 to +12:00 in half hours: index i is (i - 24) * 30 minutes, as Main.saveSetup reads it.
    private static String[] halfHours() {
        // 49 labels: index 0 is "-12:00", 24 is "0:00" and 48 is "+12:00".
        String[] labels = new String[49];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = hours((i - 24) * 30);
        }
        return labels;
    }

    // "+1:30", "-0:30" or "0:00".
    private static String hours(int minutes) {
        // The sign is written first and negatives are made positive, so `/` and `%` work on a
        // positive number: -90 gives "-1:30", and 5 gives "+0:05".
        StringBuffer sb = new StringBuffer();
        if (minutes > 0) {
            sb.append('+');
        } else if (minutes < 0) {
            sb.append('-');
            minutes = -minutes;
        }
        sb.append(minutes / 60);
        sb.append(':');
        if (minutes % 60 < 10) {
            sb.append('0');
        }
        sb.append(minutes % 60);
        return sb.toString();
    }

    // Загрузить список каналов: one request to the schedule server, then the list replaces the
    // records of the "ch" store; selected channels still in the list stay selected.
    private void loadChannels() {
        // Progress runs from 0 to 500 while the reply is read and from 500 to 1000 while the
        // records are stored.
        LoadingScreen.launch("Загрузка",
                "Загружается список каналов, подождите.",
                "Отмена",
                new BackgroundTask() {
                    // Read once when the task is made; its `title` carries the error text from
                    // `run` to `update`.
                    private final DayListScreen menu = MainMenuListener.getMenu(owner);

                    public final void run() {
                        // Cleared first so an old message cannot be taken for an error of this
                        // run.
                        menu.title = null;
                        Vector ids = new Vector();
                        Vector names = new Vector();
                        HttpConnection hcon = null;
                        setProgress(0);

                        // Up to three attempts. Success sets `attempt` to 3, so the increment ends
                        // the loop. Memory, permission and connection errors break out at once,
                        // while interrupted or other I/O errors retry. A cancel is seen only
                        // between attempts.
                        for (int attempt = 1; attempt <= 3 && !isCancelled(); ++ attempt) {
                            // Each attempt starts empty, so a list half-read by a failed attempt
                            // is never stored.
                            menu.title = null;
                            ids.removeAllElements();
                            names.removeAllElements();

                            // The login and password are URL-encoded in windows-1251 to match
                            // `enc=cp1251`; the id is appended as it is.
                            StringBuffer poHttp = new StringBuffer();
                            poHttp.append("id=");
                            poHttp.append(Settings.getProgramId());
                            poHttp.append("&enc=");
                            poHttp.append("cp1251");
                            poHttp.append("&l=");
                            poHttp.append(Settings.encode(Settings.getLogin()));
                            poHttp.append("&p=");
                            poHttp.append(Settings.encode(Settings.getPassword()));

                            OutputStream output = null;
                            DataInputStream dataInput = null;
                            try {
                                hcon = (HttpConnection) Connector
                                        .open("https://schedule.example/get_channels.php");
                                hcon.setRequestMethod(HttpConnection.POST);
                                hcon.setRequestProperty("Content-Type",
                                        "application/x-www-form-urlencoded");
                                output = hcon.openOutputStream();
                                output.write(poHttp.toString().getBytes());
                                output.close();
                                // Asking for the response code completes the request; a code other
                                // than 200 goes to the retrying `IOException` branch.
                                final int response = hcon.getResponseCode();
                                if (response != HttpConnection.HTTP_OK) {
                                    throw new IOException("HTTP response code: " + response + " "
                                            + hcon.getResponseMessage());
                                }
                                dataInput = hcon.openDataInputStream();
                                // A length of 0, or -1 when the server gives none, takes the error
                                // text branch.
                                if (hcon.getLength() > 0) {
                                    // u16 n, then n times the server's channel id and the name
                                    int n = dataInput.readUnsignedShort();
                                    for (int i = 0; i < n; ++ i) {
                                        ids.addElement(new Integer(dataInput.readInt()));
                                        names.addElement(Settings.readEntryTitle(dataInput));
                                        // For example, with n = 200 the 100th channel sets 500 *
                                        // 100 / 200 = 250.
                                        setProgress(500 * (i + 1) / n);
                                    }
                                } else {
                                    // ответ без длины содержит текст ошибки
                                    menu.title = dataInput.readUTF();
                                }
                                dataInput.close();
                                // A server error text also ends the attempts, since the request
                                // itself succeeded.
                                attempt = 3;
                            } catch (final OutOfMemoryError e) {
                                menu.title = "Недостаточно оперативной памяти для загрузки списка каналов. "
                                        + e.toString();
                                break;
                            } catch (final SecurityException e) {
                                menu.title = "Подключение запрещено. Проверьте разрешения программы. "
                                        + e.toString();
                                break;
                            } catch (final ConnectionNotFoundException e) {
                                menu.title = "Ошибка при соединении. Проверьте настройки. "
                                        + e.toString();
                                break;
                            } catch (final InterruptedIOException e) {
                                // повторить попытку
                                menu.title = "Подключение прервано. " + e.toString();
                            } catch (final IOException e) {
                                // повторить попытку
                                menu.title = "Ошибка при передаче. " + e.toString();
                            } finally {
                                // Streams are closed before the connection, with errors ignored.
                                // `hcon` is nulled so that a later attempt failing in
                                // `Connector.open` does not close this connection again.
                                try {
                                    if (dataInput != null)
                                        dataInput.close();
                                    if (output != null)
                                        output.close();
                                } catch (final IOException e) {
                                }
                                if (hcon != null) {
                                    try {
                                        hcon.close();
                                        hcon = null;
                                    } catch (final IOException e) {
                                    }
                                }
                            }
                        }

                        // The store is rewritten only after a clean, uncancelled download; on any
                        // error or a cancel the old channels stay as they were.
                        if (menu.title == null && !isCancelled()) {
                            // server ids of the selected channels, to select them again
                            int[] selection = PageEntry.loadSelection();
                            int[] selected = new int[selection.length];
                            for (int i = 0; i < selection.length; i++) {
                                selected[i] = PageEntry.loadEntry(selection[i]).flags;
                            }
                            try {
                                // An exception here, such as a missing store, is ignored; the new
                                // records are written either way.
                                RecordStore.deleteRecordStore("ch");
                            } catch (RecordStoreException e) {
                            }
                            PageEntry.reset();
                            try {
                                for (int i = 0; i < names.size(); i++) {
                                    // Channels are numbered 1, 2 and so on in the server's order,
                                    // so `ids` index k is number k + 1.
                                    new PageEntry(i + 1, (String) names.elementAt(i),
                                            ((Integer) ids.elementAt(i)).intValue()).save();
                                    setProgress(500 + 500 * (i + 1) / names.size());
                                }
                                Vector kept = new Vector();
                                for (int i = 0; i < selected.length; i++) {
                                    // `indexOf` compares `Integer` values with `equals`. For
                                    // example, old selected ids [7, 3] and new ids [3, 5, 7] give
                                    // the selection [3, 1]. Order is kept, and channels the server
                                    // no longer lists drop out.
                                    int k = ids.indexOf(new Integer(selected[i]));
                                    if (k >= 0) {
                                        kept.addElement(new Integer(k + 1));
                                    }
                                }
                                int[] channels = new int[kept.size()];
                                for (int i = 0; i < channels.length; i++) {
                                    channels[i] = ((Integer) kept.elementAt(i)).intValue();
                                }
                                PageEntry.saveSelection(channels);
                            } catch (RecordStoreFullException e) {
                                menu.title = "Недостаточно места для сохранения списка каналов. Удалите старые данные. "
                                        + e.toString();
                            } catch (RecordStoreException e) {
                                menu.title = "Ошибка при сохранении списка каналов. " + e.toString();
                            } catch (IOException e) {
                                menu.title = "Ошибка при сохранении списка каналов. " + e.toString();
                            }
                        }
                    }

                    public final void update() {
                        // On success nothing is shown here.
                        if (menu.title != null) {
                            // показать сообщение об ошибке; "Далее" returns to this submenu
                            Main.midlet.canvas.returnScreen = (BaseScreen) Main.midlet.canvas.screen;
                            final ProgramSchedule schedule = new ProgramSchedule();
                            schedule.setText("Ошибка");
                            final SortedItemVector programs = new SortedItemVector();
                            // The message is shown as the single row of a one-program schedule.
                            programs.insertSorted(new ProgramEntry(-1, -1, null, 0, menu.title, 0));
                            // Cleared once copied, so the next download starts without an error.
                            menu.title = null;
                            schedule.setPrograms(programs);
                            Main.midlet.canvas.pendingScreen = schedule;
                            Main.midlet.canvas.pendingFooter = Main.midlet.get_nextToMainMenuFooter();
                            // Switches to the pending error screen and footer.
                            Main.midlet.canvas.returnToPendingScreen();
                        }
                    }
                });
    }
}
