/*
 * Drives every Настройки item through key presses from the main menu and checks what each one
 * writes to the record stores. A local server started once for the class answers the channel-list
 * requests, and the JVM's HTTP and HTTPS proxy settings point at it; one test swaps in a failing
 * server and restores the proxy afterwards. Channel records and selections are rebuilt before the
 * tests that need them. back() returns to the main menu after every test, so open() can start from
 * there. Settings checked after saving are read through releaseStore, so the values come from the
 * record store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import mobi.quamerio.main.Main;
import stubs.ScheduleServer;

/**
 * The six items of "Настройки", each opened from the main menu with keys and saved with "Сохранить" as
 * Main.saveSetup reads the screen; the channel list comes from the schedule server stand-in.
 */
public class SettingsMenuTest {
    /**
     * Shared by all tests; its request log is checked after the channel list is loaded.
     */
    private static ScheduleServer server;
    private static Main midlet;

    @BeforeClass
    public static void start() throws Exception {
        // Three channels, numbers 7, 8 and 9, served as the channel list.
        File data = File.createTempFile("channels", ".txt");
        data.deleteOnExit();
        Files.write(data.toPath(), Arrays.asList("channel | 7 | Первый канал", "channel | 8 | Культура",
                "channel | 9 | НТВ"), StandardCharsets.UTF_8);
        server = ScheduleServer.start(data, 0);
        proxy(server.port());
        midlet = Emulator.start();
    }

    /**
     * Sends both schemes through the local server and trusts the certificate store it provides.
     * These are JVM-wide properties, so they stay in force for later tests.
     */
    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        System.setProperty("javax.net.ssl.trustStore", ScheduleServer.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", ScheduleServer.TRUST_PASSWORD);
    }

    /** From the main menu: "Настройки", then its item. */
    private static CanvasScreen open(int item, Class screen) throws Exception {
        // Presses DOWN at most 20 times until the settings row is selected, then presses DOWN item
        // times in the settings list, which relies on that list opening at its first row.
        DayListScreen menu = midlet.canvas.mainScreen;
        for (int i = 0; i < 20 && menu.cursor != menu.settingsIndex; i++) {
            Emulator.press(Canvas.DOWN);
        }
        Emulator.press(Canvas.FIRE);
        Emulator.waitFor(ItemListMenu.class);
        for (int i = 0; i < item; i++) {
            Emulator.press(Canvas.DOWN);
        }
        Emulator.press(Canvas.FIRE);
        return Emulator.waitFor(screen);
    }

    @After
    public void back() throws Exception {
        // Presses Назад up to three times, stopping at the main menu, so each test leaves the
        // screen where open() expects it.
        for (int i = 0; i < 3 && !(midlet.canvas.screen instanceof DayListScreen); i++) {
            Emulator.soft(2);
        }
    }

    /** Channel records 1..n as a downloaded list leaves them, and the selection. */
    private static void channels(int[] selection) throws Exception {
        try {
            // An absent store throws, and that is ignored because only an empty store is wanted.
            RecordStore.deleteRecordStore("ch");
        } catch (Exception none) {
        }
        PageEntry.reset();
        new PageEntry(1, "Первый канал", 7).save();
        new PageEntry(2, "Культура", 8).save();
        new PageEntry(3, "НТВ", 9).save();
        // The selection holds record ids, in display order.
        PageEntry.saveSelection(selection);
    }

