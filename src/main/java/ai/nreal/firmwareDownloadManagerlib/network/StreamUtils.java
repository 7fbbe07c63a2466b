/*
 * Reads a stream to its end into a byte array, returning null instead of throwing if reading
 * fails. The input stream is left open for the caller to close.
 */
package ai.nreal.firmwareDownloadManagerlib.network;

import ai.nreal.firmwareDownloadManagerlib.FileHelper;
import ai.nreal.firmwareDownloadManagerlib.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StreamUtils {
    private static final boolean ENABLE_LOG = true;
    public static byte[] readAllBytes(InputStream is) {
        ByteArrayOutputStream baos = null;
        try{
            baos= new ByteArrayOutputStream(1024);
            byte[] buff = new byte[1024];
            int readLen=0;
            // Reads at most 1 KiB per call into a growing buffer; 2500 bytes take at least three
            // reads (1024, 1024, 452).
            while ((readLen=is.read(buff, 0, buff.length))!=-1){
                baos.write(buff, 0, readLen);
            }
            return baos.toByteArray();
        }catch(Throwable e){
            Logger.e("error", e);
        }finally{
            FileHelper.close(baos);
        }
        return null;
    }

}
