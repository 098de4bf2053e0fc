/*
 * A scrolling list of SettingItem rows that handles key codes 3 and 4 itself and passes other keys
 * to BaseScreen. On those codes a ChannelRowItem moves one place up or down, keeping its 1-based
 * position field and the parallel itemHeights array in step. A CheckBoxItem is toggled instead,
 * and any other item steps its option. Afterwards only the focused row is repainted into the
 * screen image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MenuList extends BaseScreen {

    public SettingItem[] items;
    public int focusIndex = -1;

    /**
     * Returns the base handler's result for delegated keys and 0 for codes 3 and 4.
     */
    public synchronized int handleKey(int key) {
        int res = 0;

        if (key == 3) {
            if (cursor >= 0 && cursor < getItemCount()) {
                if (getItem(cursor) instanceof ChannelRowItem) {
                    // Move this item up
                    SettingItem tmp = items[cursor];
                    int tmpH = itemHeights[cursor];
                    // With 5 items and the cursor at 0, next = (0 + 5 - 1) % 5 = 4: the loop
                    // shifts items 1 to 4 up one slot and the first item lands at index 4; with
                    // the cursor at 2 it simply swaps with index 1.
                    int next = (cursor + items.length - 1) % items.length;
                    /*
                     * Swap with the previous item; the first item
                     * wraps around to the end instead
                     */
                    if (cursor > 0) {
                        items[cursor] = items[next];
                        itemHeights[cursor] = itemHeights[next];
                        ((ChannelRowItem )items[cursor]).position = cursor + 1;
                    } else {
                        for (int i = 1; i < items.length; i++) {
                            items[i - 1] = items[i];
                            itemHeights[i - 1] = itemHeights[i];
                            ((ChannelRowItem )items[i - 1]).position = i;
                        }
                    }
                    items[next] = tmp;
                    itemHeights[next] = tmpH;
                    ((ChannelRowItem )items[next]).position = next + 1;
                    setTopIndex(next);
                } else if (getItem(cursor) instanceof CheckBoxItem) {
                    // toggle item...
                    refreshSelected(false);
                } else {
                    // SettingItem -- shift option left
                    Graphics g = getImage().getGraphics();
                    ((SettingItem )getItem(cursor)).onLeft();
                    getItem(cursor).setFocused(true);
                    // Resets the image's translation to (0, selectedOffset) so the item paints
                    // over its own row; focus is set only for this paint so it draws in its
                    // focused state.
                    g.translate(-g.getTranslateX(), selectedOffset - g.getTranslateY());
                    getItem(cursor).paint(g);
                    getItem(cursor).setFocused(false);
                }
                repaintCanvas();
            }

        } else if (key == 4) {
            if (cursor >= 0 && cursor < getItemCount()) {
                if (getItem(cursor) instanceof ChannelRowItem) {
                    // Move this item down
                    SettingItem tmp = items[cursor];
                    int tmpH = itemHeights[cursor];
                    // With 5 items and the cursor at 4, next = 0: items 0 to 3 shift down one slot
                    // and the last item lands at index 0 with position 1.
                    int next = (cursor + 1) % items.length;
                    /*
                     * Swap with the next item; the last item
                     * wraps around to the start instead
                     */
                    if (cursor < items.length - 1) {
                        items[cursor] = items[next];
                        itemHeights[cursor] = itemHeights[next];
                        ((ChannelRowItem )items[cursor]).position = cursor + 1;
                    } else {
                        for (int i = items.length - 2; i >= 0; i--) {
                            items[i + 1] = items[i];
                            itemHeights[i + 1] = itemHeights[i];
                            ((ChannelRowItem )items[i + 1]).position = i + 2;
                        }
                    }
                    items[next] = tmp;
                    itemHeights[next] = tmpH;
                    ((ChannelRowItem )items[next]).position = next + 1;
                    setTopIndex(next);
                } else if (getItem(cursor) instanceof CheckBoxItem) {
                    // toggle item...
                    refreshSelected(false);
                } else {
                    // SettingItem -- shift option right
                    Graphics g = getImage().getGraphics();
                    ((SettingItem )getItem(cursor)).onRight();
                    getItem(cursor).setFocused(true);
                    g.translate(-g.getTranslateX(), selectedOffset - g.getTranslateY());
                    getItem(cursor).paint(g);
                    getItem(cursor).setFocused(false);
                }
                repaintCanvas();
            }

        } else if ((key == 5 || key == 1) && cursor == 0) {
            res = super.handleKey(8);

        } else if ((key == 6 || key == 2) && cursor == getItemCount() - 1) {
            res = super.handleKey(7);

        } else {
            res = super.handleKey(key);
        }

        return res;
    }
    
    /**
     * Toggles the focused item and repaints only its row, in the same way as the option-step
     * branch in handleKey.
     */
    public synchronized void refreshSelected(boolean select) {
        // Toggle the focused item and repaint it
        if (cursor >= 0 && cursor < getItemCount()) {
            ((SettingItem )getItem(cursor)).toggle();
            Graphics g = getImage().getGraphics();
            getItem(cursor).setFocused(true);
            g.translate(-g.getTranslateX(), selectedOffset - g.getTranslateY());
            getItem(cursor).paint(g);
            getItem(cursor).setFocused(false);
            repaintCanvas();
        }
    }
    
    /**
     * Installing a new array resets scrolling and puts the cursor on the first row.
     */
    public final void setItems(SettingItem[] items) {
        this.items = items;
        scrollOffset = 0;
        topIndex = 0;
        selectedOffset = 0;
        cursor = 0;
        topItemOffset = 0;
        topItemPos = 0;
    }

    public ListItem getItem(int index) {
        return items[index];
    }

    public int getItemCount() {
        return items.length;
    }

    public final boolean hasSelection() {
        return true;
    }
}
