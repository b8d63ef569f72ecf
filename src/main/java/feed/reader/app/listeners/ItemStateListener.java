package feed.reader.app.listeners;

/**
 * Callbacks of an entry, by its id: tapped, opened (or, with isOpen false, paged to and so
 * read), or its context menu opened.
 */
public interface ItemStateListener {
    void onEntryClicked(int entryId);

    void onItemCheckedChanged(int entryId, boolean isOpen);

    void onEntryContextMenuCreated(int entryId);
}
