package com.belritro.privilegeplus.managers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;

/**
 * Needed because Session and UiLifecycleHelper come from the deprecated Facebook SDK API.
 */
@SuppressWarnings("deprecation")
public class FacebookManager
{
    /**
     * Created on the first getInstance call and kept for the process.
     */
    private static FacebookManager sInstance = null;
    
    public static FacebookManager getInstance()
    {
        if(sInstance == null)
        {
            sInstance = new FacebookManager();
        }
        return sInstance;
    }
    
    /**
     * Only one helper at a time. A second onCreate replaces it, and the earlier helper gets no
     * further lifecycle calls.
     */
    private UiLifecycleHelper sFacebookHelper = null;
    private FacebookManager()
    {
        sFacebookHelper = null;
    }
    
    /**
     * This method allows for the passing on an on create call to the 
     * Facebook framework. This should be called within the on create call
     * of the scene when used
     * 
     * Example:
     *  @Override onCreate
     *  FacebookManager.getInstance().onCreate(savedInstance, this, mCallback);
     *
     * @param savedInstance The on create bundle of the activity
     * @param activity The activity which onCreate occurred in
     * @param callback The callback that Facebook should use
     */
    public void onCreate(Bundle savedInstance,
                         Activity activity,
                         Session.StatusCallback callback)
    {
        sFacebookHelper = new UiLifecycleHelper(activity, callback);
        sFacebookHelper.onCreate(savedInstance);
    }
    
    /**
     * This method allows for the passing on an onResume call to the
     * Facebook framework. This should be called as a delegate during
     * onResume
     */
    public void onResume()
    {
        // Lifecycle calls made before onCreate or after onDestroy are ignored.
        if(sFacebookHelper != null)
            sFacebookHelper.onResume();
    }
    
    /**
     * This method allows for activity results to be delegated through
     * to the Facebook framework in order to be handled appropriately
     *
     * @param requestCode The code for the returning intent
     * @param resultCode The message of the returning intent
     * @param data The actual message that the returning intent sent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(sFacebookHelper != null)
            sFacebookHelper.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * This method allows for onPause to be delegated through to the
     * Facebook framework in order to be handled appropriately. The call 
     * itself should be called as a delegate during onPause of the containing
     * activity
     */
    public void onPause()
    {
        if(sFacebookHelper != null)
            sFacebookHelper.onPause();
    }
    
    /**
     * This method allows for onDestroy to be delegated through to the
     * Facebook framework in order to be handled appropriately. This call
     * should be called as a delegate during onDestroy of the containing
     * activity
     */
    public void onDestroy()
    {
        if(sFacebookHelper != null)
        {
            sFacebookHelper.onDestroy();
            // Cleared so later calls do nothing until the next onCreate.
            sFacebookHelper = null;
        }
    }
    
    /**
     * This method allows for the instance state saving to be delegated
     * through to the Facebook framework in order to save any important
     * information. This should be called as a delegate in the save
     * instance call
     *
     * @param outState The state to save
     */
    public void onSaveInstanceState(Bundle outState)
    {
        if(sFacebookHelper != null)
            sFacebookHelper.onSaveInstanceState(outState);
    }
}
