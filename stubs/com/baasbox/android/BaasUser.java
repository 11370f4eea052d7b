/*
 * Stand-in for the BaasBox SDK's BaasUser, against the in-memory store (BaasStore). Login checks the password
 * and fails with "unauthorized"; a successful one makes a session token and the current user.
 * As toJson() and queries see it, a user is {id, user: {name, status}, visibleByRegisteredUsers: {...}};
 * getScope(Scope.REGISTERED) is the last object.
 */
package com.baasbox.android;

import com.baasbox.android.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BaasUser extends BaasObject {
    static volatile BaasUser current;

    public enum Scope {
        REGISTERED
    }

    private final String name;
    private String id;
    private String status;
    private String password;
    private String token;
    private JSONObject registered = new JSONObject();

    private BaasUser(String name) {
        this.name = name;
    }

    /** A user as the store holds it (toJson() form). */
    BaasUser(JSONObject json) {
        this(json.optJSONObject("user").optString("name"));
        fill(json);
    }

    private void fill(JSONObject json) {
        id = json.optString("id");
        status = json.optJSONObject("user").optString("status");
        JSONObject scope = json.optJSONObject("visibleByRegisteredUsers");
        registered = scope != null ? scope : new JSONObject();
    }

    public static BaasUser withUserName(String name) {
        return new BaasUser(name);
    }

    public static BaasUser current() {
        return current;
    }

    public BaasUser setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * The scope argument is ignored in this stub, which always returns a live view of the
     * registered-users part that saveSync later stores. In the SDK each Scope value names its own
     * part of the user.
     */
    public JsonObject getScope(Scope scope) {
        return new JsonObject(registered);
    }

    @Override
    public JsonObject toJson() {
        try {
            JSONObject json = new JSONObject().put("id", id)
                    .put("user", new JSONObject().put("name", name).put("status", status))
                    .put("visibleByRegisteredUsers", registered);
            return new JsonObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * This stub runs the whole login at once on the calling thread and posts only the result to
     * the main thread. The SDK sends the request in the background and returns a RequestToken.
     */
    public void login(BaasHandler<BaasUser> handler) {
        BaasResult.deliver(handler, loginSync());
    }

    public BaasResult<BaasUser> loginSync() {
        synchronized (BaasStore.class) {
            JSONObject stored = BaasStore.users.get(name);
            if (stored == null || password == null || !password.equals(BaasStore.passwords.get(name)))
                return BaasResult.failure("unauthorized: wrong user name or password");
            fill(BaasStore.copy(stored));
            token = UUID.randomUUID().toString();
            current = this;
            return BaasResult.success(this);
        }
    }

    /**
     * This stub only drops the local session and token and sends nothing to a server, unlike the
     * SDK's logout.
     */
    public BaasResult<Void> logoutSync() {
        if (current == this) current = null;
        token = null;
        return BaasResult.success(null);
    }

    /** Stores the registered scope as it is now. */
    public BaasResult<BaasUser> saveSync() {
        synchronized (BaasStore.class) {
            JSONObject stored = BaasStore.users.get(name);
            if (stored == null) return BaasResult.failure("user not found: " + name);
            try {
                stored.put("visibleByRegisteredUsers", BaasStore.copy(registered));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return BaasResult.success(this);
        }
    }

    public BaasResult<Void> changePasswordSync(String newPassword) {
        synchronized (BaasStore.class) {
            if (!BaasStore.users.containsKey(name)) return BaasResult.failure("user not found: " + name);
            BaasStore.passwords.put(name, newPassword);
            password = newPassword;
            return BaasResult.success(null);
        }
    }

    /** A known user name or e-mail address gets a reset mail, recorded in BaasStore.resetMails. */
    public static BaasResult<Void> requestPasswordResetSync(String nameOrEmail) {
        synchronized (BaasStore.class) {
            for (JSONObject user : BaasStore.users.values()) {
                String email = user.optJSONObject("visibleByRegisteredUsers").optString("email");
                if (nameOrEmail.equals(user.optJSONObject("user").optString("name")) || nameOrEmail.equals(email)) {
                    BaasStore.resetMails.add(email);
                    return BaasResult.success(null);
                }
            }
            return BaasResult.failure("user not found: " + nameOrEmail);
        }
    }

    public static BaasResult<BaasUser> fetchSync(String name) {
        synchronized (BaasStore.class) {
            JSONObject stored = BaasStore.users.get(name);
            if (stored == null) return BaasResult.failure("user not found: " + name);
            return BaasResult.success(new BaasUser(BaasStore.copy(stored)));
        }
    }

    public static BaasResult<List<BaasUser>> fetchAllSync(BaasQuery.Criteria criteria) {
        synchronized (BaasStore.class) {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject stored : BaasStore.users.values()) rows.add(BaasStore.copy(stored));
            List<BaasUser> result = new ArrayList<>();
            try {
                for (JSONObject row : BaasQuery.select(criteria, rows)) result.add(new BaasUser(row));
            } catch (RuntimeException e) {
                return BaasResult.failure("bad query: " + e);
            }
            return BaasResult.success(result);
        }
    }
}
