/*
 * Writes a byte buffer to a named file on the gateway in three phases, each step driven by the
 * gateway's reply. The phases are an open carrying the UTF-8 name, then write commands each
 * carrying the 4-byte big-endian file handle followed by at most 1024 data bytes, then a close
 * carrying only the handle. executeCommandWithCompletionHandler sends the open.
 * receiveServerResponse then advances the state on each accepted reply and sends the next command,
 * so one command is outstanding at a time. bytesWritten carries the offset into fileData across
 * replies. The completion handler gets a PWXError on any nonzero status, or null after a
 * successful close.
 */
package com.talbebex.pulseworx;

import android.util.Log;

public class PWXFileWriter extends PWXCommand {
    /**
     * Phase whose reply is expected next; execute resets it to OPEN_FILE and only
     * receiveServerResponse advances it.
     */
    private STATE state;

    enum STATE {
        OPEN_FILE,
        WRITE_FILE,
        CLOSE_FILE
    }

    private String fileName;
    /**
     * This class reads this field but never assigns it, so a caller must set it before the open
     * reply arrives, because that reply reads its length.
     */
    byte [] fileData;
    int fileHandle;
    /**
     * Outgoing payload rebuilt for each command: the handle in bytes 0 to 3, followed by the chunk
     * data for writes.
     */
    byte [] fhBytes;
    /**
     * Offset of the next unsent byte in fileData; it counts bytes sent, not bytes the gateway has
     * confirmed.
     */
    int bytesWritten;

    public PWXFileWriter(PWXClient client, String fileName) {
        super(client);
        this.fileName = fileName;
    }

    /**
     * A failure while encoding or sending the open is logged and reported to the completion
     * handler.
     */
    void executeCommandWithCompletionHandler(Handler completionHandler) {
        super.executeCommandWithCompletionHandler(completionHandler);
        this.state = STATE.OPEN_FILE;

        // Start the first phase, open the file
        try {
            // getBytes with a charset name declares UnsupportedEncodingException, which is one
            // reason this block sits inside the try.
            byte [] fn = this.fileName.getBytes("UTF-8");
            this.packageCommand(0x50, fn);
            this.client.sendGatewayCommand(this);
        } catch (Exception ex) {
            Log.d("PWX", "PWXFileWriter("+fileName+") "+ex.getMessage());
            this.completionHandler.completionHandler(new PWXError(-1, "PWX File Open Error: " + ex.getMessage()));
        }
    }

