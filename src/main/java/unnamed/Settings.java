package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet's settings. They are kept as one record in the record store "settings", read on
 * first use and written by save(); the setters change only the values in memory. Also the
 * colours and fonts of the screens (two palettes, switched by the light theme setting) and the
 * record and string helpers the stores and the server replies need.
 */
public final class Settings {

    private static final String STORE = "settings";

    private static boolean loaded;

    // Time zone, minutes east of UTC (general list item 0).
    private static int timeZoneOffset;
    // Summer time, 0 or 60 minutes (item 1).
    private static int daylightOffset;
    // Shift of all programs, minutes (item 2).
    private static int dayEndOffset;
    // Minute of the day at which a listing day starts (item 3).
    private static int dayStart;
    // Reminders (item 4). Public: ClearDataTask clears it after deleting all data.
    public static boolean remindersEnabled;
    // When the reminder is registered in PushRegistry: 0 never, 1 on exit, 2 at once (item 5).
    private static int alarmMode;
    // Minutes added to the reminder time for the PushRegistry alarm (item 6).
    private static int alarmAdvance;
    // Reminder sound (item 7, offered only where isSoundSupported()). Public: ClearDataTask clears it.
    public static boolean soundEnabled;
    // Number the channels: "1) Name" (item 8).
    private static boolean numberingEnabled;
    // Light palette instead of the dark one (item 9).
    private static boolean lightTheme;
    // Offer to install a new version (item 10).
    private static boolean updateAllowed;
    // Tell of a new version (item 11).
    private static boolean updateCheck;
    // Channels asked for in one request (item 12).
    private static int batchSize;
    // Announcements asked for in one request (item 13).
    private static int announceBatchSize;
    // Deleting old programs at start (items 14 and 15): bit 1 up to today, bit 2 up to Monday;
    // modes 1 and 2 also delete the unused announcements (the check box adds 4).
    private static int cleanupMode;
    // Key repeat: 0 none, 1 the phone's, 2 own, 3 own until the first key release (item 16).
    private static int keyRepeatMode;
    // Keep the downloaded program packed, unpacking a day when it is opened (item 17).
    private static boolean saveMode;
    // Item 18 (its check box shows the opposite); nothing reads it yet.
    private static boolean programsHidden;
    // Download the announcements for the selected channels (item 19).
    private static boolean announcesOn;
    // Keep the downloaded announcements packed as they came (item 20).
    private static boolean saveAnnounces;
    // Item 21, 1 to 3; nothing reads it yet.
    private static int tapAction;
    // Item 22 (8, 0 or 16) plus 1 for the check box of item 23; nothing reads it yet.
    private static int saveFlags;
    // Download the announcements for one's own programs.
    private static boolean positiveOn;
    // With positiveOn: no +8 in the request's "ia".
    private static boolean negativeOn;
    // The screens show no header (toggled by a key in BaseScreen).
    private static boolean headerDisabled;
    // Day (days since 1970) of the last deletion of old programs.
    private static int lastCleanupDay;
    // Sent to the server as l and p.
    private static String login;
    private static String password;
    // Version code the server sent (block 0x04).
    private static int versionCode;
    // Identifier of this installation, sent as id; made once.
    private static String programId;
    // Cleared with all data; nothing reads it yet.
    public static boolean showHelp;

    private static final String[] WEEK_DAY_NAMES = {
        "Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб"
    };

    // Characters 0x80 to 0xBF of windows-1251; 0xC0 to 0xFF are U+0410 to U+044F.
    private static final String CP1251 =
        "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F"
        + "\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\uFFFD\u2122\u0459\u203A\u045A\u045C\u045B\u045F"
        + "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407"
        + "\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";

    private Settings() {
    }

    private static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;

