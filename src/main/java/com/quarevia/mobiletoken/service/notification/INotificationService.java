/*
 * Contract for building the ongoing password notification, where buildCustomContentViews supplies
 * the RemoteViews that createPasswordNotification embeds.
 */
package com.quarevia.mobiletoken.service.notification;

import android.app.Notification;
import android.widget.RemoteViews;

import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;

public interface INotificationService {

    Notification createPasswordNotification(MobileTokenWrapper wrapper);

    RemoteViews buildCustomContentViews(MobileTokenWrapper wrapper);

}
