package com.ralnenor.util;

import android.content.Context;

/**
 * Looks up the SDK's resources by name, so the code does not depend on the generated R class.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    /**
     * @param type resource type, such as "layout", "id" or "drawable"
     * @return the resource id, or 0 when there is none
     */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
