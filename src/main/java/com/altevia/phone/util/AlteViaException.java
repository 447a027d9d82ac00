/*
 * Checked exception that carries an optional message and cause; each constructor passes its
 * arguments straight to the matching Exception constructor.
 */
package com.altevia.phone.util;

public class AlteViaException extends Exception{
    public AlteViaException(){
        super();
    }
    public AlteViaException(String detailMessage, Throwable throwable){
        super(detailMessage, throwable);
    }
    public AlteViaException(String detailMessage){
        super(detailMessage);
    }
    public AlteViaException(Throwable throwable){
        super(throwable);
    }

    private static final long serialVersionUID = 1L;
}
