/*
 * Static file helpers for copying, recursive deletion, zipping, saving a stream, capturing logcat
 * output, and keeping an obb file mirrored between the app's obb directory and a backup directory
 * on external storage. The obb paths are built from external storage, the package name and the
 * build's version code, and checkObbPath ties them together on a background thread. Most methods
 * log errors instead of throwing, so callers learn of a failure only through a return value where
 * one exists. close is the shared null-tolerant closer that the other methods use.
 */
package ai.nreal.nebula.util;

import ai.nreal.log.Log;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    public static final String TAG = FileUtils.class.getSimpleName();
    /**
     * Only saveStreamToFile uses this buffer size; the other copy loops use 1024 or 2048 bytes.
     */
    private static final int IO_BUF_SIZE = 32 * 1024;

    /**
     * 检查外置存储中的obb是否存在，没有则拷贝过去
     *
     * @param context
     */
    public static void checkObbPath(final Context context) {
        int target = context.getApplicationInfo().targetSdkVersion;
        // Apps targeting API 30 or higher skip the whole sync and return on the caller's thread
        // without starting a thread.
        if (target >= 30) {
            Log.e(TAG, "checkObbPath:  target >= 30 return ");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Backups of other versions are removed first, so only the current version's file
                // can be restored.
                FileUtils.deleteObbFile(FileUtils.getAppVersionCode(context));
                File androidObbFile = FileUtils.getAndroidObbFile(context);
                // The backup reuses the obb file's name, so both copies carry the same version
                // code.
                File sdcardObbFile = FileUtils.createSdcardObbFile(androidObbFile.getName());
                long time = System.currentTimeMillis();
                Log.i(TAG, "start time = " + time
                        + "\n -- androidObbFile  path= " + androidObbFile.getPath() + " exists= " + androidObbFile.exists()
                        + "\n -- sdcardObbFile path= " + sdcardObbFile.getPath() + " exists= " + sdcardObbFile.exists());

                // If the obb file exists, it is backed up only when no backup is present.
                // Otherwise the package's obb directory is created and any backup is copied back.
                // When neither file exists, nothing is copied.
                if (androidObbFile.exists()) {
                    if (!sdcardObbFile.exists()) {
                        FileUtils.fileCopy(androidObbFile.getPath(), sdcardObbFile.getPath());
                    }
                } else {
                    File packageNameFile = getAndroidPackageNameFile(context);
                    if (!packageNameFile.exists()) {
                        // The directory must exist before fileCopy can create the obb file inside
                        // it.
                        packageNameFile.mkdirs();
                    }

                    if (sdcardObbFile.exists()) {
                        fileCopy(sdcardObbFile.getPath(), androidObbFile.getPath());
                    }
                }
                Log.i(TAG, "end time = " + (System.currentTimeMillis() - time)
                        + " -- androidObbFile exists= " + androidObbFile.exists()
                        + " -- sdcardObbFile exists= " + sdcardObbFile.exists());
            }
        }).start();

    }

    /**
     * Truncates dst if it exists. Errors are logged, not thrown, so callers cannot tell whether
     * the copy succeeded; a dst that an error cut short is deleted, so it is never taken for a
     * whole copy.
     */
    public static void fileCopy(String src, String dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(new File(src));
            byte[] byt = new byte[1024];
            out = new FileOutputStream(dst);
            int read;
            while ((read = in.read(byt)) != -1) {
                out.write(byt, 0, read);
            }
            // Closing inside the try lets a failed close reach the catch, and the close calls in
            // the finally then repeat it.
            in.close();
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "fileCopy: error " + e.getMessage());
            // out is still null when opening src or dst fails, so a missing src leaves an existing
            // dst untouched.
            if (out != null) {
                new File(dst).delete();
            }
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * 获取外置存储中指定位置的obb文件
     *
     * @param context
     * @return
     */
    public static File getAndroidObbFile(Context context) {
        // For version code 5124 and package P, the path is <external
        // storage>/Android/obb/P/main.5124.P.obb.
        File file = new File(Environment.getExternalStorageDirectory()
                + "/Android/obb/"
                + context.getPackageName()
                + File.separator
                + "main."
                + getAppVersionCode(context)
                + "."
                + context.getPackageName()
                + ".obb");
        return file;
    }

    public static File getAndroidPackageNameFile(Context context) {
        File file = new File(Environment.getExternalStorageDirectory()
                + "/Android/obb/"
                + context.getPackageName());
        return file;
    }

    public static String obbName(Context context) {
        File androidObbFile = getAndroidObbFile(context);
        return androidObbFile.getName();
    }

    public static long getAppVersionCode(Context context) {
        // The context is unused; the value is the build's fixed version code.
        return FlavorBuildUtil.versionCode();
    }

    public static String getAppVersionName(Context context) {
        return FlavorBuildUtil.versionName();
    }

    public static File createSdcardObbFile(String name) {
        // Creates the backup directory as a side effect but not the file, so callers check
        // exists() on the result.
        File mapDir = new File(Environment.getExternalStorageDirectory() + "/nebula");
        if (!mapDir.exists()) {
            mapDir.mkdirs();
        }
        File obbFile = new File(mapDir, name);
        return obbFile;
    }

    /**
     * 删除除指定版本的文件旧obb
     *
     * @param versionCode
     */
    public static void deleteObbFile(long versionCode) {
        File mapDir = new File(Environment.getExternalStorageDirectory() + "/nebula");
        if (!mapDir.isDirectory()) return;
        File[] files = mapDir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            // Keeps any file whose full path contains the version digits anywhere. With 5124,
            // main.5124.P.obb survives and main.5123.P.obb is deleted. Subdirectories are left
            // alone.
            if (file.isFile() && !file.getPath().contains(String.valueOf(versionCode))) {
                file.delete();
            }
        }
    }

    public static void writeLogcatToFile(final String filePath, long captureTimeMS) {
        try {
            Log.d(TAG, "writeLogcatToFile: getprop info: ");
            // The property dump goes to the log, not to the file, and is read to the end on the
            // calling thread before logcat starts.
            BufferedReader reader = new BufferedReader(new InputStreamReader(runtimeExec("getprop")));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    Log.d(TAG, "writeLogcatToFile: " + line);
                }
            } finally {
                close(reader);
            }

            HandlerThread handlerThread = new HandlerThread("writeLogThread");
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            // The output file is opened (and truncated) and logcat is started on the calling
            // thread. Only the copy loop runs on the new thread, so the method returns as soon as
            // the work is posted.
            final FileOutputStream fileOutputStream = new FileOutputStream(filePath);
            Log.d(TAG, "writeLogcatToFile: start ");
            final InputStream logcatIS = runtimeExec("logcat");
            final long finalCaptureTimeMS = captureTimeMS;
            handler.post(() -> {
                try {
                    byte[] buffer = new byte[1024];
                    int size;
                    long startTime = System.currentTimeMillis();
                    while (-1 != (size = logcatIS.read(buffer))) {
                        fileOutputStream.write(buffer, 0, size);
                        fileOutputStream.flush();

                        long endTime = System.currentTimeMillis();
                        // The time limit is checked only after a read returns, so capture can run
                        // past it while logcat produces no output; the loop also ends at end of
                        // stream.
                        if (endTime - startTime > finalCaptureTimeMS) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "read logcat process failed. message: " + e.getMessage());
                } finally {
                    try {
                        fileOutputStream.close();
                        logcatIS.close();
                        Log.d(TAG, "writeLogcatToFile: end");
                    } catch (IOException e) {
                    }
                    // Quitting the looper ends the thread that was created for this single
                    // capture.
                    handlerThread.quit();

                }
            });
        } catch (Exception e) {
            Log.d(TAG, "open logcat process failed. message: " + e.getMessage());
        }

    }

    public static InputStream runtimeExec(String cmd) throws IOException {
        // Only the command's standard output is returned. The Process object is not kept, so
        // callers cannot wait for the command or stop it.
        Process process = Runtime.getRuntime().exec(cmd);
        return process.getInputStream();
    }

    public static void deleteAllFile(File file) {
        if (!file.exists()) {
            android.util.Log.d(TAG, "deleteFile: file not exists.");
            return;
        }

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // When the listing fails, the directory and its contents are kept. Children are
            // deleted before the directory itself because a non-empty directory cannot be removed.
            if (files == null) {
                return;
            }
            for (File child : files) {
                deleteAllFile(child);
            }
            file.delete();
        } else if (file.exists()) {
            android.util.Log.d(TAG, "deleteFile: " + file.getAbsolutePath());
            file.delete();
        }

    }

    /**
     * 创建文件夹
     *
     * @param dir
     * @return
     */
    public static boolean ensureDirectory(File dir) {
        try {
            if (dir.isDirectory()) {
                return true;
            }
            // A plain file occupying the path is deleted so the directory can take its place.
            // mkdir creates only the last level, so a missing parent makes this return false.
            if (dir.exists() && !dir.delete()) {
                return false;
            }
            return dir.mkdir();
        } catch (Throwable t) {
            Log.d(TAG, "error dir=" + t);
        }
        return false;
    }

    /**
     * copy file
     *
     * @param srcPath
     * @param dstPath
     */
    public static void copyFile(String srcPath, String dstPath) {
        InputStream inputStream = null;
        FileOutputStream fs = null;
        try {
            File srcFile = new File(srcPath);
            // A missing source returns silently. Unlike fileCopy, this method leaves in place a
            // dst that an error cut short.
            if (!srcFile.exists()) {
                return;
            }
            inputStream = new FileInputStream(srcPath);
            fs = new FileOutputStream(dstPath);
            int byteread = 0; // 读取的字节数
            byte[] buffer = new byte[1024];
            while ((byteread = inputStream.read(buffer)) != -1) {
                fs.write(buffer, 0, byteread);
            }
            inputStream.close();
            fs.close();
        } catch (Exception e) {
            Log.e(TAG, "fileCopy: error " + e.getMessage());
        } finally {
            close(inputStream);
            close(fs);
        }
    }

    /**
     * 压缩多个文件，不存在的文件会被跳过
     *
     * @param zipFilePath zip存放路径
     * @param paths       各个文件的目录
     * @return false:压缩失败
     */
    public static boolean toZip(String zipFilePath, File... paths) {
        FileOutputStream outputStream = null;
        ZipOutputStream zipOutputStream = null;
        try {
            outputStream = new FileOutputStream(new File(zipFilePath));
            zipOutputStream = new ZipOutputStream(outputStream);
            // Each argument becomes a top-level entry named by its own file name, so two arguments
            // with the same name make ZipOutputStream throw a duplicate-entry error and the method
            // returns false. With no arguments, an empty archive is written and true is returned.
            for (File path : paths) {
                if (!path.exists()) {
                    Log.d(TAG, "current file not exist");
                    continue;
                }
                compress(path, zipOutputStream, path.getName());
            }
            zipOutputStream.flush();
            zipOutputStream.close();
            outputStream.close();
            // True is reached only after every entry and the final close succeed; any exception
            // falls into the empty catch and the method returns false.
            return true;
        } catch (Exception e) {
        } finally {
            try {
                if (zipOutputStream != null) {
                    zipOutputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.d(TAG, "zip compress error=" + e.getMessage());
            }
        }
        return false;
    }

    /**
     * 压缩一个文件夹
     *
     * @param path        文件夹
     * @param zipFilePath zip路径
     */
    public static void toZip(String path, String zipFilePath) {
        FileOutputStream outputStream = null;
        ZipOutputStream zipOutputStream = null;
        try {
            outputStream = new FileOutputStream(new File(zipFilePath));
            zipOutputStream = new ZipOutputStream(outputStream);
            // A path that does not exist is not a file, so compress treats it as an empty
            // directory and writes a single name/ entry. Errors here are swallowed without a log.
            File file = new File(path);
            compress(file, zipOutputStream, file.getName());
            zipOutputStream.flush();
            zipOutputStream.close();
            outputStream.close();
        } catch (Exception e) {
        } finally {
            try {
                if (zipOutputStream != null) {
                    zipOutputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }


    /**
     * 递归压缩方法
     *
     * @param file             源文件
     * @param zipOutputStream  zip输出流
     * @param name             压缩后的名称
     * @throws Exception
     */
    public static void compress(File file, ZipOutputStream zipOutputStream, String name) throws Exception {
        byte[] buf = new byte[2048];
        // Entry names are relative paths joined with /, so a folder logs holding a.txt gives the
        // entry logs/a.txt. Non-empty folders get no entry of their own.
        if (file.isFile()) {
            // 压缩单个文件
            ZipEntry zipEntry = new ZipEntry(name);
            zipOutputStream.putNextEntry(zipEntry);
            FileInputStream inputStream = new FileInputStream(file);
            try {
                int len;
                for (; ((len = inputStream.read(buf)) != -1); ) {
                    zipOutputStream.write(buf, 0, len);
                }
                zipOutputStream.closeEntry();
            } finally {
                close(inputStream);
            }
        } else {
            // 压缩文件夹
            Log.d(TAG, "file is directory= " + name);
            File[] files = file.listFiles();
            // 如果文件夹为空
            if (files == null || files.length == 0) {
                // The trailing slash marks a directory entry, which keeps empty folders in the
                // archive.
                ZipEntry zipEntry = new ZipEntry(name + "/");
                zipOutputStream.putNextEntry(zipEntry);
                zipOutputStream.closeEntry();
            }
            // 文件夹不为空
            else {
                // 递归遍历下一级的文件
                for (File fileSec : files) {
                    compress(fileSec, zipOutputStream, name + "/" + fileSec.getName());
                }
            }
        }
    }

    public static void close(Closeable target) {
        if (null == target) {
            return;
        }
        try {
            target.close();
        } catch (Throwable t) {
            Log.d(TAG, "Failed to close the target=" + t.getMessage());
        }
    }

    /**
     * 存储一个流到文件
     *
     * @param in
     * @param dstFile
     * @return 0 成功, -1 失败
     */
    public static int saveStreamToFile(InputStream in, File dstFile) {
        File dstDir = dstFile.getParentFile();
        // A bare relative name has no parent and fails at once. These early returns leave in open;
        // past them, both streams are closed whether or not the copy succeeds.
        if (null == dstDir) {
            return -1;
        }
        if (!dstDir.exists() && !dstDir.mkdirs()) {
            return -1;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dstFile);
            byte[] buf = new byte[IO_BUF_SIZE];
            int count = -1;
            while ((count = in.read(buf)) != -1) {
                fos.write(buf, 0, count);
            }
            fos.flush();
            return 0;
        } catch (Throwable t) {
            Log.d(TAG, "save Stream To file Failed=" + t.getMessage());
        } finally {
            close(fos);
            close(in);
        }
        return -1;
    }

    /**
     * 删除文件和目录
     *
     * @param file
     * @return
     */
    public static boolean deleteFile(File file) {
        // A path that is already gone counts as deleted.
        if (!file.exists()) {
            return true;
        }
        if (file.isFile()) {
            return file.delete();
        }
        // This becomes false once any child fails and stays false, but every child is still
        // attempted.
        boolean superior = true;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File temp : files) {
                    boolean ret = deleteFile(temp);
                    if (ret && superior) {
                        superior = true;
                    } else {
                        superior = false;
                    }
                }
            }
        }
        // file.delete() runs first, so the directory itself is always attempted; the result is
        // true only when it and every child were deleted.
        return file.delete() && superior;
    }


}
