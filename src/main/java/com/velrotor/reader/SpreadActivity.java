/*
 * Displays one page of a stored issue. The catalog and an optional search result set arrive as
 * serializable intent extras, and the sections and articles are then read from the database.
 * onCreate derives the highest page, and showPage clamps each request into 1..lastPage and refills
 * the page label, section title, previous and next buttons, one button per article on that page,
 * and the titles of the search hits on it. Every showPage call reports the page to the trackers,
 * and opening an article shows its text and reports an engagement start.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velrotor.reader.base.database.DatabaseHelper;
import com.velrotor.reader.base.model.Article;
import com.velrotor.reader.base.model.Catalog;
import com.velrotor.reader.base.model.SearchResult;
import com.velrotor.reader.base.model.Section;
import com.velrotor.reader.base.tracking.AbstractTracker;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;

import java.util.List;

/**
 * Shows one page of an issue: its publication, date, page number and section, its articles and
 * the search hits on it, with previous and next. Every page shown and article opened is tracked.
 */
public class SpreadActivity extends AppCompatActivity {

    private static final String EXTRA_CATALOG = "spread.catalog";
    private static final String EXTRA_PAGE = "spread.page";
    private static final String EXTRA_RESULT_SET = "spread.result_set";

    private Catalog catalog;
    private SearchResultSet resultSet;
    private List<Section> sections;
    private List<Article> articles;
    private int page;
    private int lastPage;

    /**
     * The issue's sections and articles must already be in the database, since onCreate reads them
     * from there rather than from the intent.
     */
    public static void start(Activity activity, Catalog catalog, int page, SearchResultSet resultSet) {
        activity.startActivity(new Intent(activity, SpreadActivity.class)
                .putExtra(EXTRA_CATALOG, catalog)
                .putExtra(EXTRA_PAGE, page)
                .putExtra(EXTRA_RESULT_SET, resultSet));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spread);
        catalog = (Catalog) getIntent().getSerializableExtra(EXTRA_CATALOG);
        resultSet = (SearchResultSet) getIntent().getSerializableExtra(EXTRA_RESULT_SET);
        sections = DatabaseHelper.getInstance().getSections(catalog);
        articles = DatabaseHelper.getInstance().getArticles(catalog);
        // Starts at 1 so an issue with no sections or articles still has one page; with sections
        // ending on pages 4 and 12 and an article on page 14, lastPage is 14.
        lastPage = 1;
        for (Section section : sections) {
            lastPage = Math.max(lastPage, section.getLastPage());
        }
        for (Article article : articles) {
            lastPage = Math.max(lastPage, article.getPage());
        }
        ((TextView) findViewById(R.id.spread_publication)).setText(catalog.getPublicationName());
        ((TextView) findViewById(R.id.spread_date)).setText(catalog.getPublicationDate());
        findViewById(R.id.spread_previous).setOnClickListener(v -> showPage(page - 1));
        findViewById(R.id.spread_next).setOnClickListener(v -> showPage(page + 1));
        showPage(getIntent().getIntExtra(EXTRA_PAGE, 1));
    }

    /**
     * The section that holds the page; past every section's end, the last one begun before it.
     */
    private Section sectionOf(int page) {
        // Depends on getSections ordering by first page, so the loop ends on the last section
        // starting at or before the page. With sections over 1-4 and 5-12, pages 7 and 13 both
        // give the second, a page before every first page gives the first section, and no sections
        // give null.
        Section found = sections.isEmpty() ? null : sections.get(0);
        for (Section section : sections) {
            if (section.getFirstPage() <= page) {
                found = section;
            }
        }
        return found;
    }

    private void showPage(int newPage) {
        // With lastPage 14, a request for 0 shows page 1 and a request for 20 shows page 14.
        page = Math.max(1, Math.min(newPage, lastPage));
        Section section = sectionOf(page);
        ((TextView) findViewById(R.id.spread_page)).setText(getString(R.string.page, page));
        ((TextView) findViewById(R.id.spread_section)).setText(section == null ? "" : section.getTitle());
        findViewById(R.id.spread_previous).setEnabled(page > 1);
        findViewById(R.id.spread_next).setEnabled(page < lastPage);
        ((TextView) findViewById(R.id.spread_article_text)).setText("");

        LinearLayout articleList = findViewById(R.id.spread_articles);
        // Cleared first because the same container is refilled on every page change.
        articleList.removeAllViews();
        for (Article article : articles) {
            if (article.getPage() == page) {
                Button button = new Button(this);
                button.setText(article.getTitle());
                button.setOnClickListener(v -> openArticle(article));
                articleList.addView(button);
            }
        }

        StringBuilder hits = new StringBuilder();
        // The result set is null when the page was opened without a search; only archive hits on
        // this page are listed, one title per line.
        if (resultSet != null) {
            for (SearchResult hit : resultSet.getResults()) {
                if (hit.getPage() == page && hit instanceof ArchiveSearchResult) {
                    hits.append(hits.length() == 0 ? "" : "\n").append(((ArchiveSearchResult) hit).getTitle());
                }
            }
        }
        ((TextView) findViewById(R.id.spread_hits)).setText(hits);

        for (AbstractTracker tracker : Application.getTrackers()) {
            tracker.trackPage(catalog, section, page);
        }
    }

    private void openArticle(Article article) {
        ((TextView) findViewById(R.id.spread_article_text)).setText(article.getText());
        for (AbstractTracker tracker : Application.getTrackers()) {
            tracker.trackEngagementStart("article", catalog, article, AbstractTracker.ZoomMethod.TAP);
        }
    }
}
