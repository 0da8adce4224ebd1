/*
 * Wraps Android runtime permission checks and requests, then sorts a request's result and hands it
 * to receivers. hasPermissions falls back to the context stored by init when given null, so init
 * must run first in that case. onRequestPermissionsResult splits the permissions into granted and
 * denied lists and calls each receiver that implements PermissionCallbacks. Only when nothing was
 * denied does it reflect over every receiver to run its no-argument PermissionRequest methods for
 * the same code.
 */
package com.syvolin.mirrorlesscamera.permissions;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission checks and requests. A result handed to onRequestPermissionsResult goes to the
 * receivers' PermissionCallbacks; when every permission was granted, the receivers' methods annotated
 * with @PermissionRequest of that request code run again.
 */
public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * Null until init runs; hasPermissions with a null context depends on it.
     */
    private static Context appContext;

    /** Keeps the application context, used when a caller passes no context. */
    public static void init(Application application) {
        // Falls back to the application itself when getApplicationContext returns null.
        appContext = application.getApplicationContext() != null ? application.getApplicationContext() : application;
    }

    public static boolean hasPermissions(Context context, String... perms) {
        Context ctx = context != null ? context : appContext;
        // An empty perms array returns true; otherwise the first permission not granted returns
        // false.
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(ctx, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** The rationale is not shown; the system dialog is asked for directly. */
    public static void requestPermissions(Activity activity, String rationale, int requestCode, String... perms) {
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }

    public static void requestPermissions(Fragment fragment, String rationale, int requestCode, String... perms) {
        // The result comes back to the fragment's own onRequestPermissionsResult.
        fragment.requestPermissions(perms, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching grantResults entry counts as denied; e.g. permissions
            // [A, B] with grantResults [GRANTED] gives granted [A] and denied [B].
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                // Empty lists are not passed, so a receiver gets the granted call, the denied
                // call, or both.
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
        }
        // Needs at least one grant and no denial; an empty result, as on an interrupted request,
        // runs nothing.
        if (!granted.isEmpty() && denied.isEmpty()) {
            for (Object receiver : receivers) {
                runAnnotatedMethods(receiver, requestCode);
            }
        }
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        // Walks up the class chain so annotated methods in superclasses run too;
        // getDeclaredMethods includes private ones, hence setAccessible.
        for (Class<?> clazz = receiver.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                PermissionRequest ann = method.getAnnotation(PermissionRequest.class);
                // Methods that take parameters or carry another code are skipped silently.
                if (ann != null && ann.requestCode() == requestCode && method.getParameterTypes().length == 0) {
                    try {
                        method.setAccessible(true);
                        method.invoke(receiver);
                    } catch (Exception e) {
                        // Any reflection or invocation failure is rethrown unchecked, which stops
                        // the remaining methods and receivers.
                        throw new RuntimeException("Cannot run " + method.getName(), e);
                    }
                }
            }
        }
    }
}
