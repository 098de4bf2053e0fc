/*
 * A scrollable list of TimedTextItem rows with alternating background colours, which hands the
 * cursor position to an ActionListener when an item is chosen. Moves past either end of the list
 * are turned into other actions for the base screen.
 */
package unnamed;

public class ItemListMenu extends BaseScreen {
	public TimedTextItem[] items;
	public ActionListener callback;

	public ItemListMenu() {
	}

	public ItemListMenu(String title, TimedTextItem[] items, ActionListener listener) {
		super();
		setText(title);
		setItems(items);
		callback = listener;
	}

	public final synchronized int handleKey(int action) {
		int rc = 0;
		// 3 and 4 choose the current item; moving up from the first or down
		// from the last item is passed on as action 8 or 7
		if (action == 4 || action == 3) {
			// Selection does not go through the base handler, so rc stays 0.
			onSelect();
		} else if ((action == 5 || action == 1) && cursor == 0) {
			rc = super.handleKey(8);
		} else if ((action == 6 || action == 2) && cursor == getItemCount() - 1) {
			rc = super.handleKey(7);
		} else {
			rc = super.handleKey(action);
		}
		return rc;
	}

	public final boolean hasSelection() {
		return true;
	}

	public final void onSelect() {
		callback.onItemSelected(cursor);
	}

	public final ListItem getItem(int i) {
		return items[i];
	}

	public final int getItemCount() {
		return items.length;
	}

	public final void rebuild() {
		// Odd rows get the alternate colour and even rows the background colour, so rows 0, 1, 2
		// read background, alternate, background. Unlike setItems, this resets every row.
		for (int i = 0; i < items.length; i++)
			items[i].normalColor = i % 2 == 1 ? Settings.getAltRowColor() : Settings.getBackgroundColor();
		super.rebuild();
	}

	public final void setItems(TimedTextItem[] list) {
		// Only odd rows are recoloured here; even rows keep their own normalColor.
		for (int i = 0; i < list.length; i++)
			if (i % 2 == 1)
				list[i].normalColor = Settings.getAltRowColor();
		items = list;

		// All scroll and cursor fields return to the top, so the new list opens at its first row.
		scrollOffset = 0;
		topIndex = 0;
		selectedOffset = 0;
		cursor = 0;
		topItemOffset = 0;
		topItemPos = 0;
	}
}
