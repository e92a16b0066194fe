/*
 * Generic holder of one payload; AccountRepository places the payload's toJson output under
 * "data".
 */
package com.mivolia.Remote.model;

/**
 * The body of a request to the account server: its payload under "data".
 */
public class DataRequest<T> {
    private final T data;

    public DataRequest(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
