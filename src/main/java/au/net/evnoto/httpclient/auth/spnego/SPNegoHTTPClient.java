package au.net.evnoto.httpclient.auth.spnego;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;

/**
 * Apache HTTP client that supports Kerberos authentication (also referred to as SPNego).
 * A log in context must be configured before calling <code>SPNegoHTTPClient.executeMethod</code><p>
 *
 * Note that this overrides various <code>HTTPClient.executeMethod</code> calls to manage GSSContext
 * lifecycles.<p>
 *
 * @see SPNegoAuthScheme
 * @see GSSContext
 *
 */
public class SPNegoHTTPClient extends HttpClient {

    private static final Logger LOGGER = Logger.getLogger(SPNegoHTTPClient.class.getName());
    /**
     * These two flags are requested on every context in setupGSSContext.
     */
    private static final boolean MESSAGE_CONFIDENTIALITY = true;
    private static final boolean MESSAGE_INTEGRITY = true;
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String TOKEN_PREFIX = "Negotiate";
    /** The platform-specific credential to authenticate with */
    private SPNegoCredentials credentials;
    /** Set to true if it's desirable to enforce mutual authentication of both client and server */
    private boolean mutualAuth;

    /**
     * Registers the SPNego authentication scheme and sets it as the first priority.
     *
     * @param credentials
     *      A configured SPNego credential
     * @param mutualAuth
     *      If the client should enfore mutual authentication
     */
    public SPNegoHTTPClient(SPNegoCredentials credentials, boolean mutualAuth) {

        this.credentials = credentials;
        this.mutualAuth = mutualAuth;

        // AuthPolicy registration is static, so it applies process-wide. Each new client registers
        // the same class under the same id again.
        AuthPolicy.registerAuthScheme(TOKEN_PREFIX, SPNegoAuthScheme.class);

        // Negotiate is placed first and any existing priority list is appended after it. For
        // example, an existing [NTLM, Basic] becomes [Negotiate, NTLM, Basic].
        List<String> authPriority = new ArrayList<String>(Arrays.asList(TOKEN_PREFIX));
        Object existingAuthPriority = getParams().getParameter(AuthPolicy.AUTH_SCHEME_PRIORITY);

        if (existingAuthPriority != null) {
            // The existing parameter must be a List; any other type fails here with
            // ClassCastException.
            authPriority.addAll((List) existingAuthPriority);
        }

        getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPriority);
    }

    /**
     * This sets up the GSSContext and then calls executeMethod, destroying
     * the GSSContext afterwards - even in the event of an exception.  It
     * derives the service principal name from the request URI host.
     *
     * @see {@link HttpClient#executeMethod(HttpMethod)}
     */
    @Override
    public int executeMethod(HttpMethod method) throws IOException {
        // A context is created only for methods that authenticate. The finally block repeats the
        // same check, so every context set up here is closed. If setup throws, the try block is
        // never entered and nothing is closed.
        if (method.getDoAuthentication()) {
            setupGSSContext(method, null, null);
        }

        try {
            return super.executeMethod(method);
        } finally {
            if (method.getDoAuthentication()) {
                closeGSSContext();
            }
        }
    }

    /**
     * This sets up the GSSContext and then calls executeMethod, destroying
     * the GSSContext afterwards - even in the event of an exception.  It
     * derives the service principal name from the request URI host.
     *
     * @see {@link HttpClient#executeMethod(HostConfiguration,HttpMethod)}
     */
    @Override
    public int executeMethod(HostConfiguration hostConfiguration, HttpMethod method)
        throws IOException {

        if (method.getDoAuthentication()) {
            setupGSSContext(method, null, null);
        }

        try {
            return super.executeMethod(hostConfiguration, method);
        } finally {
            if (method.getDoAuthentication()) {
                closeGSSContext();
            }
        }
    }

    /**
     * This sets up the GSSContext, and then calls executeMethod, destroying
     * the GSSContext afterwards - even in the event of an exception.  It
     * derives the service principal name from the request URI host.
     *
     * @see {@link HttpClient#executeMethod(HostConfiguration,HttpMethod,HttpState)}
     */
    @Override
    public int executeMethod(HostConfiguration hostconfig,
        HttpMethod method, HttpState state) throws IOException {

        if (method.getDoAuthentication()) {
            setupGSSContext(method, null, state);
        }

        try {
            return super.executeMethod(hostconfig, method, state);
        } finally {
            if (method.getDoAuthentication()) {
                closeGSSContext();
            }
        }
    }
    /**
     * This sets up the GSSContext, and then calls executeMethod, destroying
     * the GSSContext afterwards - even in the event of an exception.
     *
     * @param method
     *     the method to be executed
     * @param servicePrincipal
     *     The ticket principal name suitable for the target URL host, or null to generate one from the URL
     */
    public int executeMethod(HttpMethod method, String servicePrincipal) throws IOException {
        // An explicit service principal overrides the one derived from the host. A null or blank
        // value falls back to the derived name.
        if (method.getDoAuthentication()) {
            setupGSSContext(method, servicePrincipal, null);
        }

        try {
            // HttpClient's shorter overloads call executeMethod(HostConfiguration, HttpMethod,
            // HttpState), which this class overrides to set up another context from the host.
            return super.executeMethod(null, method, null);
        } finally {
            if (method.getDoAuthentication()) {
                closeGSSContext();
            }
        }
    }

    /**
     * This sets up the GSSContext, and then calls executeMethod, destroying
     * the GSSContext afterwards - even in the event of an exception.
     *
     * @param method
     *     the method to be executed
     * @param servicePrincipal
     *     The ticket principal name suitable for the target URL host, or null to generate one from the URL
     */
    public int executeMethod(HostConfiguration hostconfig, HttpMethod method, String servicePrincipal)
        throws IOException {

        if (method.getDoAuthentication()) {
            setupGSSContext(method, servicePrincipal, null);
        }

        try {
            return super.executeMethod(hostconfig, method, null);
        } finally {
            if (method.getDoAuthentication()) {
                closeGSSContext();
            }
        }
    }

    /**
     * This sets up the GSSContext, and then calls executeMethod, destroying
     * the GSSContext afterwards - even in the event of an exception.
     *
     * @param method
     *     the method to be executed
     * @param servicePrincipal
     *     The ticket principal name suitable for the target URL host, or null to generate one from the URL
     */
    public int executeMethod(HostConfiguration hostconfig,
        HttpMethod method, HttpState state, String servicePrincipal)
        throws IOException {

        if (method.getDoAuthentication()) {
            setupGSSContext(method, servicePrincipal, state);
        }

        try {
            return super.executeMethod(hostconfig, method, state);
        } finally {
            if (method.getDoAuthentication()) {
                closeGSSContext();
            }
        }
    }

    /**
     * Sets up the GSSContext, set the required security parameters and, if pre-emptive authentication
     * is enabled, generates an initial GSS authentication token.
     *
     * @param method
     *      The HTTP method
     * @param servicePrincipal
     *      The (ticket) service principal name derived from the target URI unless overridden
     * @param state
     *      The state the request runs with, or null for the client's own
     * @throws HttpException
     *      If the GSS context cannot be created.
     */
    private void setupGSSContext(HttpMethod method, String servicePrincipal, HttpState state)
        throws HttpException {

        URI uri = method.getURI();

        // The service principal name can vary on a per-request basis, so we don't
        // want to enforce consistency by making it a 'credential' property.  Compose
        // it here.
        if (servicePrincipal == null || servicePrincipal.trim().length() == 0) {
            servicePrincipal = "HTTP/" + uri.getHost();
        }

        try {
            // The credentials hold a single context, and this replaces any earlier one. Requests
            // that share one credentials object therefore have to run one at a time.
            credentials.createGSSContext(servicePrincipal);
        } catch (PrivilegedActionException e) {
            throw new HttpException("PrivilegedActionException", e);
        } catch (GSSException e) {
            throw new HttpException("GSSException", e);
        }

        GSSContext gssContext = credentials.getGSSContext();
        try {
            // These are only requests to the context. Whether the server grants them is decided
            // during the exchange in SPNegoAuthScheme.
            gssContext.requestMutualAuth(mutualAuth);
            gssContext.requestConf(MESSAGE_CONFIDENTIALITY);
            gssContext.requestInteg(MESSAGE_INTEGRITY);
            if (getParams().isAuthenticationPreemptive()) {
                LOGGER.log(Level.INFO, "Using preemptive SPNego authentication");
                // With an empty input token, the first call produces the client's opening token,
                // which is sent before any challenge arrives.
                byte[] token = new Base64().encode(gssContext.initSecContext(new byte[0], 0, 0));
                LOGGER.log(Level.INFO, "Sending \"{0}\" {1} header",
                    new String[] { TOKEN_PREFIX, AUTHORIZATION_HEADER});
                method.setRequestHeader(AUTHORIZATION_HEADER,
                    MessageFormat.format("{0} {1}", TOKEN_PREFIX, new String(token)));

                // This turns preemptive mode off for the whole client, so later requests wait for
                // a Negotiate challenge.
                getParams().setAuthenticationPreemptive(false);
            }
        } catch (GSSException e) {
            // A failure here is only logged, and the request is still sent.
            LOGGER.log(Level.SEVERE, "Caught GSSException setting options on GSSContext", e);
        }

        // Pass the credentials down to the auth scheme via the request's state.
        AuthScope authScope =
            new AuthScope(uri.getHost(), uri.getPort(), credentials.getRealm());
        // Storing the credentials under this host, port and realm is how HttpClient hands them to
        // SPNegoAuthScheme.authenticate.
        (state == null ? getState() : state).setCredentials(authScope, credentials);
    }

    private void closeGSSContext() {
        try {
            // A failure on dispose is only logged, so it cannot replace the result or exception
            // from the finally block that calls this.
            credentials.closeGSSContext();
        } catch (GSSException e) {
            LOGGER.log(Level.WARNING, "Caught GSSException closing context", e);
        }
    }

}
