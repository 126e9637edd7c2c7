package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Button: a label and what a press does. */
public class Button {
    public interface OnPress { void onPress(Button button); }

    private final Component message;
    private final OnPress onPress;

    private Button(Component message, OnPress onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public Component getMessage() { return message; }

    /** Host: a click on the button. */
    public void onPress() { onPress.onPress(this); }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /**
         * bounds ignores its position and size in this stub, unlike Minecraft's Button.Builder,
         * which applies them to the built button.
         */
        public Builder bounds(int x, int y, int width, int height) { return this; }

        public Button build() { return new Button(message, onPress); }
    }
}
