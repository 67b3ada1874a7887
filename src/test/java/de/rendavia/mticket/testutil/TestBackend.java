/*
 * Builds backend JSON for tests and installs it straight into BackendManager through reflection.
 * json fills the keys Backend is parsed from and points them at http on localhost with the given
 * port. install parses that JSON with Gson, resets BackendManager's static fields, adds the
 * backend, checks it and runs initBackends. install fails if any field it resets is missing.
 */
package de.rendavia.mticket.testutil;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test-only: a backend from the test's own JSON, put in place behind the licence file. BackendManager
 * is marked as loaded (so R.raw.parsed_licenses is not read), its earlier backends are dropped, the
 * backend is added with addBackend and BackendManager picks the active one as it always does.
 */
public final class TestBackend {

    /**
     * Identifier of every backend json builds, and so the key install checks.
     */
    public static final String KEY = "test-backend";

    private TestBackend() {
    }

    /**
     * Backend JSON (keys as in Backend) for the stand-in shop server on http://localhost:port with
     * the test's client name and API key and the licences the test needs, e.g. "mobileShop.NativeLogin".
     */
    public static String json(int port, String clientName, String apiKey, String... licences) {
        // Licences are copied in order; none at all gives an empty list.
        JsonArray licenceList = new JsonArray();
        for (String licence : licences) {
            licenceList.add(licence);
        }
        // The port is nested in an object under mPort, as portNumber.
        JsonObject portObject = new JsonObject();
        portObject.addProperty("portNumber", port);
        JsonObject backend = new JsonObject();
        backend.addProperty("identifier", KEY);
        backend.addProperty("displayName", "Stand-in shop");
        backend.addProperty("backendType", "test");
        backend.addProperty("backendIsDefault", true);
        backend.addProperty("backendPosition", "0");
        backend.addProperty("webservice_protocol", "http");
        backend.addProperty("backendHost", "localhost");
        backend.add("mPort", portObject);
        backend.addProperty("clientName", clientName);
        backend.addProperty("applicationKey", apiKey);
        backend.addProperty("appTheme", "ThemeDefault");
        backend.addProperty("timezone", "Europe/Berlin");
        // the stand-in can't sign tickets with the real CA, so the signature check is not enforced
        backend.addProperty("signatureEnforceDate", 0);
        backend.add("licenses", licenceList);
        return backend.toString();
    }

    /** Builds the backend from the JSON (as BackendLoader parses it) and makes it the active one. */
    public static Backend install(Context context, String backendJson) {
        // Gson matches keys to Backend's fields and ignores keys it has no field for.
        Backend backend = new Gson().fromJson(backendJson, Backend.class);
        try {
            ((Map<?, ?>) field("sBackends").get(null)).clear();
            field("sDefaultBackendKey").set(null, null);
            field("activeBackend").set(null, null);
            field("sBackendsLoaded").setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            // Any missing field is reported as one IllegalStateException naming BackendManager.
            throw new IllegalStateException("BackendManager's fields changed", e);
        }
        BackendManager.addBackend(backend, context);
        // Checked by key after adding; invalid JSON fails here with the JSON in the message,
        // before initBackends runs.
        if (!BackendManager.isBackendKeyValid(context, backend.getKey())) {
            throw new IllegalArgumentException("Backend JSON is not valid (Backend.isValid): " + backendJson);
        }
        BackendManager.initBackends(context);
        return BackendManager.getActiveBackend();
    }

    private static Field field(String name) throws NoSuchFieldException {
        // Looked up on every call; the fields are static, so get and set take null as the
        // instance.
        Field field = BackendManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
