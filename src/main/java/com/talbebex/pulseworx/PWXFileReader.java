/*
 * Reads a whole file from the gateway as a chain of commands. It sends an open request carrying
 * the UTF-8 file name, repeats read requests with the returned handle until the gateway reports
 * end of file, then closes. On each reply the base class accepts, receiveServerResponse advances
 * the state field, sends the next command itself and stores any chunk. After a successful close
 * the chunks are joined into fileData and the completion handler gets a null error; any error
 * status ends the chain early with a PWXError. executeCommandWithCompletionHandler must run first,
 * since it sets the state and the chunk list.
 */
package com.talbebex.pulseworx;

import android.util.Log;

import java.util.ArrayList;

public class PWXFileReader extends PWXCommand {
    enum STATE {OPEN_FILE, READ_FILE, CLOSE_FILE}

    private STATE state;
    private ArrayList<byte[]> readData;
    private String fileName;
    int fileHandle;
    byte[] fileData;
    int totalBytes;
    int chunksRx;
    byte[] fhBytes;

    public PWXFileReader(PWXClient client, String fn) {
        super(client);
        fileName = fn;
        fileData = null;
        totalBytes = 0;
    }

    /**
     * Resets the state and chunk list before opening. If encoding or sending throws, the exception
     * is only logged and no completion is reported from here.
     */
    void executeCommandWithCompletionHandler(PWXCommand.Handler handler) {
        super.executeCommandWithCompletionHandler(handler);
        state = STATE.OPEN_FILE;
        readData = new ArrayList<byte[]>();

        try {
            packageCommand(PWX.GatewayCmdFileReadOpen, fileName.getBytes("UTF-8"));
            client.sendGatewayCommand(this);
        } catch (Exception ex) {
            Log.d("PWX", "PWXFileReader(" + fileName + ") " + ex.getMessage());
        }
    }

    boolean receiveServerResponse(PWXCommandResult result) {
        // Corrupt and NAK packets are consumed (returning true) without changing state or
        // resending, so the chain waits for another reply.
        if (result.hasChecksumError()) {
            Log.d("PWX", "PWXFileReader discarding packet with checksum error");
            return true;
        }

        if (result.isNAK()) {
            Log.d("PWX", "PWXFileReader discarding NAK packet");
            return true;
        }

        if (super.receiveServerResponse(result) == false) {
            Log.d("PWX", "PWXFileReader not my packet - ignoring");
            return false;
        }

        byte[] fdResponse;
        // Every reply carries its status at byte index 3.
        byte status = result.byteAt(3);
        PWXError error = null;

        switch (state) {
            case OPEN_FILE: {
                Log.d("PWX", String.format("PWXFileReader openend %s, status %d", fileName, status));
                if (status != 0) {
                    String errorString = String.format("PWX File Open Error %d", status);
                    error = new PWXError(status, errorString);
                    completionHandler.completionHandler(error);
                } else {
                    fileHandle = result.longAt(4);
                    state = STATE.READ_FILE;
                    fhBytes = new byte[4];
                    // The handle is echoed big-endian in every read and close request; for
                    // example, 0x01020304 becomes {0x01, 0x02, 0x03, 0x04}.
                    fhBytes[3] = (byte) (fileHandle & 0xFF);
                    fhBytes[2] = (byte) ((fileHandle & 0xFF00) >> 8);
                    fhBytes[1] = (byte) ((fileHandle & 0xFF0000) >> 16);
                    fhBytes[0] = (byte) ((fileHandle & 0xFF000000) >> 24);
                    packageCommand(PWX.GatewayCmdFileRead, fhBytes);
                    client.sendGatewayCommand(this);
                }
                // The chunk count is reset after an open error as well as after a successful open.
                chunksRx = 0;
            }
            break;
            case READ_FILE: {
                // End of file switches to closing instead of reporting an error, so a file read to
                // its end still completes through CLOSE_FILE.
                if (status == PWX.GatewayErrorEOF) // end of file
                {
                    Log.d("PWX", String.format("PWXFileReader EOF, closing file"));
                    state = STATE.CLOSE_FILE;
                    packageCommand(PWX.GatewayCmdFileReadClose, fhBytes);
                    client.sendGatewayCommand(this);
                } else if (status != 0 ) {
                    Log.d("PWX", String.format("PWXFileReader ERROR %d", status));
                    String errorString = String.format("Gateway File Read Error %d", status);
                    error = new PWXError(status, errorString);
                    completionHandler.completionHandler(error);
                } else {
                    fdResponse = result.responseData();
                    // The first byte of responseData is dropped from each chunk, so a 65-byte
                    // response stores 64 bytes. The next read is requested as soon as a chunk
                    // arrives.
                    byte[] data = new byte[fdResponse.length - 1];
                    System.arraycopy(fdResponse, 1, data, 0, fdResponse.length-1);
                    readData.add(data);
                    packageCommand(PWX.GatewayCmdFileRead, fhBytes);
                    client.sendGatewayCommand(this);
                    totalBytes += data.length;
                    ++chunksRx;
                }
            }
            break;
            case CLOSE_FILE: {
                Log.d("PWX", String.format("PWXFileReader close status %d. chunksRx %d totalBytes %d",
                        status, chunksRx, totalBytes));

                // On a close error fileData stays null, even though every chunk was read.
                if (status != 0) {
                    String errorString = String.format("PWX File Close Error %d", status);
                    error = new PWXError(status, errorString);
                } else {
                    // aggregate
                    int count = 0;
                    byte[] data;
                    // Aggregation takes two passes: the first sums the chunk lengths to size one
                    // array, the second copies the chunks in arrival order.
                    for (int i = 0; i < readData.size(); ++i)
                        count += readData.get(i).length;

                    Log.d("PWX", String.format("PWXFileReader aggregating %d bytes", count));

                    fileData = new byte[count];
                    int start = 0;

                    for (int i = 0; i < readData.size(); ++i) {
                        data = readData.get(i);
                        System.arraycopy(data, 0, fileData, start, data.length);
                        start += data.length;
                    }
                }
                completionHandler.completionHandler(error);
            }
        }
        // Returns true for every packet the base class accepted, including ones that ended the
        // chain with an error.
        return true;
    }

    /**
     * Returns null until a close succeeds.
     */
    byte[] fileData() {
        return fileData;
    }
}
