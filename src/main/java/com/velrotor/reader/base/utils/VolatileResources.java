package com.velrotor.reader.base.utils;

import android.content.Context;

/**
 * The app's texts, read from its resources when asked.
 */
public class VolatileResources {

    private final Context context;

    public VolatileResources(Context context) {
        this.context = context;
    }

    public String getString(int id) {
        return context.getString(id);
    }

    public String getFormattedString(int id, Object... args) {
        return context.getString(id, args);
    }
}
