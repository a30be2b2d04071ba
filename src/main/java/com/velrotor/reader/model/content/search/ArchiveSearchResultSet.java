/*
 * Pairs a list of archive hits with its place in a larger result: start and count are fixed at
 * construction, and total is the only number that can change.
 */
package com.velrotor.reader.model.content.search;

import java.util.List;

/**
 * One page of archive search hits: count hits from position start of total.
 */
public class ArchiveSearchResultSet extends SearchResultSet {

    private final int start;
    private final int count;
    private int total;

    public ArchiveSearchResultSet(int start, int count, List<ArchiveSearchResult> results) {
        super(results);
        this.start = start;
        this.count = count;
        // Until setTotal runs, a page of 10 hits reports a total of 10.
        this.total = count;
    }

    public int getStart() {
        return start;
    }

    public int getCount() {
        return count;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
