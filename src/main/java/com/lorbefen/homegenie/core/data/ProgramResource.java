/*
 * A serializable holder for four strings (tag, type, description and data) with no behavior.
 */
package com.lorbefen.homegenie.core.data;

import java.io.Serializable;

public class ProgramResource implements Serializable
{
    private static final long serialVersionUID = -8872316202261269423L;

    public String Tag;
    public String Type;
    public String Description;
    public String Data;

}
