// Stand-in for IabResult of Google's in-app billing v3 sample helper (TrivialDrive "util"), not served by any registry here.
package com.lordalin.tute.billing;

public class IabResult {
	private int mResponse;
	private String mMessage;

	/**
	 * Unlike the helper's, adds no response description.
	 */
	public IabResult(int pResponse, String pMessage) {
		mResponse = pResponse;
		mMessage = pMessage;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
