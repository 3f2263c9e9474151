package com.talbebex.pulseworx;

/**
 * Common state for objects loaded from the PWX server. Command arrays are built from kind, folder
 * and name.
 */
public abstract class PWXBase  {
	public static final int PWX_DEVICE = 0;// Ordinarily, anything to be controlled in the PWX system is a device.
	public static final int PWX_GROUP = 2;
	public static final int PWX_CONTROLLER = 3;
	public static final int PWX_DISPLAY = 4;	
	/**
	 * Assigned by setKind to any object without a usable layout, whatever kind the server gave.
	 */
	public static final int PWX_INERT = 12;	//12 is inert
	
	public static final int TAP_ACTION_NOTHING = 0;
	public static final int TAP_ACTION_TOGGLE = 1;
	public static final int TAP_ACTION_POPUP = 2;
	
	
	//Start off with the base class attributes. The unique objectID gleaned from PWX, the name, the containing folder, and the true icon image seen on the server.
	protected int kind;											// Copied from server-side PWX object kinds. Indicating the type of PWX entity (device, group, display).
	protected int objectId = 0;	//this is the object id found while on PWX server
	protected int state;											// Current state of the object
	protected String folderName;						// The reported folder, independent of the current display mode.
	protected String name;              		// The reported name, independent of the current display mode.
	protected String iconname; 
	protected int index;											// Indicating the relative position when appropriate for presentation.
	protected String layoutname;							// containing layout name
	
	
	protected String currentIconName = null;					// The name of the icon, which could differ from the original "objecticon", from periodic feedback		
	protected String currentIconLabel = null;				// The name label for the icon.
	protected String currentDisplay = null;					// The current display state according to the app, based on prevailing presentation of lists of folders or devices.
	protected int currentIconState;							// The state, often only differing from "objectstate" from periodic feedback
	/**
	 * Set to 0 by the full constructor; changed only through setSuspended.
	 */
	private int suspended = 0;
	
	private int channel;
	public int getChannel() {
		return channel;
	}

	protected int ctChannels;									// Count of channels or circuits in this object
	

	//Adding those of which the kids will be aware. Conscious of the fact that the childs probably carry these naturally, but the server(files) may not be configed for some. 
	protected int shortTapAction;
	protected int longTapAction;
	protected int doNotShow;

	public PWXBase(){
		this.index = 0;	// default just puts it where it is
	}
	
	/**
	 * layoutname must be assigned before setKind, since setKind reads it. Otherwise every object
	 * would become inert.
	 */
	public PWXBase(int id, int chan, String name, String foldername, String 
	iconname, int state, int openIconIndex, int kind, String layoutname){
		this.objectId = id;
		this.channel = chan;
		this.folderName = foldername;
		this.name = name;
		this.layoutname = layoutname;
		setKind(kind);
		this.iconname = iconname;
		this.state = state;	
		this.suspended = 0;
	}
	
	
	public void setChannel(int channel) {
	}

	public int getKind(){
		return this.kind;
	}
	
	public void setKind(int newKind){
		// A null, empty or "None" layout name makes the object inert and discards newKind.
		if(this.layoutname == null || this.layoutname.length() == 0 || this.layoutname.equals("None"))//really no layoout, make inert
			this.kind = PWX_INERT;
		else
			this.kind = newKind;
	}
	
	public boolean isDevice(){
		// Everything that is not a display counts as a device, including groups, controllers and
		// inert objects.
		return (this.kind != PWX_DISPLAY);
	}
	
	public boolean isDisplay(){
		return (this.kind == PWX_DISPLAY);
	}
	
	public boolean isInert(){
		return (this.kind == PWX_INERT);
	}
	
