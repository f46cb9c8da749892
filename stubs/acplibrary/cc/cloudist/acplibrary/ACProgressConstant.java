/*
 * Stand-in for cc.cloudist.acplibrary (ACProgressFlower), which no registry serves: only the
 * constant that the app uses.
 */
package cc.cloudist.acplibrary;

public final class ACProgressConstant {
    public static final int DIRECT_CLOCKWISE = 100;
}
