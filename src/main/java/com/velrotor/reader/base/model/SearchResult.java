package com.velrotor.reader.base.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A search hit on a page of an issue. Hits on the same page of the same issue are equal.
 */
public class SearchResult implements Serializable {

    private final String customer;
    private final int catalogId;
    private final int page;

    public SearchResult(String customer, int catalogId, int page) {
        this.customer = customer;
        this.catalogId = catalogId;
        this.page = page;
    }

    public String getCustomer() {
        return customer;
    }

    public int getCatalogId() {
        return catalogId;
    }

    public int getPage() {
        return page;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SearchResult)) {
            return false;
        }
        SearchResult other = (SearchResult) o;
        return catalogId == other.catalogId && page == other.page && Objects.equals(customer, other.customer);
    }

    @Override
    public int hashCode() {
        return Objects.hash(customer, catalogId, page);
    }
}
