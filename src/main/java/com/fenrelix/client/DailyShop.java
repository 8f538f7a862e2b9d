package com.fenrelix.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The cosmetic shop's daily rotation, computed deterministically on the
 * client:
 *   - Each day shows 12 emotes + 5 cosmetics + 5 capes.
 *   - Regular items rotate through a per-account permutation of the
 *     pool, one permutation per cycle, avoiding items shown at the end
 *     of the previous cycle.
 *   - Limited items go on sale on two seeded days of each UTC month
 *     and take up to half of a day's slots.
 *   - Rerolls at 00:00 UTC.
 */
public final class DailyShop {

    public static final String EMOTE = "emote", COSMETIC = "cosmetic", CAPE = "cape";

    /* Daily counts. */
    public static final int EMOTES = 12, COSMETICS = 5, CAPES = 5;
    public static final long DAY_MS = 86_400_000L;
    /** Days' worth of items kept out of the start of the next cycle. */
    public static final int AVOID_DAYS = 7;
    /** Days per month each limited item is on sale. */
    public static final int LIMITED_PER_MONTH = 2;

    /** Prices from which items count as limited. */
    public static final int LIMITED_EMOTE = 18_000, LIMITED_COSMETIC = Integer.MAX_VALUE, LIMITED_CAPE = Integer.MAX_VALUE;

    /** One shop item. id = catalog id, shopId = shop identifier. */
    public record Item(String kind, String id, String shopId, String label, int price, boolean limited) {}

    /** One day's offering. */
    public record Offer(long epochDay, List<Item> emotes, List<Item> cosmetics, List<Item> capes) {
        /**
         * A fresh list on each call, ordered emotes, cosmetics, capes.
         */
        public List<Item> all() {
            List<Item> l = new ArrayList<>(emotes);
            l.addAll(cosmetics);
            l.addAll(capes);
            return l;
        }
        public Item byShopId(String shopId) {
            // Linear scan that returns null when the id is not offered that day.
            for (Item i : all()) if (i.shopId.equals(shopId)) return i;
            return null;
        }
        public boolean has(String shopId) { return byShopId(shopId) != null; }
        public String describe() {
            int[] d = civil(epochDay);
            StringBuilder b = new StringBuilder(
                    String.format("day %d (%04d-%02d-%02d UTC)", epochDay, d[0], d[1], d[2]));
            for (Item i : all())
                b.append(String.format("%n  %-8s %-22s %6d%s", i.kind, i.shopId, i.price,
                        i.limited ? "  LIMITED" : ""));
            return b.toString();
        }
    }

    private DailyShop() {}

    /** Number of items of a kind shown per day. */
    public static int size(String kind) {
        // An unknown kind gets no slots, so pick returns an empty list for it.
        return switch (kind) {
            case EMOTE -> EMOTES;
            case COSMETIC -> COSMETICS;
            case CAPE -> CAPES;
            default -> 0;
        };
    }

    /** Items priced at or above this rotate as limited. */
    public static int limitedFrom(String kind) {
        return switch (kind) {
            case EMOTE -> LIMITED_EMOTE;
            case COSMETIC -> LIMITED_COSMETIC;
            case CAPE -> LIMITED_CAPE;
            default -> Integer.MAX_VALUE;
        };
    }

    /** Whether an item rotates as limited (its shop price says so). */
    public static boolean limited(String kind, int price) { return price >= limitedFrom(kind); }

    /** Builds a catalog item, deriving the limited flag from its price. */
    public static Item item(String kind, String id, String shopId, String label, int price) {
        return new Item(kind, id, shopId, label, price, limited(kind, price));
    }

    /** Developer time travel: days added to the shop's clock. */
    public static int devDays = 0;

    /** Epoch day for an instant: floor(unix ms / 86_400_000) + developer time travel. */
    public static long epochDay(long nowMs) { return Math.floorDiv(nowMs, DAY_MS) + devDays; }

    /** Milliseconds until the next daily reset (00:00 UTC). Ignores developer time travel. */
    public static long untilReset(long nowMs) { return DAY_MS - Math.floorMod(nowMs, DAY_MS); }

