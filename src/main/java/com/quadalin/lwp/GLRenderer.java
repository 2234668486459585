/*
 * Renders a parallax live wallpaper with OpenGL ES 2.0 and lets the user paint a depth map in
 * place. onSurfaceCreated loads the images (a settings file path, or a bundled drawable when the
 * file is gone) and sets up the panel, knob, overlay and brush shaders. onSurfaceChanged derives
 * sizes from the surface aspect ratio and rebuilds the frame buffer that holds the depth map,
 * linking it to the main and depth shaders. Each onDrawFrame eases a parallax offset toward a
 * target, then, by CreateMode, draws the main quad alone or also runs the editor. onTouchEvent
 * only records the touch; a save writes the frame buffer to depth.png.
 */
package com.quadalin.lwp;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.SensorEvent;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.quadalin.to3d.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL callbacks and onTouchEvent share the touch fields (x, y, NewTouch, time1), so onDrawFrame
 * and onTouchEvent are both synchronized on this instance.
 */
public class GLRenderer implements GLWallpaperService.Renderer {
    public Context context = null;
	/**
	 * Surface size in pixels, set in onSurfaceChanged; used to map touches to normalized device
	 * coordinates and as the readback size in SaveTexture.
	 */
	public static int WW, HH;
	/**
	 * Filled from GL_VIEWPORT right after glViewport, so it holds {0, 0, width, height}.
	 */
	public static int[] viewport = new int[4];
	public static float[] modelViewProjectionMatrix,modelViewMatrix, 
						 viewMatrix, modelMatrix, projectionMatrix;
	/**
	 * shSet, shPolygon and shPanel load the same program sources but are separate instances, so
	 * each keeps its own linked texture and quad setup.
	 */
	private Shader shMain,shPolygon,shPanel,shSet,shDepth,shBrush;
	Polygon pPolygon,pPanel,pSet,pDepth,pMain,pBrush;
	Polygon pFBOFrame;
	
	private Shader shFBOFrame;
	private FrameBuffer FBO;
	private FloatBuffer vertexBuffer;

	private int Prevous = 0;
	private String PrevousPath = null;
	/**
	 * angleXst and angleYst are the working angles; the parallax target is their distance from the
	 * rest values xCHsens*Inverse and yCHsens*Inverse, so setting them to the rest values means
	 * zero offset.
	 */
	float angleXst = 0.0f,angleYst = 0.0f,smXold = 0.0f,smYold = 0.0f;
	/**
	 * Eased parallax offset actually sent to the shaders each frame; it trails targetX by a
	 * fraction set by Spring.
	 */
	private float plxX = 0.0f;
	private float plxY = 0.0f;
	/**
	 * +1 or -1 from the sign of WallpaperService.Zaxis; multiplies the rest angles so the
	 * zero-offset point follows that sign.
	 */
	private float Inverse = 1.0f;
	static float float1,float2;
	float float3,float4,targetX,targetY,float5,float6,float7,float8;
	static float xfloat1,xfloat2,xfloat3;
	float TOUCH_SCALE = 0.0008f;
	boolean modeFlag = false;
	public boolean SDon = false;
	public long time1 = 0,time2 = 0,time3 = 0; 
	public float fps = 0.0f;
	public float fpsout = 0.0f;
    float viewAngle = 0.0f;
    private int Rot = 0;
    Display display;
    Random random = new Random();
	boolean OffCHmove = false;
	boolean OffCHpos = false;
	/**
	 * BZaxis is this frame's Zaxis sign and oldBZaxis the previous frame's; a difference triggers
	 * the angle shift in onDrawFrame.
	 */
	private boolean oldBZaxis = true,BZaxis = true;
	public static float angleZst;
	public static int BN;

	/**
	 * Divisor of the easing step: each frame plxX moves 1/Spring of its remaining distance, so a
	 * larger value means slower motion.
	 */
	float Spring = 5.0f;
	float Limit1 = 0.07f;
	float Limit2 = 0.07f;
	/**
	 * Snap threshold: once the offset is within 0.0013 of the target it jumps straight to the
	 * target, so easing ends.
	 */
	float moveCF = 0.0013f;

	
	/**
	 * Frame counter for the warm-up after a surface change; it climbs to 41 and stops there. While
	 * it is 30 or less the angles are pinned to rest.
	 */
	int AS = 0;
	
	float AC = 0.15f;
	float touchSensFactor = 0.002f;

	float stepS1 = 0.0f;
	float stepS2 = 0.0f;
	float stepT1 = 0.0f;
	float stepT2 = 0.0f;
	float quadX1 = 0.0f;
	float quadX2 = 0.0f;
	float quadY1 = 0.0f;
	float quadY2 = 0.0f;
	float SGX = 1.0f,SGY = 0.6f,parallaxFactor1 = 0.85f,parallaxFactor2 = 0.75f,parallaxFactor3 = 0.61f,
		  STX = 0.6f,STY = 1.0f;
	/**
	 * scaleX and scaleY are the brush half-extent factors that keep a stamp square in pixels.
	 * centerX and centerY are the main quad's half-extents, above 1 so the image spills past the
	 * screen edges.
	 */
	float scaleX,scaleY,centerX,centerY,SCRratio,PXX,TexRatio2;
	float dx,dy,xMove,yMove,SW,cf1,cf2;
	static float TexRatio = 2.0f;
	/**
	 * Portrait panel rectangle in device coordinates (X1H..X2H by Y2H..Y1H), plus SSX and SSY, the
	 * half-size of a slider knob.
	 */
	float X1H = -1.0f,X2H = -0.4f,Y1H = 0.9f,Y2H = -0.8f,SSX = 0.1f,SSY = 0.02f,touchX,touchY,oldX,oldY,x,y,
		  CMX,CMY;
	/**
	 * CreateMode 0 shows the wallpaper only, 1 and 2 show the left and right editor panels, and 3
	 * and 4 show them collapsed to one button. CornerMode 0..4 picks the corner the image is
	 * shifted toward while editing.
	 */
	public static int CreateMode = 0,CornerMode = 0;
	/**
	 * Full-screen quad corners (x1, y1, x2, y2) and the full texture range; each quad is created
	 * with these and re-placed before it is drawn.
	 */
	float[] CP = {-1.0f,1.0f,1.0f,-1.0f};
	float[] CT = {0.0f,0.0f,1.0f,1.0f};
	/**
	 * Set when the frame buffer has just been rebuilt; the next frame fills it from the layer
	 * texture and clears the flag.
	 */
	boolean frameDirty = false;
	/**
	 * Raised by onTouchEvent and consumed by the editor branches of onDrawFrame, so each touch is
	 * handled once on the GL thread.
	 */
	private boolean NewTouch;
	
	File file;
	/**
	 * Save request. It is set by a panel button, draws a marker quad at the end of that frame, and
	 * is carried out and cleared at the start of the next frame.
	 */
	boolean SaveFile = false;
	FileOutputStream stream;
	ByteBuffer buf;
	/**
	 * Slider values in about 0..1: BS and BW come from the upper slider strips, DV and BO from the
	 * lower strips. All four start at the midpoint.
	 */
	float BS = 0.5f,DV = 0.5f,BW = 0.5f,BO = 0.5f;

	/**
	 * Portrait hit rectangles for the left panel, each as {xMin, xMax, yMax, yMin} in device
	 * coordinates. Pairs 5/6 and 7/8 are the slider strips.
	 */
	float[] btnLeftRect1 = {-1.00f,-0.70f,0.9000f,0.6875f}, btnLeftRect2 = {-0.70f,-0.40f,0.9000f,0.6875f},
				btnLeftRect3 = {-1.00f,-0.70f,0.6875f,0.4900f}, btnLeftRect4 = {-0.70f,-0.40f,0.6875f,0.4900f},
				btnLeftRect5 = {-1.00f,-0.70f,0.337f,-0.0100f},btnLeftRect6 = {-0.70f,-0.40f,0.337f,-0.0100f},
				btnLeftRect7 = {-1.00f,-0.70f,-0.300f,-0.6500f},btnLeftRect8 = {-0.70f,-0.40f,-0.300f,-0.6500f};
	/**
	 * Right-panel mirror of the left rectangles; 5/6 and 7/8 swap columns so the same slider sits
	 * at the same distance from the screen edge.
	 */
	float[] btnRightRect1 = {0.70f,1.00f,0.90f,0.6875f}, btnRightRect2 = {0.40f,0.70f,0.9000f,0.6875f},
			btnRightRect3 = {0.40f,0.70f,0.6875f,0.4900f}, btnRightRect4 = {0.70f,1.00f,0.6875f,0.4900f},

