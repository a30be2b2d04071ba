/*
 * Runs archive searches and pages through their hits in a RecyclerView. The button calls search,
 * which resets the paging state, swaps in a fresh adapter and fetches the first page. The scroll
 * listener fetches the next page once the last row is visible. Each fetch calls the blocking
 * backend on an io thread and comes back to the main thread, where it advances nextStart and
 * decides whether more pages remain. The fetching and complete flags keep the listener from asking
 * for a page while one is loading or after the last one.
 */
package com.velrotor.reader;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.velrotor.reader.adapters.ArchiveSearchAdapter;
import com.velrotor.reader.base.network.ProvisionalRepository;
import com.velrotor.reader.base.network.ReaderBackend;
import com.velrotor.reader.base.utils.L;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Searches the archive: the hits come page by page from the reader backend, the next page when
 * the list reaches its end.
 */
public class ArchiveSearchActivity extends RxAppCompatActivity {

    private static final String TAG = ArchiveSearchActivity.class.getSimpleName();

    private final ReaderBackend backend = new ReaderBackend();
    public ProvisionalRepository provisionalRepository = new ProvisionalRepository(backend);

    private ArchiveSearchAdapter adapter;
    private RecyclerView list;
    private String query;
    private int nextStart;
    /**
     * Starts true so the scroll listener, which reads the adapter, does nothing before the first
     * search has created one.
     */
    private boolean complete = true;
    private boolean fetching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_search);
        list = findViewById(R.id.archive_search_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Runs on every scroll step: with 20 rows, reaching position 19 asks for the next
                // page, and fetching keeps further steps from asking again.
                if (!complete && !fetching && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    loadNextPage();
                }
            }
        });
        EditText queryView = findViewById(R.id.archive_search_query);
        findViewById(R.id.archive_search_button).setOnClickListener(v -> search(queryView.getText().toString().trim()));
    }

    public void search(String query) {
        this.query = query;
        nextStart = 0;
        complete = false;
        adapter = new ArchiveSearchAdapter(this);
        list.setAdapter(adapter);
        loadNextPage();
    }

    private void loadNextPage() {
        fetching = true;
        Observable.fromCallable(() -> backend.search(query, nextStart))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(resultSet -> {
                    fetching = false;
                    nextStart = resultSet.getStart() + resultSet.getCount();
                    // With total 45 and 20 hits per page, start 0 gives nextStart 20, then 40, and
                    // a last page of 5 reaches 45, which ends paging; an empty page also ends it
                    // whatever the total says.
                    complete = resultSet.getCount() == 0 || nextStart >= resultSet.getTotal();
                    adapter.addResults(resultSet);
                    adapter.setComplete(complete);
                }, t -> {
                    fetching = false;
                    // After an error no further page loads until the next search resets the flags.
                    complete = true;
                    adapter.setComplete(true);
                    L.error(TAG, t.getMessage(), t);
                    Toast.makeText(this, t.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    public void setLoading(boolean loading) {
        findViewById(R.id.archive_search_progress).setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
