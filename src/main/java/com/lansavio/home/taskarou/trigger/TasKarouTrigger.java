/*
 * Contract for triggers that own edge overlay views and apply edge setting changes to them.
 */
package com.lansavio.home.taskarou.trigger;

public interface TasKarouTrigger {

    public enum TriggerType {
        PIE_CONTROL,
    }

    public void updateViews();

    public void destroyViews();

    public void updateEdgesThickness(int thickness);

    public void updateEdgesColor(int color);
}
