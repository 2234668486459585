/*
 * Runs an OpenGL ES 2 live wallpaper whose engine turns motion-sensor readings into public static
 * tilt values and redraws only on request. The engine prefers the gyroscope and falls back to the
 * accelerometer. Each sample is low-pass filtered into xCHsens and yCHsens. Settings come from
 * shared preferences in onCreate and again whenever one key changes. While the wallpaper is
 * visible and not paused, reqRend reposts itself every 1000/fps milliseconds. Sensors are
 * unregistered when the wallpaper is hidden or destroyed.
 */
package com.quadalin.lwp;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

public class WallpaperService extends GLWallpaperService {

	/**
	 * Horizontal and vertical tilt results: the gyroscope path adds to them on each sample, while
	 * the accelerometer path overwrites them with angles in degrees.
	 */
	public static float xCHsens=0; 
	public static float yCHsens=0;
	
	
	/**
	 * Low-pass filtered sensor components; the accelerometer path rescales them to unit length
	 * after filtering, so the next blend starts from the normalized value.
	 */
	public static float filteredX;
	public static float filteredY;
	public static float filteredZ;

	/**
	 * Filtered accelerometer components taken before normalization, with X and Y swapped; Axis is
	 * 0, or 5 to 8 when the device faces down, chosen by their signs.
	 */
	public static float Xaxis; 
	public static float Yaxis; 
	public static float Zaxis; 
	public static int Axis;
	public static float shift;
	public static float limit;
	public static float point;

	public static int Parallax=100;

	/**
	 * Percent of the previous filtered value kept on each sample: 0 gives no smoothing, and 100
	 * freezes the filtered value.
	 */
	public static int SensFilter=50;
	
	public static boolean Smooth=false;
	
	/**
	 * Frame period is 1000/fps whole milliseconds, so 40 gives 25 ms; it must be positive, since
	 * reqRend divides by it.
	 */
	public static int fps = 40;
	public static boolean OFF=false;
	public static int mBGimage;

	public static float Scale;

	public static int RatioSet;

	public static boolean ACenter=true;

	public static boolean SDelay=true;

	public static boolean Demo;

	public static boolean CM;

	public static boolean Pause;

	public static boolean external;
	
	
	/**
	 * Sensor event timestamps are in nanoseconds; this converts them to seconds.
	 */
	public static final float NS2S = 1.0f/1000000000.0f;
	public static final String SHARED_PREFS_NAME="SettingsActivity";
	private OGLconfig configChooser; 
	Sensor sensorGyro;
	Sensor sensorAccel;
	/**
	 * After onCreate at most one of these is true, because finding a gyroscope clears accel.
	 */
	boolean gyro=false;
	boolean accel=false;
	float[] valuesAccel = new float[3];
	float[] valuesGyro = new float[3];
	/**
	 * Time of the previous gyroscope event; 0 means no earlier sample to integrate from.
	 */
	private long timestamp;
	private SensorManager sm;

 	

 	
  @Override
  public Engine onCreateEngine()
  {
    return new WallpaperEngine();
  }

  

  class WallpaperEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener,SensorEventListener { 
	 
	  private GL10 unused;
	  private Handler mHandler = new Handler();
	  /**
	   * Calls reqRend, which posts this runnable again, so each run schedules the next frame.
	   */
	  private final Runnable mDrawRa = new Runnable() {
      public void run() {
            reqRend();
        }
};

GLRenderer renderer;

  private SharedPreferences mPreferences;

  /**
   * The call with a null key changes nothing, because onSharedPreferenceChanged only acts on a
   * named key; the stored values are read in onCreate instead.
   */
  public WallpaperEngine(){
	  super();  
	  setEGLContextClientVersion(2);
      renderer = new GLRenderer();
   	  renderer.setContext(getBaseContext());
   	  setRenderer(renderer);
   	  // render only when requested
   	  setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

   	mPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
   	mPreferences.registerOnSharedPreferenceChangeListener(this);
   	onSharedPreferenceChanged(mPreferences,null);

  
  }
  
  @Override
  public void onDestroy() {
      // Stops sensor delivery and drops any queued frame callback so the draw loop ends with the
      // engine.
      sm.unregisterListener(this);
      mHandler.removeCallbacks(mDrawRa);
      renderer = null;
      super.onDestroy();
  }

  @Override
  public void onCreate(SurfaceHolder surfaceHolder) {
      super.onCreate(surfaceHolder);
      setTouchEventsEnabled(true);
  
      sm = (SensorManager) getSystemService(SENSOR_SERVICE);
      PackageManager localPackageManager = getPackageManager();
      
      gyro = localPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
      accel = localPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);

