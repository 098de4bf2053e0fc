/*
 * The schedule server stand-in: a small HTTP server, JDK only, that answers the MIDlet's three requests
 * to schedule.example (https: get_channels.php, get_program.php; http: get_announce.php) with the binary
 * replies the MIDlet reads. It is not part of the MIDlet. Every reply is computed from the request and
 * from a data file that it reads again on every request (its lines: see schedule-data.txt).
 *
 *     java stubs/ScheduleServer.java stubs/schedule-data.txt 8080
 *
 * The MIDlet keeps its URLs: its JVM is pointed here as the proxy for both schemes (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=8080 -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8080), so http requests arrive as a
 * proxy's, with absolute URIs, and https ones as CONNECT tunnels; only their paths are read. The one port
 * relays a proxy's request as it came to an internal plain server, and ends the TLS of a tunnel and relays
 * what it carries to a second internal server. At its first start in a JVM the stand-in makes a key and a
 * self-signed certificate for schedule.example with keytool, and a truststore with that certificate,
 * schedule-server-<port>.p12 in java.io.tmpdir (password "changeit"); main prints the flags that name it.
 *
 * Program days are days since 1970 (UTC), minutes are the server's minutes of that day (UTC): the MIDlet
 * adds its time zone and the channel's offset. The data file counts days from today, the day the server
 * runs. A program request gets the days that are not over for the client (from the day of "now") and new
 * since "last" (the client's previous download, -1 for none): the days after the last one the server had
 * then, or all of them when the data file has changed since. It offers (block 0x02) the announcement ids of
 * the programs it sends that have a text: films (ids > 0) when "ia" has bit 1, series (ids < 0) when it has
 * bit 2. Texts are windows-1251 when the request says enc=cp1251, else as DataOutputStream.writeUTF writes.
 * A request without id, a cid naming a channel the data file lacks, or an aid of none of its texts gets an
 * error text (a reply without a length); a data file it cannot read gets HTTP 500.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ScheduleServer {
    /** The truststore's password. */
    public static final String TRUST_PASSWORD = "changeit";
    private static final String HOST = "schedule.example";
    private static SSLContext tls;
    private static File trustStore;
    private final File dataFile;
    private final ServerSocket proxy;
    private final HttpServer http;
    private final HttpServer tunneled;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** Starts the stand-in on 127.0.0.1 and the given port (0: a free one). */
    public static ScheduleServer start(File dataFile, int port) throws IOException {
        return new ScheduleServer(dataFile, port);
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : "stubs/schedule-data.txt");
        ScheduleServer server = start(data, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Schedule server stand-in on 127.0.0.1:" + server.port() + ", data " + data
                + "; start the MIDlet's JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.port()
                + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + server.port() + " -Djavax.net.ssl.trustStore="
                + trustStore() + " -Djavax.net.ssl.trustStorePassword=" + TRUST_PASSWORD);
    }

    private ScheduleServer(File dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        makeKeys(proxy.getLocalPort());
        http = serve("http");
        tunneled = serve("https");
        new Thread(this::accept).start();
    }

    private HttpServer serve(String scheme) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> handle(exchange, scheme));
        server.start();
        return server;
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
        tunneled.stop(0);
    }

    /** The truststore that trusts the stand-in's certificate (made at the first start in this JVM). */
    public static synchronized String trustStore() {
        return trustStore.getPath();
    }

    /** A key pair and a self-signed certificate for schedule.example made with keytool, and the truststore. */
    private static synchronized void makeKeys(int port) throws IOException {
        if (tls != null) {
            return;
        }
        File key = File.createTempFile("schedule-server-key", ".p12");
        key.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", key.getPath(), "-storetype", "PKCS12", "-storepass", TRUST_PASSWORD, "-alias", HOST,
                "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST).redirectErrorStream(true).start();
        String output = new String(readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
        try {
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool: " + output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(key)) {
                keys.load(in, TRUST_PASSWORD.toCharArray());
            }
            key.delete();
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry(HOST, keys.getCertificate(HOST));
            File store = new File(System.getProperty("java.io.tmpdir"), "schedule-server-" + port + ".p12");
            try (OutputStream out = new FileOutputStream(store)) {
                trusted.store(out, TRUST_PASSWORD.toCharArray());
            }
            store.deleteOnExit();
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, TRUST_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            trustStore = store;
            tls = context;
        } catch (InterruptedException | GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket client = proxy.accept();
                new Thread(() -> relay(client)).start();
            }
        } catch (IOException closed) {
        }
    }

    /** Reads the request head: a CONNECT gets its tunnel to the https server, another request goes to the http one. */
    private void relay(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int last = 0; last != 0x0D0A0D0A;) {
                int b = in.read();
                if (b < 0) {
                    throw new EOFException();
                }
                head.write(b);
                last = last << 8 | b;
            }
            boolean tunnel = head.toString("ISO-8859-1").startsWith("CONNECT ");
            Socket client = socket;
            if (tunnel) {
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                client = tls.getSocketFactory().createSocket(socket, null, true);
            }
            int port = (tunnel ? tunneled : http).getAddress().getPort();
            Socket server = new Socket(InetAddress.getLoopbackAddress(), port);
            if (!tunnel) {
                server.getOutputStream().write(head.toByteArray());
            }
            Socket from = client;
            new Thread(() -> copy(from, server)).start();
            copy(server, client);
        } catch (IOException e) {
            close(socket);
        }
    }

    /** Copies one way until either side ends, then closes both. */
    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ended) {
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** The requests answered so far, each as its scheme, ' ', its file name, '?' and its parameters as sent. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void handle(HttpExchange exchange, String scheme) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        String sent = query == null ? body : body.isEmpty() ? query : query + "&" + body;
        String request = scheme + " " + name + "?" + sent;
        requests.add(request);
        Map<String, String> params = params(sent);
        byte[] reply;
        try {
            Data data = new Data(dataFile);
            if (name.equals("get_channels.php")) {
                reply = data.channels(params);
            } else if (name.equals("get_program.php")) {
                reply = data.program(params);
            } else if (name.equals("get_announce.php")) {
                reply = data.announcements(params);
            } else {
                send(exchange, 404, "no such page: " + path);
                return;
            }
        } catch (ErrorText e) {
            System.out.println(request + " -> error text: " + e.getMessage());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(e.getMessage());
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, 0); // chunked: a reply without a length carries an error text
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes.toByteArray());
            }
            return;
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, "data file " + dataFile + ": " + e);
            return;
        }
        System.out.println(request + " -> " + reply.length + " bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        System.out.println(exchange.getRequestURI() + " -> HTTP " + code + " " + text);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** The form parameters, decoded in the charset the request names with enc (cp1251) or else UTF-8. */
    private static Map<String, String> params(String form) throws IOException {
        Map<String, String> raw = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                raw.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String charset = "cp1251".equalsIgnoreCase(raw.get("enc")) ? "windows-1251" : "UTF-8";
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, String> e : raw.entrySet()) {
            params.put(e.getKey(), URLDecoder.decode(e.getValue(), charset));
        }
        return params;
    }

    /** A reply that is an error text for the MIDlet to show. */
    private static final class ErrorText extends Exception {
        ErrorText(String text) {
            super(text);
        }
    }

    private static final class Program {
        final int minute;
        final String title;
        final int announcement;

        Program(int minute, String title, int announcement) {
            this.minute = minute;
            this.title = title;
            this.announcement = announcement;
        }
    }

    /** The data file, as read for one request. */
    private static final class Data {
        final Map<Integer, String> channels = new LinkedHashMap<Integer, String>();
        /** channel id -> day offset -> programs in time order */
        final Map<Integer, TreeMap<Integer, List<Program>>> programs = new HashMap<Integer, TreeMap<Integer, List<Program>>>();
        final Map<Integer, String> announcements = new HashMap<Integer, String>();
        final TreeSet<Integer> days = new TreeSet<Integer>();
        String message;
        int[] version;
        int versionCode;
        final long modified;

        Data(File file) throws IOException {
            modified = file.lastModified() / 1000;
            int n = 0;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                n++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\s*\\|\\s*");
                try {
                    if (f[0].equals("channel")) {
                        channels.put(Integer.valueOf(f[1]), f[2]);
                    } else if (f[0].equals("program")) {
                        String[] hm = f[3].split(":");
                        int minute = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
                        if (minute < 0 || minute >= 1440) {
                            throw new IllegalArgumentException("time " + f[3]);
                        }
                        Program p = new Program(minute, f[4], f.length > 5 ? Integer.parseInt(f[5]) : 0);
                        for (String day : f[2].split("[ ,]+")) {
                            int d = Integer.parseInt(day);
                            days.add(d);
                            TreeMap<Integer, List<Program>> byDay = programs.get(Integer.valueOf(f[1]));
                            if (byDay == null) {
                                programs.put(Integer.valueOf(f[1]), byDay = new TreeMap<Integer, List<Program>>());
                            }
                            List<Program> list = byDay.get(d);
                            if (list == null) {
                                byDay.put(d, list = new ArrayList<Program>());
                            }
                            int at = 0;
                            while (at < list.size() && list.get(at).minute <= minute) {
                                at++;
                            }
                            list.add(at, p);
                        }
                    } else if (f[0].equals("announce")) {
                        announcements.put(Integer.valueOf(f[1]), f[2]);
                    } else if (f[0].equals("message")) {
                        message = f[1];
                    } else if (f[0].equals("version")) {
                        String[] v = f[1].split("\\.");
                        version = new int[] {Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2])};
                        versionCode = f.length > 2 ? Integer.parseInt(f[2]) : 0;
                    } else {
                        throw new IllegalArgumentException("unknown line");
                    }
                } catch (RuntimeException e) {
                    throw new IOException("line " + n + " (" + line + "): " + e, e);
                }
            }
        }

        private static String required(Map<String, String> params, String name) throws ErrorText {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw new ErrorText("Неверный запрос: нет параметра " + name + ".");
            }
            return value;
        }

        private static int number(Map<String, String> params, String name, int otherwise) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value.trim());
        }

        private static List<Integer> numbers(String list) {
            List<Integer> numbers = new ArrayList<Integer>();
            for (String s : list.split(",")) {
                numbers.add(Integer.valueOf(s.trim()));
            }
            return numbers;
        }

        /** A text as Settings.readEntryTitle reads it: 0xFF, u16 length, windows-1251 bytes; or writeUTF. */
        private static void text(DataOutputStream out, String s, boolean cp1251) throws IOException {
            if (cp1251) {
                byte[] bytes = s.getBytes("windows-1251");
                out.writeByte(0xFF);
                out.writeShort(bytes.length);
                out.write(bytes);
            } else {
                out.writeUTF(s);
            }
        }

        private static byte[] gzip(byte[] bytes) throws IOException {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            GZIPOutputStream out = new GZIPOutputStream(packed);
            out.write(bytes);
            out.close();
            return packed.toByteArray();
        }

        private static void block(DataOutputStream out, int type, byte[] payload) throws IOException, ErrorText {
            if (payload.length > 0xFFFF) {
                throw new ErrorText("Слишком много данных за один запрос. Выберите меньше каналов.");
            }
            out.writeByte(type);
            out.writeShort(payload.length);
            out.write(payload);
        }

        /** get_channels.php: u16 count, then per channel s32 id and its name. */
        byte[] channels(Map<String, String> params) throws IOException, ErrorText {
            required(params, "id");
            boolean cp1251 = "cp1251".equalsIgnoreCase(params.get("enc"));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(channels.size());
            for (Map.Entry<Integer, String> channel : channels.entrySet()) {
                out.writeInt(channel.getKey());
                text(out, channel.getValue(), cp1251);
            }
            return bytes.toByteArray();
        }

        /** get_program.php: blocks 0x03 message, 0x04 version code, 0x05 version, 0x02 announcement ids, 0x01 program. */
        byte[] program(Map<String, String> params) throws IOException, ErrorText {
            required(params, "id");
            List<Integer> cid = numbers(required(params, "cid"));
            for (Integer id : cid) {
                if (!channels.containsKey(id)) {
                    throw new ErrorText("Канала " + id + " нет на сервере. Загрузите список каналов заново.");
                }
            }
            int last = number(params, "last", -1);
            int now = number(params, "now", (int) (System.currentTimeMillis() / 1000));
            int ia = number(params, "ia", 0);
            boolean cp1251 = "cp1251".equalsIgnoreCase(params.get("enc"));

            int today = (int) (System.currentTimeMillis() / 86400000L);
            List<Integer> sent = new ArrayList<Integer>();
            for (int offset : days) {
                int day = today + offset;
                boolean isNew = last < 0 || modified > last || day > last / 86400 + days.last();
                if (day >= now / 86400 && isNew) {
                    sent.add(offset);
                }
            }

            ByteArrayOutputStream chunks = new ByteArrayOutputStream();
            ByteArrayOutputStream lengths = new ByteArrayOutputStream();
            DataOutputStream lengthsOut = new DataOutputStream(lengths);
            List<Integer> offered = new ArrayList<Integer>();
            for (int offset : sent) {
                for (Integer channel : cid) {
                    TreeMap<Integer, List<Program>> byDay = programs.get(channel);
                    List<Program> list = byDay == null ? null : byDay.get(offset);
                    ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                    if (list != null) {
                        if (list.size() > 255) {
                            throw new ErrorText("Больше 255 передач за день на канале " + channel + ".");
                        }
                        DataOutputStream out = new DataOutputStream(chunk);
                        out.writeByte(list.size());
                        for (Program p : list) {
                            out.writeShort(p.minute);
                            text(out, p.title, cp1251);
                            out.writeInt(p.announcement);
                            boolean wanted = p.announcement > 0 ? (ia & 1) != 0 : p.announcement < 0 && (ia & 2) != 0;
                            if (wanted && announcements.containsKey(p.announcement)
                                    && !offered.contains(p.announcement)) {
                                offered.add(p.announcement);
                            }
                        }
                    }
                    lengthsOut.writeShort(chunk.size());
                    chunk.writeTo(chunks);
                }
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (message != null) {
                ByteArrayOutputStream utf = new ByteArrayOutputStream();
                new DataOutputStream(utf).writeUTF(message);
                block(out, 0x03, utf.toByteArray());
            }
            if (versionCode > 0) {
                block(out, 0x04, new byte[] {(byte) (versionCode >> 8), (byte) versionCode});
            }
            if (version != null) {
                block(out, 0x05, new byte[] {(byte) version[0], (byte) version[1], (byte) version[2]});
            }
            if (!offered.isEmpty()) {
                ByteArrayOutputStream ids = new ByteArrayOutputStream();
                DataOutputStream idsOut = new DataOutputStream(ids);
                idsOut.writeShort(offered.size());
                for (int id : offered) {
                    idsOut.writeInt(id);
                }
                block(out, 0x02, ids.toByteArray());
            }
            // the MIDlet reads on from the unpacked program after this block, so it comes last
            ByteArrayOutputStream program = new ByteArrayOutputStream();
            DataOutputStream programOut = new DataOutputStream(program);
            programOut.writeByte(sent.size());
            for (int offset : sent) {
                programOut.writeShort(today + offset);
            }
            if (!sent.isEmpty()) {
                lengths.writeTo(program);
                program.write(gzip(chunks.toByteArray()));
            }
            block(out, 0x01, program.toByteArray());
            return bytes.toByteArray();
        }

        /**
         * get_announce.php: for one id asked, the packed text; for several, u16 count and the s32 ids of
         * those the server has, their u16 text sizes when more than one, then the packed texts.
         */
        byte[] announcements(Map<String, String> params) throws IOException, ErrorText {
            required(params, "id");
            List<Integer> asked = numbers(required(params, "aid"));
            boolean cp1251 = "cp1251".equalsIgnoreCase(params.get("enc"));
            List<Integer> known = new ArrayList<Integer>();
            ByteArrayOutputStream texts = new ByteArrayOutputStream();
            ByteArrayOutputStream sizes = new ByteArrayOutputStream();
            for (Integer id : asked) {
                if (announcements.containsKey(id) && !known.contains(id)) {
                    known.add(id);
                    ByteArrayOutputStream one = new ByteArrayOutputStream();
                    text(new DataOutputStream(one), announcements.get(id), cp1251);
                    new DataOutputStream(sizes).writeShort(one.size());
                    one.writeTo(texts);
                }
            }
            if (known.isEmpty()) {
                throw new ErrorText("Анонсов " + params.get("aid") + " нет на сервере.");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (asked.size() > 1) {
                out.writeShort(known.size());
                for (int id : known) {
                    out.writeInt(id);
                }
                if (known.size() > 1) {
                    sizes.writeTo(out);
                }
            }
            out.write(gzip(texts.toByteArray()));
            return bytes.toByteArray();
        }
    }
}
