/*
 * Mutable holder of a minute value and a type value, set directly or through setters.
 */
package com.obdarel.wearable.boomband.ble.model;

public class BlueToothSleepDataSection {
	public int minute;
	public int type;
	
	public void setMinute(int v){
		this.minute = v;
	}
	public void setType(int v){
		this.type = v;
	}
}