	public int getIndex() {
		return index;
	}

	
	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}
	
	public void setFolderName(String foldername) {
		this.folderName = foldername;
	}
	
	public String getFolderName() {//returns the containing folder, or the current display if no folder is known
		if (folderName == null) {
			return currentDisplay;
		} else {
			return folderName;
		}
	}
	
	// Return the two part name or the plain name, depending on preferences
	public String getDisplayName(boolean prefersTwoPartNames) {
		if (prefersTwoPartNames) {
			return getTwoPartName();
		} else {
			return getName();
		}
	}
	
	// Return a formal path name to a command on the PWX controller. If the folder is unknown, the object id is used.
	public String getCommandName() {
		String fullname;
		// An unknown folder falls back to the numeric id, e.g. objectId 17 gives "17".
		if (getFolderName() == null) {
			fullname = Integer.toString(objectId);
		} else {
			fullname = getTwoPartName();
		}
		return fullname;
	}

	/**
	 * With folder "Kitchen" and name "Sink" this gives "Kitchen - Sink". A name already containing
	 * "-" is used unchanged, and with no folder the plain name is returned. The folder falls back
	 * to currentDisplay.
	 */
	private String getTwoPartName() {
		String folder = getFolderName();
		String fullname = folder;
		if (fullname != null) {		// Folder known
			if (getName().indexOf("-") != -1) { // Already structured
				fullname = getName();
			} else {
				fullname += " - " + getName();
			}
		} else {
			fullname = getName();
		}
		return fullname;
	}

	public String getIconName() {
		String iconName;
		// A feedback icon name wins only when it is non-empty. Otherwise the server's original
		// icon is used.
		if (currentIconName != null && currentIconName.length() > 0) {
			iconName = currentIconName;
		} else {
			iconName = iconname;
		}

		return iconName;
	}

					
	public int getObjectId(){
		return this.objectId;
	}
	
	public void setObjectId(int objectId){
		this.objectId = objectId;
	}
	
	public int getState(){
		return state;
	}
	
	public int getIconState(){
		int iconstate = state;
		
		// The feedback icon state applies only alongside a feedback icon name, and only when it is
		// not negative. A negative value keeps the reported state.
		if (currentIconName != null && currentIconName.length() > 0) {
			if (currentIconState >= 0) {
				iconstate = currentIconState;
			}
		}
		
		return iconstate;
	}

	public int getSuspended(){
		return suspended;
	}
	
	
	public void setState(int newState){
		this.state = newState;
	}
	
	public void setSuspended(int newSuspended){
		this.suspended = newSuspended;
	}
	
	public String getLayoutName(){
		return this.layoutname;
	}
	
	public int getShortTapAction(){
		return this.shortTapAction;
	}
	
	public void setShortTapAction(int tapnum){
		this.shortTapAction = tapnum;
	}
	
	public int getLongTapAction(){
		return this.longTapAction;
	}
	
	public void setLongTapAction(int tapnum){
		this.longTapAction = tapnum;
	}
	
	public boolean getDoNotShow(){
		// Any nonzero value hides the object.
		return this.doNotShow != 0;
	}

	public void setDoNotShow(int newValue){
		doNotShow = newValue;
	}

	public String getCurrentIconName() {
		return this.currentIconName;
	}
	
	public void setCurrentIconName(String newiconname) {
		currentIconName = newiconname;
	}
	
	// Best guess of a display name for the current object, but tempered by individual object knowledge sent from the server.
	
	public String getCurrentIconLabel(boolean prefersTwoPartNames) {
		String label = null;
		// A label sent by the server wins. Without one, non-devices (displays) always get the
		// plain name.
		if (this.currentIconLabel == null || this.currentIconLabel.length() <= 0) {
			if (isDevice() == false) prefersTwoPartNames = false;
			label = getDisplayName(prefersTwoPartNames);
		} else {
			label = this.currentIconLabel;
		}
		return label;
	}
	
	public void setCurrentIconLabel(String label) {
		this.currentIconLabel = label;
	}

	public void setCurrentIconState(int newstate) {
		currentIconState = newstate;
	}	

	public int getCurrentIconState() {
		return currentIconState;
	}
	
	public void setCurrentDisplay(String display) {
		this.currentDisplay = display;
	}	

	public String getCurrentDisplay() {
		return currentDisplay;
	}
	
		
	/*
	 * Returns the object's name, as shown by list adapters.
	 */
	public String toString() {
		// Returns null when the object was built with the no-argument constructor and no name was
		// set.
		return this.name;
	}
	
	public String[] getOffCommand() {
		String[] message;
		// Kinds with no case of their own, such as PWX_INERT and PWX_DISPLAY, get the Device form.
		// All command builders below follow this pattern.
		switch(getKind()){
		case PWX_DEVICE:
			message = new String[]{"PWXObject", "Device.Off", getCommandName()};
			break;
		case PWX_GROUP:
			message = new String[]{"PWXObject", "Group.Off", getCommandName()};
			break;
		case PWX_CONTROLLER:
			message = new String[]{"PWXObject", "Controller.Off", getCommandName()};
			break;
		default:
			message = new String[]{"PWXObject", "Device.Off", getCommandName()};
			break;
		}
		return message;
	}
	
	public String[] getDimToCommand(int percent) {
		String[] message;
		switch(getKind()){
		case PWX_DEVICE:
			// Group "Kitchen - Lights" at 40 gives {"PWXObject","Group.DimToPercent","Kitchen -
			// Lights","40"}.
			message = new String[]{"PWXObject", "Device.DimToPercent", getCommandName(),"" + percent};
			break;
		case PWX_GROUP:
			message = new String[]{"PWXObject", "Group.DimToPercent", getCommandName(),"" + percent};
			break;
		case PWX_CONTROLLER:
			message = new String[]{"PWXObject", "Controller.DimToPercent", getCommandName(),"" + percent};
			break;
		default:
			message = new String[]{"PWXObject", "Device.DimToPercent", getCommandName(),"" + percent};
			break;
		}
		return message;
	}
	public String[] getDimUpCommand(int percent) {
		String[] message;
		switch(getKind()){
		case PWX_DEVICE:
			message = new String[]{"PWXObject", "Device.DimUpPercent", getCommandName(),"" + percent};
			break;
		case PWX_GROUP:
			message = new String[]{"PWXObject", "Group.DimUpPercent", getCommandName(),"" + percent};
			break;
		case PWX_CONTROLLER:
			message = new String[]{"PWXObject", "Controller.DimUpPercent", getCommandName(),"" + percent};
			break;
		default:
			message = new String[]{"PWXObject", "Device.DimUpPercent", getCommandName(),"" + percent};
			break;
		}
		return message;
	}
	public String[] getDimDownCommand(int percent) {
		String[] message;
		switch(getKind()){
		case PWX_DEVICE:
			message = new String[]{"PWXObject", "Device.DimDownPercent", getCommandName(),"" + percent};
			break;
		case PWX_GROUP:
			message = new String[]{"PWXObject", "Group.DimDownPercent", getCommandName(),"" + percent};
			break;
		case PWX_CONTROLLER:
			message = new String[]{"PWXObject", "Controller.DimDownPercent", getCommandName(),"" + percent};
			break;
		default:
			message = new String[]{"PWXObject", "Device.DimDownPercent", getCommandName(),"" + percent};
			break;
		}
		return message;
	}
	public String[] getOnCommand() {
		String[] message;
		switch(getKind()){
		case PWX_DEVICE:
			message = new String[]{"PWXObject", "Device.On", getCommandName()};
			break;
		case PWX_GROUP:
			message = new String[]{"PWXObject", "Group.On", getCommandName()};
			break;
		case PWX_CONTROLLER:
			message = new String[]{"PWXObject", "Controller.On", getCommandName()};
			break;
		default:
			message = new String[]{"PWXObject", "Device.On", getCommandName()};
			break;
		}
		return message;
	}
	
	
	private String roomiconname;
	public String getRoomIconName() {
		return roomiconname;
	}

	public void setRoomIconName(String roomiconname) {
		this.roomiconname = roomiconname;
	}

}
