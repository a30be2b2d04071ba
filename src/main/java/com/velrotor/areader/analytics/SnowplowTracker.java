/*
 * Sends reader page views and article engagement starts to a Snowplow collector. Construction
 * closes any existing Snowplow tracker, derives a short brand code from the package name and
 * initializes a new tracker that sends events one at a time. Both public tracking methods lead
 * into doTrack. doTrack builds a page URL and a custom self-describing context with app, brand,
 * publication, user and page details, and tracks them together as a page view.
 */
package com.velrotor.areader.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;

import com.snowplowanalytics.snowplow.tracker.Emitter;
import com.snowplowanalytics.snowplow.tracker.Tracker;
import com.snowplowanalytics.snowplow.tracker.emitter.BufferOption;
import com.snowplowanalytics.snowplow.tracker.events.PageView;
import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson;
import com.velrotor.reader.Application;
import com.velrotor.reader.base.model.Article;
import com.velrotor.reader.base.model.Catalog;
import com.velrotor.reader.base.model.Section;
import com.velrotor.reader.base.tracking.AbstractTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Keep
public class SnowplowTracker extends AbstractTracker {

    private static final String TAG = SnowplowTracker.class.toString();
    /**
     * Collector endpoint passed to the emitter.
     */
    private static String collector = "c.publisher.example";
    private static final String namespace = "dpg";
    private Context context;
    /**
     * Set in initAndroidTracker before any event can be tracked; doTrack uppercases it, so it must
     * not be null.
     */
    String brandShort;
    private Tracker tracker;

    private SnowplowTracker(Context context) {
        this.context = context;

        initAndroidTracker();
    }
    @Override
    public void trackEngagementStart(String trigger, Catalog catalog, Article article, ZoomMethod method) {
        // Uses the article's page only when an article with a nonzero id is given; otherwise page
        // 0 is sent.
        int pageNumber = article != null && article.getArticleId() != 0 ? article.getPage() : 0;
        doTrack(catalog, pageNumber, article);
    }

    @Override
    public void trackPage(Catalog catalog, Section section, int page) {
        doTrack(catalog, page, null);
    }

    private void doTrack(Catalog catalog, int pageNumber, Article article) {

        String pageType = "article pdf";
        int articleId = 0;

        // Only a positive article id marks the event as an article detail view; otherwise it stays
        // a pdf page view with article id 0.
        if (article != null && article.getArticleId() > 0) {
            pageType = "article detail";
            articleId = article.getArticleId();
        }

        long timestamp = new Date().getTime();

        // For customer "abc", catalog 12, folder "f" and page 3 this gives
        // "publication/pageview/abc/12/f/0/3", which serves as both the URL and the title.
        String pageUrl = "publication/pageview/" + catalog.getCustomer() + "/" + catalog.getCatalogId() + "/" + catalog.getFolder() + "/0/" + pageNumber;

        SharedPreferences prefs = Application.getAppContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        // Empty string when no user id has been stored.
        String userId = prefs.getString("user_id", "");

        Map<String, Object> payload = new HashMap<>();
        payload.put("appVersion", Application.getAppVersion());
        payload.put("brandShort", brandShort.toUpperCase());
        payload.put("publicationDate", catalog.getPublicationDate());
        payload.put("platform", "Android");
        payload.put("product", "ExampleReader");
        payload.put("content", "Nieuws");
        payload.put("gigyaId", userId);
        payload.put("pageNumber", pageNumber);
        payload.put("pageType", pageType);
        payload.put("articleID", articleId);

        // The payload is wrapped with the given schema URI and sent as a custom context alongside
        // the page view.
        SelfDescribingJson selfDescribingJson = new SelfDescribingJson("iglu:nl.pellatix/custom_data/jsonschema/1-0-9", payload);

        List<SelfDescribingJson> contexts = new ArrayList<>();
        contexts.add(selfDescribingJson);

        PageView event = PageView.builder()
                .pageUrl(pageUrl)
                .pageTitle(pageUrl)
                .trueTimestamp(timestamp)
                .customContext(contexts)
                .build();

        logTracking(event);
        tracker.track(event);
    }

    public void logTracking(PageView event) {
    }
    /**
     * Maps the app's package name to a two-letter brand code, falling back to "na" for any other
     * package.
     */
    private String getBrandShort() {
        switch(context.getApplicationInfo().packageName) {
            case "be.pellatix.red.mobile.android.adn":
                return "ad";
            case "be.pellatix.red.mobile.android.par":
                return "hp";
            case "be.pellatix.red.mobile.android.trn":
                return "tr";
            case "be.pellatix.red.mobile.android.vkn":
                return "vk";
            default:
                return "na";
        }
    }

    private void initAndroidTracker() {

        // getInstance builds a new tracker each time, so the previous Snowplow tracker is closed
        // before Tracker.init installs a replacement.
        Tracker.close();

        brandShort = getBrandShort();
        // For brand "ad" the app name is "ad.android.nieuws".
        String appName = brandShort + ".android.nieuws";

        Emitter emitter = new Emitter.EmitterBuilder(collector, context).build();
        // Single makes the emitter send events one per request rather than in batches.
        emitter.setBufferOption(BufferOption.Single);

        tracker = Tracker.init(new Tracker.TrackerBuilder(emitter, namespace, appName, context)
                        .sessionContext(true)
                        .mobileContext(true)
                        .foregroundTimeout(1800)
                        .backgroundTimeout(1800)
                        .sessionCheckInterval(10)
                        .base64(false)
                        .build());
    }

    public static SnowplowTracker getInstance() {
        return new SnowplowTracker(Application.getAppContext());
    }
}
