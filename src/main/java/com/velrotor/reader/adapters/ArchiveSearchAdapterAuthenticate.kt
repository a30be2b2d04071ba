/*
 * Opens a provisional issue chosen from an archive hit for the search activity. authenticate
 * checks the login state: a logged-in user goes straight to openIssue, while anyone else is sent
 * to LoginActivity with the item as an extra, and in both cases the activity's progress indicator
 * is hidden afterwards. openIssue marks the issue downloaded, writes it to the database and starts
 * the page view.
 */
package com.velrotor.reader.adapters

import android.app.Activity
import android.content.Intent
import com.velrotor.reader.ArchiveSearchActivity
import com.velrotor.reader.SpreadActivity
import com.velrotor.reader.base.database.DatabaseHelper
import com.velrotor.reader.base.model.Catalog
import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.login.LoginActivity
import com.velrotor.reader.login.StandardAuthenticationProvider
import com.velrotor.reader.model.content.search.SearchResultSet

/**
 * Opens an archive hit's issue that is not downloaded yet: a logged-in user gets it at once,
 * anyone else logs in first.
 */
class ArchiveSearchAdapterAuthenticate {
    companion object {
        fun authenticate(
            activity: ArchiveSearchActivity,
            customer: String,
            issueNumber: Int,
            item: ProvisionalKt.ProvisionalItem,
            page: Int,
            resultSet: SearchResultSet?
        ) {
            if (StandardAuthenticationProvider.isLoggedIn(activity)) {
                openIssue(activity, item, page, resultSet)
            } else {
                activity.startActivity(
                    Intent(activity, LoginActivity::class.java).putExtra("loginbuy.provisional_key", item)
                )
            }
            activity.setLoading(false)
        }

        /**
         * Stores the provisional issue as downloaded and opens it at the page.
         */
        fun openIssue(activity: Activity, item: ProvisionalKt.ProvisionalItem, page: Int, resultSet: SearchResultSet?) {
            val source = item.catalog
            val catalog = Catalog(source.customer, source.catalogId, source.publicationName, source.publicationDate, source.folder, true)
            // Stored before the page view starts because SpreadActivity reads the sections and
            // articles back from the database; this replaces whatever sections and articles were
            // stored for the issue.
            DatabaseHelper.getInstance().storeCatalog(catalog, item.sections, item.articles)
            SpreadActivity.start(activity, catalog, page, resultSet)
        }
    }
}
