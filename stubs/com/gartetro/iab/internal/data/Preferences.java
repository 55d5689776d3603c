// Stand-in for the consent SDK's internals (not served here): the user's stored choice.
package com.gartetro.iab.internal.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Preferences {
    public boolean consent;
    public Map<String, Boolean> purposes;

    public Preferences(boolean consent, Map<String, Boolean> purposes) {
        this.consent = consent;
        this.purposes = purposes;
    }

    public String toJson() {
        try {
            return new JSONObject().put("consent", consent).put("purposes", new JSONObject(purposes)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Preferences fromJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        Map<String, Boolean> purposes = new HashMap<>();
        JSONObject p = obj.optJSONObject("purposes");
        if (p != null) {
            for (Iterator<String> keys = p.keys(); keys.hasNext(); ) {
                String key = keys.next();
                purposes.put(key, p.getBoolean(key));
            }
        }
        return new Preferences(obj.getBoolean("consent"), purposes);
    }
}
