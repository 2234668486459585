package com.quadalin.lwp;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

/**
 * Wallpaper service whose engines render through android.opengl.GLSurfaceView's GL thread. Each
 * engine keeps one GLSurfaceView that draws into the wallpaper's surface instead of a window of
 * its own.
 */
public abstract class GLWallpaperService extends android.service.wallpaper.WallpaperService {

	/**
	 * The renderer that the GL thread calls: onSurfaceCreated, onSurfaceChanged and onDrawFrame.
	 */
	public interface Renderer extends GLSurfaceView.Renderer {
	}

	public class GLEngine extends Engine {
		private final WallpaperGLSurfaceView glSurfaceView;

		public GLEngine() {
			super();
			// Made here, because subclasses set the renderer in their own constructors.
			glSurfaceView = new WallpaperGLSurfaceView(GLWallpaperService.this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (visible) {
				glSurfaceView.onResume();
			} else {
				glSurfaceView.onPause();
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			glSurfaceView.onDestroy();
		}

		public void setEGLContextClientVersion(int version) {
			glSurfaceView.setEGLContextClientVersion(version);
		}

		public void setRenderer(Renderer renderer) {
			glSurfaceView.setRenderer(renderer);
		}

		public void setRenderMode(int renderMode) {
			glSurfaceView.setRenderMode(renderMode);
		}

		public void requestRender() {
			glSurfaceView.requestRender();
		}

		/**
		 * Its holder is the engine's, so the wallpaper surface's created, changed and destroyed
		 * callbacks reach the GL thread.
		 */
		class WallpaperGLSurfaceView extends GLSurfaceView {

			WallpaperGLSurfaceView(Context context) {
				super(context);
			}

			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}

			// Ends the GL thread, as a window detach would.
			void onDestroy() {
				super.onDetachedFromWindow();
			}
		}
	}
}
