package com.talbebex.pulseworx;

/**
 * Base for every controllable object and display. kind selects the command verbs, and an object
 * without a usable layout is forced to PWX_INERT.
 */
public abstract class PWXBase {
	public static final int PWX_DEVICE = 0;
	public static final int PWX_GROUP = 2;
	public static final int PWX_CONTROLLER = 3;
	public static final int PWX_DISPLAY = 4;
	public static final int PWX_INERT = 12;
	
	public static final int TAP_ACTION_NOTHING = 0;
	public static final int TAP_ACTION_TOGGLE = 1;
	public static final int TAP_ACTION_POPUP = 2;
	
	protected int index;
	protected int objectId;
	protected String name;
	protected String folderName;
	protected int kind;
	protected String iconname;
	protected String layoutname;
	protected int state;
	protected int shortTapAction;
	protected int longTapAction;
	protected int doNotShow;
	
	// These fields hold temporary values used for controlling dynamic changes in the
	// icons associated with an object, and the object's display name
	protected String currentIconName;
	protected String currentIconLabel;
	protected int currentIconState; // Used only when a current icon name is set and the value is not negative
	protected String currentDisplay;
	
	// The channel is fixed at construction; setting it later is ignored
	private int channel;
	public int getChannel() { return channel; }
	public void setChannel(int _channel){
		// Do nothing
	}
	
	protected int ctChannels;
	private int suspended;
	
	public PWXBase() {
		
	}
	
	/**
	 * Construct object (Device, Controller, Etc) using id, channel, name, folder, iconname, supplied state and kind
	 * @param _id This is the id of the device
	 * @param _channel The Channel number
	 * @param _name Name of the Object
	 * @param _fldrName Name of the folder the object belongs to
	 * @param _iconName The name assigned to the icon, for finding the proper state image (via Resources)
	 * @param _state The Logical State of the device
	 * @param _kind The object kind; objects without a layout become inert
	 * @param _layoutname Name of the layout used by the object
	 */
	public PWXBase (int _id, int _channel, String _name, String _fldrName, String _iconName, int _state, int _hasPresets, int _kind, String _layoutname) {
		// layoutname must be assigned before setKind, which reads it; otherwise every object would
		// become inert.
		this.objectId = _id;
		this.channel = _channel;
		this.folderName = _fldrName;
		this.name = _name;
		this.layoutname = _layoutname;
		setKind(_kind);
		
		this.iconname = _iconName;
		this.state = _state;
		this.suspended = 0;
		
	}
	
	public int getKind() { return kind; }
	public void setKind(int _kind) {
		// A null, empty or exactly "None" layout overrides the requested kind with PWX_INERT.
		if ((layoutname == null) || (layoutname.length() == 0) || layoutname.equals("None")) {
			kind = PWXBase.PWX_INERT;
		} else {
			kind = _kind;
		}
	}
	/**
	 * Everything except a display counts as a device, including groups, controllers and inert
	 * objects.
	 */
	public boolean isDevice() { return (kind != PWXBase.PWX_DISPLAY); }
	public boolean isDisplay() { return (kind == PWXBase.PWX_DISPLAY); }
	public boolean isInert() { return (kind == PWXBase.PWX_INERT); }
	
	public int getIndex() { return index; }
	public void setIndex(int _index) { index = _index; }
	
	public String getName() {
		return name;
	}
	
	/**
	 * Set folder name in object
	 * @param _fldrName Name to set folder name to
	 */
	public void setFolderName(String _fldrName) {
		folderName=_fldrName;
	}
	
	/**
	 * Get folder name of object
	 * @return Value of folder name
	 */
	public String getFolderName() {
		// Without its own folder, the object falls back to the display it is currently listed in,
		// set by the adapter at bind time.
		return (folderName != null ? folderName : currentDisplay);	
	}
	
	/**
	 * Return the best name for displaying, Given if the dual name should be shown
	 * @return Object Display Name
	 */
	public String getDisplayName(boolean twoPart) {
		return (twoPart ? getTwoPartName() : getName());
	}
	
	/**
	 * Return the name that should be used in commands sent to the controller
	 * @return name of object + (group or folder)
	 */
	public String getCommandName() {
		// With no folder and no current display, the numeric id is used; for example, id 17 sends
		// "17".
		return (getFolderName() == null ? Integer.toString(objectId) : getTwoPartName());
	}
	
	private String getTwoPartName() {
		String fn = getFolderName();
		
		// For example, folder "Kitchen" and name "Sink" give "Kitchen - Sink". A name already
		// containing "-" is used as is.
		return (fn != null && getName().indexOf("-") == -1) ? fn + " - " + getName() : getName();
	}
	
