/*
 * Java wrapper over native methods for socket setup, server login, camera-list fetching and
 * starting or closing video. Loading the class runs scInit once, each new instance hands a weak
 * reference to itself to scSetup, and finalization calls scFinalize.
 */
package com.media.ffmpeg;

import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ServerConnect {

	static {
		// A throw here fails class initialization, so no instance can be created.
		scInit();
	}
	
	private static final String TAG = "ServerConnect";
	private static final int CAMERA_ITEM_MAX = 20;
	
	public CamList[] mCameraList;		
	
	private int mNativeContext; // accessed by native methods
	private int mAnotherNativeContext;
	private int mLinenoCnt;
    
	public ServerConnect() {		
		Log.d("ServerConnect","scSetup");
		// A weak reference lets this object still be garbage collected even while the native side
		// holds the reference.
		scSetup(new WeakReference<ServerConnect>(this));
	}
	
	@Override
	protected void finalize() {
		scFinalize();
	}
	
	private static native final void 	scInit() throws RuntimeException;
	public native int  					initSocket(int sk);
	public native int  					loginServer(String connectAddr , String username , String password)
													throws IOException, IllegalStateException;
	public native int  					getCameraList(String userno , String session , int maxCamsupport)
													throws IOException, IllegalStateException;
	public native int 					startVideo(int id);
	public native int  					closeVideo();										
    private native final void  			scFinalize();
    private native final void  			scSetup(Object ffmpegserver_this);
    

    /**
     * Returns the array itself, not a copy; this class's Java code never assigns it, so it may be
     * null.
     */
    public CamList[] GetCameraData() {
        return mCameraList;
    }
	
	private static void postEventFromNative(Object ffmpegserver_ref,
			int what, int arg1, int arg2, Object obj) {
		
	}
	
	
}
