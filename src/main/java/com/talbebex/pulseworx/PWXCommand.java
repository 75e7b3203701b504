/*
 * Builds one outgoing gateway frame: a command id, a 16-bit big-endian payload length, the payload
 * and a checksum byte. Subclasses send the frame through client.sendGatewayCommand and accept
 * replies whose id is the request id plus one. The stored completion handler is called by
 * subclasses.
 */
package com.talbebex.pulseworx;

public class PWXCommand {

	protected Handler completionHandler;
	private byte[] data;
	private int cmdId;
	protected PWXClient client;

	public PWXCommand() {
		setCmdId(0xff);
	}

	public PWXCommand(PWXClient client) {
		setCmdId(0xff);
		this.client = client;
	}

	void executeCommandWithCompletionHandler(Handler completionHandler) {
		this.completionHandler = completionHandler;
	}
	
	byte[] getData() {
		return data;
	}

	boolean receiveServerResponse(PWXCommandResult response) {
		// E.g. a 0x2a request accepts a reply with id 0x2b.
		return response.getCmdId() == cmdId + 1;
	}

	/**
	 * With id 0x2a and no payload the frame is {0x2A, 0x00, 0x00, 0xD5}: the last byte is the
	 * complement of the low byte of the sum of the bytes before it.
	 */
	void packageCommand(int cmdId, byte[] commandBytes) {
		setCmdId(cmdId);

		int cmdLen = 0;
		if (commandBytes != null)
			cmdLen = commandBytes.length;
		int totalLen = cmdLen + 4;
		byte[] data = new byte[totalLen];
		data[0] = (byte) getCmdId();
		data[1] = (byte)((cmdLen & 0xff00) >> 8);
		data[2] = (byte)(cmdLen & 0xff);
		if (cmdLen != 0)
			System.arraycopy(commandBytes, 0, data, 3, cmdLen);
		int cksum = 0;
		for (int i = 0; i < totalLen - 1; i++)
			cksum += data[i];
		data[totalLen - 1] = (byte) ~cksum;
		this.data = data;
	}
	
	public int getCmdId() {
		return cmdId;
	}

	public void setCmdId(int cmdId) {
		this.cmdId = cmdId;
	}

	// Command handler
	public interface Handler {
		public void completionHandler(PWXError error);
	}
}
