/*
 * Checked exception for an invalid certificate; its constructors take nothing, a cause, a message,
 * or both, and pass them on to Exception.
 */
package de.rendavia.mticket.exception;

public class InvalidCertificateException extends Exception {

    private static final long serialVersionUID = 652697097357964740L;

    public InvalidCertificateException() {
    }

    public InvalidCertificateException(Throwable throwable) {
        super(throwable);
    }

    public InvalidCertificateException(String detailMessage) {
        super(detailMessage);
    }

    public InvalidCertificateException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
