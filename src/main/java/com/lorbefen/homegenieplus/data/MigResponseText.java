/*
 * Serializable holder for one text value taken from a response.
 */
package com.lorbefen.homegenieplus.data;

import java.io.Serializable;

public class MigResponseText implements Serializable
{
    public String ResponseValue;
}
