/*
 * A Gson deserializer that unwraps the "sender" member of a JSON object and decodes it as the
 * requested type, building a fresh Gson instance for each call.
 */
package com.cysalix.app.model.api;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Deserializes the object found under the "sender" key, optionally
 * using a nested type adapter.
 */
public class SenderDesirializer<T> implements JsonDeserializer<T> {

    private final Object mNestedObject;
    private final Class mNestedClazz;

    public SenderDesirializer(Class nestedClazz, Object nestedDeserializer) {
        mNestedClazz = nestedClazz;
        mNestedObject = nestedDeserializer;
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT,
                         JsonDeserializationContext context) throws JsonParseException {

        // A non-object input makes getAsJsonObject throw; a missing "sender" gives null, and
        // fromJson then returns null.
        JsonElement content = json.getAsJsonObject().get("sender");
        GsonBuilder builder = new GsonBuilder();
        // The nested adapter is registered only when both constructor arguments are non-null.
        if (mNestedClazz != null && mNestedObject != null) {
            builder.registerTypeAdapter(mNestedClazz, mNestedObject);
        }
        // The passed context is not used, so adapters from the outer Gson do not apply to the
        // nested object.
        return builder.create().fromJson(content, typeOfT);
    }
}
