/*
 * Callback that returns true when it has consumed a Back press.
 */
package com.melvinia.cordova;

public interface IBackPressedEventHandler {
    public boolean handleEvent();
}
