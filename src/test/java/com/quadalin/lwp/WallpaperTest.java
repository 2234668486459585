/*
 * Base for the Robolectric tests: it plays the host with a device, the service, its engine and the
 * renderer, and replaces GLES20 with GLRecorder. start() builds the service and a new engine and
 * keeps its renderer; surface() gives the renderer a created and sized surface; read() sends one
 * sensor event; frame() runs one onDrawFrame and returns the uniforms it set; touch() and tap()
 * send a touch-down and run the frame that handles it. Tests call start() first, as the others use
 * engine and renderer.
 */
package com.quadalin.lwp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSensor;

/**
 * Plays the host as the start does: a device with sensors, the service's engine, its renderer's
 * GL thread and touches. GLRecorder keeps what the renderer sends to GL and counts the
 * framebuffer and texture names it holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperTest.GLRecorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class WallpaperTest {
	Context app;
	SharedPreferences prefs;
	SensorManager sensors;
	WallpaperService.WallpaperEngine engine;
	GLRenderer renderer;
	/**
	 * Sensor timestamps in nanoseconds, moved 20 ms forward by each read.
	 */
	long time = 1000000000L;

	@Before
	public void resetStatics() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(WallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		WallpaperService.xCHsens = WallpaperService.yCHsens = 0;
		WallpaperService.filteredX = WallpaperService.filteredY = WallpaperService.filteredZ = WallpaperService.Zaxis = 0;
		WallpaperService.OFF = false;
		GLRenderer.CornerMode = 0;
		GLRecorder.framebuffer = GLRecorder.framebufferDraws = GLRecorder.names = 0;
	}

	Sensor sensor(int type, String feature) {
		// The feature flag is set as well as the sensor added, so the device reports both.
		shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensors).addSensor(sensor);
		return sensor;
	}

	Sensor accelerometer() {
		return sensor(Sensor.TYPE_ACCELEROMETER, PackageManager.FEATURE_SENSOR_ACCELEROMETER);
	}

	void start() {
		WallpaperService service = Robolectric.setupService(WallpaperService.class);
		engine = (WallpaperService.WallpaperEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		renderer = engine.renderer;
	}

	void surface(int width, int height) {
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, width, height);
	}

	void read(Sensor sensor, float... values) {
		time += 20000000L;
		// With 20 ms between events, readings come 50 per second.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(values).setTimestamp(time).build());
	}

	/** What the frame sent to GL: the view pass ends with plxX, plxY and Point. */
	List<Float> frame() {
		GLRecorder.uniforms.clear();
		renderer.onDrawFrame(null);
		return GLRecorder.uniforms;
	}

	/** A tap at a point in device coordinates, and the frame that handles it. */
	void touch(float x, float y) {
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				(x + 1) * GLRenderer.WW / 2, (1 - y) * GLRenderer.HH / 2, 0));
		frame();
	}

	/** A tap after the 100 ms in which the touch filter drops taps that follow a button. */
	void tap(float x, float y) throws InterruptedException {
		// 110 ms is just past the 100 ms window of the touch filter.
		Thread.sleep(110);
		touch(x, y);
	}

	@Implements(GLES20.class)
	public static class GLRecorder extends ShadowGLES20 {
		/**
		 * framebuffer is the last bound frame buffer name, framebufferDraws counts draws made
		 * while a nonzero one is bound, and names is texture and frame buffer names made minus
		 * those deleted.
		 */
		static int framebuffer, framebufferDraws, names;
		static final List<Float> uniforms = new ArrayList<>();

		@Implementation
		protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
			ShadowGLES20.glGenFramebuffers(n, framebuffers, offset);
			names += n;
		}

		@Implementation
		protected static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
			// Only counts; the shadow deletes nothing.
			names -= n;
		}

		@Implementation
		protected static void glGenTextures(int n, int[] textures, int offset) {
			ShadowGLES20.glGenTextures(n, textures, offset);
			names += n;
		}

		@Implementation
		protected static void glDeleteTextures(int n, int[] textures, int offset) {
			names -= n;
		}

		@Implementation
		protected static void glBindFramebuffer(int target, int name) {
			// Name 0 is the default frame buffer, so drawing to the screen is not counted below.
			framebuffer = name;
		}

		@Implementation
		protected static void glDrawArrays(int mode, int first, int count) {
			if (framebuffer != 0) framebufferDraws++;
		}

		@Implementation
		protected static void glUniform1f(int location, float value) {
			// Values are kept in call order, which is how frame() callers take plxX as element 0
			// and plxY as element 1.
			uniforms.add(value);
		}
	}
}
