package com.CybeNix.RichmanOffline;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
         public static final int alertdialog_bg=0x7f020000;
         public static final int apppark=0x7f020001;
         public static final int back=0x7f020002;
         public static final int btn_cancel_pressed=0x7f020003;
         public static final int btn_ok_pressed=0x7f020004;
         public static final int button=0x7f020005;
         public static final int button_text=0x7f020006;
    }
    public static final class id {
         public static final int dialog_cancel=0x7f060003;
         public static final int dialog_ok=0x7f060004;
         public static final int dialog_text=0x7f060001;
         public static final int ll_buttons=0x7f060002;
         public static final int rl_dialog_content=0x7f060000;
    }
    public static final class layout {
         public static final int buy_alertdialog=0x7f030000;
         public static final int main=0x7f030001;
    }
    public static final class string {
         public static final int buy=0x7f04000e;
         public static final int cancel=0x7f04000d;
         public static final int gl2jni_Server_WarringLog1=0x7f040003;
         public static final int gl2jni_Server_WarringLog2=0x7f040004;
         public static final int gl2jni_U_WarringLog1=0x7f040005;
         public static final int gl2jni_U_WarringLog2=0x7f040006;
         public static final int gl2jni_U_WarringLog3=0x7f040007;
         public static final int gl2jni_U_WarringLog4=0x7f040008;
         public static final int gl2jni_Warring=0x7f040001;
         public static final int gl2jni_WarringLog=0x7f040002;
         public static final int gl2jni_activity=0x7f040000;
         public static final int ok=0x7f04000c;
         public static final int pay_cancel=0x7f040009;
         public static final int pay_failed=0x7f04000a;
         public static final int pay_success=0x7f04000b;
    }
    public static final class style {
         public static final int AppBaseTheme=0x7f050000;
         public static final int AppTheme=0x7f050001;
         public static final int Dialog=0x7f050008;
         public static final int button_style=0x7f050009;
         public static final int sdw_79351b=0x7f050005;
         public static final int sdw_white=0x7f050004;
         public static final int text_15_666666_sdw=0x7f050007;
         public static final int text_15_ffffff_sdw=0x7f050006;
         public static final int text_16_666666=0x7f050003;
         public static final int text_18_ffffff=0x7f050002;
    }
}
