/*
 * Gets (command 0x2a) or sets (0x28) the gateway's current schedule. Its receiveServerResponse
 * checks the reply and calls the stored handler with null or a PWXError.
 */
package com.talbebex.pulseworx;

import android.util.Log;

public class PWXCurrentSchedule extends PWXCommand {

	public int currentSchedule;

	boolean get;	// getting or setting
	
	public PWXCurrentSchedule(PWXClient client) {
		super(client);
	}

	void getCurrentScheduleWithCompletionHandler(final Handler completionHandler) {
		super.executeCommandWithCompletionHandler(completionHandler);
		get = true;
		packageCommand(0x2a, null);
		client.sendGatewayCommand(this);
	}
	
	public void setCurrentScheduleWithCompletionHandler(int schedule, final Handler completionHandler) {
		super.executeCommandWithCompletionHandler(completionHandler);
		get = false;
		currentSchedule = schedule;
		packageCommand(0x28, new byte[] {(byte) schedule});
		client.sendGatewayCommand(this);
	}
	
	@Override
	boolean receiveServerResponse(PWXCommandResult response) {
		PWXError error = null;
		if (response.hasChecksumError()) {
			Log.d("PWX", "PWXCurrentSchedule discarding packet with checksum error");
			return true;
		}
		if (response.isNAK()) {
			Log.d("PWX", "PWXCurrentSchedule discarding NAK packet");
			return true;
		}
		if (!super.receiveServerResponse(response)) {
			Log.d("PWX", "PWXCurrentSchedule not my packet - ignoring");
			return false;
		}
		byte status = response.byteAt(3);
		if (status != 0)
			error = new PWXError(status, String.format("Error %s current schedule: %d", get ? "Getting" : "Setting", status));
		else {
			if (get)
				currentSchedule = response.byteAt(4);
		}
		completionHandler.completionHandler(error);
		return true;
	}
}
