/*
 * Reads a string resource by id through the application context from Application, so callers pass
 * no Context.
 */
package com.velrotor.reader.utilities.android;

import com.velrotor.reader.Application;

public final class ResourcesUtilities {

    private ResourcesUtilities() {
    }

    public static String getString(int id) {
        return Application.getAppContext().getString(id);
    }
}
