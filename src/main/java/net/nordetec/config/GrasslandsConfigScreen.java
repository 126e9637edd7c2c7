/*
 * Builds the Cloth Config screen that edits the client's shared GrassConfig in place. build reads
 * GrasslandsClient.CONFIG and seeds each entry from the current field. Each entry gets a save
 * consumer that writes straight back into that same object. Preset selectors apply whole presets,
 * and many single settings switch the quality preset to CUSTOM when their saved value differs from
 * the field. The opened preset values and two one-slot arrays let the saving runnable find new
 * preset picks and apply them again after the consumers, before clamping, writing the file,
 * resizing the snapshot cache and clearing the renderer cache.
 */
package net.nordetec.config;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.nordetec.GrasslandsClient;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Only holds the static build method; the private constructor keeps it from being instantiated.
 */
public final class GrasslandsConfigScreen {
    private GrasslandsConfigScreen() {
    }

    /**
     * Creates a new screen on each call, so every entry and every conditional section reflects the
     * config as it stands at that moment. The parent is the screen Cloth Config returns to when
     * this one closes.
     */
    public static Screen build(Screen parent) {
        // Every consumer and the saving runnable write into this one object, so the edits go live
        // for the rest of the client as soon as Save runs.
        GrassConfig cfg = GrasslandsClient.CONFIG;
        // Cloth Config runs every entry's save consumer on Save, edited or not, in screen order, so
        // the entries after a preset selector write their shown values back over its pick. The
        // saving runnable applies a pick that differs from the opened value again.
        final GrassConfig.GrassQualityPreset openedQuality = cfg.grassQualityPreset;
        // Worked out from the current multipliers rather than read from a field, and computed here
        // before any consumer can change them. The density selector below is seeded by the same
        // call on the same values, so its untouched value equals this one.
        final GrassConfig.GrassDensityPreset openedDensity = GrassConfig.detectDensityPreset(cfg);
        // One-slot arrays because a lambda may capture only effectively final locals, and the
        // consumers must record a value for the runnable to read later. Each starts at the opened
        // value, so a preset that was never touched reads as unchanged.
        final GrassConfig.GrassQualityPreset[] pickedQuality = {openedQuality};
        // Example: opened BALANCED, user picks DENSE; the density consumer stores DENSE here, and
        // the runnable then sees DENSE != BALANCED and applies it again.
        final GrassConfig.GrassDensityPreset[] pickedDensity = {openedDensity};
        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(Component.translatable("grasslands.config.title"));
        // Cloth Config runs this after the per-entry save consumers. The steps go in this order:
        // new preset picks again, clamp, then write to disk, then clear the cache. That way the
        // file and the renderer both see the corrected values and never a raw entry.
        builder.setSavingRunnable(() -> {
            // Quality first, then density. If both presets were picked and the quality preset also
            // writes density fields, the density pick comes last and takes effect. Example: opened
            // HIGH, user picks LOW. The quality consumer applies LOW. Suppose LOW uses a different
            // distance: the Render Distance entry still shows HIGH's distance, finds it differs
            // from the field, writes it back and sets CUSTOM. This line then applies LOW again.
            if (pickedQuality[0] != openedQuality) GrassConfig.applyQualityPreset(cfg, pickedQuality[0]);
            // A CUSTOM density pick is left out on purpose, because CUSTOM stands for whatever
            // multipliers the advanced fields hold.
            if (pickedDensity[0] != openedDensity && pickedDensity[0] != GrassConfig.GrassDensityPreset.CUSTOM) {
                GrassConfig.applyDensityPreset(cfg, pickedDensity[0]);
            }
            // Runs after the preset reapply, so values written by presets and values typed into
            // fields are bounded the same way before they reach disk.
            cfg.clamp();
            // Writes the corrected values; nothing earlier in the runnable touches the file.
            cfg.save();
            // The snapshot cache holds its own cap, so a changed Snapshot Memory is handed on.
            if (GrasslandsClient.SNAPSHOTS != null) GrasslandsClient.SNAPSHOTS.setMaxChunks(cfg.snapshotMemoryChunks);
            // Each client hook is skipped when it is null, so saving still updates the config and
            // file without a renderer. Clearing comes last so that cached grass is rebuilt from
            // the final values.
            if (GrasslandsClient.RENDERER != null) {
                GrasslandsClient.RENDERER.clearCache();
            }
        });

        // One entry builder makes every entry in both categories.
        ConfigEntryBuilder e = builder.entryBuilder();

        // -------- Category 1: Main Menu (presets) --------
        ConfigCategory main = builder.getOrCreateCategory(Component.literal("Main Menu"));

        // Static text only; the § codes are Minecraft formatting codes (bold, then reset). A text
        // description has no value and no save consumer.
        main.addEntry(e.startTextDescription(Component.literal(
                        "§lGrasslands 6600§r\n" +
                        "Choose how far and dense Grasslands renders grass.\n" +
                        "Higher settings look better but cost more FPS."))
                .build());

        // Seeded from the stored preset field, not from a detected one, so a config already marked
        // CUSTOM opens showing CUSTOM. The default value is what the entry's reset button
        // restores.
        main.addEntry(e.startEnumSelector(
                        Component.literal("Grass Quality Preset"),
                        GrassConfig.GrassQualityPreset.class,
                        cfg.grassQualityPreset)
                .setDefaultValue(GrassConfig.GrassQualityPreset.MEDIUM)
                .setTooltip(
                        Component.literal("Very Low:  Maximum FPS. Short distance, no grass physics.\n" +
                                "Low:       Better FPS with modest grass distance.\n" +
                                "Medium:    Balanced quality and performance.\n" +
                                "High:      Recommended default for most players.\n" +
                                "Ultra:     Longer render distance and denser grass. Expensive.\n" +
                                "Cinematic: For screenshots and trailers. Not normal gameplay.\n" +
                                "Custom:    Uses your saved custom settings.\n\n" +
                                "Pick a preset to apply it. Changing any individual\n" +
                                "setting later will switch this to Custom."))
                .setSaveConsumer(v -> {
                    // Recorded on every save, even when unchanged; the runnable compares it to
                    // openedQuality to decide whether to apply it again.
                    pickedQuality[0] = v;
                    // A non-CUSTOM pick, changed or not, is applied now so the fields below start
                    // from the preset. Later entries compare their shown values against these
                    // fields, so an unchanged pick whose fields match the preset leaves them as
                    // they are.
                    if (v != GrassConfig.GrassQualityPreset.CUSTOM) {
                        GrassConfig.applyQualityPreset(cfg, v);
                    } else {
                        // CUSTOM only sets the field, so the individual settings keep their
                        // current values.
                        cfg.grassQualityPreset = v;
                    }
                })
                .build());

        // Plain hint text: §7 is gray, §f white and §r reset.
        main.addEntry(e.startTextDescription(Component.literal(
                        "§7Tip: switch to General Settings tab for individual controls.\n" +
                        "Enable §fShow Advanced Options§7 there to expose every knob.§r"))
                .build());

        // -------- Category 2: General Settings --------
        ConfigCategory general = builder.getOrCreateCategory(Component.literal("General Settings"));

        // Not part of any preset, so changing it leaves grassQualityPreset as it is. The same
        // holds for the other entries below whose consumers only assign the field.
        general.addEntry(e.startBooleanToggle(Component.translatable("grasslands.config.enabled"), cfg.enabled)
                .setDefaultValue(true)
                .setSaveConsumer(v -> cfg.enabled = v)
                .build());

        // A selector cycles only through the listed distances, so the UI cannot enter any other
        // value.
        general.addEntry(e.startSelector(Component.literal("Grass Render Distance"),
                        new Integer[]{24, 32, 48, 64, 80, 96, 112, 128, 144, 192},
                        cfg.renderDistanceBlocks)
                .setDefaultValue(80)
                .setTooltip(Component.literal("Distance in blocks for full 3D grass blades.\nHigher values cost more performance (area scales as distance²)."))
                .setSaveConsumer(v -> {
                    // Compared against the field as it stands during Save, which the quality
                    // consumer may already have changed. A matching value leaves the preset alone,
                    // and a differing one, whether a user edit or a value written back over a
                    // preset, sets CUSTOM.
                    if (v != cfg.renderDistanceBlocks) cfg.grassQualityPreset = GrassConfig.GrassQualityPreset.CUSTOM;
                    cfg.renderDistanceBlocks = v;
                })
                .build());

        // Picks a density preset rather than a raw number; the raw multipliers appear further down
        // only when advanced options are shown.
        general.addEntry(e.startEnumSelector(Component.literal("Grass Density"),
                        GrassConfig.GrassDensityPreset.class,
                        GrassConfig.detectDensityPreset(cfg))
                .setDefaultValue(GrassConfig.GrassDensityPreset.BALANCED)
                .setTooltip(Component.literal("Sparse:   Low density, fastest.\n" +
                        "Balanced: Default density (recommended).\n" +
                        "Dense:    High density, slower.\n" +
                        "Custom:   Custom multipliers from advanced options."))
                .setSaveConsumer(v -> {
                    // Recorded for the runnable before the checks below, so a CUSTOM pick is also
                    // recorded even though it applies nothing.
                    pickedDensity[0] = v;
                    // Choosing CUSTOM writes nothing and keeps the multipliers set in the advanced
                    // options. Another pick than the opened one applies its multipliers, which
                    // switches the quality preset to CUSTOM.
                    if (v != GrassConfig.GrassDensityPreset.CUSTOM && v != openedDensity) {
                        GrassConfig.applyDensityPreset(cfg, v);
                    }
                })
                .build());

        // Counts as a quality setting, so a change switches the preset to CUSTOM.
        general.addEntry(e.startBooleanToggle(Component.literal("Shader Performance Mode"), cfg.shaderPerformanceMode)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Reduce blade detail when shaders are active.\nBig FPS gain on heavy shader packs."))
                .setSaveConsumer(v -> {
                    // Same rule as the render distance entry: only a value that differs from the
                    // field at save time marks CUSTOM.
                    if (v != cfg.shaderPerformanceMode) cfg.grassQualityPreset = GrassConfig.GrassQualityPreset.CUSTOM;
                    cfg.shaderPerformanceMode = v;
                })
                .build());

        // Section heading only; §e is yellow.
        general.addEntry(e.startTextDescription(Component.literal("§e── Physics & Growth ──§r")).build());

        // Tied to the quality preset like the other physics entries, unlike Grass Growth below.
        general.addEntry(e.startBooleanToggle(Component.literal("Grass Physics"), cfg.entityInteraction)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Allows nearby players to bend grass."))
                .setSaveConsumer(v -> {
                    // The mob and radius entries read their own fields, so turning physics off
                    // here does not change their stored values.
                    if (v != cfg.entityInteraction) cfg.grassQualityPreset = GrassConfig.GrassQualityPreset.CUSTOM;
                    cfg.entityInteraction = v;
                })
                .build());

        // Stored even when physics is off; the tooltip notes that it then has no effect.
        general.addEntry(e.startBooleanToggle(Component.literal("Mobs Also Bend Grass"), cfg.entityInteractionMobs)
                .setDefaultValue(true)
                .setTooltip(Component.literal("When Grass Physics is enabled, mobs can bend grass too.\n" +
                        "If disabled, only the player bends grass.\n" +
                        "Has no effect when Grass Physics is off."))
                .setSaveConsumer(v -> {
                    // A change marks CUSTOM whether or not physics is enabled.
                    if (v != cfg.entityInteractionMobs) cfg.grassQualityPreset = GrassConfig.GrassQualityPreset.CUSTOM;
                    cfg.entityInteractionMobs = v;
                })
                .build());

        // The field offers 0.5 to 6.0 blocks, and the config's clamp also runs before the save.
        general.addEntry(e.startFloatField(Component.literal("Physics Radius"), cfg.entityInteractionRadius)
                .setMin(0.5f).setMax(6.0f).setDefaultValue(2.5f)
                .setTooltip(Component.literal("How close entities must be to bend nearby grass.\n" +
                        "Higher values cost more performance.\n" +
                        "Has no effect when Grass Physics is off."))
                .setSaveConsumer(v -> {
                    // Exact float comparison, so an unedited field that shows the stored value
                    // does not mark CUSTOM.
                    if (v != cfg.entityInteractionRadius) cfg.grassQualityPreset = GrassConfig.GrassQualityPreset.CUSTOM;
                    cfg.entityInteractionRadius = v;
                })
                .build());

        // Visual dependency hint when physics is disabled
        if (!cfg.entityInteraction) {
            // Depends on the stored physics flag at build time, so toggling physics makes this
            // hint appear or disappear only after the screen is opened again.
            general.addEntry(e.startTextDescription(Component.literal(
                    "§7Grass Physics is off, so mob bending and radius settings\n" +
                    "have no effect. Re-enable Grass Physics above to use them.§r")).build());
        }

        // Growth settings are not part of any preset and never change the quality preset.
        general.addEntry(e.startBooleanToggle(Component.literal("Grass Growth"), cfg.grassGrowth)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Blades start short and grow over time."))
                .setSaveConsumer(v -> cfg.grassGrowth = v)
                .build());

        // Whole days only, from 1 to 100.
        general.addEntry(e.startIntField(Component.literal("Growth Days"), cfg.growthDays)
                .setMin(1).setMax(100).setDefaultValue(5)
                .setTooltip(Component.literal("How many MC days for new grass to reach full height."))
                .setSaveConsumer(v -> cfg.growthDays = v)
                .build());

        // Advanced Options gate
        general.addEntry(e.startBooleanToggle(Component.literal("Show Advanced Options"), cfg.showAdvancedOptions)
                .setDefaultValue(false)
                .setTooltip(Component.literal("When enabled, advanced renderer, density, wind, and\n" +
                        "visibility settings appear below. Re-open this screen\n" +
                        "after toggling for the change to take effect."))
                .setSaveConsumer(v -> cfg.showAdvancedOptions = v)
                .build());

        // When this is false, none of the entries below exist, so their consumers do not run on
        // Save and their fields keep whatever a preset wrote. A quality or density pick then
        // competes only with the General entries above.
        if (cfg.showAdvancedOptions) {
            // Only an alias. The advanced entries go into the General tab, below the gate toggle,
            // not into their own tab.
            ConfigCategory advanced = general;

            advanced.addEntry(e.startTextDescription(Component.literal("§e── Renderer / Performance ──§r")).build());

            // Part of the quality preset, so a change marks CUSTOM.
            advanced.addEntry(e.startEnumSelector(Component.literal("Renderer Mode"),
                            GrassConfig.RendererMode.class, cfg.rendererMode)
                    .setDefaultValue(GrassConfig.RendererMode.CACHED_EXPERIMENTAL)
                    .setTooltip(Component.literal("LEGACY = stable. CACHED_EXPERIMENTAL = stricter\n" +
                            "static-distance LOD bands for big emit-cost reduction."))
                    .setSaveConsumer(v -> {
                        // Same compare-then-mark pattern as the General entries.
                        if (v != cfg.rendererMode) cfg.grassQualityPreset = GrassConfig.GrassQualityPreset.CUSTOM;
                        cfg.rendererMode = v;
                    })
                    .build());

            // The listed radii are independent of Render Distance; nothing in this entry keeps
            // them below it.
            advanced.addEntry(e.startSelector(Component.literal("Animated Grass Radius"),
                            new Integer[]{8, 12, 16, 20, 24, 32, 48, 64}, cfg.animatedGrassRadiusBlocks)
                    .setDefaultValue(16)
                    .setTooltip(Component.literal("Radius (blocks) for full per-frame wind sway. Beyond this,\n" +
                            "grass uses cheap static rendering. Should be ≤ Render Distance."))
                    .setSaveConsumer(v -> {
                        // A radius that a new quality preset changed is written back here and
                        // marked CUSTOM; the runnable's reapply restores the preset's value.
                        if (v != cfg.animatedGrassRadiusBlocks) cfg.grassQualityPreset = GrassConfig.GrassQualityPreset.CUSTOM;
                        cfg.animatedGrassRadiusBlocks = v;
                    })
                    .build());

            // 0 is one of the options, so the inner ring can be given no width.
            advanced.addEntry(e.startSelector(Component.literal("High-Detail Inner Radius"),
                            new Integer[]{0, 4, 6, 8, 12, 16, 24, 32}, cfg.highDetailAnimatedRadiusBlocks)
                    .setDefaultValue(8)
                    .setTooltip(Component.literal("Inner ring with full-density curved-blade animated grass."))
                    .setSaveConsumer(v -> {
                        if (v != cfg.highDetailAnimatedRadiusBlocks) cfg.grassQualityPreset = GrassConfig.GrassQualityPreset.CUSTOM;
                        cfg.highDetailAnimatedRadiusBlocks = v;
                    })
                    .build());

            // This and the next selector hold the same multipliers that the density preset writes.
            // They run after the density consumer, so a new density pick is first applied, then
            // overwritten by the shown values here, then applied again by the runnable.
            advanced.addEntry(e.startSelector(Component.literal("Animated Grass Density (raw)"),
                            new Float[]{0.10f, 0.25f, 0.35f, 0.45f, 0.50f, 0.65f, 0.75f, 0.85f, 1.00f, 1.25f, 1.50f},
                            cfg.animatedGrassDensityMultiplier)
                    .setDefaultValue(0.65f)
                    .setTooltip(Component.literal("Density of grass inside animated radius but past\n" +
                            "high-detail ring. Biggest emit-cost lever."))
                    .setSaveConsumer(v -> {
                        // Also marks the quality preset CUSTOM, so a density change made through
                        // these raw fields counts as a custom quality setup.
                        if (v != cfg.animatedGrassDensityMultiplier) cfg.grassQualityPreset = GrassConfig.GrassQualityPreset.CUSTOM;
                        cfg.animatedGrassDensityMultiplier = v;
                    })
                    .build());

            // Offers a wider range than the animated multiplier, up to 2.00.
            advanced.addEntry(e.startSelector(Component.literal("Static/Far Grass Density (raw)"),
                            new Float[]{0.10f, 0.25f, 0.35f, 0.50f, 0.60f, 0.65f, 0.75f, 0.85f, 1.00f, 1.25f, 1.50f, 2.00f},
                            cfg.staticGrassDensityMultiplier)
                    .setDefaultValue(0.60f)
                    .setTooltip(Component.literal("Density of grass past animated radius (static, no-wind ring)."))
                    .setSaveConsumer(v -> {
                        // Same compare-then-mark rule as the animated multiplier.
                        if (v != cfg.staticGrassDensityMultiplier) cfg.grassQualityPreset = GrassConfig.GrassQualityPreset.CUSTOM;
                        cfg.staticGrassDensityMultiplier = v;
                    })
                    .build());

            // The tooltip mentions coercion to FLAT under Shader Performance Mode; this entry just
            // stores the picked value.
            advanced.addEntry(e.startEnumSelector(Component.literal("Animated Grass Geometry"),
                            GrassConfig.AnimatedGeometry.class, cfg.animatedGrassGeometry)
                    .setDefaultValue(GrassConfig.AnimatedGeometry.MIXED)
                    .setTooltip(Component.literal("FLAT (4v/blade) / CURVED (8v/blade) / MIXED (curved inside\n" +
                            "high-detail ring, flat outside). Auto-coerced to FLAT under\n" +
                            "Shader Performance Mode."))
                    .setSaveConsumer(v -> {
                        // The last entry that marks CUSTOM; the advanced entries after it only
                        // assign their fields.
                        if (v != cfg.animatedGrassGeometry) cfg.grassQualityPreset = GrassConfig.GrassQualityPreset.CUSTOM;
                        cfg.animatedGrassGeometry = v;
                    })
                    .build());

            // Like the other plain toggles below, this is not compared against the field and never
            // changes the presets.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Static Distance LOD"), cfg.staticGrassDistanceLodEnabled)
                    .setDefaultValue(true)
                    .setSaveConsumer(v -> cfg.staticGrassDistanceLodEnabled = v)
                    .build());

            advanced.addEntry(e.startBooleanToggle(Component.literal("Performance Fade"), cfg.closeDistancePerformanceFade)
                    .setDefaultValue(true)
                    .setSaveConsumer(v -> cfg.closeDistancePerformanceFade = v)
                    .build());

            // Integer field bounded from 1000 to 50000 clusters.
            advanced.addEntry(e.startIntField(Component.literal("Max Close Clusters / Frame"), cfg.maxCloseClustersPerFrame)
                    .setMin(1000).setMax(50000).setDefaultValue(16000)
                    .setSaveConsumer(v -> cfg.maxCloseClustersPerFrame = v)
                    .build());

            // Works together with the distance selector below, which is stored whether this is on
            // or off.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Majestic Grass"), cfg.majesticGrass)
                    .setDefaultValue(false)
                    .setTooltip(Component.literal("Sparse static-blade tufts past Render Distance. Off by default."))
                    .setSaveConsumer(v -> cfg.majesticGrass = v)
                    .build());

