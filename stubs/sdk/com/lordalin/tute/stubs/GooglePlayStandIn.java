// Stand-in for Google Play Services sign-in behind IGooglePlayServices: this machine has no Google Play services,
// so it is never available and LoginUtils falls back to the e-mail form.
package com.lordalin.tute.stubs;

import com.lordalin.tute.interfaces.IGooglePlayServices;
import com.lordalin.tute.utils.LoginUtils;

public class GooglePlayStandIn implements IGooglePlayServices {

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public void start() {
		// no Google account to sign in: the sign-in fails
		LoginUtils.callbackInfo(null);
	}
}
