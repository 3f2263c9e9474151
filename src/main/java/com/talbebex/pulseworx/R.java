package com.talbebex.pulseworx;

public final class R {
    private R() {}

    public static final class anim {
        public static int screenrightfadein=2130771968;
        public static int screenrightfadeout=2130771969;
        public static int timeoutspinner=2130771970;

        private anim() {}
    }
    public static final class array {
        public static int connect_modes=2130837504;
        public static int mode_values=2130837505;
        public static int timeout_human=2130837506;
        public static int timeout_value=2130837507;
        public static int vibration_feedback_human=2130837508;
        public static int vibration_feedback_value=2130837509;
        public static int vibration_human=2130837510;
        public static int vibration_value=2130837511;

        private array() {}
    }
    public static final class color {
        public static int aqua=2130968576;
        public static int black=2130968577;
        public static int blue=2130968578;
        public static int colorAccent=2130968579;
        public static int colorPrimary=2130968580;
        public static int colorPrimaryDark=2130968581;
        public static int green=2130968582;
        public static int red=2130968587;
        public static int transparent=2130968591;
        public static int white=2130968592;
        public static int yellow=2130968593;

        private color() {}
    }
    public static final class dimen {
        public static int activity_horizontal_margin=2131034112;
        public static int activity_vertical_margin=2131034113;
        public static int text_margin=2131034150;

