// Stand-in for CloudburstMC Math's GenericMath: only the float epsilon and the floor helpers this project calls.
package org.cloudburstmc.math;

public final class GenericMath {
    public static final float FLT_EPSILON = 0x1.0p-23f;

    private GenericMath() {
    }

    public static int floor(float a) {
        int i = (int) a;
        return a < i ? i - 1 : i;
    }

    public static int floor(double a) {
        int i = (int) a;
        return a < i ? i - 1 : i;
    }
}
