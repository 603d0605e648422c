/*
 * Holds one movie's id, title, type, m3u8 stream link, logo and category, set only in the
 * constructor and read through getters; being Serializable lets a whole Movie be written out, for
 * example as an Intent extra.
 */
package com.welderex.films;

import java.io.Serializable;

public class Movie implements Serializable {
    private int id;
    private String title;
    private String type;
    private String m3u8_link;
    private String logo;
    private String category;

    public Movie(int id, String title, String type, String m3u8_link, String logo, String category) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.m3u8_link = m3u8_link;
        this.logo = logo;
        this.category = category;
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getType() { return type; }
    public String getM3u8Link() { return m3u8_link; }
    public String getLogo() { return logo; }
    public String getCategory() { return category; }
}
