/*
 * Wraps org.json's JSONObject so that no put or get call throws: each override delegates to the
 * superclass inside a try block and, on any exception, falls back to a default. Failed puts return
 * this, so chained calls continue. Getters return null, false or 0, which callers cannot tell
 * apart from a stored value of the same kind. The no-arg constructor also replaces the backing map
 * by reflection, and optInteger adds a nullable integer read.
 */
package json;

import com.js.jscom.utils.ReflectionUtil;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectFixed extends JSONObject {
    public JSONObjectFixed() {
        // swap the backing map for a LinkedHashMap so keys keep insertion order
        ReflectionUtil.setDeclaredFiled(this, new LinkedHashMap(), "nameValuePairs");
    }

    /**
     * Only the no-arg constructor swaps the map; this one keeps whatever map super(json) builds,
     * and a parse failure still throws JSONException.
     */
    public JSONObjectFixed(String json) throws JSONException {
        super(json);
    }


    /**
     * The cast holds because super.put returns this object; any failure, such as a null name, is
     * swallowed and nothing is stored.
     */
    @Override
    public JSONObjectFixed put(String name, boolean value) {
        try {
            return (JSONObjectFixed) super.put(name, value);
        } catch (Exception e) {
            return this;
        }
    }

    /**
     * A NaN or infinite value makes super.put throw, so the value is silently dropped and any
     * earlier value under name stays.
     */
    @Override
    public JSONObjectFixed put(String name, double value) {
        try {
            return (JSONObjectFixed) super.put(name, value);
        } catch (Exception e) {
            return this;
        }
    }

    @Override
    public JSONObjectFixed put(String name, int value) {
        try {
            return (JSONObjectFixed) super.put(name, value);
        } catch (Exception e) {
            return this;
        }
    }

    @Override
    public JSONObjectFixed put(String name, long value) {
        try {
            return (JSONObjectFixed) super.put(name, value);
        } catch (Exception e) {
            return this;
        }
    }

    @Override
    public JSONObjectFixed put(String name, Object value) {
        try {
            return (JSONObjectFixed) super.put(name, value);
        } catch (Exception e) {
            return this;
        }
    }

    @Override
    public JSONObjectFixed putOpt(String name, Object value) {
        try {
            return (JSONObjectFixed) super.putOpt(name, value);
        } catch (Exception e) {
            return this;
        }
    }


    /**
     * A missing key yields null instead of JSONException, while a key holding JSONObject.NULL
     * still returns that sentinel.
     */
    @Override
    public Object get(String name) {
        try {
            return super.get(name);
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public boolean getBoolean(String name){
        try {
            return super.getBoolean(name);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A missing or non-numeric value returns 0, which is the same as a stored 0.
     */
    @Override
    public double getDouble(String name){
        try {
            return super.getDouble(name);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int getInt(String name){
        try {
            return super.getInt(name);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public long getLong(String name){
        try {
            return super.getLong(name);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * super.getString coerces non-string values to text, so in practice only a missing key gives
     * null here.
     */
    @Override
    public String getString(String name){
        try {
            return super.getString(name);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public JSONArray getJSONArray(String name){
        try {
            return super.getJSONArray(name);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public JSONObject getJSONObject(String name){
        try {
            return super.getJSONObject(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * isNull is true for a missing key or JSONObject.NULL, which gives null; otherwise optInt
     * coerces, so {"a":5} and {"a":"5"} give 5 and {"a":"x"} gives 0.
     */
    public Integer optInteger(String name){
        if(isNull(name))return null;
        return optInt(name);
    }

}