        private dimen() {}
    }
    public static final class drawable {
        public static int air_conditioner_off=2131099648;
        public static int air_conditioner_on=2131099649;
        public static int appliance_off=2131099657;
        public static int appliance_on=2131099658;
        public static int audio_off=2131099659;
        public static int audio_on=2131099660;
        public static int audio_video_off=2131099661;
        public static int audio_video_on=2131099662;
        public static int basement=2131099663;
        public static int bath=2131099664;
        public static int battery_charger_off=2131099665;
        public static int battery_charger_on=2131099666;
        public static int bedroom=2131099667;
        public static int bg_full=2131099668;
        public static int blank_icon=2131099669;
        public static int blue_blank_icon=2131099670;
        public static int bookshelf_lights_off=2131099671;
        public static int bookshelf_lights_on=2131099672;
        public static int bulb=2131099673;
        public static int bulbon=2131099674;
        public static int ceiling_light_off=2131099675;
        public static int ceiling_light_on=2131099676;
        public static int chandelier_off=2131099677;
        public static int chandelier_on=2131099678;
        public static int chimes_off=2131099679;
        public static int chimes_on=2131099680;
        public static int closet_lights_off=2131099681;
        public static int closet_lights_on=2131099682;
        public static int coffee_pot_off=2131099683;
        public static int coffee_pot_on=2131099684;
        public static int counter_lights_off=2131099685;
        public static int counter_lights_on=2131099686;
        public static int desk_light_off=2131099687;
        public static int desk_light_on=2131099688;
        public static int dining=2131099689;
        public static int door_a_off=2131099690;
        public static int door_a_on=2131099691;
        public static int door_off=2131099692;
        public static int door_on=2131099693;
        public static int entry=2131099694;
        public static int fan_off=2131099695;
        public static int fan_on=2131099696;
        public static int fish_tank_off=2131099697;
        public static int fish_tank_on=2131099698;
        public static int flag_blue=2131099699;
        public static int flag_green=2131099700;
        public static int flag_red=2131099701;
        public static int floor_lamp_off=2131099702;
        public static int floor_lamp_on=2131099703;
        public static int florescent_light_off=2131099704;
        public static int florescent_light_on=2131099705;
        public static int fountain_off=2131099706;
        public static int fountain_on=2131099707;
        public static int garage=2131099708;
        public static int garage_door_a_off=2131099709;
        public static int garage_door_a_on=2131099710;
        public static int garage_door_off=2131099711;
        public static int garage_door_on=2131099712;
        public static int globe_light_off=2131099713;
        public static int globe_light_on=2131099714;
        public static int hallway=2131099715;
        public static int hanging_light_off=2131099716;
        public static int hanging_light_on=2131099717;
        public static int heater_off=2131099718;
        public static int heater_on=2131099719;
        public static int holiday_decorations_off=2131099720;
        public static int holiday_decorations_on=2131099721;
        public static int humidifier_off=2131099722;
        public static int humidifier_on=2131099723;
        public static int ic_menu_goto=2131099724;
        public static int ic_menu_home=2131099725;
        public static int ic_menu_refresh=2131099726;
        public static int icon=2131099727;
        public static int keypad=2131099728;
        public static int keypad6_off=2131099729;
        public static int keypad6_on=2131099730;
        public static int keypad7_off=2131099731;
        public static int keypad7_on=2131099732;
        public static int keypad8_off=2131099733;
        public static int keypad8_on=2131099734;
        public static int kitchen=2131099735;
        public static int led_bulb_off=2131099736;
        public static int led_bulb_on=2131099737;
        public static int library=2131099738;
        public static int light_bulb_off=2131099739;
        public static int light_bulb_on=2131099740;
        public static int living_room=2131099741;
        public static int media=2131099742;
        public static int menu_home=2131099743;
        public static int office=2131099756;
        public static int outlet_off=2131099757;
        public static int outlet_on=2131099758;
        public static int outside=2131099759;
        public static int outside_flood_light_off=2131099760;
        public static int outside_flood_light_on=2131099761;
        public static int outside_ground_light_off=2131099762;
        public static int outside_ground_light_on=2131099763;
        public static int outside_wall_light_off=2131099764;
        public static int outside_wall_light_on=2131099765;
        public static int picture_light_off=2131099766;
        public static int picture_light_on=2131099767;
        public static int pool_filter_off=2131099768;
        public static int pool_filter_on=2131099769;
        public static int pool_heater_off=2131099770;
        public static int pool_heater_on=2131099771;
        public static int recessed_light_off=2131099772;
        public static int recessed_light_on=2131099773;
        public static int relay_a_off=2131099774;
        public static int relay_a_on=2131099775;
        public static int relay_b_off=2131099776;
        public static int relay_b_on=2131099777;
        public static int rocker=2131099778;
        public static int room_basement=2131099779;
        public static int room_bath=2131099780;
        public static int room_bedroom=2131099781;
        public static int room_cameras=2131099782;
        public static int room_dining=2131099783;
        public static int room_energy=2131099784;
        public static int room_entry=2131099785;
        public static int room_garage=2131099786;
        public static int room_hallway=2131099787;
        public static int room_kitchen=2131099788;
        public static int room_library=2131099789;
        public static int room_living_room=2131099790;
        public static int room_media=2131099791;
        public static int room_occupied_off=2131099792;
        public static int room_occupied_on=2131099793;
        public static int room_office=2131099794;
        public static int room_outside=2131099795;
        public static int room_program=2131099796;
        public static int room_security=2131099797;
        public static int room_sprinkler=2131099798;
        public static int room_stairway=2131099799;
        public static int room_studio=2131099800;
        public static int room_unoccupied_off=2131099801;
        public static int room_unoccupied_on=2131099802;
        public static int room_utility=2131099803;
        public static int room_video=2131099804;
        public static int room_weather=2131099805;
        public static int room_window=2131099806;
        public static int schedule=2131099807;
        public static int schedule_a=2131099808;
        public static int schedule_b=2131099809;
        public static int schedule_c=2131099810;
        public static int schedule_d=2131099811;
        public static int shade_a_off=2131099812;
        public static int shade_a_on=2131099813;
        public static int shade_off=2131099814;
        public static int shade_on=2131099815;
        public static int spinner_black_48=2131099816;
        public static int spinner_white_48=2131099817;
        public static int splash=2131099818;
        public static int sprinkler_off=2131099819;
        public static int sprinkler_on=2131099820;
        public static int stairway=2131099821;
        public static int studio=2131099822;
        public static int table_lamp_off=2131099823;
        public static int table_lamp_on=2131099824;
        public static int track_lights_off=2131099825;
        public static int track_lights_on=2131099826;
        public static int utilities_icon=2131099827;
        public static int utility=2131099828;
        public static int video_off=2131099829;
        public static int video_on=2131099830;
        public static int wall_sconce_off=2131099831;
        public static int wall_sconce_on=2131099832;
        public static int water_heater_off=2131099833;
        public static int water_heater_on=2131099834;
        public static int window_a_off=2131099835;
        public static int window_a_on=2131099836;
        public static int window_off=2131099837;
        public static int window_on=2131099838;

