/*
 * Stand-in for the BaasBox server's data: users, documents by collection, links and files, kept in memory
 * in the app's process. Not part of the BaasBox SDK; the SDK stand-ins in this package read and write it.
 *
 * It starts from the JSON file named by the system property "baasbox.data" (unset: an empty store);
 * tests reload it with BaasStore.load(path) (null: empty). The file holds one object:
 * {
 *   "users": [ {"id": "u-admin", "password": "secret",
 *               "user": {"name": "admin", "status": "active"},
 *               "visibleByRegisteredUsers": {"userid": "u-admin", "firstname": "..", "email": "..", "role": "superadmin",
 *                                            "phone": "..", "image": "<file id or empty>", "registrationToken": "", "name": ".."}} ],
 *   "documents": { "<collection>": [ {"id": "..", "_creation_date": "2024-03-01T08:00:00.000+0000", "_author": "<user name>", ..fields} ] },
 *   "links": [ {"id": "..", "label": "post", "in": "<id that BaasLink.in() returns>", "out": "<id that out() returns>",
 *               "_creation_date": ".."} ],
 *   "files": [ {"id": "..", "name": "photo.png", "base64": "<the bytes>"} ]
 * }
 * A user's "id" is the id links use; the app reads it from visibleByRegisteredUsers.userid, so both hold the same value.
 * A link end is a document of any collection or a user. Queries on links see the ends the other way round:
 * "out.x" reads the object of "in" (what in() returns), "in.x" the object of "out".
 * Missing ids and creation dates are generated. Dates are "yyyy-MM-dd'T'HH:mm:ss.SSSZ" in UTC, so they sort as text.
 *
 * Calls the app makes to the server that have no data to keep are recorded for tests in restCalls
 * ({"method", "endpoint", "body"}), grants ({"id", "grant", "role"}) and resetMails (the e-mail addresses).
 */
package com.baasbox.android;

import com.baasbox.android.json.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public final class BaasStore {
    public static final List<JsonObject> restCalls = Collections.synchronizedList(new ArrayList<JsonObject>());
    public static final List<JsonObject> grants = Collections.synchronizedList(new ArrayList<JsonObject>());
    public static final List<String> resetMails = Collections.synchronizedList(new ArrayList<String>());

    static final Map<String, JSONObject> users = new LinkedHashMap<>();        // by user name
    static final Map<String, String> passwords = new LinkedHashMap<>();        // by user name
    static final Map<String, Map<String, JSONObject>> documents = new LinkedHashMap<>(); // collection -> id -> document
    static final Map<String, JSONObject> links = new LinkedHashMap<>();        // by id
    static final Map<String, String> fileNames = new LinkedHashMap<>();        // by id
    static final Map<String, byte[]> fileBytes = new LinkedHashMap<>();        // by id
    private static long lastMillis;

    static {
        load(System.getProperty("baasbox.data"));
    }

    private BaasStore() {
    }

    /** Empties the store, the records and the session, then reads the data file at path (none if null). */
    public static synchronized void load(String path) {
        users.clear(); passwords.clear(); documents.clear(); links.clear(); fileNames.clear(); fileBytes.clear();
        restCalls.clear(); grants.clear(); resetMails.clear();
        BaasUser.current = null;
        if (path == null) return;
        try (InputStream in = new FileInputStream(path)) {
            JSONObject data = new JSONObject(new String(readAll(in), "UTF-8"));
            JSONArray list = data.optJSONArray("users");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject u = list.getJSONObject(i);
                String name = u.getJSONObject("user").getString("name");
                passwords.put(name, (String) u.remove("password"));
                if (!u.has("id")) u.put("id", newId());
                users.put(name, u);
            }
            JSONObject collections = data.optJSONObject("documents");
            for (Iterator<String> it = collections == null ? null : collections.keys(); it != null && it.hasNext(); ) {
                String collection = it.next();
                list = collections.getJSONArray(collection);
                for (int i = 0; i < list.length(); i++) putDocument(collection, stamp(list.getJSONObject(i)));
            }
            list = data.optJSONArray("links");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject link = stamp(list.getJSONObject(i));
                links.put(link.getString("id"), link);
            }
            list = data.optJSONArray("files");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject f = list.getJSONObject(i);
                String id = f.optString("id", newId());
                fileNames.put(id, f.optString("name", null));
                fileBytes.put(id, Base64.getDecoder().decode(f.getString("base64")));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("BaasBox data file " + path + ": " + e, e);
        }
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    /** A creation date later than every one handed out before, so creation order is also date order. */
    static synchronized String now() {
        lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(lastMillis));
    }

    private static JSONObject stamp(JSONObject o) throws JSONException {
        if (!o.has("id")) o.put("id", newId());
        if (!o.has("_creation_date")) o.put("_creation_date", now());
        return o;
    }

    static void putDocument(String collection, JSONObject document) {
        Map<String, JSONObject> byId = documents.get(collection);
        if (byId == null) documents.put(collection, byId = new LinkedHashMap<>());
        byId.put(document.optString("id"), document);
    }

    static synchronized JSONObject userById(String id) {
        for (JSONObject u : users.values()) if (id.equals(u.optString("id"))) return u;
        return null;
    }

    static synchronized String collectionOf(String documentId) {
        for (Map.Entry<String, Map<String, JSONObject>> e : documents.entrySet())
            if (e.getValue().containsKey(documentId)) return e.getKey();
        return null;
    }

    /** The JSON of the document or user with this id as it is now (not a copy), or null. */
    static synchronized JSONObject json(String id) {
        String collection = collectionOf(id);
        return collection != null ? documents.get(collection).get(id) : userById(id);
    }

    /** The document or user with this id as it is now, as the SDK object, or null. */
    static synchronized BaasObject object(String id) {
        String collection = collectionOf(id);
        if (collection != null) return new BaasDocument(collection, copy(documents.get(collection).get(id)));
        JSONObject u = userById(id);
        return u == null ? null : new BaasUser(copy(u));
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
