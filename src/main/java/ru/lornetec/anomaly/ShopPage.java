package ru.lornetec.anomaly;

import java.util.Locale;

/**
 * Магазин жетонов. Пока здесь только то, что берут у него другие экраны: запись чисел и
 * склонение слов при числе.
 */
final class ShopPage {

    /**
     * Число с разрядами через неразрывный пробел, чтобы цена не рвалась при переносе строки:
     * 1200 → «1 200», 12500 → «12 500», −3000 → «-3 000».
     */
    static String fmt(long n) {
        return String.format(Locale.ROOT, "%,d", n).replace(',', '\u00a0');
    }

    /** Форма слова при числе n: 1 жетон, 2 жетона, 5 жетонов; 11–14 всегда «многие». */
    static String plural(long n, String one, String few, String many) {
        long tens = Math.abs(n % 100), last = tens % 10;
        if (tens >= 11 && tens <= 14) return many;
        return last == 1 ? one : last >= 2 && last <= 4 ? few : many;
    }
}
