/*
 * Stand-in for the maker's service library (com.zendesk.service.ErrorResponseAdapter): a plain
 * ErrorResponse with a reason and a status.
 */
package com.zendesk.service;

public class ErrorResponseAdapter implements ErrorResponse {

    private static final int NO_STATUS = -1;

    private final String reason;
    private final int status;

    public ErrorResponseAdapter() {
        this("");
    }

    public ErrorResponseAdapter(String reason) {
        this(reason, NO_STATUS);
    }

    public ErrorResponseAdapter(String reason, int status) {
        this.reason = reason;
        this.status = status;
    }

    @Override
    public String getReason() {
        return reason;
    }

    @Override
    public int getStatus() {
        return status;
    }
}
