package unnamed;

import javax.microedition.lcdui.Canvas;

import mobi.quamerio.main.Main;

/**
 * Starts the MIDlet in MicroEmulator without a window, with the built JAD's descriptor (the failsafe
 * property jad.file) and the program's classes from the class path, so that tests can reach them.
 * Each test class runs in a JVM of its own (see pom.xml), so it starts the MIDlet once.
 */
public final class Emulator {
    private static boolean started;

    private Emulator() {
    }

    /** Starts the MIDlet, once, and waits for the main menu. */
    public static synchronized Main start() throws InterruptedException {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                    System.getProperty("jad.file", "target/listings-viewer.jad"), Main.class.getName()});
        }
        waitFor(DayListScreen.class);
        return Main.midlet;
    }

    /** Waits until the canvas shows a screen of the given class. */
    public static CanvasScreen waitFor(Class type) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (Main.midlet != null && Main.midlet.canvas != null
                    && type.isInstance(Main.midlet.canvas.screen)) {
                Thread.sleep(100);
                if (type.isInstance(Main.midlet.canvas.screen)) {
                    return Main.midlet.canvas.screen;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getName() + " on the screen but "
                + (Main.midlet == null || Main.midlet.canvas == null ? null : Main.midlet.canvas.screen));
    }

    /**
     * Presses and releases a key as the device does; a game action (Canvas.UP ...) or a key code ('1' ...).
     * The canvas takes one key at a time and drops a key pressed while it handles another, so this presses
     * once it has taken the previous key and returns once it has taken this one.
     */
    public static void press(int key) throws InterruptedException {
        MainCanvas canvas = Main.midlet.canvas;
        int code = key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT
                || key == Canvas.FIRE ? canvas.getKeyCode(key) : key;
        taken(canvas);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        taken(canvas);
    }

    private static void taken(MainCanvas canvas) throws InterruptedException {
        for (int i = 0; canvas.keyPending; i++) {
            if (i == 1000) {
                throw new AssertionError("the canvas has not taken a key in 10 s, on the screen " + canvas.screen);
            }
            Thread.sleep(10);
        }
    }

    /** Moves the list's cursor to the index with up and down, and fails if it never gets there. */
    public static void moveTo(BaseScreen list, int index) throws InterruptedException {
        for (int i = 0; list.cursor != index; i++) {
            if (i == 100) {
                throw new AssertionError("the cursor of " + list + " stays at " + list.cursor + ", not " + index
                        + ", on the screen " + Main.midlet.canvas.screen);
            }
            press(list.cursor < index ? Canvas.DOWN : Canvas.UP);
        }
    }

    /** Presses the left (1) or right (2) soft key of the footer. */
    public static void soft(int side) throws InterruptedException {
        press(side == 1 ? -6 : -7);
    }
}
