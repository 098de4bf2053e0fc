package unnamed;

public final class SettingsMenu implements ActionListener {
    public SettingsMenu(MainMenuListener listener) {}
    public final void onItemSelected(int index) {}
}
