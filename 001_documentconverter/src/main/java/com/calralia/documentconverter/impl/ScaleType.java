/*
 * Two image scale modes printed in lowercase; fromString maps any string starting with "cover",
 * ignoring case, to COVER and everything else, including null, to CONTAIN.
 */
package com.calralia.documentconverter.impl;

public enum ScaleType {
    CONTAIN, COVER;

    private static final String CONTAIN_STR = "contain";
    private static final String COVER_STR = "cover";

    @Override
    public String toString() {
        return ((this == COVER) ? COVER_STR : CONTAIN_STR);
    }

    public static ScaleType fromString( String scaleTypeStr ) {
        final ScaleType ret;

        if( null != scaleTypeStr && scaleTypeStr.toLowerCase().startsWith( COVER_STR ) ) {
            ret = COVER;
        } else {
            ret = CONTAIN;
        }
        return ret;
    }
}
