/*
 * Mutable bag of display details for one module parameter.
 */
package com.lorbefen.homegenieplus.data;

public class ParameterContext
{
    public boolean isStatusParameter;
    public boolean canBeHidden;
    public boolean hasActiveStatus;
    public String valueText;
    public int iconResource;
    public String displayName;

}
