// Stand-in for Google Sign-In (a sign-in service that can't be had here). The sign-in screen
// answers with an Intent: "serverAuthCode" on success, "statusCode" and "statusMessage" on a
// failure, and no Intent at all when the person cancelled.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";
    public static final String EXTRA_STATUS_CODE = "statusCode";
    public static final String EXTRA_STATUS_MESSAGE = "statusMessage";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity.getPackageName(), options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        if (data.hasExtra(EXTRA_STATUS_CODE)) {
            Status status = new Status(data.getIntExtra(EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_FAILED),
                    data.getStringExtra(EXTRA_STATUS_MESSAGE));
            return Tasks.forException(new ApiException(status));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_SERVER_AUTH_CODE)));
    }
}
