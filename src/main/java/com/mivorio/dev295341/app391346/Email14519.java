/*
 * Sends an email built from string resources through EmailIntents, then records the send with
 * Analytics.
 */
package com.mivorio.dev295341.app391346;

import android.content.Context;
import android.content.res.Resources;

public class Email14519 {
    public void runIntent(Context context) {
        Resources res = context.getApplicationContext().getResources();

        String toAddress = res.getString(R.string.Email14519_address);
        String topic = res.getString(R.string.Email14519_subject);

        EmailIntents.sendEmail(context,
                toAddress,
                topic,
                res.getString(R.string.Email14519_text));

        // Address and subject are read once, so the logged values match what was sent.
        Analytics.logEvent("Email", toAddress, topic);
        Analytics.logAction("Email");
    }
}
