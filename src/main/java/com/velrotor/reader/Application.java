/*
 * Holds the one application object in a static field and hands out what hangs off it: the app
 * context, a VolatileResources built in onCreate, the version name, and the authentication
 * provider and tracker list. The provider and trackers are created lazily by reflection from class
 * names kept in resources. Every static accessor reads the field set in onCreate, so none may be
 * called before the application has been created.
 */
package com.velrotor.reader;

import android.content.Context;
import android.content.pm.PackageManager;

import com.velrotor.reader.base.tracking.AbstractTracker;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.login.StandardAuthenticationProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's application: the app context, and the authentication provider and trackers that the
 * app names in its resources, created once by reflection.
 */
public class Application extends android.app.Application {

    private static Application instance;

    private VolatileResources volatileResources;
    private StandardAuthenticationProvider authenticationProvider;
    private List<AbstractTracker> trackers;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        volatileResources = new VolatileResources(this);
    }

    public static Context getAppContext() {
        return instance;
    }

    public static VolatileResources getVolatileResources() {
        return instance.volatileResources;
    }

    public static String getAppVersion() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Synchronized, so concurrent first calls create only one provider. The class named by the
     * authentication_provider string needs a public no-argument constructor, and on failure the
     * field stays null so the next call tries again.
     */
    public static synchronized StandardAuthenticationProvider getAuthenticationProvider() {
        if (instance.authenticationProvider == null) {
            try {
                instance.authenticationProvider = (StandardAuthenticationProvider) Class
                        .forName(instance.getString(R.string.authentication_provider)).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("authentication_provider names no provider", e);
            }
        }
        return instance.authenticationProvider;
    }

    /**
     * Each name in the trackers array must be a class with a static getInstance method, which
     * invoke with a null receiver calls statically. The list is stored only after every name
     * resolved, so one bad name throws on every call, and an empty array yields an empty list.
     */
    public static synchronized List<AbstractTracker> getTrackers() {
        if (instance.trackers == null) {
            List<AbstractTracker> trackers = new ArrayList<>();
            for (String name : instance.getResources().getStringArray(R.array.trackers)) {
                try {
                    trackers.add((AbstractTracker) Class.forName(name).getMethod("getInstance").invoke(null));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("trackers names no tracker: " + name, e);
                }
            }
            instance.trackers = trackers;
        }
        return instance.trackers;
    }
}
