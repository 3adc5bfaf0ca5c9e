package com.lorbefen.homegenieplus.server;

import org.junit.After;

import standin.server.AutomationServer;

/** A test of the app against the server stand-in: ends the app's process state and the stand-in after each test. */
public abstract class StandInTest {

	protected AutomationServer server;

	@After
	public void tearDown() throws Exception {
		StandIn.resetApp();
		if (server != null) server.stop();
	}
}
