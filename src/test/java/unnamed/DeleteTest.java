/*
 * Drives the Удалить menu in the emulated MIDlet and checks what each choice removes and keeps,
 * using record store names, record counts, announcement ids and menu rows; a second test restarts
 * the MIDlet under each cleanup setting. Helpers seed data in ProgramData.run background tasks,
 * choose opens the delete menu and waits for a new main menu, and records counts a store's
 * records. The first test's choices run in sequence, each starting from what the earlier ones
 * left, so their order matters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import mobi.quamerio.main.Main;

/** Удалить: each of its nine choices, with a program stored; and the deletion of old programs at start. */
public class DeleteTest {
    /**
     * Opens the delete menu at the main menu's deleteIndex and fires the given row. It then polls
     * every 100 ms, for up to 10 s, until mainScreen holds a different object, and returns the
     * DayListScreen shown after that.
     */
    private static DayListScreen choose(int choice) throws Exception {
        ProgramData.open(Main.midlet.canvas.mainScreen.deleteIndex, ItemListMenu.class);
        DayListScreen menu = Main.midlet.canvas.mainScreen;
        Download.open(choice);
        for (int i = 0; i < 100 && Main.midlet.canvas.mainScreen == menu; i++) {
            Thread.sleep(100);
        }
        return (DayListScreen) Emulator.waitFor(DayListScreen.class);
    }

    private static int records(String store) throws Exception {
        // false means the store must already exist, so a missing store fails here instead of being
        // created empty.
        RecordStore records = RecordStore.openRecordStore(store, false);
        int n = records.getNumRecords();
        records.closeRecordStore();
        return n;
    }

