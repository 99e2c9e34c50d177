package norroren.com;

/**
 * Names and values shared across the SDK: build type, backend addresses, header names, event
 * types and states, feedback row types, pause scopes and gesture directions.
 */
public final class Constant {

    public static final class Build {
        public enum TYPE {
            DEV, PROD
        }
    }

    /**
     * The bootstrap addresses answer the encoded base URL of the backend. The system property
     * "norroren.configUrl" points both at another backend (a local one for the example and tests).
     */
    public static final class URL {
        public static final String PROD_CONFIG_URL = System.getProperty("norroren.configUrl", "https://config.analytics.example/mobile/bootstrap");
        public static final String DEV_CONFIG_URL = System.getProperty("norroren.configUrl", "https://config-dev.analytics.example/mobile/bootstrap");
        // relative to the decoded base URL; the SDK appends "&apv=" and "&bt="
        public static final String CONFIG_URL = "mobile/config?platform=android";
    }

    public static final class DEFAULT_VALUE {
        public static final String HEADER_IDENTIFIER = "x-norroren-site-id";
        public static final String HEADER_TOKEN = "x-norroren-token";
    }

    public static final class EVENT {
        public enum STATUS {
            TEMP, READY_TO_UPLOAD, UPLOADING, UPLOADED, CREATING, FAILED
        }

        public enum TYPE {
            SESSION_START(1), SESSION_END(2), VIEW_START(3), VIEW_END(4), NATIVE_PAGE_VIEW(5),
            NATIVE_DEVICE(6), CLICK(7), SWIPE(8), PINCH(9), SCROLL_OFFSET(10), SHAKE(11),
            DEVICE_ORIENTATION(12), RESIZE(13), FRAME_SIZE(14), CUSTOM_EVENT(15), IDENTITY(16),
            SESSION_PROPERTY(17), USER_PROPERTY(18), SESSION_INTERNAL_PROPERTIES(19), CRASH(20),
            MERGE_SESSION(21);

            private final int value;

            TYPE(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }

    public static final class FEEDBACKCELL {
        /**
         * ListView view types of the feedback form; the names equal the server's question types.
         */
        public enum TYPE {
            IMAGE(0), TITLE(1), SUB_TITLE(2), REQUIRED_FIELDS(3), CHECKBOX(4), RADIO_BUTTON(5),
            SCALED(6), NPS(7), OPENEND(8), DROP_DOWN(9), CONTACT_INFO(10), SUBMIT(11),
            POWERED_BY_NORROREN(12), THANK_YOU(13), TYPE_COUNT(14);

            private final int value;

            TYPE(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }

    public static final class NORROREN {
        public enum SERVICE {
            NONE, SESSION_REPLAY, DATA_AND_SESSION_REPLAY
        }

        public enum SCOPE {
            NONE, CURRENT_SESSION, ALL_SESSIONS
        }
    }

    public static final class SWIPE {
        public enum Direction {
            RIGHT("right"), UP("up"), LEFT("left"), DOWN("down");

            private final String value;

            Direction(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }

            /**
             * angle in degrees, 0 pointing right and 90 up: each direction takes the 90 degrees
             * around it.
             */
            public static Direction get(double angle) {
                if (angle >= 45 && angle < 135) {
                    return UP;
                } else if (angle >= 135 && angle < 225) {
                    return LEFT;
                } else if (angle >= 225 && angle < 315) {
                    return DOWN;
                }
                return RIGHT;
            }
        }
    }

    public static final class ORIENTATION {
        public enum Direction {
            PORTRAIT, LANDSCAPE;

            public static Direction fromAngle(int angle) {
                return (angle == 90 || angle == 270) ? LANDSCAPE : PORTRAIT;
            }
        }
    }
}
