package app.location;

/**
 * Static holder for an array of two attribute ids.
 */
public final class ThemeAttrs {

    // Attribute resource ids
    public static final int[] attrs = {2130903474, 2130903886};
}
