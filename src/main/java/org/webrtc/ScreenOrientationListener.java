/*
 * Converts raw sensor angles into one of four screen orientations held in a static field shared by
 * every instance and by the static helpers. onOrientationChanged buckets each angle with
 * toScreenOrientation, stores it on change, notifies the subclass and can flip audio output. A
 * ContentObserver, registered in enable and removed in disable, watches the system auto-rotate
 * setting and starts the sensor when rotation is unlocked. The static helpers use the stored
 * orientation to map points, face coordinates and camera degrees between rotated frames.
 */
package org.webrtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import org.webrtc.voiceengine.WebRtcAudioManager;

public abstract class ScreenOrientationListener extends OrientationEventListener {
    public static final int SCREEN_ORIENTATION_0 = 0;
    public static final int SCREEN_ORIENTATION_90 = 90;
    public static final int SCREEN_ORIENTATION_180 = 180;
    public static final int SCREEN_ORIENTATION_270 = 270;
    /**
     * Returned by toScreenOrientation for angles between buckets; onOrientationChanged ignores it
     * and keeps the previous value.
     */
    public static final int SCREEN_ORIENTATION_UNKNOWN = -1;
    /**
     * Produced only by getDisplayOrientation, for rotation values of 4 or more.
     */
    public static final int SCREEN_ORIENTATION_360 = 360;
    /**
     * Half-width in degrees of each bucket: the ranges are [350,360) with [0,10), [80,100),
     * [170,190) and [260,280), so an angle such as 45 is UNKNOWN.
     */
    private static final int ROTATION_THRESHOLD = 10;
    /**
     * Starts at 0 and is written by onOrientationChanged and setScreenOrientationManually.
     */
    private static int sCurrentOrientation;
    /**
     * Written only as a side effect of the three-argument toDisplayOrientation.
     */
    private static boolean mIsFacingBack;
    private final Context mContext;
    /**
     * Keeps the content observer registered at most once between enable and disable.
     */
    private boolean mEnabled = false;
    private RotationSettingObserver mRotationSettingObserver;

    public ScreenOrientationListener(Context context) {
        super(context, SensorManager.SENSOR_DELAY_UI); 
        this.mContext = context;
        this.mRotationSettingObserver = new RotationSettingObserver();
    }

    public static int getCurrentOrientation() {
        return sCurrentOrientation;
    }
    
    /**
     * Sets the orientation without the sensor or a subclass callback, applying the same audio rule
     * as onOrientationChanged (reverse output only at 270).
     */
    public static void setScreenOrientationManually( int sCurrentOrientation2) {
    	sCurrentOrientation = sCurrentOrientation2;
    	if( WebRtcAudioManager.getReverseDynamicAudioDeviceIOControl()) {
    		WebRtcAudioManager.setReverseAudioOutput( sCurrentOrientation == 270);
    	}
    }

    /**
     * Only exact 0 or 180 count; 90, 270, -1 and 360 are all treated as not portrait.
     */
    public static boolean isPortrait(int orientation) {
        return orientation == 0 || orientation == 180;
    }

	/**
	 * Maps the display rotation to an orientation in degrees.
	 */
    public static int getDisplayOrientation(WindowManager windowManager) {
    	Display display = windowManager.getDefaultDisplay();
        int displayRotation = display.getRotation();
        int deviceOrientation = 0;
    	// ROTATION_90 and ROTATION_270 map crosswise, to 270 and 90, matching toScreenOrientation,
    	// where a sensor angle near 90 yields 270.
    	if (displayRotation == Surface.ROTATION_0) {
            deviceOrientation = SCREEN_ORIENTATION_0;
        } else if (displayRotation == Surface.ROTATION_90) {
        	deviceOrientation = SCREEN_ORIENTATION_270;
        } else if (displayRotation == Surface.ROTATION_180) {
        	deviceOrientation = SCREEN_ORIENTATION_180;
        } else if (displayRotation == Surface.ROTATION_270){
        	deviceOrientation = SCREEN_ORIENTATION_90;
        } else if (displayRotation >= 4) {
        	deviceOrientation = SCREEN_ORIENTATION_360;
        }
    	
        return deviceOrientation;
    }
    
    /**
     * Example: current 270 plus 180 gives 450 % 360 = 90; a negative sum stays negative, because
     * Java's % keeps the sign.
     */
    public static int toDisplayOrientation(int intDegree) {
    	return (ScreenOrientationListener.getCurrentOrientation() + intDegree) % 360;
    }
    
