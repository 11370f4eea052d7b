/*
 * Stand-in for the BaasBox SDK's BaasDocument: a document of a collection in the in-memory store (BaasStore).
 * Saving a new one gives it its id, "_creation_date" and "_author" (the current user's name); deleting one also
 * deletes the links that end at it.
 */
package com.baasbox.android;

import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BaasDocument extends BaasObject {
    private final String collection;
    private final JSONObject data;

    public BaasDocument(String collection) {
        this(collection, new JSONObject());
    }

    BaasDocument(String collection, JSONObject data) {
        this.collection = collection;
        this.data = data;
    }

    public BaasDocument put(String name, String value) {
        return set(name, value);
    }

    public BaasDocument put(String name, JsonArray value) {
        return set(name, value.json());
    }

    private BaasDocument set(String name, Object value) {
        try {
            data.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public String getString(String name) {
        return toJson().getString(name);
    }

    public JsonArray getArray(String name) {
        return toJson().getArray(name);
    }

    @Override
    public String getId() {
        return getString("id");
    }

    public String getCreationDate() {
        return getString("_creation_date");
    }

    public String getAuthor() {
        return getString("_author");
    }

    @Override
    public JsonObject toJson() {
        return new JsonObject(data);
    }

    public BaasResult<BaasDocument> saveSync() {
        return saveSync(SaveMode.IGNORE_VERSION);
    }

    /**
     * The mode is ignored, since no version is stored: a save here never fails for a stale
     * version, as the SDK's CHECK_VERSION mode can.
     */
    public BaasResult<BaasDocument> saveSync(SaveMode mode) {
        synchronized (BaasStore.class) {
            try {
                if (getId() == null) {
                    data.put("id", BaasStore.newId());
                    data.put("_creation_date", BaasStore.now());
                    BaasUser author = BaasUser.current();
                    data.put("_author", author == null ? null : author.getName());
                } else {
                    JSONObject stored = BaasStore.documents.containsKey(collection) ? BaasStore.documents.get(collection).get(getId()) : null;
                    if (stored == null) return BaasResult.failure("document not found: " + getId());
                    data.put("_creation_date", stored.opt("_creation_date"));
                    data.put("_author", stored.opt("_author"));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            BaasStore.putDocument(collection, BaasStore.copy(data));
            return BaasResult.success(this);
        }
    }

    public static BaasResult<BaasDocument> fetchSync(String collection, String id) {
        synchronized (BaasStore.class) {
            Map<String, JSONObject> byId = BaasStore.documents.get(collection);
            JSONObject stored = byId == null ? null : byId.get(id);
            if (stored == null) return BaasResult.failure("document not found: " + collection + "/" + id);
            return BaasResult.success(new BaasDocument(collection, BaasStore.copy(stored)));
        }
    }

    public static BaasResult<List<BaasDocument>> fetchAllSync(String collection) {
        return fetchAllSync(collection, null);
    }

    public static BaasResult<List<BaasDocument>> fetchAllSync(String collection, BaasQuery.Criteria criteria) {
        synchronized (BaasStore.class) {
            List<JSONObject> rows = new ArrayList<>();
            Map<String, JSONObject> byId = BaasStore.documents.get(collection);
            if (byId != null) for (JSONObject stored : byId.values()) rows.add(BaasStore.copy(stored));
            List<BaasDocument> result = new ArrayList<>();
            try {
                for (JSONObject row : BaasQuery.select(criteria, rows)) result.add(new BaasDocument(collection, row));
            } catch (RuntimeException e) {
                return BaasResult.failure("bad query: " + e);
            }
            return BaasResult.success(result);
        }
    }

    public BaasResult<Void> deleteSync() {
        synchronized (BaasStore.class) {
            Map<String, JSONObject> byId = BaasStore.documents.get(collection);
            if (byId == null || byId.remove(getId()) == null) return BaasResult.failure("document not found: " + getId());
            for (Iterator<JSONObject> it = BaasStore.links.values().iterator(); it.hasNext(); ) {
                JSONObject link = it.next();
                if (getId().equals(link.optString("in")) || getId().equals(link.optString("out"))) it.remove();
            }
            return BaasResult.success(null);
        }
    }

    /** Grants are not enforced; each is recorded in BaasStore.grants. */
    public BaasResult<Void> grantAllSync(Grant grant, String role) {
        BaasStore.grants.add(new JsonObject().put("id", getId()).put("grant", grant.name()).put("role", role));
        return BaasResult.success(null);
    }
}
