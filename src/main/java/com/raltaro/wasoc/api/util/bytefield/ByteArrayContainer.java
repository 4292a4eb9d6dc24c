/*
 * Supplies the byte array that fields read and write.
 */
package com.raltaro.wasoc.api.util.bytefield;

public interface ByteArrayContainer {

	public byte[] getByteArray();
	
}
