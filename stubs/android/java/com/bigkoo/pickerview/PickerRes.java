package com.bigkoo.pickerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Stand-in for the pickerview library (not served): finds the picker layouts and ids, which live
 * in the app's resources.
 */
class PickerRes {

    static View inflate(Context context, String layout) {
        int id = context.getResources().getIdentifier(layout, "layout", context.getPackageName());
        return LayoutInflater.from(context).inflate(id, null);
    }

    static View find(View root, String name) {
        Context context = root.getContext();
        return root.findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
    }
}
