/*
 * Talks to the reader backend over HTTP with OkHttp and turns its JSON answers into model objects.
 * login posts a form, search fetches one page of archive hits, and getProvisional fetches an
 * issue's sections and articles. Each builds a URL relative to the configured base and passes the
 * request through call, which executes it synchronously and parses the body. Network failures,
 * error statuses and unreadable JSON all surface as IOException, and the calls must run off the
 * main thread.
 */
package com.velrotor.reader.base.network;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.Article;
import com.velrotor.reader.base.model.Catalog;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.model.Section;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The reader backend's calls (base URL: the reader_backend_url resource). Each call blocks.
 */
public class ReaderBackend {

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Read when the object is constructed, so the application must already exist. resolve follows
     * relative-link rules: with a base path ending in /api/, login becomes /api/login, while
     * without the trailing slash the last segment is replaced.
     */
    private final HttpUrl baseUrl = HttpUrl.get(Application.getAppContext().getString(R.string.reader_backend_url));

    /**
     * Logs the user in and answers the backend's user id; a refused login throws with its message.
     */
    public String login(String email, String sub, String extra) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        if (email != null) {
            form.add("email", email);
        }
        if (sub != null) {
            form.add("sub", sub);
        }
        // Email and sub are added only when given, while extra is always sent.
        form.add("extra", extra);
        JSONObject json = call(new Request.Builder().url(baseUrl.resolve("login")).post(form.build()).build());
        // optString gives an empty string when the answer has no userId.
        return json.optString("userId");
    }

    public ArchiveSearchResultSet search(String query, int start) throws IOException {
        HttpUrl url = baseUrl.resolve("search").newBuilder().addQueryParameter("q", query)
                .addQueryParameter("start", String.valueOf(start)).build();
        JSONObject json = call(new Request.Builder().url(url).build());
        // A new format per call means no SimpleDateFormat, which keeps mutable parsing state, is
        // shared between io threads; Locale.ROOT keeps parsing independent of the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        try {
            List<ArchiveSearchResult> results = new ArrayList<>();
            JSONArray hits = json.getJSONArray("results");
            for (int i = 0; i < hits.length(); i++) {
                JSONObject hit = hits.getJSONObject(i);
                // Every field except thumbnailUrl is required: a missing one throws JSONException,
                // which becomes the IOException below, and a missing thumbnail becomes null.
                results.add(new ArchiveSearchResult(hit.getString("customer"), hit.getInt("catalogId"),
                        hit.getInt("page"), hit.getString("title"), hit.getString("snippet"),
                        dateFormat.parse(hit.getString("date")), hit.optString("thumbnailUrl", null)));
            }
            // The search activity pages with start, count and total, taking start plus count as
            // the next start.
            ArchiveSearchResultSet resultSet = new ArchiveSearchResultSet(json.getInt("start"), json.getInt("count"), results);
            resultSet.setTotal(json.getInt("total"));
            resultSet.setQuery(query);
            return resultSet;
        } catch (JSONException | ParseException e) {
            throw new IOException("Unreadable search answer", e);
        }
    }

    /**
     * The provisional data of one issue; no items when the backend has no such issue.
     */
    public ProvisionalKt getProvisional(String customer, int catalogId) throws IOException {
        // addPathSegment percent-encodes the customer, so a slash in it stays inside one segment.
        HttpUrl url = baseUrl.resolve("provisional").newBuilder().addPathSegment(customer)
                .addPathSegment(String.valueOf(catalogId)).build();
        JSONObject json = call(new Request.Builder().url(url).build());
        try {
            List<ProvisionalKt.ProvisionalItem> items = new ArrayList<>();
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Catalog catalog = new Catalog(item.getString("customer"), item.getInt("catalogId"),
                        item.getString("publicationName"), item.getString("publicationDate"), item.getString("folder"), false);
                ArrayList<Section> sections = new ArrayList<>();
                JSONArray sectionArray = item.getJSONArray("sections");
                for (int s = 0; s < sectionArray.length(); s++) {
                    JSONObject section = sectionArray.getJSONObject(s);
                    sections.add(new Section(section.getString("title"), section.getInt("firstPage"), section.getInt("lastPage")));
                }
                ArrayList<Article> articles = new ArrayList<>();
                JSONArray articleArray = item.getJSONArray("articles");
                for (int a = 0; a < articleArray.length(); a++) {
                    JSONObject article = articleArray.getJSONObject(a);
                    articles.add(new Article(article.getInt("articleId"), article.getInt("page"),
                            article.getString("title"), article.getString("text")));
                }
                items.add(new ProvisionalKt.ProvisionalItem(catalog, sections, articles));
            }
            return new ProvisionalKt(items);
        } catch (JSONException e) {
            throw new IOException("Unreadable provisional answer", e);
        }
    }

    private JSONObject call(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            // The body is read before the status check so that an error answer's error field can
            // become the exception message, falling back to the HTTP code. A non-JSON body of any
            // status gives an IOException naming the URL, and try-with-resources closes the
            // response.
            JSONObject json = new JSONObject(response.body().string());
            if (!response.isSuccessful()) {
                throw new IOException(json.optString("error", "HTTP " + response.code()));
            }
            return json;
        } catch (JSONException e) {
            throw new IOException("Unreadable answer from " + request.url(), e);
        }
    }
}
