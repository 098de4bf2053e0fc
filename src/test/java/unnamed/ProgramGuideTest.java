/*
 * Stores, through ProgramData.store(-1), three channels with a program on every hour of the stored
 * days today-1 to today+1, titled by channel, stored day and server minute, so each row tells
 * which stored day and minute it came from. The tests open program guides from the main menu or
 * build them directly, and check the rows against the time zone (+180 minutes unless set), the day
 * start, the day-end and channel offsets, and the marks saved per stored day. Each test that
 * changes a setting sets it back in a finally block, since all share one MIDlet and its record
 * stores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import mobi.quamerio.main.Main;

/**
 * A channel's program (ProgramGuide) opened from the main menu, its keys, and the marks set in it; then the
 * rules it rests on: the day it shows in local time, and the marks kept per stored day.
 */
public class ProgramGuideTest {
    /**
     * Taken once, right after storing, so it matches the stored days.
     */
    private static int today;

    @BeforeClass
    public static void store() throws Exception {
        // The MIDlet must run first, since ProgramData.store runs its task on LoadingScreen.
        Emulator.start();
        ProgramData.store(-1);
        today = ProgramData.today();
    }

    private static TimedEntryItem item(BaseScreen screen, int index) {
        return (TimedEntryItem) screen.getItem(index);
    }

    /** Presses a key that reloads the guide and waits until the guide is back with the header's title. */
    private static ProgramGuide press(int key, String title) throws InterruptedException {
        Emulator.press(key);
        ProgramGuide guide = (ProgramGuide) Emulator.waitFor(ProgramGuide.class);
        // The same guide object may be shown before its reload ends, so this waits up to 5 s for
        // the new header title.
        for (int i = 0; i < 50 && !title.equals(guide.info.text); i++) {
            Thread.sleep(100);
        }
        assertEquals(title, guide.info.text);
        return guide;
    }

    @Test
    public void showsAChannelsProgramAndMovesThroughChannelsAndDays() throws Exception {
        DayListScreen menu = Main.midlet.canvas.mainScreen;
        ItemListMenu channels = (ItemListMenu) ProgramData.open(0, ItemListMenu.class);
        assertEquals(Arrays.asList(ProgramData.CHANNELS), Download.rows(channels));
        ProgramGuide guide = (ProgramGuide) ProgramData.open(0, ProgramGuide.class);
        assertEquals("Первый", guide.info.text);
        assertEquals(today, guide.info.day);
        // Сейчас: today from 00:00 local (21:00 UTC of the day before) to 23:00, scrolled to the program on now
        assertEquals(24, guide.getItemCount());
        // At +180 minutes local 00:00 is 21:00 UTC of the day before (server minute 1260), and
        // 23:00 local is 20:00 UTC today (minute 1200).
        assertEquals("00:00 " + ProgramData.title(0, today - 1, 1260), Download.rows(guide).get(0));
        assertEquals("23:00 " + ProgramData.title(0, today, 1200), Download.rows(guide).get(23));
        // Row i is local hour i here, so the top row is the program of the current local hour.
        assertEquals(ProgramData.now() % 1440 / 60, guide.topIndex);

        guide = press(Canvas.RIGHT, "Второй");
        // Row 3 is 03:00 local, 00:00 UTC of today, after three rows from the stored day before.
        assertEquals(ProgramData.title(1, today, 0), item(guide, 3).title);
        guide = press(Canvas.LEFT, "Первый");
        // Left from the first channel wraps to the last.
        guide = press(Canvas.LEFT, "Третий");
        // '#' goes to the next day and '*' back, keeping the channel.
        guide = press('#', "Третий");
        assertEquals(today + 1, guide.info.day);
        assertEquals(ProgramData.title(2, today + 1, 0), item(guide, 3).title);
        guide = press('*', "Третий");
        assertEquals(today, guide.info.day);
        assertEquals(ProgramData.title(2, today, 0), item(guide, 3).title);

        // '0' toggles the header image and saves the choice in Settings.
        Emulator.press('0');
        assertNull(guide.headerImage);
        assertTrue(Settings.isHeaderDisabled());
        Emulator.press('0');
        assertNotNull(guide.headerImage);
        assertFalse(Settings.isHeaderDisabled());

        Emulator.soft(2);
        assertSame(channels, Emulator.waitFor(ItemListMenu.class));
        Emulator.soft(2);
        assertSame(menu, Emulator.waitFor(DayListScreen.class));

        // A day of the main menu: the same channel list, the program from the day's start
        assertEquals(Download.dayName(today), Download.rows(menu).get(3));
        ProgramData.open(3, ItemListMenu.class);
        guide = (ProgramGuide) ProgramData.open(1, ProgramGuide.class);
        assertEquals("Второй", guide.info.text);
        // Opened from a day of the main menu, the guide starts at its top, not at now.
        assertEquals(0, guide.topIndex);
        Emulator.press(Canvas.DOWN);
        assertEquals(1, guide.topIndex);
        // '7' scrolls down a page; up then moves one row, so page > 1 means the page moved more
        // than two rows.
        Emulator.press('7');
        int page = guide.topIndex - 1;
        assertTrue(page > 1);
        Emulator.press(Canvas.UP);
        assertEquals(page, guide.topIndex);
        // '1' goes back to the top.
        Emulator.press('1');
        assertEquals(0, guide.topIndex);
        Emulator.soft(2);
        Emulator.soft(2);
        Emulator.waitFor(DayListScreen.class);
    }

