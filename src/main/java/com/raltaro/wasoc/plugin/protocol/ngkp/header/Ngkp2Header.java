/*
 * Ngkp2Header lays out a 10-byte Datanet/NGKP2 header at the front of one byte array that also
 * holds the payload. Typed fields created through fieldCreator, and two single-byte bit views of
 * the CRC, all read and write that array. Headers are made either by createNew, which allocates
 * the array, fills the header and stores a CRC, or by createFrom, which wraps bytes already
 * received. setPayload and getPayload then work on the bytes that follow the header.
 */
package com.raltaro.wasoc.plugin.protocol.ngkp.header;

import com.raltaro.wasoc.api.util.Crc16Utilities;
import com.raltaro.wasoc.api.util.bytefield.BitField;
import com.raltaro.wasoc.api.util.bytefield.ByteArrayFieldCreator;
import com.raltaro.wasoc.api.util.bytefield.CharacterField;
import com.raltaro.wasoc.api.util.bytefield.SubByteArrayField;
import com.raltaro.wasoc.api.util.bytefield.UnsignedShortField;
import com.raltaro.wasoc.api.util.bytefield.UnsignedSingleByteShortField;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Datanet Telegramm (Auch Verwendbar für NGKP/2)
 * @category Core API
 */
public class Ngkp2Header implements NgkpHeader {		
	private static final long serialVersionUID = 1L;
	/**
	 * Total of the creator fields declared below: 2+1+1+1+1+2+2 = 10 bytes.
	 */
	public static final int HEADER_LENGTH = 10;
	
	/**
	 * Standard Header Factory Method
	 * @param telegramLength Nutzdatenlänge in Bytes ohne Header
	 * @param destinationAddress Zieladresse
	 * @param telegramType Telegrammtyp
	 * @param telegramCounter Laufende Nummer
	 * @param protocolVersion Version des Telegrammformats
	 * @return Telegrammheader
	 */
	public static final Ngkp2Header createNew(final int telegramLength, final int destinationAddress, final char telegramType, final char telegramCounter, final int protocolVersion) {
		return new Ngkp2Header(telegramLength, destinationAddress, telegramType, telegramCounter, protocolVersion);		
	}
	
	/**
	 * Telegrammheader aus Rohbytes
	 * @param headerBytes Header Rohbytes
	 * @return TelegrammHeader
	 */
	public static final Ngkp2Header createFrom(final byte[] headerBytes) {
		return new Ngkp2Header(headerBytes);		
	}
	
	/**
	 * Every field below is bound to this container, so the creator must exist before those field
	 * initializers run.
	 */
	private final ByteArrayFieldCreator fieldCreator = new ByteArrayFieldCreator(this);
	/**
	 * Holds the header followed by the payload, and is shared by reference with callers of
	 * getByteArray, createFrom and setBytes.
	 */
	private byte[] telegramBytes;

	UnsignedShortField telegramLength = fieldCreator.create2ByteUnsignedShortField("telegramLength");
	UnsignedSingleByteShortField destinationAddress = fieldCreator.create1ByteUnsignedShortField("destinationAddress");
	CharacterField telegramType = fieldCreator.create1ByteCharacterField("telegramType");
	CharacterField telegramCounter = fieldCreator.create1ByteCharacterField("telegramCounter");
	UnsignedSingleByteShortField protokolVersion = fieldCreator.create1ByteUnsignedShortField("protokolVersion");
	SubByteArrayField reserve = fieldCreator.createNByteSubByteArrayField(2, "reserve");
	
	UnsignedShortField crcValue = fieldCreator.create2ByteUnsignedShortField("crcValue");
	/**
	 * Byte views of the two CRC bytes, at the CRC field's offset and at the byte after it.
	 */
	BitField crcLSB = new BitField(this, this.crcValue.getOffset(), 1, true, "crcLSB");
	BitField crcMSB = new BitField(this, this.crcValue.getOffset() + 1, 1, true, "crcMSB");
	
