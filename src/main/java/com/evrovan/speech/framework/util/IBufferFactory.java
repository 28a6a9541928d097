/*
 * Allocates a buffer of the given length, returned as Object so any array type fits.
 */
package com.evrovan.speech.framework.util;

public interface IBufferFactory {
	Object newBuffer(int length);
}
