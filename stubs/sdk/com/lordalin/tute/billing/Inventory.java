// Stand-in for Inventory of Google's in-app billing v3 sample helper (TrivialDrive "util"), not served by any registry here.
// This machine has no Play Store account, so the inventory owns nothing.
package com.lordalin.tute.billing;

public class Inventory {

	public boolean hasPurchase(String pSku) {
		return false;
	}

	public Purchase getPurchase(String pSku) {
		return null;
	}
}