    /**
     * This translation is useful in video filter module,
     * when you filter a face, you need to calculate its coordinate for later filter
     */
    public static float[] getXY_rotatePoint4Filter(float x,float  y, int w, int h, int degree ) {
    	float relx = x/h, rely = y/w;
    	switch (degree) {
    	case SCREEN_ORIENTATION_0 :
    		{
    		relx = y/h;
    		rely = x/w;
    		}
    		break;
    	case SCREEN_ORIENTATION_90 :
    		relx = 1.0f-relx;
    		break;
    	case SCREEN_ORIENTATION_180 :
    		relx = 1.0f-y/h;
    		rely = 1.0f-x/w;
    		break;
    	case SCREEN_ORIENTATION_270 :
    		rely = 1.0f-rely;
    		break;
    	default:
    		rely = 1.0f-rely;
    		break;
    	}
    	float[] f = new float[2];
    	f[0] = (float)relx;
    	f[1] = (float)rely;
    	return f;
    }

    /**
     * Each case makes the same assignments as getXY_rotatePoint4Filter, so the result is that
     * method's pair in reverse order, [rely, relx].
     */
    public static float[] getYX_rotatePoint4Filter(float x,float  y, int w, int h, int degree ) {
    	float relx = x/h, rely = y/w;
    	switch (degree) {
    	case SCREEN_ORIENTATION_0 :
    		{
    		rely=x/w;
    		relx=y/h;
    		}
    		break;
    	case SCREEN_ORIENTATION_90 :
    		relx = 1.0f-relx;
    		break;
    	case SCREEN_ORIENTATION_180 :
    		rely = 1.0f-x/w;
    		relx = 1.0f-y/h;
    		break;
    	case SCREEN_ORIENTATION_270 :
    		rely = 1.0f-rely;
    		break;
    	default:
    		rely = 1.0f-rely;
    		break;
    	}
    	float[] f = new float[2];
    	f[0] = (float)rely;
    	f[1] = (float)relx;
    	return f;
    }

    /**
     * Moves a point into the rotated frame: 90 maps (x,y) to (y, h-x), so (10,20) with h=100
     * becomes (20,90); 270 maps to (w-y, x); 180 mirrors both axes; any other degree follows the
     * 90 case.
     */
    public static float[] getXY_TranslationDistance(float x,float  y, int w, int h, int degree ) {
    	switch (degree) {
    	case SCREEN_ORIENTATION_0 :
    		break;
    	case SCREEN_ORIENTATION_90 :
    		{
    			float tmp = x;
    			x = y;
    			y = h-tmp;
    		}
    		break;
    	case SCREEN_ORIENTATION_180 :
    		x = w - x;
    		y = h - y;
    		break;
    	case SCREEN_ORIENTATION_270 :
    		{
    			float tmp = y;
    			y = x;
    			x = w-tmp;
    		}
    		break;
    	default:
    		{
    			float tmp = x;
    			x = y;
    			y = h-tmp;
    		}
    		break;
    	}
    	float[] f = new float[2];
    	f[0] = (float)x;
    	f[1] = (float)y;
    	return f;
    }

    /**
     * In landscape, or any non-portrait value, 0 and 180 are swapped; every other rotation passes
     * through unchanged.
     */
    public static int convertToRotation4Object(int rotation) {
    	int currentOrientation = getCurrentOrientation();
    	if( !isPortrait( currentOrientation)) {
    		if( rotation == 0 ) {
    			rotation = 180;
    		} else if( rotation == 180) {
    			rotation = 0;
    		}
    	}
    	return rotation;
    }
    
	public static boolean isFacingBack() {
		return mIsFacingBack;
	}
    /**
     * A back camera adds 360 minus the current orientation, a front camera adds the orientation
     * itself, and cameraId is added as given. Example: 90 degrees, id 0, current 90: back gives
     * 360 % 360 = 0, front gives 180.
     */
    public static int toDisplayOrientation(int intDegree, boolean isFacingBack, int cameraId) {
    	int currentOrientation = getCurrentOrientation();
    	mIsFacingBack = isFacingBack;
    	int newDegree =  intDegree + cameraId + ( isFacingBack ? 360 - currentOrientation : currentOrientation );
    	return newDegree % 360;
    }

    /**
     * All range checks are half-open, start inclusive and end exclusive.
     */
    private boolean isInLeftRange(int orientation, int endRange, int range) {
        return isWithinRange(orientation, endRange - range, endRange);
    }

    private boolean isInRightRange(int orientation, int startRange, int range) {
        return isWithinRange(orientation, startRange, startRange + range);
    }

    private boolean isWithinRange(int orientation, int startRange, int endRange) {
        return orientation >= startRange && orientation < endRange;
    }

