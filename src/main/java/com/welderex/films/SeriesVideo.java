/*
 * Data holder for one series episode, filled by Gson reflection: field names mirror JSON keys such
 * as m3u8_link and film_id, so renaming a field stops that key from parsing.
 */
package com.welderex.films;

public class SeriesVideo {
    private String category;
    private int film_id;
    private int id;
    private String logo;
    private String m3u8_link;
    private String title;
    private String type;

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getType() { return type; }
    /**
     * Returns "" when absent and strips surrounding whitespace.
     */
    public String getM3u8Link() { return m3u8_link != null ? m3u8_link.trim() : ""; }
    public String getLogo() { return logo; }
    public String getCategory() { return category; }
    public int getFilmId() { return film_id; }

}
