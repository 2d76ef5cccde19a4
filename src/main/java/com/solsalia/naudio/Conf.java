package com.solsalia.naudio;

import android.media.AudioRecord;
import android.os.Build;

/**
 * Class for 2 phase audio configuration.
 * 
 */
public class Conf {
	private static final Object lock = new Object();
    private static Conf instance = null;
    
    private static final String TAG = "AudioConf";
    
    /**
     * Pointer to the native context for this object.
     * Should be initialized on creation (init), and deleted when it is
     * no longer needed (destroy).
     */
    protected long systemCtx;
    
    
    private int sdkLevel;
    
	/**
	 * Library Loading.
	 */
	static {
		// Runs once when the class loads; the native methods below cannot be called until this
		// library is loaded.
		System.loadLibrary("audio-recorder");
	}
	
	
    public static Conf getInstance() { 
		synchronized (lock)
        {
			if(instance == null) {
				instance = new Conf();
				// If native init fails the instance is dropped, so getInstance returns null and
				// the next call retries creating and initializing a fresh object.
				if(!instance.init()) {
					instance = null;
				}
			}
			
            return instance; 
        }
    }
	
    public static void destroyInstance() {
    	synchronized (lock)
        {
			// Guarded by the same lock as getInstance, so a concurrent caller never receives an
			// instance that is being destroyed.
			if (instance != null) {
				instance.destroy();
				instance = null;
			}
        }
    }
    
	private Conf() {
		systemCtx = 0;
		sdkLevel = Build.VERSION.SDK_INT;
		
		
	}
	
	@Override 
    protected void finalize() throws Throwable {
		// Native destroy can also run here after destroyInstance has already called it.
		destroy();
	    super.finalize();
	}
	
	private native boolean init();
	
	public native void destroy();

	/**
	 * Phase 1, Start recording, sample audio and find the best format.
	 * This is long operation.
	 * @param audioRecord An opened and initialized AudioRecord object.
	 * @param sampleSeconds Number of seconds to samples.
	 * @return True if finding format is successful, false otherwise.
 	 */
	public native boolean phase1(AudioRecord audioRecord, int sampleSeconds);
	
	public native void phase2();
	
	public native void setPhase(int phase);
	
}
