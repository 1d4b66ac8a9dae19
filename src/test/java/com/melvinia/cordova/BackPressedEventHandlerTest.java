/*
 * Drives the back-press plugin through the bridge and checks the activity. While a handler is set,
 * each press yields a kept OK result and the activity stays open. After removal, or when a handler
 * declines, a press finishes the activity.
 */
package com.melvinia.cordova;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvinia.CivicMobileDemo.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackPressedEventHandlerTest {
    private final Page page = new Page();

    @Test
    public void backPressReachesThePageWhileItsHandlerIsSet() {
        page.exec("BackPressedEventHandler", "setBackPressedHandler", "back", "[]");

        page.activity.onBackPressed();
        page.activity.onBackPressed();
        String messages = page.messages();
        // In each message S is success, the first 1 means the callback is kept and the second is
        // status OK, then come the callback id and the status text as a string.
        assertTrue(messages, messages.matches(".*S11 back sOK.*S11 back sOK.*"));
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void backPressFinishesOnceTheHandlerIsRemoved() {
        page.exec("BackPressedEventHandler", "setBackPressedHandler", "back", "[]");
        assertTrue(page.exec("BackPressedEventHandler", "removeBackPressedHandler", "rm", "[]")
                .contains("S01 rm sOK"));
        // An action the plugin does not handle comes back as Cordova's invalid-action failure,
        // status 7.
        assertTrue(page.exec("BackPressedEventHandler", "press", "x", "[]").contains("F07 x sInvalid action"));

        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void handlerThatDeclinesLetsTheActivityFinish() {
        // The lambda takes the plugin's place, and returning false declines the press.
        page.activity.setBackPressedHandler(() -> false);

        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }
}