    @Test
    public void generalSettingsShowTheirValuesAndAreSaved() throws Exception {
        // Every field gets a known value first, so the check after saving shows that the form
        // writes all of them back, not only the time zone.
        Settings.setTimeZoneOffset(330);
        Settings.setDaylightOffset(60);
        Settings.setDayEndOffset(-90);
        Settings.setDayStart(300);
        Settings.setAlarmMode(1);
        Settings.setAlarmAdvance(0xFFFF8000);
        Settings.setSoundEnabled(true);
        Settings.setNumberingEnabled(true);
        Settings.setUpdateAllowed(false);
        Settings.setUpdateCheck(false);
        Settings.setBatchSize(30);
        Settings.setAnnounceBatchSize(200);
        Settings.setCleanupMode(6);
        Settings.setKeyRepeatMode(0);
        Settings.setSaveMode(true);
        Settings.setProgramsHidden(true);
        Settings.setAnnouncesOn(true);
        Settings.setSaveAnnounces(true);
        Settings.setTapAction(3);
        Settings.setSaveFlags(17);
        Settings.setLightTheme(true);

        MenuList list = (MenuList) open(0, MenuList.class);
        assertEquals(0, list.focusIndex);
        OptionSelector zone = (OptionSelector) list.getItem(0);
        // 330 minutes is shown as GMT+5:30.
        assertEquals("GMT+5:30", zone.options[zone.index]);
        // RIGHT changes the zone, but Назад leaves without saving, so 330 stays.
        Emulator.press(Canvas.RIGHT);
        Emulator.soft(2);
        assertEquals(330, Settings.getTimeZoneOffset());
        back();

        open(0, MenuList.class);
        // This time Сохранить keeps the change: one step up from 330 gives 345, and the screen
        // returns to the settings list.
        Emulator.press(Canvas.RIGHT);
        Emulator.soft(1);
        assertSame(midlet.canvas.mainScreen.parentScreen, midlet.canvas.screen);
        Settings.releaseStore("settings"); // read again from the record store, as after a restart
        assertEquals(345, Settings.getTimeZoneOffset());
        assertEquals(60, Settings.getDaylightOffset());
        assertEquals(-90, Settings.getDayEndOffset());
        assertEquals(300, Settings.getDayStart());
        assertEquals(1, Settings.getAlarmMode());
        assertEquals(0xFFFF8000, Settings.getAlarmAdvance());
        assertTrue(Settings.soundEnabled() && Settings.isNumberingEnabled());
        assertTrue(!Settings.isUpdateAllowed() && !Settings.isUpdateCheck());
        assertEquals(30, Settings.getBatchSize());
        assertEquals(200, Settings.getAnnounceBatchSize());
        assertEquals(6, Settings.getCleanupMode());
        assertEquals(0, Settings.keyMode());
        assertTrue(Settings.isSaveMode() && Settings.isProgramsHidden());
        assertTrue(Settings.isAnnouncesOn() && Settings.isSaveAnnounces());
        assertEquals(3, Settings.getTapAction());
        assertEquals(17, Settings.getSaveFlags());
        // the open menus are drawn again in the light palette
        assertEquals(0xFFFFFF, midlet.canvas.mainScreen.items[0].normalColor);
        assertEquals(0xFFFFFF, ((ItemListMenu) midlet.canvas.mainScreen.parentScreen).items[0].normalColor);
    }

    @Test
    public void theSelectedRowStaysOnTheScreenDownTheList() throws Exception {
        MenuList list = (MenuList) open(0, MenuList.class);
        // Each DOWN moves one row, and the selected row must lie wholly inside the body: its
        // offset is at least zero and its bottom is at most the body height.
        for (int i = 1; i < list.getItemCount(); i++) {
            Emulator.press(Canvas.DOWN);
            assertEquals(i, list.cursor);
            assertTrue("row " + i + " at " + list.selectedOffset, list.selectedOffset >= 0
                    && list.selectedOffset + list.getItemHeight(i) <= list.getBodyHeight());
        }
    }

    @Test
    public void channelListIsLoadedAndKeepsTheSelectedChannels() throws Exception {
        try {
            RecordStore.deleteRecordStore("ch");
        } catch (Exception none) {
        }
        PageEntry.reset();
        // Old records before the download: Культура as record 1 and Старый, channel 5, as record
        // 2, both selected.
        new PageEntry(1, "Культура", 8).save();
        new PageEntry(2, "Старый", 5).save();
        PageEntry.saveSelection(new int[] {2, 1});
        // The login appears in the request percent-encoded in cp1251, as the enc parameter names,
        // and the empty password appears as p=.
        Settings.setLogin("гость");
        Settings.setPassword("");

        open(1, ItemListMenu.class);
        assertTrue(server.requests().contains(
                "https get_channels.php?id=" + Settings.getProgramId() + "&enc=cp1251&l=%E3%EE%F1%F2%FC&p="));
        // reset so the counts and records below come from the store that the download rewrote.
        PageEntry.reset();
        assertEquals(3, PageEntry.getRecordCount());
        PageEntry first = PageEntry.loadEntry(1);
        // Record 1 is now the server's first channel; after its text, the flags, count and offset
        // fields read 7, -1 and 0.
        assertEquals("Первый канал 7 -1 0", first.text + " " + first.flags + " " + first.count + " " + first.offset);
        assertEquals("НТВ", PageEntry.loadEntry(3).text);
        // The old selection {2, 1} meant Старый and Культура. Культура is now record 2 and Старый
        // is gone, so only 2 remains.
        assertArrayEquals(new int[] {2}, PageEntry.loadSelection());
    }

