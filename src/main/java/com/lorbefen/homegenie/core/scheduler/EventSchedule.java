/*
 * Holds one scheduled event as JSON text plus the canonical class name of its payload. It also
 * keeps a title, description, tag and locked flag. setEvent serializes a payload with Gson, and
 * getEvent and getType read it back, so they expect setEvent to have run first. Changing the
 * locked flag notifies an optional listener, which is transient and so is not kept when the object
 * is serialized.
 */
package com.lorbefen.homegenie.core.scheduler;

import com.google.gson.Gson;

import java.io.Serializable;
import java.lang.reflect.Type;

public class EventSchedule implements Serializable
{
    private static final long serialVersionUID = -197635255673822942L;

    private String eventType = "";
    private String eventData = "";
    private String tag;
    private boolean itemLocked;
    private String itemTitle = "";
    private String itemDescription = "";

    private transient OnItemLockedChangeListener listener;


    public EventSchedule()
    {

    }

    public String getData()
    {
        return eventData;
    }

    public <T> T getEvent(Class<T> c) 
    {
    	Gson gson = new Gson();
        return gson.fromJson(eventData, c);
    }

    public String getItemDescription()
    {
        // A null description, e.g. after setItemDescription(null), reads back as an empty string.
        return itemDescription == null ? "" : itemDescription;
    }

    public boolean getItemLocked()
    {
        return itemLocked;
    }

    public String getItemTitle()
    {
        return itemTitle == null ? "" : itemTitle;
    }

    public String getTag()
    {
        return tag;
    }

    public Type getType()
    {
        try {
            // A null type left by setEvent(null), or any name Class.forName cannot load, yields
            // Object.class.
            return Class.forName(eventType);
        } catch (Exception e) {
            return Object.class;
        }
    }

    public void setEvent(Serializable t)
    {
        // Both fields are cleared first, so a null payload leaves them null rather than at their
        // empty-string defaults.
        eventData = null;
        eventType = null;
        if (t != null) {
            Gson gson = new Gson();
            eventData = gson.toJson(t);
            eventType = t.getClass().getCanonicalName();
        }
    }

    public void setItemDescription(String description)
    {
        itemDescription = description;
    }

    public void setItemLocked(boolean locked)
    {
        itemLocked = locked;
        // The listener fires on every call, even when the value is unchanged.
        if (listener != null) listener.ItemLockedChanged(this, itemLocked);
    }

    public void setItemTitle(String title)
    {
        itemTitle = title;
    }

    public void setOnItemLockedChangeListener(OnItemLockedChangeListener listener)
    {
        this.listener = listener;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }


    public interface OnItemLockedChangeListener
    {
        void ItemLockedChanged(EventSchedule sender, boolean isLocked);
    }

}
