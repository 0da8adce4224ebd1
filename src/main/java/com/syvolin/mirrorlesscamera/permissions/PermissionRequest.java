/*
 * Marks a method with a permission request code; runtime retention lets reflection read
 * requestCode while the app runs.
 */
package com.syvolin.mirrorlesscamera.permissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionRequest {
    int requestCode();
}
