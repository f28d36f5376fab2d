/*
 * Gathers app and device values into a JSON payload and POSTs it to an endpoint named by a remote
 * JSON configuration, either on request or in a repeating loop. init stores the identity fields
 * and a per-install guid kept in SharedPreferences, and must come first because getRiskPayload
 * reads the package name from the stored context. readConfig copies the configuration's entries
 * into the same values map that getRiskPayload dumps and from which send reads endpoint_url, so no
 * endpoint is known until setConfigUrl is called or endpoint_url is set directly. All network
 * work, and every start and stop of the loop, runs on one background thread, so loop and
 * configRead are touched only there.
 */
package com.ebay.riskmodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The RiskModule library. The app creates it and calls init; the risk payload is then sent to the
 * endpoint that the configuration at the config url names, on the module's own background thread.
 */
public class RiskModule implements IRiskModule {
    private static final String TAG = "RiskModule";
    private static final String PREFERENCES = "com.ebay.riskmodule";
    private static final String PREFERENCE_GUID = "guid";
    private static final String KEY_ENDPOINT_URL = "endpoint_url";
    private static final String KEY_SEND_INTERVAL = "send_interval";
    /**
     * The loop interval in seconds, used when the configuration gives no numeric send_interval.
     */
    private static final int DEFAULT_SEND_INTERVAL = 60;

    // One thread runs every send, and every start and stop of the loop, in the order they come.
    private final ScheduledExecutorService background = Executors.newSingleThreadScheduledExecutor();
    /**
     * App threads write this map through setValue while the background thread reads it and fills
     * it from the configuration. ConcurrentHashMap refuses null values, which is why setValue
     * removes the key instead of storing null.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
    // The loop's send, which sends nothing while paused.
    private final Runnable loopSend = new Runnable() {
        public void run() {
            if (!paused) {
                send();
            }
        }
    };

    private Context context;
    private String appGUID;
    private SourceApp source;
    private String environment;
    private String site;
    private boolean useTLS;
    /**
     * Loaded from, or created into, SharedPreferences by init, so it survives across RiskModule
     * instances.
     */
    private String guid;
    /**
     * These are set on caller threads and read on the background thread.
     */
    private volatile String pairingId;
    private volatile String configUrl;
    /**
     * Set only after a successful read, so a failed read is retried on the next send.
     */
    private boolean configRead;
    private ScheduledFuture<?> loop;
    /**
     * Only the loop checks this; sendRiskPayload and resume(true) send even while paused.
     */
    private volatile boolean paused;

    public String init(Context context, String appGUID, SourceApp source, String site) {
        return init(context, appGUID, source, "LIVE", site);
    }

    public String init(Context context, String appGUID, SourceApp source, String environment, String collectionSite) {
        return init(context, appGUID, source, environment, collectionSite, false);
    }

    public String init(Context context, String appGUID, SourceApp source, String environment, String collectionSite, boolean useTLS) {
        return init(context, appGUID, source, environment, collectionSite, useTLS, null);
    }

    public String init(Context context, String appGUID, SourceApp source, String environment, String collectionSite, boolean useTLS, String forceRenewId) {
        return init(context, appGUID, source, environment, collectionSite, useTLS, forceRenewId, null);
    }

    public String init(Context context, String appGUID, SourceApp source, String environment, String collectionSite, boolean useTLS, String forceRenewId, String registrationId)
            throws IllegalArgumentException {
        if (context == null || appGUID == null || appGUID.isEmpty()) {
            throw new IllegalArgumentException("init needs a context and an appGUID");
        }
        this.context = context;
        this.appGUID = appGUID;
        this.source = source;
        this.environment = environment;
        this.site = collectionSite;
        this.useTLS = useTLS;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        guid = preferences.getString(PREFERENCE_GUID, null);
        // Boolean.parseBoolean returns true only for "true" in any case. Null, "false" or any
        // other text keeps the stored guid.
        if (guid == null || Boolean.parseBoolean(forceRenewId)) {
            guid = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once and writes to disk later, so a
            // second instance's init already sees the new guid.
            preferences.edit().putString(PREFERENCE_GUID, guid).apply();
        }
        // A null registrationId removes any earlier value under KEY_REGISTRATION_ID.
        setValue(KEY_REGISTRATION_ID, registrationId);
        return guid;
    }

    public String init(Context context, String appGUID, SourceApp source, String environment, String collectionSite, String userId) {
        // This variant has no TLS, no forced renewal and no registrationId, and a null userId
        // removes user_id.
        String key = init(context, appGUID, source, environment, collectionSite, false, null, null);
        setValue("user_id", userId);
        return key;
    }

    public void start() {
        background.execute(new Runnable() {
            public void run() {
                // The check runs on the single thread, so two start calls in a row queue two tasks
                // and the second finds the loop already set.
                if (loop == null) {
                    // The configuration is read before scheduling so that sendInterval sees its
                    // send_interval. The initial delay of 0 sends at once, and the fixed delay is
                    // counted from the end of one send to the start of the next.
                    readConfig();
                    loop = background.scheduleWithFixedDelay(loopSend, 0, sendInterval(), TimeUnit.SECONDS);
                }
            }
        });
    }

