/*
 * Plain holder for the device details that LoginInfo.init fills in before building its JSON.
 */
package org.cocos2dx.lua.tools;

public class PhoneInfo {
	public String device;
	public String mobile;
	public String imsi;
	public int width;
	public int height;
	public String brand;
	public String model;
	public String androidId;
}
