// Stand-in for android.support.v4.app.NotificationCompat (support-compat, Google Maven only): the called members,
// done by the platform's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder mBuilder;

		public Builder(Context pContext) {
			mBuilder = new Notification.Builder(pContext);
		}

		public Builder setSmallIcon(int pIcon) {
			mBuilder.setSmallIcon(pIcon);
			return this;
		}

		public Builder setContentTitle(CharSequence pTitle) {
			mBuilder.setContentTitle(pTitle);
			return this;
		}

		public Builder setContentText(CharSequence pText) {
			mBuilder.setContentText(pText);
			return this;
		}

		public Builder setAutoCancel(boolean pAutoCancel) {
			mBuilder.setAutoCancel(pAutoCancel);
			return this;
		}

		public Builder setSound(Uri pSound) {
			mBuilder.setSound(pSound);
			return this;
		}

		public Builder setContentIntent(PendingIntent pIntent) {
			mBuilder.setContentIntent(pIntent);
			return this;
		}

		public Builder setColor(int pArgb) {
			mBuilder.setColor(pArgb);
			return this;
		}

		/**
		 * Copies the big text at once, so later bigText calls on pStyle are lost; the support
		 * library applies the style only in build().
		 */
		public Builder setStyle(BigTextStyle pStyle) {
			mBuilder.setStyle(new Notification.BigTextStyle().bigText(pStyle.mBigText));
			return this;
		}

		public Notification build() {
			return mBuilder.build();
		}
	}

	public static class BigTextStyle {
		private CharSequence mBigText;

		public BigTextStyle bigText(CharSequence pText) {
			mBigText = pText;
			return this;
		}
	}
}
