/*
 * Checks three views built from marked programs, on data stored once for the class: the Выбранное
 * list of one day across channels, the announcement list with its texts shown one by one, and the
 * choice of the next reminder. Marks are set through ProgramData.mark and removed in finally
 * blocks, so no test leaves marks for another. The expected times show a local offset of three
 * hours over the stored UTC minutes. alert() makes the MIDlet search for the reminder again after
 * each change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import mobi.quamerio.main.Main;

/**
 * The marked programs of all chosen channels (Выбранное), the announcements of a program list, and the rule
 * the reminder rests on: its program is the first marked one after now.
 */
public class ScheduleTest {
    /**
     * Day number read once in store(), so all tests work from the same day.
     */
    private static int today;

    @BeforeClass
    public static void store() throws Exception {
        Emulator.start();
        ProgramData.store(-1);
        today = ProgramData.today();
    }

    private static ProgramEntry entry(BaseScreen screen, int index) {
        return (ProgramEntry) screen.getItem(index);
    }

    @Test
    public void chosenShowsADaysMarkedProgramsOfAllChannelsInTimeOrder() throws Exception {
        // Each row is channel, day and UTC minute of the day. The two rows left out of the
        // expected list fall on other local days: today at 21:00 UTC is tomorrow 00:00 local, and
        // yesterday at 20:00 UTC is yesterday 23:00 local.
        int[][] marks = {{2, today - 1, 1260}, {1, today, 600}, {0, today, 120}, {0, today, 1260}, {1, today - 1, 1200}};
        for (int i = 0; i < marks.length; i++) {
            ProgramData.mark(marks[i][0], marks[i][1], marks[i][2], true);
        }
        try {
            // Main-menu row 1 lists Сейчас and the three days around today.
            ItemListMenu days = (ItemListMenu) ProgramData.open(1, ItemListMenu.class);
            assertEquals(Arrays.asList("Сейчас", Download.dayName(today - 1), Download.dayName(today),
                    Download.dayName(today + 1)), Download.rows(days));
            // Row 2 of that list is today.
            ProgramSchedule chosen = (ProgramSchedule) ProgramData.open(2, ProgramSchedule.class);
            assertEquals("Выбранное", chosen.info.text);
            assertEquals(today, chosen.info.day);
            // local 00:00 (21:00 UTC of the day before), 05:00 and 13:00; not the marks of the days around it
            assertEquals(Arrays.asList(ProgramData.title(2, today - 1, 1260), ProgramData.title(0, today, 120),
                    ProgramData.title(1, today, 600)), Download.rows(chosen));
            // The descriptions are the channel names, in the same time order as the titles.
            assertEquals(Arrays.asList("Третий", "Первый", "Второй"), Arrays.asList(entry(chosen, 0).description,
                    entry(chosen, 1).description, entry(chosen, 2).description));
            Emulator.soft(2);
            assertSame(days, Emulator.waitFor(ItemListMenu.class));
            Emulator.soft(2);
            Emulator.waitFor(DayListScreen.class);
        } finally {
            // Unmarking in finally keeps these marks out of the other tests even when an assertion
            // fails.
            for (int i = 0; i < marks.length; i++) {
                ProgramData.mark(marks[i][0], marks[i][1], marks[i][2], false);
            }
        }
    }

