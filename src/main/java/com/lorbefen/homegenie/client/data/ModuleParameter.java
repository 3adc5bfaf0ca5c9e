/*
 * One named module value; stream events overwrite Value and UpdateTime.
 */
package com.lorbefen.homegenie.client.data;

import java.util.Date;

public class ModuleParameter
{
    public String   Name;
    public String   Value;
    public String   Description;
    public Date     UpdateTime;
}
