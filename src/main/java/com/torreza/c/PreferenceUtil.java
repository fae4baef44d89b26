package com.torreza.c;

import com.raltara.theme2.PrefsHelper;

/**
 * The flashlight's name for the app's preferences: the same file and methods as PrefsHelper.
 */
public class PreferenceUtil extends PrefsHelper {
}
