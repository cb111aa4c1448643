package com.quaneno.app;

/**
 * Holds the C2D_MESSAGE permission name under the com.quaneno.free prefix as a constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.quaneno.free.permission.C2D_MESSAGE";
    }
}
