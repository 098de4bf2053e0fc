/*
 * Drives the download through its failure paths against the test server that Download.start sets
 * up, and checks the message on the error screen and that Далее brings back the very main-menu
 * object taken in start. The tests share the MIDlet, its stores, the server's data and the proxy
 * port, so a test that points the proxy elsewhere or changes the data sets them back before it
 * ends. The closing checks of 7 items match the seven items MidletStartTest lists for a menu
 * without days, so a failed or cancelled download added no day rows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import mobi.quamerio.main.Main;

/**
 * The download's errors show on the "Ошибка" screen, Далее returns to the main menu: no server, an HTTP
 * error (the stand-in cannot read its data file), a reply with an error text (a channel the server does not
 * have), an announcement batch that fails while a later one arrives. Отмена leaves a download that waits for
 * its reply and returns to the main menu.
 */
public class DownloadErrorTest {
    /**
     * Reused by each Download.write, so every data set the tests write keeps channel 11 available.
     */
    private static final String CHANNEL = "channel | 11 | Первый";
    /**
     * Compared by identity (assertSame), so a failure must return to this same DayListScreen, not
     * to a newly built menu.
     */
    private static DayListScreen menu;

    /**
     * Runs once for the class; the single program is on day 0 at 03:00.
     */
    @BeforeClass
    public static void start() throws Exception {
        menu = Download.start(CHANNEL, "program | 11 | 0 | 03:00 | Утро");
    }

    /**
     * Runs the download, expects the error screen with only the right soft key labelled, and
     * returns the first row, the message, so each caller can match its cause.
     */
    private static String error() throws Exception {
        CanvasScreen screen = Download.run();
        assertEquals("Ошибка", Download.title(screen));
        assertEquals(" / Далее", Download.footer());
        String text = Download.rows((BaseScreen) screen).get(0);
        // The right soft key is Далее; the menu must be shown at once, with no waiting.
        Emulator.soft(2);
        assertSame(menu, Main.midlet.canvas.screen);
        return text;
    }

    @Test
    public void errorsShowOnTheErrorScreen() throws Exception {
        // Channel 99 is not on the server, so the reply carries an error text, which the screen
        // shows word for word.
        Download.choose(new int[] {11, 99}, new Runnable() {
            public void run() {
            }
        });
        assertEquals("Канала 99 нет на сервере. Загрузите список каналов заново.", error());

        // The time "3 часа" is not in the HH:MM form of the other rows; the server answers with
        // HTTP 500 and the message ends with its status line.
        Download.write(CHANNEL, "program | 11 | 0 | 3 часа | Утро");
        String text = error();
        assertTrue(text, text.endsWith("HTTP response code: 500 Internal Server Error"));

        // Binding port 0 and closing the socket gives a free local port with nothing listening, so
        // the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Download.proxy(closed.getLocalPort());
        text = error();
        assertTrue(text, text.startsWith("Ошибка при передаче. java.net.ConnectException"));
        // Points the proxy back at the server so the later downloads reach it.
        Download.proxy(Download.server.port());
        assertEquals(7, menu.getItemCount());
    }

    @Test
    public void cancelReturnsToTheMainMenu() throws Exception {
        Download.choose(new int[] {11}, new Runnable() {
            public void run() {
            }
        });
        // This socket accepts the connection but never answers, so the download stays on
        // LoadingScreen waiting for its reply.
        ServerSocket silent = new ServerSocket(0);
        Download.proxy(silent.getLocalPort());
        Download.open(menu.loadIndex);
        // Blocks until the MIDlet's request arrives, so the next checks run while it is still
        // open.
        Socket request = silent.accept();
        assertTrue(Main.midlet.canvas.screen instanceof LoadingScreen);
        assertEquals(" / Отмена", Download.footer());
        Emulator.soft(2);
        assertSame(menu, Main.midlet.canvas.screen);

        // Closing the socket ends the pending request; the loop waits up to 10 s (100 × 100 ms)
        // for the worker to end, then checks that the cancelled download did not take the screen
        // from the menu or add days.
        request.close();
        silent.close();
        Download.proxy(Download.server.port());
        for (int i = 0; i < 100 && LoadingScreen.worker != null; i++) {
            Thread.sleep(100);
        }
        assertSame(menu, Main.midlet.canvas.screen);
        assertEquals(7, menu.getItemCount());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1 at the end of the stream.
        for (int b; (b = in.read()) >= 0;) {
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    @Test
    public void aFailedAnnouncementBatchShowsItsError() throws Exception {
        // Two programs with announcement ids 5 and 6, so with one announcement a request there are
        // two announcement requests.
        Download.write(CHANNEL, "program | 11 | 0 | 03:00 | Утро | 5", "program | 11 | 0 | 04:00 | День | 6",
                "announce | 5 | Первый.", "announce | 6 | Второй.");
        Download.choose(new int[] {11}, new Runnable() {
            public void run() {
                Settings.setAnnouncesOn(true);
                Settings.setAnnounceBatchSize(1); // one announcement a request
            }
        });
        // between the MIDlet and the stand-in: the announcement 5 gets HTTP 500, the rest goes on to the stand-in
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = readAll(exchange.getRequestBody());
                // The body is matched as ASCII text; only the request for announcement 5 fails,
                // with no body (length -1), and every other request goes on unchanged.
                if (new String(body, "US-ASCII").contains("aid=5")) {
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                    return;
                }
                // Proxy.NO_PROXY keeps this forwarding connection off the http.proxyPort set for
                // the MIDlet, which would send it back into this handler.
                HttpURLConnection server = (HttpURLConnection) new URL("http", "127.0.0.1", Download.server.port(),
                        exchange.getRequestURI().getPath()).openConnection(Proxy.NO_PROXY);
                server.setRequestMethod("POST");
                server.setDoOutput(true);
                OutputStream out = server.getOutputStream();
                out.write(body);
                out.close();
                byte[] reply = readAll(server.getInputStream());
                // The server's status and the exact reply length are passed through, so every
                // request but the failing one gets the server's own reply.
                exchange.sendResponseHeaders(server.getResponseCode(), reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        proxy.start();
        try {
            // The MIDlet's connections now go through this handler instead of straight to the
            // server.
            System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
            String text = error();
            // The error of batch 5 shows even though the request for 6 gets its reply.
            assertTrue(text, text.endsWith("HTTP response code: 500 Internal Server Error"));
        } finally {
            // Sets back the proxy, the announcement setting and the plain data the class started
            // with.
            proxy.stop(0);
            Download.proxy(Download.server.port());
            Settings.setAnnouncesOn(false);
            Download.write(CHANNEL, "program | 11 | 0 | 03:00 | Утро");
        }
    }
}
