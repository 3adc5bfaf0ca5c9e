/*
 * String names of the API methods a connector can be asked to run, grouped as device control,
 * audio/video media and program operations. Callers match them against method names taken from
 * request paths.
 */
package com.lorbefen.homegenie.core.connectors.api;

public class CommonApi
{
    public static final String Control_On               = "Control.On";
    public static final String Control_Off              = "Control.Off";
    public static final String Control_Toggle           = "Control.Toggle";
    public static final String Control_Level            = "Control.Level";
    public static final String Control_ColorHsb         = "Control.ColorHsb";
    public static final String Control_SendRaw          = "Control.SendRaw";

    public static final String AvMedia_Play             = "AvMedia.Play";
    public static final String AvMedia_Pause            = "AvMedia.Pause";
    public static final String AvMedia_Stop             = "AvMedia.Stop";
    public static final String AvMedia_Browse           = "AvMedia.Browse";
    public static final String AvMedia_Seek             = "AvMedia.Seek";
    public static final String AvMedia_SetUri           = "AvMedia.SetUri";
    public static final String AvMedia_GetItem          = "AvMedia.GetItem";
    public static final String AvMedia_GetTransportInfo = "AvMedia.GetTransportInfo";
    public static final String AvMedia_GetPositionInfo  = "AvMedia.GetPositionInfo";
    public static final String AvMedia_SetMute          = "AvMedia.SetMute";
    public static final String AvMedia_GetMute          = "AvMedia.GetMute";
    public static final String AvMedia_SetVolume        = "AvMedia.SetVolume";
    public static final String AvMedia_GetVolume        = "AvMedia.GetVolume";

    /**
     * The only name LocalServiceConnector.apiRequest handles; it is compared with the third
     * slash-separated segment of the request path.
     */
    public static final String Programs_Toggle          = "Programs.Toggle";
}
