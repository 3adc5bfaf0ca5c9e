/*
 * Only exposes the library's constructor; Control.getHttpGetRequest creates it with "GET" and adds
 * basic credentials and the trust-all flags.
 */
package com.lorbefen.homegenie.client.httprequest;

/**
 * Plain HTTP request built on HttpURLConnection (com.github.kevinsawicki:http-request). Used where
 * the whole body is read into a stream, e.g. images. HttpRequestException is inherited.
 */
public class HttpRequest extends com.github.kevinsawicki.http.HttpRequest
{
    public HttpRequest(CharSequence url, String method) throws HttpRequestException
    {
        super(url, method);
    }
}
