/*
 * Tests WindAnimator: sample builds a WindState from weather, altitude and game time, and windXZ
 * turns a state into a sideways sway for a blade. The first test checks how rain, thunder and
 * height scale the base amplitude, the second how the wind direction turns and gusts begin, and
 * the third builds states by hand to compare sway near and far from a gust front.
 */
package net.nordetec.render;

import static org.junit.jupiter.api.Assertions.*;

import net.nordetec.config.GrassConfig;
import net.minecraft.client.main.GameSession;

import org.junit.jupiter.api.Test;

class WindAnimatorTest {
    @Test
    void weatherAndAltitudeStrengthenTheWind() {
        GrassConfig cfg = new GrassConfig();
        GameSession game = new GameSession("Rules", 1);
        // Clear weather at height 64 gives the unscaled base amplitude 0.375.
        WindAnimator.WindState clear = WindAnimator.sample(game.level, 0, 64, 0, 1000, 0f, cfg);
        game.level.raining = true;
        WindAnimator.WindState rain = WindAnimator.sample(game.level, 0, 64, 0, 1000, 0f, cfg);
        game.level.thundering = true;
        WindAnimator.WindState thunder = WindAnimator.sample(game.level, 0, 64, 0, 1000, 0f, cfg);
        assertEquals(0.375f, clear.baseAmp(), 1e-6);
        assertEquals(0.375f * cfg.windWeatherRain, rain.baseAmp(), 1e-6);
        // Thunder uses its own factor alone, not rain's factor times thunder's.
        assertEquals(0.375f * cfg.windWeatherThunder, thunder.baseAmp(), 1e-6);
        // Thunder also runs wind time 1.9 times as fast.
        assertEquals(clear.time() * 1.9, thunder.time(), 1e-4);
        assertTrue(thunder.isThunder() && !rain.isThunder());
        assertTrue(thunder.stormScale() > rain.stormScale() && rain.stormScale() > clear.stormScale());

        game.level.raining = game.level.thundering = false;
        // Height 300 in clear weather gives the full altitude factor.
        assertEquals(0.375f * cfg.windAltitudeMax, WindAnimator.sample(game.level, 0, 300, 0, 1000, 0f, cfg).baseAmp(), 1e-6);
        cfg.realisticWind = false;
        game.level.thundering = true;
        // With realisticWind off, neither thunder nor height 300 changes the amplitude.
        assertEquals(0.375f, WindAnimator.sample(game.level, 0, 300, 0, 1000, 0f, cfg).baseAmp(), 1e-6);
    }

    @Test
    void directionTurnsSlowlyWithinADayAndGustsFollowTheirCycle() {
        GrassConfig cfg = new GrassConfig();
        // This overload takes only the time; a and b are 20 ticks apart on day four.
        WindAnimator.WindState a = WindAnimator.sample(24000 * 3 + 10, 0f, cfg);
        WindAnimator.WindState b = WindAnimator.sample(24000 * 3 + 30, 0f, cfg);
        // Both directions are unit vectors (checked below), so the arccosine of their dot product
        // is the angle between them.
        double turn = Math.acos(a.waveDirX() * b.waveDirX() + a.waveDirZ() * b.waveDirZ());
        // 20 of 24000 ticks is 1/1200 of a full turn, about 0.00524 rad, so the direction turns
        // once per day.
        assertEquals(20.0 / 24000 * 2 * Math.PI, turn, 1e-3);
        assertEquals(1f, a.waveDirX() * a.waveDirX() + a.waveDirZ() * a.waveDirZ(), 1e-5);

        // Time 0: the gust cycle starts, so the front sits at -100 along the wind.
        WindAnimator.WindState start = WindAnimator.sample(0, 0f, cfg);
        assertEquals(0f, start.gust(), 1e-6);
        assertEquals(-100f, start.waveFrontDot(), 1e-3);
        cfg.windGusts = false;
        WindAnimator.WindState calm = WindAnimator.sample(2000, 0f, cfg);
        // With gusts off, both the gust and the front position are zero.
        assertEquals(0f, calm.gust());
        assertEquals(0f, calm.waveFrontDot());
    }

    @Test
    void gustWavefrontStrengthensSwayOnlyNearTheFront() {
        // Only the third argument differs between atFront and farFront, 0 against 300; noWaves
        // also sets the fourth to false.
        WindAnimator.WindState atFront = new WindAnimator.WindState(3, 1f, 0f, true, 1f, 0f, 1f, 1f, true, 1f, false);
        WindAnimator.WindState farFront = new WindAnimator.WindState(3, 1f, 300f, true, 1f, 0f, 1f, 1f, true, 1f, false);
        WindAnimator.WindState noWaves = new WindAnimator.WindState(3, 1f, 300f, false, 1f, 0f, 1f, 1f, true, 1f, false);
        float[] near = new float[2], far = new float[2], flat = new float[2];
        WindAnimator.windXZ(atFront, 0, 0, 0.4f, 1.1f, 1f, near);
        WindAnimator.windXZ(farFront, 0, 0, 0.4f, 1.1f, 1f, far);
        WindAnimator.windXZ(noWaves, 0, 0, 0.4f, 1.1f, 1f, flat);
        // breath = 0.6 + 0.4 sin(1.21) ≈ 0.974 and base ≈ 0.117, so at the front the sway is
        // (0.117 + 0.88) / 0.117 ≈ 8.5 times the far value.
        float breath = 0.6f + 0.4f * (float) Math.sin(3 * 0.27 + 0.4f);
        float base = 0.12f * breath;
        assertEquals((base + 0.88f) / base, near[0] / far[0], 1e-3);
        // Both axes scale by the same factor, so the front changes the strength of the sway but
        // not its direction.
        assertEquals(near[1] / far[1], near[0] / far[0], 1e-3);
        // The test expects more sway with waves off than far from a front, so the reduced 0.12 ×
        // breath base applies only while waves are on.
        assertTrue(Math.abs(flat[0]) > Math.abs(far[0]));
    }
}
