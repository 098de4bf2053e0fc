package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;

import mobi.quamerio.main.Main;

/**
 * A downloaded program stored through the program's own storage code as MainMenuListener's download stores it
 * (channel records and the chosen channels, a "d" store per day, a channel's day of programs, announcement
 * texts), in a LoadingScreen task, after which the main menu is refreshed as after a download.
 */
final class ProgramData {
    /** The chosen channels: channel i is record i + 1, server id 101 + i. */
    static final String[] CHANNELS = {"Первый", "Второй", "Третий"};

    /** The texts of announcements 7 and 8 (channel 0's programs at 600 and 720 of every day). */
    static final String[] ANNOUNCEMENTS = {"Первый анонс: фильм о том, как программа показывает анонсы.",
            "Второй анонс: сериал о том, как анонсы листают влево и вправо."};

    private ProgramData() {
    }

    /** Local minutes since 1970, as the program reckons the time now. */
    static int now() {
        return (int) (System.currentTimeMillis() / 60000 + Settings.getTimeZoneOffset() + Settings.getDaylightOffset());
    }

    /** Today's day number, local. */
    static int today() {
        return now() / 1440;
    }

    /** The title of a stored program: channel, stored day, minute of the stored (server) day. */
    static String title(int channel, int day, int minute) {
        return CHANNELS[channel] + " " + day + " " + minute;
    }

    /**
     * Stores the channels and, for the stored days from today - 1 to today + 1, every channel's programs on the
     * hour (plus, on channel 0, one at extra, server minutes since 1970, when it is not negative), and
     * announcements 7 and 8. Then refreshes the main menu.
     */
    static void store(final int extra) throws InterruptedException {
        run(new BackgroundTask() {
            public void run() {
                try {
                    int[] selection = new int[CHANNELS.length];
                    for (int i = 0; i < CHANNELS.length; i++) {
                        PageEntry entry = new PageEntry(i + 1, CHANNELS[i], 101 + i);
                        entry.count = 1;
                        entry.save();
                        selection[i] = i + 1;
                    }
                    PageEntry.saveSelection(selection);
                    for (int day = today() - 1; day <= today() + 1; day++) {
                        day(day, extra);
                    }
                    Announcement.store(new int[] {7}, utf(ANNOUNCEMENTS[0]));
                    Announcement.store(new int[] {8}, utf(ANNOUNCEMENTS[1]));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            public void update() {
            }
        });
    }

    /** Stores a day of every channel's programs (see store). */
    static void day(int day, int extra) throws Exception {
        RecordStore.openRecordStore("d" + Download.date(day), true).closeRecordStore();
        for (int channel = 0; channel < CHANNELS.length; channel++) {
            Alarm.saveChannelDay(day, channel + 1, 1, false, chunk(channel, day,
                    channel == 0 && extra >= 0 && extra / 1440 == day ? extra % 1440 : -1));
        }
    }

    /** Runs a task as the download runs its own, then refreshes the main menu as the download does. */
    static void run(final BackgroundTask task) throws InterruptedException {
        LoadingScreen.launch("Загрузка", "Загружается программа, подождите.", null, new BackgroundTask() {
            public void run() {
                task.run();
                DayListScreen menu = Main.midlet.canvas.mainScreen;
                DayListScreen.refresh(menu);
                menu.createBuffers(menu.getTotalWidth(), menu.getBodyHeight() + menu.getHeaderHeight());
            }

            public void update() {
            }
        }).join();
        Emulator.waitFor(DayListScreen.class);
    }

    /** Sets or clears the mark of a channel's program of a stored day, as ProgramGuide saves the marks. */
    static void mark(int channel, int day, int minute, boolean on) throws Exception {
        Alarm programs = Alarm.loadChannelDay(day, channel + 1);
        for (int i = 0; i < programs.programs.length; i++) {
            if (programs.programs[i].minutes == minute) {
                programs.programs[i].marked = on;
            }
        }
        programs.saveSelection();
    }

    /** A program guide of a day and channel, as ChannelOpener opens it. */
    static ProgramGuide guide(int day, int channel) {
        ProgramGuide guide = new ProgramGuide(day);
        guide.load(new CyclicCursor(PageEntry.loadSelection()), channel);
        return guide;
    }

    /**
     * Quits the MIDlet and starts it again in this MicroEmulator (its record stores stay), with the caches of
     * stores emptied as a new VM has them. Returns the main menu of the new MIDlet.
     */
    static DayListScreen restart() throws Exception {
        Main old = Main.midlet;
        old.destroyApp(true);
        Alarm.resetCache(0);
        PageEntry.reset();
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        for (int i = 0; i < 100 && Main.midlet == old; i++) {
            Thread.sleep(100);
        }
        return (DayListScreen) Emulator.waitFor(DayListScreen.class);
    }

    /** Moves the cursor of the shown list to the index, presses fire and waits for a screen of the type. */
    static CanvasScreen open(int index, Class type) throws InterruptedException {
        Download.open(index);
        return Emulator.waitFor(type);
    }

    private static byte[] chunk(int channel, int day, int extra) throws IOException {
        Vector minutes = new Vector();
        for (int minute = 0; minute < 1440; minute += 60) {
            if (extra >= 0 && extra <= minute && !minutes.contains(new Integer(extra))) {
                minutes.addElement(new Integer(extra));
            }
            if (minute != extra) {
                minutes.addElement(new Integer(minute));
            }
        }
        if (extra > 1380) {
            minutes.addElement(new Integer(extra));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(minutes.size());
        for (int i = 0; i < minutes.size(); i++) {
            int minute = ((Integer) minutes.elementAt(i)).intValue();
            out.writeShort(minute);
            out.writeUTF(title(channel, day, minute));
            out.writeInt(channel == 0 && minute == 600 ? 7 : channel == 0 && minute == 720 ? 8 : 0);
        }
        out.close();
        return bytes.toByteArray();
    }

    /** A text as the server sends it and Settings.readEntryTitle reads it. */
    static byte[] utf(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(text);
        out.close();
        return bytes.toByteArray();
    }

    /** Gzip, as the server packs. */
    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }
}
