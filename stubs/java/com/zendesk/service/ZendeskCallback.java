/*
 * Stand-in for the maker's service library (com.zendesk.service.ZendeskCallback): the callback
 * of an asynchronous call.
 */
package com.zendesk.service;

public abstract class ZendeskCallback<T> {

    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse error);
}
