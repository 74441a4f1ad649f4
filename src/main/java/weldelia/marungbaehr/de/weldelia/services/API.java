package weldelia.marungbaehr.de.weldelia.services;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import weldelia.marungbaehr.de.weldelia.models.Manager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Client of the app's data server: the products it offers, and the data of the products asked
 * for, as JSON over HTTPS. The server's address is the system property "weldelia.server".
 */
public class API {
    public static final String SERVER_PROPERTY = "weldelia.server";
    private static final String DEFAULT_SERVER = "https://devotion-app.example";

    private static API _instance = null;

    public static API getInstance() {
        if (_instance == null) {
            _instance = new API();
        }
        return _instance;
    }

    public static String serverUrl() {
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }

    /**
     * Each product is an object with product_id, year, type and version. Throws when the server
     * can't be reached or answers with an error.
     */
    public JSONArray loadProducts() throws Exception {
        return new JSONArray(request("GET", "/api/products", null));
    }

    /**
     * Keys are product ids and values purchase tokens, null for free data. The answer holds
     * "products", each with its product fields, "purchased" and "data"; null on any failure.
     */
    public JSONObject loadJsonProductsForPurchases(HashMap<String, String> purchases) {
        try {
            JSONArray products = new JSONArray();
            for (Map.Entry<String, String> purchase : purchases.entrySet()) {
                JSONObject product = new JSONObject();
                product.put("product_id", purchase.getKey());
                if (purchase.getValue() != null) {
                    product.put("token", purchase.getValue());
                }
                products.put(product);
            }
            JSONObject body = new JSONObject();
            body.put("products", products);

            return new JSONObject(request("POST", "/api/purchases", body.toString()));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "loading the products' data failed", e);
        }
        return null;
    }

    private String request(String method, String path, String body) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(serverUrl() + path).openConnection();
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream output = connection.getOutputStream();
                output.write(body.getBytes("UTF-8"));
                output.close();
            }
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException(String.format("%s %s: HTTP %d", method, path, connection.getResponseCode()));
            }
            return Manager.getInstance().inputStreamToString(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
