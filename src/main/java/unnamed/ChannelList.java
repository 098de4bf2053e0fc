/*
 * Lists every stored channel record as a check box and keeps the chosen ones as a Vector of
 * 1-based record numbers, seeded from PageEntry.loadSelection. getItem builds rows lazily into a
 * window of cached items. Left, right or fire toggles the current row's number in channels before
 * the base list handles the key.
 */
package unnamed;

import java.util.Vector;

public final class ChannelList extends MenuList {
	public Vector channels;
	/**
	 * List index of the row cached in items[0]; items[i] holds row firstIndex + i.
	 */
	private int firstIndex;
	public int channelCount;

	public ChannelList() {
		setText("Каналы");
		cursor = 0;
		channels = new Vector();
		channelCount = PageEntry.getRecordCount();
		int[] chids = PageEntry.loadSelection();
		for (int lcv = 0; lcv < chids.length; lcv++) {
			channels.addElement(new Integer(chids[lcv]));
		}
	}

	// Items are cached in a sliding window of the list starting at firstIndex
	public final ListItem getItem(int index) {
		// A row is built only on a cache miss, and its checked state is copied from channels at
		// that moment.
		if (items == null || index < firstIndex || index -
				firstIndex >= items.length || items[index -
				firstIndex] == null) {
			PageEntry entry = PageEntry.loadEntry(index + 1);
			CheckBoxItem item = new CheckBoxItem(entry.text);
			if (channels.contains(new Integer(index + 1)))
				item.checked = true;

			if (items == null) {
				// The window holds two rows more than fit in the body and starts one row above
				// topIndex.
				items = new SettingItem[getBodyHeight() / Settings
					.getFont().getHeight() + 2];

				firstIndex = topIndex - 1;
			} else if (index < firstIndex) {
				for (int lcv = items.length - 1; lcv >= 0; lcv--) {
					if (lcv + index - firstIndex > 0)
						items[lcv] = items[lcv + index - firstIndex];
					else
						items[lcv] = null;
				}
				firstIndex = firstIndex + index - firstIndex;
			} else if (index - firstIndex >= items.length) {
				for (int lcv = 0; lcv < items.length; lcv++) {
					// Moving down shifts rows toward slot 0 so the requested row lands in the last
					// slot. With 6 slots, firstIndex 0 and index 8, rows 3..5 move to slots 0..2,
					// slots 3..5 clear, firstIndex becomes 3 and row 8 goes into slot 5.
					if (lcv + index - firstIndex - (items
																					.length - 1) < items
							.length)
						items[lcv] = items[lcv + index - firstIndex - (items
							.length - 1)];

					else
						items[lcv] = null;

				}
				firstIndex = firstIndex + index - firstIndex - (items
					.length - 1);
			}
			items[index - firstIndex] = item;
		}
		return items[index - firstIndex];
	}

	public final int getItemCount() {
		return channelCount;
	}

	private void toggleFavorite() {
		// as handleKey: fire on an empty list selects no channel
		if (cursor >= channelCount)
			return;
		// The row is loaded before channels is touched, so an OutOfMemoryError from the load
		// leaves the selection unchanged and the retry below toggles it only once.
		getItem(cursor);
		Integer id = new Integer(cursor + 1);
		int index;
		if ((index = channels.indexOf(id)) < 0)
			channels.addElement(id);
		else
			channels.removeElementAt(index);

	}

	public final synchronized void refreshSelected(boolean refresh) {
		try {
			toggleFavorite();
		} catch (OutOfMemoryError ignore) {
			// PageEntry state is reset and the toggle retried once; a second error propagates.
			PageEntry.reset();
			toggleFavorite();
		}
		super.refreshSelected(refresh);
	}

	public final synchronized int handleKey(int command) {
		// MainCanvas sends 3 for left and 4 for right. Either one toggles the row and then moves
		// as up (1) or down (2).
		if ((command == 3 || command == 4) && cursor >= 0 && cursor < channelCount) {
			refreshSelected(false);
			if (command == 3) {
				command = 1;
			} else if (command == 4) {
				command = 2;
			}
		}
		return super.handleKey(command);
	}
}
