package ai.nreal.virtualcontroller;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int app_hover = 2131230805;
        public static final int app_normal = 2131230806;
        public static final int appbutton_selector = 2131230807;
        public static final int controllerlogo = 2131230901;
        public static final int home_hover = 2131230918;
        public static final int home_normal = 2131230919;
        public static final int homebutton_selector = 2131230920;
        public static final int quit = 2131231109;
        public static final int touchbutton_selector = 2131231148;
        public static final int touchpanel_hover = 2131231149;
        public static final int touchpanel_normal = 2131231150;
        public static final int xreal_logo_small = 2131231173;

        private drawable() {
        }
    }

    public static final class id {
        public static final int appButton = 2131296345;
        public static final int extraInfoText = 2131296522;
        public static final int getInfoButton = 2131296554;
        public static final int homeButton = 2131296569;
        public static final int logo = 2131296646;
        public static final int logoRegion = 2131296647;
        public static final int openLogButton = 2131296741;
        public static final int quit = 2131296773;
        public static final int touchPanel = 2131296928;
        public static final int versionLable = 2131296996;

        private id() {
        }
    }

    public static final class layout {
        public static final int debug_dialog_view = 2131492989;
        public static final int virtualcontroller_fragment = 2131493108;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886116;

        private string() {
        }
    }

    public static final class style {
        public static final int full_screen_debug_dialog = 2131952697;

        private style() {
        }
    }
}
