/*
 * Lets the user set a circular geofence for the selected device by panning a Google map under a
 * fixed ring and picking a radius in 100 m steps, then saves it through the SaveGeofence web call.
 * Save takes the centre from the map's camera target, so the ring must stay centred over that
 * target. A GetTracking call started in onCreate hands its parsed reply to refreshhandler, which
 * draws the device marker; the phone's own fix arrives in onMyLocationChange, and these two points
 * feed the locate buttons and showAll. setRadius recomputes the ring's pixel size whenever the
 * seek bar, the zoom or a resume changes the scale, and the shared isFirst flag makes the
 * automatic camera framing happen only once.
 */
package com.fw.ht.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Location;
import com.fw.gps.model.RingView;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.ht.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceZonePointG extends FragmentActivity implements WebServiceListener, OnMyLocationChangeListener, OnCameraChangeListener {
    private EditText editText_name;

    /**
     * Geofence centre in degrees: read from the intent when editing, overwritten on save and
     * returned to the caller; a 0 in either value means there is no stored centre to start from.
     */
    private double lat, lng;
    /**
     * Zero for a new geofence, otherwise the id from the intent; sent as GeofenceID on save.
     */
    private int GeofenceID;
    private TextView textView_Radius;
    private SeekBar seekBar_Radius;
    private Button button_back;
    private Button button_save;

    private RingView ringView;

    /**
     * Last zoom seen; onCameraChange compares against it so that setRadius reruns only when the
     * zoom actually changes.
     */
    private float zoom;

    private GoogleMap mMap;
    private RelativeLayout relativeLayout_map;
    private Marker markerCar;
    private Location location;
    /**
     * Cleared by whichever happens first, onResume centring on a stored point or the first
     * tracking reply calling showAll, so the camera is framed automatically only once.
     */
    private boolean isFirst = true;

    Button button_location;
    /**
     * Follow mode read by onCameraChange and onMyLocationChange: 1 keeps the camera on the phone,
     * 2 keeps it on the device, 0 leaves it free.
     */
    private int location_type = 0;
    private LatLng location_person;
    /**
     * Set by the tracking reply, while location_person is set by my-location updates; both stay
     * null until their first update, and the locate buttons and showAll skip a null point.
     */
    private LatLng location_device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.devicezonepointg);

        TextView textView_Title = (TextView) findViewById(R.id.textView_Title);
        editText_name = (EditText) findViewById(R.id.editText_name);
        Intent intent = getIntent();
        GeofenceID = 0;
        // Only an edit (New is false) reads the stored centre, id and name; a new geofence keeps
        // lat and lng at 0, so onResume skips centring and the first phone fix frames the map
        // instead.
        if (!intent.getBooleanExtra("New", true)) {
            if (intent.getStringExtra("lat") != null && intent.getStringExtra("lat").length() > 0) {
                this.lat = Double.parseDouble(intent.getStringExtra("lat"));
            }
            if (intent.getStringExtra("lng") != null && intent.getStringExtra("lng").length() > 0) {
                this.lng = Double.parseDouble(intent.getStringExtra("lng"));
            }
            GeofenceID = intent.getIntExtra("id", 0);
            editText_name.setText(intent.getStringExtra("name"));
            textView_Title.setText(getResources().getString(R.string.editelEctronic));
        } else {
            textView_Title.setText(getResources().getString(R.string.addElectronic));
        }
        textView_Radius = (TextView) findViewById(R.id.textView_radius);
        seekBar_Radius = (SeekBar) findViewById(R.id.seekBar_Radius);
        if (intent.getStringExtra("radius") != null && intent.getStringExtra("radius").length() > 0) {
            // Inverse of the progress-to-metres rule (p + 1) * 100: a stored radius of "500" gives
            // 500 / 100 - 1 = 4. The change listener is attached further down, so this does not
            // call setRadius before the map exists.
            seekBar_Radius.setProgress((int) (Double.parseDouble(intent.getStringExtra("radius")) / 100-1));
        }
        button_back = (Button) findViewById(R.id.button_back);
        button_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back reports RESULT_CANCELED, unlike the result 1 that a successful save
                // returns.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        button_save = (Button) findViewById(R.id.button_save);
        button_save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText_name.getText().toString().trim() == null || editText_name.getText().toString().trim().length() == 0) {
                    Toast.makeText(DeviceZonePointG.this, R.string.name_empty, 3000).show();
                    return;
                }
                // These locals shadow the fields, which are overwritten only after every check has
                // passed.
                double lat,lng;
                try {
                    // The centre is the camera target, the point under the centred ring; mMap is
                    // null when getMap fails, and the catch turns that into a toast.
                    lat=mMap.getCameraPosition().target.latitude;
                }catch(Exception e){
                    Toast.makeText(DeviceZonePointG.this, R.string.point_error, 3000).show();
                    return;
                }
                try {
                    lng=mMap.getCameraPosition().target.longitude;
                }catch(Exception e){
                    Toast.makeText(DeviceZonePointG.this, R.string.point_error, 3000).show();
                    return;
                }
                double radius;
                try{
                    // Progress 0 gives 100 m and progress 4 gives 500 m.
                    radius=(seekBar_Radius.getProgress() + 1) * 100;
                    if(radius<100){
                        Toast.makeText(DeviceZonePointG.this, R.string.radius_error_100, 3000).show();
                        return;
                    }
                }catch(Exception e){
                    Toast.makeText(DeviceZonePointG.this, R.string.radius_error, 3000).show();
                    return;
                }
                // Kept on the activity so onWebServiceReceive can return the saved centre to the
                // caller.
                DeviceZonePointG.this.lat = lat;
                DeviceZonePointG.this.lng = lng;
                WebService webService = new WebService(DeviceZonePointG.this, 0, true, "SaveGeofence");
                Map<String, Object> params = new HashMap<String, Object>();
                // Login type 0 sends the user's id; any other login type sends -1 as UserID.
                if (AppData.GetInstance(DeviceZonePointG.this).getLoginType() == 0) {
                    params.put("UserID", AppData.GetInstance(DeviceZonePointG.this).getUserId());
                } else {
                    params.put("UserID", -1);
                }
                params.put("DeviceID", AppData.GetInstance(DeviceZonePointG.this).getSelectedDevice());
                params.put("GeofenceName", editText_name.getText().toString().trim());
                params.put("Lat", String.valueOf(lat));
                params.put("Lng", String.valueOf(lng));
                params.put("Radius", String.valueOf(radius));
                params.put("GeofenceID", GeofenceID);
                params.put("MapType", "Google");

                // The reply comes back to onWebServiceReceive with flag 0, the same value passed
                // to this WebService.
                webService.addWebServiceListener(DeviceZonePointG.this);
                webService.SyncGet(params);
            }
        });

        ringView = new RingView(this);
        findViewById(R.id.button_increase).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Increase and reduce move one step within 0..max; setProgress also fires the
                // change listener, so setRadius runs twice per tap.
                if (seekBar_Radius.getProgress() < seekBar_Radius.getMax()) {
                    seekBar_Radius.setProgress(seekBar_Radius.getProgress()+1);
                    setRadius();
                }
            }
        });
        findViewById(R.id.button_reduce).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (seekBar_Radius.getProgress() > 0) {
                    seekBar_Radius.setProgress(seekBar_Radius.getProgress()-1);
                    setRadius();
                }
            }
        });

        relativeLayout_map = (RelativeLayout) findViewById(R.id.relativeLayout_map);
        RelativeLayout.LayoutParams ly = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ly.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The ring is centred both ways so it sits over the camera target that save reads.
        ly.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        relativeLayout_map.addView(ringView, ly);


        findViewById(R.id.btn_watchlocat).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves without changing the zoom, and does nothing until the first tracking reply
                // has set the device point.
                if (location_device != null)
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
            }
        });
        findViewById(R.id.btn_mlocat).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (location_person != null)
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
            }
        });

        seekBar_Radius.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Runs for drags and for programmatic changes alike, keeping the label and the
                // ring in step with the progress.
                setRadius();
            }
        });
        // Requests the device's latest position, which is used for its marker and for the device
        // locate button.
        GetData();
    }

    /**
     * Takes the map once from the layout's SupportMapFragment; getMap returns null when Google
     * Play services are unavailable, so mMap can stay null and callers must check it.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Registers this activity for my-location and camera callbacks and hides the map's own
     * my-location button, since btn_mlocat fills that role.
     */
    private void setUpMap() {
        mMap.setOnMyLocationChangeListener(this);
        mMap.setOnCameraChangeListener(this);
        UiSettings mySettings = mMap.getUiSettings();
        mySettings.setMyLocationButtonEnabled(false);
    }

    /**
     * Frames whichever of the phone and device points are known, with 50 px padding. Each caller
     * sets one of them just before calling, so the builder always holds at least one point.
     */
    private void showAll() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (location_person != null)
            builder.include(location_person);
        if (location_device != null)
            builder.include(location_device);
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    }

    /**
     * Converts the chosen radius in metres to pixels at the current zoom. It measures the ground
     * distance from the top-left pixel to the pixel one map-width straight below it and scales
     * from that: a 1000 px wide map spanning 2000 m gives 500 m a scale of 0.25 and a radius of
     * 250 px.
     */
    private void setRadius() {
        zoom = mMap.getCameraPosition().zoom;
        int radiusMetres = (seekBar_Radius.getProgress() + 1) * 100;
        textView_Radius.setText(getResources().getString(R.string.radius) + " " + radiusMetres
                + " m");
        Point p1 = new Point(0, 0);
        Point p2 = new Point(0, relativeLayout_map.getWidth());
        LatLng ll1 = mMap.getProjection().fromScreenLocation(p1);
        LatLng ll2 = mMap.getProjection().fromScreenLocation(p2);
        double len = Distance(ll1.latitude, ll1.longitude, ll2.latitude, ll2.longitude);
        double scale = radiusMetres / len;
        double radius = relativeLayout_map.getWidth() * scale;

        ringView.radius = radius;
        RelativeLayout.LayoutParams ly = (RelativeLayout.LayoutParams) ringView.getLayoutParams();
        // The ring is a square twice the radius wide; margins of (map size - ring size) / 2 centre
        // it, for example (1000 - 500) / 2 = 250 px on the left and right.
        ly.height = ly.width = (int) radius * 2;
        ly.setMargins((relativeLayout_map.getWidth() - ly.width) / 2, (relativeLayout_map.getHeight() - ly.height) / 2, (relativeLayout_map.getWidth() - ly.width) / 2, (relativeLayout_map.getHeight() - ly.height) / 2);
    }

    /**
     * Great-circle distance in metres using the haversine formula on a sphere of radius 6378137 m,
     * with degrees first converted to radians. Two points one degree of latitude apart on the same
     * meridian give 2 * asin(sin(0.00873)) * 6378137, about 111 km.
     */
    public static double Distance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = lat1 * Math.PI / 180.0;
        double radLat2 = lat2 * Math.PI / 180.0;
        double a = radLat1 - radLat2;
        double b = (lng1 - lng2) * Math.PI / 180.0;
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * 6378137;
        return s;
    }

    /**
     * Sends flag 1, so onWebServiceReceive parses the reply as tracking data; the time zone and
     * the locale language go with the request.
     */
    private void GetData() {
        WebService webService = new WebService(this, 1, false, "GetTracking");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        params.put("Model", 0);
        params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
        params.put("MapType", "Google");
        params.put("Language", getResources().getConfiguration().locale.getLanguage());

        webService.addWebServiceListener(this);
        webService.SyncGetReturnByThread(params);
    }

    @Override
    protected void onPause() {
        // Turned off while paused and back on in onResume, so onMyLocationChange fires only while
        // the screen is visible.
        // getMap gives null without Play services, and then there is no map to set.
        if (mMap != null) {
            mMap.setMyLocationEnabled(false);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        // getMap gives null without Play services, and then there is no map to set up.
        if (mMap == null) {
            return;
        }
        mMap.setMyLocationEnabled(true);
        // Refits the ring to the map's current size and zoom each time the screen comes back.
        setRadius();
        // When editing with a stored centre, the camera opens on it once at zoom 13; clearing
        // isFirst stops the first tracking reply from reframing the view.
        if (isFirst && lat != 0 && lng != 0) {
            isFirst = false;
            LatLng last = new LatLng(lat, lng);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(last, 13));
        }
    }

    @Override
    public void onWebServiceReceive(String method, int flag, final String result) {
        try {
            if (flag == 0) {
                // The save reply is a number, and any value above 0 means success; other text is a
                // failed save. Result 1 tells
                // the caller the save went through and carries the saved centre and radius,
                // whereas back returns 0.
                if (result.trim().matches("[1-9][0-9]*")) {
                    Toast.makeText(DeviceZonePointG.this, R.string.saveSucess, 3000).show();
                    // The radius goes back as an int in metres, using the same (progress + 1) *
                    // 100 rule as the save.
                    setResult(1, new Intent().putExtra("lat", lat).putExtra("lng", lng).putExtra("radius", (seekBar_Radius.getProgress() + 1) * 100));
                    finish();
                } else {
                    Toast.makeText(DeviceZonePointG.this, R.string.savefailed, 3000).show();
                }
            } else if (flag == 1) {
                // Only state 0 builds a fresh Location, but the handler is signalled in either
                // case.
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getInt("state") == 0) {
                    location = new Location();
                    location.deviceid = AppData.GetInstance(this).getSelectedDevice();
                    location.name = AppData.GetInstance(this).getSelectedDeviceName();
                    location.time = jsonObject.getString("positionTime");
                    location.lng = Double.parseDouble(jsonObject.getString("lng"));
                    location.lat = Double.parseDouble(jsonObject.getString("lat"));
                    location.course = jsonObject.getString("course");
                    location.speed = Double.parseDouble(jsonObject.getString("speed"));
                    location.isStop = jsonObject.getInt("isStop") == 1;
                    location.strStatus = "";
                    // A status such as "3-text" splits into intStatus 3 and strStatus "text";
                    // without a dash the whole field is read as an int.
                    if (jsonObject.getString("status").indexOf("-") >= 0) {
                        String[] status = jsonObject.getString("status").split("-");
                        location.intStatus = Integer.parseInt(status[0]);
                        if (status.length > 1)
                            location.strStatus = status[1];
                    } else {
                        location.intStatus = jsonObject.getInt("status");
                    }
                }
                // The map and view work is left to refreshhandler rather than done inside this
                // callback.
                refreshhandler.sendEmptyMessage(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built while the activity is constructed, so it handles messages on the main thread, where
     * views and the map can be touched.
     */
    private Handler refreshhandler = new Handler() {
        @SuppressLint("InflateParams")
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                location_device = new LatLng(location.lat, location.lng);
                // The icon is chosen from the heading and the status code; course must parse as an
                // integer, and any failure in this method is caught and printed below.
                Drawable dr = getResources().getDrawable(CaseData.returnIconInt(Integer.parseInt(location.course), location.intStatus));
                View view = getLayoutInflater().inflate(R.layout.map_item_g, null);
                TextView textView_map_item = (TextView) view.findViewById(R.id.textView_map_item);
                ImageView imageView_map_item = (ImageView) view.findViewById(R.id.imageView_map_item);
                imageView_map_item.setImageDrawable(dr);
                textView_map_item.setText(location.name);
                Bitmap bm = convertViewToBitmap(view);
                // One marker is reused: later replies move it and swap its icon instead of adding
                // a new marker.
                if (markerCar != null) {
                    markerCar.setPosition(location_device);
                    markerCar.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                } else {
                    // The horizontal anchor is the icon's centre as a fraction of the whole bitmap
                    // width, so a 40 px icon in a 200 px label bitmap gives 0.1 and the icon, not
                    // the label, sits on the point.
                    markerCar = mMap.addMarker(new MarkerOptions()
                            .position(location_device)
                            .icon(BitmapDescriptorFactory.fromBitmap(bm))
                            .anchor((float) (dr.getIntrinsicWidth() / 2. / bm.getWidth()), 0.5f)
                            .infoWindowAnchor((float) (dr.getIntrinsicWidth() / 2. / bm.getWidth()), 0));
                }
                // If nothing has framed the camera yet, the first device position frames all known
                // points.
                if (isFirst) {
                    isFirst = false;
                    showAll();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    };

    /**
     * Renders a view that is not attached to any window into a bitmap: measuring with UNSPECIFIED
     * gives it its natural size, and the layout call at that size is needed before the drawing
     * cache holds anything.
     */
    public static Bitmap convertViewToBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }

    /**
     * Runs after every camera move. A zoom change rescales the ring; in follow mode 1 or 2 the
     * camera snaps back to the phone or device point, keeping the zoom, once the target drifts
     * more than 0.005 degrees in latitude or longitude.
     */
    @Override
    public void onCameraChange(CameraPosition camera) {
        if (camera.zoom != zoom) {
            zoom = camera.zoom;
            setRadius();
        }
        if (location_type == 1 && location_person != null) {
            if (Math.abs(camera.target.latitude - location_person.latitude) > 0.005 || Math.abs(camera.target.longitude - location_person.longitude) > 0.005) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location_person, camera.zoom));
            }
        } else if (location_type == 2 && location_device != null && (Math.abs(camera.target.latitude - location_device.latitude) > 0.005 || Math.abs(camera.target.longitude - location_device.longitude) > 0.005))
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location_device, camera.zoom));
    }

    /**
     * The first fix frames the map only when there is no stored centre (lat or lng is 0); every
     * fix then updates the phone point, and follow mode 1 recentres the camera on it.
     */
    @Override
    public void onMyLocationChange(android.location.Location myLocation) {
        if (location_person == null && (lat == 0 || lng == 0)) {
            location_person = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            showAll();
        }
        location_person = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
        if (location_type == 1) {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
        }
    }

    /**
     * A touch down outside the focused EditText hides the keyboard and then dispatches normally;
     * other actions go to the window first and fall back to onTouchEvent when no view takes them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // v is non-null here, because isShouldHideInput returns true only for an
                    // EditText.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * True only when v is an EditText and the touch lies outside its rectangle in the window. The
     * comparisons are strict, so with left 10 and width 100 a touch at x 10 or x 110 counts as
     * outside.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            // 左上角的坐标
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }
}
