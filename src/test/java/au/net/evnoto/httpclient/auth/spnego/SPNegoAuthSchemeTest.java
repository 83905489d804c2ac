/*
 * Unit tests of SPNegoAuthScheme needing no realm: which Negotiate challenges it accepts or
 * rejects, and that it refuses credentials that are not SPNego.
 */
package au.net.evnoto.httpclient.auth.spnego;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.Test;

public class SPNegoAuthSchemeTest {

    @Test
    public void takesNegotiateAloneOrWithToken() throws Exception {
        SPNegoAuthScheme scheme = new SPNegoAuthScheme();
        scheme.processChallenge("Negotiate");
        // Scheme name case and surrounding spaces are ignored, and one token may follow; after a
        // challenge the scheme is not complete.
        scheme.processChallenge(" negotiate  AQID ");
        assertFalse(scheme.isComplete());
    }

    @Test
    public void rejectsMalformedChallenges() {
        // Null, blank, another scheme, or more than one token after Negotiate all count as
        // malformed.
        for (String challenge : new String[] {null, "", "   ", "Basic realm=\"x\"", "Negotiate AQID more"}) {
            assertThrows(challenge, MalformedChallengeException.class,
                () -> new SPNegoAuthScheme().processChallenge(challenge));
        }
    }

    @Test
    public void rejectsCredentialsThatAreNotSPNego() {
        assertThrows(InvalidCredentialsException.class, () -> new SPNegoAuthScheme().authenticate(
            new UsernamePasswordCredentials("alice", "secret"), new GetMethod("http://localhost/")));
    }
}