            // Distances run well past the close render distance options, up to 1024 blocks.
            advanced.addEntry(e.startSelector(Component.literal("Majestic Grass Distance"),
                            new Integer[]{64, 96, 128, 192, 256, 384, 512, 768, 1024}, cfg.majesticGrassDistance)
                    .setDefaultValue(384)
                    .setSaveConsumer(v -> cfg.majesticGrassDistance = v)
                    .build());

            // Off by default. Only the flag is stored here; whether Voxy is present is not checked
            // by this screen.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Voxy Terrain Bridge"), cfg.voxyTerrainBridgeEnabled)
                    .setDefaultValue(false)
                    .setTooltip(Component.literal("Experimental. Uses Voxy LOD samples for distant grass.\n" +
                            "Can produce a continuous green carpet — off by default."))
                    .setSaveConsumer(v -> cfg.voxyTerrainBridgeEnabled = v)
                    .build());

            // A toggle with no extra settings on this screen.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Coarse LOD Grass Mat"), cfg.coarseMatEnabled)
                    .setDefaultValue(false)
                    .setTooltip(Component.literal("Flat low-detail color layer past close grass. Carpet-prone."))
                    .setSaveConsumer(v -> cfg.coarseMatEnabled = v)
                    .build());

            // No tooltip; saved like the other plain toggles.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Close Mat Underlay"), cfg.closeMatUnderlayEnabled)
                    .setDefaultValue(false)
                    .setSaveConsumer(v -> cfg.closeMatUnderlayEnabled = v)
                    .build());

            // Heading for the appearance settings; §e is yellow.
            advanced.addEntry(e.startTextDescription(Component.literal("§e── Density & Appearance ──§r")).build());

            // Uses DensityLevel, not GrassDensityPreset, so these two entries are separate from
            // the density selector in the main settings.
            advanced.addEntry(e.startEnumSelector(Component.translatable("grasslands.config.densityNoShader"),
                            DensityLevel.class, cfg.densityNoShader)
                    .setDefaultValue(DensityLevel.LOW)
                    .setSaveConsumer(v -> cfg.densityNoShader = v)
                    .build());
            // Same enum as the entry above, with a higher default.
            advanced.addEntry(e.startEnumSelector(Component.translatable("grasslands.config.densityShader"),
                            DensityLevel.class, cfg.densityShader)
                    .setDefaultValue(DensityLevel.MEDIUM)
                    .setSaveConsumer(v -> cfg.densityShader = v)
                    .build());
            // Height multiplier bounded from 0.5 to 10.
            advanced.addEntry(e.startFloatField(Component.translatable("grasslands.config.bladeHeight"), cfg.bladeHeightMultiplier)
                    .setMin(0.5f).setMax(10.0f).setDefaultValue(1.0f)
                    .setSaveConsumer(v -> cfg.bladeHeightMultiplier = v)
                    .build());
            // Not part of any preset.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Water Proximity Height"), cfg.waterProximityHeight)
                    .setDefaultValue(true)
                    .setSaveConsumer(v -> cfg.waterProximityHeight = v)
                    .build());
            // Label text comes from a translation key.
            advanced.addEntry(e.startBooleanToggle(Component.translatable("grasslands.config.biomeTint"), cfg.biomeTint)
                    .setDefaultValue(true)
                    .setSaveConsumer(v -> cfg.biomeTint = v)
                    .build());

            // Wind heading; the entries under it only assign their fields.
            advanced.addEntry(e.startTextDescription(Component.literal("§e── Wind ──§r")).build());
            // The field allows 0, and the tooltip says 0 means no movement.
            advanced.addEntry(e.startFloatField(Component.literal("Wind Strength"), cfg.windIntensity)
                    .setMin(0f).setMax(2f).setDefaultValue(0.5f)
                    .setTooltip(Component.literal("Overall wind sway intensity. 0 = no movement."))
                    .setSaveConsumer(v -> cfg.windIntensity = v)
                    .build());
            // Separate from the strength value above.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Wind Sway"), cfg.windSway)
                    .setDefaultValue(true).setSaveConsumer(v -> cfg.windSway = v).build());
            // No tooltip or bounds; a plain flag.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Spatial Wind Waves"), cfg.spatialWaves)
                    .setDefaultValue(true).setSaveConsumer(v -> cfg.spatialWaves = v).build());
            // Shader-specific wind flag, independent of Shader Performance Mode.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Wind Under Shaders"), cfg.windUnderShaders)
                    .setDefaultValue(true).setSaveConsumer(v -> cfg.windUnderShaders = v).build());
            // Gust toggle.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Wind Gusts"), cfg.windGusts)
                    .setDefaultValue(true).setSaveConsumer(v -> cfg.windGusts = v).build());
            // Speed bounded from 0.5 to 2.0.
            advanced.addEntry(e.startFloatField(Component.literal("Wind Speed"), cfg.windSpeed)
                    .setMin(0.5f).setMax(2.0f).setDefaultValue(1.0f)
                    .setSaveConsumer(v -> cfg.windSpeed = v).build());
            // Another plain wind flag.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Realistic Wind"), cfg.realisticWind)
                    .setDefaultValue(true).setSaveConsumer(v -> cfg.realisticWind = v).build());
            // Plain flag with no bounds.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Directional Wind"), cfg.directionalWind)
                    .setDefaultValue(true).setSaveConsumer(v -> cfg.directionalWind = v).build());
            // Plain flag with no bounds.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Altitude Wind"), cfg.altitudeWind)
                    .setDefaultValue(true).setSaveConsumer(v -> cfg.altitudeWind = v).build());
            // Governs whether the two multipliers below are used; they are stored regardless.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Weather Wind"), cfg.weatherWind)
                    .setDefaultValue(true).setSaveConsumer(v -> cfg.weatherWind = v).build());
            // The lower bound of 1 means rain never reduces wind.
            advanced.addEntry(e.startFloatField(Component.literal("Rain Wind Multiplier"), cfg.windWeatherRain)
                    .setMin(1f).setMax(6f).setDefaultValue(1.6f)
                    .setSaveConsumer(v -> cfg.windWeatherRain = v).build());
            // Upper bound of 5, one below the rain multiplier's upper bound.
            advanced.addEntry(e.startFloatField(Component.literal("Thunder Wind Multiplier"), cfg.windWeatherThunder)
                    .setMin(1f).setMax(5f).setDefaultValue(4.0f)
                    .setSaveConsumer(v -> cfg.windWeatherThunder = v).build());

            // Heading for the visibility settings.
            advanced.addEntry(e.startTextDescription(Component.literal("§e── Visibility & Far Grass ──§r")).build());
            // Translated label; plain flag.
            advanced.addEntry(e.startBooleanToggle(Component.translatable("grasslands.config.renderInCaves"), cfg.renderInCaves)
                    .setDefaultValue(true).setSaveConsumer(v -> cfg.renderInCaves = v).build());
            // Translated label; plain flag.
            advanced.addEntry(e.startBooleanToggle(Component.translatable("grasslands.config.hideUnderSnow"), cfg.hideUnderSnow)
                    .setDefaultValue(true).setSaveConsumer(v -> cfg.hideUnderSnow = v).build());
            // Separate from Shader Performance Mode and not tied to the quality preset.
            advanced.addEntry(e.startBooleanToggle(Component.translatable("grasslands.config.performanceMode"), cfg.performanceMode)
                    .setDefaultValue(false).setSaveConsumer(v -> cfg.performanceMode = v).build());
            // Its distance is chosen by the selector below.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Distance LOD"), cfg.distanceLOD)
                    .setDefaultValue(true).setSaveConsumer(v -> cfg.distanceLOD = v).build());
            // The distance can only be one of the listed values.
            advanced.addEntry(e.startSelector(Component.literal("Extended LOD Distance"),
                            new Integer[]{32, 48, 64, 96, 128, 192, 256, 384, 512}, cfg.lodDistanceBlocks)
                    .setDefaultValue(128)
                    .setSaveConsumer(v -> cfg.lodDistanceBlocks = v)
                    .build());
            // A plain flag; the runnable does nothing extra for it.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Persist Snapshots"), cfg.persistSnapshots)
                    .setDefaultValue(true).setSaveConsumer(v -> cfg.persistSnapshots = v).build());
            // The runnable hands the clamped value on to the snapshot cache as its new chunk cap.
            advanced.addEntry(e.startIntField(Component.literal("Snapshot Memory (chunks)"),
                            cfg.snapshotMemoryChunks)
                    .setMin(64).setMax(50000).setDefaultValue(5000)
                    .setSaveConsumer(v -> cfg.snapshotMemoryChunks = v)
                    .build());
            // Off by default, unlike the Voxy detection flag below.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Distant Horizons Integration"), cfg.dhIntegration)
                    .setDefaultValue(false).setSaveConsumer(v -> cfg.dhIntegration = v).build());
            // On by default.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Voxy Integration (detect)"), cfg.voxyIntegration)
                    .setDefaultValue(true).setSaveConsumer(v -> cfg.voxyIntegration = v).build());

            // Its distance and tuft count are stored by the next entries.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Zoom-Triggered LOD"), cfg.zoomLodEnabled)
                    .setDefaultValue(true).setSaveConsumer(v -> cfg.zoomLodEnabled = v).build());
            // Distances run up to 2048 blocks.
            advanced.addEntry(e.startSelector(Component.literal("Zoom-LOD Distance"),
                            new Integer[]{256, 384, 512, 768, 1024, 1536, 2048}, cfg.zoomLodDistanceBlocks)
                    .setDefaultValue(1024)
                    .setSaveConsumer(v -> cfg.zoomLodDistanceBlocks = v)
                    .build());
            // Plain flag.
            advanced.addEntry(e.startBooleanToggle(Component.literal("Sparse Blades at Zoom-LOD"), cfg.zoomSparseBlades)
                    .setDefaultValue(true).setSaveConsumer(v -> cfg.zoomSparseBlades = v).build());
            // Tuft count per chunk, one of the listed values.
            advanced.addEntry(e.startSelector(Component.literal("Zoom-LOD Tufts per Chunk"),
                            new Integer[]{4, 8, 12, 16, 24, 32, 48}, cfg.zoomLodTuftsPerChunk)
                    .setDefaultValue(16)
                    .setSaveConsumer(v -> cfg.zoomLodTuftsPerChunk = v)
                    .build());
        }

        // Nothing is written until the user presses Save; leaving the screen any other way runs no
        // consumers and no saving runnable.
        return builder.build();
    }
}
