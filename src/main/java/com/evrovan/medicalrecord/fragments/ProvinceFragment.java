/*
 * Lets the user set country, province and city, either by picking from the bundled location.json
 * list or from the device's position, and saves them with "set_userinfo". init loads the asset and
 * puts an OVERSEA entry in front of it, then starts locating. After the permission and app-op
 * checks, it uses the last known fix or asks for updates, and parseLocation sends the coordinates
 * to a "zyb_location" lookup. onSuccess tells the two replies apart by URL. A lookup reply fills
 * the three fields and shows the result in mLocation. A save reply copies the fields into
 * UserInfo, posts UserInfoChangeEvent and finishes. Provinces with cities open a city screen,
 * whose UserInfoChangeEvent comes back over EventBus and closes this screen too. Lookups and saves
 * share the one task field, so starting either one stops the other.
 */
package com.evrovan.medicalrecord.fragments;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.EditUserInfoActivity;
import com.evrovan.medicalrecord.adapter.LocationAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.message.UserInfoChangeEvent;
import com.evrovan.medicalrecord.model.UserInfo;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.evrovan.medicinelib.util.IOUtil;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ProvinceFragment extends Fragment implements View.OnClickListener, ResponseCallBack, LocationListener {

    private EditUserInfoActivity activity;
    private UserInfo userInfo;
    /**
     * Each element is a two-element array [name, cities array]; index 0 is always the added
     * OVERSEA entry with an empty cities array.
     */
    private JsonArray provinces;
    private AsyncNetWorkTask task;
    private LocationManager locationManager;
    /**
     * country, province and city are set either by a lookup reply or by saveLocation, and
     * onSuccess copies them into UserInfo after a save.
     */
    private String country;
    private String province;
    private String city;
    /**
     * Set when a save starts and cleared only by onFailure; while set, parseLocation ignores new
     * fixes so a late lookup cannot overwrite the fields being saved.
     */
    private boolean saving;
    private static final String OVERSEA = "海外";
    private static final String LOCATE_FAIL = "定位失败，请手动选择";
    private static final String CHINA = "中国";

    private View mBack;
    private TextView mLocation;
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (EditUserInfoActivity) getActivity();
        if (activity == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        mView = inflater.inflate(R.layout.fragment_province, container, false);
        init();
        // Paired with unregister in onDestroyView so events stop once the view is gone.
        EventBus.getDefault().register(this);
        return mView;
    }

    @Override
    public void onDestroyView() throws SecurityException {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // Stops any updates requested by getLocation so this fragment is no longer called after
        // its view is destroyed.
        locationManager.removeUpdates(this);
    }

    private void init() {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        userInfo = activity.getUserInfo();
        mBack = mView.findViewById(R.id.back);
        mBack.setOnClickListener(this);
        AssetManager manager = getResources().getAssets();


        // 获取全部数据
        if (manager != null) {
            // A read or parse error is only printed: the list gets no adapter and provinces stays
            // unset, yet setLocation still runs.
            try {
                InputStream inputStream = manager.open("location.json");
                byte[] data = IOUtil.readFromInputStream(inputStream);
                JsonParser parser = new JsonParser();
                JsonArray locations = parser.parse(new String(data, "utf-8")).getAsJsonArray();
                initLocationList(locations);
            } catch (Exception e) {
                e.printStackTrace();
            }
            setLocation();
        }
    }

    private void initLocationList(JsonArray locations) {
        // Asset [[P1,[C1,C2]],[P2,[]]] becomes [[OVERSEA,[]],[P1,[C1,C2]],[P2,[]]], so list
        // positions index straight into provinces.
        provinces = new JsonArray();
        JsonArray overSea = new JsonArray();
        overSea.add(new JsonPrimitive(OVERSEA));
        overSea.add(new JsonArray());
        provinces.add(overSea);
        provinces.addAll(locations);
        ListView lv = (ListView) mView.findViewById(R.id.location_list);
        lv.setFocusable(false);
        LocationAdapter adapter = new LocationAdapter(provinces, activity);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside provinces are ignored.
                if (position < provinces.size()) {
                    JsonArray prov = provinces.get(position).getAsJsonArray();
                    String province = prov.get(0).getAsString();
                    JsonArray cities = prov.get(1).getAsJsonArray();
                    // A province with cities opens the city picker. Without cities, OVERSEA is
                    // saved as OVERSEA for all three fields, and any other entry is saved with
                    // country CHINA and the province repeated as city, e.g. P2 saves (CHINA, P2,
                    // P2).
                    if (cities.size() > 0) {
                        gotoCities(province, cities);
                    } else {
                        if (province.equals(OVERSEA)) {
                            saveLocation(OVERSEA, OVERSEA, OVERSEA);
                        } else {
                            saveLocation(CHINA, province, province);
                        }
                    }
                }
            }
        });
    }

    private void gotoCities(String province, JsonArray cities) {
        ArrayList<String> list = new ArrayList<>();
        for (JsonElement jb : cities) {
            list.add(jb.getAsString());
        }
        // Opens another EditUserInfoActivity in CITY mode with the country, province and city
        // list; this screen stays open until the UserInfoChangeEvent from that screen's save
        // arrives.
        Intent intent = new Intent(activity, EditUserInfoActivity.class);
        intent.putExtra("from", EditUserInfoActivity.CITY);
        intent.putExtra("userInfo", userInfo);
        intent.putExtra("country", CHINA);
        intent.putExtra("province", province);
        intent.putStringArrayListExtra("cities", list);
        startActivity(intent);
    }


    private void setLocation() {
        mLocation = (TextView) mView.findViewById(R.id.location);
        mLocation.setOnClickListener(this);
        // check for permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android M and later, when neither location permission is held, both are requested
            // with code 0 and locating resumes in onRequestPermissionsResult; holding either one
            // is enough to go on.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
             && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                FragmentCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                return;
            }
        }
        getLocation();
    }

    private void getLocation() throws SecurityException{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager manager = activity.getSystemService(AppOpsManager.class);
            // The fine-location app-op must be MODE_ALLOWED; any other mode shows the LOCATE_FAIL
            // hint and stops.
            int permissionToCheck = manager.checkOp(AppOpsManager.OPSTR_FINE_LOCATION, activity.getApplicationInfo().uid, activity.getPackageName());
            if (permissionToCheck != AppOpsManager.MODE_ALLOWED) {
                mLocation.setHint(LOCATE_FAIL);
                return;
            }
        }

        // 选择当前可用的最佳定位方式
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Passing true limits the choice to enabled providers; null means none fits and locating
        // stops with the failure hint.
        String provider = locationManager.getBestProvider(criteria, true);

        if (provider == null) {
            mLocation.setHint(LOCATE_FAIL);
            return;
        }
        Location location = locationManager.getLastKnownLocation(provider);

        // With no cached fix, the failure hint is shown while updates are requested at 1000 ms and
        // 1000 m. onLocationChanged replaces the hint with the lookup result once a fix arrives.
        if (location == null) {
            mLocation.setHint(LOCATE_FAIL);
            locationManager.requestLocationUpdates(provider, 1000, 1000, this);
            return;
        } else {
            parseLocation(location);
        }
    }

    private void parseLocation(Location location) {
        // Once a save has started, fixes are ignored so the lookup cannot change what is being
        // saved.
        if (saving) {
            return;
        }
        if (task != null) {
            task.setStopped(true);
        }
        // Longitude comes before latitude, e.g. "&gps=116.4,39.9".
        task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_location", "&gps="+location.getLongitude()+","+location.getLatitude()));
        task.execute();
    }

    private void saveLocation(String country, String province, String city) {
        JsonObject info = new JsonObject();
        // Nulls become "" so the JSON and UserInfo get empty strings rather than null.
        country = country == null ? "" : country;
        province = province == null ? "" : province;
        city = city == null ? "" : city;
        // Kept in fields because the save reply carries no location; onSuccess copies exactly what
        // was sent.
        this.country = country;
        this.province = province;
        this.city = city;
        saving = true;
        info.addProperty("country", country);
        info.addProperty("province", province);
        info.addProperty("city", city);
        if (task != null) {
            task.setStopped(true);
        }
        try {
            // Same URL-encoded JSON content form as the other set_userinfo calls; an encoding or
            // task error is only printed, and saving stays true.
            task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("set_userinfo", "&content=" + URLEncoder.encode(info.toString(), "utf-8")));
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the first entry with this name and reports whether it has cities; a name not in the
     * list gives false.
     */
    private boolean hasCity(String province) {
        for (JsonElement jb : provinces) {
            JsonArray prov = jb.getAsJsonArray();
            if (province.equals(prov.get(0).getAsString())) {
                JsonArray cities = prov.get(1).getAsJsonArray();
                return cities.size() > 0;
            }
        }
        return false;
    }

    /**
     * Posted both by this screen's own save and by the city screen's save; either way this
     * activity finishes.
     */
    public void onEventMainThread(UserInfoChangeEvent event) {
        userInfo = event.getUserInfo();
        activity.finish();
    }

    @Override
    public void onClick(View v) {
        if (v==mBack) {
            activity.finish();
        } else if (v == mLocation) {
            // mLocation text is set only by a lookup reply, so empty text (the hint does not
            // count) means there is no location yet and the tap is ignored.
            if (mLocation.getText().length() == 0) {
                return;
            }
            saveLocation(country, province, city);
        }
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        JsonObject object = (JsonObject) data;
        String status = DefaultGsonUtil.getAsString(object, "code", null);
        if ("ok".equals(status)) {
            // The URL tells a save reply apart from a lookup reply.
            if (url.contains("set_userinfo")) {
                userInfo.setCountry(country);
                userInfo.setProvince(province);
                userInfo.setCity(city);
                EventBus.getDefault().post(new UserInfoChangeEvent(userInfo));
                activity.finish();
            } else {
                JsonObject content = DefaultGsonUtil.getAsJsonObject(object, "content", null);
                // "inside" equal to "0" means overseas, so all three fields become OVERSEA.
                if ("0".equals(DefaultGsonUtil.getAsString(content, "inside", null))) {
                    country = OVERSEA;
                    province = OVERSEA;
                    city = OVERSEA;
                    mLocation.setText(OVERSEA);
                } else {
                    country = CHINA;
                    province = DefaultGsonUtil.getAsString(content, "province", null);
                    String ci = DefaultGsonUtil.getAsString(content, "city", null);
                    // A missing province falls back to CHINA. The city is kept only if it is
                    // non-empty and the province has cities in the list. For example, province P2
                    // with no listed cities and city C gives city P2, and that is what mLocation
                    // shows.
                    if (province == null || province.length() == 0) {
                        province = CHINA;
                    }
                    if (ci == null || ci.length() <= 0 || !hasCity(province)) {
                        city = province;
                    } else {
                        city = ci;
                    }
                    mLocation.setText(city);
                }
            }
        }
    }

    @Override
    public void onFailure(Throwable error, String message, int requestCode) {
        // Clearing saving lets later fixes start lookups again; the same toast appears whether a
        // lookup or a save failed.
        saving = false;
        Toast.makeText(activity, R.string.network_useless, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean res = false;
        // Locating goes on if either location permission was granted, even if the other was
        // refused.
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])
             || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i])) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    res = true;
                    break;
                }
            }
        }
        if (res) {
            getLocation();
        } else {
            mLocation.setHint(LOCATE_FAIL);
        }
    }

    @Override
    public void onLocationChanged(Location location) throws SecurityException {
        if (location != null) {
            parseLocation(location);
        }
        // Updates are removed after the first callback, so at most one lookup starts from
        // requested updates.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}
