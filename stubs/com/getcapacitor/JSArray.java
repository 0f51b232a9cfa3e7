// Stand-in for Capacitor's class of the same name, written from this project's callers only.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
