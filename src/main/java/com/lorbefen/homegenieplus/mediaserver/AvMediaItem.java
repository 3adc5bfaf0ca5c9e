/*
 * Holds data only. Gson fills it from browse answers, and MediaServerActivity serializes it into a
 * renderer's state, so renaming any field breaks both directions.
 */
package com.lorbefen.homegenieplus.mediaserver;

/**
 * A folder or media file of a media server, as the AvMedia.Browse answer lists it and as the
 * renderer parameter Widget.State.MediaItem holds it (both JSON, so the field names are the JSON
 * names). Class is the UPnP class, e.g. "object.container" or "object.item.videoItem"; Uri is the
 * address of the media; CoverImage and Description may be filled in later from TMDB.
 */
public class AvMediaItem
{
    public String Id;
    public String Title;
    public String Class;
    public String Uri;
    public String CoverImage;
    public String Description;
}
