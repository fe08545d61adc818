package com.calravik.retail.android.internal.model;

import java.util.Collections;
import java.util.List;

/**
 * A geofence or beacon notification that can match. The handler type tells how it is delivered:
 * "geotrigger" goes to the geotrigger handler, "landingPage" and "applink" open their data when
 * tapped and are shown without the notification filter, anything else is a plain notification.
 * A campaign's cooldown is one trigger action shared by its notifications.
 */
public abstract class Match {
    private final String id;
    private final String message;
    private final String data;
    private final String name;
    private final boolean exitTrigger;
    private final int dwellingMinutes;
    private final int cooldownSeconds;
    private final String handlerType;
    private final String regionType;
    private final String campaignId;
    private final List<String> tags;

    protected Match(String id, String message, String data, String name, boolean exitTrigger,
                    int dwellingMinutes, int cooldownSeconds, String handlerType, String regionType,
                    String campaignId, List<String> tags) {
        this.id = id;
        this.message = message;
        this.data = data;
        this.name = name;
        this.exitTrigger = exitTrigger;
        this.dwellingMinutes = dwellingMinutes;
        this.cooldownSeconds = cooldownSeconds;
        this.handlerType = handlerType;
        this.regionType = regionType;
        this.campaignId = campaignId;
        this.tags = tags == null ? Collections.<String>emptyList() : tags;
    }

    public final String getId() {
        return id;
    }

    public final String getMessage() {
        return message;
    }

    public final String getData() {
        return data;
    }

    public final String getName() {
        return name;
    }

    /**
     * True when the match fires on leaving rather than on entering.
     */
    public final boolean isExitTrigger() {
        return exitTrigger;
    }

    /**
     * Minutes the device must stay before the match fires; 0 fires at once.
     */
    public final int getDwellingMinutes() {
        return dwellingMinutes;
    }

    public final int getCooldownSeconds() {
        return cooldownSeconds;
    }

    public final String getHandlerType() {
        return handlerType;
    }

    public final String getRegionType() {
        return regionType;
    }

    public final String getCampaignId() {
        return campaignId;
    }

    public final List<String> getTags() {
        return tags;
    }

    public final boolean isGeotrigger() {
        return "geotrigger".equals(handlerType);
    }

    public final boolean isLandingPage() {
        return "landingPage".equals(handlerType);
    }

    public final boolean isAppLink() {
        return "applink".equals(handlerType);
    }

    public final boolean bypassesFilter() {
        return isLandingPage() || isAppLink();
    }

    public final List<TriggerAction> getTriggerActions() {
        if (campaignId == null || cooldownSeconds <= 0) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new TriggerAction(campaignId, cooldownSeconds));
    }

    public final List<String> getFavs() {
        return Collections.emptyList();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && id.equals(((Match) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
