/*
 * Represents a device on a UPB powerline network and turns user actions into framed UPB packets
 * sent through the shared client. The constructor sizes the per-rocker and per-button tables from
 * the given counts and caches the network id. setCmdLinkInfo then stores the direct goto and the
 * link command that turnOn, turnOff and dimToLevel send. Those methods and keypress pick a
 * transmit code, and sendCommand maps it to one of the link senders. Each sender fills a data
 * array with a command byte and its arguments. sendUPBMessage or sendUPBLinkMessage then chooses
 * the control bytes, and buildUPBPacket adds the length, the checksum and the framing.
 */
package com.talbebex.pulseworx;

import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;

public class PWXDevice extends PWXBase {
    static final int PIM_Null					  = 0x00;
    static final int PIM_StartWriteMode			  = 0x01;
    static final int PIM_StopWriteMode			  = 0x02;
    static final int PIM_StartSetup				  = 0x03;
    static final int PIM_StopSetup				  = 0x04;
    static final int PIM_GetSetupTime			  = 0x05;
    static final int PIM_ChangeUID				  = 0x06;
    static final int PIM_GetCoreStatus			  = 0x07;
    static final int PIM_SetDeviceCommand		  = 0x08;
    static final int PIM_AddLink				  = 0x0B;
    static final int PIM_DeleteLink				  = 0x0C;
    static final int PIM_GlobalNID				  = 0x0000;
    static final int PIM_GlobalDID				  = 0x00;
    static final int PIM_NullNID				  = 0xFF;
    static final int PIM_NullDID				  = 0xFF;
    static final int PIM_SetupModeDID			  = 0xFE;
    static final int PIM_WriteEnableDID			  = 0xFD;
    static final int PIM_SetupPgmSID			  = 0xFF;
    /**
     * Several response codes are the request code with bit 0x80 set, such as 0x87 for 0x07 and
     * 0x90 for 0x10. Others, such as 0x86 for GetAppStatus 0x30, do not follow that pattern.
     */
    static final int PIM_ACKMessage				  = 0x80;
    static final int PIM_GetSetupTimeResponse	  = 0x85;
    static final int PIM_GetCoreStatusResponse	 = 0x87;
    /**
     * Control1_Link is ORed into the first control byte to mark a link message, while
     * Control1_Direct leaves it a direct message. buildUPBPacket also ORs the packet length into
     * that same byte.
     */
    static final int Control1_Link				 = 0x80;
    static final int Control1_Direct			  = 0x00;
    static final int PIM_TransmitMessage		  = 0x0D;
    static final int PIM_SPREnumReport			 = 0x5E;
    static final int PIM_SPREnumReportResponse	 = 0xDE;
    static final int PIM_DeviceReset			   = 0x0E;
    static final int PIM_GetDeviceSignature		= 0x0F;
    static final int PIM_GetSignatureResponse	  = 0x8F;
    static final int PIM_ReadMemory				= 0x10;
    static final int PIM_WriteMemory			   = 0x11;
    static final int PIM_Activate				  = 0x20;
    static final int PIM_Deactivate				= 0x21;
    static final int PIM_Goto					  = 0x22;
    static final int PIM_FadeStart				 = 0x23;
    static final int PIM_FadeStop				  = 0x24;
    static final int PIM_Blink					 = 0x25;
    static final int PIM_Indicate				  = 0x26;

    static final int PIM_ReadMemoryResponse		= 0x90;
    static final int PIM_StoreState				= 0x31;
    static final int PIM_GetAppStatus			  = 0x30;
    static final int PIM_GetAppStatusResponse	  = 0x86;
    static final int PIM_ReadTMemoryResponse		  = 0xA9;
    static final int PIM_ReadFlashResponse		   = 0x9C;
    static final int PIM_WriteTMemory			   = 0x28;
    static final int PIM_ReadTMemory			  = 0x29;
    static final int PIM_FlashWrite				= 0x32;
    static final int PIM_FlashRead				 = 0x33;
    static final int PIM_FlashChecksum			  = 0x34;
    static final int PIM_ChecksumFlashResponse	 = 0xB4;

