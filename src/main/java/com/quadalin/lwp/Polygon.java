/*
 * Holds one textured quad as four 2D corners plus up to three sets of four texture coordinates,
 * each copied into a direct float buffer for OpenGL. Constructors and the placement methods fill a
 * staging array and then copy it into a buffer; Rotate and MovePolygon transform the stored
 * corners in place. The Draw methods link the buffers to a Shader and draw the four vertices. The
 * second and third coordinate sets exist only after Init2texcoords or Init3texcoords, so those
 * calls must come before any method that uses them.
 */
package com.quadalin.lwp;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Polygon {
    /**
     * Corners as x,y pairs; every method that changes them copies all eight values into
     * vertexBuffer afterwards.
     */
    private float[] VERTEX_COORDS = new float[8];
    /**
     * One staging array shared by all three coordinate buffers, so after ShortTexturePlace2,
     * ShortTexturePlace3 or an Init call it holds that buffer's values, not texcoordBuffer's.
     */
    private float[] TEX_COORDS = new float[8];
    private FloatBuffer texcoordBuffer;
    /**
     * Null until Init2texcoords runs, just as texcoordBuffer3 is null until Init3texcoords runs.
     */
    private FloatBuffer texcoordBuffer2;
    private FloatBuffer texcoordBuffer3;
    private FloatBuffer vertexBuffer;

    /**
     * Rectangle constructor: corners go (x1,y1),(x1,y2),(x2,y1),(x2,y2), so (0,0,1,1) gives
     * (0,0),(0,1),(1,0),(1,1), and the texture corners follow the same order so that each pairs
     * with its vertex.
     */
    public Polygon(float x1, float y1, float x2, float y2, float tx1, float ty1, float tx2, float ty2) {
        // 8 floats at 4 bytes each make 32 bytes, held off the Java heap in native byte order so
        // that GL can read them.
        ByteBuffer vbb = ByteBuffer.allocateDirect(this.VERTEX_COORDS.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        this.vertexBuffer = vbb.asFloatBuffer();
        this.VERTEX_COORDS[0] = x1;
        this.VERTEX_COORDS[1] = y1;
        this.VERTEX_COORDS[2] = x1;
        this.VERTEX_COORDS[3] = y2;
        this.VERTEX_COORDS[4] = x2;
        this.VERTEX_COORDS[5] = y1;
        this.VERTEX_COORDS[6] = x2;
        this.VERTEX_COORDS[7] = y2;
        // put leaves the position at 8, and resetting it to 0 lets readers start from the first
        // float.
        this.vertexBuffer.put(this.VERTEX_COORDS).position(0);
        this.vertexBuffer.position(0);
        ByteBuffer tbb = ByteBuffer.allocateDirect(this.TEX_COORDS.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        this.texcoordBuffer = tbb.asFloatBuffer();
        this.TEX_COORDS[0] = tx1;
        this.TEX_COORDS[1] = ty1;
        this.TEX_COORDS[2] = tx1;
        this.TEX_COORDS[3] = ty2;
        this.TEX_COORDS[4] = tx2;
        this.TEX_COORDS[5] = ty1;
        this.TEX_COORDS[6] = tx2;
        this.TEX_COORDS[7] = ty2;
        this.texcoordBuffer.put(this.TEX_COORDS).position(0);
        this.texcoordBuffer.position(0);
    }
    
    /**
     * Turns each corner by angle degrees about the axis running from (mx,my,mz) toward
     * (mxa,mya,mza), around the pivot (mx,my,mz), and keeps only the new x and y.
     */
    public void Rotate(float angle, float mx, float my, float mz, float mxa, float mya, float mza) {
    	float[] m1 = new float[16];
    	Matrix.setRotateM(m1, 0, angle, (mxa-mx), (mya-my), (mza-mz));
    	float[] v1 = new float[4];
    	float[] v2 = new float[4];
    	v1[0]=(VERTEX_COORDS[0]-mx);
    	v1[1]=(VERTEX_COORDS[1]-my);
    	// The corners lie at z 0, so moving the pivot to the origin gives z = -mz.
    	v1[2]=(0-mz);
    	v1[3]=1.0f;
    	// With angle 90, pivot (0,0,0) and axis end (0,0,1), corner (1,0) becomes (0,1), a
    	// counter-clockwise turn seen from +z.
    	Matrix.multiplyMV(v2, 0, m1, 0, v1, 0);
    	VERTEX_COORDS[0]=(v2[0]+mx);
    	VERTEX_COORDS[1]=(v2[1]+my);
    	v1[0]=(VERTEX_COORDS[2]-mx);
    	v1[1]=(VERTEX_COORDS[3]-my);
    	v1[2]=(0-mz);
    	v1[3]=1.0f;
    	Matrix.multiplyMV(v2, 0, m1, 0, v1, 0);
    	VERTEX_COORDS[2]=(v2[0]+mx);
    	VERTEX_COORDS[3]=(v2[1]+my);
    	v1[0]=(VERTEX_COORDS[4]-mx);
    	v1[1]=(VERTEX_COORDS[5]-my);
    	v1[2]=(0-mz);
    	v1[3]=1.0f;
    	Matrix.multiplyMV(v2, 0, m1, 0, v1, 0);
    	VERTEX_COORDS[4]=(v2[0]+mx);
    	VERTEX_COORDS[5]=(v2[1]+my);
    	v1[0]=(VERTEX_COORDS[6]-mx);
    	v1[1]=(VERTEX_COORDS[7]-my);
    	v1[2]=(0-mz);
    	v1[3]=1.0f;
    	Matrix.multiplyMV(v2, 0, m1, 0, v1, 0);
    	VERTEX_COORDS[6]=(v2[0]+mx);
    	VERTEX_COORDS[7]=(v2[1]+my);
        // The results replace the stored corners, so turns about a z-parallel axis add up: two
        // 45-degree calls equal one 90-degree call.
        this.vertexBuffer.put(this.VERTEX_COORDS).position(0);
        this.vertexBuffer.position(0);
    }

    /**
     * Sets the four texture corners one by one, in vertex order, so the coordinates need not form
     * a rectangle.
     */
    public void TexturePlace(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        this.TEX_COORDS[0] = x1;
        this.TEX_COORDS[1] = y1;
        this.TEX_COORDS[2] = x2;
        this.TEX_COORDS[3] = y2;
        this.TEX_COORDS[4] = x3;
        this.TEX_COORDS[5] = y3;
        this.TEX_COORDS[6] = x4;
        this.TEX_COORDS[7] = y4;
        this.texcoordBuffer.put(this.TEX_COORDS).position(0);
        this.texcoordBuffer.position(0);
    }
    
    /**
     * Shifts every corner by the same offset; (0.5,0) on the unit rectangle gives x values 0.5,
     * 0.5, 1.5, 1.5 with y unchanged.
     */
    public void MovePolygon(float x, float y) {
    	VERTEX_COORDS[0] += x;
    	VERTEX_COORDS[1] += y;
        VERTEX_COORDS[2] += x;
    	VERTEX_COORDS[3] += y;
        VERTEX_COORDS[4] += x;
    	VERTEX_COORDS[5] += y;
        VERTEX_COORDS[6] += x;
    	VERTEX_COORDS[7] += y;
        this.vertexBuffer.put(this.VERTEX_COORDS).position(0);
        this.vertexBuffer.position(0);
    }
    
    /**
     * The corners are stored and drawn in the order given; the rectangle forms use the order
     * (x1,y1),(x1,y2),(x2,y1),(x2,y2).
     */
    public void PolygonPlace(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
    	this.VERTEX_COORDS[0] = x1;
    	this.VERTEX_COORDS[1] = y1;
        this.VERTEX_COORDS[2] = x2;
    	this.VERTEX_COORDS[3] = y2;
        this.VERTEX_COORDS[4] = x3;
    	this.VERTEX_COORDS[5] = y3;
        this.VERTEX_COORDS[6] = x4;
    	this.VERTEX_COORDS[7] = y4;
    	// Rewinding before put makes the copy start at the first float.
    	this.vertexBuffer.position(0);
        this.vertexBuffer.put(this.VERTEX_COORDS).position(0);
        this.vertexBuffer.position(0);
    }
    
    /**
     * Rectangle texture coordinates for the first buffer, in the same corner order as the
     * rectangle constructor.
     */
    public void ShortTexturePlace(float x1, float y1, float x2, float y2) {
        this.TEX_COORDS[0] = x1;
        this.TEX_COORDS[1] = y1;
        this.TEX_COORDS[2] = x1;
        this.TEX_COORDS[3] = y2;
        this.TEX_COORDS[4] = x2;
        this.TEX_COORDS[5] = y1;
        this.TEX_COORDS[6] = x2;
        this.TEX_COORDS[7] = y2;
        this.texcoordBuffer.put(this.TEX_COORDS).position(0);
        this.texcoordBuffer.position(0);
    }

    /**
     * Moves the quad to the axis-aligned rectangle with corners (x1,y1) and (x2,y2), in the
     * standard corner order.
     */
    public void ShortPolygonPlace(float x1, float y1, float x2, float y2) {
    	this.VERTEX_COORDS[0] = x1;
    	this.VERTEX_COORDS[1] = y1;
        this.VERTEX_COORDS[2] = x1;
    	this.VERTEX_COORDS[3] = y2;
        this.VERTEX_COORDS[4] = x2;
    	this.VERTEX_COORDS[5] = y1;
        this.VERTEX_COORDS[6] = x2;
    	this.VERTEX_COORDS[7] = y2;
    	this.vertexBuffer.put(this.VERTEX_COORDS).position(0);
        this.vertexBuffer.position(0);
    }
    
    /**
     * Writes to the second buffer, so Init2texcoords must have run; it also overwrites the shared
     * staging array.
     */
    public void ShortTexturePlace2(float x1, float y1, float x2, float y2) {
        this.TEX_COORDS[0] = x1;
        this.TEX_COORDS[1] = y1;
        this.TEX_COORDS[2] = x1;
        this.TEX_COORDS[3] = y2;
        this.TEX_COORDS[4] = x2;
        this.TEX_COORDS[5] = y1;
        this.TEX_COORDS[6] = x2;
        this.TEX_COORDS[7] = y2;
        this.texcoordBuffer2.put(this.TEX_COORDS).position(0);
        this.texcoordBuffer2.position(0);
    }
    
    /**
     * Writes to the third buffer, so Init3texcoords must have run; it also overwrites the shared
     * staging array.
     */
    public void ShortTexturePlace3(float x1, float y1, float x2, float y2) {
        this.TEX_COORDS[0] = x1;
        this.TEX_COORDS[1] = y1;
        this.TEX_COORDS[2] = x1;
        this.TEX_COORDS[3] = y2;
        this.TEX_COORDS[4] = x2;
        this.TEX_COORDS[5] = y1;
        this.TEX_COORDS[6] = x2;
        this.TEX_COORDS[7] = y2;
        this.texcoordBuffer3.put(this.TEX_COORDS).position(0);
        this.texcoordBuffer3.position(0);
    }
    
    /**
     * General constructor: the corners and texture coordinates are stored in the order given, the
     * first texture pair going with the first corner.
     */
    public Polygon(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float tx1, float ty1, float tx2, float ty2, float tx3, float ty3, float tx4, float ty4) {
        ByteBuffer vbb = ByteBuffer.allocateDirect(this.VERTEX_COORDS.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        this.vertexBuffer = vbb.asFloatBuffer();
        this.VERTEX_COORDS[0] = x1;
        this.VERTEX_COORDS[1] = y1;
        this.VERTEX_COORDS[2] = x2;
        this.VERTEX_COORDS[3] = y2;
        this.VERTEX_COORDS[4] = x3;
        this.VERTEX_COORDS[5] = y3;
        this.VERTEX_COORDS[6] = x4;
        this.VERTEX_COORDS[7] = y4;
        this.vertexBuffer.put(this.VERTEX_COORDS).position(0);
        this.vertexBuffer.position(0);
        ByteBuffer tbb = ByteBuffer.allocateDirect(this.TEX_COORDS.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        this.texcoordBuffer = tbb.asFloatBuffer();
        this.TEX_COORDS[0] = tx1;
        this.TEX_COORDS[1] = ty1;
        this.TEX_COORDS[2] = tx2;
        this.TEX_COORDS[3] = ty2;
        this.TEX_COORDS[4] = tx3;
        this.TEX_COORDS[5] = ty3;
        this.TEX_COORDS[6] = tx4;
        this.TEX_COORDS[7] = ty4;
        this.texcoordBuffer.put(this.TEX_COORDS).position(0);
        this.texcoordBuffer.position(0);
    }
    
    /**
     * Creates the second coordinate buffer with all eight values zero; calling it again replaces
     * any earlier buffer with a fresh zeroed one.
     */
    public void Init2texcoords() {
        ByteBuffer tbb = ByteBuffer.allocateDirect(this.TEX_COORDS.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        this.texcoordBuffer2 = tbb.asFloatBuffer();
        this.TEX_COORDS[0] = 0;
        this.TEX_COORDS[1] = 0;
        this.TEX_COORDS[2] = 0;
        this.TEX_COORDS[3] = 0;
        this.TEX_COORDS[4] = 0;
        this.TEX_COORDS[5] = 0;
        this.TEX_COORDS[6] = 0;
        this.TEX_COORDS[7] = 0;
        this.texcoordBuffer2.put(this.TEX_COORDS).position(0);
        this.texcoordBuffer2.position(0);
    }
    
    public void Init3texcoords() {
        ByteBuffer tbb = ByteBuffer.allocateDirect(this.TEX_COORDS.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        this.texcoordBuffer3 = tbb.asFloatBuffer();
        this.TEX_COORDS[0] = 0;
        this.TEX_COORDS[1] = 0;
        this.TEX_COORDS[2] = 0;
        this.TEX_COORDS[3] = 0;
        this.TEX_COORDS[4] = 0;
        this.TEX_COORDS[5] = 0;
        this.TEX_COORDS[6] = 0;
        this.TEX_COORDS[7] = 0;
        this.texcoordBuffer3.put(this.TEX_COORDS).position(0);
        this.texcoordBuffer3.position(0);
    }
    /**
     * Hands the current buffer objects to the shader; the Draw methods link the same buffers again
     * on every call.
     */
    public void initVB(Shader shader) {
        shader.initVertexBuffer(this.vertexBuffer);
    }
    
    public void initTB(Shader shader) {
        shader.initTexcoordBuffer(this.texcoordBuffer);
    }
    
    /**
     * Passes texcoordBuffer2 and texcoordBuffer3 on, so each needs its Init call first.
     */
    public void initTB2(Shader shader) {
        shader.initTexcoordBuffer2(this.texcoordBuffer2);
    }
    
    public void initTB3(Shader shader) {
        shader.initTexcoordBuffer3(this.texcoordBuffer3);
    }

    /**
     * Links the vertices and the first coordinate set, then draws the four stored corners in order
     * from index 0.
     */
    public void Draw(Shader shader) {
        shader.linkVertexBuffer(this.vertexBuffer);
        shader.linkTexcoordBuffer(this.texcoordBuffer);
        GLES20.glDrawArrays(5, 0, 4);
    }
    
    /**
     * Also links the second coordinate set, so Init2texcoords must have run.
     */
    public void Draw2tex(Shader shader) {
    	shader.linkVertexBuffer(this.vertexBuffer);
    	shader.linkTexcoordBuffer(this.texcoordBuffer);
    	shader.linkTexcoordBuffer2(this.texcoordBuffer2);
    	GLES20.glDrawArrays(5, 0, 4);
    }
    
    /**
     * Links all three coordinate sets, so both Init2texcoords and Init3texcoords must have run.
     */
    public void Draw3tex(Shader shader) {
    	shader.linkVertexBuffer(this.vertexBuffer);
    	shader.linkTexcoordBuffer(this.texcoordBuffer);
    	shader.linkTexcoordBuffer2(this.texcoordBuffer2);
    	shader.linkTexcoordBuffer3(this.texcoordBuffer3);
    	GLES20.glDrawArrays(5, 0, 4);
    }
}
