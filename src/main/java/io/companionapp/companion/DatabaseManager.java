/*
 * Sends the app's login, contact, route and location requests to an HTTP API on a background
 * thread and hands each reply to a callback. Each instance carries an auth token and a query word.
 * The strings given to execute are routed by that word in doInBackground to one request method,
 * which builds form parameters, calls getRequest and turns the reply into the string that
 * AsyncCallback.onTaskCompleted receives on the UI thread. getRequest sends a POST, PUT or GET and
 * returns only the first line of the body, a "401ERROR" marker on status 401, or null on any
 * exception. sendParse stands apart, calling a Parse Cloud function and only logging the outcome.
 */
package io.companionapp.companion;

import android.os.AsyncTask;
import android.util.Log;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API Class which deals with Pseudo-RESTful API Requests
 */
public class DatabaseManager extends AsyncTask<String, Void, String> {

	/**
	 * Selects the operation in doInBackground's switch, so it must be non-null before execute
	 * runs, because a switch on a null String throws NullPointerException.
	 */
	private String query;
	/**
	 * Sent as "Token token=<token>" on every request; an empty string means no Authorization
	 * header is added.
	 */
	private String token;
    /**
     * Receives the result on the UI thread once doInBackground returns, including null and marker
     * strings.
     */
    private AsyncCallback callback;


    public DatabaseManager(String token, String query, AsyncCallback callback) {
        this.token = token;
        this.query = query;
        this.callback = callback;
    }

    /**
     * Calls the "storeLocationData" cloud function in the background with the given fields,
     * without using query, token or the AsyncTask flow. Longitude goes under the key "long", and
     * success or failure is only logged.
     */
    public void sendParse(String type, String name, String phone, Double lat, Double lon) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("name", name);
        params.put("phone", phone);
        params.put("lat", lat);
        params.put("long", lon);

