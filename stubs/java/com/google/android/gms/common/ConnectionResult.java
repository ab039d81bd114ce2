// Stand-in for Google Play services' ConnectionResult: only carries a status code (the stand-in never fails).
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int statusCode;

    public ConnectionResult(int statusCode) { this.statusCode = statusCode; }

    @Override public String toString() { return "ConnectionResult{statusCode=" + statusCode + "}"; }
}
