package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * "Загрузить телепрограмму" with the program kept packed (the "cpr" store, one record a batch, unpacked into a
 * day when it is opened) and the film announcements kept packed as they came, several in one request; Сейчас opens the
 * channel list and a channel's program.
 */
public class PackedDownloadTest {
    @Test
    public void downloadsIntoTheCprStoreAndOpensNow() throws Exception {
        DayListScreen menu = Download.start(
                "channel | 11 | Первый", "channel | 12 | Второй",
                "program | 11 | 0,1,2 | 03:00 | Утро",
                "program | 11 | 0,1,2 | 16:30 | Фильм | 5",
                "program | 12 | 0,1,2 | 03:00 | Вести",
                "program | 12 | 0,1,2 | 18:00 | Кино | 7",
                "program | 12 | 0,1,2 | 19:00 | Сериал | -6",
                "announce | 5 | Первый фильм.",
                "announce | 7 | Второй фильм.",
                "announce | -6 | Сериал.");
        Download.choose(new int[] {11, 12}, new Runnable() {
            public void run() {
                Settings.setSaveMode(true);
                Settings.setBatchSize(1);
                Settings.setAnnouncesOn(true);
                Settings.setSaveAnnounces(true);
            }
        });

        assertTrue(Download.run() instanceof DayListScreen);
        assertEquals(Arrays.asList("11", "12"), Download.sent("cid"));
        assertEquals(Arrays.asList("5,7"), Download.sent("aid"));
        assertTrue(Download.stores().contains("cpr"));
        assertEquals(Download.dayName(Download.today()), Download.rows(menu).get(2));

        Download.open(0);
        ItemListMenu channels = (ItemListMenu) Emulator.waitFor(ItemListMenu.class);
        assertEquals("Сейчас", Download.title(channels));
        Download.open(0);
        ProgramGuide guide = (ProgramGuide) Emulator.waitFor(ProgramGuide.class);
        assertEquals("Канал 11", Download.title(guide));
        assertEquals(Arrays.asList("06:00 Утро", "19:30 Фильм"), Download.rows(guide));
        assertEquals("Второй фильм.", Announcement.readText(7).text);
    }
}
