/*
 * NgkpPlusHeader lays out a 6-byte NGKP header with no version field at the front of one byte
 * array that also holds the payload. Its field layout and CRC handling follow the same pattern as
 * the NGKP2 header, with a one-byte length. createNew allocates the array, fills the fields and
 * stores a CRC over the first 4 bytes, while createFrom wraps bytes already received.
 */
package com.raltaro.wasoc.plugin.protocol.ngkp.header;

import com.raltaro.wasoc.api.util.Crc16Utilities;
import com.raltaro.wasoc.api.util.bytefield.BitField;
import com.raltaro.wasoc.api.util.bytefield.ByteArrayFieldCreator;
import com.raltaro.wasoc.api.util.bytefield.CharacterField;
import com.raltaro.wasoc.api.util.bytefield.UnsignedShortField;
import com.raltaro.wasoc.api.util.bytefield.UnsignedSingleByteShortField;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Telegramm Header NGKP Telegramm
 * @category Core API
 */
public class NgkpPlusHeader implements NgkpHeader {		
	private static final long serialVersionUID = 1L;
	/**
	 * Total of the creator fields declared below: 1+1+1+1+2 = 6 bytes.
	 */
	public static final short HEADER_LENGTH = 6;
	
	/**
	 * Standard Header Factory Method
	 * @param payloadLength Nutzdatenlänge in Bytes ohne Header
	 * @param destinationAddress Zieladresse
	 * @param telegramType Telegrammtyp
	 * @param telegramCounter Laufende Nummer
	 * @return Telegrammheader
	 */
	public static final NgkpPlusHeader createNew(final int payloadLength, final int destinationAddress, final char telegramType, final char telegramCounter) {
		return new NgkpPlusHeader(payloadLength, destinationAddress, telegramType, telegramCounter);		
	}
	
	/**
	 * Telegrammheader aus Rohbytes
	 * @param headerBytes Bytes des Headers
	 * @return TelegrammHeader
	 */
	public static final NgkpPlusHeader createFrom(final byte[] headerBytes) {
		return new NgkpPlusHeader(headerBytes);		
	}
	
	private final ByteArrayFieldCreator fieldCreator = new ByteArrayFieldCreator(this);
	private byte[] telegramBytes;
	/**
	 * Takes up one unsigned byte and stores the total telegram length, header included.
	 */
	UnsignedSingleByteShortField telegramLength = fieldCreator.create1ByteUnsignedShortField("telegramLength");
	UnsignedSingleByteShortField destinationAddress = fieldCreator.create1ByteUnsignedShortField("destinationAddress");
	CharacterField telegramType = fieldCreator.create1ByteCharacterField("telegramType");
	CharacterField telegramCounter = fieldCreator.create1ByteCharacterField("telegramCounter");
	
	UnsignedShortField crcValue = fieldCreator.create2ByteUnsignedShortField("crcValue");
	/**
	 * Byte views of the low and high CRC bytes inside the two-byte CRC field.
	 */
	BitField crcLSB = new BitField(this, this.crcValue.getOffset(), 1, true, "crcLSB");
	BitField crcMSB = new BitField(this, this.crcValue.getOffset() + 1, 1, true, "crcMSB");
	
	/**
	 * Standard Konstruktor
	 * @param payloadLength Nutzdatenlänge ohne Header
	 * @param destinationAddress Zieladresse
	 * @param telegramType Telegrammtyp
	 * @param telegramCounter Laufende Nummer
	 */
	private NgkpPlusHeader(final int payloadLength, final int destinationAddress, final char telegramType, final char telegramCounter) {
		// The array must exist before the setters below, because the fields write into it; a
		// payload of 10 bytes gives an array of 16.
		this.telegramBytes = new byte[payloadLength + HEADER_LENGTH];
		// The stored value is the full array length, 16 in that example, not the payload length.
		this.telegramLength.setValueFromLong(this.telegramBytes.length);
		this.destinationAddress.setValueFromLong(destinationAddress);
		this.telegramType.setValue(telegramType);
		this.telegramCounter.setValue(telegramCounter);
		// The checksum covers the 4 bytes in front of the CRC field.
		final long crcVal = Crc16Utilities.computeCRC16(telegramBytes, 0, 4);
		// The low byte is written first and the high byte second.
		this.crcLSB.setValue(new byte[]{(byte)(crcVal&0xFF)});
		this.crcMSB.setValue(new byte[]{(byte)((crcVal >> 8)&0xFF)});
	}
	
	/**
	 * Konstruktor aus Rohbytes
	 * @param telegramBytes Telegramm Rohbytes
	 */
	private NgkpPlusHeader(final byte[] telegramBytes) {
		// Keeps the caller's array rather than a copy.
		this.telegramBytes = telegramBytes;
	}
	
	/**
	 * Setzt Rohbytes auf internes Array
	 * @param telegramBytes Telegramm Rohbytes
	 * @return Telegrammheader
	 */
	public NgkpPlusHeader setBytes(final byte[] telegramBytes) {
		this.telegramBytes = telegramBytes;
		return this;
	}
	@Override
	public NgkpPlusHeader setPayload(final byte[] payload) {
		// Writes from offset 6 onward; the payload must fit in the space after the header.
		System.arraycopy(payload, 0, telegramBytes, getTelegramHeaderLength(), payload.length);
		return this;
	}

	public byte[] getPayload() {
		// Runs to the end of the array, so the length field is not consulted here.
		return Arrays.copyOfRange(telegramBytes, getTelegramHeaderLength(), telegramBytes.length);
	}

	@Override
	public byte[] getHeaderBytes() {
		return Arrays.copyOfRange(telegramBytes, 0, getTelegramHeaderLength());
	}
	@Override
	public NgkpHeader getHeaderOnly() {
		// The result's payload is empty, because only the 6 header bytes are copied.
		return NgkpPlusHeader.createFrom(getHeaderBytes());
	}

	@Override
	public int getTelegramHeaderLength() {
		return fieldCreator.getOverallFieldLength();
	}
	
	@Override
	public byte[] getByteArray() {
		return telegramBytes;
	}
	
	@Override
	public int getTelegramLength() {
		return telegramLength.getValue();
	}
	
	@Override
	public int getPayloadLength() {
		// A stored length of 16 gives 16 - 6 = 10.
		return getTelegramLength() - getTelegramHeaderLength();
	}
	
	@Override
	public short getDestinationAddress() {
		return destinationAddress.getValue();
	}
	
	@Override
	public char getTelegramType() {
		return telegramType.getValue();
	}
	
	@Override
	public char getTelegramCounter() {
		return telegramCounter.getValue();
	}
	
	@Override
	public short getProtokolVersion() {
		// Has no version field, so the value is always 0.
		return 0;
	}
	
	@Override
	public int getCrcValue() {
		return crcValue.getUnsignedShort();
	}
	
	@Override
	public BitSet getCrcLSB() {
		return crcLSB.getBitSet();
	}
	
	@Override
	public BitSet getCrcMSB() {
		return crcMSB.getBitSet();
	}
	
	@Override
	public String toString() {
		return fieldCreator.toString();
	}

	@Override
	public String toShortString() {
		final StringBuilder b = new StringBuilder();
		
		b.append("Ngkp+[");
		b.append("len=").append(this.telegramLength.getValue());
		b.append(",dst=").append(this.destinationAddress.getValue());
		b.append(",type=").append(this.telegramType.getValue());
		b.append(",cnt=").append(this.telegramCounter.getValue());
		// Unlike the NGKP2 header, the short form lists no version.
		b.append("]");
		
		return b.toString();
	}
	
}