    /** Today's offering for one account. */
    public static Offer offer(String uuid, long epochDay,
                              List<Item> emotes, List<Item> cosmetics, List<Item> capes) {
        return new Offer(epochDay,
                pick(uuid, epochDay, EMOTE, emotes, EMOTES),
                pick(uuid, epochDay, COSMETIC, cosmetics, COSMETICS),
                pick(uuid, epochDay, CAPE, capes, CAPES));
    }

    /**
     * Limited items on sale today fill up to half of the slots (at least
     * one); the rest come from the regular pool's permutation for the
     * current cycle. When the regular pool is no larger than the free
     * slots, it is shown whole.
     */
    public static List<Item> pick(String uuid, long epochDay, String kind, List<Item> pool, int size) {
        List<Item> mundane = new ArrayList<>();
        List<Item> lim = new ArrayList<>();
        for (Item i : pool) (i.limited ? lim : mundane).add(i);
        // Sorting by id makes the result independent of the caller's pool order, which the seeded
        // shuffles depend on.
        mundane.sort(Comparator.comparing(Item::id));
        lim.sort(Comparator.comparing(Item::id));

        List<Item> out = new ArrayList<>();
        if (size <= 0) return out;

        List<Item> today = new ArrayList<>();
        for (Item i : lim) if (limitedToday(i.id, epochDay)) today.add(i);
        // The seed uses only kind and day, with no account, so every account sees the same limited
        // items in the same order.
        shuffle(today, new Rng(hash("limday|" + kind + "|" + epochDay)));
        // Half the slots, with at least one: 12 gives 6, 5 gives 2, 1 gives 1.
        int cap = Math.max(1, size / 2);
        for (Item i : today) if (out.size() < cap) out.add(i);

        int need = size - out.size();
        int n = mundane.size();
        if (need <= 0 || n == 0) return out;
        // A pool that fits in the free slots is shown whole every day, without rotating.
        if (n <= need) { out.addAll(mundane); return out; }

        // Days one permutation lasts. 40 regular emotes at 12 a day give 3 days, and the 4 left
        // over are not shown that cycle.
        int cycleLen = Math.max(1, n / size);
        // floorDiv and floorMod keep cycle and day correct for negative days as well.
        long cycle = Math.floorDiv(epochDay, cycleLen);
        int day = Math.floorMod(epochDay, cycleLen);
        List<Item> perm = perm(uuid, kind, mundane, cycle, size, cycleLen);
        // Day k of a cycle shows permutation positions from k * size. Because day < cycleLen, from
        // + need never passes n.
        int from = day * size;
        for (int i = from; i < from + need && i < n; i++) out.add(perm.get(i));
        return out;
    }

    /** The days of a month on which one limited item is on sale. */
    public static List<Integer> limitedDays(String id, int year, int month) {
        int n = daysInMonth(year, month);
        List<Integer> days = new ArrayList<>();
        for (int d = 1; d <= n; d++) days.add(d);
        // The seed uses the item and the month, so the sale days are the same for every account.
        shuffle(days, new Rng(hash("lim|" + id + "|" + year + "-" + month)));
        List<Integer> out = new ArrayList<>(days.subList(0, Math.min(LIMITED_PER_MONTH, n)));
        Collections.sort(out);
        return out;
    }
    public static boolean limitedToday(String id, long epochDay) {
        int[] d = civil(epochDay);
        // Epoch days count from the Unix epoch, so this year, month and day are the UTC calendar
        // date.
        return limitedDays(id, d[0], d[1]).contains(d[2]);
    }

