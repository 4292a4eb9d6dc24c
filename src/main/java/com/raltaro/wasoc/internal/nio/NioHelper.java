/*
 * Static helpers that render NIO selection keys as compact strings for logs.
 */
package com.raltaro.wasoc.internal.nio;

import java.nio.channels.SelectionKey;
import java.util.Collection;

public abstract class NioHelper {

	/**
	 * A comma goes before every key but the first, because the builder exceeds length 1 only after
	 * one key is written. An empty collection gives "[]".
	 */
	public static String selectionKey2Str(Collection<SelectionKey> keys) {
		final StringBuilder b = new StringBuilder();
		b.append("[");
		for (SelectionKey key : keys) {
			if (b.length() > 1) {
				b.append(",");
			}
			b.append(selectionKey2Str(key));
		}
		b.append("]");
		return b.toString();
	}
	
	
	/**
	 * For a valid key with ready ops 5 (read 1 + write 4) the result is
	 * "5(RW)(attachment=x)[interests:...]". An invalid key shows only its attachment, since its
	 * ops methods would throw CancelledKeyException. Null gives "-".
	 */
	public static String selectionKey2Str(SelectionKey key) {
		final StringBuilder b = new StringBuilder();
		if (key == null) {
			b.append("-");
		} else {
			if (key.isValid()) {
				b.append(key.readyOps());
				b.append("(");
				if (key.isConnectable()) {
					b.append("C");
				}
				if (key.isAcceptable()) {
					b.append("A");
				}
				if (key.isReadable()) {
					b.append("R");
				}
				if (key.isWritable()) {
					b.append("W");
				}
				b.append(")");
				b.append("(attachment=");
				b.append(key.attachment());
				b.append(")");
				b.append("[interests:").append(key.interestOps()).append("]");
			} else {
				b.append("invalidKey");
				b.append("(attachment=");
				b.append(key.attachment());
				b.append(")");
			}
		}
		return b.toString();
	}
}
