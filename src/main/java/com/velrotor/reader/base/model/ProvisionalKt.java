/*
 * Wraps the items of the backend's provisional answer for an issue that is not in the database
 * yet. Each item bundles a catalog with its section and article lists and is Parcelable, so it can
 * travel in an intent. It writes the catalog, the section list and the article list as three
 * Serializables, and the Parcel constructor reads them back in that same order.
 */
package com.velrotor.reader.base.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader backend's provisional data of one issue: an issue that is not in the database yet.
 */
public class ProvisionalKt {

    private final List<ProvisionalItem> provisionalItems;

    public ProvisionalKt(List<ProvisionalItem> provisionalItems) {
        this.provisionalItems = provisionalItems;
    }

    public List<ProvisionalItem> getProvisionalItems() {
        return provisionalItems;
    }

    /**
     * An issue with its sections and articles.
     */
    public static class ProvisionalItem implements Parcelable {

        private final Catalog catalog;
        private final ArrayList<Section> sections;
        private final ArrayList<Article> articles;

        public ProvisionalItem(Catalog catalog, ArrayList<Section> sections, ArrayList<Article> articles) {
            this.catalog = catalog;
            this.sections = sections;
            this.articles = articles;
        }

        @SuppressWarnings("unchecked")
        private ProvisionalItem(Parcel in) {
            // Must read in the order writeToParcel writes; swapping two reads would cast the wrong
            // object and fail at run time.
            this((Catalog) in.readSerializable(), (ArrayList<Section>) in.readSerializable(),
                    (ArrayList<Article>) in.readSerializable());
        }

        public Catalog getCatalog() {
            return catalog;
        }

        public List<Section> getSections() {
            return sections;
        }

        public List<Article> getArticles() {
            return articles;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeSerializable(catalog);
            dest.writeSerializable(sections);
            dest.writeSerializable(articles);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android looks up this static field by name to rebuild items from a parcel, for example
         * when an intent extra holding one is read back.
         */
        public static final Creator<ProvisionalItem> CREATOR = new Creator<ProvisionalItem>() {
            @Override
            public ProvisionalItem createFromParcel(Parcel in) {
                return new ProvisionalItem(in);
            }

            @Override
            public ProvisionalItem[] newArray(int size) {
                return new ProvisionalItem[size];
            }
        };
    }
}
