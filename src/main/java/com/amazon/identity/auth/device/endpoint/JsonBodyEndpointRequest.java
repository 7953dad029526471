/*
 * Base for endpoint requests whose body is one JSON object. getHeaders returns a single
 * Content-Type: application/json header. buildRequestBody copies each pair of the inherited
 * headers field into that object as a string entry. A JSONException while building is rethrown as
 * AuthError with ERROR_BAD_PARAM.
 */
package com.amazon.identity.auth.device.endpoint;

import android.content.Context;
import android.util.Pair;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.dataobject.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonBodyEndpointRequest<T extends Response> extends EndpointRequest<T>
{
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String JSON_CONTENT_TYPE = "application/json";
    
    public JsonBodyEndpointRequest(final Context context, final AppInfo appInfo) {
        super(context, appInfo);
    }
    
    @Override
    protected List<Pair<String, String>> getHeaders() {
        final List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
        list.add(new Pair<String, String>(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE));
        return list;
    }
    
    @Override
    protected String buildRequestBody() throws AuthError {
        final JSONObject jsonObject = new JSONObject();
        try {
            // Pairs are added in list order and a repeated key keeps its last value; for example
            // (a,1),(b,2) gives {"a":"1","b":"2"}, and an empty list gives {}.
            for (final Pair<String, String> pair : this.headers) {
                jsonObject.put(pair.first, pair.second);
            }
            return jsonObject.toString();
        }
        catch (JSONException ex) {
            // The JSONException is kept as the cause, so callers only need to handle AuthError.
            throw new AuthError("Received JSONException while building request", ex, AuthError.ERROR_TYPE.ERROR_BAD_PARAM);
        }
    }
}
