/*
 * Models a client's capability set as two 64-bit masks, cap and capEx, whose bits are named by the
 * Capabilities and CapabilitiesEx enums. Instances come either from the static default factories
 * or from parsing a "cap:capEx" string, and are then queried or changed flag by flag through the
 * is/set methods. getString writes the same colon form that parseCapabilities reads, and toString
 * lists the name of every set flag.
 */
package messenger.core.addressbook;

import messenger.core.util.StorageManager;

/**
 * Gets the possible capabilities of a client.
 */
public final class ClientCapabilities {
	
	public enum CapabilityType {
		IM,
		PE
	}
	
	/**
	 * Most entries are single-bit flags, but the AppVersion entries share the top four bits and
	 * several use more than one bit; AppVersion62 (0x30000000) is AppVersion60 and AppVersion61
	 * combined, and AppVersionMask covers all four.
	 */
	public enum Capabilities {
		None							(0x00000000L),
		OnlineViaMobile					(0x00000001L),
		OnlineViaTexas					(0x00000002L),
		SupportsGifInk					(0x00000004L),
		SupportsIsfInk					(0x00000008L),
		WebCamDetected					(0x00000010L),
		SupportsChunking				(0x00000020L),
		MobileEnabled					(0x00000040L),
		WebWatchEnabled					(0x00000080L),
		SupportsActivities				(0x00000100L),
		OnlineViaWebIM					(0x00000200L),
		MobileDevice					(0x00000400L),
		OnlineViaFederatedInterface		(0x00000800L),
		HasSpace						(0x00001000L),
		IsMceUser						(0x00002000L),
		SupportsDirectIM				(0x00004000L),
		SupportsWinks					(0x00008000L),
		SupportsSharedSearch			(0x00010000L),
		IsBot							(0x00020000L),
		SupportsVoiceIM					(0x00040000L),
		SupportsSChannel				(0x00080000L),
		SupportsSipInvite				(0x00100000L),
		SupportsMultipartyMedia			(0x00200000L),
		SupportsSDrive					(0x00400000L),
		SupportsPageModeMessaging		(0x00800000L),
		HasOneCare						(0x01000000L),
		SupportsTurn					(0x02000000L),
		SupportsDirectBootstrapping		(0x04000000L),
		UsingAlias						(0x08000000L),
		AppVersion60					(0x10000000L),
		AppVersion61					(0x20000000L),
		AppVersion62					(0x30000000L),
		AppVersion70					(0x40000000L),
		AppVersion75					(0x50000000L),
		AppVersion80					(0x60000000L),
		AppVersion81					(0x70000000L),
		AppVersion85					(0x80000000L),
		AppVersion90					(0x90000000L),
		AppVersion2009					(0xA0000000L),
		AppVersion2011					(0xB0000000L),
		AppVersion____					(0xC0000000L),
		AppVersion2___					(0xD0000000L),
		AppVersion20__					(0xE0000000L),
		AppVersionMask					(0xF0000000L);
		
		private long code;
		
		Capabilities(long code) {
			this.code = code;
		}
		
		public long getCode() {
			return this.code;
		}
	}
	
	public enum CapabilitiesEx {
		None							(0x00000000L),
		IsSmsOnly						(0x00000001L),
		SupportsVoiceOverMsnp			(0x00000002L),
		SupportsUucpSipStack			(0x00000004L),
		SupportsApplicationMessages		(0x00000008L),
		RTCVideoEnabled					(0x00000010L),
		SupportsPeerToPeerV2			(0x00000020L),
		IsAuthenticatedWebIMUser		(0x00000040L),
		Supports1On1ViaGroup			(0x00000080L),
		SupportsOfflineIM				(0x00000100L),
		SupportsSharingVideo			(0x00000200L),
		SupportsNudges					(0x00000400L),
		CircleVoiceIMEnabled			(0x00000800L),
		SharingEnabled					(0x00001000L),
		MobileSuspendIMFanoutDisable	(0x00002000L),
		_0x4000							(0x00004000L),
		SupportsPeerToPeerMixerRelay	(0x00008000L),
		_0x10000						(0x00010000L),
		ConvWindowFileTransfer			(0x00020000L), // (131072)
		VideoCallSupports16x9			(0x00040000L),
		SupportsPeerToPeerEnveloping	(0x00080000L),
		_0x100000						(0x00100000L),
		_0x200000						(0x00200000L),
		YahooIMDisabled					(0x00400000L),
		SIPTunnelVersion2				(0x00800000L),
		VoiceClipSupportsWMAFormat		(0x01000000L),
		VoiceClipSupportsCircleIM		(0x02000000L),
		SupportsSocialNewsObjectTypes	(0x04000000L),
		CustomEmoticonsCapable			(0x08000000L),
		SupportsUTF8MoodMessages		(0x10000000L),
		FTURNCapable					(0x20000000L),
		SupportsP4Activity				(0x40000000L),
		SupportsMultipartyConversations	(0x80000000L);
		