	/**
	 * Standard Konstruktor
	 * @param telegramLength Nutzdatenlänge ohne Header
	 * @param destinationAddress Zieladresse
	 * @param telegramType Telegrammtyp
	 * @param telegramCounter Laufende Nummer
	 * @param protocolVersion Version des Telegrammformats
	 */
	private Ngkp2Header(final int telegramLength, final int destinationAddress, final char telegramType, final char telegramCounter, final int protocolVersion) {
		// The array is allocated before any setter runs, because the fields write into the array
		// this container exposes.
		this.telegramBytes = new byte[telegramLength + HEADER_LENGTH];
		// Stores the total length, header included, not the payload length passed in; a payload of
		// 20 bytes is stored as 30.
		this.telegramLength.setValueFromLong(this.telegramBytes.length);
		this.destinationAddress.setValueFromLong(destinationAddress);
		this.telegramType.setValue(telegramType);
		this.telegramCounter.setValue(telegramCounter);
		this.protokolVersion.setValueFromLong(protocolVersion);
		// The checksum covers the 8 bytes in front of the CRC field, so it must be computed after
		// all other fields are set.
		final long crcVal = Crc16Utilities.computeCRC16(telegramBytes, 0, 8);
		// The low byte goes to the first CRC byte and the high byte to the second.
		this.crcLSB.setValue(new byte[]{(byte)(crcVal&0xFF)});
		this.crcMSB.setValue(new byte[]{(byte)((crcVal >> 8)&0xFF)});
	}
	
	/**
	 * Konstruktor aus Rohbytes
	 * @param telegramBytes Telegramm Rohbytes
	 */
	private Ngkp2Header(final byte[] telegramBytes) {
		// The array is used as given, not copied, so later changes by the caller are seen by this
		// header.
		this.telegramBytes = telegramBytes;
	}
	
	/**
	 * Setzt Rohbytes auf internes Array
	 * @param telegramBytes Telegramm Rohbytes
	 * @return Telegrammheader
	 */
	public Ngkp2Header setBytes(final byte[] telegramBytes) {
		// Swaps the backing array; all field getters then read from the new bytes.
		this.telegramBytes = telegramBytes;
		return this;
	}
	/**
	 * Setzt Payload an Position nach Header
	 * @param payload Telegrammnutzdaten
	 * @return Header mit Payload
	 */
	@Override
	public Ngkp2Header setPayload(final byte[] payload) {
		// Copies the payload to the space after the header; a payload longer than that space makes
		// System.arraycopy throw.
		System.arraycopy(payload, 0, telegramBytes, getTelegramHeaderLength(), payload.length);
		return this;
	}

	@Override
	public byte[] getPayload() {
		// Takes everything after the header up to the end of the array, so the result depends on
		// the array size rather than the stored length field.
		return Arrays.copyOfRange(telegramBytes, getTelegramHeaderLength(), telegramBytes.length);
	}

	@Override
	public byte[] getHeaderBytes() {
		return Arrays.copyOfRange(telegramBytes, 0, getTelegramHeaderLength());
	}

	@Override
	public NgkpHeader getHeaderOnly() {
		// Wraps a copy of the header only; its getPayload returns an empty array, while
		// getTelegramLength still reports the stored total.
		return Ngkp2Header.createFrom(getHeaderBytes());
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
		// With a stored total of 30, this gives 30 - 10 = 20 payload bytes.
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
		return protokolVersion.getValue(); 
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
		
		b.append("Ngkp2[");
		b.append("len=").append(this.telegramLength.getValue());
		b.append(",dst=").append(this.destinationAddress.getValue());
		b.append(",type=").append(this.telegramType.getValue());
		b.append(",cnt=").append(this.telegramCounter.getValue());
		b.append(",v=").append(this.protokolVersion.getValue());
		b.append("]");
		
		return b.toString();
	}
	
}
