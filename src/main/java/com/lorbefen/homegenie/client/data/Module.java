/*
 * One server module, keyed by Domain plus Address; stream events update or append entries of
 * Properties in place.
 */
package com.lorbefen.homegenie.client.data;

import java.util.ArrayList;

public class Module
{
    public String   Name;
    public String   Domain;
    public String   Address;
    public String   Description;
    public String   DeviceType;
    public ArrayList<ModuleParameter> Properties = new ArrayList<>();
}
