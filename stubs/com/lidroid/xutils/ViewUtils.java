// Stands in for xUtils 2's ViewUtils: fills the @ViewInject fields of an activity or of a holder from its view.
package com.lidroid.xutils;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

public class ViewUtils {

    public static void inject(Activity activity) {
        inject(activity, activity.getWindow().getDecorView());
    }

    public static void inject(Object handler, View view) {
        for (Class<?> c = handler.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(handler, view.findViewById(inject.value()));
                } catch (Exception e) {
                    // as in xUtils 2: a view of another type is logged and leaves the field unset
                    Log.e("ViewUtils", "cannot inject " + c.getName() + "." + field.getName(), e);
                }
            }
        }
    }
}
