package net.nordetec.render;

import net.nordetec.config.GrassConfig;
import net.minecraft.world.level.Level;

/**
 * Per-frame wind state sampled once per world frame; the resulting {@link WindState}
 * is passed to per-grass-block animation calls without any additional world access.
 *
 * Spatial gust model: during the active half of each gust cycle a Gaussian
 * wavefront (sigma 10 blocks) sweeps from -100 to +100 blocks along the wind
 * direction, then gusts stop until the next cycle. Base sway is always running.
 */
public final class WindAnimator {
    // ── Base ambient sway ─────────────────────────────────────────────────────
    private static final float BASE_SWAY = 0.12f;

    /** Not used by any sway term at present. */
    private static final float SWAY_K = 0.25f;
    private static final double SWAY_F2 = 0.76;
    private static final double SWAY_F3 = 3.3;
    private static final double BREATH_F = 0.27;

    // ── Procedural gust model ─────────────────────────────────────────────────
    private static final double GUST_PERIOD = 210;                    // seconds
    private static final double GUST_F = 2 * Math.PI / GUST_PERIOD;
    private static final double GUST_VAR_F = 0.011;
    private static final double GUST_VAR_AMP = 0.3;

    // ── Spatial wavefront parameters ──────────────────────────────────────────
    private static final float WAVE_SWEEP = 100f;
    private static final float WAVE_SIGMA = 10f;

    private WindAnimator() {}

    // ── Immutable snapshot passed to all rendering code ──────────────────────
    public record WindState(
            double time,
            float gust,
            float waveFrontDot,
            boolean spatialWaves,
            float waveDirX,
            float waveDirZ,
            float baseAmp,
            float speedMul,
            boolean enabled,
            float stormScale,   // 1=clear, higher when wind weather increases movement
            boolean isThunder) {

        public static final WindState DISABLED =
                new WindState(0, 0f, 0f, false, 0f, 0f, 0f, 1f, false, 1f, false);
    }

    public static WindState sample(long worldTimeTicks, float tickDelta, GrassConfig cfg) {
        // Without a world, all weather and camera effects drop out. A Y of 64 gives no altitude
        // boost.
        return sample(null, 0.0, 64.0, 0.0, worldTimeTicks, tickDelta, cfg);
    }