        ParseCloud.callFunctionInBackground("storeLocationData", params, new FunctionCallback<Object>() {
            public void done(Object ratings, ParseException e) {
                if (e == null) {
                    Log.i("Companion", "Sent Parse Cloud object");
                } else {
                    Log.e("Companion", "Sending of Parse Cloud object failed: " + e.getMessage());
                }
            }
        });
    }
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    protected String doInBackground(String... info) {
        String response = "";
        // Each case reads fixed positions from info, so the caller's array must match the order
        // the target method expects; for example "update" takes route id, longitude, latitude. A
        // query with no case leaves the result as the empty string.
        switch (query) {
            case "accesscode":
                response = sendAccessCode(info[0], info[1]);
                break;
            case "verification":
                response = sendValidation(info[0], info[1]);
                break;
            case "contacts":
                // The whole array is passed because its length grows with the number of chosen
                // contacts.
                response = sendContacts(info);
                break;
            case "update":
                response = sendUpdate(info[0], info[1], info[2]);
                break;
            case "end":
                response = sendEnd(info[0], info[1]);
                break;
            case "ping":
                response = sendPing(info[0], info[1]);
                break;
            case "retrieve":
                response = retrieveCompanions();
                break;
            case "gender":
                response = sendNameGender(info[0], info[1], info[2]);
                break;
            case "push_token":
                response = sendPushToken(info[0]);
                break;
            case "confirm":
                response = sendConfirmation(info[0], info[1]);
                break;
            case "watchers":
                response = retrieveWatchers(info[0]);
                break;
            case "route":
                response = getRoute(info[0]);
                break;
            case "geoUpdate":
                response = sendGeoUpdate(info[0], info[1]);
			default:
				break;
		}
		return response;
	}

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Callers must tell apart null, "", "error", "401ERROR", "!ERROR..." and real data
        // themselves.
        callback.onTaskCompleted(result);
    }
	
    /**
     * Returns the user's integer "id" from the JSON reply as a decimal string. A failed request, a
     * non-JSON reply such as "401ERROR", or a missing "id" all end in null.
     */
    private String sendAccessCode(String phoneNumber, String countryCode) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user[phone_number]", phoneNumber));
        params.add(new BasicNameValuePair("user[country_code]", countryCode));

		try {
            String response = getRequest("sessions/login", params, "post");
            if (response != null) {
                JSONObject resp = new JSONObject(response);
                Log.d("Companion", resp.toString());
                return Integer.toString(resp.getInt("id"));
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The id argument is sent as the phone number. Returns the token, or "!ERROR" followed by the
	 * server's text, so a reply of {"error":"bad code"} yields "!ERRORbad code".
	 */
	private String sendValidation(String id, String code) {
		String responseValue = null;
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user[phone_number]", id));
        params.add(new BasicNameValuePair("user[access_code]", code));

		try {
            String response = getRequest("sessions/access_code", params, "post");
            if (response != null) {
                JSONObject resp = new JSONObject(response);
                if (resp.has("error")) {
                    responseValue = "!ERROR" + resp.getString("error");
                } else {
                    responseValue = resp.getString("token");
                }
            }
		} catch (JSONException e) {
            Log.e("Companion", e.getMessage());
        }
        return responseValue;
	}

	/**
	 * Makes two requests in order: contacts are posted first to get their server ids, then the
	 * route is posted with those ids, and only if the first reply arrived.
	 */
	private String sendContacts(String[] info) {
		//Send route info with selected contacts
        List<NameValuePair> params = new ArrayList<>();
		// info[0..7] hold route fields and contacts follow as name/phone pairs from index 8. The
		// bound length-1 drops an unpaired last element; with 12 elements the loop runs for i=8
		// and i=10, giving two contacts.
		for (int i = 8; i < info.length - 1; i += 2) {
            // The same keys repeat once per contact, so each name must stay directly before its
            // phone number.
            params.add(new BasicNameValuePair("contacts[][name]", info[i]));
            params.add(new BasicNameValuePair("contacts[][phone_number]", info[i + 1]));
		}

		try {
            String response = getRequest("contacts", params, "post");
            if (response != null) {
                JSONArray resp = new JSONArray(response);
                Log.d("Companion", resp.toString());
                params = new ArrayList<>();
                params.add(new BasicNameValuePair("route[longitude_start]", info[0]));
                params.add(new BasicNameValuePair("route[latitude_start]", info[1]));
                params.add(new BasicNameValuePair("route[longitude_end]", info[2]));
                params.add(new BasicNameValuePair("route[latitude_end]", info[3]));
                params.add(new BasicNameValuePair("route[travel_time]", info[4]));
                params.add(new BasicNameValuePair("route[arrival_text]", info[5]));
                params.add(new BasicNameValuePair("route[time_distance_text]", info[6]));
                params.add(new BasicNameValuePair("route[mode]", info[7]));
                for (int i = 0; i < resp.length(); i++) {
                    // Adds one contacts[][id] entry for each object in the first reply, read from
                    // that object's integer "id".
                    params.add(new BasicNameValuePair("contacts[][id]", Integer.toString(((JSONObject) resp.get(i)).getInt("id"))));
                }
                response = getRequest("routes", params, "post");
                if (response != null) {
                    JSONObject response2 = new JSONObject(response);
                    Log.d("Companion", response2.toString());
                    // Packs route id, "~", slug, "`" and the contacts JSON array into one string;
                    // id 42 with slug "x7" gives "42~x7`[...]", which callers split on those two
                    // characters.
                    return Integer.toString(response2.getInt("id")) + "~" + response2.getString("slug") + "`" + resp.toString();
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return null;
	}
	
	/**
	 * Marks the route complete with a PUT and passes force through unchanged. The reply comes back
	 * re-serialised by JSONObject, or null if it doesn't parse.
	 */
	private String sendEnd(String ID, String force) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("route[complete]", "true"));
        params.add(new BasicNameValuePair("force", force));

		try {
            String response = getRequest("routes/" + ID, params, "put");
            if (response != null) {
                JSONObject resp = new JSONObject(response);
                Log.d("Companion", resp.toString());
                return resp.toString();
            } else {
                Log.d("Companion", "Error contacting servers");
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The raw reply is returned unparsed, so "401ERROR" reaches the callback as is.
	 */
	private String sendUpdate(String ID, String longitude, String latitude) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("route[longitude_current]", longitude));
        params.add(new BasicNameValuePair("route[latitude_current]", latitude));
        String response =  getRequest("routes/" + ID, params, "put");
        if (response == null) {
            Log.d("Companion", "Error contacting servers");
            return null;
        }
        return response;
	}
	
	/**
	 * Posts the activity type to the route's broadcast endpoint and returns the raw reply.
	 */
	private String sendPing(String id, String activity) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("type", activity));
        String response = getRequest("routes/" + id + "/broadcast", params, "post");
        if (response == null) {
            Log.d("Companion", "Error contacting servers");
            return null;
        }
        return response;
	}

    /**
     * Returns the JSON array text of routes being watched, "error" for an empty array, and null
     * when the request fails or the reply is not a JSON array.
     */
    private String retrieveCompanions() {
        String response;
        try {
            response = getRequest("routes/watching", null, "get");
            if (response != null) {
                JSONArray resp = new JSONArray(response);
                Log.d("Companion", response);
                if (resp.length() == 0) {
                    response = "error";
                }
                return response;
            } else {
                Log.d("Companion", "Error contacting servers");
            }
        } catch (Exception e) {
            Log.e("Companion", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same result rules as retrieveCompanions, for the watchers of one route.
     */
    private String retrieveWatchers(String routeID) {
        String response;
        try {
            response = getRequest("routes/" + routeID + "/watchers", null, "get");
            if (response != null) {
                JSONArray resp = new JSONArray(response);
                Log.d("Companion", response);
                if (resp.length() == 0) {
                    response = "error";
                }
                return response;
            } else {
                Log.d("Companion", "Error contacting servers");
            }
        } catch (Exception e) {
            Log.e("Companion", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the raw reply, so a "401ERROR" marker is passed on rather than turned into null.
     */
    private String getRoute(String route_id) {
        try {
            String response = getRequest("routes/" + route_id, null, "get");
            if (response != null) {
                return response;
            } else {
                Log.e("Companion", "Error contacting servers");
            }
        } catch (Exception e) {
            Log.e("Companion", e.getMessage());
        }
        return null;
    }

    /**
     * Takes latitude first, the reverse of sendUpdate's longitude then latitude, so "geoUpdate"
     * callers put latitude in info[0].
     */
    private String sendGeoUpdate(String latitude, String longitude) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("latitude", latitude));
        params.add(new BasicNameValuePair("longitude", longitude));
        try{
            String response = getRequest("users/location", params, "put");
            if (response != null) {
                Log.d("Companion", response);
                return response;
            } else {
                Log.e("Companion", "Error contacting servers");
            }
        } catch (Exception e) {
            Log.e("Companion", e.getMessage());
        }

        return null;
    }

    /**
     * The reply is returned raw, but only once it has parsed as a JSON object; otherwise the
     * result is null.
     */
    private String sendNameGender(String id, String name, String gender) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user[name]", name));
        params.add(new BasicNameValuePair("user[gender]", gender));
        try{
            String response = getRequest("users/" + id, params, "put");
            if (response != null) {
                JSONObject resp = new JSONObject(response);
                Log.d("Companion", resp.toString());
                return response;
            } else {
                Log.d("Companion", "Error contacting servers");
            }
        } catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

    /**
     * The 401 marker is checked before parsing because it isn't JSON and would otherwise become
     * null, which lets callers tell a rejected token apart from other failures.
     */
    private String sendPushToken(String token) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user[push_token]", token));
        params.add(new BasicNameValuePair("user[device_type]", "android"));
        try{
            String response = getRequest("users/push_token", params, "post");
            if (response != null) {
                if (response.equals("401ERROR")) {
                    return "401ERROR";
                }
                JSONObject resp = new JSONObject(response);
                Log.d("Companion", resp.toString());
                return response;
            } else {
                Log.d("Companion", "Error contacting servers");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Adds the user as a watcher of the route; the raw reply is returned only if it parses as a
     * JSON object.
     */
    private String sendConfirmation(String userID, String routeID) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", userID));
        try{
            String response = getRequest("routes/" + routeID + "/watchers", params, "post");
            if (response != null) {
                JSONObject resp = new JSONObject(response);
                Log.d("Companion", resp.toString());
                return response;
            } else {
                Log.e("Companion", "Error contacting servers");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	
	/**
	 * Builds all three request kinds on one URI and runs just one: "post", "put", or GET for any
	 * other type. The base URL comes from the "companion.api" system property or its default, and
	 * suffix is appended directly, so the base must end with a slash.
	 */
	private String getRequest(String suffix, List<NameValuePair> nameValuePairs, String type) {
		HttpClient httpClient;
		HttpPost httpPost;
		HttpPut httpPut;
        HttpGet httpGet;
        try {
			httpClient = new DefaultHttpClient();
			httpPost = new HttpPost();
			httpPut = new HttpPut();
            httpGet = new HttpGet();
            URI uri = new URI(System.getProperty("companion.api", "https://livemap.api.example/") + suffix);
			httpPost.setURI(uri);
			httpPut.setURI(uri);
            httpGet.setURI(uri);
            // Null parameters leave POST and PUT without a body; the GET callers always pass null.
            if (nameValuePairs != null) {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            }
            httpPost.addHeader("Accept", "application/json");
            if (nameValuePairs != null) {
                httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            }
			httpPut.addHeader("Accept", "application/json");
            httpGet.addHeader("Accept", "application/json");
            // A null token throws here, and the catch below turns that into a null result.
            if (! token.equals("")) {
                httpPost.addHeader("Authorization", "Token token=" + token);
				httpPut.addHeader("Authorization", "Token token=" + token);
                httpGet.addHeader("Authorization", "Token token=" + token);
            }
			HttpResponse httpResponse;
			if (type.equals("post")) {
				httpResponse = httpClient.execute(httpPost);
			} else if (type.equals("put")) {
				httpResponse = httpClient.execute(httpPut);
			} else {
                httpResponse = httpClient.execute(httpGet);
            }
            // Only 401 is singled out; any other status falls through and its body is read as if
            // it had succeeded.
            if (httpResponse.getStatusLine().getStatusCode() == 401) {
                return "401ERROR";
            }
			BufferedReader response = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
			// Only the first line of the body is returned, so replies are expected to be
			// single-line JSON.
			String line = response.readLine();
			response.close();
			return line;
		} catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
