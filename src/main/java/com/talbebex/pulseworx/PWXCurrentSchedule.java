package com.talbebex.pulseworx;

import android.util.Log;

/**
 * The PWXCurrentSchedule class encapsulates the commands to get and set the current schedule at
 * the PIM-IP server.
 *
 */

public class PWXCurrentSchedule extends PWXCommand {
    /**
     * @param clnt - client used to send the command
     */
    public PWXCurrentSchedule(PWXClient clnt) {
        super(clnt);
    }

    /**
     * Requests the current schedule from the Gateway.
     * @param completionHandler called when the response has been received.
     */
    void getCurrentScheduleWithCompletionHandler(Handler completionHandler) {
        super.executeCommandWithCompletionHandler(completionHandler);
        // get selects whether the reply's schedule byte is stored, and which word the error
        // message uses.
        get = true;
        // No payload is sent. The reply must carry ID 0x2B to be accepted.
        packageCommand(PWX.GatewayCmdGetSchedule, null);
        client.sendGatewayCommand(this);
    }

    /**
     *
     * @param mode schedule to make current
     * @param completionHandler called when the response has been received.
     */
    public void setCurrentScheduleWithCompletionHandler(int mode, Handler completionHandler) {
        super.executeCommandWithCompletionHandler(completionHandler);
        get = false;
        currentSchedule = mode;
        // The mode is sent as one byte, so values above 255 are truncated.
        packageCommand(PWX.GatewayCmdSetSchedule,new byte[] { (byte) mode });
        client.sendGatewayCommand(this);
    }

    public int currentSchedule;

    boolean get;

    /**
     * Handles the Gateway's response to this command.
     * 
     * @param result The result of the command.
     */
    @Override
    boolean receiveServerResponse(PWXCommandResult result) {
        // Checksum-error and NAK packets count as handled, but the completion handler is not
        // called.
        if (result.hasChecksumError()) {
            Log.d("PWX","PWXFileReader discarding packet with checksum error");
            return true;
        }

        if (result.isNAK()) {
            Log.d("PWX","PWXFileReader discarding NAK packet");
            return true;
        }

        if (!super.receiveServerResponse(result)) {
            Log.d("PWX","PWXFileReader not my packet - ignoring");
            // false leaves the packet for another command.
            return false;
        }

        PWXError optionalError = null;
        // Byte 3 is the first payload byte and holds the error code. Byte 4 holds the schedule.
        byte errorcode = result.byteAt(3);

        if (errorcode != 0) {
            String errmsg = String.format("Error %s current schedule: %d", get ? "Getting" : "Setting", errorcode);
            optionalError = new PWXError(errorcode,errmsg);
        }else {
            if (get) {
                currentSchedule = result.byteAt(4);
            }
        }

        // The handler gets null on success.
        completionHandler.completionHandler(optionalError);
        return true;
    }
}
