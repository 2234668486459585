/*
 * Creates an off-screen render target: a framebuffer whose only color attachment is an RGBA
 * texture sized GLRenderer.WW by GLRenderer.HH, placed on a chosen texture unit. The constructor
 * builds and checks the pair and then restores the default framebuffer. bind() sends later drawing
 * into the texture, unbind() sends it back to the screen, and delete() frees both GL names. Every
 * GLES20 call here needs a current GL context on the calling thread.
 */
package com.quadalin.lwp;

import android.opengl.GLES20;
import android.util.Log;

public class FrameBuffer {
    private int[] frameBufferNames;
    private int frameBufferName;
    private int[] renderBufferNames;
    private int renderBufferName;
    private int[] textureNames;
    private int textureName;
    private int unit;
    private int unitName;

    /**
     * Returns with the texture still bound and its unit left active. setunit 0 to 10 maps to
     * GL_TEXTURE0 to GL_TEXTURE10, so setunit 3 stores unit 3 and unitName GL_TEXTURE3.
     */
    public FrameBuffer(int setunit) {
        if (this.frameBufferNames == null) {
            this.frameBufferNames = new int[1];
        } else {
            GLES20.glDeleteFramebuffers(1, this.frameBufferNames, 0);
        }
        GLES20.glGenFramebuffers(1, this.frameBufferNames, 0);
        this.frameBufferName = this.frameBufferNames[0];
        // Bound first so that the attachment and the clear below act on this framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBufferName);
        
        this.unit = setunit;
        if(setunit==0) this.unitName=GLES20.GL_TEXTURE0;
        else if(setunit==1) this.unitName=GLES20.GL_TEXTURE1;
        else if(setunit==2) this.unitName=GLES20.GL_TEXTURE2;
        else if(setunit==3) this.unitName=GLES20.GL_TEXTURE3;
        else if(setunit==4) this.unitName=GLES20.GL_TEXTURE4;
        else if(setunit==5) this.unitName=GLES20.GL_TEXTURE5;
        else if(setunit==6) this.unitName=GLES20.GL_TEXTURE6;
        else if(setunit==7) this.unitName=GLES20.GL_TEXTURE7;
        else if(setunit==8) this.unitName=GLES20.GL_TEXTURE8;
        else if(setunit==9) this.unitName=GLES20.GL_TEXTURE9;
        else if(setunit==10) this.unitName=GLES20.GL_TEXTURE10;
        
        if (this.textureNames == null) {
            this.textureNames = new int[1];
        } else {
            GLES20.glDeleteTextures(1, this.textureNames, 0);
        }
        GLES20.glGenTextures(1, this.textureNames, 0);
        this.textureName = this.textureNames[0];
        // Activating the unit before binding puts the texture on that unit rather than on
        // whichever unit was active before.
        GLES20.glActiveTexture(this.unitName);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureName);
		// Storage is allocated with no pixel data and cleared once attached below; WW and HH must
		// be set before this runs.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, GLRenderer.WW, GLRenderer.HH, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		// No mipmaps are built, so a non-mipmap minification filter is needed or the texture would
		// be incomplete; at 1080 by 1920 the level holds 2,073,600 texels of 4 bytes each, about
		// 8.3 MB.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textureName, 0);
        // Clears the color and depth bits, once the texture is attached.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // An incomplete framebuffer is only logged; construction carries on and the object is
        // still returned.
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.d("fbo", "fbo, frameBuffer=" + this.frameBufferName + "=OK");
        } else {
           Log.d("fbo", "fbo, frameBuffer=" + this.frameBufferName + "=BAD");
        }
        // Restores the default framebuffer so that drawing after construction goes to the screen.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Sets the viewport to the texture size so that drawing covers the whole texture, whatever
     * viewport the screen was using.
     */
    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBufferName);
        GLES20.glViewport(0, 0, GLRenderer.WW, GLRenderer.HH);
    }

    /**
     * The viewport stays at the texture size, so the caller has to set it again for the screen.
     */
    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void delete() {
        GLES20.glDeleteFramebuffers(1, this.frameBufferNames, 0);
        GLES20.glDeleteTextures(1, this.textureNames, 0);
    }

    public int getTextureName() {
        return this.textureName;
    }
    
    public int getUnitNumber() {
        return this.unit;
    }
    public int getUnitName() {
        return this.unitName;
    }
}
