// Stand-in for Google Maps (a renderer that can't be had here): the map keeps camera, markers,
// overlays and listeners and fires the listeners the app uses. SupportMapFragment is a support
// Fragment usable from a <fragment android:name="com.google.android.gms.maps.SupportMapFragment">
// tag. Its GoogleMap is made in the constructor, so getMap() is never null; the fragment gives it
// a Context when attached (for my-location) and its MapView when the view is created (for size).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public SupportMapFragment() {
	}

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		map.context = context.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MapView view = new MapView(inflater.getContext());
		map.view = view;
		return view;
	}
}
