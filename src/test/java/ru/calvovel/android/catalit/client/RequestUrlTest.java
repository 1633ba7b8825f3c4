/*
 * Sets a local host and checks that each request URL is built from it with its own scheme (LOGIN
 * over https, GENRES over http) and a fixed path.
 */
package ru.calvovel.android.catalit.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RequestUrlTest {

    @Test
    public void urlsUseTheSetHostAndEachRequestsScheme() {
        RequestUrl.setHost("127.0.0.1:8080");
        assertEquals("https://127.0.0.1:8080/pages/catalit_authorise/", RequestUrl.LOGIN.getValue());
        assertEquals("http://127.0.0.1:8080/pages/catalit_genres/", RequestUrl.GENRES.getValue());
    }
}
