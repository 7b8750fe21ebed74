// Stand-in for the launcher-badge library (not served): on a Xiaomi launcher the badge rides on the
// notification, so the number is put into the notification's own count.
package com.ibeiliao.badgenumberlibrary;

import android.app.Notification;

public class BadgeNumberManagerXiaoMi {
    public static void setBadgeNumber(Notification notification, int number) {
        notification.number = number;
    }
}
