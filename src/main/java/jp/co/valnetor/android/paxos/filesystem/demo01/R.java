package jp.co.valnetor.android.paxos.filesystem.demo01;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int pfs01=0x7f020000;
    }
    public static final class id {
        public static final int ImageView01=0x7f060008;
        public static final int button1=0x7f060007;
        public static final int imageView1=0x7f060005;
        public static final int imageView2=0x7f060000;
        public static final int linearLayout1=0x7f060006;
        public static final int radio0=0x7f060002;
        public static final int radio1=0x7f060003;
        public static final int radio2=0x7f060004;
        public static final int radioGroup1=0x7f060001;
    }
    public static final class layout {
        public static final int serv_main=0x7f030000;
    }
    public static final class string {
        public static final int app_label=0x7f050002;
        public static final int app_name=0x7f050001;
        public static final int btn_start=0x7f050003;
        public static final int mnu_about=0x7f050005;
        public static final int mnu_exit=0x7f050008;
        public static final int mnu_init_start=0x7f050004;
        public static final int mnu_sip_account=0x7f050007;
        public static final int msg_bad_sip_info=0x7f05000a;
        public static final int msg_failed_sip_regist=0x7f05000b;
        public static final int msg_input_sip_info=0x7f050009;
        public static final int msg_notify_server_run=0x7f05000e;
        public static final int msg_select_server_name=0x7f05000d;
        public static final int msg_started=0x7f05000c;
        public static final int title=0x7f050000;
        public static final int url_paxos=0x7f050006;
    }

	public static final class xml {
		public static final int pref = 0x7f040000;
	}
}
