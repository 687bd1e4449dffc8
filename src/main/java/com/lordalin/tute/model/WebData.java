/*
 * A message envelope of string fields that all default to empty, turned to and from JSON by the
 * parser ScreenManager supplies. toWebData logs any parse exception and returns null, so callers
 * must check for null. toString yields the same JSON as getJson.
 */
package com.lordalin.tute.model;

import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.ScreenManager;

public class WebData {
    
    public String type = "";
    
    public String value = "";
    
    public String data = "";
    
    public String from = "";
    
    public String player = "";
    
    public String bot = "";
    
    public WebData(String type, String value, String data) {
        this.type = type;
        this.value = value;
        this.data = data;
    }
    
    public WebData() {
    }

    public static WebData toWebData(String pJson) {
        WebData data;
        try {
            data = ScreenManager.getJsonParser().parseWebDataFromJson(pJson);
        } catch (Exception e) {
            LogUtil.e(e);
            data = null;
        }
        return data;
    }
    
    public String getJson() {
        String s = ScreenManager.getJsonParser().parseWebData(this);
        return s;
    }
    
    @Override
    public String toString() {
        return this.getJson();
    }
    
}
