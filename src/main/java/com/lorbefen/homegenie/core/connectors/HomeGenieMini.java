/*
 * Inherits all behaviour from HomeGenieServer and is built from the same ConnectorSettings; its
 * one override, getCommonName, returns "homegeniemini", the value that tells the two connectors
 * apart.
 */
package com.lorbefen.homegenie.core.connectors;

import com.lorbefen.homegenie.core.data.Settings;

/**
 * Connector for the small device variant of the server. The device offers the same HTTP API, event
 * stream and websocket, and uses the same settings keys, so only the common name differs: it picks
 * the device's own configuration activity and logo.
 */
public class HomeGenieMini extends HomeGenieServer {

    public static final String CONNECTOR_COMMON_NAME = "homegeniemini";

    public HomeGenieMini(Settings.ConnectorSettings settings) {
        super(settings);
    }

    @Override
    public String getCommonName() {
        return CONNECTOR_COMMON_NAME;
    }

}