    @Test
    public void channelListErrorShowsOnTheErrorScreen() throws Exception {
        channels(new int[] {1});
        // A data file that does not exist, which makes this server answer 500.
        ScheduleServer broken = ScheduleServer.start(new File("no-such-data.txt"), 0);
        proxy(broken.port());
        try {
            ProgramSchedule error = (ProgramSchedule) open(1, ProgramSchedule.class);
            assertEquals("Ошибка", error.info.text);
            assertTrue(error.getFirstProgram().title.endsWith("HTTP response code: 500 Internal Server Error"));
            Emulator.soft(2);
            assertSame(midlet.canvas.mainScreen.parentScreen, midlet.canvas.screen);
            // The failed load leaves the three stored records untouched.
            assertEquals(3, PageEntry.getRecordCount());
        } finally {
            // Restored even on failure, because the proxy properties are global.
            proxy(server.port());
            broken.stop();
        }
    }

    @Test
    public void channelSelectionIsSaved() throws Exception {
        // Only НТВ is selected at first.
        channels(new int[] {3});
        open(2, ChannelList.class);
        // FIRE on the first row selects Первый канал, and FIRE on the third row deselects НТВ, so
        // Сохранить stores {1}.
        Emulator.press(Canvas.FIRE);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        Emulator.soft(1);
        PageEntry.reset();
        assertArrayEquals(new int[] {1}, PageEntry.loadSelection());
    }

    @Test
    public void channelOrderIsSaved() throws Exception {
        channels(new int[] {1, 2, 3});
        MenuList list = (MenuList) open(3, MenuList.class);
        assertEquals(2, list.focusIndex);
        // One RIGHT press followed by Сохранить swaps the first two channels: {1, 2, 3} becomes
        // {2, 1, 3}.
        Emulator.press(Canvas.RIGHT);
        Emulator.soft(1);
        PageEntry.reset();
        assertArrayEquals(new int[] {2, 1, 3}, PageEntry.loadSelection());
    }

    @Test
    public void channelTimesAreSaved() throws Exception {
        // Rows follow the selection order, so row 1 is Первый канал, given an offset of -60
        // minutes, which shows as -1:00.
        channels(new int[] {3, 1});
        PageEntry entry = PageEntry.loadEntry(1);
        entry.offset = -60;
        entry.save();
        MenuList list = (MenuList) open(4, MenuList.class);
        assertEquals(3, list.focusIndex);
        OptionSelector second = (OptionSelector) list.getItem(1);
        assertEquals("Первый канал -1:00", second.label + " " + second.options[second.index]);
        // RIGHT changes only the first row: НТВ is saved as 30, while Первый канал keeps -60.
        Emulator.press(Canvas.RIGHT);
        Emulator.soft(1);
        Emulator.waitFor(ItemListMenu.class);
        PageEntry.reset();
        assertEquals(30, PageEntry.loadEntry(3).offset);
        assertEquals(-60, PageEntry.loadEntry(1).offset);
    }

    @Test
    public void loginAndPasswordAreSaved() throws Exception {
        Settings.setLogin("old");
        // The screen for that item keeps its SettingsMenu as callback; the login form is a
        // separate Displayable that shows the stored login.
        SettingsMenu settings = (SettingsMenu) ((ItemListMenu) open(5, ItemListMenu.class)).callback;
        DayListScreen menu = midlet.canvas.mainScreen;
        assertEquals("old", menu.loginField.getString());
        assertEquals("Расширенный доступ", Display.getDisplay(midlet).getCurrent().getTitle());
        menu.loginField.setString("user");
        menu.passwordField.setString("пароль");
        // The OK command goes straight to the callback, as a key press would send it.
        settings.commandAction(settings.okCommand, Display.getDisplay(midlet).getCurrent());
        // Waits up to three seconds for the canvas to become current again after saving.
        for (int i = 0; i < 30 && Display.getDisplay(midlet).getCurrent() != midlet.canvas; i++) {
            Thread.sleep(100);
        }
        assertSame(midlet.canvas, Display.getDisplay(midlet).getCurrent());
        // Read back from storage; the Cyrillic password comes back unchanged.
        Settings.releaseStore("settings");
        assertEquals("user пароль", Settings.getLogin() + " " + Settings.getPassword());
    }
}
