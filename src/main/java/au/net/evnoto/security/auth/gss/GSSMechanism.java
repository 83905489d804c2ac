package au.net.evnoto.security.auth.gss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The GSS-API mechanisms that SPNego credentials can authenticate with, each with
 * the object identifiers of the mechanism and of its principal name type.
 *
 */
public enum GSSMechanism {

    /** Kerberos V5, with names of the Kerberos principal name type */
    KerberosV5("1.2.840.113554.1.2.2", "1.2.840.113554.1.2.2.1");

    private final String oid;
    private final String nameType;

    GSSMechanism(String oid, String nameType) {
        this.oid = oid;
        this.nameType = nameType;
    }

    /**
     * Get the mechanism's object identifier.
     *
     * @return
     *     The mechanism {@link Oid}
     * @throws GSSException
     *     If the identifier cannot be parsed.
     */
    public Oid getOid() throws GSSException {
        return new Oid(oid);
    }

    /**
     * Convert a principal name, such as <code>alice@EXAMPLE.COM</code> or
     * <code>HTTP/web.example.com</code>, to a GSS name of the mechanism's name type.
     *
     * @param principal
     *     The principal name
     * @return
     *     The {@link GSSName}
     * @throws GSSException
     *     If the name cannot be converted.
     */
    public GSSName createGSSName(String principal) throws GSSException {
        return GSSManager.getInstance().createName(principal, new Oid(nameType));
    }
}
