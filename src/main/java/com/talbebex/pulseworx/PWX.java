/*
 * Declares only static final constants for talking to the PulseWorx gateway, with no state or
 * methods. They cover byte sizes and counts of gateway tables, command and pulse-mode codes, error
 * and NAK codes, table file names, schedule name offsets, and status and network types.
 */
package com.talbebex.pulseworx;

public class PWX {

	// PulseWorx gateway constants
	
	public static final int cbGatewayPassword = 17;
	/**
	 * Each byte size is one greater than its matching character count: 17 bytes against 16
	 * characters.
	 */
	public static final int cchGatewayPasswordText = 16;
	
	public static final int cbGatewayUserName = 17;
	public static final int cchGatewayUserNameText = 16;
	public static final int ctGatewayUsers = 4;
	
	public static final int cbGatewayTableNetworkNoMacAddress = 23;
	/**
	 * The two network table sizes differ by 6 bytes, the length of a MAC address.
	 */
	public static final int cbGatewayTableNetworkWithMacAddress = 29;
	
	public static final int ctGatewayScheduleEntries = 256;
	public static final int ctGatewaySchedules = 4;
	public static final int cbGatewayScheduleEntry = 11;
	/**
	 * Sums one leading byte, 4 schedule names of 16 bytes (64) and 256 entries of 11 bytes (2816):
	 * 1 + 64 + 2816 = 2881.
	 */
	public static final int cbGatewayScheduleTable = 2881;
	public static final int cchGatewayScheduleName = 16;
	/**
	 * Four users of 17-byte name plus 17-byte password make 136 of these 140 bytes.
	 */
	public static final int cbGatewayTableUsers = 140;
	
	public static final int cbGatewayCalendarYear = 372;
	public static final int ctGatewayCalendarYears = 5;
	/**
	 * Five years of 372 bytes give 1860 of the 1869 bytes.
	 */
	public static final int cbGatewayCalendarTable = 1869;
	
	public static final int ctGatewayDSTTableYears = 10;
	/**
	 * Ten years in 50 bytes is 5 bytes per year.
	 */
	public static final int cbGatewayTableDST = 50;
	
	public static final int cbGatewayTableSuntime = 1488;
	public static final int cbGatewayTableLinkState = 256;
	
	public static final int cbGatewayTableDeviceType = 256;
	/**
	 * 2304 is 9 times the 256 bytes of the device type and link state tables.
	 */
	public static final int cbGatewayTableDeviceState = 2304;
	
    // PulseAPI Constants
	
    // Schedule mode
    public static final int ScheduleWeeklyMode = 0;
    public static final int ScheduleCalendarMode = 128;

    // User access flags
    public static final int GatewayUserAccessWriteSchedules = 1;	// 0x01
    /**
     * The access flags are separate bits, so they can be ORed together: 1 | 2 | 4 = 7 grants all
     * three.
     */
    public static final int GatewayUserAccessWriteTables = 2;	// 0x02
    public static final int GatewayUserAccessUsers = 4;	// 0x04

    // Command constants
    
	public static final int GatewayCmdNAK = 0xFF;

	public static final int GatewayCmdKeepAlive = 0x10;

	/**
	 * Each file-read command is its file-write counterpart plus 0x10, for example 0x60 open
	 * against 0x50.
	 */
	public static final int GatewayCmdFileReadOpen = 0x60;
	public static final int GatewayCmdFileReadSize = 0x64;
	public static final int GatewayCmdFileRead = 0x62;
	public static final int GatewayCmdFileReadClose = 0x66;

	public static final int GatewayCmdFileWriteOpen = 0x50;
	public static final int GatewayCmdFileWriteSize = 0x54;
	public static final int GatewayCmdFileWrite = 0x52;
	public static final int GatewayCmdFileWriteClose = 0x56;

	public static final int GatewayCmdFileDelete = 0x70;
	public static final int GatewayCmdDirListing = 0x80;

	public static final int GatewayCmdDeviceStateChanged = 0xE2;

	public static final int GatewayCmdSendToSerial = 0x30;
	public static final int GatewayCmdSerialMessage = 0xE0;
	
