/*
 * Stand-in for the Baidu map SDK (its renderer can't be had here): it keeps the map's state and
 * fires the listeners the app uses. Only the members the app calls exist,
 * plus a few test hooks marked as such.
 */
package com.baidu.mapapi.map;

/** Describes an overlay; BaiduMap.addOverlay turns it into an Overlay on the map. */
public abstract class OverlayOptions {

	abstract Overlay createOverlay();
}
