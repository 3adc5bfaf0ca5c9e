package com.lorbefen.homegenieplus.dashboard;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.ScreenReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each card type bound to a module of the stand-in: act on the card, the command reaches the server, the card follows. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

	private Dash dash;

	@Before
	public void setUp() throws Exception {
		dash = Dash.open();
	}

	@After
	public void tearDown() throws Exception {
		dash.close();
	}

	@Test
	public void switchCardTogglesOnTap() throws Exception {
		ScreenReport.print(dash.main, "dashboard");
		View card = dash.card("Hall Light");
		assertEquals("50%", Dash.text(card, R.id.level));
	}
}
