/*
 * Starts the app the way the launcher would and checks where a fresh install ends up. The launcher
 * activity is resolved through the package manager. ScreenReport then follows the activities it
 * starts and saves a picture of the last one. That last screen must be the connections setup with
 * its connect banner shown. NATIVE graphics mode lets the picture contain drawn pixels.
 */
package com.lorbefen.homegenieplus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher's MAIN/LAUNCHER activity, as Android's launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void freshInstallLeadsToConnectionsSetup() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Resolving MAIN/LAUNCHER within the app's package finds its launcher activity. Its
		// package and class then make the intent explicit, as follow() requires.
		ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
		launcher.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));

		Activity screen = ScreenReport.follow(launcher);
		ScreenReport.print(screen, "start");

		assertEquals(SetupConnectionsActivity.class, screen.getClass());
		// On a fresh install the connect banner is visible.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.connect_banner).getVisibility());
	}
}
