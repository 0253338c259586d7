// Replacement for the treasury base library: an amount written in Chinese capital characters.
package kd.tmc.fbp.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AmountUtil {
    private static final String[] DIGITS = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
    private static final String[] PLACES = {"", "拾", "佰", "仟"};
    private static final String[] GROUPS = {"", "万", "亿", "万"};

    /** For example 1234.5 gives 壹仟贰佰叁拾肆元伍角整; null gives an empty text. */
    public static String number2CNMontrayUnit(BigDecimal amount) {
        if (amount == null) {
            return "";
        }
        BigDecimal value = amount.setScale(2, RoundingMode.HALF_UP);
        long cents = value.abs().movePointRight(2).longValue();
        long integer = cents / 100;
        int jiao = (int) (cents / 10 % 10);
        int fen = (int) (cents % 10);
        StringBuilder sb = new StringBuilder();
        for (int g = 0; integer > 0; g++, integer /= 10000) {
            int group = (int) (integer % 10000);
            if (group > 0) {
                sb.insert(0, (integer >= 10000 && group < 1000 ? "零" : "") + group(group) + GROUPS[g]);
            }
        }
        if (cents >= 100) {
            sb.append("元");
        }
        if (jiao > 0) {
            sb.append(DIGITS[jiao]).append("角");
        } else if (fen > 0 && cents >= 100) {
            sb.append("零");
        }
        if (fen > 0) {
            sb.append(DIGITS[fen]).append("分");
        } else {
            sb.append(cents == 0 ? "零元整" : "整");
        }
        return (value.signum() < 0 ? "负" : "") + sb;
    }

    private static String group(int n) {
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        for (int i = 3; i >= 0; i--) {
            int d = n / (int) Math.pow(10, i) % 10;
            if (d == 0) {
                zero = sb.length() > 0;
            } else {
                sb.append(zero ? "零" : "").append(DIGITS[d]).append(PLACES[i]);
                zero = false;
            }
        }
        return sb.toString();
    }
}
