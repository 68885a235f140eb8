/*
 * Entry of GetDeviceList and GetNasDeviceInfo; an update with a known resourceId renames that
 * entry.
 */
package com.arcsoft.p2p;

/**
 * One registered device, as built by the native engine: the values given to UpdateDeviceInfo.
 */
public class DeviceInfo {
	public String device;
	public String resourceId;
	public int regionId;
	public int product;
	public int os;
}
