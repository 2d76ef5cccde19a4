/*
 * Plain holder for one news entry passed between feed, cache and card.
 */
package com.calldorado.android.ui.CardViews;

public final class NewsItem {

    public String title;
    public String description;
    public String publisher;
    public String date;
    public String link;
}
