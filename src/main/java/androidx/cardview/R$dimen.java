/*
 * Holds integer resource IDs for CardView dimension values, read as static constants rather than
 * through instances.
 */
package androidx.cardview;

public final class R$dimen {

    public static final int cardview_compat_inset_shadow = 2131099750;

    /**
     * Default CardView elevation
     */
    public static final int cardview_default_elevation = 2131099751;

    /**
     * Default CardView corner radius.
     */
    public static final int cardview_default_radius = 2131099752;

    /**
     * A private constructor keeps the class from being instantiated.
     */
    private R$dimen() {
    }
}
