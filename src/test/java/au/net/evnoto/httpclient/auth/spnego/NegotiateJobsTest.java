/*
 * Drives SPNegoHTTPClient end to end against a stub NegotiateRealm holding user alice with
 * password secret and the extra service HTTP/web.example.com. The realm's server answers 200 with
 * client, service and mutual lines only for a valid token. startRealm must finish before any test,
 * because every login reads the two system properties it sets. Each test logs in through login,
 * runs a GET through one executeMethod overload, then checks the status and body lines, with body
 * always releasing the connection.
 */
package au.net.evnoto.httpclient.auth.spnego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import au.net.evnoto.stubs.NegotiateRealm;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.security.auth.login.LoginException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.DefaultHttpParams;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the library against the stub realm and server, started once: the JDK reads
 * krb5.conf only once.
 */
public class NegotiateJobsTest {

    /**
     * Shared by every test and never stopped, so each test's requests reach the same KDC and
     * server.
     */
    private static NegotiateRealm realm;

    @BeforeClass
    public static void startRealm() throws Exception {
        // Port 0 lets the server take a free port, which getUrl then reports; HTTP/localhost is
        // always served, so passing HTTP/web.example.com makes two accepted services.
        realm = new NegotiateRealm(Files.createTempDirectory("realm").toFile(), 0,
            Collections.singletonMap("alice", "secret"), "HTTP/web.example.com");
        // Set only after the realm is built, so both properties name files in its directory.
        System.setProperty("java.security.krb5.conf", realm.getKrb5Conf().getPath());
        System.setProperty("java.security.auth.login.config", realm.getJaasConf().getPath());
    }

    /**
     * The JAAS entry matches the one the realm writes into jaas.conf; only the password varies
     * between calls.
     */
    private static KerberosCredentials login(String password) throws LoginException {
        return new KerberosCredentials("alice", password, NegotiateRealm.REALM, NegotiateRealm.JAAS_ENTRY);
    }

    /**
     * The finally releases the connection even when reading the body throws.
     */
    private static String body(GetMethod method) throws Exception {
        try {
            return method.getResponseBodyAsString();
        } finally {
            method.releaseConnection();
        }
    }

    @Test
    public void logsInWithTheRightPasswordOnly() throws Exception {
        // Only secret is registered for alice, so any other password must fail at login, before
        // any request.
        login("secret");
        assertThrows(LoginException.class, () -> login("wrong"));
    }

    @Test
    public void getsWithTheServicePrincipalOfTheUrlsHost() throws Exception {
        GetMethod method = new GetMethod(realm.getUrl());
        // With no service principal given, the name is taken from the URL's host, so localhost
        // yields HTTP/localhost, which the server prints with the realm appended.
        assertEquals(200, new SPNegoHTTPClient(login("secret"), false).executeMethod(method));
        String body = body(method);
        assertTrue(body, body.contains("client=alice@EXAMPLE.COM\nservice=HTTP/localhost@EXAMPLE.COM\n"));
    }

    @Test
    public void getsThroughAHostConfiguration() throws Exception {
        GetMethod method = new GetMethod(realm.getUrl());
        SPNegoHTTPClient client = new SPNegoHTTPClient(login("secret"), false);
        // The empty HostConfiguration leaves the target to the method's absolute URL.
        assertEquals(200, client.executeMethod(new HostConfiguration(), method));
        assertTrue(body(method).contains("service=HTTP/localhost@EXAMPLE.COM\n"));
    }

    @Test
    public void getsWithTheServicePrincipalGiven() throws Exception {
        SPNegoHTTPClient client = new SPNegoHTTPClient(login("secret"), false);
        GetMethod method = new GetMethod(realm.getUrl());
        assertEquals(200, client.executeMethod(method, "HTTP/web.example.com"));
        assertTrue(body(method).contains("service=HTTP/web.example.com@EXAMPLE.COM\n"));

        // Here the host comes from the configuration alone, and the method carries only the path
        // "/".
        HostConfiguration host = new HostConfiguration();
        host.setHost(new URI(realm.getUrl(), false));
        method = new GetMethod("/");
        assertEquals(200, client.executeMethod(host, method, "HTTP/web.example.com"));
        assertTrue(body(method).contains("service=HTTP/web.example.com@EXAMPLE.COM\n"));
    }

    @Test
    public void getsWithTheCallersState() throws Exception {
        SPNegoHTTPClient client = new SPNegoHTTPClient(login("secret"), false);
        GetMethod method = new GetMethod(realm.getUrl());
        // Both overloads that take the caller's HttpState are checked, with and without an
        // explicit service principal.
        assertEquals(200, client.executeMethod(new HostConfiguration(), method, new HttpState()));
        body(method);
        method = new GetMethod(realm.getUrl());
        assertEquals(200, client.executeMethod(new HostConfiguration(), method, new HttpState(),
            "HTTP/web.example.com"));
        body(method);
    }

    @Test
    public void sendsThePreemptiveTokenOnce() throws Exception {
        SPNegoHTTPClient client = new SPNegoHTTPClient(login("secret"), false);
        client.getParams().setAuthenticationPreemptive(true);
        GetMethod method = new GetMethod(realm.getUrl());
        assertEquals(200, client.executeMethod(method));
        // The opening token is made after the options are requested, so it asks for no mutual
        // authentication, which GSS would otherwise ask for by default.
        assertTrue(body(method).contains("mutual=false\n"));
        // No 401 came, so no Negotiate challenge was ever processed.
        assertNull(method.getHostAuthState().getAuthScheme());
        // After the preemptive request the client has cleared the flag, so later requests would
        // wait for a challenge.
        assertFalse(client.getParams().isAuthenticationPreemptive());
    }

    @Test
    public void asksForMutualAuthenticationWhenTold() throws Exception {
        // Each flag is sent to a fresh client, and the server echoes what its GSS context reports.
        for (boolean mutual : new boolean[] {true, false}) {
            GetMethod method = new GetMethod(realm.getUrl());
            assertEquals(200, new SPNegoHTTPClient(login("secret"), mutual).executeMethod(method));
            assertTrue(body(method).contains("mutual=" + mutual + "\n"));
        }
    }

    @Test
    public void putsNegotiateAheadOfTheSchemesBefore() throws Exception {
        // Default params are shared by the whole JVM, so the finally resets the priority to null
        // for other tests.
        DefaultHttpParams.getDefaultParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY,
            Arrays.asList(AuthPolicy.NTLM, AuthPolicy.BASIC));
        try {
            assertEquals(Arrays.asList("Negotiate", AuthPolicy.NTLM, AuthPolicy.BASIC),
                new SPNegoHTTPClient(login("secret"), false).getParams()
                    .getParameter(AuthPolicy.AUTH_SCHEME_PRIORITY));
        } finally {
            DefaultHttpParams.getDefaultParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, null);
        }
    }

    @Test
    public void leavesAnUnknownServiceUnauthenticated() throws Exception {
        // The KDC knows no HTTP/127.0.0.1.
        GetMethod method = new GetMethod(realm.getUrl().replace("localhost", "127.0.0.1"));
        // The client returns the 401 as its status rather than throwing; the body is still read to
        // free the connection.
        assertEquals(401, new SPNegoHTTPClient(login("secret"), false).executeMethod(method));
        body(method);
    }
}
