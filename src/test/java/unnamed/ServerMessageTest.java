package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import mobi.quamerio.main.Main;

/**
 * A program reply with a server message (0x03), a version code (0x04) and a newer version (0x05): the message
 * shows with Далее, then the new version with Да / Нет, and Да hands the download page to the device
 * (platformRequest, which MicroEmulator reports as a message) and ends the MIDlet.
 */
public class ServerMessageTest {
    @Test
    public void showsTheMessageThenOffersTheNewVersion() throws Exception {
        Download.start("channel | 11 | Первый", "program | 11 | 0 | 03:00 | Утро",
                "message | Скоро новые каналы.", "version | 9.1.0 | 7");
        Download.choose(new int[] {11}, new Runnable() {
            public void run() {
            }
        });
        final List<String> device = new ArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                device.add(text);
            }
        });

        CanvasScreen screen = Download.run();
        assertEquals("Сообщение", Download.title(screen));
        assertEquals(Arrays.asList("Скоро новые каналы."), Download.rows((BaseScreen) screen));
        assertEquals(" / Далее", Download.footer());

        Emulator.soft(2);
        screen = Main.midlet.canvas.screen;
        assertEquals("Новая версия", Download.title(screen));
        assertEquals(Arrays.asList("Доступна новая версия (9.1.0) мидлета. Установить новую версию?"),
                Download.rows((BaseScreen) screen));
        assertEquals("Да / Нет", Download.footer());

        Emulator.soft(1);
        Thread.sleep(500);
        assertTrue(device.toString(), device.contains(
                "MIDlet requests that the device handle the following URL: http://downloads.example/dl/jad.php?vc=7"));
    }
}
