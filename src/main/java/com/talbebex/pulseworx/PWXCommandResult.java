/*
 * Parses one gateway frame at the front of a byte buffer, or builds one for a device state change.
 * validateData reads the payload length from bytes 1–2, marks the frame valid once all its bytes
 * are present and checks the checksum. initWithGatewayResponse returns the frame length so
 * PWXClient can drop those bytes. The other accessors read fields by offset.
 */
package com.talbebex.pulseworx;

public class PWXCommandResult {

	private byte[] data;
	private boolean valid;
	private boolean chksumError;
	private int messageLength;
	
	public PWXCommandResult() {
	}

	public int getCmdId() {
		// With no frame it reports 0xff, the same id that isNAK tests for.
		if (data != null && messageLength > 0)
			return data[0] & 0xff;
		else
			return 0xff;
	}
	
	int initWithGatewayResponse(byte[] data, int len) {
		this.data = new byte[len];
		// Copies every buffered byte, so data may go on past this frame.
		System.arraycopy(data, 0, this.data, 0, len);
		validateData(this.data);
		return isValid() ? getMessageLength() : 0;
	}

	/**
	 * Builds a frame with id 0 and zero length, the module id at 3 and the data from 4. It is
	 * marked valid without a checksum, and its message length is the whole frame.
	 */
	void initWithDeviceStateChange(byte[] data, byte moduleId) {
		this.data = new byte[data.length + 4 + 1 ];
		this.data[0] = 0;		// command id
		this.data[1] = 0;		// len high
		this.data[2] = 0;		// len low
		this.data[3] = moduleId;
		System.arraycopy(data, 0, this.data, 4, data.length);
		setMessageLength(this.data.length);
		valid = true;
		chksumError = false;
	}
	
	/**
	 * E.g. 0x2B 0x00 0x02 gives a payload of 2 and a message length of 6; the frame is valid once
	 * 6 bytes are present, and the sixth must equal the complement of the low byte of the sum of
	 * the first five.
	 */
	void validateData(byte[] data) {
		valid = false;
		chksumError = false;
		if (data.length >= 4) {
			int ub = data[1];
			int lb = data[2];
			int len = (ub & 0xff) * 256 + (lb & 0xff);
			setMessageLength(len + 4);
			if (data.length >= getMessageLength()) {
				valid = true;
				int cksum = 0;
				for (int i = 0; i < messageLength - 1; i++)
					cksum += data[i] & 0xff;
				int expected = ~cksum & 0xff;
				int actual = data[messageLength - 1] & 0xff;
				if (expected != actual)
					chksumError = true;
			}
		}
	}
	
	byte[] responseData() {
		// Strips the three header bytes and the last byte of the copied data.
		byte[] data = new byte[this.data.length - 4];
		System.arraycopy(this.data, 3, data, 0, this.data.length - 4);
		return data;
	}
	
	byte byteAt(int offset) {
		return data[offset];
	}
	
	/**
	 * Big-endian: bytes 0x00 0x00 0x01 0x02 give 258.
	 */
	int longAt(int offset) {
		return ((data[offset] << 24) & 0xff000000) |
				((data[offset + 1] << 16) & 0x00ff0000) |
				((data[offset + 2] << 8) & 0x0000ff00) |
				(data[offset + 3] & 0x000000ff);
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public boolean hasChecksumError() {
		return chksumError;
	}

	public boolean isNAK() {
		return getCmdId() == 0xff;
	}

	public int getMessageLength() {
		return messageLength;
	}

	public void setMessageLength(int messageLength) {
		this.messageLength = messageLength;
	}

}
