package com.ibm.storage.ess.ni.security.common;

import com.ibm.storage.ess.ni.application.resource.NICustomRolesPermissions;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The permissions a user of a custom role needs to call the service method it marks; read at run
 * time by NICustomRolesSpecialCommandRules.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NICustomRolesRequiredPermissions {
    NICustomRolesPermissions[] value() default {};

    /** Whether every user needs to be allowed the method, whatever the permissions of the role. */
    boolean isMandatory() default false;
}