				btnRightRect6 = {0.70f,1.00f,0.337f,-0.0100f},btnRightRect5 = {0.40f,0.70f,0.337f,-0.0100f},
				btnRightRect8 = {0.70f,1.00f,-0.300f,-0.6500f},btnRightRect7 = {0.40f,0.70f,-0.300f,-0.6500f};
	/**
	 * Landscape panel spans only 0.3 in x, so the landscape touch rectangles below are 0.15 wide
	 * instead of 0.3.
	 */
	float X1Ht = -1.0f,X2Ht = -0.7f;
	float[] btnLeftRectTouch1 = {-1.00f,-0.85f,0.90f,0.6875f}, btnLeftRectTouch2 = {-0.85f,-0.70f,0.900f,0.6875f},
				btnLeftRectTouch3 = {-1.00f,-0.85f,0.6875f,0.49f}, btnLeftRectTouch4 = {-0.85f,-0.70f,0.6875f,0.49f},
				btnLeftRectTouch5 = {-1.00f,-0.85f,0.337f,-0.01f},btnLeftRectTouch6 = {-0.85f,-0.70f,0.337f,-0.01f},
				btnLeftRectTouch7 = {-1.00f,-0.85f,-0.3f,-0.65f},btnLeftRectTouch8 = {-0.85f,-0.70f,-0.3f,-0.65f};
	float[] btnRightRectTouch1 = {0.85f,1.00f,0.90f,0.6875f}, btnRightRectTouch2 = {0.70f,0.85f,0.90f,0.6875f},
			btnRightRectTouch3 = {0.70f,0.85f,0.6875f,0.49f}, btnRightRectTouch4 = {0.85f,1.00f,0.6875f,0.49f},

				btnRightRectTouch6 = {0.85f,1.00f,0.337f,-0.01f},btnRightRectTouch5 = {0.70f,0.85f,0.337f,-0.01f},
				btnRightRectTouch8 = {0.85f,1.00f,-0.30f,-0.65f},btnRightRectTouch7 = {0.70f,0.85f,-0.3f,-0.65f};
	/**
	 * Placeholder; onSurfaceChanged overwrites this, Point and LimitA from WallpaperService
	 * settings before the first frame.
	 */
	float touchSensStep = 0.001f;

	float LimitA = 0.05f;
	float Point = 0.5f;
	
	/**
	 * Creates six full-screen quads. The panel quad starts with its third texture value at 0.5 and
	 * the brush quad with its fourth at 0.5; draws re-place panel texture ranges before use.
	 */
	public GLRenderer() {
		pPolygon = new Polygon(CP[0],CP[1],CP[2],CP[3],CT[0],CT[1],CT[2],CT[3]);
		pPanel = new Polygon(CP[0],CP[1],CP[2],CP[3],CT[0],CT[1],0.5f,CT[3]);
		pSet = new Polygon(CP[0],CP[1],CP[2],CP[3],CT[0],CT[1],CT[2],CT[3]);
		pDepth = new Polygon(CP[0],CP[1],CP[2],CP[3],CT[0],CT[1],CT[2],CT[3]);
		pMain = new Polygon(CP[0],CP[1],CP[2],CP[3],CT[0],CT[1],CT[2],CT[3]);
		pBrush = new Polygon(CP[0],CP[1],CP[2],CP[3],CT[0],CT[1],CT[2],0.5f);	
	}
	
	/**
	 * Must be called before onSurfaceCreated, because textures, shaders and the display rotation
	 * lookup all use this context. It returns its argument.
	 */
	public Context setContext(Context context ){
	    this.context = context;
	    return context;
	}
		
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		glDisable(GL_DEPTH_TEST);
		glEnable(GL_CULL_FACE);
		glHint(GL_GENERATE_MIPMAP_HINT, GL_FASTEST);
		glEnable(GL_BLEND);
		// Premultiplied-alpha blending: the source colour is added as is and the destination is
		// scaled by one minus source alpha.
		glBlendFunc(GL_ONE,GL_ONE_MINUS_SRC_ALPHA);
		// Starting at the rest angles makes the parallax target zero, so a new surface does not
		// open with an offset.
		angleXst = WallpaperService.xCHsens*Inverse;
		angleYst = WallpaperService.yCHsens*Inverse;
		OffCHmove = true;
		OffCHpos = true;
		// A new surface means a new GL context, so any old textures are released before they are
		// rebuilt.
		if (mTexture0 != null) mTexture0.delete();
		if (mTexture1 != null) mTexture1.delete();
		if (mTexture2 != null) mTexture2.delete();
		if (mTexture3 != null) mTexture3.delete();
		// A stored path whose file no longer exists is cleared, both for this load and for later
		// code, so the bundled drawable is used instead.
		if(SettingsActivity.filePath1 != null) {
			file = new File(SettingsActivity.filePath1);
			if (!file.exists()) SettingsActivity.filePath1 = null;
		}
		if(SettingsActivity.filePath1 != null) mTexture0 = new Texture(context,SettingsActivity.filePath1 ,0,true);
		else mTexture0 = new Texture(context,R.drawable.layer0,0,false,false,true,false);
		if(SettingsActivity.filePath2 != null) {
			file = new File(SettingsActivity.filePath2);
			if (!file.exists()) SettingsActivity.filePath2 = null;
		}
		if(SettingsActivity.filePath2 != null) mTexture1 = new Texture(context,SettingsActivity.filePath2 ,1,true);
		else mTexture1 = new Texture(context,R.drawable.layer1,1,false,false,true,false);
		// Panel art and the objects atlas (knobs, save marker, brush) are always bundled
		// drawables.
		mTexture2 = new Texture(context,R.drawable.panel,2,false,false,true,false);
		mTexture3 = new Texture(context,R.drawable.objects,3,false,false,true,false);
		shMain = new Shader(context,R.raw.mainv,R.raw.mainf);
		shDepth = new Shader(context,R.raw.depthv,R.raw.depthf);
		shPolygon = new Shader(context,R.raw.polygonv,R.raw.polygonf);
		shSet = new Shader(context,R.raw.polygonv,R.raw.polygonf);
		shPanel = new Shader(context,R.raw.polygonv,R.raw.polygonf);
		shBrush = new Shader(context,R.raw.polygonv,R.raw.brushf);

		// Each shader is made current before its texture is linked and its quad's vertex and
		// texture buffers are set up against it. The same order is kept for all four.
		shPanel.useProgram();
		shPanel.linkTexture(mTexture2,"u_texture1");
		pPanel.initVB(shPanel);
		pPanel.initTB(shPanel);

		shSet.useProgram();
		shSet.linkTexture(mTexture3,"u_texture1");
		pSet.initVB(shSet);
		pSet.initTB(shSet);

		shPolygon.useProgram();
		shPolygon.linkTexture(mTexture1,"u_texture1");		
		pPolygon.initVB(shPolygon);
		pPolygon.initTB(shPolygon);

		shBrush.useProgram();
		shBrush.linkTexture(mTexture3,"u_texture1");		
		pBrush.initVB(shBrush);
		pBrush.initTB(shBrush);