    public void stop() {
        background.execute(new Runnable() {
            public void run() {
                if (loop != null) {
                    // cancel(false) lets a send already running finish, so one payload can still
                    // arrive after stop.
                    loop.cancel(false);
                    loop = null;
                }
            }
        });
    }

    public void pause() {
        // The loop stays scheduled; its ticks simply skip sending.
        paused = true;
    }

    public String resume(boolean isActiveUsageInFrame) {
        paused = false;
        if (isActiveUsageInFrame) {
            // Queues an immediate send besides the loop's next tick.
            sendRiskPayload();
        }
        return guid;
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public JSONObject getRiskPayload() {
        JSONObject payload = new JSONObject();
        try {
            for (Map.Entry<String, Object> value : values.entrySet()) {
                // Values go in first, so a configuration or setValue entry named like a fixed
                // field, such as guid, is replaced by the field.
                payload.put(value.getKey(), value.getValue());
            }
            payload.put("guid", guid);
            payload.put("app_guid", appGUID);
            payload.put("source_app", source == null ? null : source.name());
            payload.put("environment", environment);
            payload.put("site", site);
            // org.json's put with a null value leaves the key out, so a removed pairing id or a
            // null environment is absent rather than null.
            payload.put("pairing_id", pairingId);
            payload.put("library_version", getLibraryVersion());
            payload.put("os_version", Build.VERSION.RELEASE);
            payload.put("device_model", Build.MODEL);
            payload.put("app_id", context.getPackageName());
            payload.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            // put throws JSONException, for example for a non-finite number.
            throw new IllegalStateException("A value can't go into the risk payload", e);
        }
        return payload;
    }

    public void sendRiskPayload() {
        background.execute(new Runnable() {
            public void run() {
                send();
            }
        });
    }

    public String getLibraryVersion() {
        Properties properties = new Properties();
        // The resource is looked up relative to RiskModule's package and reloaded on every call;
        // nothing is cached.
        try (InputStream input = RiskModule.class.getResourceAsStream("riskmodule.properties")) {
            properties.load(input);
        } catch (IOException e) {
            throw new IllegalStateException("The library's version can't be read", e);
        }
        return properties.getProperty("version");
    }

    public void setValue(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String generatePairingId(String email) throws IllegalArgumentException {
        if (email == null || email.isEmpty()) {
            throw new IllegalArgumentException("generatePairingId needs an email");
        }
        // A name-based UUID: the same email with the same guid always gives the same id, while a
        // renewed guid gives a different one.
        pairingId = UUID.nameUUIDFromBytes((email + guid).getBytes(StandardCharsets.UTF_8)).toString();
        return pairingId;
    }

    public String generatePairingId() {
        pairingId = UUID.randomUUID().toString();
        return pairingId;
    }

    public String getPairingID() {
        return pairingId;
    }

    public void removePairingId() {
        pairingId = null;
    }

    // Runs on the background thread.
    private void send() {
        // After one successful read this returns at once. Until then, every send retries the
        // configuration.
        readConfig();
        // The endpoint comes from values, so one set by setValue works with no configuration at
        // all.
        Object endpoint = values.get(KEY_ENDPOINT_URL);
        if (endpoint == null) {
            Log.w(TAG, "No endpoint_url is configured, so the risk payload is not sent");
            return;
        }
        try {
            request("POST", endpoint.toString(), getRiskPayload().toString());
        } catch (IOException e) {
            // A failed POST is only logged; nothing is retried until the next loop tick or
            // request.
            Log.e(TAG, "The risk payload was not sent", e);
        }
    }

    // Reads the configuration once, the first time a send needs it; its entries become values.
    private void readConfig() {
        if (configRead || configUrl == null) {
            return;
        }
        try {
            // The whole response body must be a JSON object. Every entry, including endpoint_url
            // and send_interval, becomes a value and so also travels in each payload.
            JSONObject config = new JSONObject(request("GET", configUrl, null));
            for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                String key = keys.next();
                setValue(key, config.get(key));
            }
            configRead = true;
        } catch (IOException | JSONException e) {
            // configRead stays false here, so the next send tries again.
            Log.e(TAG, "The configuration was not read from " + configUrl, e);
        }
    }

    private long sendInterval() {
        Object interval = values.get(KEY_SEND_INTERVAL);
        // A send_interval of 1 gives 1 second. The string "1" is not a Number and gives 60.
        return interval instanceof Number ? ((Number) interval).longValue() : DEFAULT_SEND_INTERVAL;
    }

    // With useTLS, nothing is read or sent over a url that is not https.
    private String request(String method, String url, String body) throws IOException {
        // The check is a case-sensitive prefix match on "https:". It applies to the configuration
        // GET as well as the payload POST.
        if (useTLS && !url.startsWith("https:")) {
            throw new IOException("useTLS is set and " + url + " is not https");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status of 300 or above becomes an IOException, which send and readConfig log.
            if (connection.getResponseCode() >= 300) {
                throw new IOException(method + " " + url + " answered " + connection.getResponseCode());
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    response.write(buffer, 0, n);
                }
            }
            return response.toString("UTF-8");
        } finally {
            // Runs after a success and after any exception alike.
            connection.disconnect();
        }
    }
}
