package com.torlazo.qtldrawsdk;

/**
 * Wrapper class for resources.
 */
public final class R {
    
    public static final class drawable {
        public static final int ic_launcher = 0x7f020108;
        public static final int icon = 0x7f020113;
        public static final int qdraw_settings_button_bg = 0x7f020124;
        public static final int qdraw_settings_button_left = 0x7f020125;
        public static final int qdraw_settings_button_left_bg = 0x7f020126;
        public static final int qdraw_settings_button_left_pressed = 0x7f020127;
        public static final int qdraw_settings_button_middle = 0x7f020128;
        public static final int qdraw_settings_button_middle_bg = 0x7f020129;
        public static final int qdraw_settings_button_middle_pressed = 0x7f02012a;
        public static final int qdraw_settings_button_normal = 0x7f02012b;
        public static final int qdraw_settings_button_pressed = 0x7f02012c;
        public static final int qdraw_settings_button_right = 0x7f02012d;
        public static final int qdraw_settings_button_right_bg = 0x7f02012e;
        public static final int qdraw_settings_button_right_pressed = 0x7f02012f;
        public static final int qdraw_settings_color_picker_btn_bg = 0x7f020130;
        public static final int qdraw_settings_color_picker_cell_bg = 0x7f020131;
        public static final int qdraw_settings_color_picker_left = 0x7f020132;
        public static final int qdraw_settings_color_picker_left_bg = 0x7f020133;
        public static final int qdraw_settings_color_picker_left_disabled = 0x7f020134;
        public static final int qdraw_settings_color_picker_right = 0x7f020135;
        public static final int qdraw_settings_color_picker_right_bg = 0x7f020136;
        public static final int qdraw_settings_color_picker_right_disabled = 0x7f020137;
        public static final int qdraw_settings_color_picker_table_bg = 0x7f020138;
        public static final int qdraw_settings_contents_bg = 0x7f020139;
        public static final int qdraw_settings_edittext = 0x7f02013a;
        public static final int qdraw_settings_header_bg = 0x7f02013b;
        public static final int qdraw_settings_seekbar_background = 0x7f02013c;
        public static final int qdraw_settings_seekbar_minus = 0x7f02013d;
        public static final int qdraw_settings_seekbar_plus = 0x7f02013e;
        public static final int qdraw_settings_seekbar_progress = 0x7f02013f;
        public static final int qdraw_settings_seekbar_progress_bg = 0x7f020140;
        public static final int qdraw_settings_seekbar_stripe_bg = 0x7f020141;
        public static final int qdraw_settings_seekbar_thumb = 0x7f020142;
        public static final int qdraw_settings_spinner = 0x7f020143;
        public static final int qdraw_settings_text_preview = 0x7f020144;
        public static final int qdraw_settings_x = 0x7f020145;
    }
    
    public static final class layout {
        public static final int activity_main = 0x7f03000e;
        public static final int dialog_color_picker = 0x7f030036;
        public static final int qdraw_settings_color_picker_cell = 0x7f03004a;
        public static final int qdraw_settings_color_picker_row = 0x7f03004b;
        public static final int qdraw_settings_color_picker_table = 0x7f03004c;
        public static final int qdraw_settings_eraser = 0x7f03004d;
        public static final int qdraw_settings_pen = 0x7f03004e;
        public static final int qdraw_settings_stroke_width_adjust = 0x7f03004f;
        public static final int qdraw_settings_text = 0x7f030050;
        public static final int qdraw_spinner_dropdown_item = 0x7f030051;
        public static final int qdraw_spinner_dropdown_item_wide = 0x7f030052;
        public static final int simple_spinner_item = 0x7f030053;
    }
    
    public static final class id {
        public static final int action_settings = 0x7f0f00db;
        public static final int adjust_stroke_bar = 0x7f0f00ca;
        public static final int adjust_stroke_minus = 0x7f0f00c9;
        public static final int adjust_stroke_plus = 0x7f0f00cb;
        public static final int adjust_stroke_value = 0x7f0f00cc;
        public static final int btn_bold = 0x7f0f00d3;
        public static final int btn_italic = 0x7f0f00d4;
        public static final int btn_underlined = 0x7f0f00d5;
        public static final int clear_all = 0x7f0f00c8;
        public static final int color_picker_cell_inner_color = 0x7f0f00d6;
        public static final int color_picker_left = 0x7f0f00c4;
        public static final int color_picker_right = 0x7f0f00c6;
        public static final int color_picker_wrapper = 0x7f0f00c5;
        public static final int color_picker_view = 0x7f0f00ae;
        public static final int hex_val = 0x7f0f00b0;
        public static final int new_color_panel = 0x7f0f00b2;
        public static final int old_color_panel = 0x7f0f00b1;
        public static final int setting_close = 0x7f0f00c7;
        public static final int shape = 0x7f0f00d7;
        public static final int text_holder = 0x7f0f00ce;
        public static final int text_preview = 0x7f0f00d0;
        public static final int floating_edit_text = 0x7f0f00cd;
        public static final int setting_view = 0x7f0f00cf;
        public static final int spinner_typeface = 0x7f0f00d1;
        public static final int spinner_fontsize = 0x7f0f00d2;
        public static final int text_hex_wrapper = 0x7f0f00af;
    }
    
    public static final class style {
        public static final int ColorPickerCell = 0x7f0b0007;
        public static final int droidSans = 0x7f0b0002;
        public static final int droidSerif = 0x7f0b0003;
        public static final int robotoCondensed = 0x7f0b0006;
        public static final int robotoLight = 0x7f0b0005;
        public static final int robotoRegular = 0x7f0b0004;
        public static final int spinnerDropDownItemStyle = 0x7f0b0009;
        public static final int spinnerItemStyle = 0x7f0b0008;
    }
    
    public static final class array {
        public static final int font_sizes = 0x7f0c0000;
        public static final int font_typefaces = 0x7f0c0001;
    }
    
}
