/*
 * Delivers matches as notifications or geotriggers and processes the intents that come back.
 * sendMatches either shows or handles each match itself, or batches it for an external filter or
 * handler class found through AppInfo. Batched items are flagged pending in both stores before the
 * intent goes out. handleIntent takes the selection that class returns, shows or handles the
 * chosen items, and clears pending flags; it also records clicks and opens their target. Every
 * shown notification or handled geotrigger writes the app-wide last sent time and each trigger
 * action's last sent time, which AppCooldown and isInCooldown read later.
 */
package com.calravik.retail.android.internal.matching;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.GeotriggerHandler;
import com.calravik.retail.android.NotificationFilter;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.MatchingService;
import com.calravik.retail.android.internal.data.ActionStore;
import com.calravik.retail.android.internal.data.AppInfo;
import com.calravik.retail.android.internal.data.BeaconSource;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.ClientStore;
import com.calravik.retail.android.internal.data.CooldownStore;
import com.calravik.retail.android.internal.data.EventStore;
import com.calravik.retail.android.internal.data.EventTracker;
import com.calravik.retail.android.internal.data.NotificationSettings;
import com.calravik.retail.android.internal.data.NotificationStore;
import com.calravik.retail.android.internal.data.SentStore;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.data.links.AppLinkOpener;
import com.calravik.retail.android.internal.data.links.LandingPageOpener;
import com.calravik.retail.android.internal.handlers.Notifier;
import com.calravik.retail.android.internal.model.Match;
import com.calravik.retail.android.internal.model.TriggerAction;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.IntentActions;
import com.calravik.retail.android.internal.util.Log2;
import com.calravik.retail.android.internal.util.NotificationFactory;
import com.calravik.retail.android.internal.util.NotificationOpener;
import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Turns matches into notifications and geotriggers, passes them to an optional filter or handler,
 * and handles the intents that come back from them.
 */
public final class CommonMatchingService implements MatchingService, Notifier{
    private final NotificationStore notificationStore;
    private final BeaconSource beaconStore;
    private final SentStore sentStore;
    private final CooldownStore cooldownStore;
    private final ActionStore actionStore;
    private final LandingPageOpener landingPageOpener;
    private final AppLinkOpener appLinkOpener;
    private final EventTracker eventTracker;
    private final ClientStore clientStore;
    private final Clock clock;
    private final Context context;
    private final NotificationSettings notificationSettings;
    private final SettingsStore settings;
    private final AppInfo appInfo;
    private final EventStore eventStore;
    private final NotificationFactory notificationFactory;
    private final GeotriggerFactory geotriggerFactory;

    public CommonMatchingService(
            ClientStore clientStore,
            NotificationStore notificationStore,
            BeaconSource beaconStore,
            SentStore sentStore,
            CooldownStore cooldownStore,
            ActionStore actionStore,
            LandingPageOpener landingPageOpener,
            AppLinkOpener appLinkOpener,
            NotificationSettings notificationSettings,
            Clock clock, SettingsStore settings,
            EventTracker eventTracker,
            AppInfo appInfo,
            EventStore eventStore,
            NotificationFactory notificationFactory,
            GeotriggerFactory geotriggerFactory,
            Context context) {
        this.notificationStore = notificationStore;
        this.beaconStore = beaconStore;
        this.sentStore = sentStore;
        this.cooldownStore = cooldownStore;
        this.actionStore = actionStore;
        this.landingPageOpener = landingPageOpener;
        this.appLinkOpener = appLinkOpener;
        this.eventTracker = eventTracker;
        this.clientStore = clientStore;
        this.clock = clock;
        this.context = context;
        this.notificationSettings = notificationSettings;
        this.settings = settings;
        this.appInfo = appInfo;
        this.eventStore = eventStore;
        this.notificationFactory = notificationFactory;
        this.geotriggerFactory = geotriggerFactory;
    }

