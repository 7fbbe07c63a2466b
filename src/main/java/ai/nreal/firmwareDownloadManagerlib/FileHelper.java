/*
 * Provides static file and stream helpers for the firmware download library: recursive deletion,
 * reading a stream or file into a UTF-8 string, copying a stream into a file, ensuring a directory
 * exists, and closing resources quietly. Most failures are logged through Logger and returned as
 * false, null or Constants.RESULT_FAILED rather than thrown, so callers must check return values.
 */
package ai.nreal.firmwareDownloadManagerlib;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileHelper {


    /**
     * 缓存的buf大小
     */
    private static final int IO_BUF_SIZE = 1024 * 32;

    /**
     * 是否打印log
     */
    private static final boolean ENABLE_LOG = BuildConfig.ENABLE_LOG;


    /**
     * Null is ignored, and any throwable from close() is logged and swallowed, so this can sit in
     * finally blocks without masking an earlier error.
     */
    public static void close(Closeable closeable){
        if(closeable != null){
            try {
                closeable.close();
            } catch (Throwable e){
                Logger.e("Failed to close the target",e);
            }
        }
    }


    /**
     * 移除文件或者文件夹
     */
    public static boolean deleteFile(File file) {
        if(file == null) {
            return false;
        }

        // A missing path counts as already deleted, so this returns true, while null returns
        // false.
        if (!file.exists()){
            if (ENABLE_LOG) {
                Logger.d("file path=" + file.getAbsolutePath() + " 不存在,直接返回");
            }
            return true;
        }

        //文件则直接移除;
        if(file.isFile()){
            if(ENABLE_LOG) {
                Logger.d("file path=" + file.getAbsolutePath() + " 是文件,直接删除");
            }
            return file.delete();
        }

        // Every child is deleted even after an earlier one fails, and the result is true only if
        // all children and the directory itself are removed. A path that exists but is neither a
        // file nor a directory skips to the final delete.
        boolean sucess = true;
        // 如果是文件夹,需要移除里面的内容;
        if(file.isDirectory()){
            if(ENABLE_LOG) {
                Logger.d("file path=" + file.getAbsolutePath() + "是文件夹, 删除里面的内容");
            }
            // 移除文件夹里面内容
            File[] files = file.listFiles();
            if(files != null) {
                for(File f : files){
                    boolean delete = deleteFile(f);
                    sucess = sucess && delete;
                }
            }
        }
        // delete() runs first, so removal of the directory is still attempted when a child failed.
        sucess = file.delete() && sucess;
        return sucess;
    }

    /**
     * 读取InputStream,转换成字符串
     */
    public static String readStreamAsString(InputStream in){
        // Reads to the end of the stream and decodes it as UTF-8. Returns null on any error and
        // leaves the stream open for the caller to close.
        try {
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(IO_BUF_SIZE);
            final byte[] data = new byte[IO_BUF_SIZE];
            while (true) {
                final int count = in.read(data);
                if(count == -1){
                    break;
                }
                outputStream.write(data, 0, count);
            }
            return outputStream.toString(StandardCharsets.UTF_8.name());
        } catch (Throwable e){
            Logger.e("read error", e);
            return null;
        }
    }

    /**
     * 将数据流写入到某个文件中;
     */
    public static int saveStreamToFile(InputStream inputStream, File targetFile){
        // A path with no parent, such as new File("a.bin"), fails here before the try. On this
        // return and on the mkdirs failure, inputStream stays open; once the try starts, both
        // streams are closed in finally.
        final File parentDir = targetFile.getParentFile();
        if(parentDir == null){
            return Constants.RESULT_FAILED;
        }

        // 确保路径存在
        if(!parentDir.exists()){
            final boolean ensureDirOk = parentDir.mkdirs();
            if(!ensureDirOk) {
                return Constants.RESULT_FAILED;
            }
        }

        FileOutputStream fileOutputStream = null;

        try {
            // An existing file is truncated and overwritten.
            fileOutputStream = new FileOutputStream(targetFile);
            final byte[] buffer = new byte[IO_BUF_SIZE];

            while (true) {
                final int count = inputStream.read(buffer);
                if(count == -1){
                    break;
                }
                fileOutputStream.write(buffer, 0, count);
            }

            fileOutputStream.flush();

            return Constants.RESULT_OK;
        }catch (Throwable e){
            Logger.e("saveStreamToFile failed file=" + targetFile, e);
            return Constants.RESULT_FAILED;
        } finally {
            close(fileOutputStream);
            close(inputStream);
        }
    }

    /**
     * 将本地文件转换为字符串
     */
    public static String readFileAsString(String file){
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return readStreamAsString(inputStream);
        } catch (Throwable e){
            Logger.e("Unexpected excetion: ", e);
            return null;
        } finally {
            close(inputStream);
        }
    }

    /**
     * 确保当前文件夹路径存在
     */
    public static boolean ensureDirectory(File path){
        try {
            // If a regular file occupies the path, it is deleted first so that mkdirs can create
            // the directory there.
            if(path.isDirectory()){
                return true;
            } else {
                if(path.exists()){
                    final boolean deleteOk = path.delete();
                    if(!deleteOk){
                        return false;
                    }
                }

                return path.mkdirs();
            }
        } catch (Throwable e){
            Logger.e("error dir=" + path, e);
            return false;
        }
    }

    public static boolean ensureDirectory(String path){
        return ensureDirectory(new File(path));
    }

}
