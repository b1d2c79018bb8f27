// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

/** Screen events; the Pre input events and Opening can be cancelled. */
public abstract class ScreenEvent extends Event {
    private final Screen screen;
    private boolean canceled;

    protected ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }
    public boolean isCanceled() { return canceled; }
    /**
     * Closing, Init.Post and Render.Post also get this flag here, while NeoForge gives setCanceled
     * only to events that implement its cancellable interface.
     */
    public void setCanceled(boolean canceled) { this.canceled = canceled; }

    public static class Opening extends ScreenEvent {
        private Screen newScreen;

        public Opening(Screen current, Screen newScreen) {
            super(current);
            this.newScreen = newScreen;
        }

        public Screen getNewScreen() { return newScreen; }
        public void setNewScreen(Screen s) { newScreen = s; }
    }

    public static class Closing extends ScreenEvent {
        public Closing(Screen screen) { super(screen); }
    }

    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) { super(screen); }

        public static class Post extends Init {
            public Post(Screen screen) { super(screen); }

            public void addListener(AbstractWidget widget) { getScreen().addRenderableWidget(widget); }
        }
    }

    public abstract static class Render extends ScreenEvent {
        private final GuiGraphicsExtractor graphics;
        private final int mouseX, mouseY;

        protected Render(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
            super(screen);
            this.graphics = graphics;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public GuiGraphicsExtractor getGuiGraphics() { return graphics; }
        public int getMouseX() { return mouseX; }
        public int getMouseY() { return mouseY; }

        public static class Post extends Render {
            public Post(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY) { super(screen, graphics, mouseX, mouseY); }
        }
    }

    public abstract static class MouseInput extends ScreenEvent {
        private final double mouseX, mouseY;
        private final int button;

        protected MouseInput(Screen screen, double mouseX, double mouseY, int button) {
            super(screen);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.button = button;
        }

        public double getMouseX() { return mouseX; }
        public double getMouseY() { return mouseY; }
        public int getButton() { return button; }
    }

    public abstract static class MouseButtonPressed extends MouseInput {
        protected MouseButtonPressed(Screen s, double x, double y, int b) { super(s, x, y, b); }

        public static class Pre extends MouseButtonPressed {
            public Pre(Screen s, double x, double y, int b) { super(s, x, y, b); }
        }
    }

    public abstract static class MouseButtonReleased extends MouseInput {
        protected MouseButtonReleased(Screen s, double x, double y, int b) { super(s, x, y, b); }

        public static class Pre extends MouseButtonReleased {
            public Pre(Screen s, double x, double y, int b) { super(s, x, y, b); }
        }
    }

    public abstract static class MouseDragged extends MouseInput {
        protected MouseDragged(Screen s, double x, double y, int b) { super(s, x, y, b); }

        public static class Pre extends MouseDragged {
            public Pre(Screen s, double x, double y, int b) { super(s, x, y, b); }
        }
    }
}