	public String getIconName() {
		String result = iconname;
		
		// An empty override name is treated as unset.
		if (currentIconName != null && currentIconName.length() > 0) {
			result = currentIconName;
		}
		
		return result;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public int getState() {
		return state;
	}
	
	public int getIconState() {
		// If currentIconName is not set use logical state
		return ((currentIconName != null && currentIconName.length() > 0 && currentIconState >= 0) ? currentIconState : state);
	}

	public int getSuspended() {
		return suspended;
	}

	public void setState(int _state){
		state = _state;
	}

	public void setSuspended(int _suspended) {
		suspended = _suspended;
	}
	
	public String getLayoutName() {
		return layoutname;
	}

	public int getShortTapAction() {
		return shortTapAction;
	}

	public void setShortTapAction(int shortTapAction) {
		this.shortTapAction = shortTapAction;
	}

	public int getLongTapAction() {
		return longTapAction;
	}

	public void setLongTapAction(int longTapAction) {
		this.longTapAction = longTapAction;
	}

	public boolean getDoNotShow() {
		// Any non-zero value hides the object.
		return (doNotShow != 0);
	}

	public void setDoNotShow(int doNotShow) {
		this.doNotShow = doNotShow;
	}

	public String getCurrentIconName() {
		return currentIconName;
	}

	public void setCurrentIconName(String currentIconName) {
		this.currentIconName = currentIconName;
	}

	public String getCurrentIconLabel(boolean twoPart) {
		String result = currentIconLabel;
		
		if (currentIconLabel == null || currentIconLabel.length() == 0) {
			// Displays never use two-part names, whatever twoPart is.
			result = getDisplayName(isDevice() ? twoPart : false);
		}
		
		return result;
	}

	public void setCurrentIconLabel(String currentIconLabel) {
		this.currentIconLabel = currentIconLabel;
	}
	
	public void setCurrentIconState(int currentIconState) {
		this.currentIconState = currentIconState;
	}
	
	public int getCurrentIconState() {
		return currentIconState;
	}

	public void setCurrentDisplay(String disp) {
		currentDisplay = disp;
	}
	
	public String getCurrentDisplay() {
		return currentDisplay;
	}

	
	@Override
	public String toString(){
		return this.name;
	}
	
	
	/**
	 * Commands are {"PWXObject", verb, target}. For example, a group "Lights" in folder "Kitchen"
	 * gives {"PWXObject", "Group.Off", "Kitchen - Lights"}. Displays, inert objects and any other
	 * kind use the Device verb.
	 */
	public String[] getOffCommand() {
		String[] comstr;
		switch (getKind()) {
		case PWX_DEVICE:
			comstr = new String[] {
					"PWXObject",
					"Device.Off",
					getCommandName()
			};
			break;
		case PWX_GROUP:
			comstr = new String[] {
					"PWXObject",
					"Group.Off",
					getCommandName()
			};
			break;
		case PWX_CONTROLLER:
			comstr = new String[] {
					"PWXObject",
					"Controller.Off",
					getCommandName()
			};
			break;
			
		default:
			comstr = new String[] {
					"PWXObject",
					"Device.Off",
					getCommandName()
			};
		}
		return comstr;
	}
	
	/**
	 * The level is sent as a decimal string, for example 40 becomes "40". It is not range-checked
	 * here.
	 */
	public String[] getDimToCommand(int level) {
		String[] comstr;
		switch (getKind()) {
		case PWX_DEVICE:
			comstr = new String[] {
					"PWXObject",
					"Device.DimToPercent",
					getCommandName(),
					""+level
			};
			break;
		case PWX_GROUP:
			comstr = new String[] {
					"PWXObject",
					"Group.DimToPercent",
					getCommandName(),
					""+level
			};
			break;
		case PWX_CONTROLLER:
			comstr = new String[] {
					"PWXObject",
					"Controller.DimToPercent",
					getCommandName(),
					""+level
			};
			break;
			
		default:
			comstr = new String[] {
					"PWXObject",
					"Device.DimToPercent",
					getCommandName(),
					""+level
			};
		}
		return comstr;
	}
	
	public String[] getDimUpCommand(int level) {
		String[] comstr;
		switch (getKind()) {
		case PWX_DEVICE:
			comstr = new String[] {
					"PWXObject",
					"Device.DimUpPercent",
					getCommandName(),
					""+level
			};
			break;
		case PWX_GROUP:
			comstr = new String[] {
					"PWXObject",
					"Group.DimUpPercent",
					getCommandName(),
					""+level
			};
			break;
		case PWX_CONTROLLER:
			comstr = new String[] {
					"PWXObject",
					"Controller.DimUpPercent",
					getCommandName(),
					""+level
			};
			break;
			
		default:
			comstr = new String[] {
					"PWXObject",
					"Device.DimUpPercent",
					getCommandName(),
					""+level
			};
		}
		return comstr;
	}
	
	public String[] getDimDownCommand(int level) {
		String[] comstr;
		switch (getKind()) {
		case PWX_DEVICE:
			comstr = new String[] {
					"PWXObject",
					"Device.DimDownPercent",
					getCommandName(),
					""+level
			};
			break;
		case PWX_GROUP:
			comstr = new String[] {
					"PWXObject",
					"Group.DimDownPercent",
					getCommandName(),
					""+level
			};
			break;
		case PWX_CONTROLLER:
			comstr = new String[] {
					"PWXObject",
					"Controller.DimDownPercent",
					getCommandName(),
					""+level
			};
			break;
			
		default:
			comstr = new String[] {
					"PWXObject",
					"Device.DimDownPercent",
					getCommandName(),
					""+level
			};
		}
		return comstr;
	}
	
	public String[] getOnCommand() {
		String[] comstr;
		switch (getKind()) {
		case PWX_DEVICE:
			comstr = new String[] {
					"PWXObject",
					"Device.On",
					getCommandName()
			};
			break;
		case PWX_GROUP:
			comstr = new String[] {
					"PWXObject",
					"Group.On",
					getCommandName()
			};
			break;
		case PWX_CONTROLLER:
			comstr = new String[] {
					"PWXObject",
					"Controller.On",
					getCommandName()
			};
			break;
			
		default:
			comstr = new String[] {
					"PWXObject",
					"Device.On",
					getCommandName()
			};
		}
		return comstr;
	}

	
	
	
	
	
	private String roomiconname;
	public String getRoomIconName() {
		return roomiconname;
	}
	
	public void setRoomIconName(String roomiconname) {
		this.roomiconname = roomiconname;
	}
	

}
