package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mobi.quamerio.main.Main;

public abstract class BaseScreen extends CanvasScreen {
  /**
   * Offset of the item list coordinate system from
   * the start of the items virtual coordinate system
   */
  public int scrollOffset = 0;

  /**
   * Top displayed menu item index
   */
  public int topIndex = 0;

  /**
   * Offset of the top of the selected menu item from the top of the item list,
   * valid when <code>selected</code> is not <code>null</code>
   */
  public int selectedOffset = 0;

  /**
   * Selected menu item index
   */
  public int cursor = -1;

  /**
   * The offset of the item at the top from the item list
   */
  public int topItemOffset = 0;

  /**
   * The first displayed menu item's (top item) index
   */
  public int topItemPos = 0;

  /**
   * Selected pending top index
   */
  private int pendingIndex = -1;

  public Image scrollbarImage;

  private int scrollbarWidth;

  /**
   * Menu item heights cache, valid after {@see #computeTotalHeight()} is called
   */
  public int[] itemHeights;

  /**
   * Sum of the menu item's heights
   */
  private int totalHeight;

  /**
   * Listener notified of the progress while the item heights are computed
   */
  private BackgroundTask progressListener;

  /**
   * @returns the number of items
   */
  abstract public int getItemCount();

  /**
   * @returns whether this menu supports selection
   */
  abstract public boolean hasSelection();

  /**
   * @param index the item index
   * @returns the item at the specified position
   */
  abstract public ListItem getItem(int index);

  /**
   * Initializes the image buffer if not already done and returns it
   *
   * @returns the image buffer
   */
  public final Image getImage() {
    if (image == null) {
      if (getTotalWidth() > 0 && getBodyHeight() + getHeaderHeight() > 0) {
        createBuffers(getTotalWidth(), getBodyHeight() + getHeaderHeight());
      }
    }
    return image;
  }

  /**
   * Draws the screen contents
   */
  public final synchronized void renderBody() {
    if (pendingIndex >= 0) {
      setTopIndex(pendingIndex);
    }

    Graphics g = getImage().getGraphics();
    int totalOffset = scrollOffset;

    g.setColor(Settings.getBackgroundColor());
    g.fillRect(0, 0, getWidth(), getBodyHeight());

    g.translate(-g.getTranslateX(), scrollOffset - g.getTranslateY());

    // Move up one item if displaying the second half of the menu item
    if (topIndex > 0 && scrollOffset > 0) {
      g.translate(0, -getItemHeight(topIndex - 1));
      if (cursor == topIndex - 1 && hasSelection() && cursor < getItemCount()) {
        getItem(cursor).setFocused(true);
      }
      g.translate(0, getItem(topIndex - 1).paint(g));
    }

    for (int i = topIndex; i < getItemCount() && totalOffset < getBodyHeight(); i++) {
      topItemOffset = totalOffset;
      topItemPos = i;
      if (cursor == i && hasSelection()) {
        getItem(cursor).setFocused(true);
      }
      int h = getItem(i).paint(g);
      totalOffset += h;
      g.translate(0, h);
    }

    if (hasSelection() && cursor >= 0 && cursor < getItemCount()) {
      getItem(cursor).setFocused(false);
    }
  }

