/*
 * Stand-in for the BaasBox SDK's BaasObject: what BaasLink.in() and out() return (a document or a user),
 * and the base of BaasDocument, BaasUser and BaasFile.
 */
package com.baasbox.android;

import com.baasbox.android.json.JsonObject;

public abstract class BaasObject {
    public abstract String getId();

    public abstract JsonObject toJson();

    public BaasDocument asDocument() {
        return (BaasDocument) this;
    }

    public BaasFile asFile() {
        return (BaasFile) this;
    }
}
