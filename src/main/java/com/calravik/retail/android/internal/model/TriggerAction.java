package com.calravik.retail.android.internal.model;

/**
 * An action whose last send time starts a cooldown for every match that carries it.
 */
public final class TriggerAction {
    public final String id;
    public final int cooldownSeconds;

    public TriggerAction(String id, int cooldownSeconds) {
        this.id = id;
        this.cooldownSeconds = cooldownSeconds;
    }
}
