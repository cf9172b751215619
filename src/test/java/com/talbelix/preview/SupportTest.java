/*
 * Checks support tickets against the portal's per-client ticket lists. Opening a replied ticket
 * marks its reply read, and a sent ticket stores its message, category and phone. Only three
 * tickets fit within two hours. submit opens compose, writes the message straight into the field,
 * then sends and confirms.
 */
package com.talbelix.preview;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import portalstub.Client;

public class SupportTest extends PortalDriver {
    void submit(String message) {
        go("support-compose");
        ((EditText) view("field-support-message")).setText(message);
        tap("ticket-submit");
        confirm();
    }

    /** A replied ticket is opened and so read, then a new ticket is sent. */
    @Test public void repliedTicketIsReadAndANewOneSent() {
        Client client = portal.byEmail(CLIENT);
        // This is the portal's own list, so tickets sent later are appended to it.
        List<JSONObject> tickets = portal.messages.tickets.get(client.id);
        JSONObject seeded = tickets.get(0);
        signIn(CLIENT);
        tap("support");
        // ● marks an unread reply; once the ticket is read, the row text ends right after
        // "resolved".
        waitFor(seeded.optString("reference") + " · resolved ●");
        tap("ticket-" + seeded.optString("id"));
        waitFor("We found your transfer");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(seeded.optString("reference") + " · resolved\n");
        // Reading the ticket records reply version 1 as read by the customer.
        assertEquals(1, seeded.optInt("customer_read_reply_version"));
        submit("The deposit page does not load on my phone.");
        waitFor("Your request was received.");
        // The newest ticket is the last one in the list.
        JSONObject sent = tickets.get(tickets.size() - 1);
        assertEquals("The deposit page does not load on my phone.", sent.optString("message"));
        assertEquals("deposit", sent.optString("category"));
        assertEquals(client.phone, sent.optString("phone"));
    }

    /** The limit: a fourth ticket within two hours is refused with SUPPORT_LIMIT. */
    @Test public void fourthTicketInTwoHoursIsRefused() {
        signIn(PARTNER);
        for (int i = 1; i <= 3; i++) {
            submit("Question number " + i + " about my account.");
            waitFor("Your request was received.");
        }
        submit("Question number 4 about my account.");
        waitFor("The limit is 3 tickets per two hours. Try later.");
        // The refused fourth ticket was never stored.
        assertEquals(3, portal.messages.tickets.get(portal.byEmail(PARTNER).id).size());
    }
}
