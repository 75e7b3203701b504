/*
 * Models one device on a lighting network: it holds rocker and button names, states and command
 * tables sized at construction, plus the on/off command and link settings stored by
 * setCmdLinkInfo. turnOn, turnOff, dimToLevel and keypress turn those settings into direct or link
 * messages, and sendCommand maps a transmit code onto one of the link builders, which each fill a
 * small byte buffer. sendUPBMessage and sendUPBLinkMessage choose the control and source bytes,
 * buildUPBPacket frames the bytes as a checksummed hex string, and the application client sends
 * it. turnOn, turnOff and dimToLevel use the network id read once in the constructor, while
 * keypress reads it again on every press.
 */
package com.talbebex.pulseworx;

import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;

/**
 * Inherits objectId, ctChannels, getChannel and the tap action fields from PWXBase; objectId is
 * the destination of direct messages and the source id of link messages.
 */
public class PWXDevice extends PWXBase {

	/**
	 * Allocated only when the matching count is above zero, so these stay null for a device with
	 * no rockers or buttons; the index checks in the getters and setters keep such calls from
	 * touching them.
	 */
	private String[] rockernames = null;
	private String[] buttonNames = null;
	private int[] buttonStates = null;
	private int rockercount;
	private int buttonCount;
	private int category;
	String DeviceIconName;
	String DeviceName, Name, RoomName;
	String twoPartNameOnDisplay, nameOnDisplay, popupName;
	int DefaultFadeRate;
	boolean IsKeypad, HasPresets, supportsOnOff;
	RockerInfo[] rockerInfo;
	ButtonInfo[] buttonInfo;

	int NetId, ctTransmitComponents, TransmitType, ctReceiveComponents, wattage;
	int ProductId, FirmwareMinorVersion;
	int ManufacturerId, ModuleId, FirmwareMajorVersion;

	int suspend, noShow;
	boolean isOnOffDim;
	/**
	 * A link byte of -1 means no link command is sent, the Cmd byte is a transmit code handed to
	 * sendCommand, and the DirectCommand flag adds a direct goto.
	 */
	byte OnLink, OnCmd;
	boolean OnDirectCommand;
	byte OffLink, OffCmd;
	boolean OffDirectCommand;
	
	DeviceKind deviceKind;
	Color stateColor;
	/**
	 * Captured once in the constructor; the capitalised NetId field is separate, and the netId
	 * parameters of the send methods hide this field inside them.
	 */
	private int netId;

