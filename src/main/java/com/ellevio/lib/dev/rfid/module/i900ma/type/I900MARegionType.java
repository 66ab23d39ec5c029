/*
 * Maps each reader region to an integer code and a display label; valueOf(int) scans the constants
 * in order and returns Korea when no code matches.
 */
package com.ellevio.lib.dev.rfid.module.i900ma.type;

public enum I900MARegionType {
		Korea(0, "Korea"),
		Japan(1, "Japan"),
		Euro(2, "Euro"),
		USA(3, "USA"),
		China(4, "China"),
		Tiwan(5, "Tiwan"),
		Brazil(6, "Brazil"),
		Malaysiz(7, "Malaysia"),
		Asia(8, "Asia"),
		India(9, "India"),
		Indonesia(10, "Indonesia");
	
	private int value;
	private String name;
	
	private I900MARegionType(int value, String name)
	{
		this.value = value;
		this.name = name;
	}
	
	public int getValue() { return value;}
	public String toString() { return name;}
	
	public static I900MARegionType valueOf(int value){
		
		for(I900MARegionType val : I900MARegionType.values())
		{
			if(val.getValue() == value)
				return val;
		}
		// An unmatched code falls back to Korea, so it cannot be told apart from a real code 0.
		return Korea;
	}
	
}
