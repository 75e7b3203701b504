package com.talbebex.pulseworx;

import android.util.Log;

import java.util.ArrayList;

/**
 * Reads a gateway file in three phases: open (0x60 with the UTF-8 name), repeated reads (0x62 with
 * the handle) until status 0x15, then close (0x66). fileData is set only after a successful close.
 */
public class PWXFileReader extends PWXCommand {
    private STATE state;

    enum STATE {
        OPEN_FILE,
        READ_FILE,
        CLOSE_FILE
    }

    private String fileName;
    byte [] fileData;
    int fileHandle;
    byte [] fhBytes;
    int chunksRx;
    private ArrayList<byte []> readData;
    int totalBytes;

    public PWXFileReader(PWXClient client, String fileName) {
        super(client);
        this.fileName = fileName;
        this.fileData = null;
        this.totalBytes = 0;
    }

    /**
     * Resets the state, the chunk list and the byte count, so one instance can be run again. A
     * failure before the open is sent is logged and reported to the completion handler.
     */
    void executeCommandWithCompletionHandler(Handler completionHandler) {
        super.executeCommandWithCompletionHandler(completionHandler);
        this.state = STATE.OPEN_FILE;
        this.readData = new ArrayList<>();
        this.totalBytes = 0;

        // Start the first phase, open the file
        try {
            byte [] fn = this.fileName.getBytes("UTF-8");
            this.packageCommand(0x60, fn);
            this.client.sendGatewayCommand(this);
        } catch (Exception ex) {
            Log.d("PWX", "PWXFileReader("+fileName+") "+ex.getMessage());
            this.completionHandler.completionHandler(new PWXError(-1, "PWX File Open Error: " + ex.getMessage()));
        }
    }

    /**
     * Returns true when the packet is consumed. Checksum errors and NAKs are consumed before the
     * ownership check, so they never reach another command.
     */
    boolean receiveServerResponse(PWXCommandResult response) {
        // Only handle responses with a valid checksum
        if (response.hasChecksumError()) {
            Log.d("PWX", "PWXFileReader discarding packet with checksum error");
            return true;
        }

        // Ignore NAK packets
        if (response.isNAK()) {
            Log.d("PWX", "PWXFileReader discarding NAK packet");
            return true;
        }

        // If this response is generated for me, test the response and take action
        if (!super.receiveServerResponse(response)) {
            Log.d("PWX", "PWXFileReader not my packet - ignoring");
            return false;
        }

        // Byte 3 of every reply is the status, and 0 is success in every phase.
        byte status = response.byteAt(3);

        switch (this.state) {
            case OPEN_FILE:
            {
                Log.d("PWX",String.format("PWXFileReader opened %s, status %d", this.fileName, status));

                if (status != 0) {
                    // Stop everything and send it back
                    String msg = String.format("PWX File Open Error %d", status);
                    PWXError error = new PWXError(status, msg);
                    this.completionHandler.completionHandler(error);
                }
                else {
                    // File is open, the response data is the 'fileHandle' needed to read and to close the file
                    this.fileHandle = response.longAt(4);

                    // Now actually read the file
                    this.state = STATE.READ_FILE;
                    // The handle is sent big-endian, so 0x01020304 becomes {0x01,0x02,0x03,0x04}.
                    // The same four bytes are reused for every read and for the close.
                    this.fhBytes = new byte[4];
                    this.fhBytes[3] = (byte) (fileHandle & 0x000000ff);
                    this.fhBytes[2] = (byte) ((fileHandle & 0x0000ff00) >> 8);
                    this.fhBytes[1] = (byte) ((fileHandle & 0x00ff0000) >> 16);
                    this.fhBytes[0] = (byte) ((fileHandle & 0xff000000) >> 24);
                    this.packageCommand(0x62, this.fhBytes);
                    this.client.sendGatewayCommand(this);
                }
                // Reset on both paths, so the close log counts only the chunks of this read.
                this.chunksRx = 0;
                break;
            }
            case READ_FILE:
            {
                // Here 0x15 marks end of file. Any other nonzero status ends the read with an
                // error, and no close is sent.
                if (status == 0x15) {
                    // File read complete - send close
                    Log.d("PWX", "PWXFileReader EOF, closing file");
                    this.state = STATE.CLOSE_FILE;
                    this.packageCommand(0x66, this.fhBytes);
                    this.client.sendGatewayCommand(this);
                }
                else if (status != 0) {
                    Log.d("PWX", String.format("PWXFileReader ERROR %d", status));
                    String msg = String.format("Gateway File Read Error %d", status);
                    PWXError error = new PWXError(status, msg) ;
                    this.completionHandler.completionHandler(error);
                }
                else {
                    // Get the data for the read
                    byte [] chunk = response.responseData();
                    byte[] data = new byte[chunk.length - 1];
                    System.arraycopy(chunk, 1, data, 0, (chunk.length - 1));
                    this.readData.add(data);

                    // Read next chunk
                    this.packageCommand(0x62, this.fhBytes);
                    this.client.sendGatewayCommand(this);

                    // Chunk received
                    this.totalBytes += data.length;
                    this.chunksRx += 1;
                }

                break;
            }
            case CLOSE_FILE:
            {
                Log.d("PWX",String.format("PWXFileReader close status %d. chunksRx %d totalBytes %d", status, this.chunksRx, this.totalBytes));

                // Prep for error
                PWXError error = null;

                if (status != 0) {
                    // Stop everything and send it back
                    String msg = String.format("PWX File Close Error %d", status);
                    error = new PWXError(status, msg);
                }
                else {
                    // File read complete - aggregate data and send it back
                    int size = 0;
                    // Chunks are joined in arrival order. With no chunks received, fileData
                    // becomes an empty array.
                    for (int i = 0; i < this.readData.size(); i++) {
                        byte [] ba = this.readData.get(i);
                        size += ba.length;
                    }

                    Log.d("PWX",String.format("PWXFileReader aggregating %d bytes", size));
                    this.fileData = new byte[size];
                    int idx = 0;
                    for (int i = 0; i < this.readData.size(); i++) {
                        byte [] ba = this.readData.get(i);
                        System.arraycopy(ba, 0, this.fileData, idx, ba.length);
                        idx += ba.length;
                    }
                }

                // Report completion with the file closed and data read
                this.completionHandler.completionHandler(error);
                break;
            }
        }

        return true;
    }

    byte [] fileData() {
        return this.fileData;
    }
}