    /**
     * Stores the given matches under the flag, then returns those among them whose ids the store
     * reports. Example: input {A, B} with stored ids {B, C} gives {B}. Stored ids with no match in
     * the input are not returned.
     */
    @Override
    public final Set<Match> filterByStore(final Set<Match> regionMatches, boolean isExitRegion) {
        sentStore.storeMatches(regionMatches, isExitRegion);
        Set<String> storedRegions = sentStore.getStoredIds(isExitRegion);

        Set<Match> result = new HashSet<Match>();
        for (String storedRegion : storedRegions) {
            for (Match regionMatch : regionMatches) {
                if (regionMatch.getId().equals(storedRegion)) {
                    result.add(regionMatch);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Picks the class declared under the given name, falling back to the implementation of the given class.
     * Warns when both are present.
     */
    private Optional<Class<?>> pickServiceClass(String expectedPluginExtraName, Class<?> internalClass) {
        // The class named by the string is looked up directly, and the other by its implementation
        // of the given class. When both are found, the named one wins.
        Optional<Class<?>> pluginExtra = appInfo.findClass(expectedPluginExtraName);
        Optional<Class<?>> internalExtra = appInfo.findImplementation(internalClass);

        if (pluginExtra.isEmpty() || internalExtra.isEmpty()) {
            // Good - no mixing
        } else {
            Log2.warn(context, "CommonMatchingService", "You are mixing different types of '%s' and '%s'", expectedPluginExtraName, internalClass.getName());
        }

        if (pluginExtra.isEmpty()) {
            // If the plugin is undefined, use the internal
            return internalExtra;
        } else {
            // Otherwise use the plugin
            return pluginExtra;
        }
    }

    /**
     * Goes through the matches in list order. With a positive delivery interval, the first match
     * shown or handled directly stops the loop at the next iteration and also cancels any batch
     * gathered so far. Matches routed to the external class skip the flag, so several of them can
     * be batched. Example: interval 60, matches [N1 filterable, N2 bypassing the filter]: N1 is
     * batched, N2 is shown, and the N1 batch is never sent.
     */
    @Override
    public final void sendMatches(final int deliveryInterval, final List<Match> regionMatches) {
        final Optional<Class<?>> notificationServiceClass = pickServiceClass("plot.FilterNotifications", NotificationFilter.class);

        final Optional<Class<?>> geotriggerServiceClass = pickServiceClass("plot.HandleGeotriggers", GeotriggerHandler.class);

        ArrayList<FilterableNotification> notifications = new ArrayList<FilterableNotification>();
        ArrayList<Geotrigger> geotriggers = new ArrayList<Geotrigger>();

        boolean showedNotification = false;

        // Missing distance settings default to 0 and are passed to the notification factory for
        // every notification.
        int minuteDistanceMin = settings.getMinuteDistanceMin().getOrElse(0);
        int hourDistanceMin = settings.getHourDistanceMin().getOrElse(0);

        for(Match match : regionMatches) {
            // After one match has been sent, the app level cooldown stops the rest
            if (deliveryInterval > 0 && showedNotification) {
                Log2.debug(context, "CommonMatchingService", "Not sending other notifications or geotriggers, because of app level cooldown.");
                break;
            } else if (isInCooldown(match)) {
                String type = match.isGeotrigger() ? "geotrigger" : "notification";
                Log2.debug(context, "CommonMatchingService", "Not sending %s %s, because of cooldown period.", type, match.getId());

                continue;
            }

            // The install id is read for each match and passed to the factory that builds the
            // notification or geotrigger.
            final String appInstallId = clientStore.getInstallId();

            if (match.isGeotrigger()) {
                // It's a geotrigger, run it through
                final Geotrigger geotrigger = geotriggerFactory.create(match, appInstallId);

                Log2.debug(context, "CommonMatchingService", "Geotrigger sent %s: %s - %s", geotrigger.getId(), geotrigger.getName(), geotrigger.getData());

                // A geotrigger is tracked and recorded in the action store before deciding whether
                // it goes to the external handler or is handled here.
                final Date now = clock.now();

                Map<String, String> data = new HashMap<String, String>(2);
                data.put("geotrigger_id", geotrigger.getId());
                data.put("match_id", geotrigger.getMatchId());

                eventTracker.track("geotrigger_sent", now, data);

                long current = now.getTime();
                actionStore.addGeotrigger(geotrigger, current);

                if (!geotriggerServiceClass.isEmpty()) {
                    geotriggers.add(geotrigger);
                    continue;
                } else {
                    handleGeotrigger(geotrigger, match.getTriggerActions(), match.getFavs());
                }
            } else {
                FilterableNotification notification = notificationFactory.create(match, appInstallId, minuteDistanceMin, hourDistanceMin);

                // A match that bypasses the filter is shown at once, even when a filter class
                // exists.
                if (!notificationServiceClass.isEmpty() && !match.bypassesFilter()) {
                    // An external notification filter decides on this notification.
                    notifications.add(notification);
                    continue;
                } else {
                    handleNotification(notification, match.getTriggerActions(), match.getFavs(), match.isLandingPage(), match.isAppLink());
                }
            }

            // Only items shown or handled directly reach this line, because batched items continue
            // above.
            showedNotification = true;
        }

        // With an interval of 0 or less, the batch is sent even if something was also shown
        // directly.
        if (!notifications.isEmpty()) {
            if (deliveryInterval > 0 && showedNotification) {
                // do nothing
            } else {
                sendNotificationsIntent(notifications, notificationServiceClass.get());
            }
        }

        if (!geotriggers.isEmpty()) {
            if (deliveryInterval > 0 && showedNotification) {
                // do nothing
            } else {
                sendGeotriggersIntent(geotriggers, geotriggerServiceClass.get());
            }
        }
    }

    /**
     * Records the sent event, marks the id sent unless the trigger is exit, and shows the
     * notification. It then stamps now as both the app-wide and each action's last sent time. The
     * sent mark is keyed by whether the region type is beacon. The sent-notification broadcast
     * goes out only if the action store finds a record for the match id, and the lookup runs after
     * addNotification.
     */
    private void handleNotification(final FilterableNotification notification, final List<TriggerAction> actions, final List<String> favs, final boolean isLandingPage, final boolean isAppLink) {
        final Date now = clock.now();

        Map<String, String> data = new HashMap<String, String>(2);
        data.put("notification_id", notification.getId());
        data.put("match_id", notification.getMatchId());

        eventTracker.track("notification_sent", now, data);

        if (!"exit".equals(notification.getTrigger())) {
            final boolean isBeaconRegion = "beacon".equals(notification.getRegionType());
            sentStore.markSent(notification.getId(), isBeaconRegion);
        }

        Log2.debug(context, "CommonMatchingService", "Showing notification %s: %s with action %s", notification.getId(), notification.getMessage(), notification.getData());

        final Optional<String> notificationChannelId = settings.getNotificationChannelId();

        notificationSettings.show(notification, isLandingPage, isAppLink, notificationChannelId);

        sentStore.markFavsSent(favs);

        long nowMillis = now.getTime();
        // This time is what AppCooldown reads, while the per-action times below are what
        // isInCooldown reads.
        settings.setLastSentTime(nowMillis);

        actionStore.addNotification(notification, nowMillis);

        for(TriggerAction action : actions) {
            eventStore.setLastSent(action.id, nowMillis);
        }

        Optional<SentNotification> sentNotification = actionStore.findSentNotification(notification.getMatchId());
        if (!sentNotification.isEmpty()) {
            broadcastSentNotification(sentNotification.get(), false);
        }
    }

    /**
     * Does the same sent, favs and timing bookkeeping as handleNotification without showing
     * anything. The action store entry is marked handled instead of added, and no broadcast is
     * sent.
     */
    private void handleGeotrigger(final Geotrigger geotrigger, final List<TriggerAction> actions, final List<String> favs){
        Log2.debug(context, "CommonMatchingService", "Geotrigger handled %s: %s - %s", geotrigger.getId(), geotrigger.getName(), geotrigger.getData());

        Map<String, String> data = new HashMap<String, String>(2);
        data.put("geotrigger_id", geotrigger.getId());
        data.put("match_id", geotrigger.getMatchId());

        eventTracker.track("geotrigger_handled", clock.now(), data);

        if (!"exit".equals(geotrigger.getTrigger())) {
            final boolean isBeaconRegion = "beacon".equals(geotrigger.getRegionType());
            sentStore.markSent(geotrigger.getId(), isBeaconRegion);
        }

        sentStore.markFavsSent(favs);

        long nowMillis = clock.now().getTime();
        settings.setLastSentTime(nowMillis);

        actionStore.setHandled(geotrigger.getMatchId(), nowMillis);

        for(TriggerAction triggerAction : actions) {
            eventStore.setLastSent(triggerAction.id, nowMillis);
        }
    }

    /**
     * Checks whether any of this match's trigger actions is still within its cooldown period,
     * in which case the match should not be sent.
     */
    private boolean isInCooldown(Match match) {
        // An empty action list means the match is not in cooldown. Example: last sent at 1,000,000
        // ms with a 300 s cooldown gives 1,300,000 ms. At 1,200,000 ms the match is held back; at
        // exactly 1,300,000 ms it is not, since equal times are not after.
        for(TriggerAction trigger : match.getTriggerActions()) {
            Optional<Long> lastSent = eventStore.getLastSent(trigger.id);
            if (lastSent.isEmpty()) {
                // No send time recorded for this action
                continue;
            }

            Calendar then = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            then.setTimeInMillis(lastSent.get());
            then.add(Calendar.SECOND, trigger.cooldownSeconds);

            Calendar now = clock.calendarNow();

            if (then.after(now)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends the batch to the chosen class by explicit intent. A BroadcastReceiver subclass gets a
     * broadcast with the resolved action, and any other class is started as a service with a fixed
     * action. Each id is flagged pending in both stores first, and handleIntent clears the flags
     * when the selection comes back.
     */
    private void sendNotificationsIntent(ArrayList<FilterableNotification> notifications, Class<?> service){
        Intent intent = new Intent(context, service);

        for(FilterableNotification notification : notifications){
            notificationStore.setPending(notification.getId(), true);
            beaconStore.setPending(notification.getId(), true);
        }

        intent.putParcelableArrayListExtra("notifications", notifications);

        if (BroadcastReceiver.class.isAssignableFrom(service)) {
            intent.setAction(IntentActions.resolve(context, "plot.FilterNotifications"));
            context.sendBroadcast(intent);
        } else {
            intent.setAction("com.calravik.retail.android.plot.FilterNotifications");
            context.startService(intent);
        }
    }

    /**
     * Routes the geotriggers the same way as sendNotificationsIntent, using the geotriggers extra
     * and the handle-geotriggers actions.
     */
    private void sendGeotriggersIntent(ArrayList<Geotrigger> geotriggers, Class<?> service){
        Intent intent = new Intent(context, service);

        for(Geotrigger geotrigger : geotriggers){
            notificationStore.setPending(geotrigger.getId(), true);
            beaconStore.setPending(geotrigger.getId(), true);
        }

        intent.putParcelableArrayListExtra("geotriggers", geotriggers);

        if (BroadcastReceiver.class.isAssignableFrom(service)) {
            intent.setAction(IntentActions.resolve(context, "plot.HandleGeotriggers"));
            context.sendBroadcast(intent);
        } else {
            intent.setAction("com.calravik.retail.android.plot.HandleGeotriggers");
            context.startService(intent);
        }
    }

    /**
     * Picks the opened or sent action and limits the broadcast to this app's own package.
     */
    private void broadcastSentNotification(SentNotification sentNotification, Boolean opened) {
        String action;

        if (opened) {
            action = IntentActions.resolve(context, "plot.OpenedNotification");
        } else {
            action = IntentActions.resolve(context, "plot.SentNotification");
        }

        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("notification", sentNotification);

        context.sendBroadcast(intent);
    }

    /**
     * Clears the cooldown, notification settings and event stores, and resets the settings store.
     */
    @Override
    public final void resetAll(){
        cooldownStore.clear();
        notificationSettings.clear();
        eventStore.clear();
        settings.reset();
    }

    /**
     * Lists the actions handleIntent branches on, so this list and those branches have to stay in
     * step.
     */
    @Override
    public final Collection<String> getActions(){
        return Arrays.asList(
                "com.calravik.internal.showNotifications",
                "com.calravik.internal.markGeotriggersHandled",
                "com.calravik.internal.clicked"
        );
    }

    @Override
    public final void handleIntent(Intent intent, BeaconCallbacks callbacks) {
        // Shows the selected notifications in order. An ignored one stops the whole loop, not just
        // itself. The app cooldown is checked before each one; since handleNotification sets the
        // last sent time to now, with a positive interval the second notification normally finds
        // the cooldown active and stops the loop.
        if("com.calravik.internal.showNotifications".equals(intent.getAction())){
            List<FilterableNotification> notifications =
                    intent.getParcelableArrayListExtra("notificationsSelected");

            List<FilterableNotification> allNotifications =
                    intent.getParcelableArrayListExtra("notificationsAll");

            int deliveryInterval = settings.getCooldownPeriod().getOrElse(0);

            for(FilterableNotification notification : notifications){
                if (notificationFactory.isIgnored(notification)) {
                    break;
                }

                if (AppCooldown.isAppCooldownActive(settings, clock, deliveryInterval)) {
                    Log2.debug(context, "CommonMatchingService", "Not showing other notifications, because of app level cooldown.");

                    break;
                }

                // The id is looked up in the notification store first, then in the beacon store.
                // An id found in neither is skipped without a log.
                Optional<Match> match = notificationStore.findMatch(notification.getId());

                if (match.isEmpty()) {
                    // Maybe it's a geotrigger and not a notification?
                    match = beaconStore.findMatch(notification.getId());
                }

                if(!match.isEmpty()){
                    if (isInCooldown(match.get())) {
                        Log2.debug(context, "CommonMatchingService", "Not showing notification %s, because of cooldown period.", notification.getId());

                        continue;
                    }

                    handleNotification(notification, match.get().getTriggerActions(), match.get().getFavs(), match.get().isLandingPage(), match.get().isAppLink());
                }
            }

            // Keep the stored notifications when none were selected and an app level cooldown is set.
            if (notifications.isEmpty() && deliveryInterval != 0) {
                // Returning here leaves every pending flag set.
                return;
            }

            for(FilterableNotification notification : allNotifications){
                // Example: with interval 0, allNotifications {A, B} and selected {A}, only A is
                // cleared. With interval 60, both A and B are cleared unless ignored.
                if (deliveryInterval <= 0 && !notifications.contains(notification)) {
                    continue;
                }

                if (notificationFactory.isIgnored(notification)) {
                    continue;
                }

                notificationStore.setPending(notification.getId(), false);
                beaconStore.setPending(notification.getId(), false);
            }
        } else if("com.calravik.internal.markGeotriggersHandled".equals(intent.getAction())){
            // Unlike notifications, handled geotriggers skip both the app and per-action cooldown
            // checks, but an ignored one still stops the loop.
            List<Geotrigger> geotriggers = intent.getParcelableArrayListExtra("geotriggersHandled");
            List<Geotrigger> allGeotriggers = intent.getParcelableArrayListExtra("geotriggersAll");

            int deliveryInterval = settings.getCooldownPeriod().getOrElse(0);

            for(Geotrigger geotrigger : geotriggers) {
                if (geotriggerFactory.isIgnored(geotrigger)) {
                    break;
                }

                Optional<Match> match = notificationStore.findMatch(geotrigger.getId());

                if (match.isEmpty()) {
                    // Maybe it's a geotrigger and not a notification?
                    match = beaconStore.findMatch(geotrigger.getId());
                }

                if(!match.isEmpty()){
                    handleGeotrigger(geotrigger, match.get().getTriggerActions(), match.get().getFavs());
                }
            }

            // Keep the stored geotriggers when none were handled and an app level cooldown is set.
            if (geotriggers.isEmpty() && deliveryInterval != 0) {
                // Returning here leaves every pending flag set.
                return;
            }

            for(Geotrigger geotrigger : allGeotriggers){
                if (deliveryInterval <= 0 && !geotriggers.contains(geotrigger)) {
                    continue;
                }

                if (geotriggerFactory.isIgnored(geotrigger)) {
                    continue;
                }

                notificationStore.setPending(geotrigger.getId(), false);
                beaconStore.setPending(geotrigger.getId(), false);
            }
        } else if("com.calravik.internal.clicked".equals(intent.getAction())){
            FilterableNotification notification = intent.getParcelableExtra("notification");
            PendingIntent pendingIntent = intent.getParcelableExtra("pendingIntent");
            boolean isLandingPage = intent.getBooleanExtra("isLandingPage", false);
            boolean isAppLink = intent.getBooleanExtra("isAppLink", false);

            if(notification != null){
                Date now = clock.now();

                // Filter for duplicate clicks
                if (!cooldownStore.wasClicked(notification.getId(), now)) {
                    // Only a click that the cooldown store does not report as already seen is
                    // tracked, marked opened and broadcast. Repeat clicks skip this but still open
                    // the target below.
                    cooldownStore.setClicked(notification.getId(), now);

                    Map<String, String> data = new HashMap<String, String>(2);
                    data.put("notification_id", notification.getId());
                    data.put("match_id", notification.getMatchId());

                    eventTracker.track("notification_viewed", now, data);

                    actionStore.setOpened(notification.getMatchId(), now.getTime());

                    Optional<SentNotification> sentNotification = actionStore.findSentNotification(notification.getMatchId());
                    if (!sentNotification.isEmpty()) {
                        broadcastSentNotification(sentNotification.get(), true);
                    }
                }

                // The target is opened on every click. Landing page data is parsed as a URI and
                // app link data is passed as is. Without a pending intent, the notification goes
                // to open receivers if any exist, and otherwise to NotificationOpener.
                if(isLandingPage){
                    landingPageOpener.open(Uri.parse(notification.getData()));
                } else if (isAppLink) {
                    appLinkOpener.open(notification.getData());
                } else if(pendingIntent == null){
                    if (IntentActions.countOpenReceivers(context) > 0) {
                        String action = IntentActions.resolve(context, "plot.OpenNotification");
                        Intent notificationIntent = new Intent(action);
                        notificationIntent.setPackage(context.getPackageName());
                        notificationIntent.putExtra("notification", notification);
                        context.sendBroadcast(notificationIntent);
                    } else {
                        NotificationOpener.open(context, notification);
                    }
                }
                else{
                    try {
                        pendingIntent.send();
                    }
                    catch(Exception e){
                        // A failing pending intent is only logged, so click handling still ends
                        // normally.
                        Log2.debug(context, "CommonMatchingService", "Failed to send PendingIntent.", e);
                    }
                }
            }
       }
    }
}
