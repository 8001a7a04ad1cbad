/*
 * Accepts names ending in .jpg in any letter case, so .JPG also matches.
 */
package com.zaltetor.night_camera_effect;

import java.io.File;
import java.io.FilenameFilter;

final class JpgFilter implements FilenameFilter {

    @Override
    public final boolean accept(File dir, String name) {

        return name.toLowerCase().endsWith(".jpg");

    }

}
