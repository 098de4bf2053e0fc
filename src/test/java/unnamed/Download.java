package unnamed;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import mobi.quamerio.main.Main;
import stubs.ScheduleServer;

/**
 * Runs "Загрузить телепрограмму" against the schedule server stand-in (stubs/ScheduleServer.java), started in
 * this JVM on a free port with a data file the test writes. The MIDlet keeps its URLs; its requests reach the
 * stand-in through the proxy and truststore properties, as the README's run does.
 */
final class Download {
    static ScheduleServer server;
    static File data;

    private Download() {
    }

    /** Writes the data file, starts the stand-in, points the MIDlet's HTTP at it and starts the MIDlet. */
    static DayListScreen start(String... lines) throws Exception {
        data = File.createTempFile("schedule-data", ".txt");
        data.deleteOnExit();
        write(lines);
        server = ScheduleServer.start(data, 0);
        proxy(server.port());
        return Emulator.start().canvas.mainScreen;
    }

    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        System.setProperty("javax.net.ssl.trustStore", ScheduleServer.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", ScheduleServer.TRUST_PASSWORD);
    }

    static void write(String... lines) throws IOException {
        Files.write(data.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    /**
     * Stores channels with these server ids, named "Канал <id>", and chooses them, as the settings screens
     * do; then applies the settings (in memory, as the general settings screen leaves them until saved).
     */
    static void choose(final int[] ids, final Runnable settings) throws InterruptedException {
        LoadingScreen.launch("Подготовка", "", null, new BackgroundTask() {
            public void run() {
                try {
                    int[] selection = new int[ids.length];
                    for (int i = 0; i < ids.length; i++) {
                        new PageEntry(i + 1, "Канал " + ids[i], ids[i]).save();
                        selection[i] = i + 1;
                    }
                    PageEntry.reset();
                    PageEntry.saveSelection(selection);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                settings.run();
            }

            public void update() {
            }
        }).join();
        Emulator.waitFor(DayListScreen.class);
    }

    /** Moves the cursor of the shown list to the index and presses fire. */
    static void open(int index) throws InterruptedException {
        BaseScreen list = (BaseScreen) Main.midlet.canvas.screen;
        Emulator.moveTo(list, index);
        Emulator.press(Canvas.FIRE);
    }

    /** Chooses "Загрузить телепрограмму" in the main menu and waits until its loading screen has ended. */
    static CanvasScreen run() throws InterruptedException {
        open(Main.midlet.canvas.mainScreen.loadIndex);
        for (int i = 0; i < 300 && LoadingScreen.worker != null; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        return Main.midlet.canvas.screen;
    }

    /** The values of a parameter in the requests the stand-in has had, in their order. */
    static List<String> sent(String name) {
        List<String> values = new ArrayList<String>();
        for (String request : server.requests()) {
            for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
                if (pair.startsWith(name + "=")) {
                    values.add(pair.substring(name.length() + 1));
                }
            }
        }
        return values;
    }

    /** Today, as the stand-in counts days: days since 1970, UTC. */
    static int today() {
        return (int) (System.currentTimeMillis() / 86400000L);
    }

    /** A day as the main menu names it: "Пт 18.12.2026". */
    static String dayName(int day) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(new Date(day * 86400000L));
        return String.format("%s %02d.%02d.%d", Settings.getWeekDayNames()[cal.get(Calendar.DAY_OF_WEEK) - 1],
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
    }

    /** A day as the record stores name it: "20261218". */
    static String date(int day) {
        String name = dayName(day);
        return name.substring(9) + name.substring(6, 8) + name.substring(3, 5);
    }

    /** The names of the MIDlet's record stores. */
    static List<String> stores() {
        return Arrays.asList(RecordStore.listRecordStores());
    }

    /** The rows of a screen's items as text: "06:00 Title" for programs, the text for menu items. */
    static List<String> rows(BaseScreen screen) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < screen.getItemCount(); i++) {
            ListItem item = screen.getItem(i);
            if (item instanceof TimedEntryItem) {
                int m = (((TimedEntryItem) item).getAbsoluteMinutes() % 1440 + 1440) % 1440;
                rows.add(String.format("%02d:%02d %s", m / 60, m % 60, ((TimedEntryItem) item).title));
            } else if (item instanceof ProgramEntry) {
                rows.add(((ProgramEntry) item).title);
            } else {
                rows.add(((TimedTextItem) item).text);
            }
        }
        return rows;
    }

    /** The footer's left and right texts: "Да / Нет". */
    static String footer() throws Exception {
        FooterBar footer = Main.midlet.canvas.footer;
        Field left = FooterBar.class.getDeclaredField("leftText");
        Field right = FooterBar.class.getDeclaredField("rightText");
        left.setAccessible(true);
        right.setAccessible(true);
        return left.get(footer) + " / " + right.get(footer);
    }

    /** The title in a screen's header. */
    static String title(CanvasScreen screen) {
        return screen.info.text;
    }
}
