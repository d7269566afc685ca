/*
 * Generic encode and decode contract whose input, cipher and output types are parameters.
 */
package com.lanrotor.sdk.code;

public interface Coder<I, C, O> {
    public O encode(I src, C cipher);
    public I decode(O src, C cipher);
}
