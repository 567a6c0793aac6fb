package com.telnono.talkcards.enfr;

public final class R {
    public static final class anim {
        public static final int button_rotate_minus10=0x7f040000;
        public static final int button_rotate_plus10=0x7f040001;
        public static final int grow_from_middle=0x7f040002;
        public static final int records_rotate_translate=0x7f040003;
        public static final int records_translate=0x7f040004;
        public static final int shrink_to_middle=0x7f040005;
    }
    public static final class attr {
        public static final int alignmentMode=0x7f010004;
        public static final int columnCount=0x7f010002;
        public static final int columnOrderPreserved=0x7f010006;
        public static final int layout_column=0x7f010009;
        public static final int layout_columnSpan=0x7f01000a;
        public static final int layout_gravity=0x7f01000b;
        public static final int layout_row=0x7f010007;
        public static final int layout_rowSpan=0x7f010008;
        public static final int orientation=0x7f010000;
        public static final int rowCount=0x7f010001;
        public static final int rowOrderPreserved=0x7f010005;
        public static final int useDefaultMargins=0x7f010003;
    }
    public static final class color {
        public static final int blue_talkmemory=0x7f080002;
        public static final int blue_talkmemory_degraded=0x7f080003;
        public static final int green=0x7f080001;
        public static final int grey=0x7f080004;
        public static final int pink=0x7f080005;
        public static final int red=0x7f080000;
        public static final int transparent=0x7f080006;
    }
    public static final class dimen {
        public static final int default_gap=0x7f070000;
    }
    public static final class drawable {
        public static final int background01=0x7f020000;
        public static final int background01_thumb=0x7f020001;
        public static final int background02=0x7f020002;
        public static final int background02_thumb=0x7f020003;
        public static final int background03=0x7f020004;
        public static final int background03_thumb=0x7f020005;
        public static final int background04=0x7f020006;
        public static final int background04_thumb=0x7f020007;
        public static final int background05=0x7f020008;
        public static final int background05_thumb=0x7f020009;
        public static final int background06=0x7f02000a;
        public static final int background06_thumb=0x7f02000b;
        public static final int background07=0x7f02000c;
        public static final int background07_thumb=0x7f02000d;
        public static final int background08=0x7f02000e;
        public static final int background08_thumb=0x7f02000f;
        public static final int background09=0x7f020010;
        public static final int background09_thumb=0x7f020011;
        public static final int background_random=0x7f020012;
        public static final int banner=0x7f020013;
        public static final int boardgame_default_tile=0x7f020014;
        public static final int boardgame_default_tile2=0x7f020015;
        public static final int button_logo=0x7f020016;
        public static final int button_logo2=0x7f020017;
        public static final int button_menu=0x7f020018;
        public static final int button_menu_highlight=0x7f020019;
        public static final int button_set_blue=0x7f02001a;
        public static final int buy1=0x7f02001b;
        public static final int icon=0x7f02001c;
        public static final int image_with_border=0x7f02001d;
        public static final int label_buy=0x7f02001e;
        public static final int promo01=0x7f02001f;
        public static final int promo02=0x7f020020;
        public static final int promo03=0x7f020021;
        public static final int promo04=0x7f020022;
        public static final int promo05=0x7f020023;
        public static final int promo06=0x7f020024;
        public static final int promo07=0x7f020025;
        public static final int promo08=0x7f020026;
        public static final int promo09=0x7f020027;
        public static final int promo10=0x7f020028;
        public static final int red_dot=0x7f020029;
        public static final int shape_with_no_border=0x7f02002a;
        public static final int tmbanner=0x7f02002b;
    }
    public static final class id {
        public static final int alignBounds=0x7f060002;
        public static final int alignMargins=0x7f060003;
        public static final int backgroundTitle=0x7f060042;
        public static final int boardGameExpertMode=0x7f060016;
        public static final int boardGameMoves=0x7f060013;
        public static final int boardGameRanking=0x7f060019;
        public static final int boardGameShuffle=0x7f06001c;
        public static final int boardGameTheme=0x7f060015;
        public static final int boardGameTime=0x7f060014;
        public static final int boardgameSaveCancel=0x7f060023;
        public static final int boardgameSaveConfirm=0x7f060022;
        public static final int bottom=0x7f060005;
        public static final int bundleButton=0x7f060064;
        public static final int bundleCollection01=0x7f060066;
        public static final int bundleCollection02=0x7f060067;
        public static final int bundleCollection03=0x7f060068;
        public static final int bundleCollection1=0x7f060046;
        public static final int bundleCollection2=0x7f060047;
        public static final int bundleCollection3=0x7f060048;
        public static final int bundleName=0x7f060045;
        public static final int bundleName01=0x7f060065;
        public static final int buy=0x7f060050;
        public static final int center=0x7f06000c;
        public static final int center_horizontal=0x7f06000a;
        public static final int center_vertical=0x7f060008;
        public static final int clip_horizontal=0x7f06000f;
        public static final int clip_vertical=0x7f06000e;
        public static final int end=0x7f060011;
        public static final int fill=0x7f06000d;
        public static final int fill_horizontal=0x7f06000b;
        public static final int fill_vertical=0x7f060009;
        public static final int first=0x7f060035;
        public static final int flipper=0x7f060034;
        public static final int gridview=0x7f060012;
        public static final int horizontal=0x7f060000;
        public static final int howtoBackgroundDescription=0x7f06004d;
        public static final int howtoBackgroundTitle=0x7f06004c;
        public static final int howtoContributorsDescription=0x7f06004f;
        public static final int howtoContributorsTitle=0x7f06004e;
        public static final int howtoText=0x7f06004b;
        public static final int howtoTitle=0x7f06004a;
        public static final int imageView1=0x7f060018;
        public static final int imageView2=0x7f06001b;
        public static final int left=0x7f060006;
        public static final int linearLayout1=0x7f060021;
        public static final int mainBackgroundDescription=0x7f060044;
        public static final int mainBackgroundGallery=0x7f060043;
        public static final int mainBottomBanner=0x7f060041;
        public static final int mainBundleContent=0x7f060049;
        public static final int mainBundleDescription=0x7f060055;
        public static final int mainButtonBackground=0x7f06003c;
        public static final int mainButtonHowto=0x7f06003b;
        public static final int mainButtonOptions=0x7f06003d;
        public static final int mainButtonSets=0x7f06003e;
        public static final int mainPromoText=0x7f060062;
        public static final int mainReturnToMainImage=0x7f06003a;
        public static final int mainWelcomeMessage=0x7f06003f;
        public static final int mainWorkArea=0x7f060040;
        public static final int movements1=0x7f06002b;
        public static final int movements2=0x7f060027;
        public static final int movements3=0x7f06002f;
        public static final int pictureTitle=0x7f060060;
        public static final int pictureToggleButton=0x7f06005b;
        public static final int pictureToggleText=0x7f06005a;
        public static final int playerName1=0x7f06002a;
        public static final int playerName2=0x7f060026;
        public static final int playerName3=0x7f06002e;
        public static final int rankingLayout=0x7f060017;
        public static final int recordName=0x7f060020;
        public static final int right=0x7f060007;
        public static final int score1=0x7f060029;
        public static final int score2=0x7f060025;
        public static final int score3=0x7f06002d;
        public static final int scoresArea=0x7f060024;
        public static final int scrollAreaFlowers=0x7f06001e;
        public static final int second=0x7f060036;
        public static final int set01=0x7f060052;
        public static final int set02=0x7f060051;
        public static final int set03=0x7f060054;
        public static final int setMixed=0x7f060053;
        public static final int setPromo=0x7f060063;
        public static final int shakeTitle=0x7f06005f;
        public static final int shakeToggleButton=0x7f060059;
        public static final int shakeToggleText=0x7f060058;
        public static final int shuffleLayout=0x7f06001a;
        public static final int soundTitle=0x7f06005e;
        public static final int soundToggleButton=0x7f060057;
        public static final int soundToggleText=0x7f060056;
        public static final int start=0x7f060010;
        public static final int textTitle=0x7f060061;
        public static final int textToggleButton=0x7f06005d;
        public static final int textToggleText=0x7f06005c;
        public static final int textView1=0x7f06001f;
        public static final int tileDefaultImage=0x7f06001d;
        public static final int tileImage=0x7f060032;
        public static final int tileImagePopup=0x7f060038;
        public static final int tileMainLanguage=0x7f060031;
        public static final int tileMainLanguagePopup=0x7f060037;
        public static final int tileSecondLanguage=0x7f060033;
        public static final int tileSecondLanguagePopup=0x7f060039;
        public static final int time1=0x7f06002c;
        public static final int time2=0x7f060028;
        public static final int time3=0x7f060030;
        public static final int top=0x7f060004;
        public static final int vertical=0x7f060001;
    }
    public static final class layout {
        public static final int boardgame=0x7f030000;
        public static final int boardgame_default_tile=0x7f030001;
        public static final int boardgame_save_record=0x7f030002;
        public static final int boardgame_scores=0x7f030003;
        public static final int boardgame_tile=0x7f030004;
        public static final int boardgame_tile_flipper=0x7f030005;
        public static final int boardgame_tile_popup=0x7f030006;
        public static final int main=0x7f030007;
        public static final int main_background=0x7f030008;
        public static final int main_bundle_item=0x7f030009;
        public static final int main_bundles=0x7f03000a;
        public static final int main_howto=0x7f03000b;
        public static final int main_nonbought_bundle_item=0x7f03000c;
        public static final int main_nonbought_sets=0x7f03000d;
        public static final int main_options=0x7f03000e;
        public static final int main_promo_set=0x7f03000f;
        public static final int main_sets=0x7f030010;
    }
    public static final class raw {
        public static final int applause=0x7f050000;
        public static final int button=0x7f050001;
        public static final int couple=0x7f050002;
        public static final int promo01=0x7f050003;
        public static final int promo02=0x7f050004;
        public static final int promo03=0x7f050005;
        public static final int promo04=0x7f050006;
        public static final int promo05=0x7f050007;
        public static final int promo06=0x7f050008;
        public static final int promo07=0x7f050009;
        public static final int promo08=0x7f05000a;
        public static final int promo09=0x7f05000b;
        public static final int promo10=0x7f05000c;
        public static final int ranking=0x7f05000d;
        public static final int settings=0x7f05000e;
        public static final int shuffle=0x7f05000f;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
        public static final int boardgame_expertmode=0x7f090023;
        public static final int boardgame_ranking=0x7f090024;
        public static final int boardgame_save_editable_null=0x7f090029;
        public static final int boardgame_save_popup_cancel=0x7f090028;
        public static final int boardgame_save_popup_confirm=0x7f090027;
        public static final int boardgame_save_record_text=0x7f090026;
        public static final int boardgame_save_record_title=0x7f090025;
        public static final int boardgame_save_success=0x7f09002a;
        public static final int boardgame_shuffle=0x7f090022;
        public static final int main_background_description=0x7f090008;
        public static final int main_background_title=0x7f090007;
        public static final int main_button_background=0x7f090003;
        public static final int main_button_howto=0x7f090002;
        public static final int main_button_options=0x7f090004;
        public static final int main_button_sets=0x7f090005;
        public static final int main_currently_installing=0x7f090021;
        public static final int main_downloading_promo=0x7f090006;
        public static final int main_exit_text=0x7f09001c;
        public static final int main_exit_text_no=0x7f09001e;
        public static final int main_exit_text_ok=0x7f09001d;
        public static final int main_howto_backgrounds_description=0x7f09000f;
        public static final int main_howto_backgrounds_title=0x7f09000e;
        public static final int main_howto_contributors_description=0x7f09000d;
        public static final int main_howto_contributors_title=0x7f09000c;
        public static final int main_howto_description=0x7f09000b;
        public static final int main_howto_title=0x7f09000a;
        public static final int main_options_picture=0x7f090014;
        public static final int main_options_picture_description=0x7f090016;
        public static final int main_options_picture_title=0x7f090015;
        public static final int main_options_shake=0x7f09001a;
        public static final int main_options_shake_description=0x7f09001f;
        public static final int main_options_shake_title=0x7f09001b;
        public static final int main_options_sound=0x7f090011;
        public static final int main_options_sound_description=0x7f090013;
        public static final int main_options_sound_title=0x7f090012;
        public static final int main_options_text=0x7f090017;
        public static final int main_options_text_description=0x7f090019;
        public static final int main_options_text_title=0x7f090018;
        public static final int main_options_title=0x7f090010;
        public static final int main_promo_description=0x7f090020;
        public static final int main_sets_title=0x7f090009;
        public static final int main_welcome_message=0x7f090001;
    }
    public static final class styleable {
        public static final int GridLayout[] = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006
        };
        public static final int GridLayout_alignmentMode=4;
        public static final int GridLayout_columnCount=2;
        public static final int GridLayout_columnOrderPreserved=6;
        public static final int GridLayout_orientation=0;
        public static final int GridLayout_rowCount=1;
        public static final int GridLayout_rowOrderPreserved=5;
        public static final int GridLayout_useDefaultMargins=3;
        public static final int GridLayout_Layout[] = {
            0x10100f4, 0x10100f5, 0x10100f6, 0x10100f7,
            0x10100f8, 0x10100f9, 0x10100fa, 0x7f010007,
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b
        };
        public static final int GridLayout_Layout_android_layout_height=1;
        public static final int GridLayout_Layout_android_layout_margin=2;
        public static final int GridLayout_Layout_android_layout_marginBottom=6;
        public static final int GridLayout_Layout_android_layout_marginLeft=3;
        public static final int GridLayout_Layout_android_layout_marginRight=5;
        public static final int GridLayout_Layout_android_layout_marginTop=4;
        public static final int GridLayout_Layout_android_layout_width=0;
        public static final int GridLayout_Layout_layout_column=9;
        public static final int GridLayout_Layout_layout_columnSpan=10;
        public static final int GridLayout_Layout_layout_gravity=11;
        public static final int GridLayout_Layout_layout_row=7;
        public static final int GridLayout_Layout_layout_rowSpan=8;
        public static final int default_gallery[] = {
            0x101004c
        };
        public static final int default_gallery_android_galleryItemBackground=0;
    }
}