  /**
   * Aligns the first item to the top offset of the menu,
   * moves up the last item to the bottom of the menu
   * if the entire list cannot be displayed.
   *
   * @param addedOffset scroll offset difference
   * @param canScroll whether scrolling the list is allowed
   * @returns additional top offset difference to be added to this menu image
   */
  public final synchronized int alignScroll(int addedOffset, boolean canScroll) {
    int lineHeight = Settings.getFont().getHeight();

    // Align the contents to the item list if it was scrolled less than an item height
    if (!hasSelection() && (scrollOffset % lineHeight) != 0) {
      int remainder = scrollOffset % lineHeight;
      while (remainder < 0) {
        remainder += lineHeight;
      }
      scrollOffset -= remainder;
      selectedOffset -= remainder;
      topItemOffset -= remainder;
      addedOffset -= remainder;
      while (topItemPos < getItemCount() - 1 && topItemOffset + getItemHeight(topItemPos) < getBodyHeight()) {
        topItemOffset += getItemHeight(topItemPos++);
      }
    }

    // Move up the last item
    if (topItemPos == getItemCount() - 1 && topItemOffset + getItemHeight(topItemPos) < getBodyHeight() && canScroll) {
      int scrollDiff = getBodyHeight() - topItemOffset - getItemHeight(topItemPos);
      scrollOffset += scrollDiff;
      selectedOffset += scrollDiff;
      topItemOffset += scrollDiff;
      addedOffset += scrollDiff;
      while (topIndex > 0 && scrollOffset - getItemHeight(topIndex - 1) >= 0) {
        scrollOffset -= getItemHeight(--topIndex);
      }
    }
    // Move down the first item
    if ((scrollOffset < 0 && topItemOffset + getItemHeight(topItemPos) < getBodyHeight()) || (topIndex == 0 && scrollOffset > 0)) {
      selectedOffset -= scrollOffset;
      topItemOffset -= scrollOffset;
      addedOffset -= scrollOffset;
      while (topItemPos < getItemCount() - 1 && topItemOffset + getItemHeight(topItemPos) < getBodyHeight()) {
        topItemOffset += getItemHeight(topItemPos++);
      }
      scrollOffset = 0;
    }

    return addedOffset;
  }

