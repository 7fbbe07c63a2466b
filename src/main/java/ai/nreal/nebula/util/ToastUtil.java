/*
 * Sets up and wraps a toast library. init must run once with the Application before either
 * showToast; it installs a strategy that fixes durations and centers every toast. showToast with a
 * resource id looks the string up in the language stored by LanguageUtil, then passes it to the
 * string overload.
 */
package ai.nreal.nebula.util;

import ai.nreal.log.Log;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;

import com.hjq.toast.ActivityToast;
import com.hjq.toast.ToastStrategy;
import com.hjq.toast.ToastUtils;
import com.hjq.toast.config.IToast;

import java.util.Locale;

public class ToastUtil {
    private static final String TAG = ToastUtil.class.getSimpleName();

    public static void init(Application application){
        // 初始化 Toast
        ToastUtils.init(application, new ToastStrategy() {
            @Override
            public IToast createToast(Application application) {
                // Only ActivityToast instances get the 2000 ms short and 3500 ms long durations;
                // other toast types keep the library defaults.
                IToast toast = super.createToast(application);
                if (toast instanceof ActivityToast) {
                    ((ActivityToast) toast).setShortDuration(2000);
                    ((ActivityToast) toast).setLongDuration(3500);
                }
                return toast;
            }
        });
        // 设置 Toast 显示的位置
        ToastUtils.setGravity(Gravity.CENTER);
    }

    public static void showToast(Context context, int text) {
        // A copy of the configuration is changed, so the context's own configuration stays
        // untouched. Each call also queries the settings provider through getDbLanguage.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(LanguageUtil.getDbLanguage(context)));
        Context newContext = context.createConfigurationContext(configuration);
        String id = newContext.getText(text).toString();

        showToast(id);
    }

    public static void showToast(String text){
        try {
            // Cancelling first lets the new message replace the one on screen instead of queueing
            // behind it; failures are logged, not thrown.
            ToastUtils.cancel();
            ToastUtils.show(text);
        } catch (Exception e) {
            Log.e(TAG, "error = " + e.getMessage());
        }

    }
}
