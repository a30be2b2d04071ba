/*
 * Shows an HTML string in a WebView inside an alert dialog with a single OK button. newInstance
 * stores the string in the fragment's arguments, and onCreateDialog reads it back from there, so
 * the content is still there when the system recreates the fragment.
 */
package com.velrotor.areader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog that shows the given HTML content.
 */
public class WebDialogFragment extends DialogFragment {

    private static final String CONTENT = "content";

    public static WebDialogFragment newInstance(String content) {
        WebDialogFragment fragment = new WebDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(CONTENT, content);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView webView = new WebView(requireContext());
        webView.loadDataWithBaseURL(null, requireArguments().getString(CONTENT), "text/html", "UTF-8", null);
        return new AlertDialog.Builder(requireContext())
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
