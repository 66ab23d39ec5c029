/*
 * Maps each single-character command code of the AT900MA protocol to an enum constant with a
 * display name, and back again. Every constant has a distinct code, so a lookup by code finds at
 * most one match. toString returns the display name rather than the constant name.
 */
package com.ellevio.lib.dev.rfid.protocol.packets.ams;

public enum AT900MACommand {

	SetProperty('x', "Set Property"),
	GetProperty('y', "Get Property"),
	Inventory6bMulti('b', "Inventory 6B Multi"),
	Inventory6bSingle('a', "Inventory 6B Single"),
	Inventory6cMulti('f', "Inventory 6C Multi"),
	Inventory6cSingle('e', "Inventory 6C Single"),
	Inventory6cSelect('d', "Inventory 6C Selection"),
	InventoryRailMulti('R', "Inventory Rail Multi"),
	InventoryAnyMulti('k', "Inventory Any Multi"),
	InventoryAnyExSingle('K', "Inventory Any Ex Single"),
	ReadMemory6c('r', "Read Memory 6C"),
	ReadMemory6b('c', "Read Memory 6B"),
	WriteMemory('w', "Write Memory"),
	WriteMemory6b('C', "Write Memory 6B"),
	Lock('l', "Lock Tag"),
	Stop('3', "Stop Operation"),
	None(' ', "None");

	private char code;
	private String name;

	private AT900MACommand(char code, String name) {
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
	 * Searches values() in order. A character that matches no code yields Stop rather than an
	 * exception or null.
	 */
	public static AT900MACommand valueOf(char value) {
		for(AT900MACommand cmd : AT900MACommand.values()) {
			if(cmd.getCode() == value) return cmd;
		}
		return Stop;
	}
}
