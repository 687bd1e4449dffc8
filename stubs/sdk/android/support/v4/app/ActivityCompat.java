// Stand-in for android.support.v4.app.ActivityCompat (support-compat, Google Maven only): the called member,
// done by the platform's Activity.requestPermissions.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	public static void requestPermissions(Activity pActivity, String[] pPermissions, int pRequestCode) {
		pActivity.requestPermissions(pPermissions, pRequestCode);
	}
}
