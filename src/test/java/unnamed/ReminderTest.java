/*
 * Drives the MIDlet through the emulator to check the whole reminder path. It fixes the zone so
 * local time is just past noon, stores a program that starts in the next minute, marks it and the
 * one after it, and waits for the reminder screen. The PushRegistry implementation is replaced by
 * reflection, so registered alarms go into a static list that the last assertion compares after
 * Выход. Settings must be set before the guide is opened, and the steps must run in this order,
 * because each Назад returns to the screen the next step expects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Canvas;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.microemu.microedition.io.PushRegistryDelegate;

import mobi.quamerio.main.Main;

/**
 * With reminders on, the start of a marked program shows "Напоминание" and plays the sound; Помощь tells the
 * time to the next one, and with the alarm mode "on exit" quitting registers a PushRegistry alarm for it.
 */
public class ReminderTest {
    /**
     * Holds one "class time" string per registerAlarm call, in the form compared at the end.
     */
    private static final List<String> alarms = new ArrayList<String>();

    @Test
    public void aMarkedProgramsStartShowsTheReminderAndExitSetsTheAlarm() throws Exception {
        Main midlet = Emulator.start();
        // impl is a static field, hence set(null, ...); only registerAlarm records anything, and
        // the other methods answer as if nothing were registered.
        Field push = PushRegistry.class.getDeclaredField("impl"); // MicroEmulator's own refuses alarms
        push.setAccessible(true);
        push.set(null, new PushRegistryDelegate() {
            public void registerConnection(String connection, String midlet, String filter) {
            }

            public boolean unregisterConnection(String connection) {
                return false;
            }

            public String[] listConnections(boolean available) {
                return new String[0];
            }

            public String getMIDlet(String connection) {
                return null;
            }

            public String getFilter(String connection) {
                return null;
            }

            public long registerAlarm(String midlet, long time) {
                alarms.add(midlet + " " + time);
                return 0;
            }
        });
        // Minutes past UTC midnight, 0..1439.
        int utc = (int) (System.currentTimeMillis() / 60000 % 1440);
        // This offset puts local time in the 12:xx hour: with UTC 14:37, utc is 877, zone is 720 -
        // 840 = -120, and local time is 12:37.
        int zone = 12 * 60 - utc / 60 * 60; // local noon: the program and the next one are in the same day
        Settings.setTimeZoneOffset(zone);
        Settings.setRemindersEnabled(true);
        Settings.setSoundEnabled(true); // the reminder's sound
        Settings.setAlarmMode(1); // register the alarm on exit
        // Keeps at least 15 seconds before the next minute begins, so the program stored below
        // still lies ahead once the guide is set up.
        while (System.currentTimeMillis() % 60000 > 45000) {
            Thread.sleep(1000);
        }
        int start = ProgramData.now() + 1; // local minutes since 1970: a program starting next minute
        // Stored in UTC minutes, hence minus the zone.
        ProgramData.store(start - zone);

        ProgramData.open(0, ItemListMenu.class);
        ProgramGuide guide = (ProgramGuide) ProgramData.open(0, ProgramGuide.class);
        // The row after the top one must be that program, which the next assertion checks by its
        // UTC day and minute.
        int index = guide.topIndex + 1;
        assertEquals(ProgramData.title(0, (start - zone) / 1440, (start - zone) % 1440),
                ((TimedEntryItem) guide.getItem(index)).title);
        Emulator.press(Canvas.FIRE);
        for (int i = index; i <= index + 1; i++) { // it and the next one
            Emulator.moveTo(guide, i);
            Emulator.press(Canvas.FIRE);
        }
        Emulator.soft(2);
        // The program after it, which the help text and the alarm must name once the first one has
        // started.
        TimedEntryItem next = (TimedEntryItem) guide.getItem(index + 1);

        // Allows up to 90 seconds for the reminder to appear; the program starts within about 75.
        for (int i = 0; i < 90 && !(midlet.canvas.screen instanceof ProgramSchedule); i++) {
            Thread.sleep(1000);
        }
        ProgramSchedule reminder = (ProgramSchedule) Emulator.waitFor(ProgramSchedule.class);
        assertEquals("Напоминание", reminder.info.text);
        assertEquals(((TimedEntryItem) guide.getItem(index)).title, ((ProgramEntry) reminder.getItem(0)).title);
        assertEquals(10, midlet.canvas.footer.menuType); // Назад
        AudioInputStream sound = AudioSystem.getAudioInputStream(
                new BufferedInputStream(Main.class.getResourceAsStream("/1.wav")));
        // A frame count below the frame rate means the sound is shorter than one second.
        assertTrue(sound.getFrameLength() > 0 && sound.getFrameLength() < sound.getFormat().getFrameRate());

        Emulator.soft(2);
        // Назад from the reminder returns to the same guide object, not a rebuilt one.
        assertSame(guide, Emulator.waitFor(ProgramGuide.class));
        assertEquals(4, midlet.canvas.footer.menuType); // Анонсы / Назад
        Emulator.soft(2);
        Emulator.soft(2);
        DayListScreen menu = (DayListScreen) Emulator.waitFor(DayListScreen.class);
        ProgramSchedule help = (ProgramSchedule) ProgramData.open(menu.helpIndex, ProgramSchedule.class);
        // The help screen's last row reports the time until the next reminder.
        String text = ((ProgramEntry) help.getItem(help.getItemCount() - 1)).title;
        assertTrue(text, text.startsWith("Следующее напоминание через "));
        assertTrue(text, text.contains(next.title));
        Emulator.soft(2);
        Emulator.waitFor(DayListScreen.class);

        Emulator.soft(2); // Выход
        // Gives the MIDlet time to register the alarm while it exits.
        Thread.sleep(500);
        // Next hour boundary: with start at 12:38 local, start / 60 + 1 hours gives 13:00.
        int alert = (start / 60 + 1) * 60; // the next program on the hour, local minutes since 1970
        // The expected time is one minute before that program, converted back to UTC and to
        // milliseconds, and exactly one alarm is expected.
        assertEquals(Arrays.asList(Main.class.getName() + " " + (alert - 1 - zone) * 60000L), alarms);
    }
}
