/*
 * Starts MicroEmulator with only the JAD path, so the MIDlet's classes come from its jar through
 * MicroEmulator's class loader and are not the test's unnamed classes; the test therefore reads
 * fields and calls methods by reflection through get and call. It polls up to 30 s for the main
 * menu, reads each item's text, the header and the soft-key labels, then presses down and checks
 * that the cursor moved to 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet from the built JAD as the README does (MicroEmulator loads the jar with its own class
 * loader, so the program is read by reflection here) and sees the main menu.
 */
public class MidletStartTest {
    /**
     * getDeclaredField sees only one class's own fields, so the loop climbs the superclasses;
     * setAccessible opens private fields, and NoSuchFieldException comes only when no class has
     * the name.
     */
    private static Object get(Object owner, String name) throws Exception {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException next) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * getMethod finds public methods, inherited ones included, taking one int; invoke boxes and
     * unboxes the argument.
     */
    private static Object call(Object owner, String name, int arg) throws Exception {
        Method m = owner.getClass().getMethod(name, int.class);
        return m.invoke(owner, arg);
    }

    @Test
    public void showsTheMainMenuAndMovesTheSelection() throws Exception {
        org.microemu.app.Headless.main(new String[] {System.getProperty("jad.file", "target/listings-viewer.jad")});
        Object canvas = null;
        Object screen = null;
        // The class is matched by name, since the MIDlet's DayListScreen, from another loader, is
        // a different Class from the test's own.
        for (int i = 0; i < 300 && (screen == null || !screen.getClass().getName().equals("unnamed.DayListScreen")); i++) {
            Thread.sleep(100);
            Object midlet = MIDletBridge.getCurrentMIDlet();
            canvas = midlet == null ? null : get(midlet, "canvas");
            screen = canvas == null ? null : get(canvas, "screen");
        }
        assertEquals("unnamed.DayListScreen", screen.getClass().getName());

        List items = new ArrayList();
        int count = ((Integer) screen.getClass().getMethod("getItemCount").invoke(screen)).intValue();
        for (int i = 0; i < count; i++) {
            items.add(get(call(screen, "getItem", i), "text"));
        }
        assertEquals(Arrays.asList(new String[] {"Сейчас", "Выбранное", "Настройки", "Удалить", "Память", "Помощь",
                "Загрузить телепрограмму"}), items);
        assertEquals("Listings Viewer", get(get(screen, "info"), "text"));
        Object footer = get(canvas, "footer");
        assertEquals("Свернуть", get(footer, "leftText"));
        assertEquals("Выход", get(footer, "rightText"));

        // 6 is the MIDP value of Canvas.DOWN; getKeyCode turns it into the device's key code.
        int down = ((Integer) call(canvas, "getKeyCode", 6)).intValue();
        call(canvas, "keyPressed", down);
        call(canvas, "keyReleased", down);
        // Lets the canvas take the key before the cursor is read.
        Thread.sleep(300);
        assertEquals(Integer.valueOf(1), get(screen, "cursor"));
    }
}
