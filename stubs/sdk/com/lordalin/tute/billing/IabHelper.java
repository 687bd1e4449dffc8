// Stand-in for IabHelper of Google's in-app billing v3 sample helper (TrivialDrive "util"), not served by any registry here.
// There is no Play Store on this machine: setup and the inventory query succeed with nothing owned, and every
// purchase flow comes back cancelled, unless a test has called approveNextPurchase().
package com.lordalin.tute.billing;

import android.app.Activity;
import android.content.Intent;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static boolean sApproveNextPurchase;

	private int mRequestCode;
	private String mPurchasingSku;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Activity pActivity) {
	}

	/** For tests only: the next purchase flow ends with the item bought. */
	public static void approveNextPurchase() {
		sApproveNextPurchase = true;
	}

	public void enableDebugLogging(boolean pEnable) {
	}

	public void startSetup(OnIabSetupFinishedListener pListener) {
		pListener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener pListener) {
		pListener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
	}

	public void consumeAsync(Purchase pPurchase, OnConsumeFinishedListener pListener) {
		if (pListener != null) {
			pListener.onConsumeFinished(pPurchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + pPurchase.getSku()));
		}
	}

	public void launchPurchaseFlow(Activity pActivity, String pSku, int pRequestCode, OnIabPurchaseFinishedListener pListener, String pExtraData) {
		mRequestCode = pRequestCode;
		mPurchasingSku = pSku;
		mPurchaseListener = pListener;
		// the Play Store purchase screen would answer through onActivityResult; here it answers at once
		int resultCode = sApproveNextPurchase ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		sApproveNextPurchase = false;
		handleActivityResult(pRequestCode, resultCode, null);
	}

	public boolean handleActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		if (pRequestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (pResultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(mPurchasingSku));
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		}
		return true;
	}

	public void dispose() {
		mPurchaseListener = null;
	}
}
