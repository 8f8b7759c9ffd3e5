package com.melvovan.privatefinance;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 0x7f0f001e;
        public static final int quick_expense = 0x7f0f0106;
        public static final int quick_income = 0x7f0f0107;
        public static final int quick_voice = 0x7f0f0108;
        public static final int widget_expense = 0x7f0f011c;
        public static final int widget_income = 0x7f0f011d;
        public static final int widget_voice = 0x7f0f011e;
        public static final int payment_accessibility_description = 0x7f0f0105;
        public static final int notification_listener_label = 0x7f0f00ff;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_PrivateFinance = 0x7f10027a;

        private style() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f0800a7;
        public static final int wallpaper = 0x7f0800ff;
        public static final int widget_background = 0x7f080100;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int finance_widget = 0x7f0c002c;

        private layout() {
        }
    }

    public static final class id {
        public static final int widget_expense = 0x7f0901e0;
        public static final int widget_income = 0x7f0901e1;
        public static final int widget_voice = 0x7f0901e2;

        private id() {
        }
    }

    public static final class xml {
        public static final int payment_accessibility_service = 0x7f120003;
        public static final int finance_widget_info = 0x7f120001;
        public static final int data_extraction_rules = 0x7f120000;
        public static final int network_security_config = 0x7f120002;
        public static final int shortcuts = 0x7f120004;

        private xml() {
        }
    }
}
