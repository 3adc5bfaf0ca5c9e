/*
 * Test helpers that act on activities under Robolectric as a user would. follow() starts an
 * intent's activity and then each activity it starts in turn. visibleTexts() walks the window's
 * visible views and gathers their texts. print() logs those texts and renders the window into a
 * PNG file. The other tests use these helpers for their screen checks and pictures.
 */
package com.lorbefen.homegenieplus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** Runs the app as a user sees it under Robolectric: follows started activities and reports the screen. */
public final class ScreenReport {

	/**
	 * Only static helpers, so no instances are made.
	 */
	private ScreenReport() {
	}

	/** Starts the given intent's activity, then each activity it starts, until one stays; returns that one. */
	public static Activity follow(Intent intent) throws Exception {
		// The intent must name its component. The activity class is loaded from that name and
		// taken through setup().
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// At most five further activities are followed, so activities that keep starting one
		// another cannot loop forever.
		for (int hops = 0; hops < 5; hops++) {
			// One second of main-looper time lets starts that were posted from setup take place.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
			// The chain ends when nothing was started or the started intent names no component.
			if (next == null || next.getComponent() == null)
				break;
			activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return activity;
	}

	/** The texts of the visible text views of the activity's window. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Views that are not VISIBLE are skipped together with all of their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Texts are collected depth-first in view order, and empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Prints the screen (activity and texts) and draws it into target/screens/NAME.png. */
	public static void print(Activity activity, String name) throws Exception {
		System.out.println("Screen: " + activity.getClass().getName());
		System.out.println("Texts: " + visibleTexts(activity));
		View root = activity.getWindow().getDecorView();
		// A window that was never laid out is drawn at 480×800 instead of at a zero size.
		int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// The folder is created relative to the working directory if missing.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}
}