    public static WindState sample(Level world, double cameraX, double cameraY, double cameraZ,
                                   long worldTimeTicks, float tickDelta, GrassConfig cfg) {
        if (!cfg.windSway) return WindState.DISABLED;

        // ── Wind weather: during rain/thunder the wind blows harder.
        //    Applied as a speed multiplier, an amplitude/gust multiplier, and a
        //    gust-frequency multiplier — all on top of the base wind. Opt-in via
        //    realisticWind + weatherWind, so the default keeps the constant wind.
        float weatherSpeedMul = 1f;
        if (cfg.realisticWind && cfg.weatherWind && world != null) {
            // Weather speeds up the time base itself, so every oscillation runs faster, not only
            // larger.
            if (world.isThundering()) weatherSpeedMul = 1.9f;
            else if (world.isRaining()) weatherSpeedMul = 1.35f;
        }

        // Time is in seconds: 20 ticks per second, scaled by wind speed.
        double time = (worldTimeTicks + tickDelta) / 20.0 * cfg.windSpeed
                * weatherSpeedMul;

        // Wind direction: a fixed per-day heading plus a gradual continuous turn,
        //    so it never feels static or jerky. Opt-in via realisticWind +
        //    directionalWind; otherwise the direction slowly rotates with time.
        float waveDirX, waveDirZ;
        if (cfg.realisticWind && cfg.directionalWind) {
            // Per-day base heading: deterministic hash of the day index, so each
            // in-game day has a stable predominant direction.
            long day = Math.floorDiv(worldTimeTicks, 24000L);
            // Mixing the day index gives each day a stable but scattered heading. The low 16 bits
            // are mapped to 0..2π.
            long h = day * 0x9E3779B97F4A7C15L;
            h ^= h >>> 33;
            float perDayPhase = ((h & 0xFFFF) / 65535f) * 2f * (float) Math.PI;
            // Gradual continuous turn: one revolution per windDirectionDays days.
            float ticksPerRev = 24000f * Math.max(cfg.windDirectionDays, 0.01f);
            // The tick value is reduced modulo one revolution before adding tickDelta, so the
            // float angle keeps its precision on long worlds.
            float continuousAngle = ((worldTimeTicks % (long) ticksPerRev) + tickDelta)
                    / ticksPerRev * 2f * (float) Math.PI;
            float angle = perDayPhase + continuousAngle;
            waveDirX = (float) Math.cos(angle);
            waveDirZ = (float) Math.sin(angle);
        } else {
            float waveAngle = (float) (time * 0.031);
            waveDirX = (float) Math.cos(waveAngle);
            waveDirZ = (float) Math.sin(waveAngle);
        }

        // ── Altitude wind: higher up = stronger, calmer in the valleys.
        //    Linear from (0% at y=64 / sea level → full at y≥200).
        //    Opt-in via realisticWind + altitudeWind.
        float altMul = 1f;
        if (cfg.realisticWind && cfg.altitudeWind) {
            // Example: camera Y 132 gives t = 0.5, so altMul is halfway between 1 and
            // windAltitudeMax.
            float t = (float) ((cameraY - 64.0) / 136.0);
            if (t < 0f) t = 0f; else if (t > 1f) t = 1f;
            altMul = 1f + t * (cfg.windAltitudeMax - 1f);
        }

        // ── Wind weather: rain/thunder boost the average wind strength
        //    (weatherMul, applied to baseAmp) and produce stronger, more frequent
        //    gusts (gustBoost + gustFreqMul). Opt-in via realisticWind + weatherWind.
        float weatherMul = 1f;
        float gustBoost = 1f;
        float gustFreqMul = 1f;
        // Scales the base (non-gust) sway component during rain/thunder.
        float stormScale = 1f;
        boolean isThunder = false;
        if (cfg.realisticWind && cfg.weatherWind && world != null) {
            if (world.isThundering()) {
                isThunder = true;
                weatherMul = cfg.windWeatherThunder;   // uplifts the base wind
                gustBoost = cfg.windWeatherThunder;   // and the gusts
                gustFreqMul = 2.0f;                      // with gusts ~2.0× more often
                stormScale = 1.0f + (cfg.windWeatherThunder - 1.0f) * 0.6f;
            } else if (world.isRaining()) {
                weatherMul = cfg.windWeatherRain;
                gustBoost = 1f + (cfg.windWeatherRain - 1f) * 0.6f;  // mild gust boost while raining
                gustFreqMul = 1.3f;
                stormScale = 1.0f + (cfg.windWeatherRain - 1.0f) * 0.4f;
            }
        }

        float gust, waveFrontDot;
        if (cfg.windGusts) {
            // Gust cycle of ~2π per ~210 s, sped up by gustFreqMul and slightly
            // wobbled by a slow sine. The first half of each cycle is a sin²
            // gust crest with the wavefront sweeping across; the second half is calm.
            double modulatedPhase = time * GUST_F * gustFreqMul
                    + GUST_VAR_AMP * Math.sin(time * GUST_VAR_F);
            // Java % keeps the sign of the dividend, so a negative phase is shifted into [0, 2π).
            double phaseInCycle = modulatedPhase % (2 * Math.PI);
            if (phaseInCycle < 0) phaseInCycle += 2 * Math.PI;
            if (phaseInCycle < Math.PI) {
                float sinVal = (float) Math.sin(phaseInCycle);
                gust = sinVal * sinVal;
                float tNorm = (float) (phaseInCycle / Math.PI);   // 0..1 across the half-sine
                waveFrontDot = (2f * tNorm - 1f) * WAVE_SWEEP;
            } else {
                gust = 0f;
                // In the calm half the front is parked at +100. This only matters if gust is
                // nonzero, and here gust is 0.
                waveFrontDot = WAVE_SWEEP;
            }
        } else {
            gust = 0f;
            waveFrontDot = 0f;
        }
        gust *= gustBoost;

        // Project camera position onto wave axis so spatial Gaussian matches the
        // world-space worldDot computed per-block in windXZ.
        float cameraDot = (float) (cameraX * waveDirX + cameraZ * waveDirZ);
        // The front position is made relative to the camera, so the sweep from −100 to +100 is
        // centred on the player.
        waveFrontDot += cameraDot;

        float baseAmp = 0.75f * cfg.windIntensity * altMul * weatherMul;
        return new WindState(time, gust, waveFrontDot,
                cfg.spatialWaves, waveDirX, waveDirZ, baseAmp, cfg.windSpeed, true, stormScale, isThunder);
    }

