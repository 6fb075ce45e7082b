/*
 * Shows a map with a single marker, either at coordinates passed in the intent (FIXED) or at the
 * device's current GPS position (all other types), and can hand that position back to the caller
 * as a location message. onCreate finds the views, asks for the map asynchronously and reads the
 * intent extras. When the map is ready, and again on every onStart, setLocation places the marker
 * and fills the user avatar and name row. Each marker placement starts a background reverse
 * geocode that fills the address text. mLatitude and mLongitude are shared by the intent, the GPS
 * callback and the send button, and the send button reads them to build the RESULT_OK extras.
 */
package jp.dorleria;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.dorleria.couchdb.Command;
import jp.dorleria.couchdb.DorleriaAsyncTask;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.extendables.DorleriaFragmentActivity;
import jp.dorleria.management.GPSTracker;
import jp.dorleria.messageshandling.SendMessageAsync;
import jp.dorleria.utils.CloudService;
import jp.dorleria.utils.DataUtils;
import jp.dorleria.utils.LayoutHelper;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.sipua.ui.TitleHeaderView;

import org.json.JSONException;

/**
 * ＜概要＞：地図表示する。<br>
 */
public class LocationActivity extends DorleriaFragmentActivity {
    /**
     * 場所タイプ
     */
    public enum LocationType {
        FIXED,        // 位置固定
        CURRENT,    // 現在地
        DYNAMIC,    // 現在地か位置固定タイプ
        ATTENDANCE,    // 出勤報告
        LEAVINGWORK    // 退勤報告
    }

    /**Tag.
     */
    private static final String TAG = "LocationActivity";
    /**
     * Request code given to checkPermissions for the fine-location request;
     * onRequestPermissionsResult below does not compare it.
     */
    private static final int REQUEST_LOCATION = 1;

    private TextView mTvLocationAddress;                  // 場所のアドレス
    private Button mBtnSend;                              // 位置送信ボタン
    /**
     * Set from the "location" extra in setData; every switch in this class branches on it.
     */
    private LocationType mTypeOfLocation;                 // 場所タイプ
    // 位置固定
    private double mLatitude;
    /**
     * Hold the intent's coordinates first, or -1.0 each when absent; for non-FIXED types each GPS
     * fix overwrites them, and they are the values the send button returns.
     */
    private double mLongitude;

    private GPSTracker mGpsTracker;            //GPSTracker
    private GoogleMap mMap;                    // GoogleMap
    private Marker mMarker;                    // GoogleMapMarker
    /**
     * Read from the "cloudsrv_reqtype" extra; only ALLOCATE_TAXI changes behaviour, and only in
     * FIXED mode.
     */
    private CloudService.RequestType mServiceReqType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        // initialization must run before setListeners, which attaches listeners to mBtnSend and
        // mGpsTracker assigned there.
        initialization();
        setListeners();
        setData(getIntent());

        // Backing out or failing reports RESULT_CANCELED with the launching intent; only
        // sendLocationAsync replaces this with RESULT_OK.
        setResult(RESULT_CANCELED, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored type, request type and coordinates, so the next setLocation call
        // works from the new extras.
        setData(intent);
    }