    /**
     * Transmit codes are stored in the button and on/off command fields and decoded by
     * sendCommand. IndicatorsOff and IndicatorsOn share 0x0B and 0x0C with SlowOff and SlowOn, so
     * those values take the indicator branch there.
     */
    static final int PIM_XMT_GotoOff			= 0x00;
    static final int PIM_XMT_GotoOn				= 0x01;
    static final int PIM_XMT_FadeDown			= 0x02;
    static final int PIM_XMT_FadeUp				= 0x03;
    static final int PIM_XMT_FadeStop			  = 0x04;
    static final int PIM_XMT_Deactivate			= 0x05;
    static final int PIM_XMT_Activate			  = 0x06;
    static final int PIM_XMT_SnapOff			  = 0x07;
    static final int PIM_XMT_SnapOn				= 0x08;
    static final int PIM_XMT_QuickOff			  = 0x09;
    static final int PIM_XMT_QuickOn			  = 0x0A;
    static final int PIM_XMT_SlowOff			  = 0x0B;
    static final int PIM_XMT_SlowOn				= 0x0C;
    static final int PIM_XMT_IndicatorsOff		  = 0x0B;
    static final int PIM_XMT_IndicatorsOn		  = 0x0C;
    static final int PIM_XMT_Blink				= 0x0D;
    static final int PIM_XMT_Null				  = 0x0E;
    static final int PIM_XMT_NoCmd				= 0x0F;

    static final int CTRL_T = 0x14;
    static final int CR = 0x0D;

    int NetId;
    int ManufacturerId;
    int ProductId;

    String DeviceIconName;
    String Name;
    String DeviceName;
    String RoomName;
    String twoPartNameOnDisplay;
    String nameOnDisplay;
    String popupName;
    InputInfo InputInfo;
    ArrayList<String> EngravingNames;

    int FirmwareMajorVersion;
    int FirmwareMinorVersion;

    class KeypadIndicatorInfo {
        int[] action = new int[8];
        int linkId;
    }

    class SceneInfo {
        int linkId;
        int level;
        int fadeRate;
        char[] linkName = new char[64];
    }

    class InputInfo {
        byte cmdOpen;
        byte cmdAOpen;
        byte cmdClose;
        byte cmdAClose;
        int linkIdOpen;
        int linkIdClose;
    }

    enum DeviceKind {
        deviceKindOther,
        deviceKindKeypad,
        deviceKindSwitch,
        deviceKindModule,
        deviceKindICM,
        deviceKindIOM,
        deviceKindObsolete6,
        deviceKindObsolete7,
        deviceKindObsoleteThermostat,
        deviceKindXPW,
        deviceKindRFI;
    }

    boolean HasPresets;
    InputInfo inputInfo;
    KeypadIndicatorInfo indicatorInfo;
    SceneInfo sceneInfo;

    int wattage;
    DeviceKind DeviceKind;
    boolean OnDirectCommand;
    boolean OffDirectCommand;
    /**
     * These hold the link ids and transmit codes for on and off, where a link of 0xFF (as a byte)
     * means none. The Direct flags decide whether a direct goto to this device is also sent.
     */
    byte OnLink;
    byte OnCmd;
    byte OffLink;
    byte OffCmd;
    int DefaultFadeRate;
    int ModuleId;
    int noShow;
    int suspend;
    boolean isOnOffDim;
    Color stateColor;

    /**
     * Only stores the on/off routing read by turnOn, turnOff and dimToLevel; nothing is sent here.
     * Until it is called, both link fields are 0 rather than the 0xFF that means no link.
     */
    public void setCmdLinkInfo(byte OnL, byte OnC, boolean OnD, byte OffL, byte OffC, boolean OffD) {

        OnLink = OnL;
        OnCmd = OnC;
        OnDirectCommand = OnD;

        OffLink = OffL;
        OffCmd = OffC;
        OffDirectCommand = OffD;
    }

    /**
     * The constructor caps these counts at 10, and the name and state arrays stay null when the
     * matching count is 0.
     */
    private int rockercount;
    private int buttonCount;
    private String [] rockernames = null;
    private String [] buttonNames = null;
    private int [] buttonStates = null;
    boolean supportsOnOff;

    class RockerInfo {
        byte []	cmdsTop = new byte[4];
        byte []	cmdsBottom = new byte[4];
        int linkIdTop;
        int linkIdBottom;
    }

    /**
     * keypress uses linkId together with cmds[0] when the button state is 0, and cmdsA[0]
     * otherwise.
     */
    public class ButtonInfo {
        byte []	cmds = new byte[4];
        byte []	cmdsA = new byte[4];
        int linkId;
        byte indicatorInfo;
        int indicatorLinkId;
    }

    /**
     * The constructor allocates these arrays, but their elements start null, so buttonInfo[button]
     * must be filled in before keypress uses it.
     */
    RockerInfo rockerInfo[];
    ButtonInfo buttonInfo[];
    boolean IsKeypad;
    /**
     * The network id is cached at construction and used as the NID by turnOn, turnOff and
     * dimToLevel, whereas keypress asks the library again on each call.
     */
    private int netId;
    int ctTransmitComponents;
    int ctReceiveComponents;
    int TransmitType;