        timeZoneOffset = 180;
        daylightOffset = 0;
        dayEndOffset = 0;
        dayStart = 0;
        remindersEnabled = false;
        alarmMode = 0;
        alarmAdvance = 0;
        soundEnabled = false;
        numberingEnabled = false;
        lightTheme = false;
        updateAllowed = true;
        updateCheck = true;
        batchSize = 10;
        announceBatchSize = 50;
        cleanupMode = 0;
        keyRepeatMode = 3;
        saveMode = false;
        programsHidden = false;
        announcesOn = false;
        saveAnnounces = false;
        tapAction = 1;
        saveFlags = 0;
        positiveOn = false;
        negativeOn = false;
        headerDisabled = false;
        lastCleanupDay = 0;
        login = "";
        password = "";
        versionCode = 0;
        programId = null;
        showHelp = false;

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, false);
            byte[] record = readRecord(rs, 1);
            if (record != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                timeZoneOffset = in.readInt();
                daylightOffset = in.readInt();
                dayEndOffset = in.readInt();
                dayStart = in.readInt();
                remindersEnabled = in.readBoolean();
                alarmMode = in.readInt();
                alarmAdvance = in.readInt();
                soundEnabled = in.readBoolean();
                numberingEnabled = in.readBoolean();
                lightTheme = in.readBoolean();
                updateAllowed = in.readBoolean();
                updateCheck = in.readBoolean();
                batchSize = in.readInt();
                announceBatchSize = in.readInt();
                cleanupMode = in.readInt();
                keyRepeatMode = in.readInt();
                saveMode = in.readBoolean();
                programsHidden = in.readBoolean();
                announcesOn = in.readBoolean();
                saveAnnounces = in.readBoolean();
                tapAction = in.readInt();
                saveFlags = in.readInt();
                positiveOn = in.readBoolean();
                negativeOn = in.readBoolean();
                headerDisabled = in.readBoolean();
                lastCleanupDay = in.readInt();
                login = in.readUTF();
                password = in.readUTF();
                versionCode = in.readInt();
                programId = in.readUTF();
                in.close();
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }

        if (programId == null || programId.length() == 0) {
            programId = Long.toString(System.currentTimeMillis(), 36)
                    + Integer.toString(new Random().nextInt() & 0xFFFF, 36);
            save();
        }
    }

    public static synchronized void save() {
        load();
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(timeZoneOffset);
            out.writeInt(daylightOffset);
            out.writeInt(dayEndOffset);
            out.writeInt(dayStart);
            out.writeBoolean(remindersEnabled);
            out.writeInt(alarmMode);
            out.writeInt(alarmAdvance);
            out.writeBoolean(soundEnabled);
            out.writeBoolean(numberingEnabled);
            out.writeBoolean(lightTheme);
            out.writeBoolean(updateAllowed);
            out.writeBoolean(updateCheck);
            out.writeInt(batchSize);
            out.writeInt(announceBatchSize);
            out.writeInt(cleanupMode);
            out.writeInt(keyRepeatMode);
            out.writeBoolean(saveMode);
            out.writeBoolean(programsHidden);
            out.writeBoolean(announcesOn);
            out.writeBoolean(saveAnnounces);
            out.writeInt(tapAction);
            out.writeInt(saveFlags);
            out.writeBoolean(positiveOn);
            out.writeBoolean(negativeOn);
            out.writeBoolean(headerDisabled);
            out.writeInt(lastCleanupDay);
            out.writeUTF(login);
            out.writeUTF(password);
            out.writeInt(versionCode);
            out.writeUTF(programId);
            out.close();
            byte[] record = bytes.toByteArray();

            rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(1, record, 0, record.length);
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    // Called before a record store is deleted. Settings keeps no store open; when the settings
    // store itself goes, the values read from it are dropped and the defaults come back.
    public static synchronized void releaseStore(String name) {
        if (STORE.equals(name)) {
            loaded = false;
        }
    }

    // The record, or null for a missing store, a missing record or an empty one.
    public static byte[] readRecord(RecordStore rs, int recordId) {
        if (rs == null) {
            return null;
        }
        try {
            return rs.getRecord(recordId);
        } catch (RecordStoreException e) {
            return null;
        }
    }

    // A text as the server sends it and the stores keep it: an optional 0xFF mark, a u16 length
    // and the bytes, windows-1251 after the mark and (modified) UTF-8 without it, as
    // DataOutputStream.writeUTF writes it.
    public static String readEntryTitle(DataInputStream in) throws IOException {
        int first = in.readUnsignedByte();
        if (first == 0xFF) {
            byte[] text = new byte[in.readUnsignedShort()];
            in.readFully(text);
            StringBuffer sb = new StringBuffer(text.length);
            for (int i = 0; i < text.length; i++) {
                int b = text[i] & 0xFF;
                if (b < 0x80) {
                    sb.append((char) b);
                } else if (b >= 0xC0) {
                    sb.append((char) (0x0410 + b - 0xC0));
                } else {
                    sb.append(CP1251.charAt(b - 0x80));
                }
            }
            return sb.toString();
        }
        int length = (first << 8) | in.readUnsignedByte();
        byte[] utf = new byte[2 + length];
        utf[0] = (byte) first;
        utf[1] = (byte) length;
        in.readFully(utf, 2, length);
        return new DataInputStream(new ByteArrayInputStream(utf)).readUTF();
    }

    // URL-encodes a value of the request body (application/x-www-form-urlencoded), in
    // windows-1251 as the request says with enc=cp1251.
    public static String encode(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append(c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                int b;
                if (c < 0x80) {
                    b = c;
                } else if (c >= 0x0410 && c <= 0x044F) {
                    b = c - 0x0410 + 0xC0;
                } else if (CP1251.indexOf(c) >= 0) {
                    b = 0x80 + CP1251.indexOf(c);
                } else {
                    b = '?';
                }
                sb.append('%');
                sb.append("0123456789ABCDEF".charAt(b >> 4));
                sb.append("0123456789ABCDEF".charAt(b & 0x0F));
            }
        }
        return sb.toString();
    }

    public static boolean isPushSupported() {
        try {
            Class.forName("javax.microedition.io.PushRegistry");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // Whether the general list offers the reminder sound: only where the phone can play it.
    public static boolean isSoundSupported() {
        try {
            Class.forName("javax.microedition.media.Manager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // Soft keys: -6/-7 on most phones, -21/-22 on Motorola.
    public static boolean isLeftSoftKey(int key) {
        return key == -6 || key == -21;
    }

    public static boolean isRightSoftKey(int key) {
        return key == -7 || key == -22;
    }

    // The call (green) key hides the MIDlet.
    public static boolean isMinimizeKey(int key) {
        return key == -10;
    }

    public static String[] getWeekDayNames() {
        return WEEK_DAY_NAMES;
    }

    // Minute of the server's day at which the stored programs of a day begin: the server counts
    // program minutes from midnight, so 0. No setting changes it.
    public static int getSourceOffset() {
        return 0;
    }

    // No setting sets it.
    public static boolean isHourly() {
        return false;
    }

    // No setting asks for a signal when a download ends.
    public static boolean isNotifyOn() {
        return false;
    }

    // No setting hides the date: the header always shows the date and time above the title.
    public static boolean isDateShown() {
        return true;
    }

    // Up and down move by a row, 1 and 7 by a page; no setting swaps them.
    public static boolean isInverted() {
        return false;
    }

    // Sent with every request and with the address of a new version: the version code the
    // server sent, once it has sent one.
    public static String getExtraParams() {
        load();
        if (versionCode == 0) {
            return "";
        }
        return "vc=" + versionCode;
    }

    public static String getProgramId() {
        load();
        return programId;
    }

    public static int getTimeZoneOffset() {
        load();
        return timeZoneOffset;
    }

    public static void setTimeZoneOffset(int minutes) {
        load();
        timeZoneOffset = minutes;
    }

    public static int getDaylightOffset() {
        load();
        return daylightOffset;
    }

    public static void setDaylightOffset(int minutes) {
        load();
        daylightOffset = minutes;
    }

    public static int getDayEndOffset() {
        load();
        return dayEndOffset;
    }

    public static void setDayEndOffset(int minutes) {
        load();
        dayEndOffset = minutes;
    }

    public static int getDayStart() {
        load();
        return dayStart;
    }

    public static void setDayStart(int minute) {
        load();
        dayStart = minute;
    }

    public static boolean isRemindersEnabled() {
        load();
        return remindersEnabled;
    }

    public static void setRemindersEnabled(boolean on) {
        load();
        remindersEnabled = on;
    }

    public static int getAlarmMode() {
        load();
        return alarmMode;
    }

    public static void setAlarmMode(int mode) {
        load();
        alarmMode = mode;
    }

    public static int getAlarmAdvance() {
        load();
        return alarmAdvance;
    }

    public static void setAlarmAdvance(int minutes) {
        load();
        alarmAdvance = minutes;
    }

    public static boolean soundEnabled() {
        load();
        return soundEnabled;
    }

    public static void setSoundEnabled(boolean on) {
        load();
        soundEnabled = on;
    }

    public static boolean isNumberingEnabled() {
        load();
        return numberingEnabled;
    }

    public static void setNumberingEnabled(boolean on) {
        load();
        numberingEnabled = on;
    }

    public static boolean isLightTheme() {
        load();
        return lightTheme;
    }

    public static void setLightTheme(boolean on) {
        load();
        lightTheme = on;
    }

    public static boolean isUpdateAllowed() {
        load();
        return updateAllowed;
    }

    public static void setUpdateAllowed(boolean on) {
        load();
        updateAllowed = on;
    }

    public static boolean isUpdateCheck() {
        load();
        return updateCheck;
    }

    public static void setUpdateCheck(boolean on) {
        load();
        updateCheck = on;
    }

    public static int getBatchSize() {
        load();
        return batchSize;
    }

    public static void setBatchSize(int channels) {
        load();
        batchSize = channels;
    }

    public static int getAnnounceBatchSize() {
        load();
        return announceBatchSize;
    }

    public static void setAnnounceBatchSize(int announcements) {
        load();
        announceBatchSize = announcements;
    }

    public static int getCleanupMode() {
        load();
        return cleanupMode;
    }

    public static void setCleanupMode(int mode) {
        load();
        cleanupMode = mode;
    }

    public static int keyMode() {
        load();
        return keyRepeatMode;
    }

    public static void setKeyRepeatMode(int mode) {
        load();
        keyRepeatMode = mode;
    }

    public static boolean isSaveMode() {
        load();
        return saveMode;
    }

    public static void setSaveMode(boolean on) {
        load();
        saveMode = on;
    }

    public static boolean isProgramsHidden() {
        load();
        return programsHidden;
    }

    public static void setProgramsHidden(boolean hidden) {
        load();
        programsHidden = hidden;
    }

    public static boolean isAnnouncesOn() {
        load();
        return announcesOn;
    }

    public static void setAnnouncesOn(boolean on) {
        load();
        announcesOn = on;
    }

    public static boolean isSaveAnnounces() {
        load();
        return saveAnnounces;
    }

    public static void setSaveAnnounces(boolean on) {
        load();
        saveAnnounces = on;
    }

    public static int getTapAction() {
        load();
        return tapAction;
    }

    public static void setTapAction(int action) {
        load();
        tapAction = action;
    }

    public static int getSaveFlags() {
        load();
        return saveFlags;
    }

    public static void setSaveFlags(int flags) {
        load();
        saveFlags = flags;
    }

    public static boolean isPositiveOn() {
        load();
        return positiveOn;
    }

    public static void setPositiveOn(boolean on) {
        load();
        positiveOn = on;
    }

    public static boolean isNegativeOn() {
        load();
        return negativeOn;
    }

    public static void setNegativeOn(boolean on) {
        load();
        negativeOn = on;
    }

    public static boolean isHeaderDisabled() {
        load();
        return headerDisabled;
    }

    public static void setHeaderDisabled(boolean on) {
        load();
        headerDisabled = on;
    }

    public static int getLastCleanupDay() {
        load();
        return lastCleanupDay;
    }

    public static void setLastCleanupDay(int day) {
        load();
        lastCleanupDay = day;
    }

    public static String getLogin() {
        load();
        return login;
    }

    public static void setLogin(String s) {
        load();
        login = s;
    }

    public static String getPassword() {
        load();
        return password;
    }

    public static void setPassword(String s) {
        load();
        password = s;
    }

    public static void setVersionCode(int code) {
        load();
        versionCode = code;
    }

    // Fonts.

    // Rows of every list.
    public static Font getFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    // Programs that have an announcement.
    public static Font getAnnouncedFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    // Labels of options and the date in the header.
    public static Font getSmallFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    // Title in the header.
    public static Font getTitleFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    // Soft key labels.
    public static Font getFooterFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    // Colours: the dark palette, or the light one with the light theme.

    private static int color(int dark, int light) {
        load();
        return lightTheme ? light : dark;
    }

    // Screens and menu rows.
    public static int getBackgroundColor() {
        return color(0x000000, 0xFFFFFF);
    }

    // Every second menu row.
    public static int getAltRowColor() {
        return color(0x1C1C28, 0xEAEAF2);
    }

    public static int selectedBackgroundColor() {
        return color(0x2850A0, 0xB0C8F0);
    }

    public static int itemTextColor() {
        return color(0xFFFFFF, 0x000000);
    }

    public static int selectedItemTextColor() {
        return color(0xFFFFFF, 0x000000);
    }

    public static int timeColor() {
        return color(0xB0B0B0, 0x606060);
    }

    public static int selectedTimeColor() {
        return color(0xFFFF80, 0x000080);
    }

    // Rows of the settings lists (options, check boxes, channels).
    public static int optionBackgroundColor() {
        return color(0x000000, 0xFFFFFF);
    }

    public static int highlightBackgroundColor() {
        return color(0x2850A0, 0xB0C8F0);
    }

    public static int labelColor() {
        return color(0xB0B0B0, 0x606060);
    }

    public static int arrowColor() {
        return color(0xFFFFFF, 0x000000);
    }

    // Check boxes and their text, and the frame of the progress bar.
    public static int getBorderColor() {
        return color(0xFFFFFF, 0x000000);
    }

    public static int getProgressColor() {
        return color(0x2850A0, 0x3060C0);
    }

    // Program rows.
    public static int rowBackgroundColor() {
        return color(0x000000, 0xFFFFFF);
    }

    public static int selectedRowBackgroundColor() {
        return color(0x2850A0, 0xB0C8F0);
    }

    // Start times.
    public static int rowTextColor() {
        return color(0xB0B0B0, 0x606060);
    }

    public static int selectedRowTextColor() {
        return color(0xFFFFFF, 0x000000);
    }

    // Start times of programs marked for a reminder.
    public static int markedRowTextColor() {
        return color(0xFF8040, 0xC04000);
    }

    public static int markedSelectedTextColor() {
        return color(0xFFC080, 0x802000);
    }

    // Titles of programs that have an announcement.
    public static int announcedColor() {
        return color(0x80C0FF, 0x0040A0);
    }

    public static int defaultTextColor() {
        return color(0xFFFFFF, 0x000000);
    }

    public static int getDescriptionColor() {
        return color(0xB0B0B0, 0x606060);
    }

    // Header.
    public static int getDateBackColor() {
        return color(0x182848, 0xD0D8F0);
    }

    public static int getDateTextColor() {
        return color(0xFFFFFF, 0x000000);
    }

    public static int getTitleBackColor() {
        return color(0x283C70, 0xB0C0E8);
    }

    public static int getTitleTextColor() {
        return color(0xFFFFFF, 0x000000);
    }

    // Soft key bar.
    public static int getFooterBackground() {
        return color(0x283C70, 0xB0C0E8);
    }

    public static int getFooterText() {
        return color(0xFFFFFF, 0x000000);
    }

    public static int getScrollbarBackgroundColor() {
        return color(0x1C1C28, 0xE0E0E0);
    }

    public static int getScrollbarThumbColor() {
        return color(0x6080C0, 0x6080C0);
    }
}
