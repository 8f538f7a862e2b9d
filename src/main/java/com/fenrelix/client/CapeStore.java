package com.fenrelix.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;

/** Плащи: свой из файла в папке конфига и чужие, полученные извне.
 *  PNG может содержать несколько кадров друг под другом — тогда плащ анимирован. */
public final class CapeStore {
    private static final Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("noway-cape.png");

    /** Кадры чужих плащей; меняются только в потоке рендера (setOther). */
    private static final Map<UUID, ClientAsset.Texture[]> OTHERS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> OTHER_STAMP = new ConcurrentHashMap<>();

    private static ClientAsset.Texture[] own;
    /**
     * -1 never matches a real modification time, which forces a read once the file appears.
     */
    private static long loadedStamp = -1, nextCheck;
    private static int serial;

    /** true для текстур плащей, зарегистрированных этим классом. */
    public static boolean isNoway(Identifier id) {
        // Matches the ids that decode creates.
        return id != null && "noway".equals(id.getNamespace())
                && id.getPath().startsWith("cape_");
    }

    /** Текущий кадр своего плаща или null. Файл перечитывается не чаще раза
     *  в 2 секунды и только при смене времени изменения. */
    public static ClientAsset.Texture texture() {
        // анимированный плащ важнее статичного файла
        ClientAsset.Texture ani = AnimatedCape.ownFrame();
        if (ani != null) return ani;
        long now = System.currentTimeMillis();
        if (now >= nextCheck) {
            nextCheck = now + 2000;
            try {
                // Without Plus or without the file, the own cape is cleared.
                if (Modules.plusActive() && Files.exists(FILE)) {
                    long stamp = Files.getLastModifiedTime(FILE).toMillis();
                    if (stamp != loadedStamp) {
                        // A failed decode leaves loadedStamp unchanged, so the file is tried again
                        // at the next check 2 s later.
                        release(own);
                        own = decode(Files.readAllBytes(FILE));
                        loadedStamp = stamp;
                    }
                } else { release(own); own = null; loadedStamp = -1; }
            } catch (Exception e) { own = null; }
        }
        return pick(own, now);
    }

    /** Текущий кадр чужого плаща или null. */
    public static ClientAsset.Texture of(UUID id) {
        return pick(OTHERS.get(id), System.currentTimeMillis());
    }

    public static boolean hasOther(UUID id) { return OTHERS.containsKey(id); }

    public static long otherStamp(UUID id) { return OTHER_STAMP.getOrDefault(id, -1L); }

    /** Ставит (или при png == null снимает) чужой плащ; декодирование и
     *  регистрация текстур выполняются в потоке клиента. */
    public static void setOther(UUID id, byte[] png, long stamp) {
        Minecraft mc = Minecraft.getInstance();
        // decode registers textures, so it runs on the client thread through execute.
        mc.execute(() -> {
            try {
                if (png == null) release(OTHERS.remove(id));
                else release(OTHERS.put(id, decode(png)));
                // Removal records the stamp too, so otherStamp reports the version that was last
                // handled.
                OTHER_STAMP.put(id, stamp);
            } catch (Exception ignored) { OTHER_STAMP.put(id, stamp); } // битый PNG не повторяем
        });
    }

    /** Байты своего плаща (анимированного или из файла) или null. */
    public static byte[] ownBytes() {
        byte[] ani = AnimatedCape.ownBytes();
        if (ani != null) return ani;
        try { return Modules.plusActive() && Files.exists(FILE) ? Files.readAllBytes(FILE) : null; }
        catch (Exception e) { return null; }
    }

    /** Метка версии своего плаща: анимированного или время изменения файла, 0 — плаща нет. */
    public static long ownStamp() {
        long st = AnimatedCape.ownStamp();
        if (st != 0) return st;
        try { return Files.exists(FILE) ? Files.getLastModifiedTime(FILE).toMillis() : 0L; }
        catch (Exception e) { return 0L; }
    }

    private static void release(ClientAsset.Texture[] f) {
        if (f == null) return;
        for (ClientAsset.Texture t : f)
            Minecraft.getInstance().getTextureManager().release(t.texturePath());
    }

    private static ClientAsset.Texture pick(ClientAsset.Texture[] f, long now) {
        if (f == null || f.length == 0) return null;
        // The frame changes every 83 ms, about 12 times per second, so 4 frames loop every 332 ms.
        return f.length == 1 ? f[0] : f[(int) (now / 83 % f.length)];
    }

    /** Режет PNG на кадры и регистрирует каждый как DynamicTexture. */
    private static ClientAsset.Texture[] decode(byte[] png) throws Exception {
        NativeImage img = NativeImage.read(png);
        int fw = img.getWidth();
        // ширина кратна 64 (64..1024), кадр — fw × fw/2, не больше 32 кадров
        if (fw < 64 || fw > 1024 || fw % 64 != 0 || img.getHeight() < fw / 2) {
            img.close();
            throw new IllegalArgumentException("cape size");
        }
        // Example: width 256 gives 128-row frames, so a 1024-high image holds 8 frames. Rows below
        // the last full frame are ignored.
        int fh = fw / 2, n = Math.max(1, Math.min(32, img.getHeight() / fh));
        // A fresh serial per decode gives each new set of frames its own texture ids, so a later
        // decode never reuses earlier ids.
        int s = ++serial;
        ClientAsset.Texture[] out = new ClientAsset.Texture[n];
        for (int i = 0; i < n; i++) {
            NativeImage part = new NativeImage(fw, fh, true);
            int oy = fh * i;
            for (int y = 0; y < fh; y++)
                for (int x = 0; x < fw; x++) part.setPixel(x, y, img.getPixel(x, oy + y));
            Identifier tid = Identifier.fromNamespaceAndPath("noway", "cape_" + s + "_" + i);
            Minecraft.getInstance().getTextureManager().register(tid, new DynamicTexture(() -> "noway cape", part));
            out[i] = new ClientAsset.ResourceTexture(tid, tid);
        }
        img.close();
        return out;
    }
}
