// Stand-in for the afinal library (not served by any registry): FinalActivity, an Activity that
// fills its @ViewInject fields after setContentView, plus the same injection for fragments and
// other holders through initInjectedView(Object, View). It is a support FragmentActivity here, so that
// the main screen, which hosts support fragments, can be a BaseActivity like the other screens.
package net.tsz.afinal;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import net.tsz.afinal.annotation.view.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FinalActivity extends FragmentActivity {
    private static final String TAG = "FinalActivity";

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initInjectedView(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initInjectedView(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initInjectedView(this);
    }

    public static void initInjectedView(Activity activity) {
        initInjectedView(activity, activity.getWindow().getDecorView());
    }

    /**
     * For every field annotated @ViewInject in the class of injectedSource and its app-defined
     * superclasses: assigns sourceView.findViewById(id) and, when click names a method, makes a
     * click on that view call injectedSource.method(View).
     */
    public static void initInjectedView(Object injectedSource, View sourceView) {
        // Here the fields of app-defined superclasses are injected too; afinal reads only the
        // declared fields of the object's own class.
        for (Class<?> c = injectedSource.getClass(); c != null && c != FinalActivity.class
                && !isFrameworkClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) {
                    continue;
                }
                View view = sourceView.findViewById(inject.id());
                if (view != null && !field.getType().isInstance(view)) {
                    Log.e(TAG, "@ViewInject " + c.getName() + "." + field.getName() + ": view is a "
                            + view.getClass().getName() + ", field wants " + field.getType().getName());
                } else {
                    try {
                        field.setAccessible(true);
                        field.set(injectedSource, view);
                    } catch (IllegalAccessException e) {
                        Log.e(TAG, "@ViewInject cannot set " + field, e);
                    }
                }
                if (view == null) {
                    Log.w(TAG, "@ViewInject " + c.getName() + "." + field.getName() + ": no view with id 0x"
                            + Integer.toHexString(inject.id()));
                    continue;
                }
                String click = inject.click();
                if (click != null && click.trim().length() > 0) {
                    view.setOnClickListener(new ClickListener(injectedSource, click.trim()));
                }
            }
        }
    }

    private static boolean isFrameworkClass(Class<?> c) {
        String n = c.getName();
        return n.startsWith("android.") || n.startsWith("androidx.") || n.startsWith("java.")
                || n.startsWith("javax.");
    }

    /** Calls handler.methodName(View), looked up when the click happens. */
    private static final class ClickListener implements View.OnClickListener {
        private final Object handler;
        private final String methodName;

        ClickListener(Object handler, String methodName) {
            this.handler = handler;
            this.methodName = methodName;
        }

        @Override
        public void onClick(View v) {
            Method method = findMethod(handler.getClass(), methodName, View.class);
            if (method == null) {
                Log.e(TAG, "no method " + methodName + "(View) in " + handler.getClass().getName());
                return;
            }
            try {
                method.invoke(handler, v);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            }
        }
    }

    private static Method findMethod(Class<?> c, String name, Class<?>... params) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            }
        }
        return null;
    }
}
