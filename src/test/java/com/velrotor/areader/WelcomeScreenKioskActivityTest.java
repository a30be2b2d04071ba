/*
 * Checks that the kiosk activity shows its welcome dialog fragment on the first start and records
 * that in the default shared preferences. A second activity, built afterwards in the same test,
 * must then find no such fragment. The first run also prints the visible texts of the screen and
 * the dialog's content argument for inspection. The texts helper walks the view tree to collect
 * them.
 */
package com.velrotor.areader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velrotor.areader.ui.WelcomeScreenKioskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenKioskActivityTest {

    /** The welcome dialog shows on the first start only; the flag is kept. */
    @Test
    public void welcomeDialogShowsOnceAndKeepsTheFlag() throws Exception {
        standin.StandIn.ensureRunning();
        ActivityController<WelcomeScreenKioskActivity> first = Robolectric.buildActivity(WelcomeScreenKioskActivity.class).setup();
        DialogFragment dialog = (DialogFragment) first.get().getSupportFragmentManager().findFragmentByTag("welcome_screen");
        assertNotNull(dialog);
        Dialog shown = dialog.getDialog();
        assertTrue(shown.isShowing());
        System.out.println("Kiosk screen: " + texts(first.get().getWindow().getDecorView()));
        System.out.println("Welcome dialog: " + dialog.requireArguments().getString("content"));
        // The flag is checked before the second build so that the missing dialog below follows a
        // stored value. Robolectric keeps shared preferences within one test, so both activities
        // read the same store.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(first.get()).getBoolean("welcome_screen_shown", false));
        // The first activity is destroyed before the second one is built, so only one instance is
        // alive at a time.
        first.destroy();

        WelcomeScreenKioskActivity second = Robolectric.buildActivity(WelcomeScreenKioskActivity.class).setup().get();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("welcome_screen"));
    }

    /**
     * Depth-first walk that appends the text of each visible TextView as "[text] " in tree order,
     * with a parent's text before its children's. Only the view's own visibility is checked, so a
     * visible TextView inside a GONE parent is still included. A lone visible TextView showing OK
     * yields "[OK] ".
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