    // ── Vector evaluator: one call → one Gaussian computation ─────────────────
    /**
     * Write world-space {wx, wz} wind displacement into {@code out}.
     * The sway runs along the wind direction, with a smaller swirl term
     * perpendicular to it.
     */
    public static void windXZ(WindState w,
                              float worldX, float worldZ,
                              float cp, float bp, float amp,
                              float[] out) {
        // Both outputs are zeroed so callers can reuse the array without stale values.
        if (!w.enabled) { out[0] = 0f; out[1] = 0f; return; }

        float gustFactor;
        float worldDot = worldX * w.waveDirX + worldZ * w.waveDirZ;
        // Gust values of 0.01 or below are treated as none, which skips the exp call.
        if (w.spatialWaves && w.gust > 0.01f) {
            float d = worldDot - w.waveFrontDot;
            float nd = d / WAVE_SIGMA;
            // For example, a block 10 blocks (one sigma) from the front gets exp(−0.5) ≈ 0.61 of
            // the gust.
            gustFactor = (float) Math.exp(-0.5f * nd * nd) * w.gust;
        } else if (!w.spatialWaves && w.gust > 0.01f) {
            gustFactor = w.gust;
        } else {
            gustFactor = 0f;
        }

        float breath = 0.6f + 0.4f * (float) Math.sin(w.time * BREATH_F + cp);
        float baseComponent = BASE_SWAY * breath * w.stormScale;
        float gustComponent = 0.88f * gustFactor;
        float totalAmp = (baseComponent + gustComponent) * amp * w.baseAmp;

        // Spatial phase term — each blade gets its own phase from world position
        // so nearby blades oscillate out of sync → travelling wave feel.
        float spatialPhase = w.spatialWaves ? (worldX + worldZ) * 0.25f : 0f;

        double p1 = w.time * 2.1 + cp + bp * 0.25 + spatialPhase;
        double p2 = w.time * SWAY_F2 + cp * 0.6;
        double p3 = w.time * SWAY_F3 + bp;
        float sway   =  0.65f * (float) Math.sin(p1)
                + 0.25f * (float) Math.sin(p2)
                + 0.10f * (float) Math.sin(p3);
        // The swirl is perpendicular to the wind. out uses the rotated direction (−dirZ, dirX),
        // scaled to 0.35 of the sway.
        float swirl = (float) Math.sin(p1 * 0.73 + 1.2);

        out[0] = (w.waveDirX * sway + (-w.waveDirZ) * swirl * 0.35f) * totalAmp;
        out[1] = (w.waveDirZ * sway + ( w.waveDirX) * swirl * 0.35f) * totalAmp;
    }

    // ── Scalar helpers ────────────────────────────────────────────────────────

    public static float windX(WindState w, float worldX, float worldZ, float cp, float bp, float amp) {
        if (!w.enabled) return 0f;
        float worldDot = worldX * w.waveDirX + worldZ * w.waveDirZ;
        float sp = w.spatialWaves ? (worldX + worldZ) * 0.25f : 0f;
        double p1 = w.time * 2.1 + cp + bp * 0.25 + sp;
        double p2 = w.time * SWAY_F2 + cp * 0.6;
        double p3 = w.time * SWAY_F3 + bp;
        float sway = 0.65f * (float) Math.sin(p1) + 0.25f * (float) Math.sin(p2) + 0.10f * (float) Math.sin(p3);
        float breath = 0.6f + 0.4f * (float) Math.sin(w.time * BREATH_F + cp);
        float gustFactor = w.spatialWaves ? gaussianGust(w, worldDot) : w.gust;
        // This path mixes breath and gust as 0.12/0.88 weights on the sway. It ignores stormScale
        // and BASE_SWAY, so it does not match windXZ.
        return sway * (0.12f * breath + 0.88f * gustFactor) * amp * w.baseAmp;
    }

    public static float windZ(WindState w, float worldX, float worldZ, float cp, float bp, float amp) {
        if (!w.enabled) return 0f;
        float worldDot = worldX * w.waveDirX + worldZ * w.waveDirZ;
        float sp = w.spatialWaves ? (worldX + worldZ) * 0.25f : 0f;
        double p1 = w.time * 2.1 + cp + bp * 0.25 + sp;
        double p2 = w.time * SWAY_F2 + cp * 0.6;
        double p3 = w.time * SWAY_F3 + bp;
        // cos(x + 1.57) ≈ −sin(x). With the 0.93 rate, Z drifts out of phase with X.
        float sway = 0.65f * (float) Math.cos(p1 * 0.93 + 1.57)
                + 0.25f * (float) Math.sin(p2 * 0.9 + 0.8)
                + 0.10f * (float) Math.sin(p3);
        float breath = 0.6f + 0.4f * (float) Math.sin(w.time * BREATH_F + cp);
        float gustFactor = w.spatialWaves ? gaussianGust(w, worldDot) : w.gust;
        return sway * (0.12f * breath + 0.88f * gustFactor) * amp * w.baseAmp;
    }

    private static float gaussianGust(WindState w, float worldDot) {
        if (w.gust <= 0.01f) return 0f;
        float d = worldDot - w.waveFrontDot;
        return (float) Math.exp(-0.5f * d * d / (WAVE_SIGMA * WAVE_SIGMA)) * w.gust;
    }
}
