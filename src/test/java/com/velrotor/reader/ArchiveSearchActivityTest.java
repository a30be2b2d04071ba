/*
 * Drives the archive search screen under Robolectric. Before each test the query "rivier" is typed
 * and search is clicked, and every test first waits until the adapter holds three rows and row 2
 * has view type 0. The tests then check card contents and that a repeated hit added later leaves
 * the count unchanged. They also check where a click on a hit leads: straight to SpreadActivity
 * for an issue stored as downloaded in DatabaseHelper, to LoginActivity or SpreadActivity for an
 * issue that has to be fetched, or to a "Publication not found" toast for an unknown one.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.base.database.DatabaseHelper;
import com.velrotor.reader.base.model.Catalog;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.login.LoginActivity;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.adapters.ArchiveSearchAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;

import standin.StandIn;

/** Archive search hits as cards, paging, and opening a hit's issue. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveSearchActivityTest {

    /**
     * Both fields are set afresh for each test. list is the RecyclerView whose adapter every test
     * reads.
     */
    private ArchiveSearchActivity activity;
    private RecyclerView list;

    /**
     * Runs before every test, so each test starts with the search already submitted and must wait
     * for the results itself.
     */
    @Before
    public void searchRivier() throws Exception {
        StandIn.ensureRunning();
        activity = Robolectric.buildActivity(ArchiveSearchActivity.class).setup().get();
        list = activity.findViewById(R.id.archive_search_list);
        ((TextView) activity.findViewById(R.id.archive_search_query)).setText("rivier");
        activity.findViewById(R.id.archive_search_button).performClick();
    }

    /**
     * Unchecked cast; every test assumes the list's adapter is an ArchiveSearchAdapter.
     */
    private ArchiveSearchAdapter adapter() {
        return (ArchiveSearchAdapter) list.getAdapter();
    }

    /**
     * A RecyclerView binds view holders only during layout, so this helper forces a 480 by 4000
     * pixel measure and layout pass first. The tall height leaves room for all rows to be bound.
     * If a position has no bound holder, findViewHolderForAdapterPosition returns null and this
     * helper throws.
     */
    private View card(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Throws if the card has no view with that id or if that view is not a TextView.
     */
    private String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void searchFillsCardsPageByPage() throws Exception {
        // three hits, two a page: the loading row stays until the second page has come
        StandIn.await(() -> adapter().getItemCount() == 3 && adapter().getItemViewType(2) == 0);
        View first = card(0);
        assertEquals("Nieuwe brug geopend", text(first, R.id.archive_search_title));
        assertEquals("De nieuwe brug over de rivier is vandaag geopend voor fietsers.", text(first, R.id.archive_search_snippet_text));
        assertEquals("Page 1, 5 March 2021", text(first, R.id.archive_search_date));

        // This result repeats the first card's title, issue 101 and page 1. It is added as a
        // further page after the rows shown, and once the list is marked complete the count must
        // still be 3.
        ArchiveSearchResult again = new ArchiveSearchResult("tvf", 101, 1, "Nieuwe brug geopend", "", new Date(), null);
        adapter().addResults(new ArchiveSearchResultSet(0, 1, Collections.singletonList(again)));
        adapter().setComplete(true);
        assertEquals(3, adapter().getItemCount());
    }

    @Test
    public void downloadedIssueOpensAtItsPageWithItsHits() throws Exception {
        StandIn.await(() -> adapter().getItemCount() == 3 && adapter().getItemViewType(2) == 0);
        // The click is checked with no wait. Once catalog 101 is stored as downloaded, the
        // SpreadActivity intent must therefore be started synchronously and the progress view must
        // already be GONE.
        DatabaseHelper.getInstance().storeCatalog(new Catalog("tvf", 101, "krant", "2021-03-05", "tvf-101", true),
                Collections.emptyList(), Collections.emptyList());
        card(1).findViewById(R.id.archive_search_cardview).performClick();
        // The intent carries the page, 4, and a SearchResultSet holding two hits and the query,
        // "rivier".
        Intent spread = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpreadActivity.class.getName(), spread.getComponent().getClassName());
        assertEquals(4, spread.getIntExtra("spread.page", 0));
        SearchResultSet hits = (SearchResultSet) spread.getSerializableExtra("spread.result_set");
        assertEquals(2, hits.getResults().size());
        assertEquals("rivier", hits.getQuery());
        assertEquals(View.GONE, activity.findViewById(R.id.archive_search_progress).getVisibility());
    }

    @Test
    public void otherIssueIsFetchedThenOpensLoginOrTheIssue() throws Exception {
        StandIn.await(() -> adapter().getItemCount() == 3 && adapter().getItemViewType(2) == 0);
        // With no user id stored, the click on card 2 waits for the fetch and ends at
        // LoginActivity. Its provisional item holds catalog 102 with two articles.
        card(2).findViewById(R.id.archive_search_cardview).performClick();
        StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        ProvisionalKt.ProvisionalItem item = login.getParcelableExtra("loginbuy.provisional_key");
        assertEquals(102, item.getCatalog().getCatalogId());
        assertEquals(2, item.getArticles().size());

        // After a user id is written to user_preferences, the same click opens SpreadActivity
        // instead. Catalog 102 is then stored as downloaded with two sections.
        activity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit().putString("user_id", "user-1").apply();
        card(2).findViewById(R.id.archive_search_cardview).performClick();
        StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SpreadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(DatabaseHelper.getInstance().getCatalog("tvf", 102).isDownloaded());
        assertEquals(2, DatabaseHelper.getInstance().getSections(DatabaseHelper.getInstance().getCatalog("tvf", 102)).size());
    }

    @Test
    public void issueTheBackendLacksShowsNotFound() throws Exception {
        StandIn.await(() -> adapter().getItemCount() == 3 && adapter().getItemViewType(2) == 0);
        // Issue 999 is appended as a fourth row so that card(3) exists. Its click shows the
        // progress view at once, and once the toast appears the progress view is hidden again.
        ArchiveSearchResult missing = new ArchiveSearchResult("tvf", 999, 1, "Gone", "", new Date(), null);
        adapter().addResults(new ArchiveSearchResultSet(0, 1, Collections.singletonList(missing)));
        adapter().setComplete(true);
        card(3).findViewById(R.id.archive_search_cardview).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.archive_search_progress).getVisibility());
        StandIn.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Publication not found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.archive_search_progress).getVisibility());
    }
}
