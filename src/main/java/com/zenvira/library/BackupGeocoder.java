/*
 * Turns a latitude and longitude into Android Address objects by calling the Google Maps geocoding
 * web service directly over HTTP. The whole response body is read into a string and then parsed as
 * JSON; each entry of its results array becomes one Address carrying locality, state-level area,
 * country name and coordinates. Network failures reach the caller as IOException, and malformed or
 * incomplete JSON as JSONException.
 */
package com.zenvira.library;

import android.location.Address;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupGeocoder {

    public static final String TAG = "BackupGeocoder";

    public static List<Address> getStringFromLocation(double latitude, double longitude) throws IOException, JSONException {
        // Locale.ENGLISH keeps the decimal separator a dot, so 48.85 is sent as 48.850000 even
        // where the device locale writes commas; the language parameter is the default locale's
        // string form, such as en_US.
        String jsonURL = String.format(Locale.ENGLISH, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f"+"&sensor=true"+"&language="+Locale.getDefault(), latitude, longitude);
        Log.d(TAG, "Attempting to resolve location using: " + jsonURL);
        HttpGet httpGet = new HttpGet(jsonURL);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();

        org.apache.http.HttpEntity httpEntity;
        InputStream inputStream;
        try {
            response = client.execute(httpGet);
            httpEntity = response.getEntity();
            inputStream = httpEntity.getContent();
            try {
                InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
                int b;
                // Each decoded UTF-8 char is appended.
                while ((b = reader.read()) != -1) {
                    stringBuilder.append((char) b);
                }
            } finally {
                inputStream.close();
            }
        } finally {
            // Shutting down the connection manager in finally releases the client's connections
            // whether the request and read succeeded or threw.
            client.getConnectionManager().shutdown();
        }


        JSONObject jsonObject = new JSONObject();
        jsonObject = new JSONObject(stringBuilder.toString());

        List<Address> addressList = new ArrayList<Address>();
        final String OK_RESPONSE = "OK";
        // "results" is an array
        // Check for errors
        if(OK_RESPONSE.equalsIgnoreCase(jsonObject.getString("status"))){

            JSONArray results = jsonObject.getJSONArray("results");

            for(int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                Address addressInfo = new Address(Locale.getDefault());
                JSONArray componentAddressList = result.getJSONArray("address_components");
                for(int x = 0; x < componentAddressList.length(); x++) {
                    JSONObject addressComponent = componentAddressList.getJSONObject(x);
                    JSONArray typeList = addressComponent.getJSONArray("types");
                    // A component can list several types and each is checked; when two components
                    // share a type, the later one's long_name overwrites the earlier.
                    for(int y = 0; y < typeList.length(); y++) {
                        String type = typeList.getString(y);
                        if(type.equals("locality")) {
                            addressInfo.setLocality(addressComponent.getString("long_name"));
                        } else if(type.equals("administrative_area_level_1")) {
                            addressInfo.setAdminArea(addressComponent.getString("long_name"));
                        } else if(type.equals("country")) {
                            addressInfo.setCountryName(addressComponent.getString("long_name"));
                        }
                    }
                }
                // Every result needs geometry.location, otherwise getJSONObject throws
                // JSONException and no list is returned at all.
                addressInfo.setLatitude(result.getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
                addressInfo.setLongitude(result.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
                addressList.add(addressInfo);
            }
        }

        Log.d(TAG, "Returning address list of size: " + addressList.size());
        return addressList;
    }

}