  /**
   * Handles keypresses
   *
   * @param key the key code
   * @returns the new offset of the first line of the screen image
   */
  public synchronized int handleKey(int key) {
    int lineHeight = 0;
    int topDelta = 0;

    if (getItemCount() > 0 && (key == 5 || key == 1 || key == 6 || key == 2)) {

      Graphics g = getImage().getGraphics();
      int renderTopIndex = topIndex;
      boolean alignScroll = true;

      if (scrollOffset < 0) {
        renderTopIndex++; // top item is on the previous screen too
      }

      int prevSelectionOffset = selectedOffset;
      int prevSelectionIndex = cursor;
      int prevTopItemOffset = topItemOffset;
      int prevTopItemPos = topItemPos;

      lineHeight = Settings.getFont().getHeight();

      if (key == 5 || key == 1) { // user sees the upper lines
        if (topIndex > 0
        // Don't scroll up if the first item is visible
            || scrollOffset < 0 || (hasSelection() && cursor > 0)) {
          if (hasSelection()) {
            if (key == 1) {
              if (cursor > topIndex || selectedOffset >= 0) {
                // Move the selection up one item
                selectedOffset -= getItemHeight(--cursor);
                alignScroll = (cursor < topIndex || topItemOffset + getItemHeight(topItemPos) >= getBodyHeight() || !(this instanceof ProgramGuide && Main.midlet.canvas.mainScreen.cursor == 0));
                if (!alignScroll) {
                  topDelta = -selectedOffset + (getBodyHeight() / 2 - Settings.getFont().getHeight());
                }
              } else {
                topDelta = lineHeight;
              }
            } else {
              // Move the selection up one screen or until the first item is reached
              int topLimit = selectedOffset - (getBodyHeight() / lineHeight - 1) * lineHeight;
              while (cursor > 0 && selectedOffset > topLimit) {
                selectedOffset -= getItemHeight(--cursor);
              }
              if (cursor > 0) {
                selectedOffset += getItemHeight(cursor++);
              }
              topDelta = -selectedOffset + (getBodyHeight() / 2 - Settings.getFont().getHeight());
            }
          } else {
            if (key == 1 && Settings.isInverted()
                || key == 5 && !Settings.isInverted()) {
              // Scroll down one screen
              topDelta = (getBodyHeight() / lineHeight - 1) * lineHeight;
            } else {
              // Scroll down one item
              topDelta = lineHeight;
            }
          }
          // Scroll down
          selectedOffset += topDelta;
          scrollOffset += topDelta;
          // Move the top item down if the first half of the uppermost
          // item has already reached the bottom of the screen
          while (topItemPos > 0 && topItemOffset + topDelta >= getBodyHeight()) {
            topItemOffset -= getItemHeight(--topItemPos);
          }

          topItemOffset += topDelta;
          // Stop scrolling if the uppermost selected item
          // has already reached the bottom of the screen
          // and the the previous menu item is above the bottom of the screen
          if (hasSelection() && cursor == topItemPos && selectedOffset > 0 && topItemOffset + getItemHeight(topItemPos) > getBodyHeight() && topItemOffset - topDelta + getItemHeight(topItemPos) < getBodyHeight()) {
            int offsetDiff = Math.min(topItemOffset + getItemHeight(topItemPos) - getBodyHeight(), selectedOffset);
            selectedOffset -= offsetDiff;
            topDelta -= offsetDiff;
            topItemOffset -= offsetDiff;
            scrollOffset -= offsetDiff;
          }
          while (topIndex > 0 && scrollOffset - getItemHeight(topIndex - 1) >= 0) {
            scrollOffset -= getItemHeight(--topIndex);
          }
        }
      } else { // The user sees the lower lines
        if (topItemPos < getItemCount() - 1 || topItemOffset + getItemHeight(topItemPos) > getBodyHeight()
            || (hasSelection() && cursor < getItemCount() - 1)) {
          if (hasSelection()) {
            if (key == 2) {
              if (cursor == topItemPos && topItemOffset + getItemHeight(topItemPos) > getBodyHeight()) {
                topDelta = lineHeight;
              } else {
                // Move the selection down one item
                selectedOffset += getItemHeight(cursor++);
                alignScroll = (selectedOffset >= getBodyHeight() / 2 - lineHeight && topItemOffset + getItemHeight(topItemPos) >= getBodyHeight() || !((this instanceof ProgramGuide) && (Main.midlet.canvas.mainScreen.cursor == 0)));
                if (!alignScroll) {
                  topDelta = selectedOffset - (getBodyHeight() / 2 - Settings.getFont().getHeight());
                }
              }
            } else {
              // Move the selection down one screen or until the last item is reached
              int bottomLimit = selectedOffset + (getBodyHeight() / lineHeight - 1) * lineHeight;
              while (cursor < getItemCount() && selectedOffset < bottomLimit) {
                selectedOffset += getItemHeight(cursor++);
              }
              selectedOffset -= getItemHeight(--cursor);
              topDelta = selectedOffset - (getBodyHeight() / 2 - Settings.getFont().getHeight());
            }
          } else {
            if (key == 2 && Settings.isInverted()
                || key == 6 && !Settings.isInverted()) {
              // Scroll down one screen
              topDelta = (getBodyHeight() / lineHeight - 1) * lineHeight;
            } else {
              // Scroll down one item
              topDelta = lineHeight;
            }
          }
          // Scroll down
          selectedOffset -= topDelta;
          scrollOffset -= topDelta;
          // Move the first item up if its entire height has already left the screen
          topItemOffset -= topDelta;
          while (topItemPos < getItemCount() - 1 && topItemOffset + getItemHeight(topItemPos) <= getBodyHeight()) {
            topItemOffset += getItemHeight(topItemPos++);
          }
          // Stop scrolling if the lowermost selected item
          // has already reached the middle of the screen
          // and the lowest screen item's index is greater
          // than or equal to the top item's index
          if (hasSelection() && cursor == topItemPos && selectedOffset > 0 && topItemOffset + getItemHeight(topItemPos) > getBodyHeight()) {
            int offsetDiff = Math.min(topItemOffset + getItemHeight(topItemPos) - getBodyHeight(), selectedOffset);
            selectedOffset -= offsetDiff;
            topDelta += offsetDiff;
            topItemOffset -= offsetDiff;
            scrollOffset -= offsetDiff;
          }
          while (topIndex < getItemCount() - 1 && scrollOffset < 0) {
            scrollOffset += getItemHeight(topIndex++);
          }
          // The selection kept in the middle (ProgramGuide of "Сейчас") can move the list down
          while (topIndex > 0 && scrollOffset - getItemHeight(topIndex - 1) >= 0) {
            scrollOffset -= getItemHeight(--topIndex);
          }
          while (topItemPos > 0 && topItemOffset >= getBodyHeight()) {
            topItemOffset -= getItemHeight(--topItemPos);
          }
        }
        topDelta = -topDelta;
      }

      // Recompute the contents
      if (topDelta != 0 || alignScroll) {
        topDelta = alignScroll(topDelta, alignScroll);

        if (hasSelection()) {
          g.translate(-g.getTranslateX(), prevSelectionOffset - g.getTranslateY());

          getItem(prevSelectionIndex).paint(g);
        }

        Image newImage = Image.createImage(getWidth(), getBodyHeight());
        Graphics newG = newImage.getGraphics();
        newG.drawImage(image, 0, topDelta, Graphics.TOP | Graphics.LEFT);
        image = newImage;

        if (topDelta > 0) {
          // Set the translation for the newly visible upper items
          newG.translate(-newG.getTranslateX(), scrollOffset - newG.getTranslateY());

          // Add the upper part of the first menu item
          if (topIndex > 0 && scrollOffset > 0) {
            newG.translate(0, -getItemHeight(topIndex - 1));
            newG.translate(0, getItem(topIndex - 1).paint(newG));
          }

          if (renderTopIndex <= topIndex) {
            renderTopIndex = topIndex + 1; // a partial item visible
          }
          // Add new upper items
          for (int i = topIndex; i < renderTopIndex; i++) {
            newG.translate(0, getItem(i).paint(newG));
          }
          // Highlight the selected item if it is partially displayed at the top
          if (hasSelection()) {
            newG.translate(-newG.getTranslateX(), selectedOffset - newG.getTranslateY());
            getItem(cursor).setFocused(true);
            getItem(cursor).paint(newG);
            getItem(cursor).setFocused(false);
          }
        } else {
          // Set the translation for the newly visible lower items
          newG.translate(-newG.getTranslateX(), prevTopItemOffset + topDelta - newG.getTranslateY());
          // Add the lower part of the last menu item
          for (int i = prevTopItemPos; i <= topItemPos; i++) {
            newG.translate(0, getItem(i).paint(newG));
          }
          // Highlight the selected item if it is partially displayed at the bottom
          if (hasSelection()) {
            newG.translate(-newG.getTranslateX(), selectedOffset - newG.getTranslateY());
            getItem(cursor).setFocused(true);
            getItem(cursor).paint(newG);
            getItem(cursor).setFocused(false);
          }
        }

        paintScrollbar();
        repaintCanvas();
      }
    } else if (getItemCount() > 0 && key == 7) {
      if (topIndex > 0 || scrollOffset < 0
          || (hasSelection() && cursor > 0)) {
        // the pixels the list moves down: the items above the top one, less the top one's offset
        int topOffset = -scrollOffset;
        for (int i = 0; i < topIndex; i++) {
          topOffset += getItemHeight(i);
        }
        topIndex = 0;
        scrollOffset = 0;
        if (hasSelection()) {
          cursor = 0;
          selectedOffset = 0;
          getItem(cursor).setFocused(true);
        }
        renderBody();
        if (hasSelection()) {
          getItem(cursor).setFocused(false);
        }
        paintScrollbar();
        repaintCanvas();

        topDelta = topOffset - scrollOffset;
      }

    } else if (getItemCount() > 0 && key == 8) {
      if (topItemPos < getItemCount() - 1 || topItemOffset + getItemHeight(topItemPos) > getBodyHeight() || (hasSelection() && cursor < getItemCount() - 1)) {
        int topOffset = scrollOffset;
        topItemPos = getItemCount() - 1;
        topItemOffset = getBodyHeight() - getItemHeight(topItemPos);
        topIndex = topItemPos;
        scrollOffset = topItemOffset;

        while (topIndex > 0 && scrollOffset - getItemHeight(topIndex - 1) >= 0) {
          int height = getItemHeight(--topIndex);
          scrollOffset -= height;
          topOffset -= height;
        }
        if (topIndex == 0 && scrollOffset > 0) {
          selectedOffset -= scrollOffset;
          topItemOffset -= scrollOffset;
          topOffset -= scrollOffset;
          scrollOffset = 0;
        }
        if (hasSelection()) {
          cursor = topItemPos;
          selectedOffset = topItemOffset;
          getItem(cursor).setFocused(true);
        }
        renderBody();
        if (hasSelection()) {
          getItem(cursor).setFocused(false);
        }
        paintScrollbar();
        repaintCanvas();

        topDelta = scrollOffset - topOffset;
      }
    } else if (key == 9) { // show/hide the header
      if (Main.midlet.canvas.announceScreen != null && Main.midlet.canvas.announceScreen != this) {
        Main.midlet.canvas.announceScreen.reset();
      }
      if (Main.midlet.previousScreen != null && Main.midlet.previousScreen != this) {
        Main.midlet.previousScreen.reset();
      }
      if (Main.midlet.canvas.returnScreen != null && Main.midlet.canvas.returnScreen != this) {
        Main.midlet.canvas.returnScreen.reset();
      }
      if (Main.midlet.canvas.mainScreen != this) {
        Main.midlet.canvas.mainScreen.reset();
      }
      if (Settings.isHeaderDisabled()) {
        Settings.setHeaderDisabled(false);
      } else {
        Settings.setHeaderDisabled(true);
        setMessage(null, false); // hide the title
      }
      Settings.save();

      createBuffers(getTotalWidth(), getBodyHeight() + getHeaderHeight());
    }
    return topDelta;
  }

