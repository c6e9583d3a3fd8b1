package fm.xiami.boas;

public final class R {
    public static final class attr {
        public static final int shareBackgroundColor = 2130771991;
        public static final int shareBottomBackground = 2130771984;
        public static final int shareCancelButtonStyle = 2130771986;
        public static final int shareContentStyle = 2130771989;
        public static final int shareDividerDrawable = 2130771985;
        public static final int shareHintStyle = 2130771990;
        public static final int shareSendButtonStyle = 2130771987;
        public static final int shareTitleStyle = 2130771988;
        public static final int shareTopBackground = 2130771983;
    }
    public static final class drawable {
        public static final int button_c_0 = 2130837540;
        public static final int button_c_1 = 2130837541;
        public static final int button_s_0 = 2130837542;
        public static final int button_s_1 = 2130837543;
        public static final int cover_box = 2130837545;
        public static final int cover_overlay = 2130837546;
        public static final int default_cover = 2130837548;
        public static final int h_divider = 2130837561;
        public static final int ic_qzone = 2130837563;
        public static final int ic_qzone_0 = 2130837564;
        public static final int ic_qzone_1 = 2130837565;
        public static final int ic_renren = 2130837566;
        public static final int ic_renren_0 = 2130837567;
        public static final int ic_renren_1 = 2130837568;
        public static final int ic_weibo = 2130837575;
        public static final int ic_weibo_0 = 2130837576;
        public static final int ic_weibo_1 = 2130837577;
        public static final int share_bg_bottom = 2130837635;
        public static final int share_bg_top = 2130837636;
        public static final int share_btn_cancel = 2130837637;
        public static final int share_btn_qq = 2130837638;
        public static final int share_btn_renren = 2130837639;
        public static final int share_btn_share = 2130837640;
        public static final int share_btn_weibo = 2130837641;
        public static final int share_divider = 2130837642;
        public static final int share_top_background = 2130837643;
        public static final int vertical_red = 2130837652;
    }
    public static final class id {
        public static final int cancel = 2131099704;
        public static final int img_box = 2131099706;
        public static final int loading = 2131099680;
        public static final int share_content = 2131099709;
        public static final int share_cover_loading = 2131099708;
        public static final int share_hint = 2131099710;
        public static final int share_img = 2131099707;
        public static final int share_set_item_icon = 2131099716;
        public static final int share_set_item_status = 2131099718;
        public static final int share_set_item_text = 2131099717;
        public static final int share_set_list = 2131099715;
        public static final int share_to_list = 2131099711;
        public static final int share_to_qq = 2131099714;
        public static final int share_to_renren = 2131099713;
        public static final int share_to_weibo = 2131099712;
        public static final int submit = 2131099705;
        public static final int title = 2131099682;
        public static final int webview_content = 2131099719;
    }
    public static final class layout {
        public static final int share_popwindow = 2130903058;
        public static final int share_set = 2130903059;
        public static final int share_set_item = 2130903060;
        public static final int share_webview = 2130903061;
    }
    public static final class string {
        public static final int cancel = 2131361793;
        public static final int content_tip = 2131361795;
        public static final int covery_overlay = 2131361812;
        public static final int exit = 2131361806;
        public static final int no = 2131361805;
        public static final int not_binded = 2131361807;
        public static final int send = 2131361794;
        public static final int share = 2131361792;
        public static final int share_bind_access_title = 2131361798;
        public static final int share_bind_success = 2131361799;
        public static final int share_fail = 2131361809;
        public static final int share_fetch_fail = 2131361810;
        public static final int share_loading = 2131361803;
        public static final int share_not_binded = 2131361797;
        public static final int share_success = 2131361808;
        public static final int share_unbind_failed = 2131361802;
        public static final int share_unbind_success = 2131361801;
        public static final int share_unbind_warning = 2131361800;
        public static final int vertical_read_line = 2131361811;
        public static final int warning_no_network = 2131361796;
        public static final int yes = 2131361804;
    }
    public static final class style {
        public static final int Share = 2131296264;
        public static final int Share_Radio = 2131296265;
        public static final int Share_RadioWithBackground = 2131296266;
        public static final int baseButtonStyle = 2131296257;
        public static final int baseCancelButtonStyle = 2131296258;
        public static final int baseContentStyle = 2131296261;
        public static final int baseHintStyle = 2131296262;
        public static final int baseSendButtonStyle = 2131296259;
        public static final int baseTitleStyle = 2131296260;
        public static final int serviceButton = 2131296263;
    }
}
