/*
 * Looks up the pattern for a key in a bundle loaded once at class initialization and fills it with
 * MessageFormat. A missing key throws MissingResourceException, and a missing bundle makes class
 * initialization fail.
 */
package com.ibm.oti.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Answers the messages of the library's message catalogue, messages.properties beside this class,
 * by key, with the arguments put in for {0} and {1}.
 */
public class Msg {

    private static final ResourceBundle messages = ResourceBundle.getBundle("com.ibm.oti.util.messages"); //$NON-NLS-1$

    public static String getString(String key, Object arg) {
        return MessageFormat.format(messages.getString(key), arg);
    }

    public static String getString(String key, Object arg1, Object arg2) {
        return MessageFormat.format(messages.getString(key), arg1, arg2);
    }
}
