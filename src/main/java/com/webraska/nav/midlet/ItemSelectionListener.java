package com.webraska.nav.midlet;

/**
 * Callback of a result list (CommandMenu): told the index of the row that was picked.
 */
public interface ItemSelectionListener {

    /**
     * index is the position of the picked row in the list as shown.
     */
    void onItemSelected(int index);
}
