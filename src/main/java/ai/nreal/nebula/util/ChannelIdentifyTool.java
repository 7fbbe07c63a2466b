/*
 * Decides which app and service packages are legitimate for this install from the build flavor,
 * the BrandTool brand and, for most brands, whether CpuTool recognises the chip. getChannelInfo
 * returns a map of flavor, the nebula and service package names, and a matchType. The matchType is
 * normal by default and other for the other flavor. It is uninstall whenever the chosen pair holds
 * the uninstall marker, which overrides other.
 */
package ai.nreal.nebula.util;

import ai.nreal.log.Log;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ChannelIdentifyTool {

    public static Map<String, String> getChannelInfo(Context context) {
        String flavor = FlavorBuildUtil.getFlavorPlatform().toLowerCase();
        String brand = BrandTool.getPhoneBrand();
        String[] legalPackageName = getLegalPackageName(flavor, brand, context);

        Map<String, String> result = new HashMap<>();
        result.put("flavor", flavor);
        // Index 0 is the app package and index 1 is the service package, which may be empty.
        result.put("nebula", legalPackageName[0]);
        result.put("service", legalPackageName[1]);
        result.put("matchType", "normal");
        // other 渠道
        if ("other".equals(flavor)) {
            result.put("matchType", "other");
        }

        // 没有 flavor 指定匹配的包名
        if (result.containsValue("uninstall")) {
            result.put("matchType", "uninstall");
        }

        Log.e("_ChannelIdentifyTool", "getChannelInfo: " + result.toString());

        return result;
    }

    /** 根据渠道和品牌获取 nebula 与 service 的包名数组 */
    private static String[] getLegalPackageName(
            String flavor, String brand, Context context) {
        // For most supported brands, the running app's own package is reported as the nebula
        // package.
        String packageName = context.getPackageName();

        String cpuModel = CpuTool.getCpuModel();
        Log.e(
                "-ChannelIdentifyTool",
                CpuTool.isSupport(CpuTool.getCpuModel())
                        + "  getLegalPackageName: cpuModel= "
                        + cpuModel);
        // Flavor checks are substring matches, so any flavor containing lgu gets this fixed pair
        // before brand or CPU is considered.
        if (flavor.contains("lgu")) {
            return new String[]{"ai.nreal.nebula", "ai.nreal.nebula.service"};
        }
        // Under kddi, sony and samsung are settled here without a CPU check; other brands fall
        // through to the general rules.
        if (flavor.contains("kddi")) {
            if("sony".equals(brand)){
                return new String[]{packageName, "ai.nreal.nebula.service.jp.xperia"};
            } else if ("samsung".equals(brand)) {
                if (packageName.equals("ai.nreal.nebula.jp.ss")) {
                    return new String[]{"ai.nreal.nebula.jp.ss", "ai.nreal.nebula.service.jp.ss"};
                } else {
                    return new String[] {"uninstall", ""};
                }
            }
        }
        // The general brand rules need a supported CPU; an unsupported one yields uninstall with
        // an empty service name.
        if ("oppo".equals(brand)) {
            return CpuTool.isSupport(CpuTool.getCpuModel()) ? new String[]{packageName, "ai.nreal.nebula.service.oppo"} : new String[]{"uninstall", ""};
        } else if ("oneplus".equals(brand)) {
            return CpuTool.isSupport(CpuTool.getCpuModel()) ? new String[]{packageName, "ai.nreal.nebula.service.oneplus"} : new String[]{"uninstall", ""};
        } else if ("lge".equals(brand)) {
            return CpuTool.isSupport(CpuTool.getCpuModel()) ? new String[]{packageName, "ai.nreal.nebula.service.lg"} : new String[]{"uninstall", ""};
        } else if ("samsung".equals(brand)) {
            // Outside kddi, samsung is accepted only for these two app packages, and the allinone
            // package gets an empty service name.
            if (packageName.equals("ai.nreal.nebula.ss")) {
                return CpuTool.isSupport(CpuTool.getCpuModel()) ? new String[]{packageName, "ai.nreal.nebula.service.ss"} : new String[]{"uninstall", ""};
            } else if (packageName.equals("ai.nreal.nebula.ss.allinone")) {
                return CpuTool.isSupport(CpuTool.getCpuModel()) ? new String[]{packageName, ""} : new String[]{"uninstall", ""};
            } else {
                return new String[]{"uninstall", ""};
            }
        } else if ("zte".equals(brand)) {
            return CpuTool.isSupport(CpuTool.getCpuModel()) ? new String[]{packageName, "ai.nreal.nebula.service.zte"} : new String[]{"uninstall", ""};
        } else if ("sony".equals(brand)) {
            return CpuTool.isSupport(CpuTool.getCpuModel()) ? new String[]{packageName, "ai.nreal.nebula.service.xperia"} : new String[]{"uninstall", ""};
        }

        // Any brand not listed, including unknown, is marked uninstall.
        return new String[]{"uninstall", ""};
    }
}
