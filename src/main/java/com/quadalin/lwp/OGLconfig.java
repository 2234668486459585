package com.quadalin.lwp;

/**
 * Placeholder for an EGL config chooser: WallpaperService keeps a field of this type, and nothing
 * calls it.
 */
class OGLconfig {
}