		private long code;
		
		CapabilitiesEx(long code) {
			this.code = code;
		}
		
		public long getCode() {
			return this.code;
		}
	}
	
	private final CapabilityType	type;
	/**
	 * Bit mask of Capabilities codes; it starts at zero and only changes through
	 * setSupportCapability or parseCapabilities.
	 */
	private long					cap;
	private long					capEx;
	
	public static ClientCapabilities getDefaultClientIMCapabilities(boolean showInMobile) {
		ClientCapabilities clientId = new ClientCapabilities(CapabilityType.IM);
		if (showInMobile) {
			clientId.setSupportCapability(Capabilities.OnlineViaMobile, true);
			clientId.setSupportCapability(Capabilities.MobileDevice, true);
			clientId.setSupportCapability(Capabilities.MobileEnabled, true);
		}
		//support voice im only if there is external storage
		if (StorageManager.isExternalStorageWriteable()) {
			// Storage is checked when the defaults are built, so the voice IM bit here and the
			// file transfer bit below reflect the storage state at that moment.
			clientId.setSupportCapability(Capabilities.SupportsVoiceIM, true);
		}
		clientId.setSupportCapability(Capabilities.SupportsWinks, true);
		clientId.setSupportCapability(Capabilities.SupportsGifInk, true);
		// ORing every AppVersion code from here down to AppVersionMask leaves the top four bits of
		// cap all set, e.g. 0x10000000 | 0x20000000 | ... | 0xF0000000 = 0xF0000000, so the result
		// does not depend on which single version entries are listed.
		clientId.setSupportCapability(Capabilities.AppVersion60, true);
		clientId.setSupportCapability(Capabilities.AppVersion61, true);
		clientId.setSupportCapability(Capabilities.AppVersion62, true);
		clientId.setSupportCapability(Capabilities.AppVersion75, true);
		clientId.setSupportCapability(Capabilities.AppVersion80, true);
		clientId.setSupportCapability(Capabilities.AppVersion81, true);
		clientId.setSupportCapability(Capabilities.AppVersion85, true);
		clientId.setSupportCapability(Capabilities.AppVersion90, true);
		clientId.setSupportCapability(Capabilities.AppVersion2009, true);
		clientId.setSupportCapability(Capabilities.AppVersion2011, true);
		clientId.setSupportCapability(Capabilities.AppVersion____, true);
		clientId.setSupportCapability(Capabilities.AppVersion2___, true);
		clientId.setSupportCapability(Capabilities.AppVersion20__, true);
		clientId.setSupportCapability(Capabilities.AppVersionMask, true);
		//support file transfer only if there is external storage
		if (StorageManager.isExternalStorageWriteable()) {
			clientId.setSupportCapabilityEx(CapabilitiesEx.ConvWindowFileTransfer, true);
		}
		//support multiparty conversations
		clientId.setSupportCapabilityEx(CapabilitiesEx.SupportsMultipartyConversations, true);
		//not setting CapabilitiesEx.IsSmsOnly bit
		clientId.setSupportCapabilityEx(CapabilitiesEx.SupportsOfflineIM, true);
		clientId.setSupportCapabilityEx(CapabilitiesEx.SupportsNudges, true);
		
		return clientId;
	}
	
