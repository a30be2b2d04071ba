/*
 * Reports reader page views to the comScore analytics library. Construction runs setup, which,
 * when a boolean resource enables it, registers a publisher client built from string resources,
 * starts the library, and then sets persistent labels on a background thread. trackPage turns a
 * catalog, its section list from the database and a page number into a dotted page name plus a set
 * of labels, and sends them as one view event. The publication date is reformatted and the section
 * title sanitized before they go into the labels.
 */
package com.velrotor.areader.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.Keep;

import be.pellatix.red.mobile.android.tvf.R;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.velrotor.reader.Application;
import com.velrotor.reader.base.database.DatabaseHelper;
import com.velrotor.reader.base.model.Catalog;
import com.velrotor.reader.base.model.Section;
import com.velrotor.reader.base.tracking.AbstractTracker;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.StringHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@Keep
public class ComScoreTracker extends AbstractTracker {

    private static final String TAG = ComScoreTracker.class.getSimpleName();

    private Context context;

    /**
     * Private so that instances come only from getInstance; setup runs here, so every new instance
     * repeats client registration and start when tracking is enabled.
     */
    private ComScoreTracker(Context context) {

        this.context = context;
        setup();
    }

    /**
     * Converts the catalog's yyyy-MM-dd publication date to the compact yyyyMMdd form by parsing
     * and then reformatting; a parse failure is only logged.
     */
    private String getDate(Catalog catalog) {
        DateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat outputDateFormat = new SimpleDateFormat("yyyyMMdd");
        Date storeDate = null;
        try {
            storeDate = inputDateFormat.parse(catalog.getPublicationDate());
        } catch (ParseException e) {
            L.error(TAG, e.getMessage(), e);
        }

        return outputDateFormat.format(storeDate);
    }

    /**
     * Returns a new tracker bound to the application context on every call rather than a shared
     * one.
     */
    public static ComScoreTracker getInstance() {
        return new ComScoreTracker(Application.getAppContext());
    }

    /**
     * Returns the first section whose inclusive page range contains the page, or null when none
     * does.
     */
    private Section getSection(Catalog catalog, int page) {
        List<Section> sections = DatabaseHelper.getInstance().getSections(catalog);
        for (Section section:sections) {
            if (page >= section.getFirstPage() && page <= section.getLastPage()) {
                return section;
            }
        }
        return null;
    }

    /**
     * Gives the 1-based position in the database section list of the first section whose inclusive
     * range holds the page. For sections covering pages 1–4 and 5–8, page 6 fails the first check,
     * position becomes 2, and the second section matches. If no section matches, the result is the
     * section count plus one.
     */
    private int getSectionNumber(Catalog catalog, int page) {
        int position = 1;

        List<Section> sections = DatabaseHelper.getInstance().getSections(catalog);
        for (Section section:sections) {
            if (page >= section.getFirstPage() && page <= section.getLastPage()) {
                break;
            }
            position++;
        }

        return position;
    }

    /**
     * Turns spaces into dashes, strips the listed characters, then lowercases; "News & Sport"
     * becomes "News-&-Sport", then "News--Sport", then "news--sport".
     */
    private String sanitize(String string) {
        String[] invalidList = new String[]{"&", "=", "/", "\\", "<", ">", "+", "\"", "'"};

        String sanitized = string.replace(" ","-");

        for(String str : invalidList) {
            sanitized = sanitized.replace(str,"");
        }

        return sanitized.toLowerCase();
    }

    private void setPersistentLabels() {

        // The advertising id lookup blocks, so the labels are built and applied in doInBackground,
        // off the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                String adId = "n/a";
                HashMap<String, String> persistentLabels = new HashMap<String, String>();

                Resources resources = Application.getAppContext().getResources();

                String fetchedId = "n/a";
                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(Application.getAppContext());
                    fetchedId = idInfo.getId();
                    // The id is hashed, and only the first 16 characters of the hash are sent.
                    fetchedId = StringHelper.hash(fetchedId);

                    if (fetchedId != null) {
                        adId = fetchedId.substring(0, 16);
                    }

                } catch (Exception e) {
                    L.error(TAG,"Error when fetching adid", e);
                    // On any exception adId takes whatever fetchedId held at that point, which is
                    // still "n/a" if the lookup threw before assigning it.
                    adId = fetchedId;
                }

                persistentLabels.put("ns_site", "total");
                persistentLabels.put("nb_idfa", adId);
                persistentLabels.put("nb_01", "Example Media Group");
                persistentLabels.put("nb_02", "example_media_group_advertising");
                persistentLabels.put("nb_11", "app");
                persistentLabels.put("nb_12", resources.getString(R.string.comscore_technical_app_name));
                persistentLabels.put("nb_22", "y");
                persistentLabels.put("nb_23", "y");
                persistentLabels.put("nb_24", "y");
                persistentLabels.put("nb_25", resources.getString(R.string.comscore_media_brand));
                persistentLabels.put("ip", "");
                persistentLabels.put("agent", String.format("android_%s", Build.VERSION.SDK_INT));
                persistentLabels.put("title", "Index");

                L.debug(TAG, "Persistent labels: " + persistentLabels.toString());
                // Replaces the library's persistent labels, which are attached to later events.
                Analytics.getConfiguration().setPersistentLabels(persistentLabels);

                return null;
            }
        }.execute();

    }

    private void setup() {

        Resources resources = Application.getAppContext().getResources();

        if (resources.getBoolean(R.bool.comscore_enabled)) {
            // The cast keeps the chain typed as the publisher builder, so build() is available.
            PublisherConfiguration publisherConfiguration = ((PublisherConfiguration.Builder) new PublisherConfiguration.Builder()
                    .publisherId(resources.getString(R.string.comscore_c2))
                    .publisherSecret(resources.getString(R.string.comscore_secret))
                    .applicationName(resources.getString(net.pellatix.pipoidcsdk.R.string.app_name))
                    .usagePropertiesAutoUpdateMode(20500))
                    .build();

            // Registration comes before start, and persistent labels are set only after start.
            Analytics.getConfiguration().addClient(publisherConfiguration);
            Analytics.start(Application.getAppContext());

            setPersistentLabels();
        }
    }

    @Override
    public void trackPage(Catalog catalog, Section section, int page) {
        HashMap<String, String> labels = new HashMap<String, String>();

        String date = getDate(catalog);
        // Builds page.<date>.<publication name>.<section number>.<page>; for a catalog named
        // "Gazette", section number 2 and page 7, the string ends in "Gazette.2.7". The name and
        // url labels both carry this same string.
        String pageSequence = String.format("page.%s.%s.%s.%s", date, catalog.getPublicationName(), getSectionNumber(catalog, page), page);

        labels.put("name", pageSequence);
        labels.put("url", pageSequence);
        labels.put("category", "pageview");
        // The title comes from the section argument, whereas the number in the page name is
        // derived from the database by page.
        labels.put("nb_27", sanitize(section.getTitle()));
        labels.put("nb_28", "index");
        labels.put("nb_29", "replica");
        labels.put("nb_30", date);
        // Milliseconds since the epoch at send time.
        labels.put("timestamp", Long.toString(System.currentTimeMillis()));

        L.debug(TAG, "Page view with: "+labels.toString());

        Analytics.notifyViewEvent(labels);

    }
}
