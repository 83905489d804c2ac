/*
 * Holds a principal, password and realm for Kerberos V5 and logs in through the superclass's JAAS
 * context during construction, so a constructed object has already completed login.
 */
package au.net.evnoto.httpclient.auth.spnego;

import au.net.evnoto.security.auth.gss.GSSMechanism;

import javax.security.auth.login.LoginException;

/**
 * Kerberos-specific credentials for SPNego.
 *
 */
public class KerberosCredentials extends SPNegoCredentials {

    private String principal;
    private String password;
    private String realm;

    public KerberosCredentials(String principal, String password, String realm, String jaasContext)
        throws LoginException {

        super(jaasContext);
        this.principal = principal;
        this.password = password;
        this.realm = realm;

        // Runs only after the fields are assigned, because the login's callback handler reads
        // getPrincipal and getPassword; a failed login throws LoginException out of the
        // constructor.
        login();
    }

    @Override
    public GSSMechanism getMechanism() {
        return GSSMechanism.KerberosV5;
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getRealm() {
        return realm;
    }

}
