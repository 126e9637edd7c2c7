package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

/** Stand-in for Fabric's level render context: the frame's pose stack. */
public record LevelRenderContext(PoseStack poseStack) {}
