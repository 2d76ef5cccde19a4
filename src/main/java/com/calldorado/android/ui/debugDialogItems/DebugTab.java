/*
 * Holder that pairs a tab title with a subtitle; both are set in the constructor and can only be
 * read afterwards.
 */
package com.calldorado.android.ui.debugDialogItems;

public final class DebugTab {
    private String title;
    private String subtitle;

    public DebugTab(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public final String getTitle() {
        return title;
    }

    public final String getSubtitle() {
        return subtitle;
    }
}
