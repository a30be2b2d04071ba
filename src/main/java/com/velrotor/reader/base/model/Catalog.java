/*
 * An issue as stored in the catalog table: customer and catalogId together identify it, and every
 * field is fixed at construction. Because it is Serializable, it can be passed between activities
 * as an intent extra.
 */
package com.velrotor.reader.base.model;

import java.io.Serializable;

/**
 * One issue of a publication. The publication date reads "yyyy-MM-dd".
 */
public class Catalog implements Serializable {

    private final String customer;
    private final int catalogId;
    private final String publicationName;
    private final String publicationDate;
    private final String folder;
    /**
     * ReaderBackend builds provisional catalogs with false, and openIssue copies them with true
     * before storing them.
     */
    private final boolean downloaded;

    public Catalog(String customer, int catalogId, String publicationName, String publicationDate, String folder,
                   boolean downloaded) {
        this.customer = customer;
        this.catalogId = catalogId;
        this.publicationName = publicationName;
        this.publicationDate = publicationDate;
        this.folder = folder;
        this.downloaded = downloaded;
    }

    public String getCustomer() {
        return customer;
    }

    public int getCatalogId() {
        return catalogId;
    }

    public String getPublicationName() {
        return publicationName;
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    public String getFolder() {
        return folder;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
}
