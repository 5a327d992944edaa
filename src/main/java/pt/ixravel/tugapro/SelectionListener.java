package pt.ixravel.tugapro;

/**
 * Callback for when a string selection is made or cleared.
 */
public interface SelectionListener {

    void onSelected(String s);

    void onSelectionCleared();
}
