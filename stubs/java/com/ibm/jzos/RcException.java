/*
 * Stand-in for z/OS: the exception that a failed BPXWDYN request throws in the z/OS file API.
 * It keeps only the message.
 */
package com.ibm.jzos;

public class RcException extends Exception {
    public RcException(String message) {
        super(message);
    }
}
