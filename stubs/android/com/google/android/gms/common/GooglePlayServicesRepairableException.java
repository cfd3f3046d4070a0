// Stand-in for Play services' GooglePlayServicesRepairableException: the checked exception type only.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
