package ru.lornetec.anomaly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Лаунчер: живой фон ZoneBackdrop под главным экраном CsHome на сцене 800×400.
 */
public class LauncherActivity extends Activity implements CsHome.Actions {

    static final String SITE = "https://zone-portal.example/";
    static final String TELEGRAM = SITE + "telegram";
    static final String VK = SITE + "vk";
    static final String SOC_URL = "https://game-portal.example/soc-na-android";
    static final String COP_URL = "https://game-portal.example/cop-na-android";

    final CsHome.Hud hud = new CsHome.Hud();
    SharedPreferences prefs;

    @Override
    protected void attachBaseContext(Context base) {
        // плотность подбирается под сцену 800×400, которую рисует CsHome
        Configuration cfg = Stage.config(base);
        super.attachBaseContext(cfg == null ? base : base.createConfigurationContext(cfg));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        Lang.init(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(ZoneBackdrop.BG);
        ZoneBackdrop backdrop = new ZoneBackdrop(this);
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        root.addView(CsHome.build(this, hud, this,
                        "Тень Чернобыля", R.drawable.cs_card_soc, SOC_URL,
                        "Зов Припяти", R.drawable.cs_card_cop, COP_URL),
                new FrameLayout.LayoutParams(-1, -1));
        backdrop.setListener(i -> {
            hud.place.setText(ZoneBackdrop.PLACES[i][0]);
            hud.sub.setText(ZoneBackdrop.PLACES[i][1]);
        });
        String ver = "";
        try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
        hud.version.setText("Версия " + ver);
        hud.lang.setLang(prefs.getString("game_lang", "rus"));
        setContentView(root);
        Lang.watch(getWindow().getDecorView());
    }

    /** Кнопка-планка в стиле лаунчера; size — высота в dp */
    static TextView makeSlat(Context context, String text, boolean primary, float size) {
        CsHome.GlowButton b = new CsHome.GlowButton(context, text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * 0.3f);
        b.setTextColor(primary ? CsHome.ACC_TEXT : CsHome.MIST);
        b.setMinHeight(Math.round(CsHome.dp(context, size)));
        b.setPadding(Math.round(CsHome.dp(context, 24)), 0, Math.round(CsHome.dp(context, 24)), 0);
        return b;
    }

    private void open(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Lang.toast(this, "Нет приложения, чтобы открыть ссылку", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void play() {}
    @Override public void perm() {}
    @Override public void menu(int index) {
        // «Управление» — раскладка экранных кнопок
        if (index == 1) startActivity(new Intent(this, ControlsActivity.class));
    }
    @Override public void update() {}
    @Override public void site() { open(SITE); }
    @Override public void social() {}
    @Override public void donate() {}
    @Override public void shop() {}
    @Override public void news() { open(TELEGRAM); }
    @Override public void vk() { open(VK); }
    @Override public void game(String url) { open(url); }

    @Override
    public void language(String value) {
        prefs.edit().putString("game_lang", value).commit();
        recreate();
    }
}
