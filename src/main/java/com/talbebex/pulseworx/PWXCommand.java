package com.talbebex.pulseworx;

/**
 * 
 * The class PWXCommand is the base class for commands sent to the Gateway.
 *
 */

public class PWXCommand {
    /**
     * This block (PWXCommand.Handler) is generic to all functions with no return value.
     */
    public interface Handler {
        /**
         * Receives null when the command succeeded.
         */
        void completionHandler(PWXError error);
    }

    protected PWXClient client;
    protected Handler completionHandler;
    private byte[] data;


    /**
     * The function getCmdId() can be used to return the Command ID of this command.
     * 
     * @return int This returns the command ID of this command.
     */
    public int getCmdId() {
        return cmdId;
    }

    
    /**
     * @param i the command ID of this command
     */
    public void setCmdId(int i) {
        cmdId = i;
    }

    /**
     * 0xff until packageCommand sets the opcode.
     */
    private int cmdId;

    public PWXCommand() {
        setCmdId(0xff);
    }

    /**
     * @param clnt client used to send this command
     */
    public PWXCommand(PWXClient clnt) {
        super();
        setCmdId(0xff);
        client = clnt;
    }

    // stores the handler to call when the response arrives.
    void executeCommandWithCompletionHandler(Handler handler) {
        // This only stores the handler. The subclass sends the packet.
        this.completionHandler = handler;
    }

    byte[] getData() {
        return data;
    }

    boolean receiveServerResponse(PWXCommandResult result) {
        // A response's ID is the request ID plus one, so request 0x2A matches response 0x2B.
        return ( (result.getCmdId()) == (this.cmdId+1) );
    }

    /**
     * This function is the base "command builder" for all other command classes. Opcode is
     * the Command ID of this command.
     * 
     * dataBlock is a byte array that defines the message to send to Gateway server. The message is
     * composed by preceding the given message with Message ID, 2 bytes for message length and a
     * trailing Checksum byte.
     *
     * @param opCode int This is the command ID of this message
     * @param dataBlock array of bytes to send
     */
    void packageCommand(int opCode, byte[] dataBlock) {
        // Layout: opcode, length high byte, length low byte, data, checksum. Lengths above 0xFFFF
        // do not fit the two length bytes.
        int len = 0;
        byte[] thePkt;
        setCmdId(opCode);
        if (dataBlock != null) {
            len = dataBlock.length;
        }
        thePkt = new byte[len + 4];

        thePkt[0] = (byte) (getCmdId());
        thePkt[1] = (byte) ((len & 0xff00) >> 8);
        thePkt[2] = (byte) (len & 0xff);

        if (len != 0) {
            System.arraycopy(dataBlock, 0, thePkt, 3, len);
        }

        int chkval = 0;
        for (int i = 0; i < (len + 3); i++) {
            // The bytes are summed signed, but the low 8 bits match the unsigned sum that
            // validateData checks.
            chkval += thePkt[i];
        }
        chkval = ~chkval;
        // The checksum is the low byte of the complement. Opcode 0x2A with no data gives 0xD5.
        thePkt[len + 3] = (byte) (chkval);
        data = thePkt;
    }
}
