/*
 * Two IBufferFactory implementations that allocate zero-filled byte or short arrays of the
 * requested length. Callers cast the Object result back.
 */
package com.evrovan.speech.framework.util;

public class NewBufferFactory {
	public static class ByteBufferFactory implements IBufferFactory {
		@Override
		public Object newBuffer(int length) {
			return new byte[length];
		}
	}

	public static class ShortBufferFactory implements IBufferFactory {
		@Override
		public Object newBuffer(int length) {
			return new short[length];
		}
	}
}
