package org.dratevan.sip.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.dratevan.sip.header.AuthorizationHeader;
import org.dratevan.sip.header.WwwAuthenticateHeader;
import org.junit.Test;

public class DigestAuthenticationTest {

    /** The example of RFC 2617 section 3.5 (qop=auth). */
    @Test
    public void responseMatchesRfc2617Example() {
        AuthorizationHeader ah = new AuthorizationHeader("Digest");
        ah.addUsernameParam("Mufasa");
        ah.addRealmParam("testrealm@host.com");
        ah.addNonceParam("dcd98b7102dd2f0e8b11d0f600bfb0c093");
        ah.addUriParam("/dir/index.html");
        ah.addQopParam("auth");
        ah.addNcParam("00000001");
        ah.addCnonceParam("0a4f113b");
        DigestAuthentication d = new DigestAuthentication("GET", ah, null, "Circle Of Life");
        assertEquals("6629fae49393a05397450978507c4ef1", d.getResponse());
    }

    /** An answer built from a challenge verifies with the values it carries. */
    @Test
    public void answerToChallengeCarriesItsOwnProof() {
        WwwAuthenticateHeader wah = new WwwAuthenticateHeader(
                "Digest realm=\"sipp.test\", nonce=\"abc\", algorithm=MD5, qop=\"auth\"");
        AuthorizationHeader ah = new DigestAuthentication("REGISTER", "sip:127.0.0.1", wah, "auth",
                null, "alice", "secret").getAuthorizationHeader();
        assertTrue(ah.getValue().startsWith("Digest "));
        assertEquals("sipp.test", ah.getRealmParam());
        assertEquals("auth", ah.getQopParam());
        String expected = new DigestAuthentication("REGISTER", ah, null, "secret").getResponse();
        assertEquals(expected, ah.getResponseParam());
    }
}
