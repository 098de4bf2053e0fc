package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import mobi.quamerio.main.Main;

/**
 * The download's errors show on the "Ошибка" screen, Далее returns to the main menu: no server, an HTTP
 * error (the stand-in cannot read its data file), a reply with an error text (a channel the server does not
 * have). Отмена leaves a download that waits for its reply and returns to the main menu.
 */
public class DownloadErrorTest {
    private static final String CHANNEL = "channel | 11 | Первый";
    private static DayListScreen menu;

    @BeforeClass
    public static void start() throws Exception {
        menu = Download.start(CHANNEL, "program | 11 | 0 | 03:00 | Утро");
    }

    private static String error() throws Exception {
        CanvasScreen screen = Download.run();
        assertEquals("Ошибка", Download.title(screen));
        assertEquals(" / Далее", Download.footer());
        String text = Download.rows((BaseScreen) screen).get(0);
        Emulator.soft(2);
        assertSame(menu, Main.midlet.canvas.screen);
        return text;
    }

    @Test
    public void errorsShowOnTheErrorScreen() throws Exception {
        Download.choose(new int[] {11, 99}, new Runnable() {
            public void run() {
            }
        });
        assertEquals("Канала 99 нет на сервере. Загрузите список каналов заново.", error());

        Download.write(CHANNEL, "program | 11 | 0 | 3 часа | Утро");
        String text = error();
        assertTrue(text, text.endsWith("HTTP response code: 500 Internal Server Error"));

        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Download.proxy(closed.getLocalPort());
        text = error();
        assertTrue(text, text.startsWith("Ошибка при передаче. java.net.ConnectException"));
        Download.proxy(Download.server.port());
        assertEquals(7, menu.getItemCount());
    }

    @Test
    public void cancelReturnsToTheMainMenu() throws Exception {
        Download.choose(new int[] {11}, new Runnable() {
            public void run() {
            }
        });
        ServerSocket silent = new ServerSocket(0);
        Download.proxy(silent.getLocalPort());
        Download.open(menu.loadIndex);
        Socket request = silent.accept();
        assertTrue(Main.midlet.canvas.screen instanceof LoadingScreen);
        assertEquals(" / Отмена", Download.footer());
        Emulator.soft(2);
        assertSame(menu, Main.midlet.canvas.screen);

        request.close();
        silent.close();
        Download.proxy(Download.server.port());
        for (int i = 0; i < 100 && LoadingScreen.worker != null; i++) {
            Thread.sleep(100);
        }
        assertSame(menu, Main.midlet.canvas.screen);
        assertEquals(7, menu.getItemCount());
    }
}
