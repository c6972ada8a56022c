/*
 * Exposes the app's C2D_MESSAGE permission name as a constant.
 */
package com.sollelio.querydayapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.sollelio.querydayapp.permission.C2D_MESSAGE";
    }
}
