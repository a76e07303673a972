/*
 * Answers connectivity questions through the platform ConnectivityManager, which either
 * constructor looks up once from the Activity or Context it is given and then keeps. Each query
 * reads that manager when it is called, so the answer reflects the network state at that moment.
 */
package com.alsanix.android.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.ref.WeakReference;

public class Network {
	
	private ConnectivityManager mManager;
	private WeakReference<Activity> mActivity = null;
	private WeakReference<Context> mContext = null;
	

	public Network(Activity activity) {
		
		mActivity = new WeakReference<Activity>(activity);
		Activity act = mActivity.get();
		
		if (act != null) {
			mManager = (ConnectivityManager)act.getSystemService(Activity.CONNECTIVITY_SERVICE);
		}
		
	}

	public Network(Context ctx) {
		
		mContext = new WeakReference<Context>(ctx);
        Context context = mContext.get();
        
        if (context != null) {
            mManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

	}

	
	
    /**
     * Returns false when there is no active network; otherwise it returns whether that active
     * network is connected.
     */
    public boolean isConnected() {
        NetworkInfo info = mManager.getActiveNetworkInfo();
        
        if (info != null) {
        	return info.isConnected();
        }
        
        return false;
    }    
    
    public boolean isBackgroundDataEnabled() {
    	return mManager.getBackgroundDataSetting();
    }

}
