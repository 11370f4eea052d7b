/*
 * Stand-in for the BaasBox SDK's BaasLink: a labelled link between two objects of the in-memory store (BaasStore),
 * each a document or a user. createSync(label, a, b): in() returns a, out() returns b, each as it is now.
 * Queries on links see {id, label, _creation_date, out: <a's JSON>, in: <b's JSON>}: "out.x" reads what in()
 * returns and "in.x" what out() returns, as the app's queries and reads pair them.
 */
package com.baasbox.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class BaasLink {
    private final String inId;
    private final String outId;

    private BaasLink(JSONObject link) {
        inId = link.optString("in");
        outId = link.optString("out");
    }

    public BaasObject in() {
        return BaasStore.object(inId);
    }

    public BaasObject out() {
        return BaasStore.object(outId);
    }

    public static BaasResult<BaasLink> createSync(String label, String inId, String outId) {
        synchronized (BaasStore.class) {
            if (BaasStore.json(inId) == null || BaasStore.json(outId) == null)
                return BaasResult.failure("link end not found: " + inId + ", " + outId);
            try {
                JSONObject link = new JSONObject().put("id", BaasStore.newId()).put("label", label)
                        .put("in", inId).put("out", outId).put("_creation_date", BaasStore.now());
                BaasStore.links.put(link.getString("id"), link);
                return BaasResult.success(new BaasLink(link));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static BaasResult<List<BaasLink>> fetchAllSync(BaasQuery.Criteria criteria) {
        synchronized (BaasStore.class) {
            List<JSONObject> rows = new ArrayList<>();
            Map<JSONObject, JSONObject> linkOfRow = new IdentityHashMap<>();
            try {
                for (JSONObject link : BaasStore.links.values()) {
                    JSONObject a = BaasStore.json(link.optString("in")), b = BaasStore.json(link.optString("out"));
                    if (a == null || b == null) continue;
                    JSONObject row = new JSONObject().put("id", link.get("id")).put("label", link.get("label"))
                            .put("_creation_date", link.opt("_creation_date")).put("in", b).put("out", a);
                    rows.add(row);
                    linkOfRow.put(row, link);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            List<BaasLink> result = new ArrayList<>();
            try {
                for (JSONObject row : BaasQuery.select(criteria, rows)) result.add(new BaasLink(linkOfRow.get(row)));
            } catch (RuntimeException e) {
                return BaasResult.failure("bad query: " + e);
            }
            return BaasResult.success(result);
        }
    }
}
