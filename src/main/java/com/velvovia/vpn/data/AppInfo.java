/*
 * Plain mutable holder that pairs a display name and description with an icon Drawable. Each field
 * stays null until its setter runs, and each getter returns whatever was last set.
 */
package com.velvovia.vpn.data;

import android.graphics.drawable.Drawable;

public class AppInfo {
    private String name;
    private String description;
    private Drawable icon;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
