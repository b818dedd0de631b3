/*
 * Only keeps the Context it is given; it has no methods.
 */
package com.ralnenor;

import android.content.Context;

public class ConfigStore {
    private Context context;

    public ConfigStore(Context context) {
        this.context = context;
    }
}
