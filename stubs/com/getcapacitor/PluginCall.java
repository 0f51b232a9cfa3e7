// Stand-in for Capacitor's class of the same name, written from this project's callers only.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** One call from the web app: its options, and the answer that goes back to the caller. */
public class PluginCall {
    /** Receives the answer: the data of a resolve, or the message of a reject. */
    public interface Callback {
        void resolved(JSObject data);

        void rejected(String message);
    }

    private final String methodName;
    private final JSObject data;
    private final Callback callback;

    public PluginCall(String methodName, JSObject data, Callback callback) {
        this.methodName = methodName;
        this.data = data == null ? new JSObject() : data;
        this.callback = callback;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name) {
        return getBoolean(name, null);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    public JSObject getObject(String name) {
        Object value = data.opt(name);
        try {
            return value instanceof JSONObject ? new JSObject(value.toString()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        callback.resolved(value);
    }

    public void reject(String message) {
        callback.rejected(message);
    }

    public void reject(String message, Exception error) {
        reject(message);
    }
}
