package ru.lornetec.anomaly;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Лаунчер: живой фон ZoneBackdrop под главным экраном CsHome на сцене 800×400.
 */
public class LauncherActivity extends Activity implements CsHome.Actions {

    static final String SITE = "https://zone-portal.example/";
    static final String TELEGRAM = "https://t.me/game_portal_news"; // канал из BetaCredits
    static final String VK = SITE + "vk";
    static final String SOC_URL = "https://game-portal.example/soc-na-android";
    static final String COP_URL = "https://game-portal.example/cop-na-android";
    static final String DONATE = "https://launcher-site.example/donate";
    static final String GAME_URL = "https://game-portal.example/files/anomaly.tar.xz"; // архив игры, тексты: link.game
    static final String GAME_FOLDER = "Download/S.T.A.L.K.E.R. Anomaly"; // первое место, где ищет GameFiles

    final CsHome.Hud hud = new CsHome.Hud();
    SharedPreferences prefs;
    String version = "";
    private FrameLayout root;
    /** Открытый магазин поверх главного экрана, иначе null. */
    ShopPage shop;
    /** Открытый соцраздел «Сталкеры», иначе null. */
    SocialPage social;
    UpdateChecker.Info updateInfo;
    boolean showUpdate; // открыт по уведомлению об обновлении: показать его, как только проверка ответит
    private boolean preparing; // идёт подготовка запуска: второе нажатие «Играть» ничего не делает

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

        root = new FrameLayout(this);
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
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
        hud.version.setText("Версия " + version);
        hud.lang.setLang(prefs.getString("game_lang", "rus"));
        setContentView(root);
        Lang.watch(getWindow().getDecorView());

