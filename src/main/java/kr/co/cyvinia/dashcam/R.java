package kr.co.cyvinia.dashcam;

public final class R {
    public static final class anim {
        public static final int alpha_hide=0x7f040000;
    }
    public static final class array {
        public static final int cfg_basic_configs_oem=0x7f050003;
        public static final int cfg_bcfg_camera_quility=0x7f050008;
        public static final int cfg_bcfg_off_on=0x7f05000e;
        public static final int cfg_bcfg_tv_out=0x7f05000f;
        public static final int cfg_bcfg_use_dual_channel=0x7f050010;
        public static final int cfg_bcfg_voltage_oem=0x7f05000d;
        public static final int cfg_bcfg_volume_oem=0x7f05000b;
        public static final int cfg_system_configs=0x7f050011;
        public static final int fruits=0x7f050000;
        public static final int cfg_configs=0x7f050001;
        public static final int cfg_basic_configs=0x7f050002;
        public static final int cfg_bcfg_record=0x7f050004;
        public static final int cfg_bcfg_lcd_screensave=0x7f050005;
        public static final int cfg_bcfg_osd_output=0x7f050006;
        public static final int cfg_bcfg_use_event_mode=0x7f050007;
        public static final int cfg_bcfg_voltage=0x7f05000c;
        public static final int cfg_bcfg_volume=0x7f05000a;
        public static final int cfg_bcfg_sensitive=0x7f050009;
        public static final int cfg_scfg_sensor=0x7f050013;
        public static final int cfg_scfg_sensor_oem=0x7f050014;
        public static final int cfg_scfg_sdcard=0x7f050015;
        public static final int cfg_scfg_is_dsp=0x7f050012;
    }
    public static final class attr {
        public static final int on_normal=0x7f010009;
        public static final int on_checked_press=0x7f01000f;
        public static final int scale_width=0x7f010005;
        public static final int scale_base_width=0x7f010000;
        public static final int scale_base_height=0x7f010001;
        public static final int scale_textsize=0x7f010002;
        public static final int on_unchecked_text_color=0x7f010010;
        public static final int on_disabled_text_color=0x7f010012;
        public static final int on_unchecked_press=0x7f01000d;
        public static final int scale_left=0x7f010004;
        public static final int on_unchecked_normal=0x7f01000c;
        public static final int scale_height=0x7f010006;
        public static final int on_checked_text_color=0x7f010011;
        public static final int on_checked_normal=0x7f01000e;
        public static final int textview_wrapcontent_direction=0x7f010007;
        public static final int textview_wrapcontent_resizesurrounded=0x7f010008;
        public static final int on_disable=0x7f01000b;
        public static final int on_press=0x7f01000a;
        public static final int scale_top=0x7f010003;
    }
    public static final class color {
        public static final int list_item_select_color=0x7f060000;
    }
    public static final class dimen {
        public static final int width_btn_cancel=0x7f070002;
        public static final int width_btn_fw_download=0x7f070000;
        public static final int width_btn_send=0x7f070001;
    }
    public static final class drawable {
        public static final int btn_back=0x7f020010;
        public static final int btn_download2_press=0x7f02001b;
        public static final int btn_cancel_press=0x7f020015;
        public static final int bg_title=0x7f020009;
        public static final int btn_download=0x7f020019;
        public static final int bg_config_item=0x7f020003;
        public static final int bg_config_03=0x7f020002;
        public static final int btn_e_off=0x7f02001e;
        public static final int btn_front=0x7f020024;
        public static final int sel_list_item=0x7f020040;
        public static final int btn_fr_press=0x7f020023;
        public static final int btn_n_on=0x7f02002c;
        public static final int ic_launcher=0x7f02003f;
        public static final int bg_tile=0x7f020008;
        public static final int bg_config_subitem_selected=0x7f020006;
        public static final int checkbox_checked=0x7f02003e;
        public static final int btn_live_view=0x7f02002a;
        public static final int btn_vod_view=0x7f02003c;
        public static final int btn_ff=0x7f020020;
        public static final int btn_vod=0x7f02003a;
        public static final int bg_config_01=0x7f020000;
        public static final int bg_config_02=0x7f020001;
        public static final int btn_live_press=0x7f020029;
        public static final int btn_download_press=0x7f02001c;
        public static final int btn_download_view=0x7f02001d;
        public static final int bg_config_item_selected=0x7f020004;
        public static final int bg_config_subitem=0x7f020005;
        public static final int tile=0x7f020041;
        public static final int btn_vod_press=0x7f02003b;
        public static final int btn_back_press=0x7f020011;
        public static final int btn_back_s=0x7f020012;
        public static final int btn_back_s_press=0x7f020013;
        public static final int btn_fr=0x7f020022;
        public static final int checkbox=0x7f02003d;
        public static final int btn_front_press=0x7f020025;
        public static final int btn_configuration=0x7f020016;
        public static final int btn_fw_update=0x7f020027;
        public static final int btn_delete_press=0x7f020018;
        public static final int btn_live=0x7f020028;
        public static final int btn_2ch=0x7f02000e;
        public static final int btn_rear=0x7f020033;
        public static final int btn_ff_press=0x7f020021;
        public static final int btn_e_on=0x7f02001f;
        public static final int btn_delete=0x7f020017;
        public static final int btn_1ch=0x7f02000c;
        public static final int btn_n_off=0x7f02002b;
        public static final int btn_fw_download=0x7f020026;
        public static final int btn_send_press=0x7f020036;
        public static final int btn_start=0x7f020037;
        public static final int btn_play_s_press=0x7f020032;
        public static final int btn_download2=0x7f02001a;
        public static final int btn_rear_press=0x7f020034;
        public static final int btn_1ch_press=0x7f02000d;
        public static final int bg_left=0x7f020007;
        public static final int bg_winy_nologo=0x7f02000b;
        public static final int btn_play_s=0x7f020031;
        public static final int btn_play=0x7f020030;
        public static final int btn_p_on=0x7f02002e;
        public static final int btn_2ch_press=0x7f02000f;
        public static final int btn_upload_press=0x7f020039;
        public static final int btn_cancel=0x7f020014;
        public static final int btn_send=0x7f020035;
        public static final int btn_upload=0x7f020038;
        public static final int btn_p_off=0x7f02002d;
        public static final int bg_winy=0x7f02000a;
        public static final int btn_pause=0x7f02002f;
    }
    public static final class id {
        public static final int cb_e=0x7f0a002c;
        public static final int lv_wifi=0x7f0a001e;
        public static final int ly_player_left_menu_button=0x7f0a0009;
        public static final int ly_player_menu_seekbar=0x7f0a0005;
        public static final int btn_next=0x7f0a001d;
        public static final int btn_rear=0x7f0a000d;
        public static final int btn_cancel=0x7f0a0021;
        public static final int btn_fr=0x7f0a0014;
        public static final int cb_p=0x7f0a002d;
        public static final int btn_back=0x7f0a000f;
        public static final int btn_open=0x7f0a001a;
        public static final int btn_play=0x7f0a0015;
        public static final int tv_version=0x7f0a003d;
        public static final int dlg_wifi=0x7f0a001c;
        public static final int btn_front=0x7f0a000c;
        public static final int tv_blackbox_version=0x7f0a0030;
        public static final int btn_pause=0x7f0a0016;
        public static final int txt_try=0x7f0a001f;
        public static final int btn_fw_download=0x7f0a003c;
        public static final int btn_vod_view=0x7f0a0037;
        public static final int btn_config_view=0x7f0a0039;
        public static final int btn_delete=0x7f0a0029;
        public static final int et_addr=0x7f0a0019;
        public static final int lv_menu2=0x7f0a0026;
        public static final int sb_time_line=0x7f0a0008;
        public static final int ly_player_right_menu_button=0x7f0a000e;
        public static final int vv_video_view=0x7f0a0018;
        public static final int main_surface_view=0x7f0a0002;
        public static final int btn_1ch=0x7f0a000a;
        public static final int lv_menu3=0x7f0a0028;
        public static final int _tv_new_fw_version_tag=0x7f0a0031;
        public static final int _ly_top=0x7f0a0020;
        public static final int btn_vod=0x7f0a0011;
        public static final int cb_n=0x7f0a002b;
        public static final int btn_download=0x7f0a0012;
        public static final int cb_check=0x7f0a0040;
        public static final int tv_total_time=0x7f0a0007;
        public static final int btn_upload=0x7f0a0033;
        public static final int tv_msg=0x7f0a0034;
        public static final int lv_menu1=0x7f0a0024;
        public static final int tv_new_fw_version=0x7f0a0032;
        public static final int btn_download_view=0x7f0a0038;
        public static final int ly_content=0x7f0a0035;
        public static final int btn_live=0x7f0a0010;
        public static final int btn_2ch=0x7f0a000b;
        public static final int _tv_blackbox_version_tag=0x7f0a002f;
        public static final int btn_fw_update=0x7f0a003a;
        public static final int _ly_menu1=0x7f0a0023;
        public static final int btn_live_view=0x7f0a0036;
        public static final int _ly_menu2=0x7f0a0025;
        public static final int lv_downloadlist=0x7f0a002e;
        public static final int np_number_picker=0x7f0a001b;
        public static final int tv_time=0x7f0a0006;
        public static final int _ly_menu3=0x7f0a0027;
        public static final int lv_vodlist=0x7f0a003e;
        public static final int btn_start=0x7f0a003b;
        public static final int tv_name=0x7f0a003f;
        public static final int sub_surface_view=0x7f0a0003;
        public static final int btn_ff=0x7f0a0017;
        public static final int tv_description=0x7f0a0041;
        public static final int ly_player_center_menu_button=0x7f0a0013;
        public static final int ly_main=0x7f0a0001;
        public static final int ly_player_menu=0x7f0a0004;
        public static final int btn_send=0x7f0a0022;
        public static final int _ly_left=0x7f0a002a;
        public static final int container=0x7f0a0000;
    }
    public static final class layout {
        public static final int fragment_download_list=0x7f030007;
        public static final int activity_test=0x7f030003;
        public static final int activity_rtsp_video_viewer=0x7f030002;
        public static final int fragment_start=0x7f03000b;
        public static final int dlg_number_picker=0x7f030004;
        public static final int dlg_wifi_list=0x7f030005;
        public static final int item_wifi_list=0x7f030010;
        public static final int item_config_list=0x7f03000d;
        public static final int fragment_config=0x7f030006;
        public static final int item_config_sublist=0x7f03000e;
        public static final int spinner_item=0x7f030011;
        public static final int fragment_vod_list=0x7f03000c;
        public static final int fragment_ing=0x7f030009;
        public static final int fragment_fwupdate=0x7f030008;
        public static final int activity_player=0x7f030001;
        public static final int activity_main=0x7f030000;
        public static final int fragment_menu=0x7f03000a;
        public static final int item_vod_list=0x7f03000f;
    }
    public static final class string {
        public static final int dl_load_err=0x7f080027;
        public static final int fw_upload_failed=0x7f08003c;
        public static final int fw_server_notconnect=0x7f080045;
        public static final int download_failed=0x7f080009;
        public static final int fw_upload_confirm=0x7f08003a;
        public static final int fw_dlg_download_ready_title=0x7f080041;
        public static final int fw_download_succeed=0x7f080043;
        public static final int fw_dlg_download_ready_msg=0x7f080042;
        public static final int pl_opening=0x7f080048;
        public static final int fw_last_version_exist=0x7f080040;
        public static final int vod_load_err=0x7f080021;
        public static final int fw_uploading=0x7f08003b;
        public static final int ok=0x7f080004;
        public static final int no=0x7f080003;
        public static final int vod_dlg_overwrite_msg=0x7f080023;
        public static final int cfg_dlg_sdfmt_complete=0x7f08002d;
        public static final int fw_chk_ver=0x7f08003e;
        public static final int cfg_dlg_sdfmt_title=0x7f08002b;
        public static final int wf_choose_wcbb_wifi=0x7f080012;
        public static final int wf_dlg_enable_wifi_msg=0x7f080011;
        public static final int fw_not_exist=0x7f080038;
        public static final int cfg_dlg_send_title=0x7f080033;
        public static final int downloading=0x7f080008;
        public static final int cfg_dlg_send_msg=0x7f080034;
        public static final int select_blackbox=0x7f08000e;
        public static final int fw_blackbox_version=0x7f080035;
        public static final int fw_server_fail=0x7f080044;
        public static final int wf_connected=0x7f080014;
        public static final int vod_vod_list=0x7f08001f;
        public static final int vod_prepare_downloading=0x7f080020;
        public static final int wf_connect_fail=0x7f08001e;
        public static final int dl_num_files_deleted=0x7f080025;
        public static final int wf_connecting=0x7f080016;
        public static final int loading=0x7f080006;
        public static final int cfg_dlg_reset_title=0x7f080029;
        public static final int fw_already_last_version=0x7f080039;
        public static final int fw_new_fw_version=0x7f080036;
        public static final int download_canceled=0x7f08000a;
        public static final int pl_open_err=0x7f080049;
        public static final int wf_status_connecting=0x7f080018;
        public static final int cfg_save_ok=0x7f080031;
        public static final int cfg_save_err=0x7f080032;
        public static final int cfg_dlg_reset_msg=0x7f08002a;
        public static final int request_blackbox_model=0x7f08000f;
        public static final int wf_status_suspended=0x7f08001b;
        public static final int wf_status_connected=0x7f080017;
        public static final int fw_update_title=0x7f080037;
        public static final int dl_download_list=0x7f080024;
        public static final int wf_status_disconnected=0x7f080019;
        public static final int wf_dlg_wifi_title=0x7f080010;
        public static final int wf_load_err=0x7f080013;
        public static final int cancel=0x7f080005;
        public static final int cfg_dlg_sdfmt_fail=0x7f08002e;
        public static final int fw_upload_succeed=0x7f08003d;
        public static final int wf_status_disconnecting=0x7f08001a;
        public static final int vod_dlg_overwrite_title=0x7f080022;
        public static final int cfg_dlg_sdfmt_msg=0x7f08002c;
        public static final int yes=0x7f080002;
        public static final int dl_scanning_files=0x7f080026;
        public static final int fw_server_check=0x7f080046;
        public static final int tc_fail=0x7f080047;
        public static final int cfg_saving=0x7f080030;
        public static final int fw_chk_ver_fail=0x7f08003f;
        public static final int cfg_config_set=0x7f080028;
        public static final int connecting=0x7f08000b;
        public static final int wf_status_unknown=0x7f08001c;
        public static final int cfg_loading=0x7f08002f;
        public static final int wf_connecting_try=0x7f08001d;
        public static final int version=0x7f08000c;
        public static final int next=0x7f08000d;
        public static final int list_not_selected=0x7f080007;
        public static final int app_name=0x7f080000;
        public static final int wf_disconnected=0x7f080015;
        public static final int app_name_nologo=0x7f080001;
    }
    public static final class style {
        public static final int CheckBox=0x7f090002;
        public static final int AppTheme=0x7f090001;
        public static final int AppBaseTheme=0x7f090000;
    }
    public static final class styleable {
        public static final int image_check_box_on_unchecked_normal=0x0;
        public static final int ScalableLayout_textview_wrapcontent_direction=0x7;
        public static final int ScalableLayout_scale_width=0x5;
        public static final int ScalableLayout_scale_base_width=0x0;
        public static final int image_check_box_on_checked_text_color=0x5;
        public static final int ScalableLayout_scale_height=0x6;
        public static final int ScalableLayout_scale_top=0x3;
        public static final int image_check_box_on_unchecked_text_color=0x4;
        public static final int ScalableLayout_scale_textsize=0x2;
        public static final int[] ScalableLayout={
            0x7f010000,0x7f010001,0x7f010002,0x7f010003,0x7f010004,0x7f010005,0x7f010006,0x7f010007,
            0x7f010008
        };
        public static final int image_check_box_on_checked_normal=0x2;
        public static final int[] button_ex={
            0x7f010009,0x7f01000a,0x7f01000b
        };
        public static final int image_check_box_on_unchecked_press=0x1;
        public static final int image_check_box_on_checked_press=0x3;
        public static final int ScalableLayout_scale_base_height=0x1;
        public static final int ScalableLayout_textview_wrapcontent_resizesurrounded=0x8;
        public static final int image_check_box_on_disabled_text_color=0x6;
        public static final int[] image_check_box={
            0x7f01000c,0x7f01000d,0x7f01000e,0x7f01000f,0x7f010010,0x7f010011,0x7f010012
        };
        public static final int button_ex_on_normal=0x0;
        public static final int button_ex_on_disable=0x2;
        public static final int ScalableLayout_scale_left=0x4;
        public static final int button_ex_on_press=0x1;
    }
}
