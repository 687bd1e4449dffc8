// Stand-in for Purchase of Google's in-app billing v3 sample helper (TrivialDrive "util"), not served by any registry here.
package com.lordalin.tute.billing;

public class Purchase {
	private String mSku;

	public Purchase(String pSku) {
		mSku = pSku;
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "PurchaseInfo: " + mSku;
	}
}
