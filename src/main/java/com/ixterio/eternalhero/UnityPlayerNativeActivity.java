/*
 * Hosts the Unity player inside a native activity and acts as the Java side of the game's bridge:
 * public methods return plain values or report back through UnityPlayer.UnitySendMessage to named
 * handler objects such as TwitterHandler, VeldeTixHandler and InAppBillingHandler_IAB. onCreate
 * builds the player view, then starts the Play Services check, MobileAppTracker, Twitter through
 * Fabric, and PartyTrack, in that order. Lifecycle and input events are forwarded to the player,
 * and the wake lock is held from onResume to onPause. Billing runs in a fixed sequence:
 * InitIabHelper, then an inventory query that fills PriceMap and CurrencyMap and consumes owned
 * purchases, then RequestPurchase, whose result is reported to several trackers. Push registration
 * caches the GCM registration id in shared preferences, tied to the app's versionCode.
 */
package com.ixterio.eternalhero;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.iap.AFPurchase;
import com.digits.sdk.android.Digits;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.mobileapptracker.MobileAppTracker;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.unity3d.player.UnityPlayer;

import io.fabric.sdk.android.Fabric;

import it.partytrack.sdk.Track;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UnityPlayerNativeActivity extends NativeActivity {
	/**
	 * Created in onCreate; the lifecycle and input overrides below forward to it, so it must exist
	 * before any of them runs.
	 */
	protected UnityPlayer mUnityPlayer; 
	/**
	 * Screen-dim wake lock: created in onCreate, acquired in onResume and released in onPause, so
	 * the screen stays on only while the activity is in the foreground.
	 */
	PowerManager.WakeLock wl;
	public static final String EXTRA_MESSAGE = "message";
	/**
	 * Keys in the "PushToken" preferences; getRegistrationId treats a stored id as stale when the
	 * stored appVersion differs from the current versionCode.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Used both for NotificationsManager.handleNotifications and for gcm.register, so the two must
	 * agree.
	 */
	private String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private GoogleCloudMessaging gcm;
	private NotificationHub hub;
	IabHelper mHelper;
	/**
	 * Set by the inventory query to every owned purchase; TryConsumeAsync reports from this list.
	 */
	List<Purchase> purchases;
	Context context;	
	/**
	 * Product ids to query, rebuilt by each InitIabHelper setup and cleared once prices have been
	 * read.
	 */
	List<String> SkuList = new ArrayList<String>();
	/**
	 * PriceMap and CurrencyMap are keyed by SKU and filled together, only for SKUs whose store
	 * price text parsed.
	 */
	Map<String, Float> PriceMap = new HashMap<String, Float>();
	Map<String, String> CurrencyMap = new HashMap<String, String>();
	
	/**
	 * Stays null if MobileAppTracker.init throws in InitMAT; GetUsimInfo and the purchase listener
	 * check for null before using it.
	 */
	public MobileAppTracker mobileAppTracker = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		ShortcutIcon();
			
		// Window features must be requested before content is set, so this comes before
		// setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// NativeActivity claims the window surface for native code in super.onCreate; passing null
		// gives it up so the UnityPlayer view set below can draw into the window.
		getWindow().takeSurface(null); 
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);
		
		mUnityPlayer = new UnityPlayer(this);
		// When the player settings have no "hide_status_bar" entry, the default true makes the
		// window fullscreen.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// gles_mode defaults to 1 when missing; both values go to init, which must run before
		// getView is asked for the view.
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		mUnityPlayer.init(glesMode, trueColor8888);

		View playerView = mUnityPlayer.getView(); 
		setContentView(playerView); 
		// Focus on the player view lets key events reach it.
		playerView.requestFocus();
		
		// The application context is kept for the GCM preference helpers, which run later on a
		// background thread.
		context = getApplicationContext();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		
		// InitMAT must run here because onResume, which follows onCreate, uses mobileAppTracker.
		CheckPlayService();		
		InitMAT();
		initTwitter();
		
		// An intent from an VeldeTix notification may carry a custom URI. It is passed to Unity at
		// launch the same way startActivity does at run time.
		String url = getIntent().getStringExtra("fresca_uri");
        if (url != null) {
        	Log.d("VeldeTixUnity", "MainActivity.onCreate() with uri");
        	UnityPlayer.UnitySendMessage("VeldeTixHandler", "OnCustomURL", url);
        }
		
        // Starts PartyTrack with the application context; later Track.event and Track.payment
        // calls go through the same static API.
        Track.start(context, 5356, "YOUR_PARTYTRACK_APP_KEY");
	}
	
	/**
	 * When Play Services are missing or unusable, shows the library's resolution dialog with
	 * request code 0; cancelling that dialog closes the activity.
	 */
	void CheckPlayService()
	{
		//Check Google Play Service
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
		     
               // 다이얼로그 생성
               GooglePlayServicesUtil.getErrorDialog(resultCode, this, 
                                                     0, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
	                      finish();
					}
               }).show();       
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		// URIs with the "rseh" scheme are forwarded to Unity instead of starting an activity
		boolean startAct = true;
		Uri uri = intent.getData();
	    do {
	    	if(uri == null) break;
	    	if(uri.getScheme().equals("rseh")) startAct = false;
	    }while(false);
	    if (startAct) {
	        super.startActivity(intent);
	    } else {
	    	Log.v("VeldeTixUnity", "MainActivity.startActivity() : uri = " + uri.toString());
        	UnityPlayer.UnitySendMessage("VeldeTixHandler", "OnCustomURL", uri.toString());
	    }
	}
 
	@Override protected void onDestroy ()
	{
		// The player is shut down before the activity's own teardown.
		mUnityPlayer.quit();
		super.onDestroy();
	}
	
	@Override protected void onPause()
	{
		super.onPause();
		// Releases the lock taken in onResume before pausing the player.
		wl.release();
		mUnityPlayer.pause();		
	}
	
	@Override protected void onResume()
	{
		super.onResume();
		// Each resume passes this activity to setReferralSources and then records a session, so
		// MAT counts one session per return to the foreground.
		mobileAppTracker.setReferralSources(this);
		mobileAppTracker.measureSession();
		wl.acquire();
		mUnityPlayer.resume();
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}
	
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
	
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// ACTION_MULTIPLE events, which carry repeated keys or a character string, go straight to
		// the player; other events take normal dispatch and reach onKeyDown or onKeyUp below,
		// which also inject them.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Key, touch and generic motion events are all handed to the player, and its return value
	 * decides whether they count as handled.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
	public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
	
	/**
	 * As a side effect, gives MAT the device id when the tracker exists; any exception from
	 * getDeviceId is swallowed so the SIM operator (MCC plus MNC digits) is still returned, or ""
	 * when it is null.
	 */
	public String GetUsimInfo()
	{
		TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		try
    	{
    		if(mobileAppTracker != null)    		
    			mobileAppTracker.setDeviceId(tel.getDeviceId());
    	}
    	catch(Exception e)
    	{}
		
		String Usim = tel.getSimOperator(); 		    
		if (Usim == null) Usim = "";
		return Usim;
	}
	
	public String GetLocaleInfo()
	{
		// Language and country only, so a script or variant ("zh_TW_#Hant", "ja_JP_JP") is left out.
		String LocaleInfo = new Locale(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry()).toString();
		// Keeps the last two characters, e.g. "en_US" gives "US" and "ko" stays "ko".
		int len = LocaleInfo.length();
		if(len > 2)
		{
			LocaleInfo = LocaleInfo.substring(len-2, len);
		}
		Log.d("Unity" , "Locale Info: " + LocaleInfo);
		return LocaleInfo;
	}
	
	public void PrintLog(String msg)
	{
		Log.v("Unity", msg);
	}

	/**
	 * True when the named package is installed; NameNotFoundException is logged and yields false.
	 */
	public boolean IsExistPackage(String packageName)
	{
		PackageInfo pi = null;
		try 
		{
			pi = getPackageManager().getPackageInfo(packageName, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return pi != null;
	}

	public String GetBundleIdentifier()
	{
		return getPackageName();
	}

	/**
	 * Returns the versionName, or null when the lookup of this app's own package fails.
	 */
	public String GetBundleVersion()
	{
		String versionName = null;
		try 
		{
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);

			versionName = pi.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return versionName;
	}

	private void ShortcutIcon()
	{

	}

	/**
	 * True when starting an "su" process does not throw.
	 */
	public boolean IsRoot()
	{
		boolean bOk = false;
		try
		{
			// Success means only that exec did not throw. The started process is not waited on or
			// checked, only destroyed, which also closes its streams.
			Runtime.getRuntime().exec("su").destroy();
			bOk = true;
		}
		catch(Exception e)
		{}

		return bOk;
	}

	public void OnLog(String str)
	{

	}

	/**
	 * Returns 0 without reading data.
	 */
	public int SendPacket(byte data[])
	{
		return 0;
	}

	public String GetCookie()
	{
		// Returns "" whatever cookies exist.
		return "";
	}
	
	// Twitter //////////////////////////////////////////////////////////////////////////////////////////
	
	final String TAG = "RS_ET";
	/**
	 * Key and secret go into the TwitterAuthConfig built in initTwitter.
	 */
	final String TWITTER_KEY = "YOUR_TWITTER_KEY";
	final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
	
	/**
	 * Created in initTwitter; onActivityResult forwards every result to it, so initTwitter must
	 * run first, as it does in onCreate.
	 */
	TwitterAuthClient authClient = null;	
	String authToken = null;
	
	void initTwitter()
	{
		TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
		// Registers the Digits and Twitter kits with Fabric before TwitterAuthClient is
		// constructed, since the client uses the kit set up here.
		Fabric.with(this, new Digits(), new Twitter(authConfig));
		
		authClient = new TwitterAuthClient();
	}
	
	/**
	 * authorize starts the login flow; its result comes back through onActivityResult into
	 * authClient, which then calls one of these callbacks, and each callback reports to
	 * TwitterHandler. Only the token string is sent on success, not the secret.
	 */
	public void TwitterLogin()
	{
		authClient.authorize(this, new Callback<TwitterSession>(){

			@Override
			public void failure(TwitterException result) {
				Log.d(TAG, "\ufffd\ub71d\ufffd\ub7e5\u8aed\uc48e\ub71d\ufffd\ub7e9\uf9cd\uafa2\ub71d\ufffd\ub7e1\ufffd\ub309 \ufffd\uc296\ufffd\ub3e6\u88d5\uafac\uc619\ufffd\uc7fd\ufffd\ub71d\ufffd\ub7e9\u903e\ufffd \ufffd\ub71d\ufffd\ub7e5\u5809\uafa2\ub71d\ufffd\ub7e5\ufffd\ub12e..");
				Log.d(TAG, result.getMessage());
				
				UnityPlayer.UnitySendMessage("TwitterHandler", "FailedLogin", result.getMessage());
			}

			@Override
			public void success(Result<TwitterSession> result) {
				TwitterSession session = result.data;
				TwitterAuthToken authToken = session.getAuthToken();
				String token = authToken.token;
				Log.d(TAG, "Token: " + token);
				
				// 로그인 성공...
				UnityPlayer.UnitySendMessage("TwitterHandler", "SuccessLogin", token);
			}
		});
	}
	
	public void TwitterLogout() 
	{			
		// CookieSyncManager.createInstance has to be called before CookieManager is used on older
		// Android releases; removing session cookies stops the web login page from reusing a
		// signed-in session.
		CookieSyncManager.createInstance(this);
	    CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.removeSessionCookie();
	    
	    Twitter.getSessionManager().clearActiveSession();    
	    Twitter.logOut();
	    
	    // Success is reported once the calls above return, with no check of their outcome.
	    UnityPlayer.UnitySendMessage("TwitterHandler", "SuccessLogout", "");
	}
	
	
	// MobileAppTracker
	void InitMAT()
	{
		// An init failure is swallowed and leaves mobileAppTracker null.
		try
		{ 
			MobileAppTracker.init(getApplicationContext(), "YOUR_MAT_ADVERTISER_ID", "YOUR_MAT_CONVERSION_KEY");
			mobileAppTracker = MobileAppTracker.getInstance();
		}
		catch(Exception e)
		{}
    	
    	// getAdvertisingIdInfo blocks and must not run on the main thread, so it runs on a new
    	// thread; if it fails, the Android ID is sent instead.
    	new Thread(new Runnable() {
                public void run() {
                	try
                	{
                		AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                		mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                	}
                	catch(Exception e)
                	{
                		mobileAppTracker.setAndroidId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                	}
                }
            }).start();    	    	
    }
	
	
	/**
	 * Runs on the UI thread. Any non-empty bExistInstall, even "0", marks the user as existing;
	 * the Facebook id is set only when non-empty, and any exception drops the whole login event.
	 */
	public void MATLogin(final String userId, final String userName, final String facebookUserId, final String bExistInstall) 
	{
		runOnUiThread(new Runnable() {
	        public void run() {
	        	try
	        	{
	        		if(!TextUtils.isEmpty(bExistInstall))
	        		{
	        			mobileAppTracker.setExistingUser(true);
	        		}

					mobileAppTracker = MobileAppTracker.getInstance();
	        		mobileAppTracker.setUserName(userName);
		        	mobileAppTracker.setUserId(userId);
		        	if(!TextUtils.isEmpty(facebookUserId))
		        	{ 	        	
		        		mobileAppTracker.setFacebookUserId(facebookUserId); 		        		
		        	}
		        	mobileAppTracker.measureAction("login"); 
	        	}
	        	catch(Exception e)
	        	{} 
	        }
	    });
	}
	
	
	/**
	 * level must be a decimal integer: "12" gives 12, while "x" throws NumberFormatException,
	 * which is caught before any user data is set, so nothing is measured.
	 */
	public void MATEventAttribute(final String userId, final String facebookUserId, final String eventName, final String level)
	{
		runOnUiThread(new Runnable() {
	        public void run() { 
	        	try
	        	{
	        		int iLevel = Integer.parseInt(level);
					mobileAppTracker = MobileAppTracker.getInstance(); 
					mobileAppTracker.setUserId(userId);
					if(!TextUtils.isEmpty(facebookUserId))
					{
						mobileAppTracker.setFacebookUserId(facebookUserId);
					} 
	        		mobileAppTracker.setEventLevel(iLevel);
		        	mobileAppTracker.measureAction("level_achieved");
	        	}
	        	catch(Exception e)
	        	{}
	        }
	    });
	}
	
	
	/**
	 * Records "tutorial_complete" for the user on the UI thread, adding the Facebook id only when
	 * non-empty; errors are swallowed.
	 */
	public void MATCompleteTutorial(final String userId, final String facebookUserId)
	{
		runOnUiThread(new Runnable() {
	        public void run() {
	        	try
	        	{
					mobileAppTracker = MobileAppTracker.getInstance();
	        		mobileAppTracker.setUserId(userId);
		        	
	        		if(!TextUtils.isEmpty(facebookUserId))
		        	{ 	        	
		        		mobileAppTracker.setFacebookUserId(facebookUserId); 		        		
		        	}
	        		mobileAppTracker.measureAction("tutorial_complete"); 	  
	        	}
	        	catch(Exception e)
	        	{}
	        }
	    });
	}
	
	//PartyTrack
	public void SetEvent_PartyTrack(String EventID)
	{
		Track.event(Integer.parseInt(EventID));
	}
		
	public void SetOptionalParam_PartyTrack(String param, String value)
	{
		Track.setOptionalparam(param, value);
	}
		
	/**
	 * Same test as IsRoot: true when starting "su" does not throw.
	 */
	public boolean IsValid()
	{
		boolean bOk = false;
		try
		{
			Runtime.getRuntime().exec("su").destroy();
			bOk = true;
		}
		catch(Exception e)
		{}
		
		return bOk;
	}
	
	/**
	 * Tapping OK dismisses the dialog and then System.exit(0) ends the whole process, not only
	 * this activity.
	 */
	private void AlertXCode()
	{
		new AlertDialog.Builder(this).setTitle("Warning").setMessage("This illegal program has been detected.").setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
					dialog.dismiss();
					System.exit(0);                                                                         
			}                                                                                                                                                                                                                           
		}).show();
	}
	
	/**
	 * code and info are not read; the dialog is built on the UI thread because dialogs must be
	 * created there.
	 */
	public void OnHackDetected(int code, String info)
	{
		//Xcode Detected
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertXCode();
			}	
		});
	}
	
	// GCM /////////////////////////////////////////////////////////////////////////////////////////

	private SharedPreferences getGCMPreferences(Context context) {
		// The registration id and the version it was stored under live in the private preferences
		// file "PushToken".
		return getSharedPreferences("PushToken", Context.MODE_PRIVATE);
	}

	/**
	 * Reads this app's versionCode; the app's own package should always be found, so a failure is
	 * rethrown unchecked.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Returns "" when nothing is stored or the stored version differs from the current one; the
	 * Integer.MIN_VALUE default makes a missing version count as a mismatch. For example, stored 5
	 * with current 6 gives "".
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		Log.v("gcm", "Get registrationID: " + registrationId);

		if (TextUtils.isEmpty(registrationId)) {
			Log.v("gcm", "get will new token");
			return "";
		}

		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);

		int currentVersion = getAppVersion(context);

		if (registeredVersion != currentVersion) {
			Log.v("gcm", "App version changed.");
			return "";
		}

		return registrationId;
	}

	/**
	 * On the UI thread, sets up the notification handler with GlobalPushHandler, then the gcm and
	 * hub fields that registerWithNotificationHubs needs; any exception is swallowed, so nothing
	 * is registered and nothing is reported.
	 */
	public void SendRegisterPush(final String HubName, final String ConnectionString, final String Tag) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					NotificationsManager.handleNotifications(
							UnityPlayerNativeActivity.this, SENDER_ID,
							GlobalPushHandler.class);
					gcm = GoogleCloudMessaging
							.getInstance(UnityPlayerNativeActivity.this);
					hub = new NotificationHub(HubName,
							ConnectionString, UnityPlayerNativeActivity.this);

					registerWithNotificationHubs(Tag);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Runs on an AsyncTask because gcm.register and hub.register do network I/O. It reuses the
	 * cached id or requests a new one, stores it with the current version, passes it to VeldeTix
	 * and registers it with the hub under the one tag. An exception stops the remaining steps: if
	 * gcm.register fails, nothing is stored or registered.
	 */
	private void registerWithNotificationHubs(final String Tag) {
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				try { 
					String[] tags = { Tag };
					String regid = getRegistrationId(context);
					if (TextUtils.isEmpty(regid)) {
						regid = gcm.register(SENDER_ID);
					}
					storeRegistrationId(context, regid); 

					VeldeTix.handlePushRegistration(regid);						
					
					hub.register(regid, tags);
				} catch (Exception e) {
					return e;
				}
				return null;
			}
		}.execute(null, null, null);
	}

	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is acceptable here because this runs on the
		// background task.
		editor.commit();
	}
	
	// In App Billing /////////////////////////////////////////////////////////

	public void InitIabHelper(final String secretKey)
	{
		// Runs on the UI thread. A failed setup is only logged: the SKU list is still built and
		// the inventory query with SKU details is still started.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					mHelper = new IabHelper(UnityPlayerNativeActivity.this, secretKey); 		//generate IabHelper
					mHelper.enableDebugLogging(true); 		// enable debug logging
					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
					{
							public void onIabSetupFinished (IabResult result)
							{
								if (result.isFailure()) 
								{
									Log.v("UnityIAB", "Failed onIabSetupFinished");
								}
								
								// Only these ten SKUs get store prices; package_04 and package_05
								// are not queried, so purchases of them use the USD table in
								// getLocalPurchasePrice.
								SkuList.clear();
								SkuList.add("crystal_01");
								SkuList.add("crystal_02");
								SkuList.add("crystal_03");
								SkuList.add("crystal_04");
								SkuList.add("crystal_05");
								SkuList.add("crystal_06");
								SkuList.add("package_01");
								SkuList.add("package_02");
								SkuList.add("package_03");
								SkuList.add("monthly");
								mHelper.queryInventoryAsync(true, SkuList, mGotInventoryListener);
								
								Log.v("UnityIAB", "Success onIabSetupFinished");
							}
					});
				}catch(Exception e){
					Log.v("UnityIAB", "Failed onIabSetupFinished Exception");
				}
			}
		});
	}

	/**
	 * Reports, without consuming, each purchase found at inventory time as OnConsumeFinished with
	 * its JSON; when there are none, one message with "" is sent, so Unity always gets at least
	 * one reply.
	 */
	public void TryConsumeAsync()
	{
		Log.v("Unity", "TryConsumeAsync");
		if (purchases != null && purchases.size() > 0)
		{
			for (int k = 0; k < purchases.size(); k ++)
				CompletedConsume(purchases.get(k));
		}
		else
		{
			CompletedConsume(null);
		}
	}

	/**
	 * Parses in two passes: getCurrencyLocale finds a locale that accepts the text, and then that
	 * locale's currency format parses it again; for example, en_US reads "$0.99" as 0.99.
	 */
	private Number parsePrice(String priceFromGoogle) 
	{
		// Returns null when no locale can parse the text.
		Locale currencyLocale = getCurrencyLocale(priceFromGoogle);
		if (currencyLocale == null) return null;
		NumberFormat format = NumberFormat.getCurrencyInstance(currencyLocale);
		Number number = null;
		try 
		{
			number = format.parse(priceFromGoogle);
		} catch (Exception e)
		{}

		return number;
	}

	// Returns the first available locale whose currency format can parse the price
	private Locale getCurrencyLocale(String priceFromGoogle) 
	{
		// The order of available locales is not specified, so when several locales accept the same
		// text, whichever comes first decides the parse.
		Locale[] locales = Locale.getAvailableLocales();

		for(Locale loc : locales) 
		{
			NumberFormat format = NumberFormat.getCurrencyInstance(loc); 
			try 
			{
				format.parse(priceFromGoogle);
				return loc;
			}
			catch (Exception e)
			{}
		}
		return null;
	}

	/**
	 * On success, reads localized prices for the queried SKUs, then clears SkuList and the
	 * inventory, then starts consuming every owned purchase. The owned list is kept in purchases
	 * for TryConsumeAsync.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) 
			{
				// Store Access Fail
				
				Log.v("UnityIAB", "Failed mGotInventoryListener");
			}
			else
			{
				// Store Access Success
				
				// PRICE
				if (SkuList.size () > 0)
				{
					for (int i = 0; i < SkuList.size (); i++)
					{
						String packName = SkuList.get (i);
						SkuDetails sd = inv.getSkuDetails (packName);

						if (sd != null)
						{
							String localPrice = sd.getPrice();
							// An unparsed price leaves the SKU out of both maps, so a purchase of it
							// uses the fixed USD table.
							Number nPrice = parsePrice(localPrice);
							if (nPrice == null) continue;
							// Stored as float, so "0.99" becomes 0.99f.
							float fPrice = nPrice.floatValue();
							PriceMap.put (packName, fPrice);
							CurrencyMap.put (packName, sd.getCurrency());
							
						}
					}
					// With SkuList cleared, later inventory queries skip the price loop until
					// InitIabHelper rebuilds the list.
					SkuList.clear();
					inv.allClear();
				}

				// CONSUME		
				purchases = inv.getAllPurchases();
				if (purchases.size() > 0)
				{
					mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
				}
				else
				{
					Log.v("Unity", "Empty Purchases");
				}

			}
		}
	};

	/**
	 * Per-item consume results are not read here; Unity learns of these purchases only through
	 * TryConsumeAsync.
	 */
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
		{
		}
	};

	/**
	 * mHelper must already be set by InitIabHelper. RequestCode is parsed to an int and comes back
	 * in onActivityResult, where mHelper matches it; a non-numeric code throws to the caller.
	 */
	public void RequestPurchase(String ProductID, String RequestCode, String DeveloperPayload)
	{
		mHelper.launchPurchaseFlow(this, ProductID, Integer.parseInt(RequestCode) , mPurchaseFinishedListener, DeveloperPayload);
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		// On failure, tells Unity and cancels any VeldeTix promotion purchase. On success, consume
		// is started first, and Unity hears of the purchase only when mConsumeFinishedListener
		// sees the consume succeed; the tracking below runs at once, whatever the consume result.
		public void onIabPurchaseFinished(IabResult result, Purchase info)
		{
			if (result.isFailure())
			{
				// Fail Buying //
				
				FailedPurchase(result.mMessage);
				VeldeTix.getInstance(UnityPlayerNativeActivity.this).cancelPromotionPurchase();
			}
			else
			{
				// Success Buying  //
				
				mHelper.consumeAsync(info, mConsumeFinishedListener);
				Log.v("UnityIAB", "onIabPurchaseFinished()");
				//Track //
				String itemId = info.getSku();
				String currencyCode;
				float fPrice;
				// The store price is used only when both maps hold the SKU; otherwise the USD
				// table applies, so package_05 gives USD 99.99 and an unknown SKU gives 0.0.
				if (PriceMap.containsKey(itemId) && CurrencyMap.containsKey(itemId))
				{
					currencyCode = CurrencyMap.get(itemId);
					fPrice = PriceMap.get(itemId);
				}
				else
				{
					currencyCode = "USD";
					fPrice = getLocalPurchasePrice(itemId);
				}
				// Maps the Android SKU to the matching iOS product ID for VeldeTix. Unknown SKUs
				// give "".
				String IOSItemID = getIOSPurchaseID(itemId);
				
				// getPurchaseTime is in milliseconds since the epoch, which is what Date expects.
				Date purchaseDate = new Date(info.getPurchaseTime());
				String orderId = info.getOrderId();
				String receiptData = info.getOriginalJson();
				String signature = info.getSignature();

				AFPurchase hardPurchase = new AFPurchase.Builder(AFPurchase.Type.HARD_ITEM)
						.setItemName(itemId)
						.setItemId(IOSItemID)
						.setCurrencyCode(currencyCode)
						.setPrice(fPrice)
						.setPurchaseDate(purchaseDate)
						.setReceipt(orderId, receiptData, signature)
						.build();
				VeldeTix.getInstance(UnityPlayerNativeActivity.this).logPurchase(hardPurchase);
				
				if (mobileAppTracker != null)
				{
					mobileAppTracker.measureAction("purchase", null, fPrice, currencyCode, orderId, receiptData, signature);
				}
				// Each purchase is reported to PartyTrack with quantity 1.
				Track.payment(itemId, fPrice, currencyCode, 1);
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			// A failed consume sends nothing to Unity; the purchase stays owned, so the next
			// inventory query tries to consume it again.
			if (result.isSuccess()) 
			{
				CompletedConsume(purchase);
			}
		}
	};

	/**
	 * Fallback USD prices per SKU: "crystal_03" gives 15.99, and an unlisted SKU gives 0.0f.
	 */
	float getLocalPurchasePrice(String AOS)
	{
		float price = 0.0f;
		
		if (TextUtils.equals(AOS, "crystal_01"))
			price = 0.99f;
		else if (TextUtils.equals(AOS, "crystal_02"))
			price = 4.99f;
		else if (TextUtils.equals(AOS, "crystal_03"))
			price = 15.99f;
		else if (TextUtils.equals(AOS, "crystal_04"))
			price = 31.99f;
		else if (TextUtils.equals(AOS, "crystal_05"))
			price = 49.99f;
		else if (TextUtils.equals(AOS, "crystal_06"))
			price = 94.99f;
		else if (TextUtils.equals(AOS, "package_01"))
			price = 0.99f;
		else if (TextUtils.equals(AOS, "package_02"))
			price = 9.99f;
		else if (TextUtils.equals(AOS, "package_03"))
			price = 15.99f;
		else if (TextUtils.equals(AOS, "package_04"))
			price = 31.99f;
		else if (TextUtils.equals(AOS, "package_05"))
			price = 99.99f;
		else if (TextUtils.equals(AOS, "monthly"))
			price = 2.99f;
		return price;
	}
	
	/**
	 * The crystal ids drop the underscore ("crystal_01" becomes
	 * "com.ixterio.eternalhero.crystal01"), while the package ids keep it.
	 */
	String getIOSPurchaseID(String AOS)
	{
		String id = "";
		if (TextUtils.equals(AOS, "crystal_01"))
			id = "com.ixterio.eternalhero.crystal01";
		else if (TextUtils.equals(AOS, "crystal_02"))
			id = "com.ixterio.eternalhero.crystal02";
		else if (TextUtils.equals(AOS, "crystal_03"))
			id = "com.ixterio.eternalhero.crystal03";
		else if (TextUtils.equals(AOS, "crystal_04"))
			id = "com.ixterio.eternalhero.crystal04";
		else if (TextUtils.equals(AOS, "crystal_05"))
			id = "com.ixterio.eternalhero.crystal05";
		else if (TextUtils.equals(AOS, "crystal_06"))
			id = "com.ixterio.eternalhero.crystal06";
		else if (TextUtils.equals(AOS, "package_01"))
			id = "com.ixterio.eternalhero.package_01";
		else if (TextUtils.equals(AOS, "package_02"))
			id = "com.ixterio.eternalhero.package_02";
		else if (TextUtils.equals(AOS, "package_03"))
			id = "com.ixterio.eternalhero.package_03";
		else if (TextUtils.equals(AOS, "package_04"))
			id = "com.ixterio.eternalhero.package_04";
		else if (TextUtils.equals(AOS, "package_05"))
			id = "com.ixterio.eternalhero.package_05";
		else if (TextUtils.equals(AOS, "monthly"))
			id = "com.ixterio.eternalhero.monthly";
		return id;
	}

	void FailedPurchase(String msg)
	{
		UnityPlayer.UnitySendMessage("InAppBillingHandler_IAB", "OnFailedPurchase", msg);
	}

	/**
	 * A null purchase is sent as "", which is how TryConsumeAsync signals that there was nothing
	 * to consume.
	 */
	void CompletedConsume(final Purchase purchase)
	{
		String strJson = "";
		if (purchase != null)
			strJson = purchase.mOriginalJson;
		UnityPlayer.UnitySendMessage("InAppBillingHandler_IAB", "OnConsumeFinished", strJson);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("UnityIAB", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		
		// Pass on the activity result to the helper for handling
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			Log.d("UnityIAB", "onActivityResult handled by IABUtil.");
		}

		// Every result also goes to the Twitter client, whether or not billing handled it; this is
		// where the login started by TwitterLogin completes.
		authClient.onActivityResult(requestCode, resultCode, data);
	}
}
