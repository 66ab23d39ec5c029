/*
 * Maps each single-character property code to a constant with a display name. All codes are
 * distinct, so a lookup by character is unambiguous, and toString yields the display name.
 */
package com.ellevio.lib.dev.rfid.protocol.packets.ams;

public enum AT900MAPropertyCode {
	
	Unknown(' ', "Unknown"),
	Action('A', "Action"),
	Tag('T', "Tag"),
	Result('C', "Result"),
	Rssi('R', "RSSI"),
	Save('a', "Save"),
	Buzzer('b', "Buzzer"),
	Default('d', "Default"),
	ContinuousMode('c', "Continuous Mode"),
	AntennaStatus('e', "Antenna Status"),
	GlobalBand('f', "Global Band"),
	AntennaSwitchingCount('k', "Antenna Switching Count"),
	PacketOption('i', "Packet Option"),
	AntennaSwitchingTime('j', "Antenna Switching Time"),
	PowerIdleTime('0', "Power Idle Time"),
	PowerGain('p', "Power Gain"),
	Version('v', "Version"),
	AccessPassword('w', "Access Password"),
	ReaderMode('x', "Reader Mode"),
	AutoCommand('y', "Auto Command"),
	MaskBank('9', "Mask Bank"),
	MaskOffset(';', "Mask Offset"),
	MaskAction('8', "Mask Action"),
	MaskTarget('s', "Mask Target"),
	LbtChannel('B', "LBT Channel");

	private char code;
	private String name;

	private AT900MAPropertyCode(char code, String name) {
		this.code = code;
		this.name = name;
	}
	
	public char getCode() {
		return code;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Searches values() in order. A character matching none returns Unknown, which is also what
	 * the space character maps to, so callers cannot tell those two cases apart.
	 */
	public static AT900MAPropertyCode valueOf(char value) {
		for(AT900MAPropertyCode code : AT900MAPropertyCode.values()) {
			if(code.getCode() == value) return code;
		}
		return Unknown;
	}
}
