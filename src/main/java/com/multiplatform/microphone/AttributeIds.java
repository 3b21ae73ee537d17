package com.multiplatform.microphone;

/**
 * Attribute sets read by the custom views with obtainAttributes.
 */
public class AttributeIds {
    /** CustomToolbar: 0 ctShowBack, 1 ctShowMenu, 2 ctShowMore, 3 ctTitle. */
    public static int[] customToolbarAttrs = R.styleable.CustomToolbar;
}