    /** The no-repeat coverage permutation for one cycle, cached. */
    private static String permKey;
    private static List<Item> permVal;
    /**
     * Synchronized because the single-entry cache is shared static state. The key lists every
     * regular id, so any change to the pool misses the cache.
     */
    private static synchronized List<Item> perm(String uuid, String kind, List<Item> mundane, long cycle, int size, int cycleLen) {
        StringBuilder k = new StringBuilder(uuid).append('|').append(kind).append('|').append(cycle).append('|').append(size);
        for (Item i : mundane) k.append('|').append(i.id);
        String key = k.toString();
        if (key.equals(permKey)) return permVal;
        int n = mundane.size();
        // Items actually displayed this cycle. With 40 items, size 12 and cycleLen 3, that is 36.
        int shown = Math.min(n, cycleLen * size);
        // Capping at n - size keeps at least a day's worth of items fresh. For 40 items, 7 * 12 =
        // 84 is cut to 28.
        int avoidN = Math.min(AVOID_DAYS * size, n - size); // mundane items (not days!)
        List<Item> prev = null;
        // Each cycle depends on the one before it, so the chain is replayed from cycle 0. The cost
        // grows with the cycle number, which is why the result is cached.
        for (long c = 0; c <= cycle; c++) {
            List<Item> raw = new ArrayList<>(mundane);
            shuffle(raw, new Rng(hash("cyc|" + uuid + "|" + kind + "|" + c)));
            if (prev != null && avoidN > 0) {
                Set<String> avoid = new HashSet<>();
                // The last avoidN items that the previous cycle displayed.
                for (int i = Math.max(0, shown - avoidN); i < shown; i++) avoid.add(prev.get(i).id);
                List<Item> fresh = new ArrayList<>();
                List<Item> old = new ArrayList<>();
                for (Item i : raw) (avoid.contains(i.id) ? old : fresh).add(i);
                // Stable split: avoided items move to the end, and everything else keeps its
                // shuffled order.
                fresh.addAll(old);
                raw = fresh;
            }
            prev = raw;
        }
        permKey = key;
        permVal = prev;
        return prev;
    }

    /** FNV-1a 32-bit, used for seeding. */
    public static int hash(String s) {
        int h = 0x811c9dc5;
        for (int i = 0; i < s.length(); i++) {
            // charAt hashes UTF-16 units, not bytes, so non-ASCII text hashes differently from
            // byte-wise FNV-1a.
            h ^= s.charAt(i);
            // Int multiplication wraps, which gives the 32-bit result directly.
            h *= 0x01000193;
        }
        return h;
    }

    /** mulberry32-style deterministic stream: same seed, same sequence, any JVM. */
    public static final class Rng {
        private int state;
        public Rng(int seed) { this.state = seed; }
        public int next() {
            state += 0x6D2B79F5;
            int t = state;
            // Unsigned shifts and wrapping int arithmetic keep the stream identical on every JVM.
            t = (t ^ (t >>> 15)) * (t | 1);
            t ^= t + (t ^ (t >>> 7)) * (t | 61);
            return t ^ (t >>> 14);
        }
        public int nextInt(int bound) {
            // The unsigned conversion keeps negative outputs inside 0..bound-1. bound must be
            // positive.
            return (int) (Integer.toUnsignedLong(next()) % bound);
        }
    }

    /** Fisher-Yates with an explicit stream (order is part of the contract). */
    public static <T> void shuffle(List<T> l, Rng r) {
        // Swaps position i with a random position in 0..i.
        for (int i = l.size() - 1; i > 0; i--) Collections.swap(l, i, r.nextInt(i + 1));
    }

    /** civil_from_days: {year, month(1-12), day}. */
    public static int[] civil(long z) {
        // Moves the origin to a March 1st so that the leap day ends each computational year.
        // civil(0) gives {1970, 1, 1}.
        z += 719468;
        long era = Math.floorDiv(z, 146097);
        long doe = z - era * 146097;
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long y = yoe + era * 400;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        // Months are counted from March here: 0 is March and 11 is February.
        long mp = (5 * doy + 2) / 153;
        long d = doy - (153 * mp + 2) / 5 + 1;
        long m = mp < 10 ? mp + 3 : mp - 9;
        // January and February belong to the next civil year.
        if (m <= 2) y += 1;
        return new int[] {(int) y, (int) m, (int) d};
    }

    public static int daysInMonth(int y, int m) {
        return switch (m) {
            case 4, 6, 9, 11 -> 30;
            // Gregorian rule: 2000 is a leap year, 1900 is not.
            case 2 -> (y % 4 == 0 && y % 100 != 0) || y % 400 == 0 ? 29 : 28;
            default -> 31;
        };
    }
}
