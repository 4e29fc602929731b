/*
 * Checked base exception for the cloud client. Its constructors only hand message and cause to
 * Exception, and catching this type also catches its subclasses.
 */
package com.galdador.aop.exception;

/**
 * Checked exception of the cloud client library.
 */
public class AcerCloudException extends Exception {
    private static final long serialVersionUID = 1L;

    public AcerCloudException() {
        super();
    }

    public AcerCloudException(String message) {
        super(message);
    }

    public AcerCloudException(String message, Throwable cause) {
        super(message, cause);
    }
}