    public int getRockerCount() {
        return rockercount;
    }

    public int getButtonCount() {
        return buttonCount;
    }

    /**
     * Only the upper bound is checked, so an index at or past the count returns an empty string.
     */
    public String getRockerName(int rocker) {
        return (rocker < rockercount) ? rockernames[rocker] : "";
    }

    public String getButtonName(int button) {
        return (button < buttonCount) ? buttonNames[button] : "";
    }

    /**
     * An index at or past buttonCount returns -1 rather than a state.
     */
    public int getButtonState(int button) {
        return (button < buttonCount) ? buttonStates[button] : -1;
    }

    /**
     * The setters silently ignore indices at or past the count.
     */
    public void setRockerName(int rocker, String name) {
        if (rocker < rockercount) rockernames[rocker] = name;
    }

    public void setButtonName(int button, String name) {
        if (button < buttonCount) buttonNames[button] = name;
    }

    public void setButtonState(int button, int state) {
        if (button < buttonCount) buttonStates[button] = state;
    }

    private int category;
    public void setCategory(int cat) { category = cat; }
    public int getCategory() { return category; }

    /**
     * Passes the shared fields to PWXBase, then sizes the per-rocker and per-button arrays. A
     * nonzero status marks the device as supporting on/off.
     */
    public PWXDevice(int id, int chan, String name, String foldername, String iconname, int state, int status, int kind, String layoutname,
                     int rc, int bc, int ch) {
        super(id, chan, name, foldername, iconname, state, status, kind, layoutname);

        supportsOnOff = status != 0;
        rockercount = rc;
        buttonCount = bc;
        ctChannels = ch;

        // More than 10 rockers or buttons is rejected by resetting both counts to 0. As a result
        // no arrays are made and the device is not treated as a keypad.
        if ((rockercount > 10) || (buttonCount > 10)) {
            Log.d("PWX", "PWXDevice rockercount or buttonCount");
            rockercount = 0;
            buttonCount = 0;
        }

        if (rockercount > 0) {
            rockernames = new String[rockercount];
            rockerInfo = new RockerInfo[rockercount];
        }
        if (buttonCount > 0) {
            buttonNames = new String[buttonCount];
            buttonStates = new int[buttonCount];
            buttonInfo = new ButtonInfo[buttonCount];
        }
        // Any button at all makes the device a keypad, whatever its rocker count.
        IsKeypad = buttonCount > 0;

        longTapAction =		TAP_ACTION_POPUP;
        shortTapAction =	TAP_ACTION_TOGGLE;
        netId = PWXApplication.getPwxLib().networkId();
    }

    /**
     * Builds the ASCII hex form of a UPB packet from five header bytes, len data bytes and a
     * checksum, framed by CTRL_T and CR.
     */
    String buildUPBPacket(int c1, int c2, int nid, int did, int sid, byte data[], int len) {
        // Packet length is 5 header bytes + len data bytes + 1 checksum. For example, a direct
        // Goto with 2 data bytes gives c1 = 0x00 | 8 = 0x08.
        c1 = c1 | (len + 6);
        int cs = c1 + c2 + nid + did + sid;
        for (int i = 0; i < len; ++i)
            cs += data[i] & 0xFF;
        // The checksum is the low byte of the negated sum, so all bytes including the checksum sum
        // to 0 mod 256. For example, 0x08+0x10+0x01+0x02+0xFF+0x22+0x64 = 0x1A0, which gives a
        // checksum of 0x60.
        byte csb = (byte)((-cs) & 0xFF);

        // %02X prints a negative byte as its unsigned value, so data[i] and csb each render as two
        // hex digits.
        String sb = String.format("%02X%02X%02X%02X%02X", c1, c2, nid, did, sid);
        for (int i = 0; i < len; ++i)
            sb = sb + String.format("%02X", data[i]);
        sb = sb + String.format("%02X", csb);

        return	String.format("%c%s%c", CTRL_T, sb, CR);
    }

    void sendUPBMessage(int nid, int did, byte data[], int len) {
        // hasRepeater is folded to 0 or 1, so c2 comes out as 0x10 without a repeater and 0x14
        // with one.
        int repeaters = (PWXApplication.getPwxLib().hasRepeater() != 0) ? 1 : 0;

        int c2 = 0x10;
        if (repeaters == 0)
            c2 = 0x10;
        else if (repeaters == 1)
            c2 = 0x14;
        else if (repeaters == 2)
            c2 = 0x18;
        else
            c2 = 0x1C;
        // Direct messages carry 0xFF as the source id.
        String msgData = buildUPBPacket(Control1_Direct, c2, nid, did, PIM_NullDID, data, len);
        PWXApplication.client.sendUPBCommand(msgData);
    }

