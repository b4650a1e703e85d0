/*
 * Converts equalizer gains between a 10-band layout, keyed by the centre frequencies in
 * NATIVE_BANDS, and a 6-bucket layout bounded by OPPO_EDGES. Both directions place a band in the
 * bucket whose half-open range [previous edge, edge) holds its centre. With these tables every
 * bucket holds at least one band, so a round trip loses detail only through averaging.
 */
package io.github.zenrovel.flymeears.protocol;

/**
 * 原生 EQ(10 段) ↔ Oppo EQ(6 段)互换。
 *
 * Oppo 6 段:<150Hz / 150-400Hz / 400-1kHz / 1k-2.5kHz / 2.5k-6kHz / >=6kHz
 * 原生 10 段:  62   /  100   /  200  / 400 / 800 /1.6k / 3.2k /  6.4k /12.8k /  16k
 */
public final class EqMapper {

    private EqMapper() {}

    // 各 Oppo 桶的频率边界(Hz)
    private static final int[] OPPO_EDGES = new int[]{150, 400, 1000, 2500, 6000, Integer.MAX_VALUE};

    // 原生 10 段中心频率(Hz)
    public static final int[] NATIVE_BANDS = new int[]{62, 100, 200, 400, 800, 1600, 3200, 6400, 12800, 16000};

    /**
     * 原生 10 段 → Oppo 6 段。
     * 每个 Oppo 桶取中心频率落在该桶内的原生频段平均值后四舍五入;
     * 桶内没有原生频段时取中心频率最接近桶下界的原生频段值。
     */
    public static int[] toOppoBands(int[] nativeGains) {
        int[] out = new int[OPPO_EDGES.length];
        for (int bi = 0; bi < OPPO_EDGES.length; bi++) {
            // Bucket 0 starts at 0 Hz, and each later bucket starts at the previous edge.
            int lo = (bi == 0) ? 0 : OPPO_EDGES[bi - 1];
            int sum = 0, count = 0;
            // The loop is also bounded by the input length, so bands missing from a short array
            // add nothing.
            for (int ni = 0; ni < NATIVE_BANDS.length && ni < nativeGains.length; ni++) {
                int f = NATIVE_BANDS[ni];
                if (f >= lo && f < OPPO_EDGES[bi]) {
                    sum += nativeGains[ni];
                    count++;
                }
            }
            // With a full 10-value input no bucket is empty, so nearest only runs for shorter
            // arrays. For example, bucket 0 gains of 3 and 4 average 3.5 and round to 4, while -3
            // and -4 round to -3.
            out[bi] = count > 0 ? Math.round((float) sum / count) : nearest(nativeGains, lo);
        }
        return out;
    }

    /**
     * Oppo 6 段 → 原生 10 段。
     * 每个原生频段取其中心频率所在 Oppo 桶的值;缺少该桶时为 0。
     */
    public static int[] toNativeBands(int[] oppoGains) {
        int[] out = new int[NATIVE_BANDS.length];
        for (int ni = 0; ni < NATIVE_BANDS.length; ni++) {
            int f = NATIVE_BANDS[ni];
            int bucket = 0;
            while (bucket < OPPO_EDGES.length - 1 && f >= OPPO_EDGES[bucket]) bucket++;
            out[ni] = bucket < oppoGains.length ? oppoGains[bucket] : 0;
        }
        return out;
    }

    /**
     * Returns the gain of the first band closest to lo, since the strict < keeps earlier bands on
     * a tie; an empty input returns 0.
     */
    private static int nearest(int[] nativeGains, int lo) {
        int best = 0, bestDiff = Integer.MAX_VALUE;
        for (int i = 0; i < NATIVE_BANDS.length && i < nativeGains.length; i++) {
            int d = Math.abs(NATIVE_BANDS[i] - lo);
            if (d < bestDiff) { bestDiff = d; best = nativeGains[i]; }
        }
        return best;
    }
}
