// Stand-in for the support library's obfuscated ViewCompat (android.support.v4.view.r):
// c(view) is postInvalidateOnAnimation.
package android.support.v4.view;

import android.view.View;

public class r {
    public static void c(View view) {
        ViewCompat.postInvalidateOnAnimation(view);
    }
}
