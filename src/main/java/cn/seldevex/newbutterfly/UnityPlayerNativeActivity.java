/*
 * Hosts the Unity player and lays a full-screen splash image over it. It also binds the in-app
 * billing service and relays purchase results back to Unity. onCreate shows the splash, gives this
 * activity to GoogleBillingUtil and starts the bind. mServiceConn then passes the service proxy,
 * or null on disconnect, into that shared singleton. Purchases that GoogleBillingUtil starts with
 * request code 1001 come back through onActivityResult. That method sends either the purchase JSON
 * or the failure code to the Unity object "GoogleIAPManager".
 */
package cn.seldevex.newbutterfly;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ConfigurationInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.android.vending.billing.GoogleBillingUtil;
import com.android.vending.billing.IInAppBillingService;
import com.pw.utils.Utils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlayerNativeActivity extends UnityPlayerActivity {
	/**
	 * Set when the connection comes up and cleared when it drops, always mirrored into
	 * GoogleBillingUtil so both hold the same proxy.
	 */
	IInAppBillingService mService;

    ServiceConnection mServiceConn = new ServiceConnection() {
       @Override
       public void onServiceDisconnected(ComponentName name) {
    	   mService = null;
    	   // Passing null on disconnect makes getProductsInfo return early until the service
    	   // reconnects.
    	   GoogleBillingUtil.getIns().setBillingService(mService);
       }

       @Override
       public void onServiceConnected(ComponentName name, 
          IBinder service) {
          // asInterface wraps the raw binder in the AIDL proxy that all billing calls go through.
          mService = IInAppBillingService.Stub.asInterface(service);
          GoogleBillingUtil.getIns().setBillingService(mService);
       }
    };	
    private ImageView bgView;
    
	
	/*
	 * @see com.unity3d.player.UnityPlayerActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Comes after super.onCreate because ShowSplash adds its view to mUnityPlayer, which the
		// superclass sets up.
		ShowSplash();

		Utils.init(this);
		// GoogleBillingUtil needs the activity before any billing call, for the package name and
		// to launch the buy flow.
		GoogleBillingUtil.getIns().initAct(this);
		
		Intent serviceIntent =
			       new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, which Android requires for bindService
		// from API 21 on.
		serviceIntent.setPackage("com.android.vending");
		// BIND_AUTO_CREATE starts the service if needed; the proxy arrives later, asynchronously,
		// in mServiceConn.
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		
		// reqGlEsVersion packs major in the high 16 bits and minor in the low 16; for example,
		// GLES 3.0 logs as "30000".
		Log.e("pw","GetOpenGLVersion:"+Integer.toHexString(GetOpenGLVersion()));		
	}
	
	public int GetOpenGLVersion(){
	    ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	    ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
	    return configurationInfo.reqGlEsVersion;
	}

	public Point GetScreenSize(){
		// getRealSize, available from API 17, covers the whole display including system bars; the
		// older DisplayMetrics path can report a smaller area.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Display display =  getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getRealSize(size);
			
			return size;
		} 
		
		Resources resources=getApplicationContext().getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		Point size=new Point(dm.widthPixels,dm.heightPixels);
		return size;
	}

	public void ShowSplash() {
		try{
			Log.e("pw","ShowSplash start");
			// Repeat calls re-show the existing view instead of stacking a second one.
			if(bgView!=null){
				bgView.setVisibility(View.VISIBLE);
				return;
			}
			
			Resources resources=getApplicationContext().getResources();
			String packName = getApplicationContext().getPackageName();

			bgView = new ImageView(UnityPlayer.currentActivity);
			// The drawable is looked up by name at runtime; getIdentifier returns 0 when no
			// "logo_splash" drawable exists.
			bgView.setImageResource(resources.getIdentifier("logo_splash", "drawable", packName) );
			// FIT_XY stretches the image to the full screen size, ignoring its aspect ratio.
			bgView.setScaleType(ScaleType.FIT_XY);

			Point size=GetScreenSize();			
			mUnityPlayer.addView(bgView, size.x, size.y);



			Log.e("pw","ShowSplash end");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void HideSplash() {
		try {
			if (bgView == null)
			{
				return;
			}
			Log.e("pw","HideSplash start");
			// The view change is posted to the UI thread because the caller may be on another
			// thread; hiding rather than removing lets ShowSplash re-show it.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bgView.setVisibility(View.INVISIBLE);
				}
			});
			Log.e("pw","HideSplash end");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    public void RestartApp(int delayMS) {
        Log.d("pw", "doRestart: " + delayMS);

        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC fires at wall-clock time now plus delayMS, e.g. 2000 relaunches about two seconds
        // after the process is killed below.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMS, pendingIntent);
        finish();
        Process.killProcess(Process.myPid());
    }

    public void ExitApp() {
        finish();
        Process.killProcess(Process.myPid());
    }
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {
		Log.e("onActivityResult000 s%", "" + ":" + (intent == null));
		super.onActivityResult(requestCode, resultCode, intent);
		Log.e("onActivityResult111 s%", "" + ":" + (intent == null));
		if (intent == null)
			return;

		// 1001 is the request code GoogleBillingUtil.buyProduct passes to
		// startIntentSenderForResult.
		if (requestCode == 1001) {
			Log.e("onActivityResult222 s%", "" + ":" + (intent == null));
			int responseCode = intent.getIntExtra("RESPONSE_CODE", -1);
			Log.e("onActivityResult333 responseCode", "" + ":" + responseCode);

			String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
			Log.e("onActivityResult333 purchaseData", "" + ":" + purchaseData);
			String dataSignature = intent
					.getStringExtra("INAPP_DATA_SIGNATURE");
			Log.e("onActivityResult333 dataSignature", "" + ":"
					+ dataSignature);
			Log.e("onActivityResult333 succ go in",
					"" + ":" + ((responseCode == 0) && purchaseData != null));

			// Success needs both response code 0 and purchase data; otherwise the code goes to
			// Unity as a string, e.g. "-1" when the extra is absent.
			if (responseCode == 0 && purchaseData != null) {
				try {
					JSONObject json = new JSONObject(purchaseData);
					// The signature is merged into the purchase JSON so Unity receives both in one
					// string.
					json.put("signature", dataSignature);
					Log.e("onActivityResult succ \ns%", json.toString());

					UnityPlayer.UnitySendMessage("GoogleIAPManager",
							"OnPurchaseSucc", json.toString());
				} catch (JSONException e) {
					Log.e("onActivityResult s%", "JSONException: " + e.toString());
					e.printStackTrace();
				}
			} else {
				Log.e("OnPurchaseFail s%", "responseCode: " + responseCode);
				UnityPlayer.UnitySendMessage("GoogleIAPManager",
						"OnPurchaseFail", "" + responseCode);
			}
		}
	}
}
