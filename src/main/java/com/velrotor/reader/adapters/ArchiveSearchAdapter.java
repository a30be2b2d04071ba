/*
 * Shows archive search results as cards in a RecyclerView and opens the chosen publication at the
 * result's page. Results are held in insertion order, each mapped to the result set it arrived in,
 * and a loading row is appended while more results are expected. A tap on a card narrows its
 * result set to hits from the same catalog. If the publication is downloaded it opens directly;
 * otherwise provisional data is fetched on an io thread and the first item goes to an
 * authentication step. The host activity's loading indicator goes on at the tap and off when the
 * local open finishes, no provisional data is found, or the request fails.
 */
package com.velrotor.reader.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.base.database.DatabaseHelper;
import com.velrotor.reader.base.model.Catalog;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.model.SearchResult;
import com.velrotor.reader.base.utils.DateHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.StringHelper;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.base.view.AspectImageView;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ArchiveSearchAdapter extends RecyclerView.Adapter<ArchiveSearchAdapter.ArchiveSearchViewHolder> {

    private static final String TAG = ArchiveSearchAdapter.class.getSimpleName();
    /**
     * Key order gives the adapter positions; each value is the full result set its key came from,
     * kept so that a tap can pass along the other hits.
     */
    private LinkedHashMap<SearchResult, SearchResultSet> searchResults = new LinkedHashMap<>();
    /**
     * When true, one extra row at the end shows the loading layout.
     */
    private boolean loadingMore = false;
    private ArchiveSearchActivity activity;

    public ArchiveSearchAdapter(ArchiveSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // For example, 3 results while loading give 4 rows.
        return loadingMore ? searchResults.size() + 1 : searchResults.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the trailing loading row; with 3 results and loadingMore set, position 3 is
        // type 1 and positions 0–2 are type 0.
        return loadingMore && position >= getItemCount() -1 ? 1 : 0;
    }

    /**
     * Walks the keys in insertion order up to the position, a linear scan on each call; returns
     * null for positions past the last result, such as the loading row.
     */
    private SearchResult getResultAt(int position) {

        int i = 0;

        for (SearchResult searchResult : searchResults.keySet()) {
            if (i == position) {
                return searchResult;
            }
            i++;
        }

        return null;
    }

    @Override
    public ArchiveSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Both layouts share one holder class; views missing from the loading layout stay null,
        // which is why the holder and the binder check for null.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.archive_search_loading_more_layout, parent, false);
            return new ArchiveSearchViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.archive_search_card_layout, parent, false);
            return new ArchiveSearchViewHolder(itemView);
        }
    }

    /**
     * Passing false shows the loading row; the full refresh also picks up results added through
     * addResults.
     */
    public void setComplete(boolean complete) {
        loadingMore = !complete;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ArchiveSearchViewHolder holder, int position) {

        Context context = Application.getAppContext();

        // The loading row needs no binding.
        if (getItemViewType(position) == 0) {

            // The cast assumes every stored result is an ArchiveSearchResult.
            ArchiveSearchResult searchResult = (ArchiveSearchResult)getResultAt(position);

            if (searchResult != null) {

                if (holder.thumbView != null) {
                    String thumbUri = searchResult.getThumbnailUrl();
                    if (thumbUri != null) {
                        Glide.with(context).load(thumbUri).into(holder.thumbView);
                    } else {
                        // Clears any image a recycled holder may still show from an earlier
                        // result.
                        holder.thumbView.setImageDrawable(null);
                    }
                }

                holder.snippetView.setText(Html.fromHtml(searchResult.getSnippet()));
                holder.titleView.setText(searchResult.getTitle());

                VolatileResources resources = Application.getVolatileResources();

                String pageString = resources.getFormattedString(R.string.page, searchResult.getPage());
                String dateString = resources.getString(R.string.archive_search_date);
                String dateFormattedString = DateHelper.formatDate(searchResult.getDate(), dateString);
                // The page text and the formatted date are built separately and then combined by a
                // third resource format.
                String combinedString = resources.getFormattedString(R.string.archive_search_date_page, pageString, dateFormattedString);

                holder.dateView.setText(combinedString);
            }
        }
    }

    /**
     * Keeps only the results from the source set whose catalog id and customer match the tapped
     * result, so the viewer gets the hits within the same publication. The new set starts at
     * offset 0, has a total equal to the kept count, and copies the query.
     */
    private ArchiveSearchResultSet buildResultSet(SearchResultSet sourceResultSet, SearchResult archiveSearchResult) {
        List<ArchiveSearchResult> archiveSearchResultList = new ArrayList<>();

        for (SearchResult searchResult:sourceResultSet.getResults()) {
            if (archiveSearchResult.getCatalogId() == searchResult.getCatalogId() &&
                    archiveSearchResult.getCustomer().equals(searchResult.getCustomer())) {
                archiveSearchResultList.add((ArchiveSearchResult) searchResult);
            }
        }

        ArchiveSearchResultSet archiveResultSet = new ArchiveSearchResultSet(0, archiveSearchResultList.size(), archiveSearchResultList);
        archiveResultSet.setQuery(sourceResultSet.getQuery());

        return archiveResultSet;
    }

    private void openPublication(View anchor, final String customer, final int issueNumber, final int page, final SearchResultSet resultSet) {

        Catalog catalog = DatabaseHelper.getInstance().getCatalog(customer, issueNumber);

        // A downloaded local catalog opens immediately; anything else goes through the provisional
        // lookup.
        final boolean isDownloaded = catalog != null && catalog.isDownloaded();
        if (isDownloaded) {
            SpreadActivity.start(activity, catalog, page, resultSet);
            activity.setLoading(false);
        } else {
            activity.provisionalRepository.getProvisional(customer, issueNumber)
                .filter( p -> {
                    boolean notEmpty = !p.getProvisionalItems().isEmpty();
                    if(!notEmpty) {
                        String s = ResourcesUtilities.getString(R.string.publication_not_found);
                        final String message = StringHelper.normalize(s);
                        activity.runOnUiThread( () -> {
                                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                    activity.setLoading(false);
                                }
                        );
                    }
                    return notEmpty;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(activity.bindToLifecycle())
                .subscribe( provisionalResult -> {

                    // The filter lets through only non-empty item lists, so index 0 exists here.
                    ProvisionalKt.ProvisionalItem item = provisionalResult.getProvisionalItems().get(0);
                    ArchiveSearchAdapterAuthenticate.Companion.authenticate(activity, customer,issueNumber, item, page, resultSet);

                }, t -> {
                    // Errors end the loading state and are logged without showing a message.
                    activity.setLoading(false);
                    L.error(TAG, t.getMessage(), t);
                });
        }
    }


    public class ArchiveSearchViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView dateView;
        private TextView snippetView;
        private AspectImageView thumbView;
        private CardView cardView;

        public ArchiveSearchViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.archive_search_title);
            dateView = itemView.findViewById(R.id.archive_search_date);
            snippetView = itemView.findViewById(R.id.archive_search_snippet_text);

            if (snippetView != null) {
                // Caps the snippet at 20 lines.
                snippetView.setMaxLines(20);
            }

            thumbView = itemView.findViewById(R.id.archive_search_thumb_image);

            if (thumbView != null) {
                // Fixes the thumbnail proportions at 1024 wide to 1420 high.
                thumbView.setAspectRatio(1024, 1420);
            }

            cardView = itemView.findViewById(R.id.archive_search_cardview);
            if (cardView != null) {
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int position = getAdapterPosition();
                        // NO_POSITION occurs when the holder's item is gone or a layout is
                        // pending; the tap is ignored then.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }

                        // Loading is shown before the lookup, and openPublication's paths turn it
                        // off.
                        activity.setLoading(true);

                        ArchiveSearchResult searchResult = (ArchiveSearchResult) getResultAt(position);

                        if (searchResult != null) {
                            // The set this result arrived in, later narrowed by buildResultSet to
                            // the same catalog.
                            SearchResultSet resultSet = searchResults.get(searchResult);

                            String customer = searchResult.getCustomer();
                            int issueNumber = searchResult.getCatalogId();
                            int page = searchResult.getPage();

                            openPublication(v, customer, issueNumber, page, buildResultSet(resultSet, searchResult));
                        }
                    }
                });
            }
        }
    }

    public void addResults(SearchResultSet searchResultSet) {
        if (searchResultSet != null) {
            //Filter out duplicates
            for (SearchResult searchResult : searchResultSet.getResults()) {
                // SearchResult equality decides what counts as a duplicate, and a repeated result
                // keeps the first set it came with. Nothing here notifies the view, so new rows
                // appear on the next refresh, such as the one setComplete triggers.
                if (!searchResults.containsKey(searchResult)) {
                    searchResults.put(searchResult, searchResultSet);
                }
            }
        }
    }
}
