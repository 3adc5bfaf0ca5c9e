/*
 * Mutable result handed to RequestCallback; its public fields start at 0, false and null.
 */
package com.lorbefen.homegenie.core.connectors.api;

public class RequestResult
{
    public int      StatusCode;
    public boolean  Success;
    public String   ResponseBody;
}
