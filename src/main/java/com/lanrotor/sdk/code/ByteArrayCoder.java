/*
 * Generic two-way coder contract producing an output type from input and a cipher argument.
 */
package com.lanrotor.sdk.code;

/**
 * Narrows the coder contract so that the encoded form is always a byte array.
 */
public interface ByteArrayCoder<I, C> extends Coder<I, C, byte[]> {
    public byte[] encode(I src, C cipher);
    public I decode(byte[] src, C cipher);
}
