/*
 * Stand-in for the BaasBox SDK's BaasFile: bytes (and a file name) kept in the in-memory store (BaasStore),
 * served over HTTP by the server that BaasBox.init starts.
 */
package com.baasbox.android;

import android.net.Uri;
import android.util.Pair;

import com.baasbox.android.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BaasFile extends BaasObject {
    private String id;
    private String name;

    public BaasFile() {
    }

    private BaasFile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public JsonObject toJson() {
        return new JsonObject().put("id", id).put("fileName", name);
    }

    public BaasResult<BaasFile> uploadSync(InputStream stream) {
        try {
            return upload(BaasStore.readAll(stream));
        } catch (IOException e) {
            return BaasResult.failure("upload failed: " + e);
        }
    }

    public BaasResult<BaasFile> uploadSync(File file) {
        try (InputStream stream = new FileInputStream(file)) {
            name = file.getName();
            return upload(BaasStore.readAll(stream));
        } catch (IOException e) {
            return BaasResult.failure("upload failed: " + e);
        }
    }

    private BaasResult<BaasFile> upload(byte[] bytes) {
        synchronized (BaasStore.class) {
            id = BaasStore.newId();
            BaasStore.fileNames.put(id, name);
            BaasStore.fileBytes.put(id, bytes);
            return BaasResult.success(this);
        }
    }

    public static BaasResult<BaasFile> fetchSync(String id) {
        synchronized (BaasStore.class) {
            if (!BaasStore.fileBytes.containsKey(id)) return BaasResult.failure("file not found: " + id);
            return BaasResult.success(new BaasFile(id, BaasStore.fileNames.get(id)));
        }
    }

    /** The file's URL on the file server, as the app builds it from MyApp.FileURL. */
    public Uri getStreamUri() {
        BaasUser user = BaasUser.current();
        return Uri.parse("http://" + BaasBox.apiDomain + ":" + BaasBox.port + "/file/" + id
                + "?X-BAASBOX-APPCODE=" + BaasBox.appCode + "&X-BB-SESSION=" + (user == null ? null : user.getToken()));
    }

    /** Writes the bytes to path now; handler gets (this file, path) on the main thread. */
    public void download(String path, BaasHandler<Pair<BaasFile, String>> handler) {
        BaasResult<Pair<BaasFile, String>> result;
        byte[] bytes;
        synchronized (BaasStore.class) {
            bytes = BaasStore.fileBytes.get(id);
        }
        if (bytes == null) {
            result = BaasResult.failure("file not found: " + id);
        } else {
            try (OutputStream out = new FileOutputStream(path)) {
                out.write(bytes);
                result = BaasResult.success(new Pair<BaasFile, String>(this, path));
            } catch (IOException e) {
                result = BaasResult.failure("download failed: " + e);
            }
        }
        BaasResult.deliver(handler, result);
    }

    public BaasResult<Void> deleteSync() {
        return deleteSync(id);
    }

    public static BaasResult<Void> deleteSync(String id) {
        synchronized (BaasStore.class) {
            if (BaasStore.fileBytes.remove(id) == null) return BaasResult.failure("file not found: " + id);
            BaasStore.fileNames.remove(id);
            return BaasResult.success(null);
        }
    }

    /** Grants are not enforced; each is recorded in BaasStore.grants. */
    public BaasResult<Void> grantAllSync(Grant grant, String role) {
        BaasStore.grants.add(new JsonObject().put("id", id).put("grant", grant.name()).put("role", role));
        return BaasResult.success(null);
    }
}
