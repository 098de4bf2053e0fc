/*
 * Looks up localized UI strings from a properties resource on the classpath, loaded into a static
 * table the first time a lookup is made. The first translate or format call runs loadLocale, which
 * picks the most specific bundle for the device locale and parses it with loadProperties, helped
 * by readLine, endsWithContinuation and unescape. Lookups then substitute {n} placeholders through
 * formatArgument. A missing bundle, an unknown key and a bad placeholder all come out as the text
 * ???.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class Resources {
    /**
     * Stays null while no bundle could be opened, so every later lookup tries loading again.
     */
    private static Hashtable messages;

    private static boolean loadLocale() {
        return loadBundle(System.getProperty("microedition.locale"));
    }

    /**
     * Tries the most specific bundle first. For locale ru-RU that is /lang_ru_RU.properties, then
     * /lang_ru.properties, then /lang.properties; null or one-character locales go straight to the
     * last one.
     */
    private static boolean loadBundle(String locale) {
        InputStream stream = null;
        // Any Class works as an anchor for getResourceAsStream here because the paths are
        // absolute.
        Class runtimeClass = Runtime.getRuntime().getClass();
        try {
            if (locale != null && locale.length() > 1) {
                // Splits the path before its extension so the locale suffix can be inserted
                // between base name and extension.
                int dotIndex = "/lang.properties".lastIndexOf(46);
                String baseName = "/lang.properties".substring(0, dotIndex);
                String extension = "/lang.properties".substring(dotIndex);
                String normalized = locale.replace('-', '_');
                stream = runtimeClass.getResourceAsStream(new StringBuffer().append(baseName).append("_").append(normalized).append(extension).toString());
                // The two-letter fallback is skipped only when the normalized locale is exactly
                // "list"; a locale shorter than two characters never reaches this point.
                if (stream == null && !normalized.equals("list")) {
                    stream = runtimeClass.getResourceAsStream(new StringBuffer().append(baseName).append("_").append(normalized.substring(0, 2)).append(extension).toString());
                }
            }
            if (stream == null) {
                stream = runtimeClass.getResourceAsStream("/lang.properties");
            }
            if (stream == null) {
                // A false return leaves messages null, and the lookup that triggered loading
                // answers ???.
                formatArgument("Error when initializing localization support, reason: {0}", new Object[]{"No messages found"});
                return false;
            }
            // The table is created before parsing. If parsing throws partway, whatever was read
            // stays in the table, messages is non-null and loading is not retried.
            messages = new Hashtable();
            loadProperties(stream);
            return true;
        } catch (Exception ex) {
            formatArgument("Error when initializing localization support, reason: {0}", new Object[]{ex.getMessage()});
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * No arguments are passed, so every {n} placeholder in the template becomes ???.
     */
    public static final String translate(String key) {
        return format(key, null);
    }

    /**
     * Copies the template for key and replaces each outermost {…} with formatArgument's result for
     * its contents. For example, "Page {0} of {1}" with arguments "2" and "5" gives "Page 2 of 5".
     * Nested braces reach formatArgument as non-numbers and become ???.
     */
    private static String format(String key, Object[] args) {
        if (messages != null || loadLocale()) {
            StringBuffer buffer = new StringBuffer();
            String template = (String) messages.get(key);
            if (template != null) {
                int length = template.length();
                int depth = 0;
                int argStart = -1;
                int segmentStart = 0;
                // depth counts open braces; only the change from 0 to 1 starts a placeholder and
                // only a close at depth 1 ends one, so inner braces are left to the outer
                // placeholder.
                for (int index = 0; index < length; index++) {
                    if (template.charAt(index) == '{') {
                        depth++;
                        if (depth == 1) {
                            argStart = index;
                            buffer.append(template.substring(segmentStart, index));
                            segmentStart = index;
                        }
                    }
                    // A stray closing brace drives depth below zero. Later opening braces then
                    // never reach depth 1, and the rest of the template is copied literally.
                    if (template.charAt(index) == '}') {
                        if (depth == 1) {
                            buffer.append(formatArgument(template.substring(argStart + 1, index), args));
                            argStart = -1;
                            segmentStart = index + 1;
                        }
                        depth--;
                    }
                }
                // An unclosed placeholder at the end is formatted from everything after its brace;
                // otherwise the remaining literal text is appended.
                if (depth > 0) {
                    buffer.append(formatArgument(template.substring(argStart + 1), args));
                } else {
                    buffer.append(template.substring(segmentStart));
                }
                return buffer.toString();
            }
            return "???";
        }
        return "???";
    }

    /**
     * Parses properties syntax into messages. It skips blank lines and lines starting with # or !,
     * joins continued lines, splits key from value at the first unescaped =, : or whitespace, and
     * unescapes both parts. A repeated key keeps its last value.
     */
    private static synchronized void loadProperties(InputStream stream) throws IOException {
        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
        while (true) {
            String line = readLine(reader);
            if (line != null) {
                if (line.length() > 0) {
                    int length = line.length();
                    int keyStart = 0;
                    while (keyStart < length && " \t\r\n\f".indexOf(line.charAt(keyStart)) != -1) {
                        keyStart++;
                    }
                    if (keyStart != length) {
                        char firstChar = line.charAt(keyStart);
                        if (!(firstChar == '#' || firstChar == '!')) {
                            // Each joined line loses its trailing backslash and the next line's
                            // leading whitespace. A continuation on the last line joins an empty
                            // string.
                            while (endsWithContinuation(line)) {
                                String nextLine = readLine(reader);
                                if (nextLine == null) {
                                    nextLine = "";
                                }
                                String head = line.substring(0, length - 1);
                                int nextStart = 0;
                                while (nextStart < nextLine.length() && " \t\r\n\f".indexOf(nextLine.charAt(nextStart)) != -1) {
                                    nextStart++;
                                }
                                String tail = nextLine.substring(nextStart, nextLine.length());
                                line = new String(new StringBuffer().append(head).append(tail).toString());
                                length = line.length();
                            }
                            int keyEnd = keyStart;
                            // A backslash skips the following character, so an escaped separator
                            // such as \= stays part of the key.
                            while (keyEnd < length) {
                                char ch = line.charAt(keyEnd);
                                if (ch == '\\') {
                                    keyEnd++;
                                } else if ("=: \t\r\n\f".indexOf(ch) != -1) {
                                    break;
                                }
                                keyEnd++;
                            }
                            int valueStart = keyEnd;
                            while (valueStart < length && " \t\r\n\f".indexOf(line.charAt(valueStart)) != -1) {
                                valueStart++;
                            }
                            // Whitespace on both sides of a single = or : is dropped. A key
                            // followed only by whitespace therefore gets the rest of the line as
                            // its value.
                            if (valueStart < length && "=:".indexOf(line.charAt(valueStart)) != -1) {
                                valueStart++;
                            }
                            while (valueStart < length && " \t\r\n\f".indexOf(line.charAt(valueStart)) != -1) {
                                valueStart++;
                            }
                            String keyText = line.substring(keyStart, keyEnd);
                            // A line that holds only a key gets an empty value.
                            String valueText = keyEnd < length ? line.substring(valueStart, length) : "";
                            String key = unescape(keyText);
                            String value = unescape(valueText);
                            messages.put(key, value);
                        }
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Returns a line without its terminator, or null only at end of stream with nothing read.
     * Because \r and \n each end a line, CRLF yields an extra empty line, which loadProperties
     * skips.
     */
    private static String readLine(InputStreamReader reader) throws IOException {
        StringBuffer buffer = new StringBuffer("");
        while (true) {
            int read = reader.read();
            if (read == -1) {
                break;
            } else if ((char) read == '\r' || (char) read == '\n') {
                return buffer.toString();
            } else {
                buffer.append((char) read);
            }
        }
        if (buffer.length() > 0) {
            return buffer.toString();
        }
        return null;
    }

    /**
     * Counts trailing backslashes; only an odd count means the last one is unescaped. Ending in
     * one backslash continues, while ending in two is a literal backslash and does not.
     */
    private static boolean endsWithContinuation(String line) {
        int backslashes = 0;
        int index = line.length() - 1;
        while (index >= 0) {
            int current = index;
            index = current - 1;
            if (line.charAt(current) != '\\') {
                break;
            }
            backslashes++;
        }
        if (backslashes % 2 == 1) {
            return true;
        }
        return false;
    }

    private static String unescape(String s) {
        int length = s.length();
        StringBuffer buffer = new StringBuffer(length);
        int index = 0;
        while (index < length) {
            char ch = s.charAt(index);
            index++;
            if (ch == '\\') {
                char next;
                int i;
                next = s.charAt(index);
                index++;
                // Four hex digits accumulate four bits each: digits 0, 0, 4 and 1 give 0x41, which
                // is 65.
                if (next == 'u') {
                    int code = 0;
                    for (i = 0; i < 4; i++) {
                        char hex = s.charAt(index);
                        switch (hex) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                code = (code << 4) + (hex - 48);
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                code = (code << 4) + (10 + (hex - 65));
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                code = (code << 4) + (10 + (hex - 97));
                                break;
                            default:
                                // A non-hex digit makes the whole string ???, not just this
                                // escape.
                                return "???";
                        }
                        index++;
                    }
                    buffer.append((char) code);
                } else {
                    if (next == 't') {
                        next = '\t';
                    } else if (next == 'r') {
                        next = '\r';
                    } else if (next == 'n') {
                        next = '\n';
                    } else if (next == 'f') {
                        next = '\f';
                    }
                    buffer.append(next);
                }
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * Returns ??? when index is not an integer, args is null, the index is out of range or the
     * argument is null; otherwise it returns the argument's toString.
     */
    private static String formatArgument(String index, Object[] args) {
        try {
            int argIndex = Integer.parseInt(index);
            if (args == null || argIndex < 0 || argIndex >= args.length || args[argIndex] == null) {
                return "???";
            }
            return args[argIndex].toString();
        } catch (NumberFormatException ex) {
            return "???";
        }
    }
}