        RemoteConfig.refreshAsync(this, null);
        Broadcasts.fetchAsync(this, this::showNews);
        UpdateChecker.schedule(this);
        // уведомление об обновлении открывает диалог один раз, не при каждом пересоздании экрана
        showUpdate = savedInstanceState == null && getIntent().getBooleanExtra(UpdateChecker.EXTRA_SHOW, false);
        checkUpdate();
        // логи отряда, не дошедшие до сервера, и сеанс, прерванный вместе с игрой, — в фоне
        SocialApi.init(this, shopDir());
        CoopLog.recover(this, gameRunning());
        if (savedInstanceState == null) {
            coopEnded(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // игра в своём процессе ":game" пишет те же prefs: перечитываем их, чтобы не затереть её выбор
        prefs = getSharedPreferences("launcher", MODE_MULTI_PROCESS);
        if (shop != null) shop.onResume();
        if (social != null) social.onShow();
        // пульс установки: карточка «СТАЛКЕРЫ» показывает, сколько в Зоне и сколько непрочитанных
        Presence.onCounts = () -> runOnUiThread(() -> {
            hud.community.setOnline(Presence.online);
            hud.community.setBadge(Presence.unread);
        });
        Presence.start(CrashReporter.installId(prefs), version);
        showAccess();
        lastRun();
        if (DownloadService.state.running) {
            watchDownload(0);
        }
    }

    @Override
    protected void onPause() {
        Presence.stop();
        if (social != null) social.onHide();
        hud.status.removeCallbacks(downloadTick);
        super.onPause();
    }

    /** Игра идёт в своём процессе ":game": её сеанс отряда не прерван */
    private boolean gameRunning() {
        List<ActivityManager.RunningAppProcessInfo> ps = getSystemService(ActivityManager.class).getRunningAppProcesses();
        for (int i = 0; ps != null && i < ps.size(); i++) {
            if (ps.get(i).processName.equals(getPackageName() + ":game")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        coopEnded(intent);
        if (intent.getBooleanExtra(UpdateChecker.EXTRA_SHOW, false)) {
            showUpdate = true;
            checkUpdate();
        }
    }

    /** Папка игры: сохранённая после загрузки, иначе найденная на хранилище; null — игры нет */
    File gameDir() {
        String saved = prefs.getString("game_dir", null);
        return saved != null && new File(saved).isDirectory() ? new File(saved) : GameFiles.findGameDir();
    }

    /** Игры нет: «Скачать» загружает её в папку на общем хранилище; идущая загрузка просто показывается */
    void offerDownload() {
        if (DownloadService.state.running) {
            watchDownload(0);
            return;
        }
        CsHome.dialog(this, "Игра не найдена", "Можно скачать её в папку " + GAME_FOLDER, "Скачать", () -> {
            startForegroundService(new Intent(this, DownloadService.class).setAction(DownloadService.ACTION_START)
                    .putExtra(DownloadService.EXTRA_LINK, RemoteConfig.text(this, "link.game", GAME_URL))
                    .putExtra(DownloadService.EXTRA_DIR, new File(GameFiles.storageRoot(), GAME_FOLDER).getAbsolutePath()));
            watchDownload(1000);
        }, null, null, "Отмена");
    }

    private void watchDownload(long delay) {
        hud.status.removeCallbacks(downloadTick);
        hud.status.postDelayed(downloadTick, delay);
    }

    /** Ход загрузки в hud.status и hud.info раз в секунду, пока она идёт; в конце — её итог */
    private final Runnable downloadTick = new Runnable() {
        @Override
        public void run() {
            DownloadService.State s = DownloadService.state;
            line(hud.status, s.status);
            line(hud.info, s.error != null ? "Ошибка: " + s.error : s.running ? DownloadService.describe(s) : "");
            if (s.running) {
                hud.status.postDelayed(this, 1000);
            }
        }
    };

    private static void line(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Кнопка «Обновить» — только для версии новее установленной */
    private void checkUpdate() {
        UpdateChecker.checkAsync(this, info -> {
            if (isDestroyed()) {
                return;
            }
            updateInfo = info;
            hud.update.setVisibility(info == null ? View.GONE : View.VISIBLE);
            if (showUpdate) {
                showUpdate = false;
                updateDialog();
            }
        });
    }

    /** Диалог обновления: версия, размер, что нового; «Скачать» открывает ссылку на новую версию */
    private void updateDialog() {
        UpdateChecker.Info info = updateInfo;
        if (info == null) {
            return;
        }
        String text = "Версия " + info.version + (info.size > 0 ? " · " + Install.formatSize(info.size) : "")
                + (info.changelog.isEmpty() ? "" : "\n\n" + info.changelog);
        CsHome.dialog(this, "Доступно обновление", text, "Скачать", () -> open(info.downloadUrl()),
                null, null, "Позже");
    }

    /** Новости с сервера: подошедшие по сроку диалоги — на экран, уведомления — в шторку */
    private void showNews(List<Broadcasts.Item> items) {
        if (isDestroyed()) {
            return;
        }
        for (Broadcasts.Item it : items) {
            if ((it.kind.equals("dialog") || it.kind.equals("important")) && Broadcasts.isDue(this, it)) {
                showNewsItem(it);
            }
        }
        // не вышло без разрешения — попросим; отложенные отправит фоновая задача
        if (!Broadcasts.notifyItems(this, items).isEmpty() && Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    private void showNewsItem(Broadcasts.Item it) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (it.image != null) {
            // картинка над текстом, по ширине диалога и не выше 110 dp
            BitmapDrawable d = new BitmapDrawable(getResources(), it.image);
            float k = Math.min(CsHome.dp(this, 420) / it.image.getWidth(), CsHome.dp(this, 110) / it.image.getHeight());
            d.setBounds(0, 0, Math.round(it.image.getWidth() * k), Math.round(it.image.getHeight() * k));
            text.append(" ", new ImageSpan(d), 0).append("\n\n");
        }
        text.append(it.body);
        String[] label = new String[3];
        Runnable[] tap = new Runnable[3];
        for (int i = 0; i < it.buttons.size(); i++) {
            Broadcasts.Button b = it.buttons.get(i);
            label[i] = b.text;
            tap[i] = () -> {
                String url = Broadcasts.resolveUrl(this, b.url);
                Broadcasts.markClicked(this, it, url != null);
                if (url != null) {
                    open(url);
                }
            };
        }
        CsHome.dialog(this, it.title, text, label[0], tap[0], label[1], tap[1],
                label[2] != null ? label[2] : "Закрыть", tap[2]);
        Broadcasts.markShown(this, it);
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

    /** Можно читать папку игры: на Android 11+ — доступ ко всем файлам, раньше — разрешение на хранилище */
    private boolean canRead() {
        return Build.VERSION.SDK_INT >= 30 ? Environment.isExternalStorageManager()
                : checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Пока доступа нет, на месте «Играть» — «Дать доступ» с пояснением */
    private void showAccess() {
        boolean ok = canRead();
        hud.play.setVisibility(ok ? View.VISIBLE : View.GONE);
        hud.permButton.setVisibility(ok ? View.GONE : View.VISIBLE);
        hud.perm.setVisibility(ok ? View.GONE : View.VISIBLE);
    }

    /** Просит доступ; вернувшись из системного экрана, onResume покажет «Играть» */
    @Override public void perm() {
        if (Build.VERSION.SDK_INT >= 30) {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } else {
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        showAccess();
    }

    @Override public void play() { play(null); }

    /** Проверяет архивы, в фоне готовит файлы движка и запускает игру; coop — комната отряда или null */
    private void play(Bundle coop) {
        if (preparing) {
            return;
        }
        if (!canRead()) { // отряд из хаба тоже ждёт доступа к файлам
            perm();
            return;
        }
        File dir = gameDir();
        if (dir == null) {
            // игры нет ни в сохранённой папке, ни на хранилище: строка об этом и «Скачать»
            line(hud.status, "Игра не найдена — скопируйте папку с игрой в " + GAME_FOLDER);
            offerDownload();
            return;
        }
        String broken = GameFiles.checkArchives(dir);
        line(hud.info, broken == null ? "" : broken);
        if (broken != null) {
            // в папке недокачанная игра: «Скачать» продолжит с того же места
            if (new File(dir, GameDownload.STATE).exists()) {
                offerDownload();
            } else {
                report("Файлы игры", broken); // весь текст: какие архивы и что делать
            }
            return;
        }
        // буфер игры — весь экран в ландшафте
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(size);
        int w = Math.max(size.x, size.y), h = Math.min(size.x, size.y);
        preparing = true;
        line(hud.status, "Подготовка игры…");
        new Thread(() -> {
            String error = null;
            try {
                GameFiles.prepare(this, dir, w, h, m -> runOnUiThread(() -> line(hud.status, m)));
            } catch (IOException e) {
                error = "Не удалось подготовить игру: " + e.getMessage();
            }
            String failed = error;
            runOnUiThread(() -> {
                preparing = false;
                line(hud.status, failed == null ? "" : failed);
                if (failed == null) {
                    startGame(dir, w, h, coop);
                }
            });
        }, "game-prepare").start();
    }

    /** Игра в своём процессе; время запуска нужно, чтобы по возвращении найти свежий сбой */
    private void startGame(File dir, int w, int h, Bundle coop) {
        prefs.edit().putString("game_dir", dir.getAbsolutePath())
                .putLong("game_started", System.currentTimeMillis()).commit();
        // настройки управления хранятся в процентах, игра ждёт доли
        startActivity(new Intent(this, GameActivity.class)
                .putExtra("width", w).putExtra("height", h)
                .putExtra("look_sens", prefs.getInt("look_sens", 100) / 100f)
                .putExtra("btn_scale", prefs.getInt("btn_scale", 100) / 100f)
                .putExtra("btn_alpha", prefs.getInt("btn_alpha", 55) / 100f)
                .putExtra("gpu", prefs.getString("gpu_renderer", ""))
                .putExtra("crash_file", GameFiles.crashFile(dir).getAbsolutePath())
                .putExtra("fsltx", new File(GameFiles.ownDir(dir), GameFiles.FSGAME).getAbsolutePath())
                .putExtra("shop_dir", shopDir().getAbsolutePath())
                .putExtra("install_id", CrashReporter.installId(prefs))
                .putExtras(coop != null ? coop : new Bundle()));
    }

    /** Лаунчер снова на экране после игры: сбой этого запуска — в диалог */
    private void lastRun() {
        long at = prefs.getLong("game_started", 0);
        String dir = prefs.getString("game_dir", null);
        if (at == 0 || dir == null || gameRunning()) {
            return;
        }
        prefs.edit().remove("game_started").apply();
        String failure = GameFiles.lastFailure(new File(dir), at);
        String traced = GameFiles.tracedNote(new File(dir), at);
        if (traced != null) {
            report(GameFiles.TRACED_TITLE, GameFiles.tracedExplanation(traced) + "\n\n" + (failure != null ? failure : traced));
        } else if (failure != null) {
            report("Игра закрылась с ошибкой", failure);
        }
    }

    /** Отряд распущен, пока шла игра: GameActivity вернула лаунчер с причиной */
    private void coopEnded(Intent intent) {
        String reason = intent.getStringExtra("coop_ended");
        if (reason != null) {
            CsHome.dialog(this, "Отряд распущен", reason, null, null, null, null, "Закрыть");
        }
    }

    /** «Журнал»: конец последнего лога игры */
    private void showLog() {
        String dir = prefs.getString("game_dir", null);
        report("Журнал", GameFiles.tail(dir == null ? null : GameFiles.lastLog(new File(dir)), 60));
    }

    /** Диалог с текстом, который игрок может скопировать и прислать целиком */
    private void report(String title, String text) {
        CsHome.dialog(this, title, text, null, null, "Копировать", () -> {
            getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(title, text));
            Lang.toast(this, "Скопировано", android.widget.Toast.LENGTH_SHORT).show();
        }, "Закрыть");
    }

    @Override
    public void menu(int index) {
        switch (index) {
            case 0: GameSettings.show(this); break;
            case 1: startActivity(new Intent(this, ControlsActivity.class)); break; // раскладка экранных кнопок
            case 2: startActivity(new Intent(this, GamepadActivity.class)); break;
            case 3: showLog(); break;
        }
    }
    @Override public void update() { updateDialog(); }
    @Override public void site() { open(SITE); }
    /** Соцраздел на весь экран; отряд из него запускает игру вместе с ним. */
    @Override public void social() {
        if (social != null) return;
        social = new SocialPage(this, new SocialPage.Host() {
            public File shopDir() { return LauncherActivity.this.shopDir(); }
            public void close() { closeSocial(); }
            public void coop(String role, String room, String relay, String key) {
                // комната отряда уходит в игру вместе с обычным запуском (GameActivity.startCoop)
                Bundle b = new Bundle();
                b.putString("coop_role", role);
                b.putString("coop_room", room);
                b.putString("coop_relay", relay);
                b.putString("coop_key", key);
                play(b);
            }
            public void badge(int count) { hud.community.setBadge(count); }
        });
        root.addView(social.view(), new FrameLayout.LayoutParams(-1, -1));
        social.onShow();
    }

    private void closeSocial() {
        if (social == null) return;
        social.onHide();
        root.removeView(social.view());
        social = null;
    }
    @Override public void donate() { pay(DONATE); }

    /** Магазин на весь экран; купленное ждёт на кошельке, пока его не заберёт игра. */
    @Override public void shop() {
        if (shop != null) return;
        shop = new ShopPage(this, new ShopPage.Host() {
            public File shopDir() { return LauncherActivity.this.shopDir(); }
            public void close() { closeShop(); }
            public TextView slat(String text, boolean primary, float size) {
                return makeSlat(LauncherActivity.this, text, primary, size); }
            public String wallet() { return ShopApi.wallet(LauncherActivity.this); }
            public void bought(String oid, String sku, int n) {}
            public void openPay(String url) { pay(url); }
            public boolean inGame() { return false; }
        });
        root.addView(shop.view(), new FrameLayout.LayoutParams(-1, -1));
        shop.onShow();
    }

    private void closeShop() {
        if (shop == null) return;
        shop.onHide();
        root.removeView(shop.view());
        shop = null;
    }

    /** Каталог магазина в файлах приложения; его же получает игра (shop_dir). */
    File shopDir() {
        File d = new File(getFilesDir(), "shop");
        d.mkdirs();
        return d;
    }

    private void pay(String url) {
        startActivity(new Intent(this, PayActivity.class).putExtra("url", url));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        if (shop != null) {
            if (!shop.back()) closeShop();
        } else if (social != null) {
            if (!social.back()) closeSocial();
        } else super.onBackPressed();
    }
    @Override public void news() { open(TELEGRAM); }
    @Override public void vk() { open(VK); }
    @Override public void game(String url) { open(url); }

    @Override
    public void language(String value) {
        prefs.edit().putString("game_lang", value).commit();
        recreate();
    }
}
