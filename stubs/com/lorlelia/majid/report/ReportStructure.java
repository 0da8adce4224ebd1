// Stand-in for DownloadManagerPro's task report (masked package com.lorlelia.majid): the status of one
// task as the app reads it through toJsonObject() ("state", "saveAddress", "fileSize", ...).
package com.lorlelia.majid.report;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportStructure {
    public int id;
    public String name;
    public int state;
    public String url;
    public long fileSize;
    public long downloadLength;
    public double percent;
    public String saveAddress;
    public boolean priority;
    public boolean thumbnail;

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("state", state);
            json.put("url", url);
            json.put("fileSize", fileSize);
            json.put("downloadLength", downloadLength);
            json.put("percent", percent);
            json.put("saveAddress", saveAddress);
            json.put("priority", priority);
            json.put("thumbnail", thumbnail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