	/**
	 * A count above 10 for either rockers or buttons zeroes both, so 11 buttons and 2 rockers
	 * leave neither; otherwise arrays match the counts, but their RockerInfo and ButtonInfo
	 * entries start null and must be filled before keypress uses them.
	 */
	public PWXDevice(int _id, int _channel, String _name, String _fldrName,
			String _iconName, int _state, int _hasPresets, int _kind, String _layoutname, int _rockercount, int _buttoncount, int _channelCount){
		super(_id, _channel, _name, _fldrName, _iconName, _state, _hasPresets, _kind, _layoutname);
        supportsOnOff = _hasPresets != 0;
        rockercount = _rockercount;
        buttonCount = _buttoncount;
        ctChannels = _channelCount;
        if(rockercount > 10 || buttonCount > 10) {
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
        IsKeypad = (buttonCount > 0);
        longTapAction = TAP_ACTION_POPUP;
        shortTapAction = TAP_ACTION_TOGGLE;
        // Read only here, so turnOn, turnOff and dimToLevel keep this value even if the library
        // later reports another network id.
        netId = PWXApplication.getPwxLib().networkId();
	}

	 /**
	  * Needed before turnOn, turnOff or dimToLevel: until it runs, the link bytes are 0 rather
	  * than -1, so those methods would send transmit code 0, a goto off, to link 0.
	  */
	 public void setCmdLinkInfo (
		 byte OnLink, byte OnCmd, boolean OnDirectCommand,
		 byte OffLink, byte OffCmd, boolean OffDirectCommand) {
		this.OnLink = OnLink;
		 this.OnCmd = OnCmd;
		 this.OnDirectCommand = OnDirectCommand;
		 this.OffLink = OffLink;
		 this.OffCmd = OffCmd;
		 this.OffDirectCommand = OffDirectCommand;
	}

	public int getRockerCount() {
		return rockercount;
	}

	public int getButtonCount() {
		return buttonCount;
	}

	/**
	 * Only the upper bound is checked, so callers must pass a non-negative index; an index at or
	 * past the count returns an empty string, and a slot never set returns null.
	 */
	public String getRockerName(int index) {
		String rtnStr = "";
		if (index < rockercount) {
			rtnStr = rockernames[index];
		}
		return rtnStr;
	}

	public String getButtonName(int index) {
		String rtnStr = "";
		if (index < buttonCount) {
			rtnStr = buttonNames[index];
		}		
		return rtnStr;
	}

	/**
	 * -1 marks an index outside the button range; a slot never set reads 0.
	 */
	public int getButtonState(int index) {
		int rtnInt = -1;
		if (index < buttonCount) {
			rtnInt = buttonStates[index];
		}
		return rtnInt;
	}

	/**
	 * Writes at or past the count are dropped without notice.
	 */
	public void setRockerName(int index, String namestr) {
		if (index < rockercount) {
			rockernames[index] = namestr;
		}
	}

	public void setButtonName(int index, String namestr) {
		if (index < buttonCount) {
			buttonNames[index] = namestr;
		}
	}

	public void setButtonState(int index, int stateint) {
		if (index < buttonCount) {
			buttonStates[index] = stateint;
		}
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getCategory() {
		return category;
	}

    //Special Characters
    static final int CTRL_T = 20; // Prefix character
    static final int CR     = 13; // Postfix character

    /**
     * The length counts five header bytes, the message and one checksum byte, hence 6 + cbMessage,
     * and it is ORed into control1's low bits. Example: a direct goto [0x22, 100, 255] with nid 1,
     * did 2, ctrl2 0x10 and sid 255 gives ctrl1 0x09 and a sum of 9+16+1+2+255+34+100+255 = 672;
     * (-672) & 0xFF is 0x60, so all bytes plus the checksum add to 768, a multiple of 256.
     */
    String buildUPBPacket(int control1, int control2,
                                int nid, int did, int sid, byte[] pMessage, int cbMessage) {

        // Calculate the Length value
        int cbTotalMessage = 6 + cbMessage;

        // Calculate the Control 1 value
        int ctrl1 = control1 | cbTotalMessage;

        // Initialize the checksum while writing the header
        int  chksum = ctrl1 + control2 + nid + did + sid;

        // Masking adds each message byte as 0-255, so a stored 0xFF counts 255 rather than -1.
        int index;
        // Add the message bytes
        for (index = 0; index < cbMessage; index++)
            chksum += pMessage[index] & 0xFF;

        // Invert the checksum and mask it off
        byte ucInvertedChecksum = (byte) ((-1 * chksum) & 0xFF);

        // "Write" the header two byte at a time in hex format
        String packet = String.format("%02X%02X%02X%02X%02X", ctrl1, control2, nid, did, sid);

        // "Write" the message bytes as two byte hex values
        for (index = 0; index < cbMessage; index++)
        {
            // Formatting a byte with %02X gives its unsigned two-digit form, so -1 prints as FF.
            String byteImage = String.format("%02X", pMessage[index]);
            packet += byteImage;
        }

        // "Write" the checksum byte
        String cksumImage = String.format("%02X", ucInvertedChecksum);
        packet += cksumImage;

        // The framing characters are added after the checksum and are not counted in it.
        packet = String.format("%c%s%c", (byte)CTRL_T, packet, (byte)CR);

        return packet;
    }

    /**
     * Sends to a single device address with Control1_Direct.
     */
    void sendUPBMessage(int nid, int did, byte[] pMessage, int cbMessage) {

        // Any nonzero hasRepeater result counts as exactly one repeater, so repeaterCount is only
        // ever 0 or 1 and ctrl2 ends up 0x10 or 0x14.
        boolean repeaterPresent = PWXApplication.getPwxLib().hasRepeater() != 0;
        int repeaterCount = repeaterPresent ? 1 : 0;

        // ctrl2 portion of the packet carries the repeat count
        int ctrl2;
        if (repeaterCount == 0)
            ctrl2 = 0x10;
        else if (repeaterCount == 1)
            ctrl2 = 0x14;
        else if (repeaterCount == 2)
            ctrl2 = 0x18;
        else
            ctrl2 = 0x1C;

        // direct messages are sent with source id 255
        int sid = 255;

        String pkt = buildUPBPacket(Control1_Direct, ctrl2, nid, did, sid, pMessage, cbMessage);
        PWXApplication.client.sendUPBCommand(pkt);
    }

    /**
     * Works like sendUPBMessage, except that the link bit 0x80 is set in control1, did carries a
     * link id and the source id is this device's objectId.
     */
    void sendUPBLinkMessage(int nid, int did, byte[] pMessage, int cbMessage) {

        boolean repeaterPresent = PWXApplication.getPwxLib().hasRepeater() != 0;
        int repeaterCount = repeaterPresent ? 1 : 0;

        // ctrl2 portion of the packet carries the repeat count
        int ctrl2;
        if (repeaterCount == 0)
            ctrl2 = 0x10;
        else if (repeaterCount == 1)
            ctrl2 = 0x14;
        else if (repeaterCount == 2)
            ctrl2 = 0x18;
        else
            ctrl2 = 0x1C;

        // link messages carry this device as the source id
        int sid = objectId;
        String pkt = buildUPBPacket(Control1_Link, ctrl2, nid, did, sid, pMessage, cbMessage);

        PWXApplication.client.sendUPBCommand(pkt);
    }

    //UPB PIM Message Commands
    static final int  PIM_Null = 0x00;           // Null Command - No Operation
    static final int  PIM_StartWriteMode = 0x01; // PIM Write mode to flash memory
    static final int  PIM_StopWriteMode = 0x02;  // PIM Write mode to flash memory
    static final int  PIM_StartSetup = 0x03;
    static final int  PIM_StopSetup = 0x04;
    static final int  PIM_GetSetupTime = 0x05;
    static final int  PIM_ChangeUID = 0x06;
    static final int  PIM_GetCoreStatus = 0x07;
    static final int  PIM_SetDeviceCommand = 0x08;
    static final int PIM_GetAppStatus = 48; // 0x30
    static final int PIM_WriteEnableDID = 0xFD;
    static final int PIM_SetupModeDID = 0xFE;
    static final int PIM_SetupPgmSID = 0xFF;
    static final int PIM_GlobalNID = 0x00;
    static final int PIM_GlobalDID = 0x00;
    static final int PIM_NullNID = 0xFF; // Unset entry in ID table
    static final int PIM_NullDID = 0xFF; //
    static final int  PIM_SPREnumReportResponse = 0xDE;

    static final int PIM_TransmitMessage = 0x0D;


    // Control1 Byte Definitions
    static final int Control1_Direct = 0x00;   // Normal direct message
    /**
     * ORed with the total length, so a link packet of 9 bytes starts with 0x89.
     */
    static final  int Control1_Link = 0x80;     // Link message

    // Response messages from PIM
    static final  int  PIM_ACKMessage = 0x80;     //
    static final  int  PIM_GetSetupTimeResponse = 0x85; //
    static final  int  PIM_GetCoreStatusResponse = 0x87; //
    static final  int  PIM_ChecksumFlashResponse = 0xB4;  //
    static final  int  PIM_GetAppStatusResponse = 0x86;//
    static final  int  PIM_ReadFlashResponse = 0x9C;   //
    static final  int PIM_GetDeviceSignature = 0x0F; // Signature request
    static final  int PIM_ReadMemory = 0x10;         // read a block of EE/RAM
    static final  int PIM_WriteMemory = 0x11;        // Writes a block of EE/RAM
    // UPBLink Specific Flash memory commands
    static final  int PIM_FlashWrite = 50;           // Write link data to flash mem
    static final  int PIM_FlashRead = 51;            // Read one block of link flash mem
    static final  int PIM_FlashChecksum = 52;        // Get flash mem checksum
    static final  int PIM_GetSignatureResponse = 0x8F; // Signature response
    static final  int PIM_ReadMemoryResponse = 0x90;   //Read Mem Response
    static final  int PIM_ReadTMemoryResponse = 0xA9;  //Read TMem Response
    static final  int PIM_StoreState = 49; // 0x31

    static final  int PIM_AddLink = 11;
    static final  int PIM_DeleteLink = 12;
    static final  int  PIM_DeviceReset = 14;               // Tell device to reset
    static final  int PIM_Activate = 32;
    static final  int PIM_Deactivate = 33;

    static final  int  PIM_Goto = 34;                            //   Message for Dimmer Modules (goto command for dimmers)
    static final  int  PIM_FadeStart = 35;            //   Message for Dimmer Modules
    static final  int  PIM_FadeStop = 36;             //   Message for Dimmer Modules
    static final  int  PIM_Blink = 37;             //   Message for indicator lamps (blink the lamp)
    static final  int  PIM_Indicate = 38;             //   Message for indicator lamps

    static final  int PIM_WriteTMemory = 0x28;        // write a block of TMem
    static final  int PIM_ReadTMemory = 0x29;         // Read a block of TMem
    static final  int PIM_SPREnumReport = 0x5E;            // asks for the spr enumration report              

    // Transmit command codes
    static final int PIM_XMT_GotoOff = 0;
    static final int PIM_XMT_GotoOn = 1;
    static final int PIM_XMT_FadeDown = 2;
    static final int PIM_XMT_FadeUp = 3;
    static final int PIM_XMT_FadeStop = 4;
    static final int PIM_XMT_Deactivate = 5;
    static final int PIM_XMT_Activate = 6;
    static final int PIM_XMT_SnapOff = 7;
    static final int PIM_XMT_SnapOn = 8;
    static final int PIM_XMT_QuickOff = 9;
    static final int PIM_XMT_QuickOn = 10;
    static final int PIM_XMT_SlowOff = 11;
    static final int PIM_XMT_SlowOn = 12;
    /**
     * These reuse 11 and 12 from SlowOff and SlowOn, so sendCommand handles both pairs in its
     * indicator cases.
     */
    static final int PIM_XMT_IndicatorsOff = 11;
    static final int PIM_XMT_IndicatorsOn = 12;
    static final int PIM_XMT_Blink = 13;
    static final int PIM_XMT_Null = 14;
    static final int PIM_XMT_NoCmd = 15;

    /**
     * The length depends on channel and fadeRate: channel 255 with rate 0xFF sends 2 bytes [goto,
     * brightness], channel 255 with any other rate sends 3, and any other channel sends 4, keeping
     * the rate before the channel. turnOn on a single-channel device therefore sends [0x22, 100].
     */
    boolean sendGoto(int netId, int did, int brightness, int fadeRate, int channel) {

        byte[] ucCmd = new byte[32];
        int cbCmd = 0;

        // Construct the buffer for A "goto" message
        ucCmd[cbCmd++] = PIM_Goto;
        // Casting keeps the low 8 bits, so values must be 0-255 to arrive unchanged.
        ucCmd[cbCmd++] = (byte)brightness;
        ucCmd[cbCmd++] = (byte)fadeRate;

        if( channel != 255 ) {
            ucCmd[cbCmd++] = (byte)channel;
        } else if( fadeRate == 0xFF ) {
            // Without a channel, a default fade rate is left out of the message
            cbCmd--;
        }
        sendUPBMessage(netId, did, ucCmd, cbCmd);
        return true;

    }

    /**
     * Sends two bytes, the blink code and the rate, to a link rather than to a device.
     */
    boolean sendBlinkLink(int netId, int link, int fadeRate) {

        byte[] ucCmd = new byte[32];
        // Construct the buffer for A "blink" message
        int cbCmd = 0;
        ucCmd[cbCmd++] = PIM_Blink;
        ucCmd[cbCmd++] = (byte)fadeRate;
        sendUPBLinkMessage(netId, link, ucCmd, cbCmd);
        return true;

    }

    /**
     * Unlike sendGoto, this always sends all three bytes, even with a rate of 255, and carries no
     * channel.
     */
    boolean sendGotoLink(int netId, int link, int brightness, int fadeRate) {

        byte[] ucCmd = new byte[32];

        int cbCmd = 0;

        // Construct the buffer for A "goto" message
        ucCmd[cbCmd++] = PIM_Goto;
        ucCmd[cbCmd++] = (byte)brightness;
        ucCmd[cbCmd++] = (byte)fadeRate;

        sendUPBLinkMessage(netId, link, ucCmd, cbCmd);
        return true;

    }

    /**
     * sendCommand uses this for indicator codes on non-keypad devices, with brightness 0 or 100
     * and rate 255.
     */
    boolean sendIndicateLink(int netId, int link, int brightness, int fadeRate) {

        byte[] ucCmd = new byte[32];

        int cbCmd = 0;

        // Construct the buffer for An "indicate" message
        ucCmd[cbCmd++] = PIM_Indicate;
        ucCmd[cbCmd++] = (byte)brightness;
        ucCmd[cbCmd++] = (byte)fadeRate;

        sendUPBLinkMessage(netId, link, ucCmd, cbCmd);
        return true;

    }

    /**
     * sendCommand passes brightness 0 for fade down and 100 for fade up, both with rate 5.
     */
    boolean sendFadeStartLink(int netId, int link, int brightness, int fadeRate) {
        byte[] ucCmd = new byte[32];
        int cbCmd = 0;

        // Construct the buffer for A "fade start" message
        ucCmd[cbCmd++] = PIM_FadeStart;
        ucCmd[cbCmd++] = (byte)brightness;
        ucCmd[cbCmd++] = (byte)fadeRate;

        sendUPBLinkMessage(netId, link, ucCmd, cbCmd);
        return true;

    }

    /**
     * New Java arrays start zeroed, so skipping two slots sends [0x24, 0, 0].
     */
    boolean sendFadeStopLink(int netId, int link, int brightness, int fadeRate) {
        byte[] ucCmd = new byte[32];
        int cbCmd = 0;

        // Construct the buffer for A "fade stop" message
        ucCmd[cbCmd++] = PIM_FadeStop;

        // the command is followed by two zero bytes
        cbCmd += 2;
        sendUPBLinkMessage(netId, link, ucCmd, cbCmd);
        return true;

    }

    /**
     * The two bytes after the command are fixed at 0xFF, giving the message [0x20, 0xFF, 0xFF].
     */
    boolean sendActivate(int netId, int link, int brightness, int fadeRate) {
        byte[] ucCmd = new byte[32];
        int cbCmd = 0;

        // Construct the buffer for An "activate" message
        ucCmd[cbCmd++] = PIM_Activate;
        ucCmd[cbCmd++] = (byte)0xFF;
        ucCmd[cbCmd++] = (byte)0xFF;

        sendUPBLinkMessage(netId, link, ucCmd, cbCmd);
        return true;

    }

    /**
     * Sends [0x21, 0xFF, 0xFF] to the link.
     */
    boolean sendDeactivate(int netId, int link) {
        byte[] ucCmd = new byte[32];
        int cbCmd = 0;

        // Construct the buffer for A "deactivate" message
        ucCmd[cbCmd++] = PIM_Deactivate;
        ucCmd[cbCmd++] = (byte)0xFF;
        ucCmd[cbCmd++] = (byte)0xFF;

        sendUPBLinkMessage(netId, link, ucCmd, cbCmd);
        return true;
    }

        /**
         * Maps a transmit code to a link message: goto on or off with rate 255, snap with rate 0,
         * quick with rate 1, fade start with rate 5, and fade stop. Codes 11 and 12 become
         * indicate messages, or gotos with rate 8 when forKeypad is true. A code with no case,
         * such as 14 or 15, sends nothing.
         */
        void sendCommand(int cmd, int netId, int linkId, int sourceId, boolean forKeypad) {
            switch (cmd) {
                case PIM_XMT_GotoOff:
                    sendGotoLink(netId, linkId, 0, 255);
                    break;

                case PIM_XMT_GotoOn:
                    sendGotoLink(netId, linkId, 100, 255);
                    break;

                case PIM_XMT_FadeDown:
                    sendFadeStartLink(netId, linkId, 0, 5);
                    break;

                case PIM_XMT_FadeUp:
                    sendFadeStartLink(netId, linkId, 100, 5);
                    break;

                case PIM_XMT_FadeStop:
                    sendFadeStopLink(netId, linkId, 0, 255);
                    break;

                case PIM_XMT_Deactivate:
                    sendDeactivate(netId, linkId);
                    break;

                case PIM_XMT_Activate:
                    sendActivate(netId, linkId, 100, 255);
                    break;

                case PIM_XMT_SnapOff:
                    sendGotoLink(netId, linkId, 0, 0);
                    break;

                case PIM_XMT_SnapOn:
                    sendGotoLink(netId, linkId, 100, 0);
                    break;

                case PIM_XMT_QuickOff:
                    sendGotoLink(netId, linkId, 0, 1);
                    break;

                case PIM_XMT_QuickOn:
                    sendGotoLink(netId, linkId, 100, 1);
                    break;

                case PIM_XMT_IndicatorsOff:
                    if( !forKeypad ) {
                        sendIndicateLink(netId, linkId, 0, 255);
                    } else {
                        sendGotoLink(netId, linkId, 0, 8);
                    }
                    break;

                case PIM_XMT_IndicatorsOn:
                    if( !forKeypad ) {
                        sendIndicateLink(netId, linkId, 100, 255);
                    } else {
                        sendGotoLink(netId, linkId, 100, 8);
                    }
                    break;

                case PIM_XMT_Blink:
                    sendBlinkLink(netId, linkId, 255);
                    break;
            }
        }

        /**
         * Sends the first command byte of cmdsA when the button state is nonzero and of cmds
         * otherwise, to that button's link. iButton must be below buttonCount and its buttonInfo
         * entry already filled, or the lookup throws before getButtonState runs. The network id is
         * read again here on every call. Always returns 0.
         */
        int keypress(int iButton) {
            int linkId = buttonInfo[iButton].linkId;
            // The byte widens with its sign to int, so a stored value of 0x80 or above becomes
            // negative and matches no case in sendCommand.
            byte cmd;
            if (getButtonState(iButton) != 0) {
                cmd = buttonInfo[iButton].cmdsA[0];
            } else {
                cmd = buttonInfo[iButton].cmds[0];
            }
            int netId = PWXApplication.getPwxLib().networkId();
            sendCommand(cmd, netId, linkId, objectId, true);
            return 0;
        }

    /**
     * The direct and link paths are independent: with OnDirectCommand true and OnLink 5, both a
     * direct goto to objectId and the OnCmd link command go out.
     */
    void turnOn() {
        int channel = 255;
        // The channel stays 255, which sendGoto leaves out of the message, unless the device has
        // more than one channel.
        if (ctChannels > 1) {
            channel = getChannel();
        }
        // direct command
        if (OnDirectCommand) {
            Log.d("PWX", String.format("turnOn %s - %s sendGoto", getFolderName(), getName()));
            sendGoto(netId, objectId, 100, 255, channel);
        }
        // link command
        if (OnLink != -1) {
            Log.d("PWX", String.format("turnOn %s - %s sendCommand %d link %d", getFolderName(), getName(), OnCmd, OnLink));
            sendCommand(OnCmd, netId, OnLink, objectId, false);
        }
    }

    /**
     * Works like turnOn, with brightness 0 and the Off settings.
     */
    void turnOff() {
        int channel = 255;
        if (ctChannels > 1) {
            channel = getChannel();
        }
        // direct command
        if (OffDirectCommand) {
            Log.d("PWX", String.format("turnOff %s - %s sendGoto", getFolderName(), getName()));
            sendGoto(netId, objectId, 0, 255, channel);
        }
        // link command
        if (OffLink != -1) {
            Log.d("PWX", String.format("turnOff %s - %s sendCommand %d link %d", getFolderName(), getName(), OffCmd, OffLink));
            sendCommand(OffCmd, netId, OffLink, objectId, false);
        }
    }

   /**
    * Uses the On settings for both paths, and on the link path sends a goto at the given level
    * instead of OnCmd; only the low 8 bits of level reach the message.
    */
   void dimToLevel(int level) {
       int channel = 255;
       if (ctChannels > 1) {
           channel = getChannel();
       }
       // direct command
       if (OnDirectCommand) {
           sendGoto(netId, objectId, level, 255, channel);
       }
       // link command
       if (OnLink != -1) {
           sendGotoLink(netId, OnLink, level, 255);
       }
   }

    /**
     * A plain holder; linkName is a fixed buffer of 64 chars.
     */
    class SceneInfo {
        int level, fadeRate, linkId;
        char[] linkName = new char[64];
    };
    SceneInfo sceneInfo;

    /**
     * Always eight action slots, whatever buttonCount is.
     */
    class KeypadIndicatorInfo {
        int[] action = new int[8];// action applied to the corresponding button
        int linkId;
    };
    KeypadIndicatorInfo indicatorInfo;

    class InputInfo {
        byte cmdOpen, cmdClose, cmdAOpen, cmdAClose;
        int linkIdOpen, linkIdClose;
    }
    InputInfo inputInfo;

    /**
     * cmds and cmdsA hold four command bytes each, but keypress reads only index 0, taking cmdsA
     * when the button state is nonzero and cmds otherwise.
     */
    public class ButtonInfo {
        byte[] cmds, cmdsA;       // the command for each button
        byte indicatorInfo;       // indicator off or on
        int linkId, indicatorLinkId;   // the linkId associated with each button
        public ButtonInfo() {
            cmds = new byte[4];
            cmdsA = new byte[4];
        }
    }

    /**
     * Four command bytes each for the top and bottom halves, with a separate link id for each
     * half.
     */
    class RockerInfo {
        byte[] cmdsTop, cmdsBottom;
        int linkIdTop, linkIdBottom;
        public RockerInfo() {
            cmdsTop = new byte[4];
            cmdsBottom = new byte[4];
        }
    }

	/**
	 * Eleven kinds whose ordinals run 0 to 10 in declaration order, so reordering them changes any
	 * value taken from ordinal().
	 */
	enum DeviceKind {
		deviceKindOther, deviceKindKeypad, deviceKindSwitch, deviceKindModule, deviceKindICM, deviceKindIOM,
		deviceKindObsolete6, deviceKindObsolete7, deviceKindObsoleteThermostat, deviceKindXPW, deviceKindRFI
	};
    
    ArrayList<String> EngravingNames;
    
}
