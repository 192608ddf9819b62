/*
 * Checks three things about kisa: sencrypt and sdecrypt round-trip both Korean text and a JSON
 * string, the cipher differs from its input, and sdecrypt returns an empty string for plain text,
 * for a Base64-shaped string it did not produce, and for empty input.
 */
package com.welmevik.wsu_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class KisaTest {
    @Test
    public void roundTripsKoreanTextAndJson() throws Exception {
        kisa k = new kisa();
        String json = "{\"userid\":\"prof1\",\"usernm\":\"김교수\",\"list\":[\"출석\",\"결석\"]}";
        String secret = k.sencrypt(json);
        assertNotEquals(json, secret);
        assertEquals(json, k.sdecrypt(secret));
        assertEquals("전자출결 안내", k.sdecrypt(k.sencrypt("전자출결 안내")));
    }

    @Test
    public void textThatIsNotItsCipherGivesEmpty() throws Exception {
        kisa k = new kisa();
        assertEquals("", k.sdecrypt("not a cipher"));
        assertEquals("", k.sdecrypt("QUJDREVGR0g="));
        assertEquals("", k.sdecrypt(""));
    }
}
