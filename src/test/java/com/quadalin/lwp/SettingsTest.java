/*
 * Builds SettingsActivity through Robolectric and checks its preference screen and its image pick
 * flow. The first test checks that every settings key exists and that each row without a key
 * renders as a RelativeLayout showing its title; the second drives a pick through ShadowActivity
 * and checks the copied file, the static path and the stored preference.
 */
package com.quadalin.lwp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class SettingsTest extends WallpaperTest {

	@Test
	public void screenHoldsTheSettingsAndRowsThatShowTheirLayouts() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (String key : new String[] {"cmode", "file_path1", "file_path2", "fps", "acenter", "delay", "demo",
				"shift", "point", "limit", "sensfilter"}) {
			assertNotNull(key, settings.findPreference(key));
		}
		PreferenceScreen screen = settings.getPreferenceScreen();
		int rows = 0;
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference row = screen.getPreference(i);
			// Keyed rows are settings; only the keyless rows are rendered and counted here.
			if (row.getKey() != null) continue;
			View view = row.getView(null, settings.getListView());
			assertTrue(row.getClass().getSimpleName(), view instanceof RelativeLayout);
			assertEquals(row.getTitle(), ((TextView) view.findViewById(android.R.id.title)).getText());
			rows++;
		}
		assertEquals("InstallLWP, OtherAppsSG1, SG2 and MG1 to MG4", 7, rows);
		// The first row opens the system's live wallpaper chooser.
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", screen.getPreference(0).getIntent().getAction());
	}

	@Test
	public void pickedImageIsCopiedAndStoredAndACancelledPickChangesNothing() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// A click on file_path1 starts the picker with request code 1, and the results below are
		// delivered to that request.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("file_path1"));
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());

		File picked = new File(app.getCacheDir(), "picked.png");
		Files.write(picked.toPath(), new byte[] {1, 2, 3});
		// A file URI to three bytes is returned as the picked image, which the result handler
		// copies into the app's files.
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		String stored = SettingsActivity.filePath1;
		assertEquals(stored, prefs.getString("file_path1", null));
		// The bytes are compared as well as the path, so the copy itself is checked.
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(stored).toPath()));

		Files.write(picked.toPath(), new byte[] {4});
		// The source now holds different bytes, so an unchanged copy shows the cancelled result
		// was ignored.
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(picked)));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(stored).toPath()));
		assertEquals(stored, SettingsActivity.filePath1);
		assertEquals(stored, prefs.getString("file_path1", null));
	}
}
