/*
 * Holds one backend reply, filled by Gson from JSON keys that match the field names.
 * get_json_as_map parses the json_returned text into a Map, or returns null when json_returned is
 * absent.
 */
package cyroto.mobile.satcacao.API;

import com.google.gson.Gson;

import java.util.Map;

/**
 * Clase para la recepción de datos
 */

public class Response {
    private boolean result;
    private int remote_id;
    private String query;
    private String msg;
    private String extended_msg;
    private String json_returned;
    public boolean success() {
        return result;
    }
    public String getMsg(){
        return msg;
    }
    public String getExtended_msg(){
        return extended_msg;
    }
    public String getQuery(){
        return query;
    }
    public int getRemote_id(){
        return remote_id;
    }
    public String getJson_returned(){
        return json_returned;
    }
    /**
     * Nested objects become LinkedTreeMap and numbers become Double, which is why callers strip
     * ".0".
     */
    public Map get_json_as_map(){
        return new Gson().fromJson(json_returned, Map.class);
    }
}