    /**
     * 初期化
     */
    private void initialization() {
        ((TitleHeaderView) findViewById(R.id.header)).setLeftMenuClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Header back button cancels explicitly, as the default result set in onCreate
                // does.
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        });
        mTvLocationAddress = (TextView) findViewById(R.id.tvLocationAddress);
        mBtnSend = (Button) findViewById(R.id.btnSend);

        ivAvatar = (ImageView) findViewById(R.id.ivAvatarLocation);
        LayoutHelper.scaleWidthAndHeightRelativeLayout(this, 5.0F, ivAvatar);
        tvNameOfUser = (TextView) findViewById(R.id.tvNameOfUserLocation);

        if (mGpsTracker == null) {
            // The null check keeps an already held tracker instead of fetching a new one.
            mGpsTracker = GPSTracker.getInstance(this);
        }

        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // get map by async method
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    // Until this assignment setMapMarker returns early, so any earlier marker
                    // request, such as one from onStart, is dropped; the setLocation call at the
                    // end of this callback places it.
                    mMap = googleMap;
                    try {
                        // Zoom is set first, so the newLatLng move in setMapMarker keeps level 16
                        // when it centres the marker.
                        mMap.moveCamera(CameraUpdateFactory.zoomTo(16.0F));
                        switch (mTypeOfLocation) {
                            case FIXED:
                                // 小マークを加える
                                if (mServiceReqType == CloudService.RequestType.ALLOCATE_TAXI) {
                                    // ALLOCATE_TAXI turns the send button into an icon-only button
                                    // that opens an external map app; other FIXED requests hide
                                    // it, and INVISIBLE keeps its layout space.
                                    mBtnSend.setText(null);
                                    mBtnSend.setBackgroundResource(0);
                                    mBtnSend.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_action, 0, 0, 0);
                                } else {
                                    mBtnSend.setVisibility(View.INVISIBLE);
                                }
                                break;
                            case DYNAMIC:
                                // In DYNAMIC mode a tap on the map moves the marker to the tapped
                                // point and looks up that point's address.
                                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                                    @Override
                                    public void onMapClick(LatLng latLng) {
                                        setMapMarker(latLng.latitude, latLng.longitude);
                                    }
                                });
                                break;
                        }
                        // 画面を更新する
                        setLocation(mTypeOfLocation);
                    } catch (NullPointerException e) {
                        // A NullPointerException here, for example from a null location type, is
                        // logged and the avatar and name row is hidden.
                        Log.e(TAG, "initialization(): " + Log.getStackTraceString(e));
                        findViewById(R.id.rlForAvatarAndUserName).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * <br>
     * <ul>
     * <li>setOnClickListener</li>
     * <li>送信ボタンイベントリスナ</li>
     * <li>タスクの位置情報更新</li>
     * </ul>
     */
    private void setListeners() {
        // 送信ボタンイベントリスナ
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mTypeOfLocation) {
                    case FIXED:
                        // 外部地図アプリを起動
                        if (mServiceReqType == CloudService.RequestType.ALLOCATE_TAXI) {
                            // Builds a "lat,lng" query; for 35.0 and 139.5 the URI becomes
                            // geo:0,0?q=35.0,139.5.
                            String latLng = Double.toString(mLatitude) + "," + Double.toString(mLongitude);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + latLng));
                            if (!DranoRelApp.existsIntentReceiver(intent)) {
                                // When no app accepts the geo URI, the same query is sent as a web
                                // maps URL instead.
                                intent.setData(Uri.parse("https://maps.google.com/maps?q=" + latLng));
                            }
                            startActivity(intent);
                        }
                        break;
                    default:
                        // Every non-FIXED type finishes the screen with the current coordinates,
                        // or shows a toast while they are still -1.0.
                        sendLocationAsync(mLatitude, mLongitude);
                        break;
                }
            }
        });

        // GPSTrackerからの現在位置
        if (mGpsTracker != null) {
            mGpsTracker.setOnLocationChangedListener(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // FIXED keeps the coordinates from the intent; other types follow each GPS fix
                    // and move the marker with it.
                    if (mTypeOfLocation != LocationType.FIXED) {
                        mLatitude = location.getLatitude();
                        mLongitude = location.getLongitude();
                        setMapMarker(location.getLatitude(), location.getLongitude());
                    }
                }
            });
        }
    }

    /**
     * Intent(Bundle)情報を整理する。
     */
    private void setData(Intent intent) {
        if (intent == null) {
            return;
        }
        // Stores the intent so later getIntent calls, in setAvatarAndName and the cancel result,
        // see these extras.
        setIntent(intent);

        Bundle bundle = intent.getExtras();
        mTypeOfLocation = (LocationType) bundle.getSerializable("location");
        mServiceReqType = (CloudService.RequestType) bundle.getSerializable("cloudsrv_reqtype");
        // 位置固定
        mLatitude = bundle.getDouble("latitude", -1.0);
        // FIXED mode uses these as the marker position.
        mLongitude = bundle.getDouble("longitude", -1.0);
    }


    /**
     * <br>
     * <ul>
     * <li>onStart()</li>
     * <li>場所タイプ別処理</li>
     * </ul>
     */
    @Override
    protected void onStart() {
        // Runs on every start, after onStop has called stopUsingGPS, so the position and marker
        // are read again.
        super.onStart();

        // 画面を更新する
        setLocation(mTypeOfLocation);
    }

    /**
     * 場所タイプによって、位置、アドレスを表示する。
     */
    private void setLocation(LocationType locationType) {
        // Non-FIXED types read the GPS position and show the logged-in user; FIXED uses the stored
        // coordinates and the user named in the intent.
        switch (locationType) {
            case DYNAMIC:    // 現在地もしくは位置固定場所
            case CURRENT:    // 現在地
            case ATTENDANCE: // 出勤報告
            case LEAVINGWORK: // 退勤報告
                getCurrentLocation();
                setAvatarAndName(true);
                break;
            case FIXED:        // 指定場所(受信データを使う)
                setMapMarker(mLatitude, mLongitude);
                setAvatarAndName(false);
                break;
        }
    }

    /**
     * GPSTrackerより現在の場所を設定(緯度・経度・アドレス)する
     */
    private void getCurrentLocation() {
        // When this returns false nothing is read here; onRequestPermissionsResult calls
        // setLocation again once the permission is granted.
        if (checkPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, R.string.permission_rationale_location, REQUEST_LOCATION)) {
            // Refreshes the tracker before canGetLocation is checked and the coordinates are read.
            mGpsTracker.getLocation();
            // 現在の場所を取得
            if (mGpsTracker.canGetLocation()) {
                mLatitude = mGpsTracker.getLatitude();
                mLongitude = mGpsTracker.getLongitude();
                setMapMarker(mLatitude, mLongitude);
            } else {
                // GPSを有効にするようにユーザーに通知
                // GPSまたは、ネットワークが無効でGPSが確認できませんでした
                // GPS設定画面設定
                mGpsTracker.showSettingsAlert();
            }
        }
    }

    /**
     * 地図の所定箇所にマーカーを新規追加あるいは変更する。
     *
     * @param latitude  緯度
     * @param longitude 経度
     */
    private void setMapMarker(double latitude, double longitude) {
        // Calls made before onMapReady are ignored, including GPS updates.
        if (mMap == null) {
            return;
        }
        try {
            LatLng location = new LatLng(latitude, longitude);
            // 初回は新規追加、2回目は変更
            if (mMarker == null) {
                // Set Custom Icon
                Bitmap overlay = BitmapFactory.decodeResource(getResources(), R.drawable.location_more_icon_active);
                // The first marker gets the custom icon; later calls only move it.
                MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(overlay));
                markerOptions.position(location);
                // The first placement jumps the camera; later moves animate, so GPS updates pan
                // smoothly.
                mMarker = mMap.addMarker(markerOptions);
                mMap.moveCamera(CameraUpdateFactory.newLatLng(location));
            } else {
                mMarker.setPosition(location);
                mMap.animateCamera(CameraUpdateFactory.newLatLng(location));
            }

            // Every placement, including each GPS update and map tap, starts a new reverse
            // geocode.
            showAddressAsync(latitude, longitude);
        } catch (NullPointerException e) {
            Log.e(TAG, "setMapMarker error: " + Log.getStackTraceString(e));
        }
    }

    private ImageView ivAvatar;
    private TextView tvNameOfUser;
    /**
     * true shows the logged-in user for mAccType and loads the avatar at once; false takes
     * "idOfUser" and "nameOfUser" from the intent, sets the name at once and loads the avatar in
     * the background.
     */
    private void setAvatarAndName(boolean isCurrentLoc) {
        if (isCurrentLoc) {
            User user = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
            String avatarFileId = user.getAvatarFileId();

            this.tvNameOfUser.setText(getString(R.string.location_of_user, user.getName()));
            DorleriaUtils.displayImage(mAccType, avatarFileId, ivAvatar, "_small", R.drawable.user_stub, false);
        }
        else {
            Bundle bundle = getIntent().getExtras();
            String userId = bundle.getString("idOfUser");
            String userName = bundle.getString("nameOfUser");
            // The avatar arrives later through findAvatarAsync; the name below is set without
            // waiting.
            findAvatarAsync(userId);

            this.tvNameOfUser.setText(getString(R.string.location_of_user, userName));
        }
    }

    private void findAvatarAsync(String userId) {
        DataUtils.getCachedUserByIdAsync(mAccType, userId, new ResultListener<User>() {
            @Override
            public void onResultsSucceded(User result) {
                // A missing or deleted user leaves the image view as it was.
                if (result == null || result.isDeleted()) return;

                String avatar = result.getAvatarFileId();
                DorleriaUtils.displayImage(mAccType, avatar, ivAvatar, "_small", R.drawable.user_stub, false);

            }

            @Override
            public void onResultsFail() {
            }
        }, this, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops GPS while the screen is not visible; onStart reads the position again.
        if (mGpsTracker != null) {
            mGpsTracker.stopUsingGPS();
        }
    }

    /**
     * 緯度・経度よりアドレスを設定する。
     */
    private void showAddressAsync(final double latitude, final double longitude) {
        new DorleriaAsyncTask<List<Address>>(
                new Command<List<Address>>() {

                    @Override
                    public List<Address> execute() throws JSONException, IOException, DorleriaException {
                        // With no connection the lookup is skipped and null hides the address.
                        if( !NetworkMonitor.hasNetworkConnection() ) {
                            return null;
                        }

                        Geocoder geoCoder = new Geocoder(LocationActivity.this, Locale.getDefault());
                        try {
                            // Asks for at most one result, so only result.get(0) is ever used.
                            return geoCoder.getFromLocation(latitude, longitude, 1);
                        } catch (IOException e) {
                            Log.e(TAG, e.toString());
                        }
                        // A geocoder IOException is logged and null is returned, which hides the
                        // address as an empty result does.
                        return null;
                    }
                }, new ResultListener<List<Address>>() {

            @Override
            public void onResultsSucceded(List<Address> result) {
                StringBuilder address = new StringBuilder();
                if (result != null && result.size() > 0) {
                    Address addr = result.get(0);
                    // When the highest line index is above 0 only that last line is shown, e.g.
                    // index 2 gives getAddressLine(2); at 0 or below the text is built from
                    // components, each missing one becoming "" and the feature name prefixed with
                    // "-".
                    int index = addr.getMaxAddressLineIndex();
                    if (index > 0) {
                        address.append(addr.getAddressLine(index));
                    } else {
                        address.append(getString(
                                R.string.location_address_format
                                , TextUtils.isEmpty(addr.getCountryName()) ? "" : addr.getCountryName()
                                , TextUtils.isEmpty(addr.getAdminArea()) ? "" : addr.getAdminArea()
                                , TextUtils.isEmpty(addr.getSubAdminArea()) ? "" : addr.getSubAdminArea()
                                , TextUtils.isEmpty(addr.getLocality()) ? "" : addr.getLocality()
                                , TextUtils.isEmpty(addr.getSubLocality()) ? "" : addr.getSubLocality()
                                , TextUtils.isEmpty(addr.getThoroughfare()) ? "" : addr.getThoroughfare()
                                , TextUtils.isEmpty(addr.getFeatureName()) ? "" : "-" + addr.getFeatureName()
                        ));
                    }
                }
                // An empty result or null list leaves the builder empty, which removes the address
                // view from the layout.
                if (address.length() > 0) {
                    mTvLocationAddress.setText(address);
                    mTvLocationAddress.setVisibility(View.VISIBLE);
                } else {
                    mTvLocationAddress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onResultsFail() {
            }
        }, this, true, false).execute();
    }

    /**
     * 現在の場所をメッセージに入れて、メインチャット画面へ送信する。
     *
     * @param latitude  緯度
     * @param longitude 経度
     */
    private void sendLocationAsync(double latitude, double longitude) {
        // The -1.0, -1.0 default set in setData counts as no location. In that case only the toast
        // is shown and the screen stays open.
        if (latitude != -1.0 || longitude != -1.0) {
            String msgBody = "";
            // Picks the message body by type; FIXED falls to default and returns with no result,
            // since the send button never calls this for FIXED.
            switch (mTypeOfLocation) {
                case DYNAMIC:
                case CURRENT:
                    msgBody = getString(R.string.location_msgbody_location);
                    break;
                case ATTENDANCE:
                    msgBody = getString(R.string.location_msgbody_attendance);
                    break;
                case LEAVINGWORK:
                    msgBody = getString(R.string.location_msgbody_leavingwork);
                    break;
                default:
                    return;
            }
            Bundle extras = new Bundle();
            // The message type travels as an enum ordinal, and the coordinates as strings, e.g.
            // 35.0 becomes "35.0".
            extras.putInt("type", SendMessageAsync.Type.LOCATION.ordinal());
            extras.putString("body", msgBody);
            extras.putString("latitude", String.valueOf(latitude));
            extras.putString("longitude", String.valueOf(longitude));

            Intent data = new Intent();
            data.putExtras(extras);

            // Replaces the RESULT_CANCELED default from onCreate and closes the screen.
            setResult(RESULT_OK, data);
            finish();
        } else {
            // 現在の場所を取得できない場合、メッセージを表示する。
            DranoRelApp.showCustomToast(R.string.errmsg_failed_to_get_location, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Checks only the fine-location grant: granted reruns setLocation, "never ask again"
        // closes the screen, and any other denial leaves it open without a position.
        if (PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)){
            setLocation(mTypeOfLocation);
        } else if (PermissionUtils.isNeverAskAgain(this, Manifest.permission.ACCESS_FINE_LOCATION)) finish();
    }

}
