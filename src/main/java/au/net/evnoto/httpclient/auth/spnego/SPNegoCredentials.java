package au.net.evnoto.httpclient.auth.spnego;

import au.net.evnoto.security.auth.gss.GSSMechanism;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;

/**
 * Provides a mechanism for GSS-API credentials to be shared between an
 * HTTP client and an authentication scheme that performs
 * SPNego authentication.  The <code>CreateGSSContextAction</code>
 * constructs the actual GSS context using the mechanism supplied
 * by the concrete implementation.
 *
 * @see SPNegoAuthScheme
 *
 */
public abstract class SPNegoCredentials implements Credentials {

    /**
     * gssContext stays null until createGSSContext runs, and each call replaces it. subject stays
     * null until login() has run.
     */
    private GSSContext gssContext;
    private Subject subject;
    private String jaasContext;

    public SPNegoCredentials(String jaasContext) {
        this.jaasContext = jaasContext;
    }

    protected abstract GSSMechanism getMechanism();

    /**
     * Get the user principal name associated with these credentials.
     * @return
     *     The principal
     */
    public abstract String getPrincipal();

    /**
     * Get the user's password
     * @return
     *     The password
     */
    public abstract String getPassword();

    /**
     * Get the authentication realm
     * @return
     *     The realm
     */
    public abstract String getRealm();

    /**
     * Get the embedded {@link GSSContext}.  The client must call <code>createGSSContext(String)</code>
     * before this method will return a non-<code>null</code> result.
     *
     * @return
     *     The context, may be null
     */
    public GSSContext getGSSContext() {
        return gssContext;
    }

    /**
     * Create the embedded {@link GSSContext}.
     *
     * @param servicePrincipal
     *     The target service's principal
     * @throws PrivilegedActionException
     *     If an error occurs.
     * @throws GSSException
     *     If a principal name cannot be converted to a GSS name.
     */
    public void createGSSContext(String servicePrincipal)
        throws PrivilegedActionException, GSSException {

        GSSMechanism mechanism = getMechanism();
        // The names are built outside doAs, so conversion errors surface directly as GSSException
        // rather than being wrapped in PrivilegedActionException.
        GSSName clientName = mechanism.createGSSName(getPrincipal());
        GSSName serviceName = mechanism.createGSSName(servicePrincipal);
        // Running the action as the logged-in subject lets the GSS layer find the Kerberos
        // credentials obtained by login(), so login() must run first.
        gssContext = Subject.doAs(subject, new CreateGSSContextAction(clientName, serviceName));
    }

    /**
     * Close the embedded {@link GSSContext}
     * @throws GSSException
     *     if an error occurs closing the context.
     */
    public void closeGSSContext() throws GSSException {
        // Precondition: createGSSContext has been called, because gssContext is null before that.
        gssContext.dispose();
    }

    /**
     * Logs the user in using the configured JAAS login context and callback handler.
     * After calling this method, the <code>Subject</code> associated with the
     * credentials is available and can be used to perform an action on it.
     *
     * @throws LoginException
     *     if an error occurs during login.
     */
    protected void login() throws LoginException {
        // jaasContext names the entry in the JAAS login configuration. The handler reads the
        // principal and password back from this object, so subclasses set them before calling
        // login().
        LoginContext loginContext = new LoginContext(jaasContext, getCallbackHandler());
        loginContext.login();
        subject = loginContext.getSubject();
    }

    /**
     * Get the handler used to provide user input as the client authenticates against
     * the KDC.
     *
     * @return
     *     The {@link CallbackHandler}
     */
    private CallbackHandler getCallbackHandler() {
        return new SPNegoCallbackHandler(this);
    }


    /**
     * Creates the <code>GSSContext</code> based on the given client and
     * service details.  This action is normally run in a
     * <code>Subject.doAs</code>.
     */
    public class CreateGSSContextAction
        implements PrivilegedExceptionAction<GSSContext> {

        private GSSName clientName;
        private GSSName serviceName;

        public CreateGSSContextAction(GSSName clientName, GSSName serviceName) {
            this.clientName = clientName;
            this.serviceName = serviceName;
        }

        public GSSContext run() throws Exception {

            GSSManager gssManager = GSSManager.getInstance();
            // This calls the enclosing credentials' getMechanism(), because the action is an inner
            // class.
            GSSMechanism mechanism = getMechanism();

            try {
                // INITIATE_ONLY: these credentials are used only to start contexts as a client,
                // never to accept them.
                GSSCredential clientCredential =
                    gssManager.createCredential(
                        clientName,
                        GSSCredential.DEFAULT_LIFETIME,
                        mechanism.getOid(),
                        GSSCredential.INITIATE_ONLY
                    );

                return gssManager.createContext(
                    serviceName,
                    mechanism.getOid(),
                    clientCredential,
                    GSSContext.DEFAULT_LIFETIME
                );
            } catch (GSSException e) {

                // Known credential problems are rethrown as HttpClient exception types. Because
                // run() is inside doAs, callers receive them wrapped in PrivilegedActionException.
                switch (e.getMajor()) {
                    case GSSException.BAD_MECH:
                    case GSSException.BAD_NAMETYPE:
                    case GSSException.NO_CRED:

                        throw new CredentialsNotAvailableException(e.getMessage(), e);

                    case GSSException.BAD_NAME:
                    case GSSException.CREDENTIALS_EXPIRED:

                        throw new InvalidCredentialsException(e.getMessage(), e);

                    default:
                        // Other codes propagate unchanged as GSSException, which doAs also wraps.
                        throw e;
                }
            }
        }
    }
}
