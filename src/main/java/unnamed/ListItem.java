/*
 * Base for rows in a drawn list: subclasses paint themselves, report their height and react to
 * focus. sameFont lets a subclass detect a font change, and drawWrappedText both draws and
 * measures wrapped text, so a row can compute its height with the same code it paints with.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class ListItem {
    public abstract int paint(Graphics graphics);

    public abstract int measureHeight(Graphics graphics);

    public abstract void setFocused(boolean focused);

    /**
     * Fonts match when size, style and face all match; two nulls match, while one null does not.
     */
    public static boolean sameFont(Font font, Font other) {
        if (font != null && other != null) {
            if (font.getSize() == other.getSize() && font.getStyle() == other.getStyle() && font.getFace() == other.getFace()) {
                return true;
            }
            return false;
        } else if (font == other) {
            return true;
        } else {
            return false;
        }
    }

    // Word-wraps text into the given width starting at the given line (1-based),
    // drawing it only when draw is set; returns the number of lines used.
    public static int drawWrappedText(Graphics graphics, int width, int firstLine, int indent, int align, String text, boolean draw) {
        // Line positions are (line - 1) * lineHeight, so firstLine 1 starts at y = 0 of the
        // graphics.
        int lineHeight = graphics.getFont().getHeight();
        // The first line starts after half the unused clip width, the indent and one pixel: with
        // clip 240, width 200 and indent 30, cursorX is 51.
        int cursorX = 1 + (indent + (graphics.getClipWidth() - width) / 2);
        int line = firstLine;
        int lineStart = 0;
        int lastBreak = -1;
        int wordEnd = 0;
        int forceBreak = 0;
        int lineX = cursorX;
        if (text != null) {
            while (wordEnd >= 0 && wordEnd < text.length()) {
                // Each step takes the next word: text up to the next space, or up to a newline if
                // one comes first.
                wordEnd = text.indexOf(32, lastBreak + 1);
                int newlineIndex = text.indexOf(10, lastBreak + 1);
                if (wordEnd < 0) {
                    wordEnd = text.length();
                }
                // A newline at index 0 is not treated as a break.
                if (newlineIndex < wordEnd && newlineIndex > 0) {
                    wordEnd = newlineIndex;
                }
                int wordWidth = graphics.getFont().substringWidth(text, lastBreak + 1, wordEnd - lastBreak - 1);
                // A line is closed when the previous word ended in a newline or when this word
                // would pass width - 1. The text so far is drawn only if there was an earlier
                // break and either a newline forced it or the word fits on a fresh line.
                if (forceBreak != 0 || cursorX + wordWidth > width - 1) {
                    if (lastBreak >= 0 && (forceBreak != 0 || 1 + wordWidth <= width - 1)) {
                        if (draw) {
                            // Align 4, 1 and 8 use the anchors TOP|LEFT (20), TOP|HCENTER (17) and
                            // TOP|RIGHT (24). Other values draw nothing but still count lines.
                            // When width equals the clip width, right-aligned text ends at
                            // clipWidth - 1.
                            if (align == 4) {
                                graphics.drawString(text.substring(lineStart, lastBreak), lineX, (line - 1) * lineHeight, Graphics.TOP | Graphics.LEFT);
                            } else if (align == 1) {
                                graphics.drawString(text.substring(lineStart, lastBreak), graphics.getClipWidth() / 2, (line - 1) * lineHeight, Graphics.TOP | Graphics.HCENTER);
                            } else if (align == 8) {
                                graphics.drawString(text.substring(lineStart, lastBreak), (3 * graphics.getClipWidth() - width) / 2 - 1, (line - 1) * lineHeight, Graphics.TOP | Graphics.RIGHT);
                            }
                        }
                        lineX = 1 + (graphics.getClipWidth() - width) / 2;
                        line++;
                        cursorX = 1;
                        lineStart = lastBreak + 1;
                    }
                    // A word too long for one line is split character by character
                    if (1 + wordWidth > width - 1 || lastBreak < 0) {
                        // Grows the piece one character at a time; at each point where it would
                        // pass the right limit, the piece before that character is emitted and a
                        // new line starts there.
                        for (int charEnd = lineStart + 1; charEnd <= wordEnd; charEnd++) {
                            if (text.charAt(charEnd - 1) != ' ' && lineX + graphics.getFont().substringWidth(text, lineStart, charEnd - lineStart)
                                    > width - (graphics.getClipWidth() - width) / 2 - 1) {
                                if (draw) {
                                    if (align == 4) {
                                        graphics.drawString(text.substring(lineStart, charEnd - 1), lineX, (line - 1) * lineHeight, Graphics.TOP | Graphics.LEFT);
                                    } else if (align == 1) {
                                        graphics.drawString(text.substring(lineStart, charEnd - 1), graphics.getClipWidth() / 2, (line - 1) * lineHeight, Graphics.TOP | Graphics.HCENTER);
                                    } else if (align == 8) {
                                        graphics.drawString(text.substring(lineStart, charEnd - 1), (3 * graphics.getClipWidth() - width) / 2 - 1, (line - 1) * lineHeight, Graphics.TOP | Graphics.RIGHT);
                                    }
                                }
                                lineX = 1 + (graphics.getClipWidth() - width) / 2;
                                // wordWidth is cut by the part already emitted, so the cursor
                                // advance below covers only the leftover on the new line.
                                if (charEnd - 2 >= lastBreak + 1) {
                                    wordWidth -= graphics.getFont().substringWidth(text, lastBreak + 1, charEnd - 2 - lastBreak);
                                }
                                lastBreak = charEnd - 2;
                                lineStart = charEnd - 1;
                                line++;
                                cursorX = 1;
                            }
                        }
                    }
                    forceBreak = 0;
                }
                // The cursor moves past the word plus one space width, whether or not the word was
                // wrapped.
                cursorX += wordWidth + graphics.getFont().charWidth(' ');
                if (wordEnd == newlineIndex) {
                    // A word ended by a newline forces the next word onto a new line.
                    forceBreak = 1;
                }
                lastBreak = wordEnd;
            }
        }
        // Emits the last line, which the loop leaves pending.
        if (lineStart < lastBreak) {
            if (draw) {
                if (align == 4) {
                    graphics.drawString(text.substring(lineStart, lastBreak), lineX, (line - 1) * lineHeight, Graphics.TOP | Graphics.LEFT);
                } else if (align == 1) {
                    graphics.drawString(text.substring(lineStart, lastBreak), graphics.getClipWidth() / 2, (line - 1) * lineHeight, Graphics.TOP | Graphics.HCENTER);
                } else if (align == 8) {
                    graphics.drawString(text.substring(lineStart, lastBreak), (3 * graphics.getClipWidth() - width) / 2 - 1, (line - 1) * lineHeight, Graphics.TOP | Graphics.RIGHT);
                }
            }
            graphics.getClipWidth();
        }
        return line - firstLine + 1;
    }
}
