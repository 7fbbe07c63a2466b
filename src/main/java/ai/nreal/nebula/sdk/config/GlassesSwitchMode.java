package ai.nreal.nebula.sdk.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Mode details
 */
@Retention(RetentionPolicy.SOURCE)
public @interface GlassesSwitchMode {

  // 2D 1080 display mode
  int GLASSES_2D_1080 = 1;
  // 2D 540 display mode，Fixed height 540
  int GLASSES_2D_1080_SMALL = -100;
  // 3D 1080 display mode，60Hz
  int GLASSES_3D_1080 = 3;
  // 3D 1080 display mode，72Hz
  int GLASSES_3D_1080_72 = 4;
  // 3D 540 display mode
  int GLASSES_3D_540 = 2;
}
