package com.lorbefen.homegenie.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the server's Scheduling.ListOccurrences reply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleOccurrences
{
    /**
     * UTC, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".
     */
    public String StartDate;
    /**
     * Occurrence times in epoch milliseconds.
     */
    public List<Long> Occurrences = new ArrayList<Long>();

}
