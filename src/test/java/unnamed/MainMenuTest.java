/*
 * With nothing downloaded, opens each main-menu item, checks the message or first row its screen
 * shows, and returns with the right soft key. open re-reads the shown main menu into the shared
 * field before moving its cursor, and back checks that the same object comes back. The delete test
 * runs each of the nine choices in turn and checks that every one lands on the canvas's main
 * screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import mobi.quamerio.main.Main;

/** With no data yet, each main-menu item opens its screen, and Назад comes back to the main menu. */
public class MainMenuTest {
    private static DayListScreen menu;

    /**
     * Moves with up and down to the index, then fire, then waits for a screen of the given class.
     */
    private static CanvasScreen open(int index, Class type) throws InterruptedException {
        menu = (DayListScreen) Emulator.waitFor(DayListScreen.class);
        Emulator.moveTo(menu, index);
        Emulator.press(Canvas.FIRE);
        return Emulator.waitFor(type);
    }

    /**
     * With no data, row 0 of a ProgramSchedule holds a message, not a program.
     */
    private static String firstTitle(CanvasScreen screen) {
        return ((ProgramEntry) ((ProgramSchedule) screen).getItem(0)).title;
    }

    private static void back() throws InterruptedException {
        Emulator.soft(2);
        assertSame(menu, Emulator.waitFor(DayListScreen.class));
    }

    @Test
    public void eachItemOpensItsScreenAndComesBack() throws Exception {
        Main midlet = Emulator.start();
        menu = (DayListScreen) midlet.canvas.screen;

        assertEquals("Нет выбранных каналов", firstTitle(open(0, ProgramSchedule.class)));
        back();

        // Item 1 opens a list whose item 0 is Сейчас; fire opens it while the cursor stays there.
        ItemListMenu days = (ItemListMenu) open(1, ItemListMenu.class);
        assertEquals("Сейчас", days.items[0].text);
        Emulator.press(Canvas.FIRE);
        assertEquals("Нет выбранных программ", firstTitle(Emulator.waitFor(ProgramSchedule.class)));
        Emulator.soft(2);
        assertSame(days, Emulator.waitFor(ItemListMenu.class));
        back();

        ProgramSchedule memory = (ProgramSchedule) open(menu.memoryIndex, ProgramSchedule.class);
        assertEquals("Занято списком каналов:", firstTitle(memory));
        // Row 1 gives the size of the channel list, 0 bytes when nothing is stored.
        assertEquals("0 байт", ((ProgramEntry) memory.getItem(1)).title);
        back();

        ProgramSchedule help = (ProgramSchedule) open(menu.helpIndex, ProgramSchedule.class);
        assertTrue(firstTitle(help).startsWith("Listings Viewer"));
        back();
    }

    @Test
    public void eachDeleteChoiceRunsAndReturnsToTheMainMenu() throws Exception {
        Main midlet = Emulator.start();
        menu = (DayListScreen) midlet.canvas.screen;
        // The list is opened again for each choice; the 300 ms pause lets the chosen delete start
        // before the wait for the main menu.
        for (int choice = 0; choice < 9; choice++) {
            ItemListMenu choices = (ItemListMenu) open(menu.deleteIndex, ItemListMenu.class);
            assertEquals(9, choices.getItemCount());
            Emulator.moveTo(choices, choice);
            Emulator.press(Canvas.FIRE);
            Thread.sleep(300);
            menu = (DayListScreen) Emulator.waitFor(DayListScreen.class);
            assertSame(midlet.canvas.mainScreen, menu);
        }
    }
}
