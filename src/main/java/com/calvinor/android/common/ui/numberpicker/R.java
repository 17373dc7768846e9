package com.calvinor.android.common.ui.numberpicker;

/** Wrapper class for extra resource within this library namespace */
public final class R {

    public static final class drawable {
        public static final int timepicker_down_btn = 2130837747;
        public static final int timepicker_down_disabled = 2130837748;
        public static final int timepicker_down_disabled_focused = 2130837749;
        public static final int timepicker_down_normal = 2130837750;
        public static final int timepicker_down_pressed = 2130837751;
        public static final int timepicker_down_selected = 2130837752;
        public static final int timepicker_input = 2130837753;
        public static final int timepicker_input_disabled = 2130837754;
        public static final int timepicker_input_normal = 2130837755;
        public static final int timepicker_input_pressed = 2130837756;
        public static final int timepicker_input_selected = 2130837757;
        public static final int timepicker_up_btn = 2130837758;
        public static final int timepicker_up_disabled = 2130837759;
        public static final int timepicker_up_disabled_focused = 2130837760;
        public static final int timepicker_up_normal = 2130837761;
        public static final int timepicker_up_pressed = 2130837762;
        public static final int timepicker_up_selected = 2130837763;
    }

    public static final class id {
        public static final int decrement = 2131624284;
        public static final int increment = 2131624282;
        public static final int number_picker = 2131624285;
        public static final int timepicker_input = 2131624283;
    }

    public static final class layout {
        public static final int number_picker = 2130903151;
        public static final int number_picker_dialog = 2130903152;
        public static final int number_picker_dialog_native = 2130903153;
    }

}
