// Stand-in for the User Messaging Platform SDK (not served by any registry): the stand-in never fails.
package com.google.android.ump;

public final class FormError {
}
