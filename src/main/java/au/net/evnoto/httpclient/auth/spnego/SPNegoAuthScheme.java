package au.net.evnoto.httpclient.auth.spnego;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;

/**
 * Apache HTTP client authentication scheme that can be used with a
 * <code>KerberosCredentials</code> object to authenticate against
 * HTTP servers that require Kerberos (SPNego) authentication.
 *
 * @see KerberosCredentials
 */
public class SPNegoAuthScheme implements AuthScheme
{

    /** The identifier under which this scheme is registered */
    public final static String IDENTIFIER = "Negotiate";
    /** Logger */
    private static final Logger LOGGER = Logger.getLogger(SPNegoAuthScheme.class.getName());
    /** The scheme name */
    private static final String CHALLENGE = "Negotiate";
    /** Identifies the token when returned in the headers */
    private static final String TOKEN_PREFIX = "Negotiate";
    /** BASE64 codec - not sure if thread safe */
    private static final Base64 BASE64_CODEC = new Base64();
    /** Server authentication token - can be <code>null</code> */
    private byte[] serverToken;
    /** <code>true</code> if the authentication process has been completed */
    private boolean complete;

    /**
     * Instantiate empty object
     */
    public SPNegoAuthScheme() {
    }

    /**
     * Processes the SPNego challenge potentially containing the Server's
     * authentication token.
     *
     * @param challenge the challenge string
     * @throws {@link MalformedChallengeException} if the Negotiate challenge cannot be parsed
     * @see {@link AuthScheme#processChallenge(String)}
     */
    public void processChallenge(final String challenge)
        throws MalformedChallengeException
    {

        if (challenge == null) {
            throw new MalformedChallengeException("Null challenge");
        }

        // Trim then split on runs of whitespace: "Negotiate" gives one token and "Negotiate AQID"
        // gives two. An empty or blank challenge gives a single empty token, so the next check
        // rejects it as malformed.
        String[] tokens = challenge.trim().split("\\s+");

        // Token should be one of two forms; the initial 'Negotiate' token, or
        // 'Negotiate' plus base64 encoded token.
        if (!tokens[0].equalsIgnoreCase(CHALLENGE)) {
            LOGGER.log(Level.WARNING, "Received malformed challenge: \"{0}\"", challenge);
            throw new MalformedChallengeException(challenge);
        }

        switch (tokens.length) {
            // A bare "Negotiate" starts the exchange, so no server token is available yet.
            case 1:
                LOGGER.log(Level.INFO, "Received initial \"{0}\" challenge", CHALLENGE);
                // Use an empty array rather than null, because authenticate passes
                // serverToken.length to initSecContext.
                serverToken = new byte[0];
                break;
            case 2:
                LOGGER.log(Level.INFO, "Received \"{0}\" challenge with token \"{1}\"",
                    new String[] {CHALLENGE, tokens[1] });
                // The decoded bytes become the input to the next initSecContext call in
                // authenticate.
                serverToken = BASE64_CODEC.decode(tokens[1].getBytes());
                break;
            // Anything after the token, such as extra parameters, is rejected rather than ignored.
            default:
                LOGGER.log(Level.WARNING, "Received malformed challenge: \"{0}\"", challenge);
                throw new MalformedChallengeException();
        }
    }

    /**
     * Returns a string identifying this authscheme.
     * This can be useful for deciding whether or not a given
     * <code>AuthScheme</code> applies to a given challenge.
     *
     * @return the name of the {@link AuthScheme Auth schema}
     * @see {@link AuthScheme#getSchemeName()}
     */
    public String getSchemeName() {
        return CHALLENGE;
    }

    /**
     * <b>NOT SUPPORTED</b>
     *
     * Returns the value of the parameter specified by name.
     *
     * @param name the name of the parameter to get
     * @return the value of the parameter specified by name
     */
    public String getParameter(String name) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * This scheme has no realm, so this always returns <code>null</code>.
     *
     * @return
     *     <code>null</code>
     * @see AuthScheme#getRealm()
     */
    public String getRealm() {
        return null;
    }

    /**
     * <b>NOT SUPPORTED</b>
     *
     * @throws UnsupportedOperationException
     *      always
     * @see AuthScheme#getID()
     */
    public String getID() {
        throw new UnsupportedOperationException("Deprecated.");
    }

