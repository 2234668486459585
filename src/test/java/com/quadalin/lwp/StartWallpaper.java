package com.quadalin.lwp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: does the host's part, as Android does when the user picks the wallpaper and opens its
 * settings, and prints what the program computed. Run by mvn -B -ntp test -Dtest=StartWallpaper.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWallpaper {
	private SensorManager sensors;
	private Sensor accelerometer;
	private long time = 1000000000L;

	@Test
	public void start() {
		// a device with an accelerometer
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);

		// the host binds the service and makes the engine
		WallpaperService service = Robolectric.setupService(WallpaperService.class);
		WallpaperService.WallpaperEngine engine = (WallpaperService.WallpaperEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onVisibilityChanged(true);

		// the device lies flat, then the GL thread draws while the device tilts
		for (int i = 0; i < 10; i++) read(0f, 0f, 9.81f);
		GLRenderer renderer = engine.renderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1080, 1920);
		for (int i = 0; i < 40; i++) renderer.onDrawFrame(null);
		for (int i = 0; i < 10; i++) {
			read(1.5f, 1.0f, 9.6f);
			renderer.onDrawFrame(null);
		}

		// the wallpaper chooser opens the settings screen
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		// what the program computed
		System.out.printf("tilt angles: xCHsens %.2f, yCHsens %.2f (degrees)%n",
				WallpaperService.xCHsens, WallpaperService.yCHsens);
		System.out.printf("parallax target: %.5f, %.5f (limit %.3f)%n",
				renderer.targetX, renderer.targetY, renderer.LimitA);
		System.out.println("create mode: " + GLRenderer.CreateMode);
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference row = screen.getPreference(i);
			System.out.println("settings row: " + row.getClass().getSimpleName() + " \"" + row.getTitle() + "\"");
		}
	}

	private void read(float... values) {
		time += 20000000L;
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(values).setTimestamp(time).build());
	}
}
