/*
 * Checks GLRenderer's frames and touch handling through the host in WallpaperTest. The offset
 * tests read the uniforms a frame sends to GL; the touch tests tap points in device coordinates,
 * from -1 to 1 with y up, and read CreateMode, CornerMode, the slider fields and GLRecorder's
 * counters. createMode() puts the engine in create mode on a portrait or landscape surface and
 * clears the draw counter, so only the taps' drawing is counted.
 */
package com.quadalin.lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.opengl.GLES20;
import android.view.Surface;

import com.quadalin.to3d.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;

public class RendererTest extends WallpaperTest {
	/**
	 * The portrait surface's height over its width, about 1.778, which divides the rotated
	 * vertical target.
	 */
	private static final float SCREEN_RATIO = 192f / 108f;

	@Test
	public void afterTheStartDelayTheOffsetFollowsTheTiltWithinTheLimit() {
		prefs.edit().putBoolean("acenter", false).putString("sensfilter", "0").commit();
		Sensor accelerometer = accelerometer();
		start();
		surface(108, 192);
		read(accelerometer, 1f, 0f, 9f);
		for (int i = 0; i < 30; i++) {
			// The tilt is held back for 30 frames, so the offset stays at zero while the start
			// delay runs.
			assertEquals("held still", 0f, frame().get(0), 0f);
		}
		read(accelerometer, 9f, 0f, 1f);
		float offsetX = frame().get(0);
		// A tilt of (9, 0, 1) is far past the limit, so the target is clamped to LimitA.
		assertEquals("clamped", renderer.LimitA, renderer.targetX, 1e-6);
		// The offset starts at zero and this frame moves it 1/14 of the way to the target.
		assertEquals("the spring starts gently", renderer.LimitA / 14, offsetX, 1e-6);
	}

	@Test
	public void withoutDelayTheOffsetFollowsAtOnceForTheScreenRotation() {
		prefs.edit().putBoolean("delay", false).putString("sensfilter", "0").commit();
		// At ROTATION_90 a tilt about the device's x axis moves the vertical offset instead of the
		// horizontal one.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		Sensor accelerometer = accelerometer();
		start();
		surface(108, 192);
		read(accelerometer, 1f, 0f, 9f);
		float angle = WallpaperService.xCHsens;
		float offsetY = frame().get(1);
		// auto-centre has already moved the rest angle 0.2 toward the tilt
		float target = 0.0015f * (-0.2f - angle) / SCREEN_RATIO;
		// With an angle of about -6.34 degrees the target is 0.0015 * 6.14 / 1.778, about 0.00518,
		// and the first frame moves 1/14 of it, about 0.00037.
		assertEquals(target, renderer.targetY, 1e-6);
		assertEquals(0f, renderer.targetX, 1e-6);
		assertEquals(target / 14, offsetY, 1e-6);

		int names = GLRecorder.names;
		// A second onSurfaceChanged must free as many names as it makes, so the count of live
		// names is unchanged.
		renderer.onSurfaceChanged(null, 192, 108);
		assertEquals("the old frame buffer is deleted", names, GLRecorder.names);
	}

	@Test
	public void panelButtonsSwitchPanelsCycleZoomAndSetSliders() throws Exception {
		createMode(108, 192);
		// The coordinates differ by about 0.01 from tap to tap, so a button is not hit at one
		// exact point only; each tap should give the mode at the same index in modes.
		float[][] buttons = {{-0.85f, 0.8f}, {-0.86f, 0.79f}, {-0.55f, 0.81f}, {0.85f, 0.82f}, {0.86f, 0.78f}, {0.55f, 0.83f}};
		int[] modes = {3, 1, 2, 4, 2, 1};
		for (int i = 0; i < buttons.length; i++) {
			tap(buttons[i][0], buttons[i][1]);
			assertEquals("button " + i, modes[i], GLRenderer.CreateMode);
		}
		for (int corner : new int[] {1, 2, 3, 4, 0}) {
			// Each tap on the corner button, moved 0.01 each time, steps CornerMode through 1, 2,
			// 3, 4 and back to 0.
			tap(-0.55f + corner * 0.01f, 0.59f + corner * 0.01f);
			assertEquals(corner, GLRenderer.CornerMode);
		}
		tap(-0.85f, 0.2f);
		tap(-0.55f, 0.1f);
		tap(-0.85f, -0.4f);
		tap(-0.55f, -0.5f);
		// The sliders map the tap's y linearly: for y = 0.2, BW is (0.337 - 0.2) * 2.95856, about
		// 0.405.
		assertEquals((0.337f - 0.2f) * 2.95856f, renderer.BW, 1e-4);
		assertEquals((0.337f - 0.1f) * 2.95856f, renderer.BS, 1e-4);
		assertEquals((-0.3f + 0.4f) * 2.857f, renderer.DV, 1e-4);
		assertEquals((-0.3f + 0.5f) * 2.857f, renderer.BO, 1e-4);
		// The counter was cleared in createMode, so none of these taps drew into a frame buffer.
		assertEquals("buttons never paint", 0, GLRecorder.framebufferDraws);
	}

