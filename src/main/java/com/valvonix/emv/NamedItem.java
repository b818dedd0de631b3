/*
 * Named entry with title, description, items and an active flag, sorted by name ignoring case;
 * compareTo needs a NamedItem argument with a non-null name.
 */
package com.valvonix.emv;

import java.util.List;

final class NamedItem implements Comparable {

    public boolean active;
    public String name;
    public String title;
    public String description;
    public List items;

     NamedItem()
    {
    }

    public final int compareTo(Object obj)
    {
        NamedItem namedItem = (NamedItem)obj;
        return name.compareToIgnoreCase(namedItem.name);
    }
}
