/*
 * Stand-in for the BaasBox SDK's Rest client (BaasBox.rest()). The app calls server plugins with it
 * (plugin/change.role, plugin/Notification.yes, plugin/ChatNotification.Send, plugin/referral.email), which send
 * pushes and mail from the server. Each call is recorded in BaasStore.restCalls as {"method", "endpoint", "body"}
 * and answered with success and its body (an empty object when it has none).
 */
package com.baasbox.android;

import com.baasbox.android.json.JsonObject;

import org.json.JSONException;

public class Rest {
    public enum Method {
        GET, POST
    }

    public BaasResult<JsonObject> sync(Method method, String endpoint) {
        return call(method, endpoint, null);
    }

    public void async(Method method, String endpoint, JsonObject body, BaasHandler<JsonObject> handler) {
        BaasResult.deliver(handler, call(method, endpoint, body));
    }

    private BaasResult<JsonObject> call(Method method, String endpoint, JsonObject body) {
        if (body == null) body = new JsonObject();
        JsonObject record = new JsonObject().put("method", method.name()).put("endpoint", endpoint);
        try {
            record.json().put("body", BaasStore.copy(body.json()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        BaasStore.restCalls.add(record);
        return BaasResult.success(body);
    }
}
