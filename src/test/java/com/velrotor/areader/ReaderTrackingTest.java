/*
 * Robolectric tests that store one catalog with two sections and three articles, then open it from
 * the kiosk into SpreadActivity. They check the tracking produced by page turns and article taps.
 * Page views are read from the newest log line under the comScore tag. Snowplow events are read
 * from the tracker's SQLite event store.
 */
package com.velrotor.areader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import be.pellatix.red.mobile.android.tvf.R;

import com.snowplowanalytics.snowplow.tracker.Tracker;
import com.snowplowanalytics.snowplow.tracker.storage.SQLiteEventStore;
import com.velrotor.areader.ui.WelcomeScreenKioskActivity;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.base.database.DatabaseHelper;
import com.velrotor.reader.base.model.Article;
import com.velrotor.reader.base.model.Catalog;
import com.velrotor.reader.base.model.Section;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** Pages shown and articles opened in the reader reach comScore and Snowplow. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTrackingTest {

    private SpreadActivity reader;

    @Before
    public void openIssueFromKiosk() {
        // a connected Wi-Fi network with its type name, as a device reports it
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set by reflection because the shadow's factory takes no name argument.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // Sections cover pages 1 to 2 and 3 to 4. Articles sit on pages 1, 3 and 5; the one on
        // page 5 has id 0 and lies outside every section.
        DatabaseHelper.getInstance().storeCatalog(new Catalog("tvf", 101, "krant", "2021-03-05", "tvf-101", true),
                Arrays.asList(new Section("Voorpagina", 1, 2), new Section("Sport & Cultuur", 3, 4)),
                Arrays.asList(new Article(5001, 1, "Brug", "De brug is open."), new Article(5002, 3, "Derby", "Gelijkspel."),
                        new Article(0, 5, "Advertentie", "")));
        // The kiosk lists the stored catalog as its first row, and the click only records the
        // SpreadActivity intent that the next line builds.
        WelcomeScreenKioskActivity kiosk = Robolectric.buildActivity(WelcomeScreenKioskActivity.class).setup().get();
        ((ViewGroup) kiosk.findViewById(R.id.kiosk_catalogs)).getChildAt(0).performClick();
        reader = Robolectric.buildActivity(SpreadActivity.class, shadowOf(kiosk).getNextStartedActivity()).setup().get();
    }

    private String lastComScoreView() {
        // Only the newest line under the tag is checked; with no line logged, get(-1) throws and
        // fails the test.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("comScore");
        return logs.get(logs.size() - 1).msg;
    }

    /** Waits for a Snowplow event in the tracker's event store that holds every part. */
    private void awaitSnowplowEvent(String... parts) throws InterruptedException {
        // The emitter's store is cast to SQLiteEventStore to list every stored event, and events
        // may be stored after the action, hence the wait.
        SQLiteEventStore store = (SQLiteEventStore) Tracker.instance().getEmitter().getEventStore();
        // Matches only when a single event's eventData text holds all parts, not parts spread over
        // several events.
        standin.StandIn.await(() -> store.getAllEvents().stream().map(e -> e.get("eventData").toString())
                .anyMatch(e -> Arrays.stream(parts).allMatch(e::contains)));
    }

    @Test
    public void pagesAndArticlesAreTracked() throws Exception {
        assertEquals("Page 1", ((TextView) reader.findViewById(R.id.spread_page)).getText().toString());
        String view = lastComScoreView();
        // The view name joins the publication date without dashes, the publication name, the
        // section number and the page, so page 1 reports section 1; the section title is expected
        // lower-cased.
        assertTrue(view, view.contains("name=page.20210305.krant.1.1,") && view.contains("nb_27=voorpagina")
                && view.contains("nb_30=20210305") && view.contains("c2=1234567"));
        awaitSnowplowEvent("e=pv", "url=publication/pageview/tvf/101/tvf-101/0/1", "\"pageType\":\"article pdf\"",
                "\"brandShort\":\"NA\"", "\"appVersion\":\"1.0\"");

        // Two taps move from page 1 to page 3, the first page of the second section, so the name
        // ends in 2.3.
        reader.findViewById(R.id.spread_next).performClick();
        reader.findViewById(R.id.spread_next).performClick();
        assertTrue(lastComScoreView().contains("name=page.20210305.krant.2.3,"));
        // The title Sport & Cultuur is expected as sport--cultuur, so the ampersand and its two
        // spaces leave two dashes.
        assertTrue(lastComScoreView().contains("nb_27=sport--cultuur"));

        ((ViewGroup) reader.findViewById(R.id.spread_articles)).getChildAt(0).performClick();
        // The first article row on page 3 is the one with id 5002, whose text now shows.
        assertEquals("Gelijkspel.", ((TextView) reader.findViewById(R.id.spread_article_text)).getText().toString());
        // The article detail event carries the article id and the page the article sits on.
        awaitSnowplowEvent("\"pageType\":\"article detail\"", "\"articleID\":5002", "\"pageNumber\":3");
    }

    /** Past every section the number is one past the last; an article without id is sent as page 0. */
    @Test
    public void pageOutsideEverySectionAndArticleWithoutId() throws Exception {
        // Four taps go from page 1 to page 5, past the last section, which ends at page 4.
        for (int i = 0; i < 4; i++) {
            reader.findViewById(R.id.spread_next).performClick();
        }
        assertEquals("Page 5", ((TextView) reader.findViewById(R.id.spread_page)).getText().toString());
        // With two sections, page 5 reports section number 3.
        assertTrue(lastComScoreView(), lastComScoreView().contains("name=page.20210305.krant.3.5,"));
        ((ViewGroup) reader.findViewById(R.id.spread_articles)).getChildAt(0).performClick();
        // The article on page 5 has id 0, so its page view URL ends in /0/0 and its pageNumber is
        // 0 rather than 5.
        awaitSnowplowEvent("url=publication/pageview/tvf/101/tvf-101/0/0", "\"pageType\":\"article pdf\"", "\"pageNumber\":0");
    }
}
