// Stand-in for Capacitor's class of the same name, written from this project's callers only: the
// web app's side calls plugins by name and hears their events through it.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    /** The web side's listener for events that plugins send. */
    public interface EventListener {
        void onEvent(String pluginId, String eventName, JSObject data);
    }

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<EventListener> listeners = new ArrayList<>();
    private final Map<Integer, Runnable> permissionAnswers = new HashMap<>();
    private int nextRequestCode = 1;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = new WebView(activity);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create plugin " + pluginClass.getName(), e);
            }
        }
        for (Plugin plugin : plugins.values()) plugin.load();
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    /** Runs the plugin's public @PluginMethod of that name; an unknown plugin or method rejects. */
    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            call.reject("Plugin " + pluginId + " is not implemented");
            return;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("Method " + methodName + " is not implemented on " + pluginId);
            return;
        }
        // In this stub the method runs at once on the calling thread, unlike Capacitor, which
        // posts plugin calls to its own background handler thread.
        invoke(plugin, method, call);
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    void notifyListeners(String pluginId, String eventName, JSObject data) {
        for (EventListener listener : listeners) listener.onEvent(pluginId, eventName, data);
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int requestCode = nextRequestCode++;
        permissionAnswers.put(requestCode, () -> {
            try {
                Method callback = plugin.getClass().getDeclaredMethod(callbackName, PluginCall.class);
                callback.setAccessible(true);
                invoke(plugin, callback, call);
            } catch (NoSuchMethodException e) {
                call.reject("No permission callback " + callbackName);
            }
        });
        activity.requestPermissions(permissions, requestCode);
    }

    void onRequestPermissionsResult(int requestCode) {
        Runnable answer = permissionAnswers.remove(requestCode);
        if (answer != null) answer.run();
    }

    void onResume() {
        for (Plugin plugin : plugins.values()) plugin.handleOnResume();
    }

    void onPause() {
        for (Plugin plugin : plugins.values()) plugin.handleOnPause();
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }

    private static void invoke(Plugin plugin, Method method, PluginCall call) {
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            call.reject(e.getMessage());
        }
    }
}