  /**
   * Sets the screen of the underlying list of items
   */
  public final synchronized void setTopIndex(int index) {
    if (image == null) {
      pendingIndex = index;
    } else {
      boolean canScroll = (this instanceof ProgramGuide && Main.midlet.canvas.mainScreen.cursor == 0);

      topIndex = index;
      if (hasSelection()) {
        if (canScroll && topItemPos == getItemCount() - 1 && topItemOffset + getItemHeight(topItemPos) < getBodyHeight()) {
          scrollOffset = 0;
        } else {
          scrollOffset = getBodyHeight() / 2 - Settings.getFont().getHeight();
        }
        cursor = topIndex;
        selectedOffset = scrollOffset;
      } else {
        scrollOffset = 0;
      }

      topItemPos = topIndex;
      topItemOffset = scrollOffset;
      // Scroll the menu if possible to fill up the screen
      while (topIndex > 0 && scrollOffset - getItemHeight(topIndex - 1) >= 0) {
        scrollOffset -= getItemHeight(--topIndex);
      }
      while (topItemPos < getItemCount() - 1 && topItemOffset + getItemHeight(topItemPos) < getBodyHeight()) {
        topItemOffset += getItemHeight(topItemPos++);
      }

      alignScroll(0, (canScroll == false));

      if (pendingIndex < 0) {
        renderBody();
        paintScrollbar();
      }

      pendingIndex = -1;
    }
  }

