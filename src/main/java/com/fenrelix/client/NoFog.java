package com.fenrelix.client;

/** Pushes the fog range far past any draw distance. */
public final class NoFog {
    /** Beyond any draw distance. */
    private static final float FAR = 100_000F;
    /**
     * Set on the first error; after that apply() does nothing for the session.
     */
    private static boolean broken;

    private NoFog() {}

    public static void apply(net.minecraft.client.Camera cam, net.minecraft.client.renderer.fog.FogData d) {
        if (broken || cam == null || d == null) return;
        try {
            Modules.Module m = Modules.byId("nofog");
            // Fog inside a fluid is kept unless "everywhere" is on.
            if (!m.active() || !m.flag("everywhere")
                    && cam.getFluidInCamera() != net.minecraft.world.level.material.FogType.NONE) return;

            d.environmentalStart = FAR;
            // End past start keeps a valid range.
            d.environmentalEnd = FAR * 2f;
            d.renderDistanceStart = FAR;
            d.renderDistanceEnd = FAR * 2f;
            // Sky and clouds end at the same distance.
            d.skyEnd = d.environmentalEnd;
            d.cloudEnd = d.environmentalEnd;
        } catch (Throwable t) { broken = true; org.slf4j.LoggerFactory.getLogger("Noway").warn("[Noway] NoFog disabled after an error", t); }
    }
}
