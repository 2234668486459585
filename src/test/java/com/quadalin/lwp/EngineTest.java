/*
 * Drives a WallpaperService engine through the host in WallpaperTest and checks its GL thread, its
 * frame loop on the main looper, its sensor listeners and its settings. Each test calls start()
 * for a fresh engine, then feeds it sensor events through read(), surfaces through surface() and
 * frames through frame(), and reads the results from the service's and renderer's static fields.
 * The gravity and gyroscope tests store sensfilter "0" before start(), so readings arrive
 * unfiltered and the asserted angles can be computed exactly.
 */
package com.quadalin.lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EngineTest extends WallpaperTest {

	@Test
	public void engineRendersThroughItsGLThreadAndLoopsWhileVisible() throws Exception {
		Sensor accelerometer = accelerometer();
		// Threads already alive from earlier tests are noted first, so only a GL thread started by
		// this engine is picked up.
		Set<Thread> before = glThreads();
		start();
		Thread glThread = null;
		// The GL thread starts asynchronously, so this polls up to 100 times with a 10 ms pause,
		// about a second in all, before giving up.
		for (int i = 0; i < 100 && glThread == null; i++) {
			Set<Thread> made = glThreads();
			made.removeAll(before);
			glThread = made.isEmpty() ? null : made.iterator().next();
			Thread.sleep(10);
		}
		assertNotNull("the renderer's GL thread runs", glThread);
		assertTrue(shadowOf(sensors).hasListener(engine, accelerometer));

		engine.onVisibilityChanged(true);
		Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
		// Showing the engine queues the next frame one frame interval ahead: at 40 frames per
		// second that is 1000 / 40 = 25 ms.
		assertEquals(SystemClock.uptimeMillis() + 1000 / 40, next.toMillis());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
		// After the queued task runs, the same 25 ms step is queued again, which shows the loop
		// reschedules itself.
		assertEquals("the loop asks again", SystemClock.uptimeMillis() + 25, next.toMillis());

		engine.onVisibilityChanged(false);
		// Hiding removes the listener and showing registers it again, so sensors are read only
		// while the wallpaper is visible.
		assertFalse(shadowOf(sensors).hasListener(engine));
		engine.onVisibilityChanged(true);
		assertTrue(shadowOf(sensors).hasListener(engine, accelerometer));

		engine.onDestroy();
		// Checked right after onDestroy with no wait, so the GL thread must have ended before
		// onDestroy returns.
		assertFalse("onDestroy ends the GL thread", glThread.isAlive());
		// Robolectric's paused looper reports a zero duration when no task is queued, so this
		// shows the frame loop was removed as well.
		assertEquals("and the loop", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		assertFalse(shadowOf(sensors).hasListener(engine));
	}

	/**
	 * Collects live threads whose names start with "GLThread", the prefix GLSurfaceView gives its
	 * render thread.
	 */
	private static Set<Thread> glThreads() {
		Set<Thread> threads = new HashSet<>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("GLThread") && thread.isAlive()) threads.add(thread);
		}
		return threads;
	}

	@Test
	public void gravityGivesAnglesMirroredFacingDownAndFadedNearVertical() {
		prefs.edit().putString("sensfilter", "0").commit();
		Sensor accelerometer = accelerometer();
		start();
		read(accelerometer, 1f, 2f, 9f);
		// Face up, for (1, 2, 9) the horizontal angle is -atan2(1, 9), about -6.34 degrees, and
		// the vertical one is -atan2(2, hypot(1, 9)), about -12.46 degrees.
		assertEquals(-Math.toDegrees(Math.atan2(1, 9)), WallpaperService.xCHsens, 1e-3);
		assertEquals(-Math.toDegrees(Math.atan2(2, Math.hypot(1, 9))), WallpaperService.yCHsens, 1e-3);

		// facing down, the horizontal angle goes on from the mirrored side
		for (float[] side : new float[][] {{1f, 0.5f}, {1f, -0.5f}, {-1f, 0.5f}, {-1f, -0.5f}}) {
			// With z negative, x = 1 gives atan2(1, -9) of about 173.66 degrees, and adding -180
			// brings it to about -6.34, the face-up value; x = -1 adds 180 instead, giving about
			// 6.34, whatever the sign of y.
			read(accelerometer, side[0], side[1], -9f);
			assertEquals((side[0] < 0 ? 180 : -180) + Math.toDegrees(Math.atan2(side[0], -9)),
					WallpaperService.xCHsens, 1e-3);
		}

		// past 70 degrees either way the horizontal angle fades to nothing at 90
		double raw = -Math.toDegrees(Math.atan2(1, 0.5));
		double vertical = Math.toDegrees(Math.atan2(9.5, Math.hypot(1, 0.5)));
		read(accelerometer, 1f, 9.5f, 0.5f);
		assertEquals(-vertical, WallpaperService.yCHsens, 1e-3);
		// Here vertical is about 83.29 degrees and raw about -63.43, so the weight (90 - 83.29) *
		// 0.05 is about 0.34 and the angle about -21.3; at 70 degrees the weight (90 - 70) * 0.05
		// is exactly 1.
		assertEquals(raw * (90 - vertical) * 0.05, WallpaperService.xCHsens, 1e-3);
		// Tilting the other way vertically gives the same faded angle, so the fade depends on how
		// far the device is from level, not on which side.
		read(accelerometer, 1f, -9.5f, 0.5f);
		assertEquals(raw * (90 - vertical) * 0.05, WallpaperService.xCHsens, 1e-3);
	}

	@Test
	public void gyroscopeRatesAreIntegratedAndWinOverTheAccelerometer() {
		prefs.edit().putString("sensfilter", "0").commit();
		Sensor accelerometer = accelerometer();
		Sensor gyroscope = sensor(Sensor.TYPE_GYROSCOPE, PackageManager.FEATURE_SENSOR_GYROSCOPE);
		start();
		// With both sensors present, only the gyroscope gets the listener.
		assertTrue(shadowOf(sensors).hasListener(engine, gyroscope));
		assertFalse(shadowOf(sensors).hasListener(engine, accelerometer));

		time = 86400000000000L; // a day's uptime
		read(gyroscope, 0.5f, 1f, 0f);
		assertEquals("the first reading only starts the clock", 0f, WallpaperService.xCHsens, 0f);
		read(gyroscope, 0.5f, 1f, 0f);
		// Each reading comes 20 ms after the last, so a rate of 1 about y adds 1 * 0.02 * 50 = 1.0
		// to xCHsens, and the rate 0.5 about x goes to yCHsens with its sign flipped, -0.5 * 0.02
		// * 50 = -0.5.
		assertEquals(1f * 0.02f * 50, WallpaperService.xCHsens, 1e-4);
		assertEquals(-0.5f * 0.02f * 50, WallpaperService.yCHsens, 1e-4);
		// A working motion sensor keeps OFF false, so the demo circle stays off.
		assertFalse(WallpaperService.OFF);

		engine.onVisibilityChanged(false);
		time += 60000000000L;
		engine.onVisibilityChanged(true);
		// Integrating the 60.02 s gap would have added about 3001 to xCHsens; it stays at 1.0, so
		// the first reading after showing again restarts the clock.
		read(gyroscope, 0.5f, 1f, 0f);
		assertEquals("a minute hidden is not integrated", 1f * 0.02f * 50, WallpaperService.xCHsens, 1e-4);
	}

	@Test
	public void withoutMotionSensorsTheDemoCircleTurnsOn() {
		start();
		// No motion sensor is added in this test, so start() leaves OFF true.
		assertTrue(WallpaperService.OFF);
		surface(108, 192);
		frame();
		// After one frame the target sits on a circle of radius 0.03 at angle 0.08, about (0.0299,
		// 0.0024).
		assertEquals(0.03 * Math.cos(0.08), renderer.targetX, 1e-6);
		assertEquals(0.03 * Math.sin(0.08), renderer.targetY, 1e-6);
	}

	@Test
	public void settingsReachARunningEngineAndAStartingOne() {
		Sensor accelerometer = accelerometer();
		start();
		// Changing the preference objects writes the preferences file, and the change must reach
		// the already running engine for assertSettings to pass.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBoxPreference) settings.findPreference("cmode")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("acenter")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("delay")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("demo")).setChecked(true);
		((ListPreference) settings.findPreference("fps")).setValue("60");
		((ListPreference) settings.findPreference("shift")).setValue("50");
		((ListPreference) settings.findPreference("point")).setValue("100");
		((ListPreference) settings.findPreference("limit")).setValue("100");
		((ListPreference) settings.findPreference("sensfilter")).setValue("0");
		assertSettings();

		surface(108, 192);
		// After a surface, the renderer holds values taken from those settings: limit 100 gives
		// LimitA 0.1 and point 100 gives Point 1.0.
		assertEquals(0.1f, renderer.LimitA, 1e-6);
		assertEquals(1.0f, renderer.Point, 1e-6);
		assertEquals(0.002f, renderer.touchSensStep, 1e-6);
		read(accelerometer, 1f, 0f, 9f);
		// With sensfilter 0 the first reading passes straight through, giving -atan2(1, 9), about
		// -6.34.
		assertEquals("raw readings", -Math.toDegrees(Math.atan2(1, 9)), WallpaperService.xCHsens, 1e-3);

		GLRenderer.CreateMode = 2;
		engine.onSharedPreferenceChanged(prefs, null);
		// CreateMode is set by hand to 2 first, so a listener that reread every setting on a null
		// key would have put it back to 1.
		assertEquals("a null key changes nothing", 2, GLRenderer.CreateMode);

		GLRenderer.CreateMode = 0;
		WallpaperService.fps = 40;
		WallpaperService.ACenter = WallpaperService.SDelay = true;
		WallpaperService.Demo = false;
		WallpaperService.shift = WallpaperService.point = WallpaperService.limit = 0;
		WallpaperService.SensFilter = 50;
		// The statics are scrambled and a new engine is made; passing assertSettings again shows
		// that a starting engine reads the stored preferences.
		start();
		assertSettings();
	}

	/**
	 * Expected statics for the values chosen above: cmode checked gives CreateMode 1, and the list
	 * values arrive as numbers.
	 */
	private static void assertSettings() {
		assertEquals(1, GLRenderer.CreateMode);
		assertEquals(60, WallpaperService.fps);
		assertFalse(WallpaperService.ACenter);
		assertFalse(WallpaperService.SDelay);
		assertTrue(WallpaperService.Demo);
		assertEquals(50f, WallpaperService.shift, 0f);
		assertEquals(100f, WallpaperService.point, 0f);
		assertEquals(100f, WallpaperService.limit, 0f);
		assertEquals(0, WallpaperService.SensFilter);
	}
}