  /**
   * Draws scrollable menu items on a non-scrollable background
   *
   * @param g the graphics context
   * @returns the offset between the original vertical coordinates and extended coordinates
   *          in the <code>g</code> graphics context
   */
  public final synchronized int paint(Graphics g) {
    int offset = super.paint(g);
    if (scrollbarImage != null) {
      g.drawImage(scrollbarImage, getTotalWidth() - scrollbarWidth, originY + getHeaderHeight(), Graphics.TOP | Graphics.LEFT);
    }

    return offset;
  }

  /**
   * Renders and sets the screen header shown at the top of the screen
   */
  public final void setText(String title) {
    setMessage(title, true);
  }

  /**
   * Sets the header text, or removes the header image when <code>message</code> is <code>null</code>
   */
  public final void setMessage(String message, boolean renderBody) {
    if (message == null) {
      headerImage = null;
      return;
    }
    if (info == null) {
      info = new DateHeader();
    }
    info.text = message;
    if (headerImage != null) {
      int prevHeaderHeight = getHeaderHeight();

      headerImage = Image.createImage(getTotalWidth(), info.measureHeight(headerImage.getGraphics()));

      info.paint(headerImage.getGraphics());

      // Decrease the screen height
      if (getHeaderHeight() < prevHeaderHeight) {
        Image newImage = Image.createImage(getWidth(), getBodyHeight());
        newImage.getGraphics().drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        image = newImage;
      } else { // Increase the screen height
        image = Image.createImage(getWidth(), getBodyHeight());
        if (renderBody) {
          renderBody();
        }
      }
      repaintCanvas();
    }
  }

