/*
 * Callbacks that an APICall invokes before and after its request.
 */
package com.cydavex.argusmobile.utils;

public interface APIInterface<T> {
    void PreExecute();
    <T> void PostExecute(T result);
}
