/*
 * Creates temporary files and directories and rethrows any IOException as a RuntimeException.
 */
package com.zaldaria.atm.fileimporter.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {


  public static File createTempFile(String prefix, String suffix, File tempDir)
  {
    File temp = null;

    try
    {
      if (tempDir != null) {
        if (!tempDir.exists()) tempDir.mkdirs();

        temp = File.createTempFile(prefix, suffix, tempDir);
      } else {
        temp = File.createTempFile(prefix, suffix);
      }
    } catch (IOException e) {
      // On failure tempDir is deleted, which succeeds only if it is empty.
      if (tempDir != null) tempDir.delete();
      throw new RuntimeException(e);
    } finally {
      // Each file created here is scheduled for deletion when the JVM exits.
      if (temp != null) temp.deleteOnExit();
    }

    return temp;
  }

  public static File createTempDir(String prefix, String suffix)
  {
    File temp = null;
    try {
      // A unique name is reserved by creating a file, which is then replaced by a directory of the
      // same name; that directory is not marked for deletion on exit.
      temp = File.createTempFile(prefix, suffix);
      temp.delete();
      temp.mkdir();
      return temp;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

}
