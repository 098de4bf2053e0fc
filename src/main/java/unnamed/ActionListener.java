package unnamed;

/**
 * Receives the choice made in an ItemListMenu.
 */
public interface ActionListener {
    void onItemSelected(int index);
}
