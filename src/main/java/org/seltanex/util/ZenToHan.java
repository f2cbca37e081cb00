/*
 * Converts a string one char at a time, turning full-width Latin letters, digits and symbols into
 * ASCII and full-width katakana into half-width katakana. convertHankaku handles null or empty
 * input and loops over the chars. convertZenToHan maps one char through a switch and returns any
 * char without a case unchanged. Some cases return several characters, so the output can be longer
 * than the input.
 */
package org.seltanex.util;

/**
 * 全角半角変換.
 */
public class ZenToHan {
    /**
     * 全角から半角への変換.
     *
     * @param string
     * @return
     */
    public static final String convertHankaku(String string) {
        // パラメータ不正.
        if(string == null || string.length() <= 0) {
            // 空文字列を返す.
            return "";
        }

        // 文字変換を行う.
        StringBuilder buf = new StringBuilder();
        int len = string.length();
        // Walks with length() and charAt, so a surrogate pair arrives as two separate chars;
        // neither has a case, so both are copied through intact.
        for(int i = 0; i < len; i ++) {
            // Each char may become one to four characters: ガ gives ｶﾞ (two) and ＜ gives &lt;
            // (four).
            buf.append(convertZenToHan(string.charAt(i)));
        }
        return buf.toString();
    }

    /**
     * 全角から半角への直接変換処理.
     *
     * @param code
     * @return
     */
    private static final String convertZenToHan(char code) {
         switch(code) {
            // 0x2018 and 0x2019 become backtick and apostrophe, and 0x3001, 0x3002, 0x300c and
            // 0x300d become the half-width forms returned below.
            case 0x2018 : return "`";
            case 0x2019 : return "'";
            // This case and 0xff1c and 0xff1e return HTML entity text, not a single character,
            // while 0xff06 returns a bare ampersand.
            case 0x201d : return "&quot;";
            case 0x3001 : return "､";
            case 0x3002 : return "｡";
            case 0x300c : return "｢";
            case 0x300d : return "｣";

            // Katakana from 0x30a1 to 0x30f4: small kana map to small half-width kana, and each
            // voiced or semi-voiced kana maps to its base kana followed by a separate half-width
            // mark.
            case 0x30a1 : return "ｧ";
            case 0x30a2 : return "ｱ";
            case 0x30a3 : return "ｨ";
            case 0x30a4 : return "ｲ";
            case 0x30a5 : return "ｩ";
            case 0x30a6 : return "ｳ";
            case 0x30a7 : return "ｪ";
            case 0x30a8 : return "ｴ";
            case 0x30a9 : return "ｫ";
            case 0x30aa : return "ｵ";
            case 0x30ab : return "ｶ";
            // Example: 0x30ac becomes ｶ followed by ﾞ, so one input char yields two output chars.
            case 0x30ac : return "ｶﾞ";
            case 0x30ad : return "ｷ";
            case 0x30ae : return "ｷﾞ";
            case 0x30af : return "ｸ";
            case 0x30b0 : return "ｸﾞ";
            case 0x30b1 : return "ｹ";
            case 0x30b2 : return "ｹﾞ";
            case 0x30b3 : return "ｺ";
            case 0x30b4 : return "ｺﾞ";
            case 0x30b5 : return "ｻ";
            case 0x30b6 : return "ｻﾞ";
            case 0x30b7 : return "ｼ";
            case 0x30b8 : return "ｼﾞ";
            case 0x30b9 : return "ｽ";
            case 0x30ba : return "ｽﾞ";
            case 0x30bb : return "ｾ";
            case 0x30bc : return "ｾﾞ";
            case 0x30bd : return "ｿ";
            case 0x30be : return "ｿﾞ";
            case 0x30bf : return "ﾀ";
            case 0x30c0 : return "ﾀﾞ";
            case 0x30c1 : return "ﾁ";
            case 0x30c2 : return "ﾁﾞ";
            case 0x30c3 : return "ｯ";
            case 0x30c4 : return "ﾂ";
            case 0x30c5 : return "ﾂﾞ";
            case 0x30c6 : return "ﾃ";
            case 0x30c7 : return "ﾃﾞ";
            case 0x30c8 : return "ﾄ";
            case 0x30c9 : return "ﾄﾞ";
            case 0x30ca : return "ﾅ";
            case 0x30cb : return "ﾆ";
            case 0x30cc : return "ﾇ";
            case 0x30cd : return "ﾈ";
            case 0x30ce : return "ﾉ";
            case 0x30cf : return "ﾊ";
            case 0x30d0 : return "ﾊﾞ";
            // Semi-voiced kana likewise gain the separate ﾟ mark, giving two chars.
            case 0x30d1 : return "ﾊﾟ";
            case 0x30d2 : return "ﾋ";
            case 0x30d3 : return "ﾋﾞ";
            case 0x30d4 : return "ﾋﾟ";
            case 0x30d5 : return "ﾌ";
            case 0x30d6 : return "ﾌﾞ";
            case 0x30d7 : return "ﾌﾟ";
            case 0x30d8 : return "ﾍ";
            case 0x30d9 : return "ﾍﾞ";
            case 0x30da : return "ﾍﾟ";
            case 0x30db : return "ﾎ";
            case 0x30dc : return "ﾎﾞ";
            case 0x30dd : return "ﾎﾟ";
            case 0x30de : return "ﾏ";
            case 0x30df : return "ﾐ";
            case 0x30e0 : return "ﾑ";
            case 0x30e1 : return "ﾒ";
            case 0x30e2 : return "ﾓ";
            case 0x30e3 : return "ｬ";
            case 0x30e4 : return "ﾔ";
            case 0x30e5 : return "ｭ";
            case 0x30e6 : return "ﾕ";
            case 0x30e7 : return "ｮ";
            case 0x30e8 : return "ﾖ";
            case 0x30e9 : return "ﾗ";
            case 0x30ea : return "ﾘ";
            case 0x30eb : return "ﾙ";
            case 0x30ec : return "ﾚ";
            case 0x30ed : return "ﾛ";
            // 0x30ee, 0x30f0 and 0x30f1 have no case and are returned unchanged by the fallback.
            case 0x30ef : return "ﾜ";
            case 0x30f2 : return "ｦ";
            case 0x30f3 : return "ﾝ";
            case 0x30f4 : return "ｳﾞ";
            case 0x30fb : return "･";
            case 0x30fc : return "ｰ";

            // Full-width ASCII forms: each code is 0xfee0 above its ASCII counterpart, for example
            // 0xff21 - 0xfee0 = 0x41, which is 'A'.
            case 0xff01 : return "!";
            case 0xff03 : return "#";
            case 0xff04 : return "$";
            case 0xff05 : return "%";
            case 0xff06 : return "&";
            case 0xff08 : return "(";
            case 0xff09 : return ")";
            case 0xff0a : return "*";
            case 0xff0b : return "+";
            case 0xff0c : return ",";
            case 0xff0d : return "-";
            case 0xff0e : return ".";
            case 0xff0f : return "/";
            case 0xff10 : return "0";
            case 0xff11 : return "1";
            case 0xff12 : return "2";
            case 0xff13 : return "3";
            case 0xff14 : return "4";
            case 0xff15 : return "5";
            case 0xff16 : return "6";
            case 0xff17 : return "7";
            case 0xff18 : return "8";
            case 0xff19 : return "9";

            case 0xff1a : return ":";
            case 0xff1b : return ";";
            // Returns the four-character entity, so the output grows by three characters for each
            // such char.
            case 0xff1c : return "&lt;";
            case 0xff1d : return "=";
            case 0xff1e : return "&gt;";
            case 0xff1f : return "?";

            case 0xff20 : return "@";
            case 0xff21 : return "A";
            case 0xff22 : return "B";
            case 0xff23 : return "C";
            case 0xff24 : return "D";
            case 0xff25 : return "E";
            case 0xff26 : return "F";
            case 0xff27 : return "G";
            case 0xff28 : return "H";
            case 0xff29 : return "I";
            case 0xff2a : return "J";
            case 0xff2b : return "K";
            case 0xff2c : return "L";
            case 0xff2d : return "M";
            case 0xff2e : return "N";
            case 0xff2f : return "O";

            case 0xff30 : return "P";
            case 0xff31 : return "Q";
            case 0xff32 : return "R";
            case 0xff33 : return "S";
            case 0xff34 : return "T";
            case 0xff35 : return "U";
            case 0xff36 : return "V";
            case 0xff37 : return "W";
            case 0xff38 : return "X";
            case 0xff39 : return "Y";
            case 0xff3a : return "Z";
            // 0xff3b to 0xff3d, 0xff40 and 0xff5e have no case and pass through unchanged, as do
            // 0xff02 and 0xff07 above.
            case 0xff3e : return "^";
            case 0xff3f : return "_";

            case 0xff41  :return "a";
            case 0xff42 : return "b";
            case 0xff43 : return "c";
            case 0xff44 : return "d";
            case 0xff45 : return "e";
            case 0xff46 : return "f";
            case 0xff47 : return "g";
            case 0xff48 : return "h";
            case 0xff49 : return "i";
            case 0xff4a : return "j";
            case 0xff4b : return "k";
            case 0xff4c : return "l";
            case 0xff4d : return "m";
            case 0xff4e : return "n";
            case 0xff4f : return "o";

            case 0xff50 : return "p";
            case 0xff51 : return "q";
            case 0xff52 : return "r";
            case 0xff53 : return "s";
            case 0xff54 : return "t";
            case 0xff55 : return "u";
            case 0xff56 : return "v";
            case 0xff57 : return "w";
            case 0xff58 : return "x";
            case 0xff59 : return "y";
            case 0xff5a : return "z";

            case 0xff5b : return "{";
            case 0xff5c : return "|";
            case 0xff5d : return "}";

            // The Java literal holds one backslash character.
            case 0xffe5 : return "\\";
        }
        // Fallback for every char without a case, including ASCII and already half-width text: a
        // one-character string of the input char.
        return new String(new char[]{code});
    }
}