    private boolean isWithinThreshold(int orientation, int target, int range) {
        return isWithinRange(orientation, target - range, target + range);
    }

    /**
     * When auto-rotate is locked, every angle maps to 0. Otherwise a sensor angle near 90 gives
     * 270 and one near 270 gives 90, so 265 yields 90.
     */
    private int toScreenOrientation(int orientation) {
        if (isRotationSettingLocked()) {
            return SCREEN_ORIENTATION_0;
        }
        if (isInLeftRange(orientation, 360, ROTATION_THRESHOLD) || isInRightRange(orientation, 0, ROTATION_THRESHOLD)) {
            return SCREEN_ORIENTATION_0;
        }
        if (isWithinThreshold(orientation, 90, ROTATION_THRESHOLD)) {
            return SCREEN_ORIENTATION_270;
        }
        if (isWithinThreshold(orientation, 180, ROTATION_THRESHOLD)) {
            return SCREEN_ORIENTATION_180;
        }
        if (isWithinThreshold(orientation, 270, ROTATION_THRESHOLD)) {
            return SCREEN_ORIENTATION_90;
        }
        return SCREEN_ORIENTATION_UNKNOWN;
    }

    @Override
    public void disable() {
        Logging.i("ScreenOrientationListener", "disable() mEnabled: " + this.mEnabled + ", sCurrentOrientation: " + sCurrentOrientation);
        if (this.mEnabled) {
            this.mRotationSettingObserver.disable(this.mContext);
        }
        this.mEnabled = false;
        super.disable();
    }

    public abstract void onScreenOrientationChanged(int i);

    @Override
    public void enable() {
        if (!isRotationSettingLocked()) {
        	super.enable();
        }
        Logging.i("ScreenOrientationListener", "enable() mEnabled: " + this.mEnabled + ", sCurrentOrientation: " + sCurrentOrientation);
        if (!this.mEnabled) {
            this.mRotationSettingObserver.enable(this.mContext);
        }
        this.mEnabled = true;
    }

    /**
     * Locked means the device supports rotation and ACCELEROMETER_ROTATION is 0; a missing setting
     * reads as 0 (locked), and a device lacking any required feature is never locked.
     */
    public boolean isRotationSettingLocked() {
        if (!isRotationSupported() || Settings.System.getInt(this.mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0) {
            return false;
        }
        return true;
    }

    public boolean isRotationSupported() {
        PackageManager packageManager = this.mContext.getPackageManager();
        return packageManager.hasSystemFeature("android.hardware.sensor.accelerometer") && packageManager.hasSystemFeature("android.hardware.screen.portrait") && packageManager.hasSystemFeature("android.hardware.screen.landscape");
    }

    /**
     * -1 is the sensor's unknown value (for example, device lying flat). The subclass is notified
     * only when the bucket actually changes.
     */
    public void onOrientationChanged(int orientation) {
        if (!this.mEnabled || orientation == -1) {
            return;
        }
        int newOrientation = toScreenOrientation(orientation);
        if (newOrientation != SCREEN_ORIENTATION_UNKNOWN && sCurrentOrientation != newOrientation) {
            Logging.i("ScreenOrientationListener", "orientation: " + sCurrentOrientation + "->" + newOrientation);
            sCurrentOrientation = newOrientation;
            onScreenOrientationChanged(newOrientation);
            if( WebRtcAudioManager.getReverseDynamicAudioDeviceIOControl()) {
            	WebRtcAudioManager.setReverseAudioOutput( sCurrentOrientation == 270);
            }
        }
    }

    /**
     * Built on the main looper, so onChange runs on the main thread.
     */
    private class RotationSettingObserver extends ContentObserver { 
        private final Uri RotationSettingUri = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);

        private RotationSettingObserver() {
            super(new Handler(Looper.getMainLooper()));
        }

        private void enable(Context context) {
            context.getContentResolver().registerContentObserver(this.RotationSettingUri, false, this);
        }

        private void disable(Context context) {
            context.getContentResolver().unregisterContentObserver(this);
        }

        /**
         * If rotation is now unlocked, the sensor is started through the base class. A synthetic
         * angle is then replayed: 0 when locked, which forces orientation 0; otherwise (360 -
         * current) % 360. That angle maps back to the same bucket (current 90 gives 270, which
         * gives 90), so no change is reported.
         */
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            if (!ScreenOrientationListener.this.isRotationSettingLocked()) {
                ScreenOrientationListener.super.enable();
            }
            ScreenOrientationListener.this.onOrientationChanged(ScreenOrientationListener.this.isRotationSettingLocked() ? 0 : (360 - ScreenOrientationListener.sCurrentOrientation) % 360);
        }
    }
}
