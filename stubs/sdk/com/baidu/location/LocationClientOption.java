/*
 * Stand-in for the Baidu location SDK (it can't be had here): it keeps the client's state and fires
 * the listeners the app uses with the phone's last known Android location.
 */
package com.baidu.location;

public class LocationClientOption {

	/** When false, only the network provider's fix is used. */
	boolean openGps;
	/** Milliseconds between fixes; below 1000 a started client delivers once. */
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** Accepted and ignored: fixes are passed on as Android gives them, with no coordinate conversion. */
	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
