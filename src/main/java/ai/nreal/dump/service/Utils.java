/*
 * Static file helpers for making directories, copying, zipping, saving streams and deleting
 * recursively. Most catch their own exceptions and only log them, so callers learn of failure
 * through a boolean or int result where one exists, and otherwise not at all. Both toZip overloads
 * open the archive and hand each source to compress. compress walks directories recursively and
 * builds entry names from the relative path passed down. close is the null-tolerant closer shared
 * by the copy, compress and save paths.
 */
package ai.nreal.dump.service;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Utils {

    private static final int IO_BUF_SIZE = 32 * 1024;
    public static final String TAG = "Utils";

    /**
     * Returns true if dir is already a directory; a plain file in its place is deleted first.
     * mkdir creates one level only, so the parent must exist. False comes back if deletion,
     * creation or any call fails.
     */
    public static boolean ensureDirectory(File dir){
        try {
            if(dir.isDirectory()){
                return true;
            }else{
                if(!dir.exists() || dir.delete()){
                    return dir.mkdir();
                }
            }
        }catch(Throwable e){
            Log.d(TAG, "error dir="+ e);
        }
        return false;
    }

    public static void copyFile(String sourceFilePath,String copyFilePath) {
        try {
            File file = new File(sourceFilePath);
            // A missing source does nothing and reports nothing; an existing destination is
            // overwritten.
            if (file.exists()) {
                //文件流
                InputStream inputStream = new FileInputStream(sourceFilePath);
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(copyFilePath);
                    byte[] bytes = new byte[1024];
                    int read ;
                    while ((read = inputStream.read(bytes)) != -1) {
                        fileOutputStream.write(bytes, 0, read);
                    }
                    inputStream.close();
                    fileOutputStream.close();
                } finally {
                    // The finally closes both streams when copying throws. On success the streams
                    // are already closed, and closing a closed stream has no effect.
                    close(inputStream);
                    close(fileOutputStream);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "fileCopy: error "+e.getMessage());
        }
    }

    public static void toZip(String zipPath, File... srcFiles) {//zipPath:复制到的压缩路径     srcFiles：要压缩的文件
        FileOutputStream out = null;
        ZipOutputStream zipOut  = null;
        try {

            out = new FileOutputStream(new File(zipPath));

            zipOut = new ZipOutputStream(out);

            // Each source lands at the archive root under its own name. Two sources with the same
            // name make ZipOutputStream throw for a duplicate entry; the catch then closes the
            // streams and leaves a partial archive at zipPath.
            for (File srcFile : srcFiles) {
                compress(srcFile, zipOut, srcFile.getName());
            }

            //清空缓冲区
            zipOut.flush();
            zipOut.close();
            out.close();

        } catch (Exception e){
            try {
                if (null != zipOut){
                    zipOut.close();
                }
                if (null != out){
                    out.close();
                }
            }catch (IOException ex){
                Log.d(TAG, "zip compress error=" + ex.getMessage());
            }

        }

    }

    public static void toZip(String srcPath, String zipPath) {//srcPath:要压缩的文件     zipPath:复制到的压缩路径
        FileOutputStream out = null;
        ZipOutputStream zipOut  = null;
        try {

            out = new FileOutputStream(new File(zipPath));

            zipOut = new ZipOutputStream(out);

                // Any failure here is swallowed entirely, close errors included.
                compress(new File(srcPath), zipOut, new File(srcPath).getName());

            //清空缓冲区
            zipOut.flush();
            zipOut.close();
            out.close();

        } catch (Exception e){
            try {
                if (null != zipOut){
                    zipOut.close();
                }
                if (null != out){
                    out.close();
                }
            }catch (IOException ex){
            }

        }

    }

    /**
     * For example, compressing folder "test" holding a.txt and an empty folder s yields the
     * entries "test/a.txt" and "test/s/". Entry order follows listFiles, which has no fixed order.
     */
    public static void compress(File srcFile, ZipOutputStream zipOut, String relativePath) throws Exception {

        //压缩
        int size = 2 * 1024;//指定压缩的缓冲区大小
        byte[] buffer = new byte[size];
        //如果是文件
        if (srcFile.isFile()) {
            FileInputStream in = null;
            //压缩单个文件时srcFile为test1.txt,  relativePath=test1.txt
            //压缩目录中的文件时srcFile为test目录下的某个文件如test1.txt,  relativePath=test/test1.txt
            zipOut.putNextEntry(new ZipEntry(relativePath));
            in = new FileInputStream(srcFile);
            try {
                int len;
                while ((len = in.read(buffer)) != -1) {//当前读取的长度不为-1，就写
                    zipOut.write(buffer, 0, len);
                }
                zipOut.closeEntry();
                in.close();
            } finally {
                close(in);
            }
        } else {
            //如果是文件夹
            //列出文件夹中有多少文件或文件夹
            File[] listFiles = srcFile.listFiles();

            // listFiles is null for a path that is not a readable directory, so a nonexistent
            // srcFile also becomes an empty folder entry "name/".
            if (listFiles == null || listFiles.length == 0) {
                //放个纯文件夹到压缩包中
                zipOut.putNextEntry(new ZipEntry(relativePath + "/"));   //放到压缩包中的相对路径
                //如果是空文件夹就关闭当前的entry，进入下一个entry的读取
                zipOut.closeEntry();
            } else {
                for (File file : listFiles) {
                    //递归压缩所有文件夹
                    compress(file, zipOut, relativePath + "/" + file.getName());
                }
            }
        }

    }

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        // Any Throwable from close is logged and swallowed, so cleanup never replaces the caller's
        // own result or exception.
        try {
            closeable.close();
        } catch (Throwable t) {
            Log.d(TAG,"Failed to close the target="+ t.getMessage());
        }
    }
    /**
     * Returns 0 on success and -1 on failure. A file with no parent, such as new File("x.txt"), or
     * a parent that cannot be created returns -1 before the try and leaves input open. Past that
     * point the finally closes both streams, the caller's input included.
     */
    public static int saveStreamToFile(InputStream input, File file) {
        FileOutputStream out = null;
        File parentFile = file.getParentFile();
        if (parentFile == null) return -1;
        if (!parentFile.exists() && !parentFile.mkdirs()) return -1;
        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[IO_BUF_SIZE];
            while (true) {
                int len = input.read(buf);
                if (len == -1) {
                    break;
                }
                out.write(buf, 0, len);
            }
            out.flush();
            return 0;
        } catch (Throwable e) {
            Log.d(TAG,"save Stream To file Failed="+ e.getMessage());
            return -1;
        } finally {
            Utils.close(out);
            Utils.close(input);
        }
    }


    public static boolean deleteFile(File file) {
        // A missing file counts as deleted.
        if (!file.exists()) {
            return true;
        }
        if (file.isFile()) {
            return file.delete();
        }
        boolean ret = true;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File sub : files) {
                    // deleteFile(sub) is evaluated before ret, so every child is attempted even
                    // after one fails. The folder itself can only be removed once empty, and the
                    // result is true only if every deletion succeeded.
                    ret = deleteFile(sub) && ret;
                }
            }
        }
        return file.delete() && ret;
    }

}
