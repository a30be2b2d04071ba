/*
 * An article of an issue: its id, the page it appears on, its title and its text, all fixed at
 * construction. It is Serializable so that lists of articles can travel inside intents and
 * parcels.
 */
package com.velrotor.reader.base.model;

import java.io.Serializable;

public class Article implements Serializable {

    private final int articleId;
    private final int page;
    private final String title;
    private final String text;

    public Article(int articleId, int page, String title, String text) {
        this.articleId = articleId;
        this.page = page;
        this.title = title;
        this.text = text;
    }

    public int getArticleId() {
        return articleId;
    }

    public int getPage() {
        return page;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
