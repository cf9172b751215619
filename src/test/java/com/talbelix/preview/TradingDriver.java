package com.talbelix.preview;

import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.widget.EditText;

import portalstub.Trading;

/** Steps of the trading tests: sign-in past the push prompt, a list dialog's choice, the number editor, the stub's accounts. */
abstract class TradingDriver extends PortalDriver {
    /** Signs the plain demo client in and answers the one-time push prompt with Later, as the person would. */
    void begin() {
        signIn(CLIENT);
        waitFor("Stay informed");
        press(DialogInterface.BUTTON_NEGATIVE);
    }

    /** Types a value into a number field through the app's number editor, and saves it. */
    void enter(String key, String value) {
        tap("field-" + key);
        EditText editor = dialog().getWindow().getDecorView().findViewWithTag("number-editor-" + key);
        assertNotNull("no number editor for " + key, editor);
        editor.setText(value);
        confirm();
    }

    /** Waits until a trade, transfer or account operation has been answered with its receipt. */
    void receipt(String text) {
        settle(() -> activity.state.screen.equals("receipt"));
        waitFor(text);
    }

    /** A trading account in the stub, in the order made: 0 and 1 belong to the plain client, 2 to the partner. */
    static Trading.Account account(int index) {
        return portal.trading.accounts.values().toArray(new Trading.Account[0])[index];
    }
}