        private drawable() {}
    }
    public static final class id {
        public static int HomeDisplayLayout=2131165184;
        public static int ObjectListLayout=2131165185;
        public static int RelativeLayout01=2131165186;
        public static int ScrollView01=2131165187;
        public static int SetSchedule=2131165188;
        public static int TextView01=2131165189;
        public static int back_button=2131165211;
        public static int bulbakl6loaddim=2131165214;
        public static int bulbakl8loaddim=2131165215;
        public static int bulbbkl6loaddim=2131165216;
        public static int bulbbkl8loaddim=2131165217;
        public static int bulbbuttonskl6loaddim=2131165218;
        public static int bulbbuttonskl8loaddim=2131165219;
        public static int bulbckl6loaddim=2131165220;
        public static int bulbckl8loaddim=2131165221;
        public static int bulbdkl6loaddim=2131165222;
        public static int bulbdkl8loaddim=2131165223;
        public static int bulbekl6loaddim=2131165224;
        public static int bulbell6loaddim=2131165225;
        public static int bulbfkl6loaddim=2131165226;
        public static int bulbgkl6loaddim=2131165227;
        public static int bulbgkl8loaddim=2131165228;
        public static int bulbhkl6loaddim=2131165229;
        public static int bulbhkl8loaddim=2131165230;
        public static int bulboffkl6loaddim=2131165231;
        public static int bulboffkl6loaddimOff=2131165232;
        public static int bulboffkl8loaddim=2131165233;
        public static int bulboffkl8loaddimOff=2131165234;
        public static int bulbonkl6loaddim=2131165235;
        public static int bulbonkl6loaddimOn=2131165236;
        public static int bulbonkl8loaddim=2131165237;
        public static int bulbonkl8loaddimOn=2131165238;
        public static int button=2131165239;
        public static int button10=2131165240;
        public static int button11=2131165241;
        public static int button2=2131165242;
        public static int button3=2131165243;
        public static int button4=2131165244;
        public static int button5=2131165245;
        public static int button6=2131165246;
        public static int button7=2131165247;
        public static int button8=2131165248;
        public static int button9=2131165249;
        public static int buttonAction=2131165250;
        public static int buttonActionTarget=2131165251;
        public static int buttonDays=2131165252;
        public static int buttonDelete=2131165253;
        public static int buttonSpecificDays=2131165254;
        public static int buttonSpecificTimes=2131165255;
        public static int buttonSuspend=2131165256;
        public static int buttonTimes=2131165257;
        public static int buttonVariance=2131165258;
        public static int buttonVaryTime=2131165259;
        public static int buttonsonoffdim=2131165260;
        public static int celliconstate=2131165262;
        public static int celliconsuspense=2131165263;
        public static int checkBoxFri=2131165267;
        public static int checkBoxMon=2131165268;
        public static int checkBoxSat=2131165269;
        public static int checkBoxSun=2131165270;
        public static int checkBoxThu=2131165271;
        public static int checkBoxTue=2131165272;
        public static int checkBoxWed=2131165273;
        public static int datePicker=2131165277;
        public static int daysPicker=2131165278;
        public static int dimrangelayout=2131165279;
        public static int dimtext=2131165280;
        public static int entryList=2131165283;
        public static int entryText=2131165284;
        public static int fnameonoffdim=2131165288;
        public static int folder_name=2131165289;
        public static int foldergrid=2131165290;
        public static int foldericon=2131165291;
        public static int foldername=2131165292;
        public static int helpcontainer=2131165294;
        public static int kl6loaddimlayout=2131165300;
        public static int kl8loaddimlayout=2131165301;
        public static int linearLayout=2131165305;
        public static int listPicker=2131165306;
        public static int menu_connect=2131165308;
        public static int menu_help=2131165309;
        public static int menu_object_help=2131165310;
        public static int menu_prefs=2131165311;
        public static int menu_sched=2131165312;
        public static int myGrid=2131165313;
        public static int namekl6loaddimlayout=2131165314;
        public static int namekl8loaddimlayout=2131165315;
        public static int nameonoffdim=2131165316;
        public static int numberPicker=2131165322;
        public static int objecticon=2131165323;
        public static int onoffdimlayout=2131165324;
        public static int onofflayout=2131165325;
        public static int onoffstate=2131165326;
        public static int onoffsuspense=2131165327;
        public static int picker=2131165328;
        public static int pwxhelpbody=2131165329;
        public static int pwxhelplink1=2131165330;
        public static int pwxhelplink2=2131165331;
        public static int saveButton=2131165335;
        public static int schedA=2131165336;
        public static int schedB=2131165337;
        public static int schedC=2131165338;
        public static int schedD=2131165339;
        public static int scrollView1=2131165340;
        public static int seekbarkl6loaddim=2131165341;
        public static int spinnerlayout=2131165342;
        public static int splash=2131165343;
        public static int subTitle=2131165346;
        public static int textView2=2131165352;
        public static int textView4=2131165353;
        public static int textView5=2131165354;
        public static int textView6=2131165355;
        public static int textView7=2131165356;
        public static int textView8=2131165357;
        public static int textViewCurSched=2131165358;
        public static int textViewHelpMain=2131165359;
        public static int textViewVersion=2131165360;
        public static int timePicker=2131165362;
        public static int timeouttext=2131165363;
        public static int timeoutview=2131165364;
        public static int title=2131165365;
        public static int title_bar=2131165366;
        public static int title_text=2131165367;
        public static int txtConnection=2131165369;

