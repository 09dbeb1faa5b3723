package com.selvitix.organizer.org.apache.commons.httpclient;

/**
 * Package-private, so only classes in this package can implement it.
 */
interface ResponseConsumedWatcher {

    /**
     * Automatically called after the last byte of a response is consumed.
     */
    void responseConsumed();

}
