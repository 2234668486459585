package com.quadalin.lwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A GL_TEXTURE_2D on one texture unit, uploaded from an image file or a drawable resource. Like
 * Shader, it must be made on the thread that holds the current GL context.
 */
public class Texture {
    private final int[] textureNames = new int[1];
    private int unit;
    private int unitName;
    private boolean valid = false;

    /**
     * A user's image file, linear filtered and clamped at its edges; mipmap builds its mipmaps.
     */
    public Texture(Context context, String path, int unit, boolean mipmap) {
        load(BitmapFactory.decodeFile(path), unit, mipmap, false, true);
    }

    /**
     * Bundled art. repeat wraps it instead of clamping, linear filters it instead of taking the
     * nearest texel, and scaled lets the decoder scale it to the screen density.
     */
    public Texture(Context context, int resId, int unit, boolean mipmap, boolean repeat, boolean linear, boolean scaled) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = scaled;
        load(BitmapFactory.decodeResource(context.getResources(), resId, options), unit, mipmap, repeat, linear);
    }

    /**
     * A bitmap that did not decode leaves the texture invalid, so Shader.linkTexture skips it.
     */
    private void load(Bitmap bitmap, int setunit, boolean mipmap, boolean repeat, boolean linear) {
        this.unit = setunit;
        this.unitName = GLES20.GL_TEXTURE0 + setunit;
        if (bitmap == null) return;
        GLES20.glGenTextures(1, this.textureNames, 0);
        GLES20.glActiveTexture(this.unitName);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureNames[0]);
        int filter = linear ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        int minFilter = linear ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_NEAREST_MIPMAP_NEAREST;
        int wrap = repeat ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, mipmap ? minFilter : filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (mipmap) GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        bitmap.recycle();
        this.valid = true;
    }

    public void delete() {
        GLES20.glDeleteTextures(1, this.textureNames, 0);
        this.valid = false;
    }

    public boolean isValid() {
        return this.valid;
    }

    public int getUnitName() {
        return this.unitName;
    }

    public int getUnitNumber() {
        return this.unit;
    }

    public int getType() {
        return GLES20.GL_TEXTURE_2D;
    }

    public int getName() {
        return this.textureNames[0];
    }
}
