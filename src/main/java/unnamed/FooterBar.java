/*
 * A two-part footer bar whose left and right labels are drawn into the screen's image, and whose
 * menuType decides what the two soft-key codes do. handleCommand mostly navigates: it swaps the
 * canvas screen and footer through Main.midlet and clears back-references such as returnScreen,
 * previousScreen and announce state once used. It can also minimise, exit, save setup or cancel
 * loading. Screen swaps follow one order: empty footer, new screen, then the footer that belongs
 * to it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import mobi.quamerio.main.Main;

public final class FooterBar extends CanvasScreen {

    private String leftText = "";
    private String rightText = "";
    /**
     * Selects the key mapping in handleCommand; 0, the initial value, and any value not tested
     * there use the loading-cancel branch.
     */
    public int menuType;

    /**
     * Two pixels over the footer font height; text drawn with its top at y = 2 in renderBody ends
     * exactly at the bottom edge.
     */
    public final int getBarHeight() {
        return Settings.getFooterFont().getHeight() + 2;
    }

    /**
     * Nulls become empty strings so renderBody can measure and draw both labels without checks.
     */
    public final void setTexts(String leftText,
                            String rightText) {
        if (leftText == null) {
            leftText = "";
        }
        if (rightText == null) {
            rightText = "";
        }
        this.leftText = leftText;
        this.rightText = rightText;
    }

    /**
     * Because the right half is filled after the left label is drawn, any part of a long left
     * label beyond the centre is covered.
     */
    public final synchronized void renderBody() {
        Graphics g = getImage().getGraphics();
        g.setFont(Settings.getFooterFont());

        // Left half
        g.setColor(Settings.getFooterBackground());
        g.fillRect(0, 0, getWidth() / 2, getBarHeight());
        g.setColor(Settings.getFooterText());
        // The translate shifts text one pixel down, so drawing at y = 1 puts its top at y = 2; it
        // is undone before the right half is filled.
        g.translate(0, 1);
        g.drawString(leftText, 1, 1, Graphics.TOP | Graphics.LEFT);
        g.translate(0, -1);

        // Right half
        g.setColor(Settings.getFooterBackground());
        g.fillRect(getWidth() / 2, 0, getWidth() / 2, getBarHeight());
        g.setColor(Settings.getFooterText());
        g.translate(0, 1);
        // With a 176 pixel wide screen the limit is 88 - 2 = 86: a 60 pixel label is right-aligned
        // to end at x = 175, while a 100 pixel label starts at x = 89 and extends past the right
        // edge.
        if (g.getFont().stringWidth(rightText) > (getWidth() / 2) - 2) {
            // Doesn't fit -- begin near center
            g.drawString(rightText, getWidth() / 2 + 1, 1, Graphics.TOP | Graphics.LEFT);
        } else {
            // Fits -- right-align
            g.drawString(rightText, getWidth() - 1, 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Key 1 and key 2 are the two soft-key codes; each menuType gives them its own action, and a
     * bare return means that key does nothing for that menu.
     */
    public final void handleCommand(int key) {
        if (menuType == 1) {
            // Menu type 1: key 1 minimises the application, key 2 destroys it.
            if (key == 1) {
                Main.midlet.minimizeApp();
            } else if (key == 2) {
                Main.midlet.destroyApp(true);
            }
        } else if (menuType == 2 || menuType == 3) {
            // Key 2 goes back to the first available of returnScreen, the announce screen or the
            // main screen, clearing whichever reference was used; the announce path also drops
            // Main.announces.
            if (key == 1) {
                return;
            } else if (key == 2) {
                if (Main.midlet.canvas.returnScreen != null) {
                    Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
                    Main.midlet.canvas.setScreen(Main.midlet.canvas.returnScreen);
                    Main.midlet.canvas.setFooter(Main.midlet.get_backToMainMenuFooter());
                    Main.midlet.canvas.returnScreen = null;
                } else if (Main.midlet.canvas.announceScreen != null) {
                    Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
                    Main.midlet.canvas.setScreen(Main.midlet.canvas.announceScreen);
                    Main.midlet.canvas.setFooter(Main.midlet.get_newVersionFooter());
                    Main.midlet.canvas.announceScreen = null;
                    Main.announces = null;
                } else {
                    Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
                    Main.midlet.canvas.setScreen(Main.midlet.canvas.mainScreen);
                    Main.midlet.canvas.setFooter(Main.midlet.get_mainMenuFooter());
                    // Every return to the main screen also clears its parentScreen and title.
                    Main.midlet.canvas.mainScreen.parentScreen = null;
                    Main.midlet.canvas.mainScreen.title = null;
                }
            }
        } else if (menuType == 4) {
            // Menu type 4: key 1 builds the announce menu; key 2 goes back like types 2 and 3 but
            // never to the announce screen.
            if (key == 1) {
                Main.midlet.buildAnnounceMenu();
            } else if (key == 2) {
                if (Main.midlet.canvas.returnScreen != null) {
                    Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
                    Main.midlet.canvas.setScreen(Main.midlet.canvas.returnScreen);
                    Main.midlet.canvas.setFooter(Main.midlet.get_backToMainMenuFooter());
                    Main.midlet.canvas.returnScreen = null;
                } else {
                    Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
                    Main.midlet.canvas.setScreen(Main.midlet.canvas.mainScreen);
                    Main.midlet.canvas.setFooter(Main.midlet.get_mainMenuFooter());
                    Main.midlet.canvas.mainScreen.parentScreen = null;
                    Main.midlet.canvas.mainScreen.title = null;
                }
            }
        } else if (menuType == 5) {
            // Menu type 5: both keys deactivate a visible ProgramGuide; key 1 then builds the
            // announce menu, while key 2 only swaps in the program list footer and leaves the
            // screen as it is.
            if (key == 1) {
                if (Main.midlet.canvas.screen instanceof ProgramGuide) {
                    ((ProgramGuide )Main.midlet.canvas.screen).setActive(false);
                }
                Main.midlet.buildAnnounceMenu();
            } else if (key == 2) {
                Main.midlet.canvas.setFooter(Main.midlet.get_programListFooter());
                if (Main.midlet.canvas.screen instanceof ProgramGuide) {
                    ((ProgramGuide )Main.midlet.canvas.screen).setActive(false);
                }
            }
        } else if (menuType == 6) {
            if (key == 1) {
                return;
            } else if (key == 2) {
                // Key 2 goes to the announce screen when one exists and is not already shown;
                // otherwise it returns to previousScreen and drops all announce state, so pressing
                // it on the announce screen leaves it.
                if (Main.midlet.canvas.announceScreen != null && Main.midlet.canvas.screen != Main.midlet.canvas.announceScreen) {
                    Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
                    Main.midlet.canvas.setScreen(Main.midlet.canvas.announceScreen);
                    Main.midlet.canvas.setFooter(Main.midlet.get_backToProgramListFooter());
                } else {
                    Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
                    Main.midlet.canvas.setScreen(Main.midlet.previousScreen);
                    Main.midlet.canvas.setFooter(Main.midlet.get_programListFooter());
                    Main.midlet.previousScreen = null;
                    Main.announces = null;
                    Main.midlet.canvas.announceScreen = null;
                }
            }
        } else if (menuType == 7) {
            // Menu type 7: key 1 saves the setup before going back; key 2 goes back without
            // saving.
            if (key == 1) {
                Main.midlet.saveSetup();
                if (Main.midlet.canvas.returnScreen != null) {
                    Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
                    Main.midlet.canvas.setScreen(Main.midlet.canvas.returnScreen);
                    Main.midlet.canvas.setFooter(Main.midlet.get_backToMainMenuFooter());
                    Main.midlet.canvas.returnScreen = null;
                } else {
                    Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
                    Main.midlet.canvas.setScreen(Main.midlet.canvas.mainScreen);
                    Main.midlet.canvas.setFooter(Main.midlet.get_mainMenuFooter());
                    Main.midlet.canvas.mainScreen.parentScreen = null;
                    Main.midlet.canvas.mainScreen.title = null;
                }
            } else if (key == 2) {
                // Discarding from a ChannelList also clears the PageEntry cache.
                if (Main.midlet.canvas.screen instanceof ChannelList) {
                    PageEntry.clearCache();
                }
                if (Main.midlet.canvas.returnScreen != null) {
                    Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
                    Main.midlet.canvas.setScreen(Main.midlet.canvas.returnScreen);
                    Main.midlet.canvas.setFooter(Main.midlet.get_backToMainMenuFooter());
                    Main.midlet.canvas.returnScreen = null;
                } else {
                    Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
                    Main.midlet.canvas.setScreen(Main.midlet.canvas.mainScreen);
                    Main.midlet.canvas.setFooter(Main.midlet.get_mainMenuFooter());
                    Main.midlet.canvas.mainScreen.parentScreen = null;
                    Main.midlet.canvas.mainScreen.title = null;
                }
            }
        } else if (menuType == 10) {
            if (key == 1) {
                return;
            } else if (key == 2) {
                // The saved screen comes back with its own footer only when both savedScreen and
                // backScreen are set; otherwise the main screen is shown and neither reference is
                // cleared.
                if (Main.midlet.savedScreen != null && Main.midlet.backScreen != null) {
                    Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
                    Main.midlet.canvas.setScreen(Main.midlet.savedScreen);
                    Main.midlet.canvas.setFooter(Main.midlet.backScreen);
                    Main.midlet.savedScreen = null;
                    Main.midlet.backScreen = null;
                } else {
                    Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
                    Main.midlet.canvas.setScreen(Main.midlet.canvas.mainScreen);
                    Main.midlet.canvas.setFooter(Main.midlet.get_mainMenuFooter());
                    Main.midlet.canvas.mainScreen.parentScreen = null;
                    Main.midlet.canvas.mainScreen.title = null;
                }
            }
        } else if (menuType == 8) {
            if (key == 1) {
                return;
            } else if (key == 2) {
                // Menu type 8: key 2 returns to previousScreen with the setup list footer and
                // clears previousScreen.
                Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
                Main.midlet.canvas.setScreen(Main.midlet.previousScreen);
                Main.midlet.canvas.setFooter(Main.midlet.get_setupListFooter());
                Main.midlet.previousScreen = null;
            }
        } else if (menuType == 9) {
            if (key == 1) {
                try {
                    // Menu type 9, key 1: with non-empty extra parameters the platform is asked to
                    // open a download request carrying them and the application exits. Empty
                    // parameters throw an IOException, which lands in the same catch block as a
                    // failed platformRequest and returns to the main menu.
                    if (Settings.getExtraParams().length() > 0) {
                        Main.midlet.platformRequest("http://downloads.example/dl/jad.php?" + Settings.getExtraParams());
                        Main.midlet.destroyApp(true);
                    } else {
                        throw new IOException();
                    }
                } catch (IOException ioe) {
                    Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
                    Main.midlet.canvas.setScreen(Main.midlet.canvas.mainScreen);
                    Main.midlet.canvas.setFooter(Main.midlet.get_mainMenuFooter());
                    Main.midlet.canvas.mainScreen.parentScreen = null;
                    Main.midlet.canvas.mainScreen.title = null;
                    return;
                }
            } else if (key == 2) {
                Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
                Main.midlet.canvas.setScreen(Main.midlet.canvas.mainScreen);
                Main.midlet.canvas.setFooter(Main.midlet.get_mainMenuFooter());
                Main.midlet.canvas.mainScreen.parentScreen = null;
                Main.midlet.canvas.mainScreen.title = null;
            }
        } else {
            // Default branch, used while loading: key 2 cancels the running load and returns to
            // the pending screen.
            if (key == 1) {
                return;
            } else if (key == 2) {
                // Cancel loading, unless it has just ended (LoadingScreen.run clears status under this lock)
                synchronized (LoadingScreen.class) {
                    if (LoadingScreen.status == null) {
                        return;
                    }
                    LoadingScreen.cancelled = true;
                    if (LoadingScreen.loader != null) {
                        // Lowering the loader thread's priority does not stop it; the task itself
                        // has to see the cancelled flag through BackgroundTask.isCancelled.
                        LoadingScreen.loader.setPriority(Thread.MIN_PRIORITY);
                    }
                }
                Main.midlet.canvas.returnToPendingScreen();
            }
        }
    }
}