    @Test
    public void announcementsOfAProgramListShowTheirTextsOneAfterAnother() throws Exception {
        ProgramData.open(3, ItemListMenu.class); // today's day in the main menu
        ProgramGuide guide = (ProgramGuide) ProgramData.open(0, ProgramGuide.class);
        Emulator.soft(1);
        ItemListMenu list = (ItemListMenu) Emulator.waitFor(ItemListMenu.class);
        assertEquals("Анонсы", list.info.text);
        assertEquals(Arrays.asList(ProgramData.title(0, today, 600), ProgramData.title(0, today, 720)),
                Download.rows(list));

        Emulator.press(Canvas.FIRE);
        // The first announcement opens with the list's day on its screen.
        ProgramSchedule text = (ProgramSchedule) Emulator.waitFor(ProgramSchedule.class);
        assertEquals("Анонс", text.info.text);
        assertEquals(today, text.info.day);
        assertEquals(ProgramData.ANNOUNCEMENTS[0], entry(text, 0).title);
        assertEquals("Первый", entry(text, 0).description);
        // RIGHT and LEFT step between texts in place; the pause lets the screen change before it
        // is read.
        Emulator.press(Canvas.RIGHT);
        Thread.sleep(500);
        assertEquals(ProgramData.ANNOUNCEMENTS[1], entry((BaseScreen) Emulator.waitFor(ProgramSchedule.class), 0).title);
        Emulator.press(Canvas.LEFT);
        Thread.sleep(500);
        assertEquals(ProgramData.ANNOUNCEMENTS[0], entry((BaseScreen) Emulator.waitFor(ProgramSchedule.class), 0).title);

        Emulator.soft(2);
        assertSame(list, Emulator.waitFor(ItemListMenu.class));
        Emulator.soft(2);
        // The Назад presses unwind the same screen objects in reverse order.
        assertSame(guide, Emulator.waitFor(ProgramGuide.class));
        assertEquals(4, Main.midlet.canvas.footer.menuType); // Анонсы / Назад
        Emulator.soft(2);
        Emulator.soft(2);
        Emulator.waitFor(DayListScreen.class);
    }

    @Test
    public void theReminderIsForTheFirstMarkedProgramAfterNowOfAnyChannelAndDay() throws Exception {
        // Hours since 1970 in UTC.
        int hour = (int) (System.currentTimeMillis() / 3600000); // UTC, as the stored minutes count
        // Each row is channel and UTC hour: one mark an hour ago, which must be skipped, and two
        // marks ahead, listed out of time order.
        int[][] marks = {{0, hour - 1}, {0, hour + 3}, {1, hour + 2}};
        for (int i = 0; i < marks.length; i++) {
            // Splits the hour into day and minute of day: hour 480010 gives day 20000 and minute
            // 600.
            ProgramData.mark(marks[i][0], marks[i][1] / 24, marks[i][1] % 24 * 60, true);
        }
        try {
            Settings.setRemindersEnabled(true);
            // Channel 1 at hour + 2 wins over the later mark on channel 0; the result is in local
            // minutes, three hours ahead of UTC.
            assertEquals((hour + 2) * 60 + 180, alert());
            assertEquals(ProgramData.title(1, (hour + 2) / 24, (hour + 2) % 24 * 60), Main.midlet.getAlertItem().title);

            // none left in this day: the next marked one, days ahead
            ProgramData.mark(0, (hour + 3) / 24, (hour + 3) % 24 * 60, false);
            ProgramData.mark(1, (hour + 2) / 24, (hour + 2) % 24 * 60, false);
            // Marks on a later day, added out of order, so the earlier of the two must still be
            // found.
            ProgramData.mark(2, today + 1, 1380, true);
            ProgramData.mark(1, today + 1, 1260, true); // at 00:00, the day's start
            assertEquals((today + 1) * 1440 + 1260 + 180, alert());
            ProgramData.mark(1, today + 1, 1260, false);
            // With the 00:00 mark gone, the 23:00 UTC mark, which is 02:00 local, comes next.
            assertEquals((today + 1) * 1440 + 1380 + 180, alert());
            assertEquals(ProgramData.title(2, today + 1, 1380), Main.midlet.getAlertItem().title);
            ProgramData.mark(2, today + 1, 1380, false);
            // Returns -1 when no marked program lies ahead; the hour-old mark counts as none.
            assertEquals(-1, alert());
        } finally {
            // Turns reminders off again and removes the past mark, the only mark the try block
            // does not remove.
            Settings.setRemindersEnabled(false);
            ProgramData.mark(0, (hour - 1) / 24, (hour - 1) % 24 * 60, false);
        }
    }

    /** The next reminder's time once the MIDlet has looked for it again (as after a mark is changed). */
    private static int alert() throws InterruptedException {
        // Zero stands for not yet found, so after clearing, the loop polls for up to five seconds
        // until the MIDlet stores a new time; on timeout it returns zero.
        Main.midlet.clearAlertTime();
        for (int i = 0; i < 50 && Main.midlet.getAlertTime() == 0; i++) {
            Thread.sleep(100);
        }
        return Main.midlet.getAlertTime();
    }
}
