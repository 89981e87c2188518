/*
 * Chooses a display refresh target of 60, 90 or 120 Hz from a requested mode, the rates the
 * display supports and the graphics quality tier. Higher quality tiers cap the target, and the
 * result falls back to 60 Hz when nothing higher fits. TargetController applies drops in the
 * target at once but only raises it after the same higher value has been selected for 60 s.
 */
package com.meldarex.mobile.game;

/** Refresh-rate policy with a 60 Hz baseline and explicit performance modes. */
public final class PerformancePolicy {
    static final int AUTO = 0;
    static final int LOW = 60;
    static final int HIGH = 90;
    static final int PERFORMANCE = 120;
    private PerformancePolicy() {}

    static final long RECOVERY_HOLD_MS = 60_000L;

    public static int normalizeMode(int mode) {
        return mode == LOW || mode == HIGH || mode == PERFORMANCE ? mode : AUTO;
    }

    public static boolean supports(float[] supportedRates, int target) {
        for (float refresh : supportedRates) {
            // The tolerance of 1.1 Hz lets a reported 59.94 match 60 and 89.5 match 90.
            if (Math.abs(refresh - target) < 1.1f) return true;
        }
        return false;
    }

    public static int choose(int mode, float[] supportedRates, int qualityTier) {
        int requested = normalizeMode(mode);
        // AUTO and any unrecognized mode become 60 Hz.
        if (requested == AUTO) requested = LOW;
        if (qualityTier >= GraphicsSettings.QUALITY_HIGH) {
            requested = Math.min(requested, LOW);
        } else if (qualityTier >= GraphicsSettings.QUALITY_MEDIUM) {
            requested = Math.min(requested, HIGH);
        }
        // Example: mode 120 with medium quality is capped to 90. Rates {60, 90, 120} give 90,
        // while {60, 120} skip 120 and 90 and give 60.
        for (int target : new int[]{PERFORMANCE, HIGH, LOW}) {
            if (target <= requested && supports(supportedRates, target)) return target;
        }
        return LOW;
    }

    /** Raises the target only after a higher rate has been requested steadily for the hold time. */
    public static final class TargetController {
        private int current;
        private int recoveryTarget;
        private long recoverySince = -1L;

        public int update(int selected, long nowMs) {
            // The first call (current 0) or any equal or lower selection is taken at once and
            // clears any pending raise.
            if (current == 0 || selected <= current) {
                current = selected;
                recoverySince = -1L;
                return current;
            }
            // A new higher target or a clock that went backwards restarts the hold. For example,
            // 90 selected at 0 ms takes effect on a call at or after 60,000 ms.
            if (recoverySince < 0L || recoveryTarget != selected || nowMs < recoverySince) {
                recoverySince = nowMs;
                recoveryTarget = selected;
            } else if (nowMs - recoverySince >= RECOVERY_HOLD_MS) {
                current = selected;
                recoverySince = -1L;
            }
            return current;
        }
    }
}