    void sendUPBLinkMessage(int nid, int did, byte data[], int len) {
        int repeaters = (PWXApplication.getPwxLib().hasRepeater() != 0) ? 1 : 0;

        int c2 = 0x10;
        if (repeaters == 0)
            c2 = 0x10;
        else if (repeaters == 1)
            c2 = 0x14;
        else if (repeaters == 2)
            c2 = 0x18;
        else
            c2 = 0x1C;
        // Link messages set the link bit in c1, place the link id in the destination slot and use
        // this device's objectId as the source.
        String msgData = buildUPBPacket(Control1_Link, c2, nid, did, objectId, data, len);
        PWXApplication.client.sendUPBCommand(msgData);
    }

    /**
     * data is sized well past need, and only the first len bytes go into the packet.
     */
    boolean sendGoto(int nid, int did, int level, int rate, int channel) {
        byte[] data = new byte[32];
        int len = 2;
        data[0] = (byte) PIM_Goto;
        data[1] = (byte) level;
        data[2] = (byte) rate;
        data[3] = (byte) channel;

        // Trailing 0xFF arguments are dropped. Channel 0xFF with rate 0xFF sends only command and
        // level (len 2), and rate 5 with channel 0xFF gives len 3. Any other channel gives len 4,
        // which includes the rate even when it is 0xFF.
        if (channel != 0xFF)
            len = 4;
        else if (rate != 0xFF)
            len = 3;
        sendUPBMessage(nid, did, data, len);
        return true;
    }

    /**
     * Like the other link senders, this returns true unconditionally.
     */
    boolean sendBlinkLink(int nid, int linkId, int rate) {
        byte[] data = new byte[32];

        data[0] = (byte) PIM_Blink;
        data[1] = (byte) rate;
        sendUPBLinkMessage(nid, linkId, data, 2);
        return true;
    }

    boolean sendGotoLink(int nid, int linkId, int level, int rate) {
        byte[] data = new byte[32];

        data[0] = (byte) PIM_Goto;
        data[1] = (byte) level;
        data[2] = (byte) rate;
        sendUPBLinkMessage(nid, linkId, data, 3);
        return true;
    }

    boolean sendIndicateLink(int nid, int linkId, int level, int rate) {
        byte[] data = new byte[32];

        data[0] = (byte) PIM_Indicate;
        data[1] = (byte) level;
        data[2] = (byte) rate;
        sendUPBLinkMessage(nid, linkId, data, 3);
        return true;
    }

    boolean sendFadeStartLink(int nid, int linkId, int level, int rate) {
        byte[] data = new byte[32];

        data[0] = (byte) PIM_FadeStart;
        data[1] = (byte) level;
        data[2] = (byte) rate;
        sendUPBLinkMessage(nid, linkId, data, 3);
        return true;
    }

    boolean sendFadeStopLink(int nid, int linkId, int level, int rate) {
        byte[] data = new byte[32];

        // Only the command byte is set, so bytes 1 and 2 go out as 0 from the new array and level
        // and rate do not reach the packet.
        data[0] = (byte) PIM_FadeStop;
        sendUPBLinkMessage(nid, linkId, data, 3);
        return true;
    }

    boolean sendActivate(int nid, int linkId, int level, int rate) {
        byte[] data = new byte[32];

        data[0] = (byte) PIM_Activate;
        // The level and rate arguments are replaced by 0xFF, 0xFF in the packet.
        data[1] = (byte) 0xFF;
        data[2] = (byte) 0xFF;
        sendUPBLinkMessage(nid, linkId, data, 3);
        return true;
    }

    boolean sendDeactivate(int nid, int linkId) {
        byte[] data = new byte[32];

        data[0] = (byte) PIM_Deactivate;
        data[1] = (byte) 0xFF;
        data[2] = (byte) 0xFF;
        sendUPBLinkMessage(nid, linkId, data, 3);
        return true;
    }

