// Stand-in for the payment SDK's error type.
package com.elnerio.android.lib.c;

public class ZoozException extends RuntimeException {
}
