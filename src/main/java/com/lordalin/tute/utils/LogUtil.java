/*
 * Writes debug, info and error lines through one libGDX Logger tagged "Tute". The short-form
 * methods log only when Configuration.testMode was set as the class loaded. info and remark prefix
 * each line with the seconds since the last info or remark call and the current Java heap in
 * megabytes.
 */
package com.lordalin.tute.utils;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Logger;

public class LogUtil {
	public static final String TAG = "Tute";
	private static final boolean DEBUG = Configuration.testMode;
	/**
	 * Start of the current timing interval. Only i(Object) and remark reset it, so d and e calls
	 * don't split intervals.
	 */
	private static long startTime = System.currentTimeMillis();
	private static final Logger logger = new Logger(TAG, Application.LOG_DEBUG);

	public static void d(Object value) {
		if(DEBUG) {
			logger.debug(String.valueOf(value));
		}
	}
	
	public static void i(Object value) {
		if(DEBUG) {
			// For example, 1500 ms since the last reset gives "1.50s", and a heap of 52428800
			// bytes gives "50.00M".
			long estimatedTime = System.currentTimeMillis() - startTime;
			double elapsedTime = (float) estimatedTime / 1000;
			String timeInfo = String.format("%2.2f", elapsedTime) + "s";
			double heap = (float) Gdx.app.getJavaHeap() / (1024f * 1024f);
			String memInfo = String.format("%4.2fM", heap);
			// A null value makes toString throw, and the catch logs "NULL" in its place.
			try {
				logger.info(timeInfo + " " + memInfo + " | " + value.toString());
			} catch(NullPointerException e) {
				logger.info(timeInfo + " " + memInfo + " | " + "NULL");				
			}
			startTime = System.currentTimeMillis();
		}
	}
	
	public static void remark(Object value) {
		if(DEBUG) {
			long estimatedTime = System.currentTimeMillis() - startTime;
			double elapsedTime = (float) estimatedTime / 1000;
			String timeInfo = String.format("%2.2f", elapsedTime) + "s";
			double heap = (float) Gdx.app.getJavaHeap() / (1024f * 1024f);
			String memInfo = String.format("%4.2fM", heap);
			String separator = "--------------------------";
			// With a null value, the three leading separators are already logged before toString
			// throws, so the output ends with a NULL line.
			try {
				logger.info(timeInfo + " " + memInfo + " | " + separator);
				logger.info(timeInfo + " " + memInfo + " | " + separator);
				logger.info(timeInfo + " " + memInfo + " | " + separator);
				logger.info(timeInfo + " " + memInfo + " | " + value.toString().toUpperCase());
				logger.info(timeInfo + " " + memInfo + " | " + separator);
				logger.info(timeInfo + " " + memInfo + " | " + separator);
				logger.info(timeInfo + " " + memInfo + " | " + separator);
			} catch(NullPointerException e) {
				logger.info(timeInfo + " " + memInfo + " | " + "NULL");				
			}
			startTime = System.currentTimeMillis();
		}
	}
	
	public static void e(Exception exception) {
		if(DEBUG) {
			logger.error("", exception);
		}
	}

	public static void e(Object value) {
		if(DEBUG) {
			logger.error(String.valueOf(value));
		}
	}
	
	/**
	 * These overloads ignore the test-mode flag, and their tag argument is unused.
	 */
	public static void i(String tag, String message) {
		logger.info(message);
	}
	public static void e(String tag, String message, Exception exception) {
		logger.error(message, exception);
	}
	public static void e(String tag, String message) {
		logger.error(message);
	}

}
