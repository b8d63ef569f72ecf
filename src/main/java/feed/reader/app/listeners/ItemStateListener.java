package feed.reader.app.listeners;

/**
 * Callback for selection and check state changes by adapter position.
 */
public interface ItemStateListener {
    void onItemSelected(int position);

    void onItemCheckedChanged(int position, boolean isChecked);

    void onItemDeselected(int position);
}
