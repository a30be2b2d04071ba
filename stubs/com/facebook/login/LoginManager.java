// Stand-in for Facebook Login (a sign-in service that can't be had here). The login screen is not
// rebuilt: it is started for a result, and answers with RESULT_OK and the extras "accessToken" and
// "grantedPermissions" (space separated) on success, RESULT_CANCELED when the person cancelled,
// or any other code with "errorMessage".
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 0xface;
    public static final String EXTRA_ACCESS_TOKEN = "accessToken";
    public static final String EXTRA_GRANTED_PERMISSIONS = "grantedPermissions";
    public static final String EXTRA_ERROR_MESSAGE = "errorMessage";

    private static final LoginManager INSTANCE = new LoginManager();

    private AccessToken currentAccessToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_ACCESS_TOKEN)) {
                currentAccessToken = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN));
                String granted = data.getStringExtra(EXTRA_GRANTED_PERMISSIONS);
                Set<String> permissions = new LinkedHashSet<>();
                if (granted != null && !granted.isEmpty()) {
                    permissions.addAll(Arrays.asList(granted.split(" ")));
                }
                callback.onSuccess(new LoginResult(currentAccessToken, permissions));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(new FacebookException(data == null ? null : data.getStringExtra(EXTRA_ERROR_MESSAGE)));
            }
            return true;
        });
    }

    public void logOut() {
        currentAccessToken = null;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putExtra("applicationId", FacebookSdk.getApplicationId())
                .putExtra("permissions", String.join(" ", permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }
}
