package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * "Загрузить телепрограмму" with the program kept in the per-day stores: three chosen channels in batches of
 * two, then the announcements of both kinds; the main menu lists the days, a day opens the channel list and a
 * channel's program at local times (the server's UTC times plus the time zone, +3:00 by default).
 */
public class DownloadTest {
    @Test
    public void downloadsInBatchesIntoTheDayStoresAndShowsTheDays() throws Exception {
        DayListScreen menu = Download.start(
                "channel | 11 | Первый", "channel | 12 | Второй", "channel | 13 | Третий",
                "program | 11 | 0,1,2 | 03:00 | Утро",
                "program | 12 | 0,1,2 | 03:00 | Вести",
                "program | 12 | 1 | 19:00 | Сериал | -6",
                "program | 13 | 1 | 18:00 | Фильм | 5",
                "announce | 5 | Текст о фильме.",
                "announce | -6 | Текст о сериале.");
        Download.choose(new int[] {11, 12, 13}, new Runnable() {
            public void run() {
                Settings.setBatchSize(2);
                Settings.setAnnouncesOn(true);
                Settings.setPositiveOn(true);
            }
        });

        assertTrue(Download.run() instanceof DayListScreen);
        assertEquals(Arrays.asList("11,12", "13"), Download.sent("cid"));
        assertEquals(Arrays.asList("5", "-6"), Download.sent("aid"));
        assertTrue(Download.server.requests().get(0).startsWith("https get_program.php?"));
        int today = Download.today();
        assertTrue(Download.stores().contains("pr" + Download.date(today + 2)));
        assertFalse(Download.stores().contains("cpr"));
        assertEquals(Arrays.asList("Сейчас", "Выбранное", Download.dayName(today), Download.dayName(today + 1),
                Download.dayName(today + 2), "Настройки"), Download.rows(menu).subList(0, 6));

        Download.open(3);
        ItemListMenu channels = (ItemListMenu) Emulator.waitFor(ItemListMenu.class);
        assertEquals(Download.dayName(today + 1), Download.title(channels));
        assertEquals(Arrays.asList("Канал 11", "Канал 12", "Канал 13"), Download.rows(channels));
        Download.open(1);
        ProgramGuide guide = (ProgramGuide) Emulator.waitFor(ProgramGuide.class);
        assertEquals("Канал 12", Download.title(guide));
        assertEquals(Arrays.asList("06:00 Вести", "22:00 Сериал"), Download.rows(guide));
        assertEquals("Текст о сериале.", Announcement.readText(-6).text);
    }
}
