/*
 * Serializable value holding the payload length of one SDXP telegram, which toString prints as
 * SDXP-TEL(len=n).
 */
package com.raltaro.wasoc.plugin.protocol.sdxp;

import java.io.Serializable;

public class SdxpProtocolHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int telegramLength;

	public SdxpProtocolHeader(int telegramLength) {
		this.telegramLength = telegramLength;
	}

	public int getTelegramLength() {
		return telegramLength;
	}

	@Override
	public String toString() {
		return "SDXP-TEL(len=" + telegramLength + ")";
	}

}
