/*
 * Maps a row kind to its layout resource; VIEW is the only constant.
 */
package com.melnerex.islandsar;

enum LayoutId {
    VIEW(R.layout.list_item);

    private final int layoutResId;

    LayoutId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    int getLayoutResId() {
        return layoutResId;
    }
}
