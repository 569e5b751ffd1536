package ru.lornetec.anomaly;

/**
 * Build stand-in for GameActivity (src/main/java/ru/lornetec/anomaly/GameActivity.java), which
 * stays out of the build until its own parts exist (issue 10): MercPanel, which the shop brings in,
 * polls the squad size through GameActivity.mercSquad(). It holds only that member, written as the
 * real class has it: without the engine it answers -1 ("not in game"). The file has another name
 * because pom.xml's exclude of GameActivity.java would drop a file of that name here too. Delete
 * this file when the real GameActivity's exclude leaves pom.xml.
 */
final class GameActivity {
    static native int nativeMercSquad();
    static int mercSquad() { try { return nativeMercSquad(); } catch (Throwable t) { return -1; } }
}
