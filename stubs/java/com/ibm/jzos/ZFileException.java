/*
 * Stand-in for z/OS: the exception that a failed data set operation throws in the z/OS file API.
 * It keeps only the message.
 */
package com.ibm.jzos;

import java.io.IOException;

public class ZFileException extends IOException {
    public ZFileException(String message) {
        super(message);
    }
}