	/**
	 * Only capEx bits are set here; cap stays zero, so isSupportCapability returns false for every
	 * Capabilities value.
	 */
	public static ClientCapabilities getDefaultClientPECapabilities() {
		ClientCapabilities clientId = new ClientCapabilities(CapabilityType.PE);
		clientId.setSupportCapabilityEx(CapabilitiesEx.SupportsPeerToPeerMixerRelay, true);
		clientId.setSupportCapabilityEx(CapabilitiesEx.SupportsP4Activity, true);
		return clientId;
	}
	
	public ClientCapabilities(CapabilityType type) {
		this.type = type;
		this.cap = 0L;
		this.capEx = 0L;
	}
	
	/**
	 * Expects decimal longs separated by a colon, e.g. "2147483648:1024" sets cap to AppVersion85
	 * and capEx to SupportsNudges. With no colon only cap is replaced and capEx keeps its prior
	 * value. A non-numeric part, including an empty string, makes Long.parseLong throw
	 * NumberFormatException; if only the second part fails, cap has already been replaced.
	 */
	public void parseCapabilities(String id) {
		String[] capabilities = id.split("\\:");
		if ( capabilities.length >= 1 ) {
			this.cap = Long.parseLong(capabilities[0]);
		}
		if ( capabilities.length >= 2 ) {
			this.capEx = Long.parseLong(capabilities[1]);
		}
	}
	
	/**
	 * True when any bit of the code is set, so a multi-bit entry such as AppVersion62 also reports
	 * true when only AppVersion60's bit is present; None, with code 0, never reports true.
	 */
	public boolean isSupportCapability(Capabilities capability) {
		return (cap & capability.getCode()) != 0;
	}
	
	public boolean isSupportCapabilityEx(CapabilitiesEx capability) {
		return (capEx & capability.getCode()) != 0;
	}
	
	/**
	 * Clearing removes every bit of the code, so clearing a multi-bit entry also clears the
	 * single-bit entries that share its bits.
	 */
	public void setSupportCapability(Capabilities capability, boolean support) {
		if (support) {
			cap |= capability.getCode();
		} else {
			cap &= ~capability.getCode();
		}
	}
	
	public void setSupportCapabilityEx(CapabilitiesEx capability, boolean support) {
		if (support) {
			capEx |= capability.getCode();
		} else {
			capEx &= ~capability.getCode();
		}
	}
	
	/**
	 * Produces decimal values in the form parseCapabilities reads, so parsing this output restores
	 * both masks.
	 */
	public String getString() {
		return cap + ":" + capEx;
	}
	
	/**
	 * Compares only the two masks; the IM/PE type is ignored, so an IM set and a PE set with equal
	 * masks are equal.
	 */
	public boolean equals(Object obj) {
		boolean equals = true;
		if (this != obj) {
			if (!(obj instanceof ClientCapabilities)) {
				equals = false;
			} else {
				ClientCapabilities clientId = (ClientCapabilities) obj;
				equals &= (clientId.cap == this.cap);
				equals &= (clientId.capEx == this.capEx);
			}
		}
		return equals;
	}
	
	/**
	 * Names appear in enum declaration order; e.g. the default PE set prints "PE: CAP: 0 {}
	 * CAP-EX: 1073774592 {SupportsPeerToPeerMixerRelay, SupportsP4Activity}".
	 */
	public String toString() {
		StringBuilder output = new StringBuilder();
		
		//set CAP
		output.append(type + ": CAP: " + this.cap + " {");
		boolean first = true;
		for (Capabilities cap : Capabilities.values()) {
			if (isSupportCapability(cap)) {
				output.append((first?"":", ")+cap.name());
				first = false;
			}
		}
		
		//set CAP-EX
		first = true;
		// first is reset above so the second list also starts without a leading comma.
		output.append("} CAP-EX: " + this.capEx + " {");
		for (CapabilitiesEx capEx : CapabilitiesEx.values()) {
			if (isSupportCapabilityEx(capEx)) {
				output.append((first?"":", ")+capEx.name());
				first = false;
			}
		}
		output.append("}");
		
		return output.toString();
	}

}
