/*
 * Abstract checked base for HTTP failures, carrying only a message.
 */
package de.rendavia.mticket.exception;

public abstract class HttpException extends Exception {

    private static final long serialVersionUID = -6680947977550962456L;

    public HttpException(String s) {
        super(s);
    }

}
