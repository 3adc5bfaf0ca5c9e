/*
 * Module reference list that also carries an interval count, which starts at 1.
 */
package com.lorbefen.homegenie.core.scheduler;

public class IntervalEventInstance
    extends ModuleReferenceList
{

    private static final long serialVersionUID = -8319857395812238217L;
    
	public int Interval;

	
    public IntervalEventInstance()
	{
        this.Interval = 1;
	}

}
