/*
 * Wraps one PubNub client for BackgroundTasks: postUpdate publishes the user's position,
 * channelHistory reads a channel's last 100 messages as a route, and the watch methods subscribe
 * to or leave a companion's channel. Incoming messages and history are parsed from latitude and
 * longitude strings into LatLng and handed back to BackgroundTasks, which forwards them to the
 * Home screen. The isWatching flag gates both joining and delivery, so one watch is tracked at a
 * time.
 */
package io.companionapp.companion;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the PubNub connection.
 * <p/>
 * The user's location is published to its channel (slug) and to the general
 * channel. A companion's channel can be watched for live location updates,
 * and its history fetched as a route.
 */

public class ConnectionManager {
    private String token;
    private BackgroundTasks backgroundTasks;
    private Pubnub pubnub;
    private boolean isWatching;

    public ConnectionManager(String token, BackgroundTasks backgroundTasks) {
        this.token = token;
        this.backgroundTasks = backgroundTasks;
        pubnub = new Pubnub(
                backgroundTasks.getResources().getString(R.string.pubnub_publish_key),
                backgroundTasks.getResources().getString(R.string.pubnub_subscribe_key)
        );
        // "host:port" of another PubNub origin, such as the stand-in.
        String origin = System.getProperty("companion.pubnub");
        // The property is split at its last dot: text before it becomes the origin and text after
        // it the domain, so "a.b.c" gives origin "a.b" and domain "c". Cache busting is turned off
        // so the chosen origin is kept.
        if (origin != null) {
            pubnub.setCacheBusting(false);
            pubnub.setOrigin(origin.substring(0, origin.lastIndexOf('.')));
            pubnub.setDomain(origin.substring(origin.lastIndexOf('.') + 1));
        }
    }

    private void leaveRoom(String slug) {
        Log.i("Companion", "Leaving room: " + slug);
        pubnub.unsubscribe(slug);
    }

    private void connectRoom(String slug) {
        try {
            Log.i("Companion", "Joining room: " + slug);
            pubnub.subscribe(slug, new Callback() {

                @Override
                public void successCallback(String channel, Object message) {
                    // Messages that arrive after stopWatchingCompanion has cleared the flag are
                    // dropped.
                    if (isWatching) {
                        Log.i("Companion", "Updating Companion socket on channel: " + channel);
                        // The cast expects a JSON object payload, the shape postUpdate publishes.
                        handleCompanionUpdate(((JSONObject) message).toString());
                    }
                }

                @Override
                public void errorCallback(String channel, PubnubError error) {
                    Log.e("Companion", "SUBSCRIBE : ERROR on channel " + channel
                            + " : " + error.toString());
                }
            });
        } catch (Exception e) {
            Log.e("Companion", e.getMessage());
        }
    }

    public void postUpdate(String slug,
                           String latitude,
                           String longitude,
                           String phone,
                           int userID,
                           String userName,
                           String status) {
        try {
            JSONObject outgoing = new JSONObject();
            outgoing.put("latitude", latitude);
            outgoing.put("longitude", longitude);
            outgoing.put("phone", phone);
            outgoing.put("status", status);
            outgoing.put("user_id", userID);
            outgoing.put("name", userName);
            // Results are ignored through an empty Callback. The message also goes to the general
            // channel unless slug already is that channel, so it is never sent there twice.
            pubnub.publish(slug, outgoing, new Callback() {});

            if(!slug.equals(Companion.GEN_SLUG)) {
                pubnub.publish(Companion.GEN_SLUG, outgoing, new Callback() {});
            }
        } catch (Exception e) {
            Log.e("Companion", e.getMessage());
        }
    }

    public void channelHistory(String slug) {
        // The reply is an array whose first element holds the messages; each one yields a LatLng
        // in order, and an empty reply publishes nothing.
        pubnub.history(slug, 100, new Callback() {
            @Override
            public void successCallback(String channel, Object message){
                try {
                    JSONArray jRouteHistory = (JSONArray) message;
                    if (jRouteHistory.length() > 0) {
                        JSONArray routeHistory = (JSONArray) jRouteHistory.get(0);
                        ArrayList<LatLng> history = new ArrayList<LatLng>();
                        Log.d("Companion", "Channel history received for: " + channel);
                        for (int i = 0; i < routeHistory.length(); i++) {
                            history.add(new LatLng(
                                    Double.parseDouble(((JSONObject)routeHistory.get(i)).getString("latitude")),
                                    Double.parseDouble(((JSONObject)routeHistory.get(i)).getString("longitude"))
                            ));
                        }
                        backgroundTasks.publishHistory(history);
                    }
                }
                catch(Exception e) {
                    Log.e("Companion", e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * While a watch is active, later calls are ignored, even with a different slug, until
     * stopWatchingCompanion runs.
     */
    public void startWatchingCompanion(String slug) {
        if (!isWatching) {
            connectRoom(slug);
            isWatching = true;
        }
    }

    /**
     * Unsubscribes the slug passed in, whichever channel was joined, and clears the flag.
     */
    public void stopWatchingCompanion(String slug) {
        if (isWatching) {
            leaveRoom(slug);
            isWatching = false;
        }
    }

    /**
     * Payloads must carry latitude and longitude as numeric strings; a missing key is logged and
     * the update skipped.
     */
    private void handleCompanionUpdate(String message) {
        try {
            JSONObject messageObj = new JSONObject(message);
            double lat = Double.parseDouble(messageObj.getString("latitude"));
            double lng = Double.parseDouble(messageObj.getString("longitude"));
            LatLng location = new LatLng(lat, lng);
            backgroundTasks.sendCompanionLocation(location);
        } catch (JSONException e) {
            Log.e("Companion", e.getMessage());
        }
    }
}
