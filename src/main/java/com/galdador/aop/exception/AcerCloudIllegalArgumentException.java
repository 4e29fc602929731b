/*
 * Checked AcerCloudException for rejected arguments, caught by any catch of AcerCloudException; it
 * offers no cause constructor.
 */
package com.galdador.aop.exception;

public class AcerCloudIllegalArgumentException extends AcerCloudException {
    private static final long serialVersionUID = 1L;

    public AcerCloudIllegalArgumentException() {
        super();
    }

    public AcerCloudIllegalArgumentException(String message) {
        super(message);
    }
}
