/*
 * Keeps the list of hits passed at construction, plus the query text, which stays null until
 * setQuery is called. Serializing the set also needs the list and its hits to be serializable.
 */
package com.velrotor.reader.model.content.search;

import com.velrotor.reader.base.model.SearchResult;

import java.io.Serializable;
import java.util.List;

/**
 * The hits of one query.
 */
public class SearchResultSet implements Serializable {

    private final List<? extends SearchResult> results;
    private String query;

    public SearchResultSet(List<? extends SearchResult> results) {
        this.results = results;
    }

    public List<? extends SearchResult> getResults() {
        return results;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
