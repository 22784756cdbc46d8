/*
 * Stand-in for the Baidu location SDK (it can't be had here): it keeps the client's state and fires
 * the listeners the app uses with the phone's last known Android location.
 */
package com.baidu.location;

/** The app's listeners also declare onReceivePoi, without @Override; nothing calls it. */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