      // Gyroscope is preferred; clearing accel makes onSensorChanged use only the gyroscope path.
      if (gyro) {
          sensorGyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
          sm.registerListener(this,
          		sensorGyro, SensorManager.SENSOR_DELAY_GAME);
          accel = false;
      }
      if (accel){
    	  sensorAccel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    	  sm.registerListener(this,
    			  sensorAccel, SensorManager.SENSOR_DELAY_GAME);
      }
      if (!gyro && !accel)
      	WallpaperService.OFF = true; // no motion sensor available

      
      // Numeric settings are stored as strings and parsed here; a non-numeric value throws
      // NumberFormatException.
      mBGimage = Integer.parseInt(mPreferences.getString("texture","0"));
      fps = Integer.parseInt(mPreferences.getString("fps","40"));
      ACenter = mPreferences.getBoolean("acenter",true);
      SDelay = mPreferences.getBoolean("delay",true);
      Demo = mPreferences.getBoolean("demo",false);
      shift = Integer.parseInt(mPreferences.getString("shift","0"));
      point = Integer.parseInt(mPreferences.getString("point","0"));
      limit = Integer.parseInt(mPreferences.getString("limit","0"));
      SensFilter = Integer.parseInt(mPreferences.getString("sensfilter","50"));
      
      SettingsActivity.filePath1 = mPreferences.getString("file_path1", null);
      SettingsActivity.filePath2 = mPreferences.getString("file_path2", null);
      
      CM = mPreferences.getBoolean("cmode",false);
      if(CM){
      	GLRenderer.CreateMode=1;
      }else{
    	  GLRenderer.CreateMode=0;
      }
 
  }

  
  void reqRend(){
	 // Removing the pending post first keeps at most one callback queued, even when both
	 // onVisibilityChanged and the runnable call this; while paused nothing is reposted, so the
	 // loop stops until the next call.
	 mHandler.removeCallbacks(mDrawRa);
	if(!Pause){	
		mHandler.postDelayed(mDrawRa, 1000 /fps);
	requestRender();

	}
  }
  

		@Override
		public void onTouchEvent(MotionEvent event) {
			 super.onTouchEvent(event);
		   			renderer.onTouchEvent(event);
		    }
		
			@Override
			public void onSharedPreferenceChanged(  
					SharedPreferences preferences,String changedKey){
				// Only the named key is read again; CreateMode is then recomputed from CM after
				// any change.
				if(changedKey!=null){
				if(changedKey.equals("cmode")){
				   	   CM = mPreferences.getBoolean("cmode",false);
	  			}			
				if(changedKey.equals("fps")){
					fps = Integer.parseInt(preferences.getString("fps","25"));
				}
				if(changedKey.equals("acenter")){
					ACenter = mPreferences.getBoolean("acenter",true);
				}
				if(changedKey.equals("delay")){
					SDelay = mPreferences.getBoolean("delay",true);
				}
				if(changedKey.equals("demo")){
					Demo = mPreferences.getBoolean("demo",false);
				}
				if(changedKey.equals("shift")){
					shift = Integer.parseInt(preferences.getString("shift","0"));
				}
				if(changedKey.equals("point")){
					point = Integer.parseInt(preferences.getString("point","0"));
				}
				if(changedKey.equals("limit")){
					limit = Integer.parseInt(preferences.getString("limit","0"));
				}
				if(changedKey.equals("sensfilter")){
					SensFilter = Integer.parseInt(preferences.getString("sensfilter","50"));
				}
				
				if(CM){
					GLRenderer.CreateMode=1;
				}else{
					GLRenderer.CreateMode=0;
				}
				}
			}


