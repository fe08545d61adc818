/*
 * Answers internal list and clear intents by reading notification stores and broadcasting the
 * results back inside the app's own package. For the two list actions, it takes the regions from
 * the notification store and the beacons from the sent store, keeps the matches of one kind (plain
 * notifications or geotriggers), converts them with the matching factory and sends one combined
 * list. The sent-list actions forward the action log's stored lists, and the clear actions empty
 * those lists without sending any reply.
 */
package com.calravik.retail.android.internal.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.MatchingService;
import com.calravik.retail.android.internal.data.ActionStore;
import com.calravik.retail.android.internal.data.BeaconSource;
import com.calravik.retail.android.internal.data.NotificationStore;
import com.calravik.retail.android.internal.model.GeofenceRegion;
import com.calravik.retail.android.internal.model.Match;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.NotificationFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

public final class NotificationListHandler implements MatchingService {
  private final Context context;
  private final SettingsStore settings;
  private final NotificationFactory notificationFactory;
  private final NotificationStore store;
  private final GeotriggerFactory geotriggerFactory;
  private final ActionStore sentLog;
  private final BeaconSource sentStore;

  public NotificationListHandler(Context context, NotificationStore store, SettingsStore settings,
                                 BeaconSource sentStore, NotificationFactory notificationFactory,
                                 GeotriggerFactory geotriggerFactory, ActionStore sentLog) {

    this.context = context;
    this.store = store;
    this.settings = settings;
    this.sentStore = sentStore;
    this.notificationFactory = notificationFactory;
    this.geotriggerFactory = geotriggerFactory;
    this.sentLog = sentLog;
  }

  /**
   * Appends one notification per non-geotrigger match and passes the two minimum distance settings
   * through to the factory; geotrigger matches are skipped here and picked up by addGeotriggers
   * instead.
   */
  private void addNotifications(
    Set<? extends Match> set,
    ArrayList<FilterableNotification> list,
    int minuteDistanceMin,
    int hourDistanceMin
  ) {
    for (Match match : set) {
      if (!match.isGeotrigger()) {
        list.add(notificationFactory.create(match, null, minuteDistanceMin, hourDistanceMin));
      }
    }
  }

  /**
   * Counterpart of addNotifications that keeps only geotrigger matches, with no distance settings
   * involved.
   */
  private void addGeotriggers(
    Set<? extends Match> set,
    ArrayList<Geotrigger> list
  ) {
    for (Match m : set) {
      if (m.isGeotrigger()) {
        list.add(geotriggerFactory.create(m, null));
      }
    }
  }

  private void broadcastList(ArrayList<? extends Parcelable> list, String action) {
    Intent response = new Intent(action);
    // Setting the package limits the broadcast to receivers in this app, and the list travels
    // under the "value" extra.
    response.setPackage(context.getPackageName());
    response.putParcelableArrayListExtra("value", list);
    context.sendBroadcast(response);
  }

  /** {@inheritDoc} */
  @Override
  public Collection<String> getActions() {
    // Each action listed here has a matching branch in handleIntent, so adding one means adding
    // both.
    return Arrays.asList("com.calravik.internal.list_notifications",
      "com.calravik.internal.list_geotriggers", "com.calravik.internal.list_sent_notifications",
      "com.calravik.internal.list_sent_geotriggers", "com.calravik.internal.clear_sent_notifications",
      "com.calravik.internal.clear_sent_geotriggers");
  }

  /** {@inheritDoc} */
  @Override
  public void handleIntent(Intent intent, BeaconCallbacks callbacks) {
    String s = intent.getAction();
    if ("com.calravik.internal.list_notifications".equals(s)) {
      Set<GeofenceRegion> regions = store.getNotifications(true);
      // Missing distance settings fall back to 0 before being handed to every notification created
      // below.
      int minuteDistanceMin = settings.getMinuteDistanceMin().getOrElse(0);
      int hourDistanceMin = settings.getHourDistanceMin().getOrElse(0);
      // The capacity counts only the stored regions, so the list grows if the sent beacons add
      // more.
      ArrayList<FilterableNotification> matches = new ArrayList<>(regions.size());
      addNotifications(regions, matches, minuteDistanceMin, hourDistanceMin);
      // Sent beacons are appended after the stored regions, so the broadcast holds both sets with
      // the regions first.
      addNotifications(sentStore.getBeacons(), matches, minuteDistanceMin, hourDistanceMin);
      broadcastList(matches, "com.calravik.internal.list_notifications_response");
    } else if ("com.calravik.internal.list_geotriggers".equals(s)) {
      Set<GeofenceRegion> regions = store.getNotifications(true);
      ArrayList<Geotrigger> matches = new ArrayList<>(regions.size());
      addGeotriggers(regions, matches);
      addGeotriggers(sentStore.getBeacons(), matches);
      // Receivers of the geotrigger list must listen for exactly this response action string.
      broadcastList(matches, "com.calravik.internal.list_notifications_geotriggers");
    } else if ("com.calravik.internal.list_sent_notifications".equals(s)) {
      broadcastList(sentLog.getSentNotifications(), "com.calravik.internal.list_sent_notifications_response");
    } else if ("com.calravik.internal.list_sent_geotriggers".equals(s)) {
      broadcastList(sentLog.getSentGeotriggers(), "com.calravik.internal.list_sent_geotriggers_response");
    } else if ("com.calravik.internal.clear_sent_notifications".equals(s)) {
      // The clear actions send no broadcast back.
      sentLog.clearSentNotifications();
    } else if ("com.calravik.internal.clear_sent_geotriggers".equals(s)) {
      sentLog.clearSentGeotriggers();
    }
  }
}
