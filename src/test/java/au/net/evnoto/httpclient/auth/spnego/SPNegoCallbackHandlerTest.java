/*
 * Checks how SPNegoCallbackHandler answers JAAS callbacks from an SPNegoCredentials. Names and
 * passwords come from the credentials, and text output is passed over. Each confirmation gets its
 * default option, and callbacks it cannot answer raise UnsupportedCallbackException. Each case
 * builds a fresh handler through handler, so no state carries between checks.
 */
package au.net.evnoto.httpclient.auth.spnego;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import au.net.evnoto.security.auth.gss.GSSMechanism;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.Test;

public class SPNegoCallbackHandlerTest {

    /**
     * An anonymous SPNegoCredentials whose four getters return fixed values, so the handler is
     * tested without any Kerberos login.
     */
    private static SPNegoCallbackHandler handler(final String password) {
        return new SPNegoCallbackHandler(new SPNegoCredentials("unused") {
            protected GSSMechanism getMechanism() { return GSSMechanism.KerberosV5; }
            public String getPrincipal() { return "alice"; }
            public String getPassword() { return password; }
            public String getRealm() { return "EXAMPLE.COM"; }
        });
    }

    @Test
    public void fillsNameAndPasswordFromCredentials() throws Exception {
        NameCallback name = new NameCallback("Name: ");
        PasswordCallback password = new PasswordCallback("Password: ", false);
        // The TextOutputCallback comes first to show that an informational callback neither fails
        // nor stops the name and password that follow.
        handler("secret").handle(new Callback[] {
            new TextOutputCallback(TextOutputCallback.WARNING, "note"), name, password});
        assertEquals("alice", name.getName());
        assertArrayEquals("secret".toCharArray(), password.getPassword());

        PasswordCallback blank = new PasswordCallback("Password: ", false);
        // A password of only spaces leaves the PasswordCallback unset, so getPassword returns
        // null.
        handler("  ").handle(new Callback[] {blank});
        assertNull(blank.getPassword());
    }

    @Test
    public void confirmsWithTheDefaultOption() throws Exception {
        // One callback for each option form: yes/no, yes/no/cancel, ok/cancel and custom options.
        // The expected selection is the default each was built with, for example index 2 of a, b,
        // c.
        ConfirmationCallback[] confirmations = {
            new ConfirmationCallback(ConfirmationCallback.WARNING,
                ConfirmationCallback.YES_NO_OPTION, ConfirmationCallback.NO),
            new ConfirmationCallback("Go on?", ConfirmationCallback.ERROR,
                ConfirmationCallback.YES_NO_CANCEL_OPTION, ConfirmationCallback.CANCEL),
            new ConfirmationCallback(ConfirmationCallback.INFORMATION,
                ConfirmationCallback.OK_CANCEL_OPTION, ConfirmationCallback.OK),
            new ConfirmationCallback(ConfirmationCallback.INFORMATION, new String[] {"a", "b", "c"}, 2)
        };
        int[] expected = {ConfirmationCallback.NO, ConfirmationCallback.CANCEL, ConfirmationCallback.OK, 2};
        for (int i = 0; i < confirmations.length; i++) {
            handler("secret").handle(new Callback[] {confirmations[i]});
            assertEquals(expected[i], confirmations[i].getSelectedIndex());
        }
    }

    @Test
    public void rejectsWhatItCannotAnswer() {
        Callback[] unsupported = {
            new TextInputCallback("Domain: "),
            new ConfirmationCallback(ConfirmationCallback.INFORMATION,
                ConfirmationCallback.OK_CANCEL_OPTION, ConfirmationCallback.OK) {
                // Overriding getMessageType or getOptionType with 99, a value outside the known
                // constants, makes the handler refuse the confirmation.
                public int getMessageType() { return 99; }
            },
            new ConfirmationCallback(ConfirmationCallback.INFORMATION,
                ConfirmationCallback.OK_CANCEL_OPTION, ConfirmationCallback.OK) {
                public int getOptionType() { return 99; }
            }
        };
        for (Callback callback : unsupported) {
            assertThrows(UnsupportedCallbackException.class,
                () -> handler("secret").handle(new Callback[] {callback}));
        }
        // Null credentials are rejected when the handler is constructed, not later when a callback
        // is handled.
        assertThrows(IllegalArgumentException.class, () -> new SPNegoCallbackHandler(null));
    }
}