    /**
     * Day 0 skips the day and only adds announcements; each id is stored alone in a one-element
     * array, with text naming no program.
     */
    private static void store(final int day, final int[] announcements) throws Exception {
        ProgramData.run(new BackgroundTask() {
            public void run() {
                try {
                    if (day != 0) {
                        ProgramData.day(day, -1);
                    }
                    for (int i = 0; i < announcements.length; i++) {
                        Announcement.store(new int[] {announcements[i]}, ProgramData.utf("Анонс номер "
                                + announcements[i] + ", которого нет ни у одной программы."));
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            public void update() {
            }
        });
    }

    /** A day of channel 1's programs kept packed, as the download keeps it with the packed setting. */
    private static void storePacked(final int day) throws Exception {
        ProgramData.run(new BackgroundTask() {
            public void run() {
                try {
                    // Both day stores are created empty, so the one program lives only in the
                    // packed cpr record until the day is opened.
                    RecordStore.openRecordStore("d" + Download.date(day), true).closeRecordStore();
                    RecordStore.openRecordStore("pr" + Download.date(day), true).closeRecordStore();
                    ByteArrayOutputStream programs = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(programs);
                    // Record layout: channel byte 1, the short 600, the UTF title, then an int 0.
                    out.writeByte(1);
                    out.writeShort(600);
                    out.write(ProgramData.utf(ProgramData.title(0, day, 600)));
                    out.writeInt(0);
                    out.close();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    out = new DataOutputStream(bytes);
                    // The packed record leads with the byte count of the unpacked record, followed
                    // by its gzip.
                    out.writeShort(programs.size());
                    out.write(ProgramData.gzip(programs.toByteArray()));
                    out.close();
                    PageEntry channel = PageEntry.loadEntry(1);
                    channel.count = 2;
                    channel.save();
                    // The day goes in two bytes, high first: day 20000 (0x4E20) gives 0x4E, 0x20.
                    Alarm.saveCprRecord(2, new byte[] {1, (byte) (day >> 8), (byte) day}, new byte[] {0, 1, 0, 1},
                            bytes.toByteArray());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            public void update() {
            }
        });
    }

    @Test
    public void eachChoiceRemovesWhatItNames() throws Exception {
        Emulator.start();
        int today = ProgramData.today();
        ProgramData.store(-1);
        // An old day eight days back, plus ids 99 and -9 that no program uses.
        store(today - 8, new int[] {99, -9});

        choose(4); // unused announcements
        assertTrue(Announcement.containsId(7) && Announcement.containsId(8));
        assertFalse(Announcement.containsId(99) || Announcement.containsId(-9));
        // Day 0 re-seeds only the ids. Choice 5 then removes -9 but keeps 99, and choice 6 removes
        // 99, 7 and 8.
        store(0, new int[] {99, -9});
        choose(5); // series
        assertFalse(Announcement.containsId(-9));
        assertTrue(Announcement.containsId(99) && Announcement.containsId(7));
        choose(6); // films
        assertFalse(Announcement.containsId(99) || Announcement.containsId(7) || Announcement.containsId(8));
        store(0, new int[] {99});
        choose(7); // all announcements
        assertFalse(Announcement.containsId(99));
        // No store name contains "an", so choice 7 removes the announcement store itself, not only
        // its records.
        assertFalse(Download.stores().toString().contains("an"));

        // The stores of today - 8 must exist first, or the negative checks after choice 2 would
        // prove nothing.
        List<String> stores = Download.stores();
        assertTrue(stores.contains("d" + Download.date(today - 8)) && stores.contains("pr" + Download.date(today - 8)));
        DayListScreen menu = choose(2); // before the week's start
        assertFalse(Download.stores().contains("d" + Download.date(today - 8)));
        assertFalse(Download.stores().contains("pr" + Download.date(today - 8)));
        assertTrue(Download.rows(menu).contains(Download.dayName(today)));
        menu = choose(1); // before today: its day goes, the program it holds of today's first hours stays
        assertEquals(Download.dayName(today), Download.rows(menu).get(2));
        assertTrue(Download.stores().contains("pr" + Download.date(today - 1)));

        storePacked(today + 3);
        ProgramData.open(Download.rows(Main.midlet.canvas.mainScreen).indexOf(Download.dayName(today + 3)),
                ItemListMenu.class);
        // Opening the packed day's first channel shows the title stored in cpr; its pr store then
        // holds 1 record, the unpacked copy.
        ProgramGuide guide = (ProgramGuide) ProgramData.open(0, ProgramGuide.class);
        assertEquals(ProgramData.title(0, today + 3, 600), ((TimedEntryItem) guide.getItem(0)).title);
        assertEquals(1, records("pr" + Download.date(today + 3)));
        // Taken before choice 0, so the test can check that today's pr store keeps all its records
        // while today + 3 loses its copy.
        int unpacked = records("pr" + Download.date(today));
        // Two soft-key presses step back from the guide before choose reopens the delete menu.
        Emulator.soft(2);
        Emulator.soft(2);
        choose(0); // the program unpacked for viewing
        assertEquals(0, records("pr" + Download.date(today + 3)));
        assertEquals(unpacked, records("pr" + Download.date(today)));
        assertEquals(1, records("cpr"));

        menu = choose(3); // all program
        assertEquals(7, menu.getItemCount());
        // The regex matches any d, pr or sel store whose name starts with the digit 2 after a word
        // boundary, as in d20261218, so no dated store may remain.
        assertFalse(Download.stores().toString().matches(".*\\b(d|pr|sel)2.*") || Download.stores().contains("cpr"));
        // Channel 1 keeps its place in the selection but its count drops to -1.
        assertEquals(-1, PageEntry.loadEntry(1).count);
        assertEquals(1, PageEntry.loadSelection()[0]);

        menu = choose(8); // all data
        assertEquals(0, PageEntry.loadSelection().length);
        assertFalse(Download.stores().contains("ch"));
        // After choice 8 the memory screen's second item reports 0 байт.
        ProgramSchedule memory = (ProgramSchedule) ProgramData.open(menu.memoryIndex, ProgramSchedule.class);
        assertEquals("0 байт", ((ProgramEntry) memory.getItem(1)).title);
        // Leaves the memory screen so the test ends on the main menu.
        Emulator.soft(2);
        Emulator.waitFor(DayListScreen.class);
    }

    @Test
    public void startupDeletesOldProgramsOnceADayAsTheSettingSays() throws Exception {
        Emulator.start();
        int today = ProgramData.today();
        ProgramData.store(-1);
        store(today - 8, new int[0]);
        String yesterday = "d" + Download.date(today - 1);
        String old = "d" + Download.date(today - 8);
        // Mode 0 deletes nothing at start: both yesterday's and the old day's stores survive a
        // restart.
        Settings.setCleanupMode(0);
        Settings.save();
        ProgramData.restart();
        assertTrue(Download.stores().contains(yesterday) && Download.stores().contains(old));

        Settings.setCleanupMode(2); // up to the week's start
        Settings.save();
        ProgramData.restart();
        assertTrue(Download.stores().contains("d" + Download.date(today)));
        assertFalse(Download.stores().contains(old));
        // A cleanup run in mode 2 records today as the last cleanup day.
        assertEquals(today, Settings.getLastCleanupDay());

        ProgramData.store(-1);
        Settings.setCleanupMode(1); // up to today, but the day's deletion is done
        Settings.save();
        ProgramData.restart();
        // Yesterday survives because the last cleanup day is already today; setting it back to
        // today - 1 lets the next restart delete it.
        assertTrue(Download.stores().contains(yesterday));
        Settings.setLastCleanupDay(today - 1);
        Settings.save();
        DayListScreen menu = ProgramData.restart();
        assertFalse(Download.stores().contains(yesterday));
        assertEquals(Download.dayName(today), Download.rows(menu).get(2));
    }
}
