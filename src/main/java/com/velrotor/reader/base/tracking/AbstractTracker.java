package com.velrotor.reader.base.tracking;

import com.velrotor.reader.base.model.Article;
import com.velrotor.reader.base.model.Catalog;
import com.velrotor.reader.base.model.Section;

/**
 * A tracker of what the reader shows; each event does nothing unless a tracker overrides it.
 */
public abstract class AbstractTracker {

    /**
     * How an article was opened.
     */
    public enum ZoomMethod {
        TAP
    }

    public void trackPage(Catalog catalog, Section section, int page) {
    }

    public void trackEngagementStart(String trigger, Catalog catalog, Article article, ZoomMethod method) {
    }
}
