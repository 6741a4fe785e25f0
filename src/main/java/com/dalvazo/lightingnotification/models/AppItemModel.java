/*
 * Holds one app entry's name, icon, description and ignore flag. The constructor sets them and the
 * getters read them back; no setters are shown, so the values stay as constructed.
 */
package com.dalvazo.lightingnotification.models;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class AppItemModel implements Serializable {

    private String name;
    private Drawable image;
    private String description;
    private boolean ignore;

    public AppItemModel(String name, Drawable image, String description, boolean ignore) {
        this.name = name;
        this.image = image;
        this.description = description;
        this.ignore = ignore;
    }

    public String getName() {
        return name;
    }

    public Drawable getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Autoboxes the primitive flag, so the result is never null.
     */
    public Boolean getIgnor() {
        return ignore;
    }
}
