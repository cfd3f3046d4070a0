// Stand-in for Play services' GooglePlayServicesNotAvailableException: the checked exception type only.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
