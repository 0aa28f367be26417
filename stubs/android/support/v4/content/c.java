// Stand-in for the support library's obfuscated ContextCompat (android.support.v4.content.c):
// checkSelfPermission, handed on to ContextCompat.
package android.support.v4.content;

import android.content.Context;

public class c {
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
