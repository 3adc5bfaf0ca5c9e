/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorbefen.homegenieplus.mediaserver.tasks;

public class MediaItemLoader {}
