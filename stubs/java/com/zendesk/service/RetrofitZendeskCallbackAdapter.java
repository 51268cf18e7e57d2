/*
 * Stand-in for the maker's service library (com.zendesk.service.RetrofitZendeskCallbackAdapter):
 * hands a Retrofit call's outcome to a ZendeskCallback.
 */
package com.zendesk.service;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetrofitZendeskCallbackAdapter<E extends F, F> implements Callback<E> {

    private final ZendeskCallback<F> callback;

    public RetrofitZendeskCallbackAdapter(ZendeskCallback<F> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<E> call, Response<E> response) {
        if (response.isSuccessful()) {
            callback.onSuccess(response.body());
        } else {
            callback.onError(new ErrorResponseAdapter(response.message(), response.code()));
        }
    }

    @Override
    public void onFailure(Call<E> call, Throwable throwable) {
        callback.onError(new ErrorResponseAdapter(String.valueOf(throwable.getMessage())));
    }
}