	@Test
	public void landscapeButtonsAreNarrower() throws Exception {
		createMode(192, 108);
		// In landscape, x = -0.75 gives the mode that -0.55 gives in portrait, and 0.75 below the
		// one that 0.55 gives.
		tap(-0.75f, 0.8f);
		assertEquals("Side, where portrait has Hide", 2, GLRenderer.CreateMode);
		tap(0.75f, 0.79f);
		assertEquals(1, GLRenderer.CreateMode);
	}

	@Test
	public void tapsOutsideThePanelPaintUnlessTheFilterDropsThem() throws Exception {
		createMode(108, 192);
		tap(0.3f, 0f);
		assertEquals("one brush stroke in the depth frame buffer", 1, GLRecorder.framebufferDraws);
		// touch, unlike tap, does not wait, so this second touch comes within 100 ms of the first.
		touch(0.3f, 0.2f);
		assertEquals("same x", 1, GLRecorder.framebufferDraws);
		tap(-0.55f, 0.59f);
		// An immediate touch after the corner button is dropped, so CornerMode stays at 1 instead
		// of stepping to 2.
		touch(-0.56f, 0.58f);
		assertEquals("within 100 ms of a button", 1, GLRenderer.CornerMode);
		tap(0.2f, 0.1f);
		assertEquals(2, GLRecorder.framebufferDraws);
		// Painting leaves the panel mode unchanged.
		assertEquals(1, GLRenderer.CreateMode);
	}

	@Test
	public void saveWritesDepthPngOnTheNextFrameAndTheNextSurfaceLoadsIt() throws Exception {
		createMode(108, 192);
		File depth = app.getFileStreamPath("depth.png");
		// The save button only asks for a save; the file is written by the frame that follows.
		tap(-0.85f, 0.59f);
		assertFalse(depth.exists());
		frame();
		assertTrue(depth.exists());
		assertEquals(depth.getPath(), prefs.getString("file_path2", null));
		assertEquals(depth.getPath(), SettingsActivity.filePath2);
		// The next surface keeps the saved path and gives a valid mTexture1.
		surface(108, 192);
		assertEquals(depth.getPath(), SettingsActivity.filePath2);
		assertTrue(renderer.mTexture1.isValid());

		assertTrue(depth.delete());
		surface(108, 192);
		// With the file gone, the next surface clears filePath2 and mTexture1 still comes out
		// valid.
		assertNull("falls back to the bundled drawable", SettingsActivity.filePath2);
		assertTrue(renderer.mTexture1.isValid());
	}

	@Test
	public void imageFilesThatDecodeGiveValidTexturesOnTheirUnits() throws Exception {
		File photo = app.getFileStreamPath("photo.png");
		// A bundled drawable is copied out, so file_path1 points at a real image file.
		try (InputStream art = app.getResources().openRawResource(R.drawable.layer0)) {
			Files.copy(art, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		prefs.edit().putString("file_path1", photo.getPath()).commit();
		start();
		surface(108, 192);
		assertTrue(renderer.mTexture0.isValid());
		assertEquals(GLES20.GL_TEXTURE0, renderer.mTexture0.getUnitName());
		assertTrue(renderer.mTexture3.isValid());
		assertEquals(GLES20.GL_TEXTURE3, renderer.mTexture3.getUnitName());
		assertEquals(3, renderer.mTexture3.getUnitNumber());

		try (FileOutputStream out = new FileOutputStream(photo)) {
			// The same path now holds text, so decoding gives no bitmap and Texture returns before
			// making a name, leaving mTexture0 invalid.
			out.write("not an image".getBytes());
		}
		surface(108, 192);
		assertFalse(renderer.mTexture0.isValid());
	}

	private void createMode(int width, int height) {
		prefs.edit().putBoolean("cmode", true).commit();
		start();
		surface(width, height);
		frame();
		// Drawing done while entering create mode is not counted by the tests that follow.
		GLRecorder.framebufferDraws = 0;
	}
}
