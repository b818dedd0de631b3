/*
 * Holds one named entry with a value, a label, a selection flag and child items, ordered by name
 * ignoring case.
 */
package com.ralnenor;

import java.util.List;

final class DeviceListItem implements Comparable<Object> {
    public String name;
    public String value;
    public String label;
    public boolean selected;
    public List<DeviceListItem> children;

    @Override
    public final int compareTo(Object o) {
        DeviceListItem other = (DeviceListItem) o;
        return this.name.compareToIgnoreCase(other.name);
    }
}