    @Test
    public void fireMarksAProgramAndTheMarkStaysAfterLeavingAndAfterARestart() throws Exception {
        int utc = (int) (System.currentTimeMillis() / 60000 % 1440);
        // Local time becomes 12:xx: with UTC 14:25, utc is 865 and the offset is 720 - 840 = -120,
        // giving 12:25 local.
        Settings.setTimeZoneOffset(12 * 60 - utc / 60 * 60); // local noon: programs after now on Сейчас
        try {
            ProgramData.open(0, ItemListMenu.class);
            ProgramGuide guide = (ProgramGuide) ProgramData.open(0, ProgramGuide.class);
            // The first fire starts choosing programs, with the cursor on the current one; fire
            // then toggles the mark of the program under the cursor.
            Emulator.press(Canvas.FIRE);
            assertEquals(5, Main.midlet.canvas.footer.menuType); // Анонсы / Просмотр
            int marked = guide.cursor + 1;
            Emulator.press(Canvas.DOWN);
            Emulator.press(Canvas.FIRE);
            assertTrue(item(guide, marked).marked);
            Emulator.press(Canvas.UP);
            Emulator.press(Canvas.FIRE);
            // The second fire clears the mark the first one set.
            Emulator.press(Canvas.FIRE);
            assertFalse(item(guide, marked - 1).marked);
            // The soft key leaves choosing (cursor -1) but keeps the guide shown.
            Emulator.soft(2);
            assertEquals(4, Main.midlet.canvas.footer.menuType); // Анонсы / Назад
            assertEquals(-1, guide.cursor);

            Emulator.soft(2);
            Emulator.waitFor(ItemListMenu.class);
            guide = (ProgramGuide) ProgramData.open(0, ProgramGuide.class);
            assertTrue(item(guide, marked).marked);
            assertFalse(item(guide, marked - 1).marked);

            // The restart empties the caches, so the marks must come from the stores.
            ProgramData.restart();
            ProgramData.open(0, ItemListMenu.class);
            guide = (ProgramGuide) ProgramData.open(0, ProgramGuide.class);
            assertTrue(item(guide, marked).marked);
            assertFalse(item(guide, marked - 1).marked);
            Emulator.soft(2);
            Emulator.soft(2);
            Emulator.waitFor(DayListScreen.class);
        } finally {
            Settings.setTimeZoneOffset(180);
        }
    }

