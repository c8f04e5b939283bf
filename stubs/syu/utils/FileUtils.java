package syu.utils;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the syu file helper: paths in the application's own files folder.
 */
public class FileUtils {
    /** The path of name in the app's files folder, which is created when missing. */
    public static String makeAppDirPath(Context context, String name) {
        File dir = context.getFilesDir();
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, name).getPath();
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }
}
