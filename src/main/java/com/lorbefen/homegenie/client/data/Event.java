/*
 * Filled by Gson from one stream data line. Domain and Source name the module, with Source matched
 * against Module.Address; Property and Value name the changed parameter.
 */
package com.lorbefen.homegenie.client.data;

import java.util.Date;

/**
 * One event from the server's event stream. Domain "#" marks the reply to a websocket request;
 * Source then carries the request id and Value the response body.
 */
public class Event
{
    public Date     Timestamp;
    public double   UnixTimestamp;
    public String   Domain;
    public String   Source;
    public String   Description;
    public String   Property;
    public String   Value;
}