    /**
     * Returns true.
     *
     * @return
     *     <code>true</code>
     * @see AuthScheme#isConnectionBased()
     */
    public boolean isConnectionBased() {
        // The GSS exchange runs over several challenge and response rounds, so the scheme reports
        // itself as connection based.
        return true;
    }

    /**
     * <b>NOT SUPPORTED</b>
     *
     * Use {@link #authenticate(Credentials, HttpMethod)} instead.
     *
     * @throws UnsupportedOperationException
     *     always
     */
    public String authenticate(Credentials credentials, String method, String uri)
        throws AuthenticationException {
        throw new UnsupportedOperationException(
            "Deprecated. Use authenticate(org.apache.commons.httpclient.Credentials, org.apache.commons.httpclient.HttpMethod) instead.");
    }

    /**
     * Returns <code>false</code> until the GSS context has been established
     * or authentication has failed.
     *
     * @return
     *     <code>true</code> if the authentication process has completed, false otherwise
     * @see AuthScheme#isComplete()
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * Passes the server's authentication token to the embedded GSS context
     * and returns the resulting client token.
     *
     * @param credentials
     *     the {@link KerberosCredentials} object that context information is derived from.
     * @param method
     *     The method being authenticated.
     * @return
     *     <code>Negotiate</code> plus the base64 encoded (Kerberos) authentication token.
     * @throws AuthenticationException
     *     if an error occurs initialising, getting or sending the GSS context tokens.
     */
    public String authenticate(Credentials credentials, HttpMethod method)
        throws AuthenticationException {

        byte[] clientToken;

        try {
            SPNegoCredentials spnegoCredentials;

            try {
                // A failed cast is reported as InvalidCredentialsException, so the caller sees a
                // credentials problem rather than a ClassCastException.
                spnegoCredentials = (SPNegoCredentials) credentials;
            } catch (ClassCastException e) {
                throw new InvalidCredentialsException(
                    "Credentials cannot be used for SPNego authentication: "
                    + credentials.getClass().getName());
            }

            // Preconditions: the context was created by SPNegoHTTPClient before the request ran,
            // and processChallenge has already set serverToken.
            GSSContext gssContext = spnegoCredentials.getGSSContext();
            clientToken = gssContext.initSecContext(serverToken, 0, serverToken.length);

            // If the context is complete, set a flag that can be tested by the calling method.
            if (gssContext.isEstablished()) {
                // complete is set only once the context is established. Until then each new
                // challenge carries another server token for another round.
                complete = true;
                LOGGER.log(Level.INFO, "GSS Context established");
                LOGGER.log(Level.INFO, "Caller is " + gssContext.getSrcName());
                LOGGER.log(Level.INFO, "Server is " + gssContext.getTargName());

                if (gssContext.getMutualAuthState()) {
                    LOGGER.log(Level.INFO, "Mutually authenticated");
                }
            }

            // The header value is the prefix, a space and the base64 token. For example, client
            // token bytes {1, 2, 3} give "Negotiate AQID".
            String encodedToken = new String(BASE64_CODEC.encode(clientToken));
            return new StringBuffer(CHALLENGE)
                .append(' ').append(encodedToken).toString();

        } catch (GSSException e) {
            // Any GSS failure ends the exchange, so the client does not go on retrying this scheme
            // with a broken context.
            complete = true;

            // Expired credentials map to InvalidCredentialsException and absent credentials map to
            // CredentialsNotAvailableException. Only the remaining codes are logged as severe.
            switch (e.getMajor()) {

                /*
                 * Thrown if the user's credentials have expired.
                 */
                case GSSException.CREDENTIALS_EXPIRED:
                    throw new InvalidCredentialsException(e.getMessage(), e);

                /*
                 * Thrown if no credentials are available for this request.
                 */
                case GSSException.NO_CRED:
                    throw new CredentialsNotAvailableException(e.getMessage(), e);

                default:
                    String errorMessage = "Caught GSSException in GSSContext.initSecContext()";
                    LOGGER.log(Level.SEVERE, errorMessage, e);
                    throw new AuthenticationException(errorMessage, e);

            }
        }
    }
}