			@Override
			public void onVisibilityChanged(boolean visible) {
				super.onVisibilityChanged(visible);
				if (visible)
				{ 
					// Restarts the frame loop, then registers sensors with the same
					// gyroscope-first choice as onCreate.
					reqRend();
		              sm = (SensorManager) getSystemService(SENSOR_SERVICE);		      
		              PackageManager localPackageManager = getPackageManager();
		              
		              gyro = localPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
		              accel = localPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);

		              if (gyro) {
		                  sensorGyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		                  sm.registerListener(this,
		                  		sensorGyro, SensorManager.SENSOR_DELAY_GAME);
		                  accel = false;
		              }
		              if (accel){
		            	  sensorAccel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		            	  sm.registerListener(this,
		            			  sensorAccel, SensorManager.SENSOR_DELAY_GAME);
		              }			
				}
				else
				{
					
				      // Unregisters every sensor this engine listens to while the wallpaper is
				      // hidden.
				      sm.unregisterListener(this);
				      // the first gyroscope sample after showing again starts the clock anew
				      timestamp = 0;
					
				}
			}


			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				
			}


			@Override
			public void onSensorChanged(SensorEvent event) {
				 // Each sensor type writes its own array, so the last reading of the other type is
				 // kept.
				 switch (event.sensor.getType())
			      {
			      case Sensor.TYPE_ACCELEROMETER:
			        valuesAccel[0] = event.values[0];
			        valuesAccel[1] = event.values[1];
			        valuesAccel[2] = event.values[2];
			        break;
			      case Sensor.TYPE_GYROSCOPE:
			        valuesGyro[0] = event.values[0];
			        valuesGyro[1] = event.values[1];
			        valuesGyro[2] = event.values[2];
			        
			        break;
			      }
			      // Only the X and Y rotation rates are filtered here; Z is ignored.
			      if (gyro){
			     // approximation sens smoothing 
				 	filteredX=filteredX*(SensFilter/100.0f)+valuesGyro[0]*(1.0f-(SensFilter/100.0f));
				  	filteredY=filteredY*(SensFilter/100.0f)+valuesGyro[1]*(1.0f-(SensFilter/100.0f));
 
				    // integrate the angular rate over the time since the last sample
				    if (timestamp != 0) {
				        // Example: filteredY 0.2 rad/s and dT 0.02 s add 0.2 × 0.02 × 50 = 0.2 to
				        // xCHsens, while rotation about X moves yCHsens the opposite way.
				        final float dT = (event.timestamp - timestamp) * NS2S ;
				        
				    	xCHsens =xCHsens+ filteredY * dT *50.0f; 
				    	yCHsens = yCHsens- filteredX * dT *50.0f; 
				    }
 
				    timestamp = event.timestamp;
	
			      }
		  
			      if (accel && !gyro){
			    	  	filteredX=filteredX*(SensFilter/100.0f)+valuesAccel[0]*(1.0f-(SensFilter/100.0f));
			  		filteredY=filteredY*(SensFilter/100.0f)+valuesAccel[1]*(1.0f-(SensFilter/100.0f));
			  		filteredZ=filteredZ*(SensFilter/100.0f)+valuesAccel[2]*(1.0f-(SensFilter/100.0f));
			    
		        		Axis=0;
		    	    	// Later sign tests use these values from before normalization.
		    	    	Yaxis=filteredX;
		    	    	Xaxis=filteredY;
		    	    	Zaxis=filteredZ;
			    	  	double vLength=Math.sqrt(filteredX * filteredX + filteredY * filteredY + filteredZ * filteredZ);
		    	    	// normalize the filtered gravity vector in place
		    	    	if(vLength!=0.0){
		    	    		filteredX=(float)(filteredX/vLength);
		    	    		filteredY=(float)(filteredY/vLength);
		    	    		filteredZ=(float)(filteredZ/vLength);
		    	    	}
		    	    	// Negated atan2 of x over z in degrees: x 0.5, z 0.866 gives -30. When the
		    	    	// raw z reading is exactly 0, the previous value is kept.
		    	    	if(valuesAccel[2]!=0.0f){
		    	    		xCHsens = (float)(Math.atan2(filteredX, filteredZ)*-1.0f*180/Math.PI);
		    	    	}				
		    			// Negated elevation of y over the horizontal magnitude, in degrees: y 0.5
		    			// with horizontal 0.866 gives -30. When the magnitude is exactly 0 the
		    			// value stays 0.
		    			yCHsens = (float) Math.sqrt(filteredX * filteredX + filteredZ * filteredZ);
		    			if(yCHsens!=0.0f){
		    				yCHsens = (float)(Math.atan2(filteredY, yCHsens)*-1.0f*180/Math.PI);
		    			}

			
		
		    	    	// Facing down, atan2 lands beyond ±90; these cases mirror it. Example: x
		    	    	// 0.5, z -0.866 gives -150, and -180 - (-150) = -30, the same as facing
		    	    	// up.
		    	    	if(Xaxis>=0.0f && Yaxis>=0.0f && Zaxis<0.0f){
		    	    		Axis=5;
		    	    		xCHsens=-180-xCHsens;
		    	    	}
		    	    	if(Xaxis>=0.0f && Yaxis<0.0f && Zaxis<0.0f){
		    	    		Axis=6;
		    	    		xCHsens=180-xCHsens;
		    	    	}
		    	    	if(Xaxis<0.0f && Yaxis>=0.0f && Zaxis<0.0f){
		    	    		Axis=7;
		    	    		xCHsens=-180-xCHsens;
		    	    	}
		    	    	if(Xaxis<0.0f && Yaxis<0.0f && Zaxis<0.0f){
		    	    		Axis=8;
		    	    		xCHsens=180-xCHsens;
		    	    	}
		    		
		    			// damp the horizontal angle near vertical tilt
		    			if(yCHsens<-70.0f)xCHsens=(xCHsens*(yCHsens+90.0f)*0.05f);
		    			// The factor falls linearly from 1 at 70 degrees to 0 at 90, so at 80
		    			// degrees xCHsens is halved; the lower branch does the same below -70.
		    			if(yCHsens>70.0f)xCHsens=(xCHsens*(90.0f-yCHsens)*0.05f);
		        
			      }

				
			}

  
  }

}