		// Sets up the two extra values that each brush stamp later sends with SendFloat1ToShader
		// and SendFloat2ToShader.
		shBrush.Init2float();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		WW = width;
		HH = height;
		glViewport(0, 0, width, height);
		glGetIntegerv(GL_VIEWPORT,viewport,0);
		// Maps settings to working values. For example shift 50 gives 0.0005+0.0015 = 0.002, point
		// 100 gives Point 1.0, and limit 100 gives LimitA 0.1.
		touchSensStep = (float)(WallpaperService.shift/100000f+0.0015);
		Point = (float)(WallpaperService.point/200.0f+0.5);
		LimitA = (float)(WallpaperService.limit/2000.0f+0.05);
		// For 1080×1920 portrait, SCRratio = 1.777 and scaleY = 0.5625. A brush half-extent is
		// then (1-BS)·540 px across and (1-BS)·0.5625·960 = (1-BS)·540 px down, so the stamp is
		// square.
		SCRratio = (float)HH/(float)WW;
		if(HH > WW) {
			scaleX = 1f;
			scaleY = 1f/SCRratio;
			if(CreateMode == 0) {
				// With Point 1.0 the viewing quad's half-extent is 1/15+1.1 ≈ 1.167, which
				// overscans so the parallax shift never shows an edge. Editing modes use exactly
				// 1.
				centerX = Point/15.0f+1f+0.1f;
				centerY = Point/15.0f+1f+0.1f;
			} else {
				centerX = 1f;
				centerY = 1f;
			}
			SGX = 1.10f;
			SGY = (WallpaperService.Scale/160.0f+1.10f)/SCRratio;
			STX = 1.0f;
			STY = SCRratio;
			SSX = 0.1f;
			SSY = 0.02f;
		} else {
			scaleX = SCRratio;
			scaleY = 1f;
			if(CreateMode == 0) {
				centerX = Point/15.0f+1f+0.1f;
				centerY = Point/15.0f+1f+0.1f;
			} else {
				centerX = 1f;
				centerY = 1f;
			}
			// In landscape the vertical overscan is raised to at least 1.2.
			if(centerY < 1.2f) centerY = 1.2f;
			SGX = 0.9f*SCRratio+WallpaperService.Scale/200.0f;
			SGY = 0.9f;
			STX = 1.0f/SCRratio;
			STY = 1.0f;
			SSX = 0.05f;
			SSY = 0.03f;
		}
		angleXst = WallpaperService.xCHsens*Inverse;
		angleYst = WallpaperService.yCHsens*Inverse;
		// Reads the display rotation for the axis mapping in onDrawFrame; if the lookup throws,
		// the previous Rot value stays.
		try {
			Rot = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
			} catch(Exception e) {}
		// With SDelay, AS starts at 0, so 30 frames pass with the angles pinned before easing
		// starts. Otherwise easing starts on the next frame with a slow Spring of 14.
		if(WallpaperService.SDelay) {
			AS = 0;
		} else {
			AS = 30;
		}

		// The frame buffer is recreated at every size change, so its contents are lost. Setting
		// frameDirty makes the next frame refill it. The old one is deleted first.
		if (FBO != null) FBO.delete();
		FBO = new FrameBuffer(4);

		// Depth shader samples the new frame buffer as u_frame. The main shader samples both the
		// base image and the frame buffer, so both links must be redone whenever the frame buffer
		// is rebuilt.
		shDepth.useProgram();
		shDepth.linkTextureFrameBuffer(FBO,"u_frame");
		pDepth.initVB(shDepth);
		pDepth.initTB(shDepth);
		shDepth.Init5float();

