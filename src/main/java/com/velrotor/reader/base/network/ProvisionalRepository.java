/*
 * Wraps the blocking backend call for an issue's provisional data in an Observable. fromCallable
 * defers the network call until subscription and reports an IOException as an error.
 */
package com.velrotor.reader.base.network;

import com.velrotor.reader.base.model.ProvisionalKt;

import io.reactivex.Observable;

/**
 * The reader backend's provisional data of issues, as observables.
 */
public class ProvisionalRepository {

    private final ReaderBackend backend;

    public ProvisionalRepository(ReaderBackend backend) {
        this.backend = backend;
    }

    public Observable<ProvisionalKt> getProvisional(String customer, int issueNumber) {
        return Observable.fromCallable(() -> backend.getProvisional(customer, issueNumber));
    }
}
