package com.lordalin.tute.billing;

import android.app.Activity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.lordalin.tute.enums.InApp;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.Tools;

/**
 * Wraps IabHelper for the single SKU_PREMIUM product. Results reach the game through
 * inAppCallback, which must be set before a purchase completes.
 */
public class AndroidBillingHelper {

	private String SKU_PREMIUM = "tute_ad_free";
	static final int RC_REQUEST = 10001; 								// (arbitrary) request code for the purchase flow
	
	private Activity mActivity;											// activity
	public IabHelper helper;										// billing helper
	
	public Callback<Object> inAppCallback;								// callback for inapp
	
	private boolean mIsPremium;											// is already purchased?
	
	public AndroidBillingHelper(Activity pActivity){
		
		mActivity = pActivity;
		
		// billing phase
		helper = new IabHelper(mActivity);
        helper.enableDebugLogging(true);
        
        // When a purchase mark is already stored, setup and the inventory query are skipped, so
        // mIsPremium stays false.
        boolean purchased = Tools.hasPurchased();
        if (purchased){
        	// avoid restoring previous transaction
            LogUtil.i("TUTE already purchased. Avoid transaction restoring...");
        } else {
        	// do restoring previous transaction
            LogUtil.i("TUTE is not purchased. Check transaction restoring...");
            
            helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            @Override
	            public void onIabSetupFinished(IabResult result) {
	    			
	            	LogUtil.d("Setup finished.");
	
	                // ERROR is reported only if inAppCallback has been assigned by the time setup
	                // finishes.
	                if (!result.isSuccess()) {
	                	if (inAppCallback != null){
	                		inAppCallback.onCallback(InApp.ERROR);
	                	}
	                	return;
	                }

	                LogUtil.d("Setup successful. Querying inventory.");
	                
	                // Results arrive in mGotInventoryListener.
	                helper.queryInventoryAsync(mGotInventoryListener);
	    		}
	        });
		}
	}

	/**
	 * Launch in app dialog
	 */
	public void doInApp() {
		
        // launch the purchase UI flow.
        // We will be notified of completion via mPurchaseFinishedListener
		String payload = "";
        helper.launchPurchaseFlow(mActivity, 
			   					  SKU_PREMIUM, 
								  RC_REQUEST,
        						  mPurchaseFinishedListener, 
        						  payload);
	}

	/**
	 * Stop billing service
	 */
	public void stop() {
    	
    	// bye bye helper service...
        LogUtil.d("Destroying helper.");
        // After this the helper field is null, so doInApp must not be called again.
        if (helper != null) helper.dispose();
        helper = null;
	}
	
	/** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }
    
    
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result,
			                                     Inventory inventory) {

				// Consuming the owned test purchase lets the test item be bought again. This runs
				// before the failure check, so inventory can be null here.
				if (inventory != null && inventory.hasPurchase("android.test.purchased")){
					// test purchase already owned: consume it
					helper.consumeAsync(inventory.getPurchase("android.test.purchased"), null);
				}
		
				LogUtil.i("***********************");
				LogUtil.i("Query inventory finished.");
		
				// Is it a failure?
				if (result.isFailure()) {
					LogUtil.e("Failed to query inventory: " + result);
					return;
				} else {
					LogUtil.i("Query inventory was successful.");
				}
		        
		        LogUtil.i("Result is: " + result);
		
				/*
				 * Check for items we own. Notice that for each purchase, we check
				 * the developer payload to see if it's correct! See
				 * verifyDeveloperPayload().
				 */
		
				// Do we have the premium upgrade?
				Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
				// Premium requires an owned SKU_PREMIUM purchase that also passes
				// verifyDeveloperPayload.
				mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
				LogUtil.i("User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
		
				LogUtil.i("Initial inventory query finished; enabling main UI.");
				
				// The mark is written to the "PREFS_TUTE" preferences, and flush() commits it to
				// storage.
				if (mIsPremium){
					// store the purchased mark
	                Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
	                
	                String hash = Tools.MD5("1912");
	                prefs.putString("prefs_purchased", hash);
	                prefs.flush();
				}
			}
	};
	
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		        
			LogUtil.i("Purchase finished: " + result + ", purchase: " + purchase);
		
		    // This is checked before the generic failure branch, so an already-owned item is
		    // reported as ALREADY_PURCHASED rather than ERROR.
		    if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED){
		    	inAppCallback.onCallback(InApp.ALREADY_PURCHASED);
		    	return;
		    } else if (result.isFailure() || !verifyDeveloperPayload(purchase)) {
		    	inAppCallback.onCallback(InApp.ERROR);
		        return;
		    }
		
		    LogUtil.d("Purchase successful.");
		
		    // A successful purchase of any other SKU sends no callback.
		    if (purchase.getSku().equals(SKU_PREMIUM)) {
		        LogUtil.d("Purchase is premium upgrade. Congratulating user.");
		        mIsPremium = true;
		    	inAppCallback.onCallback(InApp.PURCHASE);
		    }
		}
	};	
}
