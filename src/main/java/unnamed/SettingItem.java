/*
 * A row of a settings list (MenuList): it reacts to the left, right and fire keys.
 */
package unnamed;

public abstract class SettingItem extends ListItem {
    public abstract void setFocused(boolean focused);

    public abstract void onLeft();

    public abstract void onRight();

    public abstract void toggle();
}
