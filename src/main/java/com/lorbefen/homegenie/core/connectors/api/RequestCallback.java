/*
 * Receives an API request's outcome as either success or error, with its result.
 */
package com.lorbefen.homegenie.core.connectors.api;

public interface RequestCallback
{
    void onRequestSuccess(RequestResult requestResult);
    void onRequestError(RequestResult requestResult);
}
