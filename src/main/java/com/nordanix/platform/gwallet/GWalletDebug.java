/*
 * Wraps Android debug logging behind a constant DEBUG switch. It also keeps one shared instance,
 * built on first request, which holds an optional output View.
 */
package com.nordanix.platform.gwallet;

import android.util.Log;
import android.view.View;

public class GWalletDebug {
    
    /**
     * Because this is constant true, every DDD overload logs; setting it false turns all three
     * into no-ops.
     */
    public static final boolean DEBUG = true;
    private View outputView;
    
    private GWalletDebug() {
    }
    
    /**
     * The instance is created only when getInstance first loads this holder class.
     */
    private static class InstanceHolder {
        public static GWalletDebug instance = new GWalletDebug();
    }

    public static final void DDD(String tag, String msg) 
    {
        if ( DEBUG == true )
        {
            Log.d(tag, msg);
        }
    }
    
    public static final void DDD(String tag, String msg, Throwable t) 
    {
        if ( DEBUG == true )
        {
            Log.d(tag, msg, t);
        }
    }
    
    /**
     * The char array is copied into a String before logging.
     */
    public static final void DDD(String tag, char[] msg) 
    {
        if ( DEBUG == true )
        {
            Log.d(tag, new String(msg));
        }
    }
    
    public static GWalletDebug getInstance() {
        return InstanceHolder.instance;
    }

    public View getOutputView() {
        return outputView;
    }

    public void setOutputView(View outputView) {
        this.outputView = outputView;
    }
    
    
    
}
