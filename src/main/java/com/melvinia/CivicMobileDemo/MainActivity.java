/*
 * Hosts the Cordova web view, loading the configured launch URL on creation, and lets at most one
 * registered handler intercept the Back key before the default activity behaviour runs.
 */
package com.melvinia.CivicMobileDemo;

import android.os.Bundle;

import com.melvinia.cordova.IBackPressedEventHandler;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    /**
     * Setting a handler replaces any earlier one, and removing it restores plain Back handling.
     */
    private IBackPressedEventHandler backPressedHandler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.loadUrl(launchUrl);
    }
    
    @Override
    public void onBackPressed() {
        // With no handler, or one that returns false, the default Back behaviour runs.
        if (backPressedHandler != null) {
            boolean wasHandled = backPressedHandler.handleEvent();
            if (!wasHandled) {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    public void setBackPressedHandler(IBackPressedEventHandler handler){
        backPressedHandler = handler;
    }

    public void removeBackPressedHandler(){
        backPressedHandler = null;
    }
}
