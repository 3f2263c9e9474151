package com.talbebex.pulseworx;

import static java.lang.System.arraycopy;

/**
 * The class PWXCommandResult holds a response packet received from the Gateway.
 *
 */

public class PWXCommandResult {
    private boolean chksumError;
    private boolean valid;
    private byte[] data;
    private int messageLength;

    /**
     * Returns command ID of this response.
     * @return cmdId - The command ID.
     */
    public int getCmdId() {
        // With no data, this returns 0xff, which isNAK treats as a NAK.
        int resp = PWX.GatewayCmdNAK;
        if (data != null && messageLength > 0) {
            resp = data[0] & 0xff;
        }
        return resp;
    }

    /**
     * Inits with server response.
     * @param datablock the byte array containing server response
     * @param len the length of data block
     * @return Private property messageLength - message length
     */
    int initWithGatewayResponse(byte[] datablock, int len) {
        // Copies all len bytes, which may run past this packet. Returns the packet length, or 0 if
        // the packet is incomplete.
        data = new byte[len];
        arraycopy(datablock,0,data,0,len);
        validateData(data);
        if (isValid()) {
            return (getMessageLength());
        }
        return 0;
    }

    /**
     * inits an unsolicited device command from the Gateway.
     * @param datablk - data block to send
     * @param cmd - command to send
     */
    void initWithDeviceStateChange(byte[] datablk, byte cmd) {
        // The command goes at index 3 and the data from index 4. It is marked valid without any
        // checksum check.
        data = new byte[5+datablk.length];
        data[0] = 0;
        data[1] = 0;
        data[2] = 0;
        data[3] = cmd;
        arraycopy(datablk,0,data,4,datablk.length);

        // populate critical members of this packet
        valid = true;
        chksumError = false;
    }

    void validateData(byte[] datablock) {
        int i, csum;
        valid = false;
        chksumError = false;

        // Four bytes is the minimum: three header bytes plus the checksum.
        if (datablock.length < 4) return;
        // Payload length plus 4. Length bytes 0x00 0x02 give a 6-byte packet.
        setMessageLength( ((datablock[1]&0xff)*256) + (datablock[2]&0xff) + 4);
        if (datablock.length < getMessageLength()) return;
        valid = true;

        // Do checksum
        csum = 0;
        for (i = 0; i < (messageLength-1); i++) {
            csum += (datablock[i]&0xff);
        }
        csum = (~csum)&0xff;
        // The check uses the complement of the low byte of the sum, matching packageCommand.
        if (csum != (datablock[messageLength-1]&0xff)) chksumError = true;
    }

    // return response data: this packet's payload, without whatever bytes followed it in data
    byte[] responseData() {
        byte[] newdata = new byte[messageLength-4];
        arraycopy(data,3,newdata,0,messageLength-4);
        return newdata;
    }

    // returns the byte at index
    byte byteAt(int index) {
        return data[index];
    }

    int longAt(int index) {
        // Big-endian. The masks stop sign extension, so 00 00 01 02 gives 258.
        int val = (data[index]<<24)&0xFF000000;
        val |= ((data[index+1]<<16)&0xFF0000);
        val |= ((data[index+2]<<8)&0xFF00);
        val |= data[index+3]&0xFF;
        return val;
    }

    /**
     * 
     * @return valid - indicates that the data value is valid
     */
    public boolean isValid() {
        return this.valid;
    }

    /**
     * 
     * @return chksumError -  indicates error in checksum while returning from PIM-IP Gateway
     */
    public boolean hasChecksumError() {
        return this.chksumError;
    }

    /**
     * 
     * The isNAK() function will return if the message is a NAK.
     * 
     * @return boolean
     */
    public boolean isNAK() {
        return getCmdId() == PWX.GatewayCmdNAK;
    }

    public int getMessageLength() {
        return this.messageLength;
    }

    public void setMessageLength(int i) {
        this.messageLength = i;
    }
}
