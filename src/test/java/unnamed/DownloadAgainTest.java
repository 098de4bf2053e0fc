package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * The rules a download rests on: each channel remembers when its program last came (PageEntry.count) and sends
 * it as "last" with the time "now"; a reply with nothing new leaves the stores and that time as they were, and
 * a changed program comes again and replaces the titles in the stored days. The MIDlet's own gzip reader
 * takes what java.util.zip writes, as the stand-in sends it.
 */
public class DownloadAgainTest {
    private static String program(int channel) throws Exception {
        Download.open(3);
        Emulator.waitFor(ItemListMenu.class);
        Download.open(channel);
        String row = Download.rows((ProgramGuide) Emulator.waitFor(ProgramGuide.class)).get(0);
        Emulator.soft(2);
        Emulator.waitFor(ItemListMenu.class);
        Emulator.soft(2);
        Emulator.waitFor(DayListScreen.class);
        return row;
    }

    @Test
    public void sendsTheTimeOfTheLastDownloadAndTakesOnlyWhatIsNew() throws Exception {
        Download.start("channel | 11 | Первый", "channel | 12 | Второй",
                "program | 11 | 0,1 | 03:00 | Утро", "program | 12 | 0,1 | 04:00 | Вести");
        Download.choose(new int[] {11, 12}, new Runnable() {
            public void run() {
            }
        });
        Download.run();
        String first = Download.sent("now").get(0);
        assertEquals(first, String.valueOf(PageEntry.loadEntry(2).count));
        assertEquals("06:00 Утро", program(0));

        Thread.sleep(1100);
        Download.run();
        assertEquals(Arrays.asList("-1", first), Download.sent("last"));
        assertEquals(first, String.valueOf(PageEntry.loadEntry(2).count));

        Thread.sleep(1100);
        Download.write("channel | 11 | Первый", "channel | 12 | Второй",
                "program | 11 | 0,1 | 03:00 | Утро, повтор", "program | 12 | 0,1 | 04:00 | Вести");
        Download.run();
        assertEquals(Arrays.asList("-1", first, first), Download.sent("last"));
        assertEquals(Download.sent("now").get(2), String.valueOf(PageEntry.loadEntry(2).count));
        assertEquals("06:00 Утро, повтор", program(0));
        assertEquals("07:00 Вести", program(1));
    }

    @Test
    public void readsWhatJavaUtilZipWrites() throws Exception {
        Random random = new Random(4);
        byte[] noise = new byte[70000];
        random.nextBytes(noise);
        byte[] text = new byte[20000];
        for (int i = 0; i < text.length; i++) {
            text[i] = (byte) ("Новости Время Вести ".charAt(random.nextInt(20)) & 0xFF);
        }
        for (byte[] bytes : new byte[][] {new byte[0], "Утро".getBytes("UTF-8"), noise, text}) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            GZIPOutputStream out = new GZIPOutputStream(packed);
            out.write(bytes);
            out.close();
            assertArrayEquals(bytes, ByteCompressor.decompress(packed.toByteArray()));
        }
    }
}
