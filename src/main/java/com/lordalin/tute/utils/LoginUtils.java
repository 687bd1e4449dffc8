/*
 * Logs the player in as a guest, by typed email, through Facebook or through Google Play Services.
 * Every path ends in processFinalLogin, which loads or creates the Profile keyed by the login
 * email through JedisService. It saves that profile locally and remotely, records the login in the
 * PREFS_TUTE preferences and reports 1L or 0L to the ending callback. The static fields carry
 * state between steps: platform code hands its result in through callbackInfo, and doResume later
 * dispatches on loginMode while loginAction is set. showLoginModal wires the modal buttons, and
 * stage is the stage every modal and notification bar here is built on.
 */
package com.lordalin.tute.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.lordalin.tute.enums.Analytics;
import com.lordalin.tute.enums.Gender;
import com.lordalin.tute.enums.LoginMode;
import com.lordalin.tute.interfaces.IFacebook;
import com.lordalin.tute.interfaces.IGooglePlayServices;
import com.lordalin.tute.model.LoginInfo;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.screens.modals.EmailModal;
import com.lordalin.tute.screens.modals.GenericModal;
import com.lordalin.tute.screens.modals.LoadingModal;
import com.lordalin.tute.screens.modals.LoginModal;
import com.lordalin.tute.screens.modals.NotificationsBar;
import com.lordalin.tute.services.JedisService;

public class LoginUtils {

	/**
	 * Login data from the chosen method, read by processFinalLogin. callbackInfo sets it for
	 * external providers, and the guest and email paths build it here. Null means the provider
	 * cancelled or failed.
	 */
	public static LoginInfo info;
	/**
	 * doResume dispatches on this value and saveLoginInfo stores it. It must be non-null before
	 * saveLoginInfo runs.
	 */
	public static LoginMode loginMode;
	/**
	 * Marks that a login was started whose result is still to be handled. doResume acts only while
	 * it is true, then clears it.
	 */
	public static boolean loginAction;
	public static Stage stage;

	
	//
	//
	// CALLBACKS
	//
	//

	public static void callbackInfo(LoginInfo pInfo) {
		LogUtil.i("Setting callback info: " + pInfo);
		info = pInfo;
	}	
	
