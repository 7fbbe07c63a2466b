/*
 * Identifies the device's chip and checks it against a fixed list of supported model substrings.
 * getCpuModel returns Build.HARDWARE when it already matches that list. Otherwise it runs cat on
 * /proc/cpuinfo and returns the whole first line containing Hardware, or unknown. isSupport tests
 * any such text by substring, so a full cpuinfo line that names SM8250 still passes.
 */
package ai.nreal.nebula.util;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

/** CPU 相关工具类 */
public class CpuTool {
    /**
     * Entries are matched case-sensitively as substrings of the model text.
     */
    private static final List<String> SUPPORT_LIST =
            Arrays.asList("KONA", "SM8250", "SM8350", "SDM765", "SM8150", "LITO", "exynos990", "exynos2100");

    public static String getCpuModel() {
        String hardware = Build.HARDWARE;
        if (isSupport(hardware)) {
            return hardware;
        }
        // 否则从 /proc/cpuinfo 中查找 Hardware 行
        Process pp = null;
        BufferedReader reader = null;
        try {
            pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            reader = new BufferedReader(new InputStreamReader(pp.getInputStream()));
            StringBuffer output = new StringBuffer();
            char[] buffer = new char[1024];
            // 按实际读取的字符数追加
            for (int read; (read = reader.read(buffer)) > 0; ) output.append(buffer, 0, read);
            String cpuInfo = output.toString();
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Non-empty output without a Hardware line gives unknown, while empty output returns
            // the empty string itself.
            if (!TextUtils.isEmpty(cpuInfo)) {
                String[] array = cpuInfo.split("\n");
                for (String t : array) {
                    if (t.contains("Hardware")) {
                        // The line is returned as is, with its label and spacing, not only the
                        // model name.
                        return t;
                    }
                }
                return "unknown";
            }
            return cpuInfo;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pp != null) {
                pp.destroy();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Any exception while running or reading ends here, after finally has destroyed the
        // process and closed the reader.
        return "unknown";
    }

    public static boolean isSupport(String cpuModel) {
        boolean isSupport = false;
        // Null or empty input is never supported.
        if (!TextUtils.isEmpty(cpuModel)) {
            for (String item : SUPPORT_LIST) {
                if (cpuModel.contains(item)) {
                    isSupport = true;
                    break;
                }
            }
        }
        return isSupport;
    }
}