    boolean receiveServerResponse(PWXCommandResult response) {
        // Only handle responses with a valid checksum
        if (response.hasChecksumError()) {
            Log.d("PWX", "PWXFileWriter discarding packet with checksum error");
            // Returning true consumes a damaged packet without changing state, so the writer keeps
            // waiting for a valid reply.
            return true;
        }

        // Ignore NAK packets
        if (response.isNAK()) {
            Log.d("PWX", "PWXFileWriter discarding NAK packet");
            return true;
        }

        // If this response is generated for me, test the response and take action
        if (!super.receiveServerResponse(response)) {
            Log.d("PWX", "PWXFileWriter not my packet - ignoring");
            // False signals that the packet belongs to another command; nothing here has changed.
            return false;
        }

        // Byte 3 of the reply holds the status, and zero means success in every phase.
        byte status = response.byteAt(3);

        switch (this.state) {
            case OPEN_FILE:
            {
                Log.d("PWX",String.format("PWXFileWriter opened %s, len %d, status %d", this.fileName, this.fileData.length, status));

                if (status != 0) {
                    // Stop everything and send it back
                    String msg = String.format("PWX File Open Error %d", status);
                    PWXError error = new PWXError(status, msg);
                    // No handle is known after a failed open, so no close is sent and the exchange
                    // ends here.
                    this.completionHandler.completionHandler(error);
                }
                else {
                    // File is open, the response data is the 'fileHandle' needed to write and to close the file
                    this.bytesWritten = 0;
                    // The handle read at offset 4 is reused by every write and by the close.
                    this.fileHandle = response.longAt(4);

                    // Send first chunk
                    int bytesToWrite;
                    this.state = STATE.WRITE_FILE;
                    // Chunking example: 2500 bytes go out as writes of 1024, 1024 and 452; an
                    // empty buffer sends one write with only the handle.
                    if ((fileData.length - this.bytesWritten) > 1024) {
                        bytesToWrite = 1024;
                    }
                    else {
                        bytesToWrite = fileData.length - this.bytesWritten;
                    }
                    this.fhBytes = new byte[bytesToWrite + 4];
                    // Big-endian packing; the byte cast keeps only the low eight bits, so the sign
                    // extension from shifting the negative mask 0xff000000 has no effect.
                    this.fhBytes[3] = (byte) (fileHandle & 0x000000ff);
                    this.fhBytes[2] = (byte) ((fileHandle & 0x0000ff00) >> 8);
                    this.fhBytes[1] = (byte) ((fileHandle & 0x00ff0000) >> 16);
                    this.fhBytes[0] = (byte) ((fileHandle & 0xff000000) >> 24);
                    System.arraycopy(this.fileData, this.bytesWritten, this.fhBytes, 4, bytesToWrite);
                    // The offset advances before sending, so it already includes this chunk when
                    // the chunk's reply arrives.
                    this.bytesWritten += bytesToWrite;
                    this.packageCommand(0x52, this.fhBytes);
                    this.client.sendGatewayCommand(this);
                }
                break;
            }
            case WRITE_FILE:
            {
                if (status != 0) {
                    Log.d("PWX", String.format("PWXFileWriter ERROR %d", status));
                    String msg = String.format("Gateway File Write Error %d", status);
                    PWXError error = new PWXError(status, msg) ;
                    // A write error ends the exchange without sending a close for the open handle.
                    this.completionHandler.completionHandler(error);
                }
                else {
                    // If the entire data is written, then close the file
                    if (this.bytesWritten >= this.fileData.length) {
                        // File write complete - send close
                        this.state = STATE.CLOSE_FILE;
                        // The close goes out once the reply to the last chunk arrives; in the
                        // 2500-byte example, bytesWritten is 2500 after the 452-byte write is
                        // acknowledged.
                        this.fhBytes = new byte[4];
                        this.fhBytes[3] = (byte) (fileHandle & 0x000000ff);
                        this.fhBytes[2] = (byte) ((fileHandle & 0x0000ff00) >> 8);
                        this.fhBytes[1] = (byte) ((fileHandle & 0x00ff0000) >> 16);
                        this.fhBytes[0] = (byte) ((fileHandle & 0xff000000) >> 24);
                        this.packageCommand(0x56, this.fhBytes);
                        this.client.sendGatewayCommand(this);
                    }
                    else {
                        // Send next chunk
                        int bytesToWrite;
                        if ((this.fileData.length - this.bytesWritten) > 1024) {
                            bytesToWrite = 1024;
                        }
                        else {
                            bytesToWrite = this.fileData.length - this.bytesWritten;
                        }
                        this.fhBytes = new byte[bytesToWrite + 4];
                        this.fhBytes[3] = (byte) (fileHandle & 0x000000ff);
                        this.fhBytes[2] = (byte) ((fileHandle & 0x0000ff00) >> 8);
                        this.fhBytes[1] = (byte) ((fileHandle & 0x00ff0000) >> 16);
                        this.fhBytes[0] = (byte) ((fileHandle & 0xff000000) >> 24);
                        System.arraycopy(this.fileData, this.bytesWritten, this.fhBytes, 4, bytesToWrite);
                        this.bytesWritten += bytesToWrite;
                        this.packageCommand(0x52, this.fhBytes);
                        this.client.sendGatewayCommand(this);
                    }
                }

                break;
            }
            case CLOSE_FILE:
            {
                Log.d("PWX",String.format("PWXFileWriter close status %d. bytesWritten %d", status, this.bytesWritten));

                // Prep for error
                PWXError error = null;

                if (status != 0) {
                    // Stop everything and send it back
                    String msg = String.format("PWX File Close Error %d", status);
                    error = new PWXError(status, msg);
                }

                // Report completion with the file closed
                this.completionHandler.completionHandler(error);
                break;
            }
        }

        // Every packet for this command, error replies included, is reported as handled.
        return true;
    }

    byte [] fileData() {
        // Returns the field itself, the same array the caller supplied for writing.
        return this.fileData;
    }
}
