/*
 * Holds one archive search hit. The customer, catalog id and page go to the SearchResult base
 * class, and this class adds the title, snippet, date and thumbnail URL. All of these are fixed at
 * construction and read through getters.
 */
package com.velrotor.reader.model.content.search;

import com.velrotor.reader.base.model.SearchResult;

import java.util.Date;

/**
 * An archive search hit: an article of an issue, with its thumbnail.
 */
public class ArchiveSearchResult extends SearchResult {

    private final String title;
    private final String snippet;
    private final Date date;
    private final String thumbnailUrl;

    public ArchiveSearchResult(String customer, int catalogId, int page, String title, String snippet, Date date,
                               String thumbnailUrl) {
        super(customer, catalogId, page);
        this.title = title;
        this.snippet = snippet;
        this.date = date;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * Returns the stored java.util.Date itself, which is mutable, so a change made through it
     * shows in this result too.
     */
    public Date getDate() {
        return date;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