  /**
   * Sets the screen's parent canvas, position and size
   *
   * @param newCanvas the screen's parent canvas
   * @param newOriginX the new x position
   * @param newOriginY the new y position
   * @param newWidth the new width of the screen
   * @param newHeight the new height of the screen
   */
  public final synchronized void setLayout(MainCanvas newCanvas, int newOriginX, int newOriginY, int newWidth, int newHeight) {
    canvas = newCanvas;
    originX = newOriginX;
    originY = newOriginY;

    // Resize only after changing positions
    if (newWidth == getTotalWidth() && newHeight == getBodyHeight() + getHeaderHeight()) {
      repaintCanvas();
    } else {
      createBuffers(newWidth, newHeight);
    }
  }

  public final synchronized void createBuffers(int newWidth, int newHeight) {
    setSizeWithListener(newWidth, newHeight, null);
  }

  public final synchronized void setSizeWithListener(int w, int h, BackgroundTask taskBar) {
    // Notified of the progress while the item heights are computed
    progressListener = taskBar;

    // Set the scrollbar width to 2% of the width, at least 3 pixels
    scrollbarWidth = w / 50;
    if (scrollbarWidth < 3) {
      scrollbarWidth = 3;
    }

    if (w != getTotalWidth()) {
      itemHeights = null;
    }

    if (info != null && !Settings.isHeaderDisabled()) {
      headerImage = Image.createImage(w, 1);
      headerImage = Image.createImage(w, info.measureHeight(headerImage.getGraphics()));
      info.paint(headerImage.getGraphics());
    }

    width = w;
    height = h;
    image = Image.createImage(w - scrollbarWidth, h - getHeaderHeight());
    scrollbarImage = Image.createImage(scrollbarWidth, h - getHeaderHeight());

    boolean canScroll = (this instanceof ProgramGuide && Main.midlet.canvas.mainScreen.cursor == 0);

    // Keep the selected item at the same location on the screen
    if (hasSelection() && cursor >= 0) {
      if (pendingIndex < 0) {
        // Don't keep the selected item at its original location
        //when the last item is partially displayed
        if (canScroll && topItemPos == getItemCount() - 1 && topItemOffset + getItemHeight(topItemPos) < getBodyHeight()) {
          int oldSelectedIndex = cursor;
          int oldSelectedOffset = selectedOffset;
          setTopIndex(topIndex);
          // The top positions are possibly moved if the previously selected
          // later items fit in the screen after re-sizing
          cursor = oldSelectedIndex;
          selectedOffset = oldSelectedOffset;
        } else {
          setTopIndex(cursor);
        }
      } else {
        setTopIndex(pendingIndex);
      }
    } else { // Align the menu to the item list
      // Move up the first item if it's entire height left the screen
      while (topItemPos > 0 && topItemOffset >= getBodyHeight()) {
        topItemOffset -= getItemHeight(--topItemPos);
      }
      // Move up the last item if possible
      while (topItemPos < getItemCount() - 1 && topItemOffset + getItemHeight(topItemPos) < getBodyHeight()) {
        topItemOffset += getItemHeight(topItemPos++);
      }
      alignScroll(0, (canScroll == false));
    }

    // Redraw the menu with the new scrollbar width
    renderBody();
    paintScrollbar();
    updateTime();
    repaintCanvas();

    progressListener = null;
  }

