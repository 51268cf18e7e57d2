/*
 * Stand-in for the maker's service library (com.zendesk.service.ErrorResponse): what a failed
 * call reports.
 */
package com.zendesk.service;

public interface ErrorResponse {

    String getReason();

    /**
     * The HTTP status, or -1 when the failure had none.
     */
    int getStatus();
}
