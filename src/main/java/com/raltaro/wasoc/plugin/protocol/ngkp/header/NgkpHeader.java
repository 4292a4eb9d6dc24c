package com.raltaro.wasoc.plugin.protocol.ngkp.header;

import com.raltaro.wasoc.api.util.bytefield.ByteArrayContainer;

import java.io.Serializable;
import java.util.BitSet;

/**
 * Telegramm Header Interface (z.B. Internes NGKP, oder von Datanet2)
 *
 */
public interface NgkpHeader extends ByteArrayContainer, Serializable {

	/** Telegrammtyp Quittungstelegramm */
	char MESSAGE_TYPE_ACK_TELEGRAM = 'Q'; 
	/** Telegrammtyp Datentelegramm Mit Handshake*/
	char MESSAGE_TYPE_DATA_TEL_WITH_HANDSHAKE = 'D'; 
	/** Telegrammtyp Datentelegramm Ohne Handshake*/
	char MESSAGE_TYPE_DATA_TEL_WITHOUT_HANDSHAKE = 'K';
	
	/**
	 * Liefert Telegramm Header Länge (Header von Nutzdaten abgegrenzt)
	 * @return Header Länge
	 */
	int getTelegramHeaderLength();

	/**
	 * Gesamt Telegrammlänge
	 * @return Telegrammlänge inklusive Header
	 */
	int getTelegramLength();

	/**
	 * Liefert Nutzdaten Länge
	 * @return Nutzdaten Bytelänge
	 */
	int getPayloadLength();

	/**
	 * Liefert die Zieladresse des Telegramms
	 * @return Zieladresse
	 */
	short getDestinationAddress();

	/**
	 * Liefert den Telegrammtyp ('Q', 'D', 'K')
	 * @return Telegrammtyp
	 */
	char getTelegramType();

	/**
	 * Laufende Nummer des Telegramms
	 * @return Laufende Nummer
	 */
	char getTelegramCounter();

	/**
	 * Liefert Version des Telegrammformats
	 * @return Version
	 */
	short getProtokolVersion();

	/**
	 * Liefert die Checksumme des Telegramms
	 * @return Checksumme
	 */
	int getCrcValue();

	/**
	 * Liefert die niederwertigen Bits der Checksumme
	 * @return Low Bits
	 */
	BitSet getCrcLSB();

	/**
	 * Liefert die hochwertigen Bits der Checksumme
	 * @return High Bits
	 */
	BitSet getCrcMSB();

	/**
	 * Setzt Payload an Position nach Header
	 * @param payload Telegrammnutzdaten
	 * @return Header mit Payload
	 */
	NgkpHeader setPayload(byte[] payload);

	/**
	 * liefert die Nutzdaten des Telegramms
	 * @return Nutzdaten
	 */
	byte[] getPayload();

	/**
	 * Liefert den Telegramm Header als Array
	 * @return Telegramm Header
	 */
	byte[] getHeaderBytes();

	/**
	 * Liefert den Header unabhängig von Nutzdaten
	 * @return Telegramm Header
	 */
	NgkpHeader getHeaderOnly();
	
	/**
	 * Liefert eine Kurzbeschreibung des Headers
	 * @return Kurzbeschreibung
	 */
	String toShortString();
}
