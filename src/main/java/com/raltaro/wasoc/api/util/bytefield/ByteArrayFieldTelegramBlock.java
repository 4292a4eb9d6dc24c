package com.raltaro.wasoc.api.util.bytefield;

import java.io.Serializable;

/**
 * interface for a part that is {@link ByteArrayContainer}, uses a {@link ByteArrayFieldCreator} 
 * and needs its {@link ByteArrayField}s to be initialized 
 */
public interface ByteArrayFieldTelegramBlock extends ByteArrayContainer, Serializable {

	/**
	 * Returns the creator that lays out this block's fields over its byte array.
	 */
	ByteArrayFieldCreator getFieldCreator();
	
}
