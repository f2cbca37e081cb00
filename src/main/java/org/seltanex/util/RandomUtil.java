/*
 * Produces random ints, byte arrays and strings from one shared java.util.Random, seeded with the
 * current millisecond time, and takes the lock on that generator for every draw. randomString
 * builds on random: for each character it first draws one of the enabled character groups, then
 * draws a character within that group.
 */
package org.seltanex.util;

import java.util.Random;

/**
 * randomのユーティリティ.
 */
public class RandomUtil {
    /** 乱数を文字列に変更時に使用する値. **/
    private static final int RAND_STRING_TO_NUMBER = 0;
    /**
     * Group codes stored in randomString's check array; they must stay distinct and match the
     * switch cases below.
     */
    private static final int RAND_STRING_TO_HALF_ASC = 1;
    private static final int RAND_STRING_TO_FULL_ASC = 2;

    /** 乱数で使用する件数. **/
    private static final int RAND_STRING_TO_NUBER_BY_LENGTH = 10;
    /**
     * How many characters each group holds, passed to random as the exclusive bound: ten digits,
     * and 26 letters for each case.
     */
    private static final int RAND_STRING_TO_HALF_BY_LENGTH = 26;
    private static final int RAND_STRING_TO_FULL_BY_LENGTH = 26;

    // 乱数.
    private static final Random RAND = new Random(System.currentTimeMillis());

    /**
     * 乱数の初期化.
     */
    public static final void randomize() {
        // Reseeds with the current millisecond time, so two calls in the same millisecond set the
        // same seed and restart the same sequence.
        synchronized(RAND) {
            RAND.setSeed(System.currentTimeMillis());
        }
        return;
    }

    /**
     * 乱数の取得.
     * @param max
     * @return
     */
    public static final int random(int max) {
        synchronized(RAND) {
            // Returns 0 to max-1; Random.nextInt throws IllegalArgumentException when max is zero
            // or negative.
            return RAND.nextInt(max);
        }
    }

    /**
     * バイナリ出力.
     *
     * @param out
     * @throws IllegalArgumentException
     */
    public static final void randomBinary(byte[] out) throws IllegalArgumentException {
        if(out == null) {
            throw new IllegalArgumentException("引数は不正です");
        }
        synchronized(RAND) {
            RAND.nextBytes(out);
        }
        return;
    }

    /**
     * バイナリ出力.
     *
     * @param length
     * @return
     * @throws IllegalArgumentException
     */
    public static final byte[] randomBinary(int length) throws IllegalArgumentException {
        byte[] ret = null;
        if(length <= 0) {
            throw new IllegalArgumentException("引数は不正です");
        }
        ret = new byte[length];
        synchronized(RAND) {
            RAND.nextBytes(ret);
        }
        return ret;
    }

    /**
     * 乱数で文字列を取得.
     * <pre>
     * size サイズ.
     * number 数値0-9で乱数に含める場合は[true]それ以外は[false]
     * half 半角英字(小文字a-z)を乱数に含める場合は[true]それ以外は[false]
     * full 英字(大文字A-Z)を乱数に含める場合は[true]それ以外は[false]
     *
     * number,half,fullの挙動
     * number half full result
     * false false false number
     * false false true full
     * false true false half
     * false true true halffull
     * true false false number
     * true false true numberfull
     * true true false numberhalf
     * true true true numberhalffull
     * </pre>
     *
     * @param size
     * @return
     */
    public static final String randomString(int size, boolean number,
        boolean half, boolean full) {
        int rnd = 0;
        int randSize = 0;
        int[] check = null;
        String ret = null;

        // With all three flags false, number is forced on and generation continues, so size 0 then
        // yields an empty string; with any flag set and size 0 or less, null is returned.
        if(size <= 0 || (number == false &&
            half == false && full == false)) {
            if(number == false && half == false && full == false) {
                number = true;
            } else {
                return null;
            }
        }

        // 乱数で設定された結果を登録.
        check = new int[3];
        // Packs the enabled groups into the front of check in number, half, full order; for half
        // and full only, check starts {1, 2} and randSize is 2.
        if(number) {
            check[randSize] = RAND_STRING_TO_NUMBER;
            randSize ++;
        }
        if(half) {
            check[randSize] = RAND_STRING_TO_HALF_ASC;
            randSize ++;
        }
        if(full) {
            check[randSize] = RAND_STRING_TO_FULL_ASC;
            randSize ++;
        }

        // 乱数を生成.
        StringBuilder buf = new StringBuilder(size);
        for(int i = 0; i < size; i ++) {
            // Groups are weighted equally, not characters: with number and half on, each digit has
            // chance 1/2 x 1/10 = 1/20 and each lowercase letter 1/2 x 1/26 = 1/52.
            rnd = random(randSize);

            switch (check[rnd]) {
                case RAND_STRING_TO_NUMBER:
                    // 0x30 plus 0-9 gives '0'-'9'; likewise 0x61 and 0x41 plus 0-25 below give
                    // 'a'-'z' and 'A'-'Z'.
                    buf.append((char)(0x30 +
                        random(RAND_STRING_TO_NUBER_BY_LENGTH)));
                    break;
                case RAND_STRING_TO_HALF_ASC:
                    buf.append((char)(0x61 +
                        random(RAND_STRING_TO_HALF_BY_LENGTH)));
                    break;
                case RAND_STRING_TO_FULL_ASC:
                    buf.append((char)(0x41 +
                        random(RAND_STRING_TO_FULL_BY_LENGTH)));
                    break;
                default:
                    buf.append((char)(0x30 +
                        random(RAND_STRING_TO_NUBER_BY_LENGTH)));
                    break;
            }
        }

        // 文字列を設定.
        ret = buf.toString();
        buf = null;
        check = null;
        return ret;
    }
}
