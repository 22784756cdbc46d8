/*
 * Stand-in for the Baidu location SDK (it can't be had here): it keeps the client's state and fires
 * the listeners the app uses with the phone's last known Android location.
 */
package com.baidu.location;

public class LocationClientOption {

	/** When false, only the network provider's fix is used. */
	boolean openGps;
	/** Kept only: fixes are passed on as Android gives them, with no coordinate conversion. */
	String coorType;
	/** Milliseconds between fixes; below 1000 a started client delivers once. */
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
