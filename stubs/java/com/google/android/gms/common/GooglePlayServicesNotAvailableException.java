// Stand-in for Google Play services: thrown where the services are missing (the stand-in always has them).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
