/*
 * Checked AcerCloudException for calls made in the wrong state, caught by any catch of
 * AcerCloudException; it offers no cause constructor.
 */
package com.galdador.aop.exception;

public class AcerCloudIllegalStateException extends AcerCloudException {
    private static final long serialVersionUID = 1L;

    public AcerCloudIllegalStateException() {
        super();
    }

    public AcerCloudIllegalStateException(String message) {
        super(message);
    }
}
