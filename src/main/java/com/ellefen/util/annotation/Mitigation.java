package com.ellefen.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is intended for use in mitigating security vulnerabilities.  Developers attach this annotation to 
 * code that fixes security vulnerabilities.
 *
 * Requirements for the elements of this annotation may change over time.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE,ElementType.CONSTRUCTOR,ElementType.METHOD})
public @interface Mitigation {
    /** This is the Veracode issue-ID or CWE #, specific to the mitigation.*/
    String veracode();
    
    /**
     * This is the start date, when the policy becomes effective, in the format yyyy-mm-dd.
     * For example: effective = "2013-01-23"
     */
    String effective();
    
    /**
     * This is the expiration date, when the policy is no longer effective, in the format yyyy-mm-dd.
     * For example: expires = "3000-01-01"
     * Default is "".
     */
    String expires() default "";
    
    /**
     * This is the email address of the developer who fixed the issue (the code editor).
     * Default is "".
     */
    String author() default "";

    /**
     * This is the email address of the lead developer who authorized the fix.
     */
    String approver();
}