	public static final int GatewayCmdStartPulseMode = 0x90;
	public static final int GatewayCmdExitPulseMode = 0x92;
	public static final int GatewayCmdDisconnect = 0xF0;
	
	/**
	 * The get commands are the matching set commands plus 2.
	 */
	public static final int GatewayCmdGetDateTime = 0x22;
	public static final int GatewayCmdSetDateTime = 0x20;
	
	public static final int GatewayCmdGetSchedule = 0x2A;
	public static final int GatewayCmdSetSchedule = 0x28;
	
	// Pulse Mode sub commands
	
	public static final int GatewayPulseModeAppConnected = 0xF2;
	
	// Error constants

	public static final byte GatewayErrorTooManyFiles = 0x10;
	/**
	 * Error codes run from 0x10 to 0x1D, then 0x20 and 0x21, and are declared as bytes for direct
	 * comparison with received bytes.
	 */
	public static final byte GatewayErrorNoSuchFile = 0x11;
	public static final byte GatewayErrorOpenFailed = 0x12;
	public static final byte GatewayErrorInvalidHandle = 0x13;
	public static final byte GatewayErrorWriteFailed = 0x14;
	public static final byte GatewayErrorEOF = 0x15;
	public static final byte GatewayErrorSeekFailed = 0x16;
	public static final byte GatewayErrorCloseFailed = 0x17;
	public static final byte GatewayErrorInternal1 = 0x18;
	public static final byte GatewayErrorInternal2 = 0x19;
	public static final byte GatewayErrorInternal3 = 0x1A;
	public static final byte GatewayErrorInternal4 = 0x1B;
	public static final byte GatewayErrorInvalidFName = 0x1C;
	public static final byte GatewayErrorUserNotAuthorized  = 0x1D;
	
	public static final byte GatewayErrorOutOfMemory  = 0x20;
	public static final byte GatewayErrorInvalidParameter  = 0x21;
	
	// NAK constants
	public static final byte GatewayNAKChecksum  = 0x01;
	public static final byte GatewayNAKIncomplete = 0x02;
	public static final byte GatewayNAKNoSuchCommand = 0x03;
	
	public static final byte GatewayOK = 0x00;
	
	public static final String GatewayFilenameLinkState = "lnkstate.dat";
	public static final String GatewayFilenameLocation = "location.dat";
	public static final String GatewayFilenameNetwork = "network.dat";
	public static final String GatewayFilenameDST = "dst.dat";
	public static final String GatewayFilenameEvents = "events.dat";
	public static final String GatewayFilenameSunTime = "suntime.dat";
	public static final String GatewayFilenameActivate = "lnkact.dat";
	public static final String GatewayFilenameDeactivate = "lnkdact.dat";
	public static final String GatewayFilenameCalendar = "calendar.dat";
	public static final String GatewayFilenameSchedule = "schedule.dat";
	public static final String GatewayFilenameUsers = "users.dat";
	public static final String GatewayFilenameDeviceType = "devtype.dat";
	public static final String GatewayFilenameDeviceState = "devstate.dat";
	public static final String GatewayFilenameExport = "export.upe";
	
	/**
	 * These offsets step by 16, the schedule name length, after one leading byte, which matches
	 * the layout summed for the schedule table.
	 */
	public static final int GatewaySchedule1NameOffset = 1;
	public static final int GatewaySchedule2NameOffset = 17;
	public static final int GatewaySchedule3NameOffset = 33;
	public static final int GatewaySchedule4NameOffset = 49;
	
	public static final byte GatewayProtocolCurrent = 1;
	
	public static final byte GatewayStatusTypeLoad = 0;
	public static final byte GatewayStatusTypeKeypad = 1;
	public static final byte GatewayStatusTypeKeypadLoad = 2;
	public static final byte GatewayStatusTypeIOM = 3;
	
	/**
	 * Only the lowest bit selects the addressing mode: (flags & 0x01) equals 1 for DHCP and 0 for
	 * static IP.
	 */
	public static final byte GatewayNetworkTypeMask = 0x01;
	public static final byte GatewayNetworkStaticIP = 0;
	public static final byte GatewayNetworkDHCP = 1;
	
}
