package com.baidu.duer.dcs.devicemodule.alerts;

/**
 * 闹钟、提醒的接口常量
 */
public class ApiConstants {
    public static final String NAMESPACE = "ai.dueros.device_interface.alerts";
    public static final String NAME = "AlertsInterface";

    public static final class Directives {
        public static final class SetAlert {
            public static final String NAME = SetAlert.class.getSimpleName();
        }

        public static final class DeleteAlert {
            public static final String NAME = DeleteAlert.class.getSimpleName();
        }
    }

    public static final class Events {
        public static final class SetAlertSucceeded {
            public static final String NAME = SetAlertSucceeded.class.getSimpleName();
        }

        public static final class SetAlertFailed {
            public static final String NAME = SetAlertFailed.class.getSimpleName();
        }

        public static final class DeleteAlertSucceeded {
            public static final String NAME = DeleteAlertSucceeded.class.getSimpleName();
        }

        public static final class DeleteAlertFailed {
            public static final String NAME = DeleteAlertFailed.class.getSimpleName();
        }

        public static final class AlertStarted {
            public static final String NAME = AlertStarted.class.getSimpleName();
        }

        public static final class AlertStopped {
            public static final String NAME = AlertStopped.class.getSimpleName();
        }

        public static final class AlertsState {
            public static final String NAME = AlertsState.class.getSimpleName();
        }
    }
}
