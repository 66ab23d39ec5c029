/*
 * Maps the one-character packet type marker ('>' or '~') to a constant. valueOf(char) returns
 * Normal for any other character, so the lookup never yields null.
 */
package com.ellevio.lib.dev.rfid.protocol.packets.ams;

public enum AT900MAPacketType {
	
	Normal('>', "Normal"),
	Extended('~', "Extended");

	private char code;
	private String name;

	private AT900MAPacketType(char code, String name) {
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
	
	public static AT900MAPacketType valueOf(char value) {
		for(AT900MAPacketType type : AT900MAPacketType.values()) {
			if(type.getCode() == value) return type;
		}
		return Normal;
	}
}
