/*
 * Gson deserializer that reads the JSON object's "type" member and hands the same object back to
 * the context as Point for "Point" or PolygonGeometry for "Polygon".
 */
package com.quadarix.mapssdk;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

final class GeometryDeserializer implements JsonDeserializer {

    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context ) throws JsonParseException
    {
        Object result = null;

        // getAsJsonObject throws when the element is not a JSON object, so arrays and primitives
        // fail here instead of producing null.
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement typeJson = jsonObject.get("type");

        if ( typeJson != null ) {
            String type = typeJson.getAsString();
            switch (type) {
                case "Point":
                    result = context.deserialize(jsonObject, Point.class);
                    break;

                case "Polygon":
                    result = context.deserialize(jsonObject, PolygonGeometry.class);
                    break;

                // Any other type string yields null rather than an error, which is also the result
                // when the "type" member is absent.
                default:
                    result = null;
                    break;
            }
        }

        return result;
    }
}
