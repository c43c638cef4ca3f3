/*
 * File-system helpers that check whether external storage is mounted, list the paths of a
 * directory's entries and delete a file by path. They report problems through null or false return
 * values and logging rather than by throwing.
 */
package lt.jalvabex.igsmalarm.utils;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileUtils {
  private static final String TAG = FileUtils.class.getSimpleName();
  
  private FileUtils() {
    L.e(TAG, "No instances allowed to create outside this class");
  }
  
  /**
   * Checks if external storage is available for read and write
   */
  public static boolean isSDCardWritable() {
    // Tikrina ar mokama rašyti į SD kortelę
    String state = Environment.getExternalStorageState();

    boolean result = false;
    // Only MEDIA_MOUNTED counts as writable; MEDIA_MOUNTED_READ_ONLY and every other state yield
    // false.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      result = true;
    }
    
    return result;
  }
  
  public static List<String> readFilesNamesFromDir(String path) {
    // Stays null, not an empty list, when the path is missing or is not a directory, so callers
    // must check; full paths are collected, and subdirectories are included.
    List<String> filesNamesFromDir = null;
    File filesDir = new File(path);
    if (filesDir.exists() && filesDir.isDirectory()) {
      filesNamesFromDir = new ArrayList<>();
      File[] filesTemp = filesDir.listFiles();
      for (File f : filesTemp) {
        filesNamesFromDir.add(f.getPath());
      }
    }
    return filesNamesFromDir;
  }
  /** Delete file on device */
  public static boolean deleteFile(String fileNameWithPath) {
    // Returns false for a null path, a missing file, or a delete that fails or throws; true only
    // when File.delete succeeds.
    if (fileNameWithPath != null) {
      File file = new File(fileNameWithPath);
      if (file.exists()) {
        try {
          return file.delete();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        L.d(TAG, "File not found: " + fileNameWithPath);
      }
    } else {
      L.e(TAG, "file path is null!");
    }
    return false;
  }
  
}
