/*
 * Plain data holder for one series. It has no constructor or setters, so values arrive only by
 * direct field access or reflection.
 */
package com.welderex.films;

/**
 * A series from the series API. Fields are package-private because MainSeries fills them
 * directly; Gson reads and writes them by name for WatchedSeries.
 */
public class Series {
    int id;
    String title;
    String type;
    String logo;
    String category;

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getLogo() { return logo; }
    public String getCategory() { return category; }
}
