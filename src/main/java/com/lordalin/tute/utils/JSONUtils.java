/*
 * Wraps a message type with either a value or a data payload into a WebData, leaving the other
 * field empty.
 */
package com.lordalin.tute.utils;

import com.lordalin.tute.enums.MessageType;
import com.lordalin.tute.model.WebData;

public class JSONUtils {

	public static WebData getObject(MessageType pType, String pValue) {
		return new WebData(pType.toString(), pValue, "");
	}

	public static WebData getObjectData(MessageType pType, String pData) {
		return new WebData(pType.toString(), "", pData);
	}
}