    /**
     * Maps a transmit code to a link message using level 100 for on and 0 for off. The rate is 255
     * for plain goto, 1 for quick, 0 for snap and 5 for fades. Codes with no case, such as Null
     * and NoCmd, send nothing.
     */
    void sendCommand(int command, int nid, int linkId, int did, boolean isUCM) {
        switch (command) {
            case PIM_XMT_GotoOff:
                sendGotoLink(nid, linkId, 0, 255);
                break;
            case PIM_XMT_GotoOn:
                sendGotoLink(nid, linkId, 100, 255);
                break;
            case PIM_XMT_Deactivate:
                sendDeactivate(nid, linkId);
                break;
            case PIM_XMT_Activate:
                sendActivate(nid, linkId, 100, 255);
                break;
            case PIM_XMT_QuickOff:
                sendGotoLink(nid, linkId, 0, 1);
                break;
            case PIM_XMT_QuickOn:
                sendGotoLink(nid, linkId, 100, 1);
                break;
            case PIM_XMT_SnapOff:
                sendGotoLink(nid, linkId, 0, 0);
                break;
            case PIM_XMT_SnapOn:
                sendGotoLink(nid, linkId, 100, 0);
                break;
            case PIM_XMT_Blink:
                sendBlinkLink(nid, linkId, 255);
                break;
            case PIM_XMT_IndicatorsOff:
                // Non-UCM targets get an Indicate link message, while UCM targets get a Goto at
                // rate 8 instead.
                if (isUCM == false)
                    sendIndicateLink(nid, linkId, 0, 255);
                else sendGotoLink(nid, linkId, 0, 8);
                break;
            case PIM_XMT_IndicatorsOn:
                if (isUCM == false)
                    sendIndicateLink(nid, linkId, 100, 255);
                else sendGotoLink(nid, linkId, 100, 8);
                break;
            case PIM_XMT_FadeUp:
                sendFadeStartLink(nid, linkId, 100, 5);
                break;
            case PIM_XMT_FadeDown:
                sendFadeStartLink(nid, linkId, 0, 5);
                break;
            case PIM_XMT_FadeStop:
                sendFadeStopLink(nid, linkId, 0, 255);
                break;
        }
    }

    /**
     * Sends the button's alternate command when its state is nonzero. Because isUCM is fixed true
     * here, indicator codes go out as Goto at rate 8. The command byte is sign-extended to int, so
     * only values 0x00-0x7F can match a case. The method always returns 0.
     */
    int keypress(int button) {
        int linkId = buttonInfo[button].linkId;
        boolean isUCM = true;
        int state = getButtonState(button);
        int command = (state != 0) ? buttonInfo[button].cmdsA[0] : buttonInfo[button].cmds[0];
        // objectId is passed as the did argument.
        sendCommand(command, PWXApplication.getPwxLib().networkId(), linkId, objectId, isUCM);
        return 0;
    }

    void turnOn() {
        // Multi-channel devices address their own channel, while single-channel ones pass 0xFF so
        // that sendGoto leaves the channel byte out.
        int channel = (ctChannels > 1) ? getChannel() : 0xFF;
        if (OnDirectCommand) {
            Log.d("PWX", String.format("turnOn %s - %s sendGoto", getFolderName(), getName()));
            // The direct and link paths are independent, so one call can send both packets.
            sendGoto(netId, objectId, 100, 255, channel);
        }

        // 0xFF means no on-link is assigned. The comparison is made on bytes because OnLink is
        // signed, and the link goes out masked to 0-255.
        if (OnLink != (byte) 0xFF) {
            Log.d("PWX", String.format("turnOn %s - %s sendCommand %d link %d",
                    					getFolderName(), getName(), OnCmd, OnLink));
            sendCommand(OnCmd, netId, OnLink & 0xFF, objectId, false);
        }
    }

    /**
     * Mirrors turnOn, using level 0 and the Off fields.
     */
    void turnOff() {
        int channel = (ctChannels > 1) ? getChannel() :  0xFF;
        if (OffDirectCommand) {
            Log.d("PWX", String.format("turnOff %s - %s sendGoto", getFolderName(), getName()));
            sendGoto(netId, objectId, 0, 255, channel);
        }

        if (OffLink != (byte) 0xFF) {
            Log.d("PWX", String.format("turnOff %s - %s sendCommand %d link %d",
                    					getFolderName(), getName(), OffCmd, OffLink));
            sendCommand(OffCmd, netId, OffLink & 0xFF, objectId, false);
        }
    }

    /**
     * Uses the On fields for any level, including 0. The link path always sends a Goto carrying
     * the level and ignores OnCmd.
     */
    void dimToLevel(int level) {
        int channel = (ctChannels > 1) ? getChannel() : 0xFF;
        if (OnDirectCommand) {
            // Rate 0xFF means a single-channel device gets a packet holding only command and
            // level.
            sendGoto(netId, objectId, level, 0xFF, channel);
        }

        if (OnLink != (byte) 0xFF) {
            sendGotoLink(netId, OnLink & 0xFF, level, 0xFF);
        }
    }
}