	//
	//
	// LOGIN UTILS
	//
	//
	 
	
	/**
	 * Shows the login modal. All modal should be done in the same stage. This is just a helper method. 
	 * 
	 * @param pLoadingModal
	 * @param pLoginModal
	 * @param pEmailModal
	 * @param endingCallback
	 */
	public static void showLoginModal(final LoadingModal pLoadingModal, final LoginModal pLoginModal, final EmailModal pEmailModal, final Callback<Object> endingCallback) {
		// Facebook button: does nothing when the platform reports Facebook unavailable. On HTML5
		// without embedded Facebook, the first attempt shows an explanatory modal once, since the
		// preference flag is cleared and flushed. In that case the login starts only after the
		// player confirms.
		pLoginModal.facebookCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				IFacebook fb = ScreenManager.getFacebook();
				if(fb.isAvailable()) {
					Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
					pLoginModal.close();
					
					boolean showHelp = prefs.getBoolean("prefs_fb_help", true);
					if(showHelp && !Configuration.embedFacebook && Tools.isHtml5()) {
						prefs.putBoolean("prefs_fb_help", false);
						prefs.flush();
						
						final GenericModal m = new GenericModal(stage);
						Callback<Object> c = new Callback<Object>() {
							@Override
							public void onCallback(Object pCallbackValue) {
								m.close();
								loginAction = true;
								ScreenManager.getFacebook().login();
							}
						};
						m.positiveCallback = c;
						m.show(Tools.getString("modal_facebook_html5_title"), Tools.getString("modal_facebook_html5_body"), Tools.getString("ok").toUpperCase(), null);						
					} else {
						ScreenManager.getFacebook().login();						
					}
				}
			}
		};
		
		// Email button: uses Google Play Services when it is present and available, leaving its
		// result to doResume. Otherwise it falls back to the typed-email modal.
		pLoginModal.emailCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				IGooglePlayServices googlePlay = ScreenManager.getGooglePlayServices();
				pLoginModal.close();
				loginAction = true;
				if(googlePlay != null && googlePlay.isAvailable()) {
					pLoadingModal.show(Tools.getString("loading"));
					loginMode = LoginMode.GOOGLE_PLAY_SERVICES;
					googlePlay.start();					
				} else {
					loginMode = LoginMode.EMAIL;
					showEmailModal(pLoadingModal, endingCallback, pEmailModal, pLoginModal);
				}	
			}
		};
		
		// Guest button: once four guest logins have been counted on this device, it shows a
		// warning instead of logging in. A missing count reads as 0. loginMode is set before
		// loginAsGuest because saveLoginInfo stores it.
		pLoginModal.guestCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
				int cantGuest = prefs.getInteger("prefs_cant_guest"); 
				if(cantGuest >= 4) {
					NotificationsBar bar = new NotificationsBar(stage);
					bar.show(Tools.getString("max_guest_warning"));
				} else {
					loginMode = LoginMode.GUEST;
					loginAsGuest(pLoginModal, pLoadingModal, endingCallback);
					pLoginModal.close();					
				}
			}
		};		
		pLoginModal.show();		
	}

	
	public static void showEmailModal(final LoadingModal pLoadingModal, final Callback<Object> endingCallback, final EmailModal pEmailModal, final LoginModal pLoginModal) {
		// Resets the confirmed flag. Only the confirmation modal's positive path sets it back to
		// true.
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		prefs.putBoolean("prefs_confirmed_email_key", false);
		prefs.flush();

		pEmailModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				String email = (String) pCallbackValue;
				// Empty and malformed addresses get different messages, and the modal stays open
				// for a retry. Only a valid address closes it.
				if(!"".equals(email)) {
					if(Tools.isValidEmailAddress(email)) {
						processManualEmail(pLoadingModal, endingCallback, email);
						pEmailModal.close();
					} else {
						NotificationsBar b = new NotificationsBar(stage);
						b.toFront();
						b.show(Tools.getString("modal_email_valid_error_1"));
					}
					
				} else {
					NotificationsBar b = new NotificationsBar(stage);
					b.toFront();
					b.show(Tools.getString("modal_email_valid_error_2"));
				}
				// Runs on every outcome, so the keyboard is hidden even when validation fails.
				Gdx.input.setOnscreenKeyboardVisible(false);				
			}
		};		
		pEmailModal.negativeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				pEmailModal.close();
			}			
		};
		pEmailModal.show();
	}


	/**
	 * Do the manual email login method.
	 *  
	 * @param pLoadingModal
	 * @param endingCallback
	 * @param email
	 */
	private static void processManualEmail(final LoadingModal pLoadingModal, final Callback<Object> endingCallback, final String email) {
		pLoadingModal.show(Tools.getString("loading"));
		
		// add pending and remove from confirmed set
		try {
			JedisService.srem("users_confirmed", email, null);
			String json = ScreenManager.getJsonParser().getPendingJson(email, Profile.getProfile().lang);
			JedisService.rpush("users_pending", json, null);
		} catch(Exception e) {
			LogUtil.e(e);
		}
		
		// now, check if the user is already registered in redis
		JedisService.getProfile(email, new Callback<Profile>() {
			@Override
			public void onCallback(Profile value) {
				// No stored profile means a new account. It logs in at once, using a name cut from
				// the address prefix and the gender of the local profile. An existing account must
				// first confirm the address.
				if(value == null) {
					LogUtil.i("Manual email login profile is empty. Adding user to pending email list.");
					
					String name = Tools.getEmailPrefix(email); 
					name = Tools.cutName(name);
					
					LoginInfo previousInfo = new LoginInfo();
					previousInfo.emailId = email;
					previousInfo.name = name;
					previousInfo.gender = Gender.valueOf(Profile.getProfile().gender);
					
					info = previousInfo;
					processFinalLogin(pLoadingModal, endingCallback);
	
					
				} else {
					// Posted so the modal is built on the render thread.
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							showConfirmationEmailModal(pLoadingModal, endingCallback, email);
						}
					});
				}
			}
		});
	}	

	/**
	 * Confirm asks Redis whether the email is in the confirmed set, where a reply of "1" means
	 * yes. If it is, the login proceeds. If not, the address is queued again and this modal
	 * reopens, repeating until the player confirms or cancels.
	 */
	public static void showConfirmationEmailModal(final LoadingModal pLoadingModal, final Callback<Object> endingCallback, final String email) {
		pLoadingModal.close();
		final GenericModal genericModal = new GenericModal(stage);
		final Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");

		Callback<Object> positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				genericModal.close();

				pLoadingModal.show(Tools.getString("retrying"));
				LogUtil.i("Retrying with this email: " + email);

				JedisService.sismember("users_confirmed", email, new Callback<String>() {
					@Override
					public void onCallback(String pCallbackValue) {
						boolean isMember = "1".equals(pCallbackValue);

						if(isMember) {
							prefs.putBoolean("prefs_confirmed_email_key", true);
							prefs.flush();

							String name = Tools.getEmailPrefix(email); 
							name = Tools.cutName(name);

							LoginInfo previousInfo = new LoginInfo();
							previousInfo.emailId = email;
							previousInfo.name = name;
							previousInfo.gender = Gender.valueOf(Profile.getProfile().gender);

							info = previousInfo;
							processFinalLogin(pLoadingModal, endingCallback);
						} else {
							// add to queue again
							try {
								String json = ScreenManager.getJsonParser().getPendingJson(email, Profile.getProfile().lang);
								JedisService.rpush("users_pending", json, null);
							} catch(Exception e) { }
							
							pLoadingModal.close();

							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									showConfirmationEmailModal(pLoadingModal, endingCallback, email);
								}
							});
						}
					}
				});

			}
		};

		// Cancel ends the attempt without calling the ending callback and marks the device as not
		// logged in.
		Callback<Object> negativeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				genericModal.close();
				prefs.putBoolean("prefs_logged_in", false);
				prefs.putBoolean("prefs_guest_login_warning", false);
				prefs.flush();
			}
		};

		genericModal.positiveCallback = positiveCallback;
		genericModal.negativeCallback = negativeCallback;
		genericModal.show(Tools.getString("modal_confirm_email_title"), Tools.getString("modal_confirm_email_body", email), Tools.getString("confirm"), Tools.getString("cancel"));
		genericModal.toFront();
	}


	/**
	 * Do the guest login method
	 * @param pLoginModal
	 * @param pLoadingModal
	 * @param endingCallback
	 */
	public static void loginAsGuest(final LoginModal pLoginModal, final LoadingModal pLoadingModal, final Callback<Object> endingCallback) {
		// An existing guest session is reused without any Redis call. endingCallback is invoked
		// directly on this branch, so it must be non-null here.
		if(Tools.isUserGuest()) {
			LogUtil.i("User is already logged in as guest.");
			// user is already logged in as guest
			saveLoginInfo();
			pLoginModal.close();
			endingCallback.onCallback(1L);
		} else {
			pLoadingModal.show(Tools.getString("loading"));

			LogUtil.i("loggin in as guest...");

			try {
				// The Redis counter "identifier" supplies a unique guest number. An empty reply, a
				// non-numeric reply or 0 reports 0L to the ending callback.
				JedisService.incr("identifier", new Callback<String>() {
					@Override
					public void onCallback(String pCallbackValue) {
						LogUtil.i("***********");
						LogUtil.i("CALLBACK FOR GUEST: " + pCallbackValue);
						if(Tools.isValidString(pCallbackValue)) {
							int integer;
							try {
								integer = Integer.valueOf(pCallbackValue);
								if(integer == 0) {
									throw new Exception("incr was 0. Error.");
								}
							} catch(Exception e) {
								LogUtil.e(e);
								if(endingCallback != null) {
									endingCallback.onCallback(0L);
								}
								return;
							}
							
							Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
							int cantGuest = prefs.getInteger("prefs_cant_guest");
							// Counted only after a valid number arrives, so failed attempts don't
							// use up the guest limit checked in showLoginModal.
							cantGuest++;
							prefs.putInteger("prefs_cant_guest", cantGuest);
							prefs.flush();

							// For example, a counter reply of "42" gives
							// guest_42@guest-mail.example, which then keys the Redis profile.
							String email = "guest_" + integer + "@guest-mail.example";

							LoginInfo fakeInfo = new LoginInfo();
							fakeInfo.emailId = email;
							fakeInfo.name = Tools.getNoName();
							fakeInfo.gender = Gender.valueOf(Profile.getProfile().gender);

							info = fakeInfo;
							LogUtil.i("processFinalLogin for login...");
							processFinalLogin(pLoadingModal, endingCallback);
						} else {
							if(endingCallback != null) {
								endingCallback.onCallback(0L);
							}
						}
					}
				});
			} catch (Exception e) {
				LogUtil.e(e);
				if(endingCallback != null) {
					endingCallback.onCallback(0L);
				}
			}
		}
	}

	public static void processGooglePlayResponse(final LoadingModal pLoadingModal, final Callback<Object> endingCallback) {
		// Closes the loading modal that the email button opened for Google Play Services. A null
		// info then ends the attempt with no callback.
		pLoadingModal.close();
		if(info == null) {
			LogUtil.i("Google cancelled or failed");
		} else {
			processFinalLogin(pLoadingModal, endingCallback);
		}
	}

	/**
	 * Processes the information received from the Facebook login.
	 * If the data is correct, go login to redis.
	 * 
	 * @param pLoadingModal
	 * @param endingCallback
	 */
	public static void processFacebookResponse(final LoadingModal pLoadingModal, final Callback<Object> endingCallback) {		
		if(info == null) {
			LogUtil.i("processFacebookResponse: Facebook cancelled or failed");
		} else if(info != null && !info.login) {
			LogUtil.i("processFacebookResponse: Facebook logged out");
		} else {
			LogUtil.i("processFinalLogin");
			processFinalLogin(pLoadingModal, endingCallback);			
		}
	}

	/**
	 * This is actually the method that does the Game login. The previous methods just do the probe login 
	 * in 3rd parties. Once that we've got the data from 3rd. party, we procced with this.
	 * 
	 * After getting the data from different logins, do a query in Redis, if a profile is found, save it 
	 * locally. If not, create a new profile, and save it in Redis and locally.
	 * 
	 * @param pLoadingModal
	 * @param endingCallback
	 */
	public static void processFinalLogin(final LoadingModal pLoadingModal, final Callback<Object> endingCallback) {
		// A null modal is allowed; the loading UI is then skipped here and after the login.
		if(pLoadingModal != null) {
			pLoadingModal.show(Tools.getString("loading"));
		}
		// A null info throws on the first log line, and the catch below reports 0L.
		try {
			LogUtil.i("Email: " + info.emailId);
			LogUtil.i("Facebook id: " + info.facebookId);
			LogUtil.i("Login: " + info.login);
			LogUtil.i("Name: " + info.name);
			LogUtil.i("Gender: " + info.gender);

			JedisService.getProfile(info.emailId, new Callback<Profile>() {
				@Override
				public void onCallback(Profile pCallbackValue) {
					try {
						Profile profile;
						Profile redisValue = pCallbackValue;
						// A new account starts from Tools.createNewProfile with the login name and
						// email, a default avatar and an empty Facebook id. It also increments the
						// "profile_incr" counter.
						if(redisValue == null) {
							LogUtil.i("FIRST TIME: No redis profile found");						
							profile = Tools.createNewProfile();
							profile.name = info.name;
							profile.emailId = info.emailId;
							profile.avatar = "default_man";
							profile.facebookId = "";
							JedisService.incr("profile_incr", null);
						} else {
							LogUtil.i("REDIS profile found! Update it to Prefs.");
							profile = redisValue;
						}

						LogUtil.i("loginMode: " + loginMode);
						// Facebook logins overwrite gender, Facebook id and name even on existing
						// profiles, and map the Facebook id to the email in the "facebook_ids"
						// hash. Any other mode stores the literal string "null" as the Facebook
						// id.
						if(LoginMode.FACEBOOK.equals(loginMode)) {
							profile.gender = info.gender.toString();
							profile.facebookId = info.facebookId;
							profile.name = info.name;

							LogUtil.i("Setting to facebook ids: " + profile.emailId);
							JedisService.hset("facebook_ids", profile.facebookId, profile.emailId, null);
							ScreenManager.getPlatformUtils().trackEvent(Analytics.LOGIN.toString(), "Facebook", "success");
							
							if(profile.gender.equals("FEMALE")) {
								ScreenManager.getPlatformUtils().trackEvent(Analytics.LOGIN.toString(), "Woman", "success");
							} else {
								ScreenManager.getPlatformUtils().trackEvent(Analytics.LOGIN.toString(), "Man", "success");								
							}

						} else {
							ScreenManager.getPlatformUtils().trackEvent(Analytics.LOGIN.toString(), "Email", "success");							
							profile.facebookId = "null";
						}						

						// Both saves are started before success is reported to the ending
						// callback.
						profile.saveLocally();
						profile.saveInRedis();
						
						// Preferences, modal and callback work is posted to the render thread.
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								saveLoginInfo();
								if(pLoadingModal != null) {
									pLoadingModal.close();
								}
								if(endingCallback != null) {
									endingCallback.onCallback(1L);
								}	
							}
						});						
					} catch(Exception e) {
						// A failure here reports 0L, but the loading modal stays open.
						LogUtil.e(e);
						if(endingCallback != null) {
							endingCallback.onCallback(0L);
						}							
					}

				}
			});			
		} catch(Exception e) {
			LogUtil.e(e);			
			if(endingCallback != null) {
				endingCallback.onCallback(0L);
			}
		}
	}

	/**
	 * Marks the device as logged in with the current mode. loginMode must be non-null, or toString
	 * throws.
	 */
	public static void saveLoginInfo() {
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		prefs.putBoolean("prefs_logged_in", true);
		prefs.putString("prefs_login_mode", loginMode.toString());
		prefs.flush();
		LogUtil.i("saveLoginInfo");
	}
	
	/**
	 * 
	 * Processes the pending login result when the application resumes.
	 * 
	 * @param pLoadingModal
	 * @param endingCallback
	 */
	public static void doResume(final LoadingModal pLoadingModal, final Callback<Object> endingCallback) {
		LogUtil.i("doResume called, login action is: " + loginAction);
		
		// Modes other than Facebook and Google Play fall to default and do nothing. loginAction is
		// cleared after dispatch so a later resume won't process the same result again.
		if(loginMode != null && loginAction) {
			switch(loginMode) {
				case FACEBOOK:
					processFacebookResponse(pLoadingModal, endingCallback);
					break;
				case GOOGLE_PLAY_SERVICES:
					processGooglePlayResponse(pLoadingModal, endingCallback);
					break;
				default:
					break;
			}				
			loginAction = false;
		}
	}		
}
