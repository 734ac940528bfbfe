/*
 * Carries an authenticator status code alongside a message. Every construction immediately logs
 * the error and sends it through the shared error reporter, whether or not the exception is ever
 * thrown.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import com.skplanet.fido.uaf.tidclient.util.DebugLog;
import com.skplanet.fido.uaf.tidclient.util.ErrorReporter;
import com.skplanet.fido.uaf.tidclient.util.ObjectDumper;

public class AuthenticatorException extends Exception {

    private int statusCode;

    public AuthenticatorException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
        DebugLog.logPrefixedError("AuthenticatorProcessingException","Error : " + statusCode + " / " + message);

        // Error report
        ErrorReporter reporter = ErrorReporter.getInstance();
        // Reporting happens in the constructor, so merely creating the exception sends a report.
        // The code goes out as decimal text, so 7 becomes "7".
        reporter.setCode(statusCode + "");
        reporter.setMessage("AuthenticatorProcessingException Error : " + message);
        reporter.setSegment(ObjectDumper.getCallerTrace("AuthenticatorProcessingException"));
        reporter.send();

    }

    /**
     * Argument order of the TLV codec's callers.
     */
    public AuthenticatorException(String message, int statusCode) {
        this(statusCode, message);
    }

    public int getStatusCode() {
        return statusCode;
    }
}
