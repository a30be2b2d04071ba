/*
 * Runs the start screen. onCreate wires the search, login and logout buttons. showState rebuilds
 * the issue list from the database and enables login or logout depending on whether a user id is
 * stored. showState runs on every onResume, so coming back from the login or search screens shows
 * fresh state. It also runs right after logout, because logging out does not leave this activity.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velrotor.reader.Application;
import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.base.database.DatabaseHelper;
import com.velrotor.reader.base.model.Catalog;
import com.velrotor.reader.login.LoginActivity;
import com.velrotor.reader.login.StandardAuthenticationProvider;

/**
 * The reader's start screen: the stored issues, the archive search, log in and log out.
 */
public class KioskActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk);
        findViewById(R.id.kiosk_search).setOnClickListener(v -> startActivity(new Intent(this, ArchiveSearchActivity.class)));
        findViewById(R.id.kiosk_login).setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
        findViewById(R.id.kiosk_logout).setOnClickListener(v -> {
            // The provider's onLogout runs first, so that showState then reads the state it left
            // and swaps which button is enabled.
            Application.getAuthenticationProvider().onLogout(this);
            showState();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showState();
    }

    private void showState() {
        LinearLayout catalogList = findViewById(R.id.kiosk_catalogs);
        // Clearing first keeps rows from piling up, since showState runs on every resume and after
        // each logout.
        catalogList.removeAllViews();
        for (Catalog catalog : DatabaseHelper.getInstance().getCatalogs()) {
            TextView item = new TextView(this);
            item.setText(catalog.getPublicationName() + " " + catalog.getPublicationDate());
            item.setPadding(0, 24, 0, 24);
            item.setOnClickListener(v -> SpreadActivity.start(this, catalog, 1, null));
            catalogList.addView(item);
        }
        // Exactly one of the two buttons is enabled: login when no user id is stored, logout when
        // one is.
        boolean loggedIn = StandardAuthenticationProvider.isLoggedIn(this);
        findViewById(R.id.kiosk_login).setEnabled(!loggedIn);
        findViewById(R.id.kiosk_logout).setEnabled(loggedIn);
    }
}
