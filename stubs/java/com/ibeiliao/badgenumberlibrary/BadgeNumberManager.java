// Stand-in for the launcher-badge library (not served): the badge is a device feature. It only hands the
// number on, as the launcher's badge-count broadcast, where it can be seen.
package com.ibeiliao.badgenumberlibrary;

import android.content.Context;
import android.content.Intent;

public class BadgeNumberManager {
    public static final String ACTION_BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    private final Context context;

    private BadgeNumberManager(Context context) {
        this.context = context;
    }

    public static BadgeNumberManager from(Context context) {
        return new BadgeNumberManager(context);
    }

    public void setBadgeNumber(int number) {
        Intent intent = new Intent(ACTION_BADGE);
        intent.putExtra("badge_count", number);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        context.sendBroadcast(intent);
    }
}
