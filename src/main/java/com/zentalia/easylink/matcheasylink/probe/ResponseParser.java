/*
 * Turns a pairing reply, made of CRLF-separated header lines, into a map of device fields, and can
 * render such a map as a JSON-like string. parseResponse looks at other lines only after it finds
 * an EASYLINK status of 1. It then collects IP, MES, SECURITY_MODE and UUID and applies the
 * per-product acceptance rule.
 */
package com.zentalia.easylink.matcheasylink.probe;

import com.zentalia.easylink.EasylinkManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 解析easyLink请求过来的数据
 */

public class ResponseParser {
    public static String toJsonString(Map<String, Object> map) {
        if (null == map) {
            return "{}";
        }
        String json = "{";
        for (String key : map.keySet()) {
            json += "\"" + key + "\":\"" + map.get(key) + "\" ,";
        }
        if (json.endsWith(",")) {
            json = json.substring(0, json.length() - 1);
        }
        json += "}";
        return json;
    }

    /**
     * Returns null unless an EASYLINK line has status 1, an IP was found and the product rule
     * passes. MAINMUZO and LOCAL_TESTER need only the IP, ALIBABA also needs MES, and any other
     * productType gets null. A malformed LOCATION URL also yields null.
     */
    public static synchronized Map<String, Object> parseResponse(String receivedData) {
        String[] arrays = receivedData.split("\r\n");
        boolean pass = false;
        Map<String, Object> maps = new HashMap<String, Object>();
        for (String single : arrays) {
            if (single.startsWith("EASYLINK:")) {
                // Skips the 9-character tag plus one separator character, so "EASYLINK: 1" yields
                // "1".
                String status = single.substring(10).trim();
                if (status.equals("1")) {
                    pass = true;
                    maps.put("EASYLINK", "1");
                    break;
                }
            }
        }
        if (pass) {
            try {
                for (String info : arrays) {
                    if (info.startsWith("LOCATION")) {
                        //找到ip
                        String url = info.substring(10);
                        URL location = new URL(url);
                        String ip = location.getHost();
                        maps.put("IP", ip);
                    } else if (info.startsWith("MES")) {
                        String mes = info.substring(5);
                        maps.put("MES", mes);
                    } else if (info.startsWith("SERVER")) {
                        //找到mode
                        String mode = "http";
                        String temp = info.toLowerCase();
                        // Checked from most to least specific, since "https" is contained in both
                        // versioned names; a line with no https leaves "http".
                        if (temp.contains("https 3.0")) {
                            mode = "https 3.0";
                        } else if (temp.contains("https 2.0")) {
                            mode = "https 2.0";
                        } else if (temp.contains("https")) {
                            mode = "https";
                        }
                        maps.put("SECURITY_MODE", mode);
                    } else if (info.startsWith("USN")) {
                        String uuid = info.substring(5);
                        // Example: "USN: uuid:abc-123::urn:x" becomes "uuid:abc-123::urn:x", then
                        // "uuid:abc-123", then "abc-123" after the first colon.
                        uuid = uuid.split("::")[0].trim();
                        uuid = uuid.substring(uuid.indexOf(":") + 1);
                        maps.put("UUID", uuid);
                    }
                }
                if (maps.containsKey("IP")) {
                    if (EasylinkManager.productType == ProductType.MAINMUZO) {//主平 通过ip判断通过
                        return maps;
                    } else if (EasylinkManager.productType == ProductType.ALIBABA) {//阿里则要判断是否有mes字段
                        if (maps.containsKey("MES")) {
                            return maps;
                        }
                    } else if (EasylinkManager.productType == ProductType.LOCAL_TESTER) {//通过本地app测试发送easyLink
                        return maps;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
