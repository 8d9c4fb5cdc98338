/*
 * Converts a source S to a target R and back again.
 */
package com.dorsadex.dw.mail;

public interface Converter<R, S> {

    R doForward(S source);
    
    S doBackward(R target);
}
