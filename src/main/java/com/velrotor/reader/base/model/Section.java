package com.velrotor.reader.base.model;

import java.io.Serializable;

/**
 * A part of an issue over the pages firstPage to lastPage, both included.
 */
public class Section implements Serializable {

    private final String title;
    private final int firstPage;
    private final int lastPage;

    public Section(String title, int firstPage, int lastPage) {
        this.title = title;
        this.firstPage = firstPage;
        this.lastPage = lastPage;
    }

    public String getTitle() {
        return title;
    }

    public int getFirstPage() {
        return firstPage;
    }

    public int getLastPage() {
        return lastPage;
    }
}
