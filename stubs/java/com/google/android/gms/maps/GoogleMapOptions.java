// Stand-in for the Google Maps Android API v2: options of a map made in code (the stand-in takes the defaults).
package com.google.android.gms.maps;

public class GoogleMapOptions {
}
