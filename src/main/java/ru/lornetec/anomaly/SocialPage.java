package ru.lornetec.anomaly;

import java.util.Locale;

/**
 * Соцраздел «Сталкеры». Пока здесь только подписи величин контрактов (SocialViews.ContractCard):
 * время, путь и деньги.
 */
final class SocialPage {

    /** Секунды в часах: целые часы и от 10 ч — без дробной части (7200 → «2 ч»), иначе 5400 → «1,5 ч». */
    static String hours(long sec) {
        return sec % 3600 == 0 || sec >= 36000 ? ShopPage.fmt(sec / 3600) + " ч"
                : String.format(Locale.ROOT, "%.1f ч", sec / 3600.0).replace('.', ',');
    }

    /** Метры в километрах, по тому же правилу: 5000 → «5 км», 2400 → «2,4 км», 42195 → «42 км». */
    static String km(long m) {
        return m % 1000 == 0 || m >= 10000 ? ShopPage.fmt(m / 1000) + " км"
                : String.format(Locale.ROOT, "%.1f км", m / 1000.0).replace('.', ',');
    }

    /** Крупная сумма денег: 9500 → «9 500», 250000 → «250 тыс.», 1200000 → «1,2 млн». */
    static String big(long n) {
        if (Math.abs(n) >= 1_000_000) return String.format(Locale.ROOT, "%.1f млн", n / 1e6).replace('.', ',');
        return Math.abs(n) >= 10_000 ? ShopPage.fmt(n / 1000) + " тыс." : ShopPage.fmt(n);
    }
}
