/*
 * Singleton wrapper over the AIDL billing service, called at API version 3 with "inapp" items.
 * Unity-facing calls take string arguments and report results through UnitySendMessage to
 * "GoogleIAPManager". initAct and setBillingService must run before any request; the activity does
 * both. Product queries and consumption run on new threads. buyProduct starts the store's purchase
 * screen, whose result returns to the activity's onActivityResult. getSuccPurchase reports owned
 * purchases that have not yet been consumed.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingUtil {

	public static GoogleBillingUtil ins = null;
	
	public static GoogleBillingUtil getIns()
	{
		if(ins == null)
		{
			ins = new GoogleBillingUtil();
		}
		return ins;
	}
	
	public GoogleBillingUtil() {
		super();
		// Every construction overwrites ins, so the most recently built instance is the one getIns
		// returns.
		ins = this;
	}
	
	/**
	 * act and billingService are read from the background threads started below.
	 */
	UnityPlayerActivity  act;
	IInAppBillingService billingService;
	
	public void initAct(UnityPlayerActivity a)
	{
		act = a;
	}
	
	public void setBillingService(IInAppBillingService b)
	{
		billingService = b;
	}
	
	//获取商品价格
	public void getProductsInfo(final String skus)
	{
		Log.e("getProductsInfo ","000000");
		if(billingService == null){
			return;
		}
		
		// Input is comma-separated ids, e.g. "gem_10,gem_50" gives a two-item list; surrounding
		// spaces are kept as part of the ids.
		String[] arrStr = skus.split(",");
		ArrayList<String> skuList = new  ArrayList<String> ();
		for(int i = 0; i < arrStr.length; i++)
		{
			 skuList.add(arrStr[i]); 
		}
		final Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		
		// getSkuDetails is a blocking binder call, so it runs off the calling thread.
		new Thread(){
			@Override
			public void run() {
				Log.e("getProductsInfo ","11111");
				requestProductInfo(querySkus);	
			}  
	    }.start();
	}
	
	/**
	 * Builds newline-separated "sku:price:currency" lines, e.g. "gem_10:$0.99:USD"; a non-zero
	 * response sends nothing to Unity.
	 */
	private void requestProductInfo(Bundle querySkus){
		try {
			Bundle response = billingService.getSkuDetails(3, act.getPackageName(),  
	               "inapp", querySkus);
			int state = response.getInt("RESPONSE_CODE");
			
			Log.e("response s%","response: " + state);
			
			if (state == 0) {  
				ArrayList<String> responseList  
       	                        = response.getStringArrayList("DETAILS_LIST");  
				StringBuffer buffer = new StringBuffer();
				for (String thisResponse : responseList) {  
					Log.e("s%",thisResponse);
					JSONObject object = new JSONObject(thisResponse);  
					String sku = object.getString("productId");  
					String price = object.getString("price"); 
					String currencyCode = object.getString("price_currency_code");
					// The newline goes only between entries, so the string has no trailing
					// separator.
					if(buffer.length() > 0)
					{
						buffer.append("\n");
					}
					buffer.append(sku+":"+price+":"+currencyCode);   
             	} 
				Log.e("requestProductInfo:\ns%",buffer.toString());
				UnityPlayer.UnitySendMessage("GoogleIAPManager", "OnQuerySuccess", buffer.toString());
				
			}
		} catch (RemoteException e1) {
			Log.e("requestProductInfo1 s%","RemoteException: " +e1.toString());
			
		} catch (JSONException e) {
			Log.e("requestProductInfo2 s%","JSONException: " +e.toString());
			e.printStackTrace();
		}  
	}

	//购买
	public void buyProduct(final String productAndPlayer)
	{
		// Expects "sku,playerId"; input without a comma throws ArrayIndexOutOfBoundsException,
		// which is not caught here.
		String[] productIdAndPlayerId = productAndPlayer.split(",");
		
		Log.e("productIdAndPlayerId s%","="+productAndPlayer);
		String sku = productIdAndPlayerId[0];
		String playerId = productIdAndPlayerId[1];
		

		Log.e("sku s%",sku+":--sku--playerId--:"+playerId );
		
		try {
			// playerId travels as the developer payload and comes back inside the purchase data.
			Bundle buyIntentBundle = billingService.getBuyIntent(3, act.getPackageName(),  
					sku, "inapp", playerId); 
			int state = buyIntentBundle.getInt("RESPONSE_CODE", -1);
			
			Log.e("buyProduct0 s%","state: "+state);
			if(state == 0 ){ 
	            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT"); 
	            Log.e("buyProduct3 s%","pendingIntent: "+pendingIntent.toString());
	            act.startIntentSenderForResult(pendingIntent.getIntentSender(),  
	                    1001, new Intent(), 0, 0, 0);
	        }
	        else
	        {
				// Any non-zero code, including -1 for a missing RESPONSE_CODE, reaches Unity as
				// OnPurchaseFail.
				UnityPlayer.UnitySendMessage("GoogleIAPManager", "OnPurchaseFail", ""+state);
	        }
		}
		 catch (RemoteException e) { 
			 Log.e("buyProduct1 s%","RemoteException: " +e.toString());
	         e.printStackTrace(); 
		 } catch (IntentSender.SendIntentException e) {
			 Log.e("buyProduct2 s%","SendIntentException: " +e.toString());
		 }  
	}
	//购买成功确认收到
	public void consumeAsync(final String purchaseToken)
	{
		// Consuming the token lets the item be bought again; failures are only printed and Unity
		// gets no callback either way.
		new Thread(){
			@Override
			public void run() {
				try {  
					Log.e("consumeAsync s%","purchaseToken: " +purchaseToken);
					billingService.consumePurchase(3, act.getPackageName(),purchaseToken);
				} catch (RemoteException e) {  
			       e.printStackTrace();  
				}
			}  
	    }.start();
	}
	//补单获取成功但是未确认的单子
	public void getSuccPurchase()
	{
		try {
			Log.e("call getPurchase response s%","");
			// The null continuation token asks for the first page of owned items only.
			Bundle ownerItems = billingService.getPurchases(3, act.getPackageName(), "inapp", null);
		
			int response = ownerItems.getInt("RESPONSE_CODE");
		    Log.e("getPurchase response s%",""+response);

			ArrayList<String> purchaseDataList =
					ownerItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			Log.e("getPurchase list.size s%",""+purchaseDataList.size());

			for (String s : purchaseDataList) {
				Log.e("PURCHASE_DATA s%",""+s);
				JSONObject json = new JSONObject(s);
				int purchaseState = json.getInt("purchaseState");
				// State 0 means purchased; each matching raw JSON string is sent as its own
				// message, one per purchase.
				if(purchaseState == 0)
				{
					UnityPlayer.UnitySendMessage("GoogleIAPManager", "OnGetSuccPurchase", s);
				}
		   }
		} catch (RemoteException e) {
			e.printStackTrace();  
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
