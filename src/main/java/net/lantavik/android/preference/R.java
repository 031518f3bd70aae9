package net.lantavik.android.preference;

public final class R {
    private R() {}

    public static final class id {
        public static final int message=0x7f0900e1;
        public static final int percentage=0x7f090108;
        public static final int slider_preference_layout=0x7f090143;
        public static final int slider_preference_seekbar=0x7f090144;

        private id() {}
    }

    public static final class layout {
        public static final int slider_preference_dialog=0x7f0c0040;

        private layout() {}
    }

    public static final class styleable {
        public static final int[] SliderPreference={
            0x10101e9
        };
        public static final int SliderPreference_android_summary=0;

        private styleable() {}
    }
}
