/*
 * An IOException that also carries a type, so code catching I/O errors can use getType() to tell a
 * server error reply from a parsing error.
 */
package com.solrerex.books.network;

import java.io.IOException;

public class ServerException extends IOException {
    private ExceptionType mExceptionType;
    public enum ExceptionType {
        RESPONSE_ERROR, PARSING_ERROR
    }

    public ServerException(String message, ExceptionType type) {
        super(message);
        mExceptionType = type;
    }

    public ExceptionType getType() {
        return mExceptionType;
    }

}
