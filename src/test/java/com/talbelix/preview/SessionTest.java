package com.talbelix.preview;

import static org.junit.Assert.*;

import org.junit.Test;

public class SessionTest extends PortalDriver {
    @Test public void signInLandsOnHome() {
        signIn(CLIENT);
        waitFor("Omar");
    }
}
