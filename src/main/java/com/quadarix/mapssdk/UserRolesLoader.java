/*
 * Sets up an MPDataLoader for user roles: it is cacheable under its own cache key, has its own job
 * and retry-job ids, and loads through fetch with the request built in the constructor. Both parse
 * methods use Gson to turn JSON into an ArrayList of UserRole, one from a string and one from a
 * stream.
 */
package com.quadarix.mapssdk;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

final class UserRolesLoader extends MPDataLoader {

    UserRolesLoader() {
        cacheable = true;
        cacheKey = "_userroles_";

        jobId = 1038;
        retryJobId = 1039;

        loadRequest = LoadRequest.createUserRoles(null, null);
    }

    @Override
    protected final void loadData(OnMPDataReadyListener listener) {
        fetch(loadRequest, listener);
    }

    @Override
    protected final Object parseString(String json) throws IOException, JsonIOException, JsonSyntaxException {
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<ArrayList<UserRole>>() {
        }.getType());
    }

    @Override
    protected final Object parseStream(InputStream stream) throws IOException, JsonIOException, JsonSyntaxException {
        Gson gson = new Gson();
        // The reader decodes with the platform default charset.
        return gson.fromJson(new InputStreamReader(stream), new TypeToken<ArrayList<UserRole>>() {
        }.getType());
    }
}
