/*
 * Module reference list paired with an event type, a parameter name and a value, all starting as
 * empty strings rather than null.
 */
package com.lorbefen.homegenie.core.scheduler;

public class ModuleEventInstance
    extends ModuleReferenceList
{
	private static final long serialVersionUID = 6984515392160351310L;

	public String EventType;
	public String EventParameter;
	public String EventValue;

	
	
	public ModuleEventInstance()
    {
        this.EventType = "";
        this.EventParameter = "";
        this.EventValue = "";
    }
	
}
