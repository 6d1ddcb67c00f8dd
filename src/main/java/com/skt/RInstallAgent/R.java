package com.skt.RInstallAgent;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ani_01=0x7f020000;
        public static final int bg_00=0x7f020001;
        public static final int bg_01=0x7f020002;
        public static final int bg_01_c=0x7f020003;
        public static final int custom_toast_boarder=0x7f020004;
        public static final int icon_01=0x7f020005;
        public static final int progressbar_custom=0x7f020006;
        public static final int title_b_c=0x7f020007;
        public static final int title_c=0x7f020008;
        public static final int title_t_c=0x7f020009;
    }
    public static final class id {
        public static final int WcdmaMsg=0x7f050002;
        public static final int progcircle=0x7f050003;
        public static final int progress=0x7f050004;
        public static final int progressText=0x7f050001;
        public static final int text=0x7f050000;
    }
    public static final class layout {
        public static final int custom_toast=0x7f030000;
        public static final int main=0x7f030001;
        public static final int progress=0x7f030002;
    }
    public static final class string {
        public static final int DIALOG_CLOSE=0x7f040018;
        public static final int DIALOG_NETWORK_CONNECTION_FAIL=0x7f04001b;
        public static final int DIALOG_NO=0x7f04001a;
        public static final int DIALOG_TITLE1=0x7f040017;
        public static final int DIALOG_YES=0x7f040019;
        public static final int ERROR_MSG_AIRPLANE=0x7f040011;
        public static final int ERROR_MSG_EVENT=0x7f04000e;
        public static final int ERROR_MSG_HE_DATA_RESPONSE=0x7f04000d;
        public static final int ERROR_MSG_HE_PARSE=0x7f040013;
        public static final int ERROR_MSG_HE_VERSION_CHECK=0x7f04000c;
        public static final int ERROR_MSG_NOMODEL=0x7f040010;
        public static final int ERROR_MSG_NO_USIM=0x7f040012;
        public static final int ERROR_MSG_RDIAGNO=0x7f04000f;
        public static final int HTTP_ERROR_404=0x7f040001;
        public static final int MSG_TOAST1=0x7f04000b;
        public static final int SELECT_QUESTION1=0x7f040006;
        public static final int SELECT_QUESTION2=0x7f040007;
        public static final int SELECT_QUESTION3=0x7f040008;
        public static final int SELECT_QUESTION3_back=0x7f040009;
        public static final int SELECT_QUESTION4=0x7f04000a;
        public static final int SELECT_QUESTION_CONNECT_DEV_SERVER=0x7f04001c;
        public static final int TEXT_INFO1=0x7f040002;
        public static final int TEXT_INFO2=0x7f040003;
        public static final int TEXT_INFO3=0x7f040004;
        public static final int TEXT_INFO4=0x7f040005;
        public static final int TEXT_INSTALL=0x7f040014;
        public static final int TEXT_WAIT_WIFI=0x7f040015;
        public static final int TEXT_WAIT_WCDMA=0x7f040016;
        public static final int app_name=0x7f040000;
    }
}
