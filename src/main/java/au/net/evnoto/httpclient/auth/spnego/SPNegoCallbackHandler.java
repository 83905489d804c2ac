package au.net.evnoto.httpclient.auth.spnego;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Callback handler that supplies the user name and password from a set of credentials
 * and logs the text output and confirmation callbacks for SPNego authentication.
 *
 */
public class SPNegoCallbackHandler implements CallbackHandler {

    /** Logger */
    private static final Logger LOGGER = Logger.getLogger(SPNegoCallbackHandler.class.getName());
    /** Credentials to read the user name from. */
    private SPNegoCredentials credentials;

    /**
     * Valid CallbackHandler options
     */
    private static class Option {
        /**
         * name appears only in the logged prompt. value is what gets compared with the callback's
         * default option.
         */
        private String name;
        private int value;

        Option(String name, int value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Create a callback handler to read the given credentials.
     *
     * @param credentials
     *     a non-null {@link SPNegoCredentials} object.
     * @throws IllegalArgumentException
     *     if the credentials are <code>null</code>
     */
    public SPNegoCallbackHandler(SPNegoCredentials credentials) {

        if (credentials == null) {
            throw new IllegalArgumentException("Non-null credentials must be supplied");
        }

        this.credentials = credentials;
    }

    /**
     * Handle the given callbacks by filling in known properties from the
     * credentials, or, for Confirmation and Text output types, log the
     * information and select the default response.
     *
     * @see CallbackHandler#handle(Callback[])
     */
    public void handle(Callback[] callbacks)
        throws IOException, UnsupportedCallbackException {

        // If several confirmation callbacks arrive, only the last one is kept and handled.
        ConfirmationCallback confirmation = null;
        // Callbacks are filled in order. An unsupported type stops the loop with an exception, but
        // callbacks earlier in the array have already been filled.
        for (Callback callback : callbacks) {

            if (callback instanceof TextOutputCallback) {
                handleOutputCallback((TextOutputCallback) callback);
            } else if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(credentials.getPrincipal());
            } else if (callback instanceof PasswordCallback) {
                handlePasswordCallback((PasswordCallback) callback);
            } else if (callback instanceof ConfirmationCallback) {
                // Save this so that all other callbacks are handled
                // before the confirmation.
                confirmation = (ConfirmationCallback) callback;
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }

        // Now we can handle the confirmation callback
        if (confirmation != null) {
            handleConfirmationCallback(confirmation);
        }
    }

    /**
     * If the credentials contain a non-null, non-blank password, then it is used;
     * otherwise the existing password is cleared.
     *
     * @param callback
     *     read the password from the credentials.
     * @throws IOException
     *     if an I/O error occurs.
     */
    private void handlePasswordCallback(PasswordCallback callback)
        throws IOException {

        String password = credentials.getPassword();

        // A whitespace-only password counts as empty, so the callback is cleared rather than given
        // blanks.
        if (password == null || password.trim().length() == 0) {
            LOGGER.log(Level.INFO, "Empty password");
            callback.clearPassword();
        } else {
            // The password is fetched again here, and toCharArray gives a new char array each time
            // it is called.
            callback.setPassword(credentials.getPassword().toCharArray());
        }
    }

    /**
     * Log the given TextOutput callback message.
     *
     * @param textOutputCallback
     *     the callback containing the message to log
     * @throws UnsupportedCallbackException
     *     if the message type cannot be determined.
     */

    private void handleOutputCallback(TextOutputCallback textOutputCallback)
        throws UnsupportedCallbackException {

        StringBuilder text = new StringBuilder();

        // INFORMATION and any other message type get no prefix. Unlike confirmation messages, an
        // unknown type here does not throw.
        switch (textOutputCallback.getMessageType()) {
            case TextOutputCallback.WARNING:
                text.append("Warning: ");
                break;
            case TextOutputCallback.ERROR:
                text.append("Error: ");
                break;
        }

        String message = textOutputCallback.getMessage();
        if (message != null) {
            text.append(message);
        }

        LOGGER.log(Level.INFO, "TextOutput: {0}", text.toString());
    }

    /**
     * Log information about the given confirmation callback and set the given
     * confirmation callback to the default option.
     *
     * @param confirmation
     *     the callback used to communicate confirmation information.
     * @throws UnsupportedCallbackException
     *     if the confirmation callback cannot be understood.
     * @throws IOException
     *      if an I/O error occurs writing the confirmation message or prompt
     */
    private void handleConfirmationCallback(ConfirmationCallback confirmation)
        throws IOException, UnsupportedCallbackException {

        // The prompt is built in memory for logging only. No user input is read, and the default
        // is chosen instead.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        PrintWriter out = new PrintWriter(stream);

        // Print the confirmation message.
        String message = getConfirmationMessage(confirmation);
        // A null or blank message is left out, so the log starts directly with the options.
        if (message != null && message.trim().length() > 0) {
            out.println(message);
        }

        int defaultOption = confirmation.getDefaultOption();
        Option[] options = getOptions(confirmation);

        // Print out the options.
        for (int i = 0; i < options.length; i++) {
            // Each line shows the array position and name, and the default is marked by value. For
            // example, with YES_NO_OPTION and default NO the log reads "0. Yes" then "1. No
            // [default]".
            out.println(i + ". " + options[i].name
                + (options[i].value == defaultOption ? " [default]" : ""));
        }

        out.print("Enter a number: ");
        out.flush();

        LOGGER.log(Level.INFO, "Confirmation: {0}",  stream.toString());
        // The option value is passed to setSelectedIndex. For UNSPECIFIED_OPTION the value equals
        // the array position, and for the fixed option types it is a YES, NO, OK or CANCEL
        // constant.
        int selectedIndex = select(options, defaultOption);
        confirmation.setSelectedIndex(selectedIndex);
        LOGGER.log(Level.INFO, "Selected {0}",  selectedIndex);
    }

    /**
     * Return the value of the default option.
     *
     * @param options
     *      The available options
     * @param defaultOption
     *      The default option's value
     * @return
     *      The selected option value
     */
    private int select(Option[] options, int defaultOption) {
        // The default is an option value, not a position in the array
        for (Option option : options) {
            if (option.value == defaultOption) {
                return option.value;
            }
        }
        // Every path returns defaultOption. The loop only checks whether that value appears among
        // the options.
        return defaultOption;
    }

    /**
     * Return the message associated with the given confirmation callback, if it contains one.
     *
     * @param confirmation
     *     the callback containing the message.
     * @return
     *     the message string
     * @throws UnsupportedCallbackException
     *     if the confirmation type cannot be determined.
     */
    private String getConfirmationMessage(ConfirmationCallback confirmation)
        throws UnsupportedCallbackException {

        StringBuilder message = new StringBuilder();
        // An unknown message type aborts the whole confirmation with UnsupportedCallbackException.
        switch (confirmation.getMessageType()) {
            case ConfirmationCallback.INFORMATION:
                break;
            case ConfirmationCallback.WARNING:
                message.append("Warning: ");
                break;
            case ConfirmationCallback.ERROR:
                message.append("Error: ");
                break;
            default:
                throw new UnsupportedCallbackException(confirmation,
                    "Unrecognized message type: " + confirmation.getMessageType());

        }

        String prompt = confirmation.getPrompt();
        if (prompt != null) {
            message.append(prompt);
        }
        // The result is never null, but it may be empty when INFORMATION has no prompt.
        return message.toString();
    }

    /**
     * Return an array of options depending on the options type or
     * options set on the callback.
     *
     * @param confirmationCallback
     *     the callback with YES_NO_OPTION, YES_NO_CANCEL_OPTION, OK_CANCEL_OPTION, etc.
     * @return
     *     array of options, each with the name and value of the corresponding option.
     * @throws UnsupportedCallbackException
     *     if the option type cannot be determined
     */
    private Option[] getOptions(ConfirmationCallback confirmationCallback)
        throws UnsupportedCallbackException {

        int optionType = confirmationCallback.getOptionType();
        Option[] options;

        // The fixed option types build their own names. Only UNSPECIFIED_OPTION takes its names
        // from the callback.
        switch (optionType) {
            case ConfirmationCallback.YES_NO_OPTION:
                options = new Option[] {
                        new Option("Yes", ConfirmationCallback.YES),
                        new Option("No", ConfirmationCallback.NO)
                };
                break;
            case ConfirmationCallback.YES_NO_CANCEL_OPTION:
                options = new Option[] {
                        new Option("Yes", ConfirmationCallback.YES),
                        new Option("No", ConfirmationCallback.NO),
                        new Option("Cancel", ConfirmationCallback.CANCEL)
                };
                break;
            case ConfirmationCallback.OK_CANCEL_OPTION:
                options = new Option[] {
                        new Option("OK", ConfirmationCallback.OK),
                        new Option("Cancel", ConfirmationCallback.CANCEL)
                };
                break;
            case ConfirmationCallback.UNSPECIFIED_OPTION:
                String[] optionStrings = confirmationCallback.getOptions();
                options = new Option[optionStrings.length];
                for (int i = 0; i < options.length; i++) {
                    // Use the array position as the value, so a default option given as an index
                    // into the callback's options matches here.
                    options[i] = new Option(optionStrings[i], i);
                }
                break;
            default:
                // An unrecognised option type aborts the confirmation before anything is selected.
                throw new UnsupportedCallbackException(confirmationCallback,
                    "Unrecognized option type: " + optionType);
        }
        return options;
    }

}
