// Stand-in for the USB comm helper's link failure.
package com.pax.gl.commhelper.exception;

public class CommException extends Exception {

    public CommException(String message) {
        super(message);
    }
}