    @Test
    public void theSelectionKeptInTheMiddleOfSeichasDrawsTheProgramsAboveIt() throws Exception {
        int utc = (int) (System.currentTimeMillis() / 60000 % 1440);
        try {
            // 22 * 60 minus the whole UTC hours puts local time at 22:xx, so the day's last rows
            // are in view.
            Settings.setTimeZoneOffset(22 * 60 - utc / 60 * 60); // 22:xx: the day's end is on the screen
            ProgramData.open(0, ItemListMenu.class);
            ProgramGuide guide = (ProgramGuide) ProgramData.open(0, ProgramGuide.class);
            int top = guide.topIndex;
            Emulator.press(Canvas.FIRE);
            Emulator.press(Canvas.DOWN);
            assertEquals(top + 1, guide.cursor);
            // Moving down past the middle scrolls up rather than down, so rows stay drawn above
            // the cursor.
            assertTrue(guide.topIndex < top);
            int[] pixel = new int[1];
            guide.getImage().getRGB(pixel, 0, 1, guide.getWidth() - 1, 0, 1, 1);
            // The top-right pixel, with alpha masked off, must have the row background colour.
            assertEquals(Settings.rowBackgroundColor(), pixel[0] & 0xFFFFFF);
            // Three presses: leave choosing, the guide, the channel list.
            Emulator.soft(2);
            Emulator.soft(2);
            Emulator.soft(2);
            Emulator.waitFor(DayListScreen.class);
        } finally {
            Settings.setTimeZoneOffset(180);
        }
    }

    private static void rows(ProgramGuide guide, String first, String last) {
        assertEquals(24, guide.getItemCount());
        assertEquals(first, Download.rows(guide).get(0));
        assertEquals(last, Download.rows(guide).get(23));
    }

    @Test
    public void aDayRunsFromTheDayStartInLocalTime() throws Exception {
        try {
            // Day start 05:00 at +180: the first row is 02:00 UTC (minute 120 today), the last
            // 04:00 local the next day, 01:00 UTC (minute 60 of today+1).
            Settings.setDayStart(5 * 60);
            rows(ProgramData.guide(today, 0), "05:00 " + ProgramData.title(0, today, 120),
                    "04:00 " + ProgramData.title(0, today + 1, 60));
            Settings.setDayStart(0);
            // At +600 local 00:00 is 14:00 UTC of the day before (minute 840) and 23:00 is 13:00
            // UTC today (minute 780).
            Settings.setTimeZoneOffset(600);
            rows(ProgramData.guide(today, 0), "00:00 " + ProgramData.title(0, today - 1, 840),
                    "23:00 " + ProgramData.title(0, today, 780));
            // At -300 local 00:00 is 05:00 UTC today (minute 300) and 23:00 is 04:00 UTC of the
            // next day (minute 240).
            Settings.setTimeZoneOffset(-300);
            rows(ProgramData.guide(today, 0), "00:00 " + ProgramData.title(0, today, 300),
                    "23:00 " + ProgramData.title(0, today + 1, 240));
            // time zone 0, the channel's time +1:00, all programs -0:30
            Settings.setTimeZoneOffset(0);
            Settings.setDayEndOffset(-30);
            // Record 1 is channel 0; +60 and -30 add up to +30, so server 00:00 shows at 00:30 and
            // minute 1380 at 23:30, all from one stored day.
            PageEntry channel = PageEntry.loadEntry(1);
            channel.offset = 60;
            channel.save();
            rows(ProgramData.guide(today, 0), "00:30 " + ProgramData.title(0, today, 0),
                    "23:30 " + ProgramData.title(0, today, 1380));
            channel.offset = 0;
            channel.save();
            Settings.setDayEndOffset(0);

            // Сейчас before the day start is the day before, up to now: 23 hours back, in the stored day before
            ProgramData.day(today - 2, -1);
            // Zone 120 is chosen at 23:xx so the day start below stays under 24:00: 23:40 at +180
            // is 22:40 at +120, giving a day start of 23:00.
            Settings.setTimeZoneOffset(180);
            Settings.setTimeZoneOffset(ProgramData.now() % 1440 < 23 * 60 ? 180 : 120);
            // The day start is one hour after now's hour, so now is before it and Сейчас shows the
            // day before, with now's program at row 23.
            Settings.setDayStart((ProgramData.now() % 1440 / 60 + 1) * 60);
            ProgramData.open(0, ItemListMenu.class);
            ProgramGuide guide = (ProgramGuide) ProgramData.open(0, ProgramGuide.class);
            assertEquals(today - 1, guide.info.day);
            assertEquals(23, guide.topIndex);
            assertEquals(ProgramData.now() % 1440 / 60, item(guide, 23).getAbsoluteMinutes() % 1440 / 60);
            Emulator.soft(2);
            Emulator.soft(2);
            Emulator.waitFor(DayListScreen.class);
        } finally {
            Settings.setTimeZoneOffset(180);
            Settings.setDayStart(0);
            Settings.setDayEndOffset(0);
            // Deletes the stores made for today-2 and drops the cached days, so later tests see
            // only the three stored days.
            for (String store : Download.stores()) {
                if (store.endsWith(Download.date(today - 2))) {
                    RecordStore.deleteRecordStore(store);
                }
            }
            Alarm.resetCache(0);
        }
    }

