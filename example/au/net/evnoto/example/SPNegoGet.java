package au.net.evnoto.example;

import au.net.evnoto.httpclient.auth.spnego.KerberosCredentials;
import au.net.evnoto.httpclient.auth.spnego.SPNegoHTTPClient;

import javax.security.auth.login.LoginException;

import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Fetches a URL from a server that demands Negotiate, as a Kerberos user.
 * Run with -Djava.security.krb5.conf and -Djava.security.auth.login.config set.
 *
 */
public class SPNegoGet {

    /**
     * @param args
     *     URL, principal, password, realm, and optionally the service principal
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: SPNegoGet URL PRINCIPAL PASSWORD REALM [SERVICE_PRINCIPAL]");
            System.exit(2);
        }
        KerberosCredentials credentials;
        try {
            credentials = new KerberosCredentials(args[1], args[2], args[3], "client");
        } catch (LoginException e) {
            System.err.println("Login failed: " + e.getMessage());
            System.exit(1);
            return;
        }
        SPNegoHTTPClient client = new SPNegoHTTPClient(credentials, true);
        GetMethod method = new GetMethod(args[0]);
        int status = args.length > 4 ? client.executeMethod(method, args[4]) : client.executeMethod(method);
        System.out.println(status);
        System.out.print(method.getResponseBodyAsString());
        method.releaseConnection();
    }
}
