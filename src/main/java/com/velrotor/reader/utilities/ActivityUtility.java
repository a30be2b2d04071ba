package com.velrotor.reader.utilities;

import android.content.Intent;
import android.os.Bundle;

public final class ActivityUtility {

    private ActivityUtility() {
    }

    /**
     * The value under key in the saved state, else in the intent's extras, else null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getParcelable(Intent intent, Bundle savedState, String key) {
        if (savedState != null && savedState.containsKey(key)) {
            return (T) savedState.get(key);
        }
        Bundle extras = intent == null ? null : intent.getExtras();
        return extras == null ? null : (T) extras.get(key);
    }
}