        private id() {}
    }
    public static final class layout {
        public static int activity_schedule_entry_editor=2131296256;
        public static int activity_schedule_entry_list=2131296257;
        public static int activity_schedule_main=2131296258;
        public static int activity_set_current_schedule=2131296259;
        public static int countdownspinner=2131296262;
        public static int foldercell=2131296263;
        public static int folderobject=2131296264;
        public static int grid_1=2131296265;
        public static int helpmain=2131296266;
        public static int keypad6=2131296267;
        public static int keypad6load=2131296268;
        public static int keypad6loaddim=2131296269;
        public static int keypad7=2131296270;
        public static int keypad7a=2131296271;
        public static int keypad7aload=2131296272;
        public static int keypad7aloaddim=2131296273;
        public static int keypad7load=2131296274;
        public static int keypad7loaddim=2131296275;
        public static int keypad8=2131296276;
        public static int keypad8load=2131296277;
        public static int keypad8loaddim=2131296278;
        public static int missing=2131296279;
        public static int objectmain=2131296295;
        public static int onoff=2131296296;
        public static int onoffdim=2131296297;
        public static int option_picker_list_entry=2131296298;
        public static int schedule_list_entry=2131296299;
        public static int titlebar=2131296300;

        private layout() {}
    }
    public static final class menu {
        public static int mainmenu=2131361792;
        public static int objectdisplaymenu=2131361793;
        public static int objectsmenu=2131361794;

        private menu() {}
    }
    public static final class mipmap {
        public static int ic_launcher=2131427328;

        private mipmap() {}
    }
    public static final class string {
        public static int app_name=2131492864;
        public static int app_name_long=2131492865;
        public static int app_name_short=2131492866;
        public static int digits_input=2131492867;
        public static int help_main_body=2131492868;
        public static int ipaddress_prompt=2131492869;
        public static int ipport_prompt=2131492870;
        public static int menu_preferences=2131492871;
        public static int menu_prefs_title=2131492872;
        public static int menu_quit_title=2131492873;
        public static int object_main_body=2131492874;
        public static int settings_bg_color_confirm=2131492875;
        public static int settings_bg_color_dialog=2131492876;
        public static int settings_default_color_confirm=2131492877;
        public static int title_activity_schedule_entry_editor=2131492879;
        public static int title_activity_schedule_entry_list=2131492880;
        public static int title_activity_schedule_main=2131492881;
        public static int title_activity_set_current_schedule=2131492882;

        private string() {}
    }
    public static final class style {
        public static int AppTheme=2131558400;
        public static int HelpTitle=2131558401;
        public static int ObjectName=2131558402;

        private style() {}
    }
    public static final class xml {
        public static int default_values=2131689472;
        public static int preferences=2131689473;

        private xml() {}
    }
}
