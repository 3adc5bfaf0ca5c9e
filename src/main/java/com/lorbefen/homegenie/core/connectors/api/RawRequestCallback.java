/*
 * Receives a raw response stream with its status code, or the failure raised.
 */
package com.lorbefen.homegenie.core.connectors.api;

import java.io.InputStream;

public interface RawRequestCallback
{
    void onRequestSuccess(InputStream returnStream, int responseCode);
    void onRequestError(Throwable error);
}
