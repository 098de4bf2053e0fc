/*
 * Adds activate, deactivate and refresh hooks to a list item that takes focus.
 */
package unnamed;

public abstract class ListItem2 extends ListItem {
    public abstract void setFocused(boolean focused);

    public abstract void onLeft();

    public abstract void onRight();

    public abstract void toggle();
}
