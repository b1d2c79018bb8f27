// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client;

/** Client options: GUI scale (setting telmelio.guiScale, default 3) and language. */
public class Options {
    public String languageCode = System.getProperty("telmelio.language", "en_us");
    /**
     * Default 3 here; in Minecraft the default 0 means automatic.
     */
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(Integer.getInteger("telmelio.guiScale", 3));

    public OptionInstance<Integer> guiScale() { return guiScale; }

    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }
}
