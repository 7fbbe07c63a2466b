package ai.nreal.nebula.sdk.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 窗口创建的触发来源：所有的触发来源都要放到这里
 */
@Retention(RetentionPolicy.SOURCE)
public @interface TriggerType {
    //glass's button、notification 等等
    String GLASS_BUTTON = "glass_button";
    //手机上点击iap双屏按钮开启widget娱乐区
    String BUTTON_CLICK = "button_click";
    //手机上点击消息弹窗，直接拉起widget娱乐区
    String NOTIFICATION_CLICK = "notification_click";
    //其他第三方三期app拉起（3D->3D）
    String JUMP_TO_OTHER_3D = "jump_to_other_3d";
    //默认3D上云xr 另一个拉起3D的场景
    String JUMP_TO_3D_CLOUD_XR = "jump_to_3d_cloud_xr";
    //设置中开启自启动
    String SETTING_AUTO_START = "SETTING_AUTO_START";
    //其他快切app切换到2D（3D->3D需求）
    String OTHER_3D_APP_TO_2D = "other_3d_app_to_2d";
    // 间接判定快切打开
    String FROM_SPACE_SWITCH = "from_space_switch";
}
