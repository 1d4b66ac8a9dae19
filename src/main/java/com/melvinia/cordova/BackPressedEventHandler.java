/*
 * Forwards back presses from MainActivity to the page as a Cordova plugin. setBackPressedHandler
 * keeps the call's callback and registers this plugin with the activity, which then calls
 * handleEvent on each press. removeBackPressedHandler unregisters it and answers success at once.
 */
package com.melvinia.cordova;

import com.melvinia.CivicMobileDemo.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

/**
 * Lets the page take the back press: while set, each back press is sent to the callback of the
 * setBackPressedHandler call and the activity stays.
 */
public class BackPressedEventHandler extends CordovaPlugin implements IBackPressedEventHandler {

    private CallbackContext backPressedCallback;

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        MainActivity activity = (MainActivity) this.cordova.getActivity();

        if(action.equals("setBackPressedHandler")){
            // No result is sent here, so the callback stays pending for handleEvent to answer on
            // later presses.
            backPressedCallback = callbackContext;
            activity.setBackPressedHandler(this);
            return true;

        } else if (action.equals("removeBackPressedHandler")){
            activity.removeBackPressedHandler();
            callbackContext.success();
            return true;
        }

        // Returning false tells Cordova the action name is not handled by this plugin.
        return false;
    }

    @Override
    public boolean handleEvent() {
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        // The callback stays open so the page hears every back press.
        result.setKeepCallback(true);
        backPressedCallback.sendPluginResult(result);
        // True tells the activity the press was taken; the tests show that a handler returning
        // false lets the activity finish.
        return true;
    }
}
