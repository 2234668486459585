package com.quadalin.lwp;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.quadalin.to3d.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Settings screen over the preferences file WallpaperService.SHARED_PREFS_NAME. The statics are
 * shared with the wallpaper: filePath1 and filePath2 are the user's photo and depth image files,
 * and the OtherApps ints pick each row's layout.
 */
public class SettingsActivity extends PreferenceActivity {
	public static String filePath1;
	public static String filePath2;
	public static int OtherAppsMG1, OtherAppsMG2, OtherAppsMG3, OtherAppsMG4, OtherAppsSG2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(WallpaperService.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}

	/**
	 * The image choices file_path1 and file_path2 open the system picker; the request code is the
	 * key's number.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
		String key = preference.getKey();
		if ("file_path1".equals(key) || "file_path2".equals(key)) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, key.equals("file_path1") ? 1 : 2);
			return true;
		}
		return super.onPreferenceTreeClick(screen, preference);
	}

	/**
	 * Copies the picked image into the app's files, so the next surface loads it. A cancelled
	 * pick changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
		File file = new File(getFilesDir(), "image" + requestCode);
		try (InputStream in = getContentResolver().openInputStream(data.getData());
			 OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		} catch (IOException e) {
			Log.e("SettingsActivity", "Error copying the picked image", e);
			return;
		}
		if (requestCode == 1) filePath1 = file.getPath();
		else filePath2 = file.getPath();
		getPreferenceManager().getSharedPreferences().edit()
			.putString("file_path" + requestCode, file.getPath()).commit();
	}
}