  /**
   * Draws the screen anew after the settings changed its colours
   */
  public void rebuild() {
    reset();
  }

  /**
   * Clears the cached image buffers
   */
  public final synchronized void reset() {
    scrollbarImage = null;
    itemHeights = null;
    super.reset();
  }

  /**
   * Draws a scrollbar on the right side of the screen
   */
  private synchronized void paintScrollbar() {
    Graphics g = scrollbarImage.getGraphics();

    g.setColor(Settings.getScrollbarBackgroundColor());
    g.fillRect(0, 0, scrollbarWidth, scrollbarImage.getHeight());

    int scrollbarMaxHeight = computeThumbHeight();

    if (getBodyHeight() <= scrollbarMaxHeight && topIndex <= 0) {
      return;
    }

    if (itemHeights == null) {
      computeTotalHeight();
    }

    int currentHeight = 0;
    for (int i = 0; i < topItemPos; ++i) {
      currentHeight += itemHeights[i];
    }
    currentHeight -= topItemOffset;

    // Scroll position in thousandths
    int barPos = currentHeight * 1000 / (computeTotalHeight() - getBodyHeight());
    if (barPos < 0) {
      barPos = 0;
    } else if (barPos > 1000) {
      barPos = 1000;
    }

    g.setColor(Settings.getScrollbarThumbColor());
    int scrollbarTop = barPos * (getBodyHeight() - scrollbarMaxHeight) / 1000;
    g.fillRect(0, scrollbarTop, (scrollbarWidth), scrollbarMaxHeight);
  }

  /**
   * Returns the specified menu item's height
   */
  public final int getItemHeight(int index) {
    if (itemHeights == null) {
      computeTotalHeight();
    }
    return index >= 0 && index < getItemCount() ? itemHeights[index] : 0;
  }

  /**
   * Fills the cache with the menu item's heights
   */
  private int computeTotalHeight() {
    if (itemHeights == null) {
      itemHeights = new int[getItemCount()];
      totalHeight = 0;
      Graphics g = getImage().getGraphics();
      for (int i = 0; i < itemHeights.length; ++i) {
        itemHeights[i] = getItem(i).measureHeight(g);
        totalHeight += itemHeights[i];
        // Report the loading progress
        if (progressListener != null) {
          progressListener.setProgress(1000 * (i + 1) / itemHeights.length);
        }
      }
    }
    return totalHeight;
  }

  /**
   * Computes the scrollbar thumb height
   *
   * @returns the scrollbar length in pixels
   */
  private int computeThumbHeight() {
    int scrollbarMaxHeight = getBodyHeight();
    if (computeTotalHeight() > 0) {
      scrollbarMaxHeight = getBodyHeight() * getBodyHeight() / computeTotalHeight();

      if (scrollbarMaxHeight > getBodyHeight()) {
        scrollbarMaxHeight = getBodyHeight();
      } else if (scrollbarMaxHeight < scrollbarWidth * 2) {
        // Minimum height of twice the scrollbar width
        scrollbarMaxHeight = scrollbarWidth * 2;
      }
    }
    return scrollbarMaxHeight;
  }

  /**
   * @returns the internal image's width (without the scrollbar)
   */
  public final int getWidth() {
    return width - scrollbarWidth;
  }

  /**
   * @returns the screen's width (with the scrollbar)
   */
  public final int getTotalWidth() {
    return width;
  }
}