    @Test
    public void marksAreKeptInTheStoredDayOfTheirProgram() throws Exception {
        // Channel 2 is record 3; its marks are saved by setActive(false) into the stored day of
        // each program, indexed by the program's position, here its UTC hour.
        ProgramGuide guide = ProgramData.guide(today, 2);
        item(guide, 0).marked = true; // 21:00 UTC of the day before
        item(guide, 5).marked = true; // 02:00 UTC
        guide.setActive(false);
        assertTrue(Alarm.loadSelection(today - 1, 3)[21]);
        assertTrue(Alarm.loadSelection(today, 3)[2]);

        guide = ProgramData.guide(today - 1, 2); // no stored day before it: from 03:00 local
        assertEquals(ProgramData.title(2, today - 1, 600), item(guide, 10).title);
        item(guide, 10).marked = true;
        for (int day = today + 1; day <= today + 3; day++) {
            Alarm.loadSelection(day, 3); // other days looked at meanwhile, as the reminder's search does
        }
        guide.setActive(false);
        guide = ProgramData.guide(today, 2);
        assertTrue(item(guide, 0).marked);
        assertTrue(item(guide, 5).marked);
        assertTrue(Alarm.loadSelection(today - 1, 3)[10]);
        // Row 0 of today+1 comes from today's 21:00 UTC, which was never marked; the mark set on
        // row 0 of today lives in today-1.
        guide = ProgramData.guide(today + 1, 2);
        assertEquals(ProgramData.title(2, today, 1260), item(guide, 0).title);
        assertFalse(item(guide, 0).marked);
    }

    @Test
    public void aProgramAtTheFirstMinuteOfItsStoredDayIsMarkedAndRemindedOfAsAnyOther() throws Exception {
        // Deleting the selection stores and the cache leaves no marks, so the reminder finds none
        // (-1); the loop waits while the alert time is still 0.
        for (String store : Download.stores()) {
            if (store.startsWith("sel")) {
                RecordStore.deleteRecordStore(store);
            }
        }
        Alarm.resetCache(0);
        Settings.setRemindersEnabled(true);
        Settings.setTimeZoneOffset(0); // a day's guide starts with the first program of its stored day
        try {
            for (int i = 0; i < 50 && Main.midlet.getAlertTime() == 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(-1, Main.midlet.getAlertTime()); // nothing marked
            DayListScreen menu = Main.midlet.canvas.mainScreen;
            // The day row is found by its name, as its index depends on the days shown.
            ProgramData.open(Download.rows(menu).indexOf(Download.dayName(today + 1)), ItemListMenu.class);
            ProgramGuide guide = (ProgramGuide) ProgramData.open(0, ProgramGuide.class);
            Emulator.press(Canvas.FIRE);
            Emulator.moveTo(guide, 0);
            assertEquals(0, item(guide, 0).minutes);
            Emulator.press(Canvas.FIRE);
            assertTrue(Alarm.loadSelection(today + 1, 1)[0]); // saved at once, for the reminder
            Emulator.soft(2);
            Emulator.soft(2);
            Emulator.soft(2);
            Emulator.waitFor(DayListScreen.class);

            Settings.setDayStart(5 * 60); // the day from 05:00: the program is among the day's last ones
            // Clearing the alert time makes the reminder search again; with zone 0 the program at
            // minute 0 of today+1 alerts at (today+1) * 1440.
            Main.midlet.clearAlertTime();
            for (int i = 0; i < 50 && Main.midlet.getAlertTime() == 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(ProgramData.title(0, today + 1, 0), Main.midlet.getAlertItem().title);
            assertEquals((today + 1) * 1440, Main.midlet.getAlertTime());
        } finally {
            // Sets back reminders, the time zone and the day start for the other tests.
            Settings.setRemindersEnabled(false);
            Settings.setTimeZoneOffset(180);
            Settings.setDayStart(0);
        }
    }
}