		shMain.useProgram();
		shMain.linkTexture(mTexture0,"u_texture1");
		shMain.linkTextureFrameBuffer(FBO,"u_frame");
		pMain.initVB(shMain);
		pMain.initTB(shMain);
		shMain.Init3float();
		frameDirty = true;
	}
	
	Texture mTexture0,mTexture1,mTexture2,mTexture3,mTexture4,mTexture5,mTexture6,mTexture7,mTexture8;
	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		// A negative Zaxis flips Inverse, which mirrors the rest point of both angles.
		if(WallpaperService.Zaxis < 0) {
			BZaxis = false;
			Inverse = -1.0f;
		} else {
			BZaxis = true;

			Inverse = 1.0f;
		}
		// On a sign flip the angles are shifted by 2·Inverse·rest, which keeps angle minus
		// rest·Inverse unchanged. With angle 3, rest 1 and Inverse going from 1 to -1, the angle
		// becomes 1: the offset is 3-1 = 2 before and 1+1 = 2 after, so the image does not jump.
		if(BZaxis !=oldBZaxis) {
			angleXst = angleXst+2.0f*Inverse*WallpaperService.xCHsens;
			angleYst = angleYst+2.0f*Inverse*WallpaperService.yCHsens;
		}
		oldBZaxis = BZaxis;
		// Auto-centering moves each angle 0.2 per frame toward its rest value, pulling the
		// parallax back to center over time.
		if(WallpaperService.ACenter) {
			if(angleXst > WallpaperService.xCHsens*Inverse) angleXst = (float)(angleXst-0.2d);
			if(angleXst < WallpaperService.xCHsens*Inverse) angleXst = (float)(angleXst+0.2d);
			if(angleYst > WallpaperService.yCHsens*Inverse) angleYst = (float)(angleYst-0.2d);
			if(angleYst < WallpaperService.yCHsens*Inverse) angleYst = (float)(angleYst+0.2d);
		}
		// parallax offset from the tilt, mapped to the current screen rotation
		switch (Rot) {
            case Surface.ROTATION_0:
            	targetX = touchSensStep*(angleXst-WallpaperService.xCHsens*Inverse)*SCRratio;
             	targetY = touchSensStep*(angleYst-WallpaperService.yCHsens*Inverse);
                break;
            // At 90 and 270 degrees the screen axes are swapped, so the angle offsets cross over,
            // and the aspect factor divides instead of multiplies because width and height trade
            // places.
            case Surface.ROTATION_90:
            	targetY = touchSensStep*(angleXst-WallpaperService.xCHsens*Inverse)/SCRratio;
            	targetX = -touchSensStep*(angleYst-WallpaperService.yCHsens*Inverse);
                break;
            case Surface.ROTATION_180:
            	targetX = -touchSensStep*(angleXst-WallpaperService.xCHsens*Inverse)*SCRratio;
            	targetY = -touchSensStep*(angleYst-WallpaperService.yCHsens*Inverse);
                break;
            case Surface.ROTATION_270:
            	targetY = -touchSensStep*(angleXst-WallpaperService.xCHsens*Inverse)/SCRratio;
            	targetX = touchSensStep*(angleYst-WallpaperService.yCHsens*Inverse);
                break;
        }

		// In OFF or Demo mode a circle of radius 0.03 is added to the target. viewAngle grows 0.08
		// rad per frame, so one turn takes about 79 frames before it wraps to 0.
		if(WallpaperService.OFF || WallpaperService.Demo) {
        viewAngle = (float)(viewAngle + 0.08);
		if(viewAngle > 6.28) viewAngle = 0.0f;
		targetX = targetX + (float)(1.0*0.03*Math.cos(viewAngle));
		targetY = targetY + (float)(1.0*0.03*Math.sin(viewAngle));
		}
		
		// Warm-up: from AS 31 to 39, Spring falls from 14 to 6, giving a gentle start. From AS 40
		// on it comes from SensFilter; for example 66 gives 66/33+2 = 4.
		if(AS < 41) AS = AS+1;
		if(AS > 30) {
		Spring = WallpaperService.SensFilter/33+2;
		if(AS < 40) Spring = 5 + (40-AS);
		
		// The target is clamped to ±LimitA, then plxX moves 1/Spring of the gap. With plxX 0,
		// target 0.05 and Spring 5 it goes to 0.01, then 0.018, and snaps once the gap is below
		// moveCF.
		if(targetX > LimitA) targetX = LimitA;
		if(targetX < -LimitA) targetX = -LimitA;
		if(Math.abs(targetX-plxX) > moveCF) {
		if(plxX > targetX) plxX = plxX - Math.abs(plxX-targetX)/Spring;
		if(plxX < targetX) plxX = plxX + Math.abs(plxX-targetX)/Spring;
		} else plxX = targetX;
		if(targetY > LimitA) targetY = LimitA;
		if(targetY < -LimitA) targetY = -LimitA;
		if(Math.abs(targetY-plxY) > moveCF) {
		if(plxY > targetY) plxY = plxY - Math.abs(plxY-targetY)/Spring;
		if(plxY < targetY) plxY = plxY + Math.abs(plxY-targetY)/Spring;
        } else plxY = targetY;
        } else {
		// Until warm-up ends the angles are held at rest, so the target stays zero and plxX keeps
		// its last value.
		angleYst = WallpaperService.yCHsens*Inverse;
		angleXst = WallpaperService.xCHsens*Inverse;
	    }
        // Refills the rebuilt frame buffer with the layer texture (filePath2 or the bundled
        // layer1). Brush stamps are drawn on top of this image.
        if (frameDirty) {
		FBO.bind();
		glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT); 
		shPolygon.useProgram();
		pPolygon.Draw(shPolygon);
		FBO.unbind();
		frameDirty = false;
		}

        // This runs before the frame draws. The save flag was set by a touch in an earlier frame,
        // so the marker has shown for one frame, and the readback includes every stamp made before
        // the press.
        if (SaveFile){
			try {
				SaveTexture();
			} catch (IOException e) {
				e.printStackTrace();
			}
			SaveFile = false;
		}

		// Shifts the image by half the screen toward a corner so the user can reach that area;
		// brush stamps subtract the same offset so they line up with the shifted image.
		switch(CornerMode) {
            case 4: CMX=-0.5f; CMY=-0.5f; break;
            case 3: CMX=-0.5f; CMY=0.5f; break;
            case 2: CMX=0.5f; CMY=0.5f; break;
            case 1: CMX=0.5f; CMY=-0.5f; break;
            case 0: CMX=0.0f; CMY=0.0f;
		}

		// Portrait and landscape share one flow. Landscape only swaps in the narrower Touch
		// rectangles, X1Ht/X2Ht and different knob columns.
		if(HH > WW) {
			switch(CreateMode) {
            // Collapsed right button: a touch on it reopens the right panel; any other touch
            // stamps the brush.
            case 4:
            	if(NewTouch) {
				// touch position in normalized device coordinates
				touchX = x*2/WW-1.f;
				// Screen y grows downward while device y grows upward, so y = 0 maps to 1 and y =
				// HH maps to -1. For x, 540 on a 1080-wide screen gives 0.
				touchY = y*-2/HH+1f;
				if (touchX >btnRightRect1[0] && touchX < btnRightRect1[1]
					&& touchY < btnRightRect1[2] && touchY > btnRightRect1[3]) {
					// Recording time1 makes onTouchEvent ignore touches for the next 100 ms, so
					// the press that switched modes does not also stamp.
					time1=System.currentTimeMillis();
					CreateMode = 2;
				} else {
				// paint a brush stroke into the depth frame buffer
				glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
				// The default framebuffer is cleared before binding, so stamps build up in the
				// frame buffer and are never cleared.
				FBO.bind();
				shBrush.useProgram();
				// The shader receives 1-BO and 1-BW, so raising a slider lowers the value sent.
				shBrush.SendFloat1ToShader(1-BO);
				shBrush.SendFloat2ToShader(1-BW);
                // The stamp half-extent is (1-BS) times the aspect scale, so a larger BS gives a
                // smaller stamp. BS 0.5 gives a half-extent of 0.5·scaleX around the touch.
                quadX1=-(1.f-BS)*scaleX+touchX-CMX;
                quadY1=(1.f-BS)*scaleY+touchY-CMY;
                quadX2=(1.f-BS)*scaleX+touchX-CMX;
                quadY2=-(1.f-BS)*scaleY+touchY-CMY;
                pBrush.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pBrush.Draw(shBrush);
				FBO.unbind();
				}
				NewTouch = false;
            	}
				// Draw order matters for blending: the main image first, then the depth overlay
				// sampling the frame buffer, then the panel or button on top.
				glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT); 
				
				shMain.useProgram();
				shMain.SendFloat1ToShader(plxX);
				shMain.SendFloat2ToShader(plxY);
				shMain.SendFloat3ToShader(Point);
                quadX1=-centerX+CMX;
                quadX2=centerX+CMX;
                quadY1=centerY+CMY;
                quadY2=-centerY+CMY;
				pMain.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pMain.Draw(shMain);

				shDepth.useProgram();
				shDepth.SendFloat1ToShader(plxX);
				shDepth.SendFloat2ToShader(-plxY);
				shDepth.SendFloat3ToShader(DV);
				shDepth.SendFloat4ToShader(Point);
                quadX1=-centerX+CMX;
                quadX2=centerX+CMX;
                quadY1=centerY+CMY;
                quadY2=-centerY+CMY;
				pDepth.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pDepth.Draw(shDepth);

                shPanel.useProgram();
				// The collapsed button shows one small cell of the panel atlas inside its hit
				// rectangle, so what is drawn and what is tested match.
				pPanel.ShortTexturePlace(0.75f,CT[1],CT[2],0.125f);
				pPanel.ShortPolygonPlace(btnRightRect1[0],btnRightRect1[2],btnRightRect1[1],btnRightRect1[3]);
				pPanel.Draw(shPanel);
			break;
			// Collapsed left button; a mirror of case 4 that reopens the left panel.
			case 3:
				if(NewTouch) {
				touchX = x*2/WW-1.f;
				touchY = y*-2/HH+1.f;
				if (touchX >btnLeftRect1[0] && touchX < btnLeftRect1[1]
					&& touchY < btnLeftRect1[2] && touchY > btnLeftRect1[3]) {
					time1=System.currentTimeMillis();
					CreateMode = 1;
				} else { 
				glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
				FBO.bind();
				shBrush.useProgram();
				shBrush.SendFloat1ToShader(1-BO);
				shBrush.SendFloat2ToShader(1-BW);
                quadX1=-(1.f-BS)*scaleX+touchX-CMX;
                quadY1=(1.f-BS)*scaleY+touchY-CMY;
                quadX2=(1.f-BS)*scaleX+touchX-CMX;
                quadY2=-(1.f-BS)*scaleY+touchY-CMY;
                pBrush.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pBrush.Draw(shBrush);
				FBO.unbind();
				}
				NewTouch = false;
				}
				glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT); 
				
				shMain.useProgram();
				shMain.SendFloat1ToShader(plxX);
				shMain.SendFloat2ToShader(plxY);
				shMain.SendFloat3ToShader(Point);
                quadX1=-centerX+CMX;
                quadX2=centerX+CMX;
                quadY1=centerY+CMY;
                quadY2=-centerY+CMY;
				pMain.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pMain.Draw(shMain);
	
				shDepth.useProgram();
				shDepth.SendFloat1ToShader(plxX);
				shDepth.SendFloat2ToShader(-plxY);
				shDepth.SendFloat3ToShader(DV);
				shDepth.SendFloat4ToShader(Point);
                quadX1=-centerX+CMX;
                quadX2=centerX+CMX;
                quadY1=centerY+CMY;
                quadY2=-centerY+CMY;
				pDepth.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pDepth.Draw(shDepth);

				shPanel.useProgram();
				pPanel.ShortTexturePlace(CT[0],CT[1],0.25f,0.125f);
				pPanel.ShortPolygonPlace(btnLeftRect1[0],btnLeftRect1[2],btnLeftRect1[1],btnLeftRect1[3]);
				pPanel.Draw(shPanel);
			break;
			// Right editor panel. Touches inside the panel rectangle (x 0.4..1.0, y -0.8..0.9) are
			// tested against every button, since the rectangles do not overlap; touches outside
			// stamp the brush.
			case 2:
				if(NewTouch) {
				touchX = x*2/WW-1.f;
				touchY = y*-2/HH+1.f;
				if (touchX >-X2H && touchX < -X1H
					&& touchY < Y1H && touchY > Y2H) {
					time1=System.currentTimeMillis();
					if (touchX >btnRightRect1[0] && touchX < btnRightRect1[1]
						&& touchY < btnRightRect1[2] && touchY > btnRightRect1[3]) {
						CreateMode = 4;
					}
					if (touchX >btnRightRect2[0] && touchX < btnRightRect2[1]
						&& touchY < btnRightRect2[2] && touchY > btnRightRect2[3]) {
						modeFlag = true;
						CreateMode = 1;
					}
					if (touchX >btnRightRect3[0] && touchX < btnRightRect3[1]
						&& touchY < btnRightRect3[2] && touchY > btnRightRect3[3]) {
						SaveFile = true;
					}
					if (touchX >btnRightRect4[0] && touchX < btnRightRect4[1]
						&& touchY < btnRightRect4[2] && touchY > btnRightRect4[3]) {
						// Cycles the corner offset 0, 1, 2, 3, 4, then back to 0.
						CornerMode++;
						if(CornerMode > 4) CornerMode = 0;
					}

					if (touchX >btnRightRect5[0] && touchX < btnRightRect5[1]
						&& touchY < btnRightRect5[2] && touchY > btnRightRect5[3]) {
						// The strip runs from y 0.337 down to -0.01, and 2.95856 ≈ 1/0.338 maps it
						// to 0 at the top up to about 1.03 at the bottom. A touch at y 0.168 gives
						// 0.169·2.95856 ≈ 0.5.
						BW = (0.337f-touchY)*2.95856f;
					}
					if (touchX >btnRightRect6[0] && touchX < btnRightRect6[1]
						&& touchY < btnRightRect6[2] && touchY > btnRightRect6[3]) {
						BS = (0.337f-touchY)*2.95856f;
					}
					if (touchX >btnRightRect7[0] && touchX < btnRightRect7[1]
						&& touchY < btnRightRect7[2] && touchY > btnRightRect7[3]) {
						// The lower strips run from -0.3 to -0.65, and 2.857 ≈ 1/0.35 maps them to
						// 0..1. A touch at -0.475 gives 0.5.
						DV = (-0.300f-touchY)*2.857f;
					}
					if (touchX >btnRightRect8[0] && touchX < btnRightRect8[1]
						&& touchY < btnRightRect8[2] && touchY > btnRightRect8[3]) {
						BO = (-0.300f-touchY)*2.857f;
					}
					
				} else { 	
				glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
				FBO.bind();
				shBrush.useProgram();
				shBrush.SendFloat1ToShader(1-BO);
				shBrush.SendFloat2ToShader(1-BW);
                quadX1=-(1.f-BS)*scaleX+touchX-CMX;
                quadY1=(1.f-BS)*scaleY+touchY-CMY;
                quadX2=(1.f-BS)*scaleX+touchX-CMX;
                quadY2=-(1.f-BS)*scaleY+touchY-CMY;
                pBrush.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pBrush.Draw(shBrush);
				FBO.unbind();
				}
				NewTouch = false;
				}
				glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT); 
				
				shMain.useProgram();
				shMain.SendFloat1ToShader(plxX);
				shMain.SendFloat2ToShader(plxY);
				shMain.SendFloat3ToShader(Point);
                quadX1=-centerX+CMX;
                quadX2=centerX+CMX;
                quadY1=centerY+CMY;
                quadY2=-centerY+CMY;
				pMain.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pMain.Draw(shMain);
	
				shDepth.useProgram();
				shDepth.SendFloat1ToShader(plxX);
				shDepth.SendFloat2ToShader(-plxY);
				shDepth.SendFloat3ToShader(DV);
				shDepth.SendFloat4ToShader(Point);
                quadX1=-centerX+CMX;
                quadX2=centerX+CMX;
                quadY1=centerY+CMY;
                quadY2=-centerY+CMY;
				pDepth.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pDepth.Draw(shDepth);

                shPanel.useProgram();
				// The right panel is the left panel rectangle mirrored in x, spanning 0.4 to 1.0.
				quadX1=-X2H;
				quadX2=-X1H;
				quadY1=Y1H;
				quadY2=Y2H;
                // The right panel uses the right half of the panel atlas; the left panel uses the
                // left half.
                pPanel.ShortTexturePlace(0.5f,CT[1],CT[2],CT[3]);
                pPanel.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pPanel.Draw(shPanel);

				shSet.useProgram();
                // Knob position reverses the strip mapping, y = 0.337 - BW·0.338. The x centers
                // 0.55 and 0.85 are the middles of the 0.4..0.7 and 0.7..1.0 strip columns.
                quadX1=-SSX+0.55f;
                quadX2=SSX+0.55f;
                quadY1=SSY+0.337f-BW*0.338f;
                quadY2=-SSY+0.337f-BW*0.338f;
                pSet.ShortTexturePlace(CT[0],0.850f,CT[2],CT[3]);
                pSet.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pSet.Draw(shSet);

				shSet.useProgram();
                quadX1=-SSX+0.850f;
                quadX2=SSX+0.850f;
                quadY1=SSY+0.337f-BS*0.338f;
                quadY2=-SSY+0.337f-BS*0.338f;
                pSet.ShortTexturePlace(CT[0],0.850f,CT[2],CT[3]);
				pSet.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pSet.Draw(shSet);

				shSet.useProgram();
                quadX1=-SSX+0.55f;
                quadX2=SSX+0.55f;
                // Lower knobs use the lower strip mapping, y = -0.3 - DV·0.35, so DV 0.5 sits at
                // -0.475.
                quadY1=SSY-0.300f-DV*0.35f;
                quadY2=-SSY-0.300f-DV*0.35f;
                pSet.ShortTexturePlace(CT[0],0.850f,CT[2],CT[3]);
				pSet.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pSet.Draw(shSet);

				shSet.useProgram();
                quadX1=-SSX+0.850f;
                quadX2=SSX+0.850f;
                quadY1=SSY-0.300f-BO*0.35f;
                quadY2=-SSY-0.300f-BO*0.35f;
                pSet.ShortTexturePlace(CT[0],0.850f,CT[2],CT[3]);
				pSet.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pSet.Draw(shSet);
		
			break;
			// Left editor panel; the mirror of case 2. Its button at slot 2 opens the right panel.
			case 1:
				if(NewTouch) {
				touchX = x*2/WW-1.f;
				touchY = y*-2/HH+1.f;
				if (touchX >X1H && touchX < X2H
					&& touchY < Y1H && touchY > Y2H) {
					time1=System.currentTimeMillis();
					if (touchX >btnLeftRect1[0] && touchX < btnLeftRect1[1]
						&& touchY < btnLeftRect1[2] && touchY > btnLeftRect1[3]) {
						CreateMode = 3;
					}
					if (touchX >btnLeftRect2[0] && touchX < btnLeftRect2[1]
						&& touchY < btnLeftRect2[2] && touchY > btnLeftRect2[3]) {
						CreateMode = 2;
					}
					if (touchX >btnLeftRect3[0] && touchX < btnLeftRect3[1]
						&& touchY < btnLeftRect3[2] && touchY > btnLeftRect3[3]) {
						SaveFile = true;
					}
					if (touchX >btnLeftRect4[0] && touchX < btnLeftRect4[1]
						&& touchY < btnLeftRect4[2] && touchY > btnLeftRect4[3]) {
						CornerMode++;
						if(CornerMode > 4) CornerMode = 0;
					}

					if (touchX >btnLeftRect5[0] && touchX < btnLeftRect5[1]
						&& touchY < btnLeftRect5[2] && touchY > btnLeftRect5[3]) {
						BW = (0.337f-touchY)*2.95856f;
					}
					if (touchX >btnLeftRect6[0] && touchX < btnLeftRect6[1]
						&& touchY < btnLeftRect6[2] && touchY > btnLeftRect6[3]) {
						BS = (0.337f-touchY)*2.95856f;
					}
					if (touchX >btnLeftRect7[0] && touchX < btnLeftRect7[1]
						&& touchY < btnLeftRect7[2] && touchY > btnLeftRect7[3]) {
						DV = (-0.300f-touchY)*2.857f;
					}
					if (touchX >btnLeftRect8[0] && touchX < btnLeftRect8[1]
						&& touchY < btnLeftRect8[2] && touchY > btnLeftRect8[3]) {
						BO = (-0.300f-touchY)*2.857f;
					}
					
				} else { 	
				glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
				FBO.bind();
				shBrush.useProgram();
				shBrush.SendFloat1ToShader(1-BO);
				shBrush.SendFloat2ToShader(1-BW);
                quadX1=-(1.f-BS)*scaleX+touchX-CMX;
                quadY1=(1.f-BS)*scaleY+touchY-CMY;
                quadX2=(1.f-BS)*scaleX+touchX-CMX;
                quadY2=-(1.f-BS)*scaleY+touchY-CMY;
                pBrush.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pBrush.Draw(shBrush);
				FBO.unbind();
				}
				NewTouch = false;
				}
				glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT); 
				
				shMain.useProgram();
				shMain.SendFloat1ToShader(plxX);
				shMain.SendFloat2ToShader(plxY);
				shMain.SendFloat3ToShader(Point);
                quadX1=-centerX+CMX;
                quadX2=centerX+CMX;
                quadY1=centerY+CMY;
                quadY2=-centerY+CMY;
				pMain.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pMain.Draw(shMain);
	
				shDepth.useProgram();
				shDepth.SendFloat1ToShader(plxX);
				shDepth.SendFloat2ToShader(-plxY);
				shDepth.SendFloat3ToShader(DV);
				shDepth.SendFloat4ToShader(Point);
                quadX1=-centerX+CMX;
                quadX2=centerX+CMX;
                quadY1=centerY+CMY;
                quadY2=-centerY+CMY;
				pDepth.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pDepth.Draw(shDepth);

                shPanel.useProgram();
				quadX1=X1H;
				quadX2=X2H;
				quadY1=Y1H;
				quadY2=Y2H;
                pPanel.ShortTexturePlace(CT[0],CT[1],0.5f,CT[3]);
                pPanel.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pPanel.Draw(shPanel);

				shSet.useProgram();
                quadX1=-SSX-0.850f;
                quadX2=SSX-0.850f;
                quadY1=SSY+0.337f-BW*0.338f;
                quadY2=-SSY+0.337f-BW*0.338f;
                pSet.ShortTexturePlace(CT[0],0.850f,CT[2],CT[3]);
                pSet.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pSet.Draw(shSet);

				shSet.useProgram();
                quadX1=-SSX-0.55f;
                quadX2=SSX-0.55f;
                quadY1=SSY+0.337f-BS*0.338f;
                quadY2=-SSY+0.337f-BS*0.338f;
                pSet.ShortTexturePlace(CT[0],0.850f,CT[2],CT[3]);
				pSet.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pSet.Draw(shSet);

				shSet.useProgram();
                quadX1=-SSX-0.850f;
                quadX2=SSX-0.850f;
                quadY1=SSY-0.300f-DV*0.35f;
                quadY2=-SSY-0.300f-DV*0.35f;
                pSet.ShortTexturePlace(CT[0],0.850f,CT[2],CT[3]);
				pSet.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pSet.Draw(shSet);

				shSet.useProgram();
                quadX1=-SSX-0.55f;
                quadX2=SSX-0.55f;
                quadY1=SSY-0.300f-BO*0.35f;
                quadY2=-SSY-0.300f-BO*0.35f;
                pSet.ShortTexturePlace(CT[0],0.850f,CT[2],CT[3]);
				pSet.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pSet.Draw(shSet);
			break;
			// View-only mode draws only the main quad with no corner offset and does not read
			// touches.
			case 0:
			glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT); 
			
			shMain.useProgram();
			shMain.SendFloat1ToShader(plxX);
			shMain.SendFloat2ToShader(plxY);
			shMain.SendFloat3ToShader(Point);
            quadX1=-centerX;
            quadX2=centerX;
            quadY1=centerY;
            quadY2=-centerY;
			pMain.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
			pMain.Draw(shMain);
			}
		} else {
			// Landscape branch; same mode logic with the half-width touch rectangles.
			switch(CreateMode) {
            case 4:
            	if(NewTouch) {
				touchX = x*2/WW-1.f;
				touchY = y*-2/HH+1f;
				if (touchX >btnRightRectTouch1[0] && touchX < btnRightRectTouch1[1]
					&& touchY < btnRightRectTouch1[2] && touchY > btnRightRectTouch1[3]) {
					time1=System.currentTimeMillis();
					CreateMode = 2;
				} else {
				glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
				FBO.bind();
				shBrush.useProgram();
				shBrush.SendFloat1ToShader(1-BO);
				shBrush.SendFloat2ToShader(1-BW);
                quadX1=-(1.f-BS)*scaleX+touchX-CMX;
                quadY1=(1.f-BS)*scaleY+touchY-CMY;
                quadX2=(1.f-BS)*scaleX+touchX-CMX;
                quadY2=-(1.f-BS)*scaleY+touchY-CMY;
                pBrush.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pBrush.Draw(shBrush);
				FBO.unbind();
				}
				NewTouch = false;
            	}
				glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT); 
				
				shMain.useProgram();
				shMain.SendFloat1ToShader(plxX);
				shMain.SendFloat2ToShader(plxY);
				shMain.SendFloat3ToShader(Point);
                quadX1=-centerX+CMX;
                quadX2=centerX+CMX;
                quadY1=centerY+CMY;
                quadY2=-centerY+CMY;
				pMain.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pMain.Draw(shMain);

				shDepth.useProgram();
				shDepth.SendFloat1ToShader(plxX);
				shDepth.SendFloat2ToShader(-plxY);
				shDepth.SendFloat3ToShader(DV);
				shDepth.SendFloat4ToShader(Point);
                quadX1=-centerX+CMX;
                quadX2=centerX+CMX;
                quadY1=centerY+CMY;
                quadY2=-centerY+CMY;
				pDepth.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pDepth.Draw(shDepth);

                shPanel.useProgram();
				pPanel.ShortTexturePlace(0.75f,CT[1],CT[2],0.125f);
				pPanel.ShortPolygonPlace(btnRightRectTouch1[0],btnRightRectTouch1[2],btnRightRectTouch1[1],btnRightRectTouch1[3]);
				pPanel.Draw(shPanel);
			break;
			case 3:
				if(NewTouch) {
				touchX = x*2/WW-1.f;
				touchY = y*-2/HH+1.f;
				if (touchX >btnLeftRectTouch1[0] && touchX < btnLeftRectTouch1[1]
					&& touchY < btnLeftRectTouch1[2] && touchY > btnLeftRectTouch1[3]) {
					time1=System.currentTimeMillis();
					CreateMode = 1;
				} else { 
				glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
				FBO.bind();
				shBrush.useProgram();
				shBrush.SendFloat1ToShader(1-BO);
				shBrush.SendFloat2ToShader(1-BW);
                quadX1=-(1.f-BS)*scaleX+touchX-CMX;
                quadY1=(1.f-BS)*scaleY+touchY-CMY;
                quadX2=(1.f-BS)*scaleX+touchX-CMX;
                quadY2=-(1.f-BS)*scaleY+touchY-CMY;
                pBrush.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pBrush.Draw(shBrush);
				FBO.unbind();
				}
				NewTouch = false;
				}
				glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT); 
				
				shMain.useProgram();
				shMain.SendFloat1ToShader(plxX);
				shMain.SendFloat2ToShader(plxY);
				shMain.SendFloat3ToShader(Point);
                quadX1=-centerX+CMX;
                quadX2=centerX+CMX;
                quadY1=centerY+CMY;
                quadY2=-centerY+CMY;
				pMain.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pMain.Draw(shMain);
	
				shDepth.useProgram();
				shDepth.SendFloat1ToShader(plxX);
				shDepth.SendFloat2ToShader(-plxY);
				shDepth.SendFloat3ToShader(DV);
				shDepth.SendFloat4ToShader(Point);
                quadX1=-centerX+CMX;
                quadX2=centerX+CMX;
                quadY1=centerY+CMY;
                quadY2=-centerY+CMY;
				pDepth.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pDepth.Draw(shDepth);

				shPanel.useProgram();
				pPanel.ShortTexturePlace(CT[0],CT[1],0.25f,0.125f);
				pPanel.ShortPolygonPlace(btnLeftRectTouch1[0],btnLeftRectTouch1[2],btnLeftRectTouch1[1],btnLeftRectTouch1[3]);
				pPanel.Draw(shPanel);
			break;
			case 2:
			if(NewTouch) {
				touchX = x*2/WW-1.f;
				touchY = y*-2/HH+1.f;
				if (touchX >-X2Ht && touchX < -X1Ht
					&& touchY < Y1H && touchY > Y2H) {
					time1=System.currentTimeMillis();
					if (touchX >btnRightRectTouch1[0] && touchX < btnRightRectTouch1[1]
						&& touchY < btnRightRectTouch1[2] && touchY > btnRightRectTouch1[3]) {
						CreateMode = 4;
					}
					if (touchX >btnRightRectTouch2[0] && touchX < btnRightRectTouch2[1]
						&& touchY < btnRightRectTouch2[2] && touchY > btnRightRectTouch2[3]) {
						modeFlag = true;
						CreateMode = 1;
					}
					if (touchX >btnRightRectTouch3[0] && touchX < btnRightRectTouch3[1]
						&& touchY < btnRightRectTouch3[2] && touchY > btnRightRectTouch3[3]) {
						SaveFile = true;
					}
					if (touchX >btnRightRectTouch4[0] && touchX < btnRightRectTouch4[1]
						&& touchY < btnRightRectTouch4[2] && touchY > btnRightRectTouch4[3]) {
						CornerMode++;
						if(CornerMode > 4) CornerMode = 0;
					}

					if (touchX >btnRightRectTouch5[0] && touchX < btnRightRectTouch5[1]
						&& touchY < btnRightRectTouch5[2] && touchY > btnRightRectTouch5[3]) {
						BW = (0.337f-touchY)*2.95856f;
					}
					if (touchX >btnRightRectTouch6[0] && touchX < btnRightRectTouch6[1]
						&& touchY < btnRightRectTouch6[2] && touchY > btnRightRectTouch6[3]) {
						BS = (0.337f-touchY)*2.95856f;
					}
					if (touchX >btnRightRectTouch7[0] && touchX < btnRightRectTouch7[1]
						&& touchY < btnRightRectTouch7[2] && touchY > btnRightRectTouch7[3]) {
						DV = (-0.300f-touchY)*2.857f;
					}
					if (touchX >btnRightRectTouch8[0] && touchX < btnRightRectTouch8[1]
						&& touchY < btnRightRectTouch8[2] && touchY > btnRightRectTouch8[3]) {
						BO = (-0.300f-touchY)*2.857f;
					}
					
				} else { 	
				glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
				FBO.bind();
				shBrush.useProgram();
				shBrush.SendFloat1ToShader(1-BO);
				shBrush.SendFloat2ToShader(1-BW);
                quadX1=-(1.f-BS)*scaleX+touchX-CMX;
                quadY1=(1.f-BS)*scaleY+touchY-CMY;
                quadX2=(1.f-BS)*scaleX+touchX-CMX;
                quadY2=-(1.f-BS)*scaleY+touchY-CMY;
                pBrush.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pBrush.Draw(shBrush);
				FBO.unbind();
				}
				NewTouch = false;
			}
				glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT); 
				
				shMain.useProgram();
				shMain.SendFloat1ToShader(plxX);
				shMain.SendFloat2ToShader(plxY);
				shMain.SendFloat3ToShader(Point);
                quadX1=-centerX+CMX;
                quadX2=centerX+CMX;
                quadY1=centerY+CMY;
                quadY2=-centerY+CMY;
				pMain.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pMain.Draw(shMain);
	
				shDepth.useProgram();
				shDepth.SendFloat1ToShader(plxX);
				shDepth.SendFloat2ToShader(-plxY);
				shDepth.SendFloat3ToShader(DV);
				shDepth.SendFloat4ToShader(Point);
                quadX1=-centerX+CMX;
                quadX2=centerX+CMX;
                quadY1=centerY+CMY;
                quadY2=-centerY+CMY;
				pDepth.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pDepth.Draw(shDepth);

                shPanel.useProgram();
				quadX1=-X2Ht;
				quadX2=-X1Ht;
				quadY1=Y1H;
				quadY2=Y2H;
                pPanel.ShortTexturePlace(0.5f,CT[1],CT[2],CT[3]);
                pPanel.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pPanel.Draw(shPanel);

				shSet.useProgram();
                // Knob x centers 0.777 and 0.925 are roughly the middles of the 0.70..0.85 and
                // 0.85..1.00 landscape strip columns.
                quadX1=-SSX+0.777f;
                quadX2=SSX+0.777f;
                quadY1=SSY+0.337f-BW*0.338f;
                quadY2=-SSY+0.337f-BW*0.338f;
                pSet.ShortTexturePlace(CT[0],0.850f,CT[2],CT[3]);
                pSet.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pSet.Draw(shSet);

				shSet.useProgram();
                quadX1=-SSX+0.925f;
                quadX2=SSX+0.925f;
                quadY1=SSY+0.337f-BS*0.338f;
                quadY2=-SSY+0.337f-BS*0.338f;
                pSet.ShortTexturePlace(CT[0],0.850f,CT[2],CT[3]);
				pSet.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pSet.Draw(shSet);

				shSet.useProgram();
                quadX1=-SSX+0.777f;
                quadX2=SSX+0.777f;
                quadY1=SSY-0.300f-DV*0.35f;
                quadY2=-SSY-0.300f-DV*0.35f;
                pSet.ShortTexturePlace(CT[0],0.850f,CT[2],CT[3]);
				pSet.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pSet.Draw(shSet);

				shSet.useProgram();
                quadX1=-SSX+0.925f;
                quadX2=SSX+0.925f;
                quadY1=SSY-0.300f-BO*0.35f;
                quadY2=-SSY-0.300f-BO*0.35f;
                pSet.ShortTexturePlace(CT[0],0.850f,CT[2],CT[3]);
				pSet.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pSet.Draw(shSet);
		
			break;
			case 1:
			if(NewTouch) {
				touchX = x*2/WW-1.f;
				touchY = y*-2/HH+1.f;
				if (touchX >X1Ht && touchX < X2Ht
					&& touchY < Y1H && touchY > Y2H) {
					time1=System.currentTimeMillis();
					if (touchX >btnLeftRectTouch1[0] && touchX < btnLeftRectTouch1[1]
						&& touchY < btnLeftRectTouch1[2] && touchY > btnLeftRectTouch1[3]) {
						CreateMode = 3;
					}
					if (touchX >btnLeftRectTouch2[0] && touchX < btnLeftRectTouch2[1]
						&& touchY < btnLeftRectTouch2[2] && touchY > btnLeftRectTouch2[3]) {
						CreateMode = 2;
					}
					if (touchX >btnLeftRectTouch3[0] && touchX < btnLeftRectTouch3[1]
						&& touchY < btnLeftRectTouch3[2] && touchY > btnLeftRectTouch3[3]) {
						SaveFile = true;
					}
					if (touchX >btnLeftRectTouch4[0] && touchX < btnLeftRectTouch4[1]
						&& touchY < btnLeftRectTouch4[2] && touchY > btnLeftRectTouch4[3]) {
						CornerMode++;
						if(CornerMode > 4) CornerMode = 0;
					}

					if (touchX >btnLeftRectTouch5[0] && touchX < btnLeftRectTouch5[1]
						&& touchY < btnLeftRectTouch5[2] && touchY > btnLeftRectTouch5[3]) {
						BW = (0.337f-touchY)*2.95856f;
					}
					if (touchX >btnLeftRectTouch6[0] && touchX < btnLeftRectTouch6[1]
						&& touchY < btnLeftRectTouch6[2] && touchY > btnLeftRectTouch6[3]) {
						BS = (0.337f-touchY)*2.95856f;
					}
					if (touchX >btnLeftRectTouch7[0] && touchX < btnLeftRectTouch7[1]
						&& touchY < btnLeftRectTouch7[2] && touchY > btnLeftRectTouch7[3]) {
						DV = (-0.300f-touchY)*2.857f;
					}
					if (touchX >btnLeftRectTouch8[0] && touchX < btnLeftRectTouch8[1]
						&& touchY < btnLeftRectTouch8[2] && touchY > btnLeftRectTouch8[3]) {
						BO = (-0.300f-touchY)*2.857f;
					}
					
				} else { 	
				glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
				FBO.bind();
				shBrush.useProgram();
				shBrush.SendFloat1ToShader(1-BO);
				shBrush.SendFloat2ToShader(1-BW);
                quadX1=-(1.f-BS)*scaleX+touchX-CMX;
                quadY1=(1.f-BS)*scaleY+touchY-CMY;
                quadX2=(1.f-BS)*scaleX+touchX-CMX;
                quadY2=-(1.f-BS)*scaleY+touchY-CMY;
                pBrush.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pBrush.Draw(shBrush);
				FBO.unbind();
				}
				NewTouch = false;
			}
				glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT); 
				
				shMain.useProgram();
				shMain.SendFloat1ToShader(plxX);
				shMain.SendFloat2ToShader(plxY);
				shMain.SendFloat3ToShader(Point);
                quadX1=-centerX+CMX;
                quadX2=centerX+CMX;
                quadY1=centerY+CMY;
                quadY2=-centerY+CMY;
				pMain.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pMain.Draw(shMain);
	
				shDepth.useProgram();
				shDepth.SendFloat1ToShader(plxX);
				shDepth.SendFloat2ToShader(-plxY);
				shDepth.SendFloat3ToShader(DV);
				shDepth.SendFloat4ToShader(Point);
                quadX1=-centerX+CMX;
                quadX2=centerX+CMX;
                quadY1=centerY+CMY;
                quadY2=-centerY+CMY;
				pDepth.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pDepth.Draw(shDepth);

                shPanel.useProgram();
				quadX1=X1Ht;
				quadX2=X2Ht;
				quadY1=Y1H;
				quadY2=Y2H;
                pPanel.ShortTexturePlace(CT[0],CT[1],0.5f,CT[3]);
                pPanel.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pPanel.Draw(shPanel);

				shSet.useProgram();
                quadX1=-SSX-0.925f;
                quadX2=SSX-0.925f;
                quadY1=SSY+0.337f-BW*0.338f;
                quadY2=-SSY+0.337f-BW*0.338f;
                pSet.ShortTexturePlace(CT[0],0.850f,CT[2],CT[3]);
                pSet.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pSet.Draw(shSet);

				shSet.useProgram();
                quadX1=-SSX-0.777f;
                quadX2=SSX-0.777f;
                quadY1=SSY+0.337f-BS*0.338f;
                quadY2=-SSY+0.337f-BS*0.338f;
                pSet.ShortTexturePlace(CT[0],0.850f,CT[2],CT[3]);
				pSet.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pSet.Draw(shSet);

				shSet.useProgram();
                quadX1=-SSX-0.925f;
                quadX2=SSX-0.925f;
                quadY1=SSY-0.300f-DV*0.35f;
                quadY2=-SSY-0.300f-DV*0.35f;
                pSet.ShortTexturePlace(CT[0],0.850f,CT[2],CT[3]);
				pSet.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pSet.Draw(shSet);

				shSet.useProgram();
                quadX1=-SSX-0.777f;
                quadX2=SSX-0.777f;
                quadY1=SSY-0.300f-BO*0.35f;
                quadY2=-SSY-0.300f-BO*0.35f;
                pSet.ShortTexturePlace(CT[0],0.850f,CT[2],CT[3]);
				pSet.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
				pSet.Draw(shSet);
			break;
			case 0:
			glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT); 
			
			shMain.useProgram();
			shMain.SendFloat1ToShader(plxX);
			shMain.SendFloat2ToShader(plxY);
			shMain.SendFloat3ToShader(Point);
            quadX1=-centerX;
            quadX2=centerX;
            quadY1=centerY;
            quadY2=-centerY;
			pMain.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
			pMain.Draw(shMain);
			}

		}
		// Save marker: a centered quad from the objects atlas, sized by the aspect scale, drawn
		// only on the frame where the save was requested.
		if (SaveFile){
			shSet.useProgram();
			quadX1=-scaleX*0.3f;
			quadY1=scaleY*0.3f/1.3f;
			quadX2=scaleX*0.3f;
			quadY2=-scaleY*0.3f/1.3f;
			pSet.ShortTexturePlace(CT[0],0.5f,CT[2],0.85f);
			pSet.ShortPolygonPlace(quadX1,quadY1,quadX2,quadY2);
			pSet.Draw(shSet);
		}
    }
	
	// reads the depth frame buffer back and stores it as depth.png
	public void SaveTexture() throws IOException {
		// Holds four RGBA bytes per pixel at surface size; 1080×1920 needs 8,294,400 bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(WW*HH*4);
		buffer.order(ByteOrder.nativeOrder());
		glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT); 
		FBO.bind();
		glReadPixels(0, 0, WW, HH, GL_RGBA, GL_UNSIGNED_BYTE, buffer);
		FBO.unbind();
        // copyPixelsFromBuffer takes the bytes in their RGBA order into the ARGB_8888 bitmap
        // without conversion.
        Bitmap bitmap = Bitmap.createBitmap(WW, HH, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
		
        // GL rows start at the bottom, so the bitmap is flipped vertically before saving.
        Matrix flip = new Matrix();
        flip.postScale(1f, -1f);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, true);
        try {
	           // Writes to app-private storage; PNG is lossless, so the 90 quality argument has no
	           // effect on it.
	           stream = context.openFileOutput("depth.png", Context.MODE_PRIVATE);
               bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);

                stream.close();
                // The saved file becomes filePath2, and is also stored as file_path2, so the next
                // onSurfaceCreated loads it as the layer texture that refills the frame buffer.
                SettingsActivity.filePath2 = context.getFileStreamPath("depth.png").getPath();
                SharedPreferences sp = context.getSharedPreferences(WallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("file_path2", SettingsActivity.filePath2);
                editor.commit();
        } catch (IOException e) {
                e.printStackTrace();
        }
	}

	/**
	 * Only raises NewTouch; drawing happens on the GL thread in onDrawFrame. Both are synchronized,
	 * so a touch waits for the frame that reads the touch fields to end.
	 */
	public synchronized boolean onTouchEvent(MotionEvent event) {
		x = event.getX();
		y = event.getY();
		time2 = System.currentTimeMillis();
		time3 = time2-time1;
			// A touch counts only if both x and y differ from the previous event; a move along a
			// pure row or column is dropped.
			if(x != oldX && y != oldY) {
			// time3 is the time since the last button hit (time1); anything within 100 ms is
			// ignored so one press does not act twice.
			if(time3 > 100) {
				NewTouch = true;
			}
			} 
		oldX = x;
		oldY = y;
		return true;
	}

	public void onSensorChanged(SensorEvent event) {
	}

}
