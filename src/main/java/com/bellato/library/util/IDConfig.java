/*
 * Named protocol version strings kept as shared constants.
 */
package com.bellato.library.util;

public class IDConfig {
    public static final String PROTOCOL_VERSION_26 = "5.0.0";
    public static final String PROTOCOL_VERSION_27 = "5.1.0";
}
