/*
 * Drives a carton print-inspection screen that compares a reference image against a camera shot or
 * a gallery photo, then shows the defects found side by side. It runs in one of two modes. In
 * standalone mode the reference is a bitmap the user picks or shoots, and results are only
 * displayed. In connected mode, SKU drawings are synced from a server and cached through
 * LocalRepository, and OK/NG records are posted or queued for later upload. Work flows from
 * capture through runOfflineInspection on a two-thread executor, back to the main thread via
 * mainHandler, into the review layout, and finally to onSubmitRecord.
 */
package com.welmerix.cartoninspector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerix.cartoninspector.camera.Camera2Controller;
import com.welmerix.cartoninspector.data.LocalRepository;
import com.welmerix.cartoninspector.data.Models;
import com.welmerix.cartoninspector.net.ApiClient;
import com.welmerix.cartoninspector.net.ConnectionDiagnostics;
import com.welmerix.cartoninspector.view.OverlayGuideView;
import com.welmerix.cartoninspector.vision.RgbImage;
import com.welmerix.cartoninspector.vision.VisionEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Request codes route results: REQ_CAMERA comes back through onRequestPermissionsResult, and
     * the other three through onActivityResult. Each value must stay distinct, or one result would
     * be handled by the wrong branch.
     */
    private static final int REQ_CAMERA = 101;
    private static final int REQ_PICK_IMAGE = 102;
    private static final int REQ_PICK_STANDALONE_REF = 103;   // 单机模式：从相册选择一张统一原图
    private static final int REQ_SCAN_QR = 104;               // 扫码连接服务端

    // ===== 顶部条（两按钮 + 当前SKU + 更多菜单）=====
    private LinearLayout topBar;
    private Button btnOpenDrawer;       // 左上角：选受控图纸（侧拉抽屉）/ 单机下为"选设计图/原图"
    private Button btnConnectServer;    // 右上角：连接后台服务器（扫码或手动）
    private TextView tvActiveSku;       // 当前图纸编号
    private TextView tvModeTag;         // 当前模式（首检/标准样）与批次号
    private Button btnMoreMenu;         // 更多菜单：所有次要功能统一折叠至此

    // ===== 侧拉抽屉：图纸库 =====
    private FrameLayout skuDrawerBackdrop;
    private EditText etSearchSku;
    private TextView tvSyncStatus;
    private ListView lvSkus;
    private SkuAdapter skuAdapter;
    /**
     * allSkus holds the whole catalogue from the repository or the last sync. filteredSkus is the
     * subset that matches the search box. SkuAdapter and the list click handler both index into
     * filteredSkus, so it must be rebuilt through applySkuFilter whenever allSkus changes.
     */
    private final List<Models.SkuItem> allSkus = new ArrayList<>();
    private final List<Models.SkuItem> filteredSkus = new ArrayList<>();

    // ===== 主干：左右对比预览区 =====
    private LinearLayout leftRefPane;       // 左侧基准图容器（显示/隐藏用）
    private View splitDivider;              // 中间分割线
    private TextView tvLeftHeader;          // 左侧图标题
    private TextView tvRightHeader;         // 右侧图标题（"实时取景" / "实拍结果"）
    private OverlayGuideView leftRefView;   // 【左侧】基准图（设计图或本批标准样）
    private TextureView cameraTexture;      // 【右侧】相机实时预览
    private OverlayGuideView overlayView;   // 【右侧】取景虚影与疵点标记叠加层

    // ===== 全屏取景模式 =====
    private FrameLayout fullscreenHud;      // 全屏取景时的操作层
    private Button btnFsCapture;            // 全屏拍照比对按钮

    // ===== 底部操作条（取景状态）=====
    private LinearLayout splitPreviewBar;
    private Button btnCaptureSplit;         // 直接拍 / 单机下为"相册选实拍图"
    private Button btnEnterFullscreen;      // 【全屏拍照对比】入口

    // ===== 底部操作条（复核状态）=====
    private LinearLayout reviewBar;
    private Button btnRetake;               // 重拍 / 单机下为"继续对比"
    private Button btnSubmitOk;             // 【记合格 OK】
    private Button btnSubmitNg;             // 【报不良 NG】
    private Button btnStandalonePickRef;    // 单机：重新选择基准原图

    // ===== 复核面板：判定横幅 + 疵点按钮条 =====
    private TextView tvVerdictBanner;
    private HorizontalScrollView hsvDefects;
    private LinearLayout llDefectChips;

    private Camera2Controller cameraController;

    /**
     * Two worker threads carry all file, network and image-comparison work. Results are handed
     * back through mainHandler before any view is touched, because views may only be changed on
     * the main looper. onDestroy shuts the pool down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LocalRepository repo;
    private Models.SkuItem selectedSku;

    // 单机独立模式：不连服务端，以本地选定的原图作为基准
    private boolean standaloneMode = true;
    private Bitmap standaloneRefBitmap = null; 
    private String standaloneRefName = "";    
    
    /**
     * Holds either "design" or "golden". selectSku resets it to "design". It becomes "golden"
     * through toggleInspectMode, which requires an existing golden file, or after a golden sample
     * is saved.
     */
    private String inspectMode = "design";
    /**
     * Decoded reference bitmaps for selectedSku. Both are nulled on every selectSku, then refilled
     * synchronously from local files or later by the download task.
     */
    private Bitmap currentDesignBitmap;
    private Bitmap currentGoldenBitmap;

    // =============== 检验状态与相机参数 ===============
    private String currentBatchNo = "";     // 当前来料批次号
    private String pendingNotes = "";       // 随记录提交的检验备注
    private boolean lockExposureWb = false; // 锁定曝光与白平衡
    private boolean antiShakeDelay = true;  // 拍照前防抖延时
    private int ghostOpacityPct = 22;       // 取景 AR 虚影透明度（%）
    private int manualFocusPct = 0;         // 手动对焦距离，0 为自动对焦

    // 最近一次拍照与比对结果
    private byte[] lastCapturedJpeg;
    private VisionEngine.InspectionResult lastResult;

    // 界面状态
    private boolean inFullscreenCamera = false;  // 全屏取景中
    private boolean inReviewMode = false;        // 判定结论展示层模式
    /**
     * Toggled with (reviewLayer + 1) % 2, so it alternates 0 → 1 → 0. enterSplitReviewMode resets
     * it to 0 for every new result.
     */
    private int reviewLayer = 0;                 // 0: 实拍标红图 / 1: 红青透视叠加
    /**
     * Set when a shot is triggered or a comparison starts in runOfflineInspection, and cleared
     * when the shot fails, when it is handed on, on both comparison posts and when onPause stops
     * the camera. While it is true, triggerCaptureAndInspect returns at once.
     */
    private boolean busyInspecting = false;      

    // 复核用图
    private Bitmap reviewRefBmp;
    private Bitmap reviewAlignedBmp;
    private Bitmap reviewOverlayBmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The repository has to exist before the mode is read and before bindViews, because
        // several click handlers and menu builders query it.
        repo = new LocalRepository(this);

        // 连过服务端则按联网模式启动，否则为单机模式
        standaloneMode = !repo.isServerConnected();

        // View binding must come before loadCachedSkusToUi or applyModeUi, since both dereference
        // the view fields assigned there.
        bindViews();
        
        if (!standaloneMode) {
            loadCachedSkusToUi();
            syncWithServerAsync(false);
        } else {
            applyModeUi(); 
        }

        // The camera is set up last so that cameraTexture is already bound when Camera2Controller
        // receives it.
        ensureCameraPermissionAndStart();
    }

        /**
         * Looks up every view and wires each click, text and tap listener. Many handlers branch on
         * standaloneMode at click time rather than at bind time, so the same button changes
         * behaviour after a mode switch without being rebound.
         */
        private void bindViews() {
        topBar = findViewById(R.id.topBar);
        btnOpenDrawer = findViewById(R.id.btnOpenDrawer);
        btnConnectServer = findViewById(R.id.btnConnectServer);
        tvActiveSku = findViewById(R.id.tvActiveSku);
        tvModeTag = findViewById(R.id.tvModeTag);
        btnMoreMenu = findViewById(R.id.btnMoreMenu);

        // 侧拉抽屉
        skuDrawerBackdrop = findViewById(R.id.skuDrawerBackdrop);
        etSearchSku = findViewById(R.id.etSearchSku);
        tvSyncStatus = findViewById(R.id.tvSyncStatus);
        lvSkus = findViewById(R.id.lvSkus);

        // 左右对比区与全屏取景层
        leftRefPane = findViewById(R.id.leftRefPane);
        splitDivider = findViewById(R.id.splitDivider);
        tvLeftHeader = findViewById(R.id.tvLeftHeader);
        tvRightHeader = findViewById(R.id.tvRightHeader);
        leftRefView = findViewById(R.id.leftRefView);
        cameraTexture = findViewById(R.id.cameraTexture);
        overlayView = findViewById(R.id.overlayView);
        fullscreenHud = findViewById(R.id.fullscreenHud);
        splitPreviewBar = findViewById(R.id.splitPreviewBar);

        // 复核横幅与疵点按钮条
        tvVerdictBanner = findViewById(R.id.tvVerdictBanner);
        hsvDefects = findViewById(R.id.hsvDefects);
        llDefectChips = findViewById(R.id.llDefectChips);

        skuAdapter = new SkuAdapter();
        lvSkus.setAdapter(skuAdapter);
        // The position indexes filteredSkus, the same list SkuAdapter renders, so a filtered list
        // still selects the row the user tapped.
        lvSkus.setOnItemClickListener((p, v, pos, id) -> {
            selectSku(filteredSkus.get(pos));
            skuDrawerBackdrop.setVisibility(View.GONE); // 选完自动收起抽屉
        });

        // 左上角：打开受控图纸侧拉抽屉（单机下则变为"选设计图/原图"）
        btnOpenDrawer.setOnClickListener(v -> {
            // In standalone mode there is no server catalogue, so this button opens the
            // reference-image source picker instead of the drawer.
            if (standaloneMode) {
                showStandaloneRefPickerDialog();
            } else {
                skuDrawerBackdrop.setVisibility(View.VISIBLE);
            }
        });

        // 右上角：连接后台服务器
        btnConnectServer.setOnClickListener(v -> {
            // standaloneMode doubles as "not connected". Unconnected taps go to the QR scanner,
            // and connected taps open the server management menu.
            if (standaloneMode) {
                launchQrScanner(); // 未连上→扫码连接
            } else {
                showConnectedServerMenu(); // 已连上→给出同步/诊断/切换/断开选项
            }
        });

        // 抽屉内的关闭/刷新
        findViewById(R.id.btnCloseDrawer).setOnClickListener(v -> skuDrawerBackdrop.setVisibility(View.GONE));
        findViewById(R.id.btnDrawerSync).setOnClickListener(v -> syncWithServerAsync(true));
        skuDrawerBackdrop.setOnClickListener(v -> skuDrawerBackdrop.setVisibility(View.GONE));
        // Registering an empty listener makes the panel clickable. Taps inside it are consumed
        // there and never fall through to the backdrop listener that would close the drawer.
        findViewById(R.id.skuDrawerPanel).setOnClickListener(v -> {}); // 拦截内部点击

        etSearchSku.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            // The filter is rebuilt on every keystroke; an empty keyword restores the full list.
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) { applySkuFilter(); }
            @Override public void afterTextChanged(Editable s) {}
        });

        // 右上角"更多"菜单
        btnMoreMenu.setOnClickListener(v -> showMainMoreMenu());

        // 底部快拍条
        btnEnterFullscreen = findViewById(R.id.btnEnterFullscreen);
        btnEnterFullscreen.setOnClickListener(v -> enterFullscreenCamera());

        btnCaptureSplit = findViewById(R.id.btnCaptureSplit);
        // Standalone mode has no live-compare shortcut here: the split bar's button picks a photo
        // from the gallery. The connected mode shoots directly with the camera.
        btnCaptureSplit.setOnClickListener(v -> {
            if (standaloneMode) {
                pickFromGallery(); // 单机下"相册选实拍图"主路径
            } else {
                triggerCaptureAndInspect();
            }
        });

        // 全屏模式底部条（退出 | 拍照比对）
        findViewById(R.id.btnExitFullscreen).setOnClickListener(v -> exitFullscreenCamera());
        btnFsCapture = findViewById(R.id.btnFsCapture);
        btnFsCapture.setOnClickListener(v -> triggerCaptureAndInspect());

        // 点击疵点标记放大
        leftRefView.setOnDefectTapListener(this::showDefectZoomDialog);
        // Both panes share one tap handler, so a defect marker tapped on either side opens the
        // same zoom dialog.
        overlayView.setOnDefectTapListener(this::showDefectZoomDialog);

        // 复核底部条
        reviewBar = findViewById(R.id.reviewBar);
        btnRetake = findViewById(R.id.btnRetake);
        // In standalone mode this button is relabelled "continue" and only returns to the split
        // preview. Connected mode reopens fullscreen capture for a retake.
        btnRetake.setOnClickListener(v -> {
            exitReviewMode();
            if (!standaloneMode) {
                enterFullscreenCamera(); // 重拍→回全屏拍照取景
            }
        });

        // 单机：重新选择基准原图
        btnStandalonePickRef = findViewById(R.id.btnStandalonePickRef);
        btnStandalonePickRef.setOnClickListener(v -> {
            exitReviewMode();
            showStandaloneRefPickerDialog(); // 底部条中的按钮与左上角同职能，方便操作
        });

        // 提交动作区（仅联网模式可提交，单机只诊断不提交）
        btnSubmitOk = findViewById(R.id.btnSubmitOk);
        btnSubmitOk.setOnClickListener(v -> onSubmitRecord("OK"));
        btnSubmitNg = findViewById(R.id.btnSubmitNg);
        btnSubmitNg.setOnClickListener(v -> onSubmitRecord("NG"));

        // 复核模式下的【更多】二级菜单（切换图层 / 备注 / 本批标准样 / 详细指标）
        findViewById(R.id.btnReviewMore).setOnClickListener(v -> showReviewMoreMenu());

        // The initial ghost opacity is pushed to the overlay. applyModeUi runs last because it
        // needs every button assigned above.
        overlayView.setGhostOpacityPercent(ghostOpacityPct);
        applyModeUi();
    }

    /** 音量 + / - 键作为拍照快门（复核模式下除外），返回键逐层退出 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys act as a shutter whenever the review layer is not showing. Returning true
        // consumes the key so the system volume does not change. The capture still goes through
        // triggerCaptureAndInspect's own preconditions.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && !inReviewMode) {
            triggerCaptureAndInspect();
            return true; // 拦截系统音量调节
        }
        // Back closes one layer at a time: drawer first, then fullscreen, then review. Only when
        // none is open does the default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (skuDrawerBackdrop.getVisibility() == View.VISIBLE) {
                skuDrawerBackdrop.setVisibility(View.GONE); return true;
            }
            if (inFullscreenCamera) { exitFullscreenCamera(); return true; }
            if (inReviewMode) { exitReviewMode(); return true; }
        }
        return super.onKeyDown(keyCode, event);
    }

    /** 顶栏右侧"更多"菜单：折叠所有次要功能，默认界面只保留这个 + 连接 + 受控图纸按钮 */
    private void showMainMoreMenu() {
        // Item order must match the w index branches below. Inserting a label without shifting the
        // branches would run the wrong action.
        if (standaloneMode) {
            String[] items = {
                    "选择设计图 / 原图（相册）",
                    "拍摄原图作为比对基准",
                    "从相册选实拍图进行比对",
                    "扫码连接服务端（切换受控模式）",
                    "手动输入服务端地址与诊断",
                    "相机与对焦设置",
            };
            new AlertDialog.Builder(this).setTitle("单机独立模式 · 功能菜单")
                    .setItems(items, (d, w) -> {
                        if (w == 0) pickStandaloneRefFromGallery();
                        else if (w == 1) captureStandaloneRefPhoto();
                        else if (w == 2) pickFromGallery();
                        else if (w == 3) launchQrScanner();
                        else if (w == 4) showServerSettingsDialog();
                        else if (w == 5) showCameraTuningDialog();
                    }).show();
            return;
        }
        // Both counts are read synchronously on the main thread just to build the labels. They
        // reflect the repository at the moment the menu opens.
        int pendingCount = repo.getPendingRecordFiles().length;
        int localHistCount = repo.loadLocalHistory().length();
        String[] items = {
                "设置来料批次号" + (currentBatchNo.isEmpty() ? "" : "（当前: " + currentBatchNo + "）"),
                "切换为：" + ("design".equals(inspectMode) ? "本批标准实拍样抽检" : "受控设计图首件核版"),
                "从手机相册选图测试",
                "把当前实拍存为本批标准样",
                "相机与对焦设置（工程师）",
                "本机检验记录（已存 " + localHistCount + " 条" + (pendingCount > 0 ? " / 待传 " + pendingCount : "") + "）",
                "服务端连接管理 / 网络诊断",
                "切换为：单机独立对比模式（不保存记录）",
        };
        new AlertDialog.Builder(this).setTitle("更多功能与设置")
                .setItems(items, (d, w) -> {
                    if (w == 0) showBatchDialog();
                    else if (w == 1) toggleInspectMode();
                    else if (w == 2) pickFromGallery();
                    else if (w == 3) captureAndSaveGoldenSample();
                    else if (w == 4) showCameraTuningDialog();
                    else if (w == 5) showLocalHistoryDialog();
                    else if (w == 6) showConnectedServerMenu();
                    else if (w == 7) switchToStandaloneMode();
                }).show();
    }

    /** 复核判定结果模式下的【更多】二级菜单 */
    private void showReviewMoreMenu() {
        // Every option here reads lastResult, so the menu does nothing outside review mode or
        // before any comparison.
        if (!inReviewMode || lastResult == null) return;
        String layerName = reviewLayer == 0 ? "切换右图为：红青透视叠加" : "切换右图为：实拍标红图";
        if (standaloneMode) {
            String[] items = {
                    layerName,
                    "查看 9 项详细工艺指标数值"
            };
            new AlertDialog.Builder(this).setTitle("比对视图选项").setItems(items, (d, w) -> {
                // Flips between the marked photo (0) and the red/cyan overlay (1), then redraws
                // the right pane with refreshReviewLayer.
                if (w == 0) { reviewLayer = (reviewLayer + 1) % 2; refreshReviewLayer(); }
                else if (w == 1) showDetailedMetricsDialog();
            }).show();
            return;
        }
        String[] items = {
                layerName,
                pendingNotes.isEmpty() ? "添加检验备注（让步/退货原因）" : "修改备注（" + pendingNotes + "）",
                "设为「本批标准实拍样」（后续同批抽检）",
                "查看 9 项详细工艺指标数值"
        };
        new AlertDialog.Builder(this).setTitle("复核选项").setItems(items, (d, w) -> {
            if (w == 0) { reviewLayer = (reviewLayer + 1) % 2; refreshReviewLayer(); }
            else if (w == 1) showNoteDialog();
            else if (w == 2) promoteLastPhotoToGolden();
            else if (w == 3) showDetailedMetricsDialog();
        }).show();
    }

    // =================== 模式切换与弹窗 ===================
    
    private void toggleInspectMode() {
        // Golden mode is only allowed when the selected SKU has a golden file on disk. Otherwise
        // the user is told to save one first, and the mode stays "design".
        if ("design".equals(inspectMode)) {
            if (selectedSku == null || selectedSku.localGoldenPath == null || !new File(selectedSku.localGoldenPath).exists()) {
                toast("当前图纸尚未保存标准实拍样，请先拍一张合格件设为标准样");
                return;
            }
            inspectMode = "golden";
        } else {
            inspectMode = "design";
        }
        updateTopStatusUi();
        // refreshLeftReferencePane shows currentGoldenBitmap in golden mode when it is decoded,
        // falling back to the design bitmap otherwise.
        refreshLeftReferencePane(null);
        toast("已切换为：" + ("design".equals(inspectMode) ? "受控设计图首检" : "本批标准实拍样抽检"));
    }

    /**
     * A gallery pick needs a reference first: a standalone bitmap, or a selected SKU. The chosen
     * image returns through REQ_PICK_IMAGE and goes straight into runOfflineInspection.
     */
    private void pickFromGallery() {
        if (standaloneMode) {
            if (standaloneRefBitmap == null) {
                toast("请先点左上角「选设计图/原图」");
                return;
            }
        } else if (selectedSku == null) {
            toast("请先点左上角「选受控图纸」");
            return;
        }
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "选择待比对实拍图"), REQ_PICK_IMAGE);
    }

    // =========== 单机独立模式：基准原图导入 ===========

    /** 左上角「选设计图/原图」或工具菜单入口：选择基准原图来源 */
    private void showStandaloneRefPickerDialog() {
        String[] items = {"从相册选择设计图 / 原图", "用相机拍摄原图作为基准"};
        new AlertDialog.Builder(this).setTitle("选择单机对比原图（基准）")
                .setItems(items, (d, w) -> {
                    if (w == 0) pickStandaloneRefFromGallery();
                    else captureStandaloneRefPhoto();
                }).show();
    }

    /** 相册导入原图 */
    private void pickStandaloneRefFromGallery() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "选择设计图或标准原图"), REQ_PICK_STANDALONE_REF);
    }

    /** 相机拍摄原图作为单机基准 */
    private void captureStandaloneRefPhoto() {
        toast("正在拍摄原图基准...");
        // The capture callback may arrive off the main thread. The reference bitmap is stored and
        // the UI refreshed inside mainHandler.post.
        cameraController.captureStill(new Camera2Controller.CaptureCallback() {
            @Override public void onCaptured(Bitmap bmp, byte[] jpeg) {
                mainHandler.post(() -> {
                    standaloneRefBitmap = bmp; standaloneRefName = "相机实拍原图";
                    applyModeUi(); // 左侧基准图区刷新为统一原图
                    toast("已设为单机对比原图，可开始拍照或选图对比");
                });
            }
            @Override public void onError(String msg) { mainHandler.post(() -> toast(msg)); }
        });
    }

    // =========== 扫码连接服务端 ===========

    private void launchQrScanner() {
        startActivityForResult(new Intent(this, QrScanActivity.class), REQ_SCAN_QR);
    }

    /** 已连上时右上角弹这个：同步 / 诊断 / 重新扫码 / 改地址 / 断开回单机 */
    private void showConnectedServerMenu() {
        String curUrl = repo.getServerUrl();
        String[] items = {"立即同步服务端受控图纸",
                "运行连接网络诊断",
                "重新扫码切换服务端",
                "手动修改服务端地址 / 检验员",
                "断开连接，切换单机独立对比模式"};
        new AlertDialog.Builder(this).setTitle("服务端连接：" + curUrl)
                .setItems(items, (d, w) -> {
                    if (w == 0) syncWithServerAsync(true);
                    else if (w == 1) connectToServerWithDiagnostics(curUrl, true);
                    else if (w == 2) launchQrScanner();
                    else if (w == 3) showServerSettingsDialog();
                    else if (w == 4) switchToStandaloneMode();
                }).show();
    }

    /**
     * Persists the disconnected flag so the next launch also starts standalone. selectedSku and
     * the catalogue are left in memory, and an open review is closed so its connected-only buttons
     * disappear.
     */
    private void switchToStandaloneMode() {
        standaloneMode = true;
        repo.setServerConnected(false);
        skuDrawerBackdrop.setVisibility(View.GONE);
        if (inReviewMode) exitReviewMode();
        applyModeUi();
        toast("已切换为单机独立对比模式（不含记录与报告）");
    }

    /**
     * 先诊断服务端地址，通过后才保存并切换为联网模式；
     * 失败时展示诊断摘要与详情，可重试、改地址或继续单机。
     */
    private void connectToServerWithDiagnostics(String url, boolean showFullReportOnSuccess) {
        // A null or blank address never reaches the network. It opens the settings dialog instead,
        // so the user can type one.
        url = url == null ? "" : url.trim();
        if (url.isEmpty()) { showServerSettingsDialog(); return; }
        toast("正在检测并连接 " + url + " ...");
        final String targetUrl = url;
        // Diagnosis does network I/O, so it runs on the executor. Only the report is posted back.
        executor.execute(() -> {
            ConnectionDiagnostics.Report report = ConnectionDiagnostics.diagnose(targetUrl);
            mainHandler.post(() -> {
                // Only a passing report saves the URL, persists the connected flag, switches the
                // UI and triggers a full sync. On failure, "retry" re-enters with the same
                // arguments, and "edit address" saves the failed URL first so the settings dialog
                // opens pre-filled with it.
                if (report.ok) {
                    repo.setServerUrl(targetUrl);
                    repo.setServerConnected(true);     // 记住已连，下次启动按联网模式
                    standaloneMode = false;
                    applyModeUi();
                    syncWithServerAsync(true);
                    if (showFullReportOnSuccess) {
                        new AlertDialog.Builder(this).setTitle("连接诊断通过").setMessage(report.detail)
                                .setPositiveButton("确定", null).show();
                    }
                } else {
                    new AlertDialog.Builder(this).setTitle("服务端连接失败 · 自动诊断")
                            .setMessage(report.summary + "\n\n" + report.detail)
                            .setPositiveButton("重试连接", (d, w) -> connectToServerWithDiagnostics(targetUrl, showFullReportOnSuccess))
                            .setNeutralButton("手动修改地址", (d, w) -> { repo.setServerUrl(targetUrl); showServerSettingsDialog(); })
                            .setNegativeButton("继续单机对比", null).show();
                }
            });
        });
    }

    /** 按当前模式刷新顶栏/区块展示文案与底栏按钮组 */
    private void applyModeUi() {
        // Relabels the shared buttons for the current mode and points both panes at the right
        // reference. Standalone mode uses the picked bitmap with a fresh empty RoiConfig.
        // Connected mode leaves the panes untouched until a SKU is selected.
        if (standaloneMode) {
            btnOpenDrawer.setText("选设计图/原图");
            btnConnectServer.setText("扫码连服务端");
            btnConnectServer.setBackgroundResource(R.drawable.btn_primary);
            btnEnterFullscreen.setText("全屏拍照对比");
            btnCaptureSplit.setText("相册选实拍图");
            tvLeftHeader.setText(standaloneRefBitmap != null ? "单机基准原图：" + standaloneRefName : "单机基准原图（请点击左上角选择）");
            leftRefView.setReferenceView(standaloneRefBitmap, null);
            overlayView.setPreviewGuide(standaloneRefBitmap, new VisionEngine.RoiConfig());
        } else {
            btnOpenDrawer.setText("选受控图纸");
            btnConnectServer.setText("已连服务端");
            btnConnectServer.setBackgroundResource(R.drawable.btn_ok);
            btnEnterFullscreen.setText("全屏拍照质检");
            btnCaptureSplit.setText("直接拍");
            if (selectedSku != null) {
                refreshLeftReferencePane(null);
                overlayView.setPreviewGuide(currentDesignBitmap, selectedSku.roiConfig);
            }
        }
        updateTopStatusUi();
    }

    private void showBatchDialog() {
        final EditText input = new EditText(this);
        input.setHint("例如 PO-20261214-01");
        input.setText(currentBatchNo);
        LinearLayout wrap = wrapDialogContent(input);
        new AlertDialog.Builder(this).setTitle("设置来料批次 / 送货单号").setView(wrap)
                .setPositiveButton("确定", (d, w) -> {
                    // The trimmed text is stored; an empty result makes updateTopStatusUi show
                    // only the mode name.
                    currentBatchNo = input.getText().toString().trim();
                    updateTopStatusUi();
                })
                .setNegativeButton("取消", null).show();
    }

    private void showNoteDialog() {
        final EditText input = new EditText(this);
        input.setHint("输入备注（如供应商返工/让步接收原因）");
        input.setText(pendingNotes);
        new AlertDialog.Builder(this).setTitle("填写检验备注").setView(wrapDialogContent(input))
                .setPositiveButton("保存", (d, w) -> pendingNotes = input.getText().toString().trim())
                .setNegativeButton("取消", null).show();
    }

    /** 最近一次比对结果的详细指标弹窗 */
    private void showDetailedMetricsDialog() {
        if (lastResult == null) return;
        VisionEngine.InspectionResult rz = lastResult;
        // A negative mainDeltaE means colour difference was not measured, so the text is shown
        // instead of a number.
        String deltaStr = rz.mainDeltaE >= 0 ? String.format(Locale.CHINA, "%.2f", rz.mainDeltaE) : "未检测";
        String msg = String.format(Locale.CHINA, 
                "综合判定：%s\n硬缺陷：%d 处 ｜ 工艺预警：%d 处\n自动旋正：%d° ｜ 耗时：%d ms\n条码解码：%s\n\n— 4 项精细工艺指标 —\n• 极淡浅拖影残墨：%.3f\n• 局部清晰度跌落：%.1f%%\n• 前景供墨发淡：%.1f%%\n• 色差 CIELAB ΔE：%s", 
                rz.verdict, rz.hardCount, rz.warnCount, rz.autoRotatedDeg, rz.elapsedMs,
                rz.barcodeDecoded.isEmpty() ? "未检出" : rz.barcodeDecoded, rz.maxFaintGhosting, rz.worstBlurDropPct, rz.worstInkFadePct, deltaStr);
        new AlertDialog.Builder(this).setTitle("9 项检测详细数值").setMessage(msg).setPositiveButton("关闭", null).show();
    }

    private void showCameraTuningDialog() {
        // Controls are built in code and start from the current fields. Nothing changes until
        // "apply", so cancelling discards slider and checkbox moves.
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(44, 20, 44, 10);
        final CheckBox cbLockWb = new CheckBox(this); cbLockWb.setText("锁定曝光与白平衡（直播架固定灯光推荐开启）"); cbLockWb.setChecked(lockExposureWb);
        final CheckBox cbAntiDelay = new CheckBox(this); cbAntiDelay.setText("0.5 秒防抖稳拍延时（推荐开启）"); cbAntiDelay.setChecked(antiShakeDelay);
        final TextView tvGhostPct = new TextView(this); tvGhostPct.setText("取景 AR 虚影透明度: " + ghostOpacityPct + "%");
        // Ghost opacity slider runs 0–60 percent; the label updates live while dragging.
        final SeekBar sbGhost = new SeekBar(this); sbGhost.setMax(60); sbGhost.setProgress(ghostOpacityPct);
        sbGhost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fu) { tvGhostPct.setText("取景 AR 虚影透明度: " + p + "%"); }
            @Override public void onStartTrackingTouch(SeekBar s) {} @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        final TextView tvFocus = new TextView(this); tvFocus.setText("手动锁焦距离 (0=自动对焦): " + manualFocusPct);
        // Focus slider runs 0–100. At apply time, 0 keeps autofocus, and any other value becomes a
        // fraction: 35 → setManualFocus(true, 0.35f).
        final SeekBar sbFocus = new SeekBar(this); sbFocus.setMax(100); sbFocus.setProgress(manualFocusPct);
        sbFocus.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fu) { tvFocus.setText("手动锁焦距离 (0=自动对焦): " + p); }
            @Override public void onStartTrackingTouch(SeekBar s) {} @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        box.addView(cbLockWb); box.addView(cbAntiDelay); box.addView(tvGhostPct); box.addView(sbGhost); box.addView(tvFocus); box.addView(sbFocus);
        new AlertDialog.Builder(this).setTitle("相机与工位参数设置").setView(box).setPositiveButton("应用", (d, w) -> {
            lockExposureWb = cbLockWb.isChecked(); antiShakeDelay = cbAntiDelay.isChecked();
            ghostOpacityPct = sbGhost.getProgress(); manualFocusPct = sbFocus.getProgress();
            overlayView.setGhostOpacityPercent(ghostOpacityPct);
            // The controller is null-checked because the dialog can open before it exists. The new
            // values take effect without a restart.
            if (cameraController != null) { cameraController.setLockParams(lockExposureWb); cameraController.setManualFocus(manualFocusPct > 0, manualFocusPct / 100f); }
            toast("已应用相机工位参数");
        }).setNegativeButton("取消", null).show();
    }

    /**
     * Wraps a single input in a vertical layout with side padding so dialog fields do not touch
     * the dialog edges.
     */
    private LinearLayout wrapDialogContent(View v) {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(44, 20, 44, 8); l.addView(v); return l;
    }

    // =================== 全屏取景 ===================

    /** 全屏取景：隐藏左侧基准与操作条，仅保留相机预览与全屏操作层 */
    private void enterFullscreenCamera() {
        // Fullscreen needs a reference to compare against. A connected user without a drawing is
        // sent to the drawer.
        if (standaloneMode && standaloneRefBitmap == null) {
            toast("请先点左上角「选设计图/原图」"); return;
        }
        if (!standaloneMode && (selectedSku == null || selectedSku.localDesignPath == null)) {
            toast("请先点左上角「选图纸」"); skuDrawerBackdrop.setVisibility(View.VISIBLE); return;
        }
        if (inReviewMode) exitReviewMode();
        // Hides every layer except the camera and the fullscreen HUD. Then, after layout settles,
        // it asks the controller to recompute the preview transform for the larger texture.
        inFullscreenCamera = true;
        topBar.setVisibility(View.GONE);
        leftRefPane.setVisibility(View.GONE);
        splitDivider.setVisibility(View.GONE);
        tvRightHeader.setVisibility(View.GONE);
        splitPreviewBar.setVisibility(View.GONE);
        reviewBar.setVisibility(View.GONE);
        fullscreenHud.setVisibility(View.VISIBLE);
        
        // 布局变化后重算预览变换
        cameraTexture.post(() -> { if (cameraController != null) cameraController.reconfigurePreviewTransform(); });
    }

    /** 退出全屏取景，恢复左右对比布局 */
    private void exitFullscreenCamera() {
        inFullscreenCamera = false;
        fullscreenHud.setVisibility(View.GONE);
        topBar.setVisibility(View.VISIBLE);
        leftRefPane.setVisibility(View.VISIBLE);
        splitDivider.setVisibility(View.VISIBLE);
        tvRightHeader.setVisibility(View.VISIBLE);
        // reviewBar is not restored here. When a result follows, enterSplitReviewMode shows it,
        // and the split bar only comes back when not reviewing.
        if (!inReviewMode) splitPreviewBar.setVisibility(View.VISIBLE);
        cameraTexture.post(() -> { if (cameraController != null) cameraController.reconfigurePreviewTransform(); });
    }

    // =================== 系统相机、图库及文件获取 ===================

    private void ensureCameraPermissionAndStart() {
        // The controller is created even without permission so the field is non-null. start is
        // deferred until the permission result arrives.
        cameraController = new Camera2Controller(this, cameraTexture);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        else cameraController.start();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied or dismissed request leaves the camera stopped and suggests gallery testing
        // instead.
        if (requestCode == REQ_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { if (cameraController != null) cameraController.start(); }
        else toast("未授权相机，可在右上角「⋯ 更多 → 相册选图测试」体验");
    }

    @Override protected void onResume() {
        super.onResume();
        // Restarts preview on each resume when permission is held. onPause stops it, so the camera
        // is released while the activity is in the background.
        if (cameraController != null && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) cameraController.start();
    }
    @Override protected void onPause() { super.onPause(); if (cameraController != null) cameraController.stop(); busyInspecting = false; }
    @Override protected void onDestroy() {
        // Work already queued still finishes; work that a late post hands in afterwards is dropped.
        ((ThreadPoolExecutor) executor).setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
        executor.shutdown();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and results without an intent are ignored, so every branch below can
        // read data safely.
        if (resultCode != RESULT_OK || data == null) return;

        // 扫码结果：手动输入请求或扫到的服务端地址
        if (requestCode == REQ_SCAN_QR) {
            // QrScanActivity returns either a manual-entry request or a scanned address. A scanned
            // address is diagnosed before anything is saved.
            if (data.getBooleanExtra(QrScanActivity.EXTRA_MANUAL_REQUEST, false)) { showServerSettingsDialog(); return; }
            String scannedUrl = data.getStringExtra(QrScanActivity.EXTRA_SCANNED_URL);
            if (scannedUrl != null && !scannedUrl.isEmpty()) connectToServerWithDiagnostics(scannedUrl, false);
            return;
        }
        if (requestCode == REQ_PICK_STANDALONE_REF) {
            if (data.getData() == null) return;
            final Uri uri = data.getData();
            executor.execute(() -> {
                // The whole image is read into memory in 8 KiB chunks and then decoded with
                // orientation correction, all on the worker thread.
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                    final Bitmap bmp = Camera2Controller.decodeOrientedBitmap(bos.toByteArray());
                    // An undecodable file is dropped silently; only stream exceptions produce a
                    // toast.
                    if (bmp != null) { mainHandler.post(() -> {
                        standaloneRefBitmap = bmp; standaloneRefName = "相册原图 (" + bmp.getWidth() + "x" + bmp.getHeight() + ")";
                        applyModeUi(); // 刷新左侧基准
                        toast("已载入原图，可点击下方「全屏拍照对比」或「相册选实拍图」");
                    });}
                } catch (Exception e) { mainHandler.post(() -> toast("读取原图失败: " + e.getMessage())); }
            });
            return;
        }
        if (requestCode == REQ_PICK_IMAGE) {
            if (data.getData() == null) return;
            final Uri uri = data.getData();
            executor.execute(() -> {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                    byte[] bytes = bos.toByteArray();
                    final Bitmap bmp = Camera2Controller.decodeOrientedBitmap(bytes);
                    // An undecodable pick returns silently, without starting a comparison.
                    if (bmp == null) return;
                    // The original bytes travel with the bitmap so the submitted record can carry
                    // the untouched photo.
                    mainHandler.post(() -> runOfflineInspection(bmp, bytes));
                } catch (Exception e) { mainHandler.post(() -> toast("读取图片失败: " + e.getMessage())); }
            });
        }
    }

    // =================== 图纸挂载与本地文件缓存同步 ===================

    private void loadCachedSkusToUi() {
        // Shows the cached catalogue immediately, before any sync finishes. It auto-selects the
        // first drawing when nothing is selected, and opens the drawer when the cache is empty.
        allSkus.clear(); allSkus.addAll(repo.loadCachedSkus());
        applySkuFilter();
        if (selectedSku == null && !allSkus.isEmpty()) selectSku(allSkus.get(0));
        else if (allSkus.isEmpty()) skuDrawerBackdrop.setVisibility(View.VISIBLE); // 无缓存图纸时打开抽屉
    }

    private void applySkuFilter() {
        String kw = etSearchSku.getText().toString().trim().toLowerCase();
        filteredSkus.clear();
        // An empty keyword lets every SKU through. Otherwise an SKU is kept when its code or name
        // contains the lowercased keyword, or its barcode contains it. For example, "ab" keeps
        // code "AB-12".
        for (Models.SkuItem s : allSkus) if (!kw.isEmpty() && !s.skuCode.toLowerCase().contains(kw) && !s.name.toLowerCase().contains(kw) && (s.barcode == null || !s.barcode.contains(kw))) continue; else filteredSkus.add(s);
        skuAdapter.notifyDataSetChanged();
    }

    private void selectSku(Models.SkuItem sku) {
        // Selecting always restarts in design mode and drops the previous bitmaps, so stale
        // references never show while the new ones load.
        selectedSku = sku; inspectMode = "design"; updateTopStatusUi(); skuAdapter.notifyDataSetChanged();
        currentDesignBitmap = null; currentGoldenBitmap = null;
        // A drawing already on disk is decoded synchronously. A missing one triggers a background
        // download that fills the panes when it completes.
        if (sku.localDesignPath != null && new File(sku.localDesignPath).exists()) {
            currentDesignBitmap = BitmapFactory.decodeFile(sku.localDesignPath);
            if (sku.localGoldenPath != null && new File(sku.localGoldenPath).exists()) currentGoldenBitmap = BitmapFactory.decodeFile(sku.localGoldenPath);
            refreshLeftReferencePane(null); overlayView.setPreviewGuide(currentDesignBitmap, sku.roiConfig);
        } else downloadDesignForSkuAsync(sku);
        if (inReviewMode) exitReviewMode(); // 换版型重置判定
    }

    private void refreshLeftReferencePane(List<VisionEngine.Defect> ds) {
        if (selectedSku == null) return;
        // Golden mode falls back to the design bitmap when no golden image is decoded.
        Bitmap bmp = "golden".equals(inspectMode) && currentGoldenBitmap != null ? currentGoldenBitmap : currentDesignBitmap;
        tvLeftHeader.setText("golden".equals(inspectMode) ? "本批标准实拍样" : "标准设计图 v" + selectedSku.version);
        leftRefView.setReferenceView(bmp, ds);
    }

    /**
     * Downloads the design and optional golden image by appending the SKU's relative URLs to the
     * server address. Results are applied only if the same SKU id is still selected, so a slow
     * download cannot overwrite a newer selection.
     */
    private void downloadDesignForSkuAsync(Models.SkuItem sku) {
        final String serverUrl = repo.getServerUrl();
        if (sku.designUrl == null || sku.designUrl.isEmpty()) return;
        executor.execute(() -> {
            try {
                File f = repo.getDesignFile(sku); ApiClient.downloadToFile(serverUrl + sku.designUrl, f); sku.localDesignPath = f.getAbsolutePath();
                if (sku.goldenUrl != null && !sku.goldenUrl.isEmpty()) { File g = repo.getGoldenFile(sku.id); ApiClient.downloadToFile(serverUrl + sku.goldenUrl, g); sku.localGoldenPath = g.getAbsolutePath(); }
                Bitmap d = BitmapFactory.decodeFile(sku.localDesignPath); Bitmap g = sku.localGoldenPath != null && new File(sku.localGoldenPath).exists() ? BitmapFactory.decodeFile(sku.localGoldenPath) : null;
                mainHandler.post(() -> { if (selectedSku != null && selectedSku.id == sku.id) { currentDesignBitmap = d; currentGoldenBitmap = g; refreshLeftReferencePane(null); overlayView.setPreviewGuide(currentDesignBitmap, sku.roiConfig); } skuAdapter.notifyDataSetChanged(); });
            } catch(Exception e) { mainHandler.post(() -> toast("图纸下载失败: " + e.getMessage())); }
        });
    }

    /**
     * Fetches the catalogue and saves it, reloads it through the repository, and downloads only
     * files not yet on disk. The fresh list is then posted to the UI, and pending offline records
     * are flushed. Any exception leaves the cached list in place and reports offline mode.
     */
    private void syncWithServerAsync(final boolean toastResult) {
        final String serverUrl = repo.getServerUrl(); tvSyncStatus.setText("正在同步受控图纸...");
        executor.execute(() -> {
            try {
                String json = ApiClient.getText(serverUrl + "/api/skus"); repo.saveCatalogJson(json); List<Models.SkuItem> skus = repo.loadCachedSkus();
                for (Models.SkuItem s : skus) {
                    File df = repo.getDesignFile(s); if (!df.exists() && s.designUrl != null && !s.designUrl.isEmpty()) { ApiClient.downloadToFile(serverUrl + s.designUrl, df); s.localDesignPath = df.getAbsolutePath(); }
                    if (s.goldenUrl != null && !s.goldenUrl.isEmpty()) { File gf = repo.getGoldenFile(s.id); if (!gf.exists()) { ApiClient.downloadToFile(serverUrl + s.goldenUrl, gf); s.localGoldenPath = gf.getAbsolutePath(); } }
                }
                mainHandler.post(() -> { 
                    // 刷新列表后保留当前选中的图纸
                    int selectedId = selectedSku == null ? -1 : selectedSku.id;
                    allSkus.clear(); allSkus.addAll(skus); applySkuFilter(); 
                    tvSyncStatus.setText("已同步 " + skus.size() + " 款受控图纸（断网可用）"); 
                    if (toastResult) toast("同步完成，共 " + skus.size() + " 款图纸");
                    Models.SkuItem matched = null; for (Models.SkuItem m : allSkus) if (m.id == selectedId) matched = m;
                    // An open review keeps its result, and golden mode stays on for the same
                    // drawing.
                    if (matched != null && inReviewMode) selectedSku = matched;
                    else if (matched != null) { String mode = inspectMode; selectSku(matched); if ("golden".equals(mode) && matched.localGoldenPath != null) { inspectMode = mode; updateTopStatusUi(); refreshLeftReferencePane(null); } }
                    else if (!allSkus.isEmpty()) { selectSku(allSkus.get(0)); skuDrawerBackdrop.setVisibility(View.GONE); }
                });
                // Queued after the UI post, so offline records upload only once the catalogue
                // request has succeeded.
                flushPendingRecordsAsync(false);
            } catch(Exception e) { mainHandler.post(() -> { tvSyncStatus.setText("离线缓存模式 · 本地 " + allSkus.size() + " 款可用"); if (toastResult) toast("未连上后台 (" + serverUrl + ")，已使用离线缓存"); }); }
        });
    }

    // =================== 拍照与比对 ===================

    private void triggerCaptureAndInspect() {
        if (busyInspecting) return;
        if (standaloneMode) {
            if (standaloneRefBitmap == null) { toast("请先点左上角「选设计图/原图」"); return; }
        } else if (selectedSku == null || selectedSku.localDesignPath == null) {
            toast("请先点左上角「选受控图纸」"); return;
        }
        // With anti-shake on, capture waits 500 ms after the press so the hand-held tremor
        // settles. With it off, the delay is 0 and the capture runs on the next looper pass.
        int delay = antiShakeDelay ? 500 : 0;
        busyInspecting = true;
        if (delay > 0) {
            if (!standaloneMode) btnCaptureSplit.setText("稳拍中...");
            btnFsCapture.setText("稳拍中...");
        }

        mainHandler.postDelayed(() -> {
            if (!standaloneMode) btnCaptureSplit.setText("比对中...");
            btnFsCapture.setText("比对中...");
            // The capture result is posted into runOfflineInspection, which sets busyInspecting
            // again for the comparison. On error, the flag is cleared and the labels restored.
            cameraController.captureStill(new Camera2Controller.CaptureCallback() {
                @Override public void onCaptured(Bitmap bitmap, byte[] jpegBytes) {
                    mainHandler.post(() -> { busyInspecting = false; runOfflineInspection(bitmap, jpegBytes); });
                }
                @Override public void onError(String message) { mainHandler.post(() -> { busyInspecting = false; resetCaptureButtons(); toast(message); }); }
            });
        }, delay);
    }

    /**
     * Restores the idle labels that triggerCaptureAndInspect changed to "steadying" and
     * "comparing".
     */
    private void resetCaptureButtons() {
        btnCaptureSplit.setText(standaloneMode ? "相册选实拍图" : "直接拍");
        btnFsCapture.setText("拍照比对");
    }

    // =================== 拍一张实拍并保存为本批标准样 ===================
    private void captureAndSaveGoldenSample() {
        if (selectedSku == null) { toast("请先选择图纸"); return; }
        cameraController.captureStill(new Camera2Controller.CaptureCallback() {
            @Override public void onCaptured(Bitmap bitmap, byte[] jpegBytes) {
                saveGoldenForCurrentSku(jpegBytes);
            }
            @Override public void onError(String message) { mainHandler.post(() -> toast(message)); }
        });
    }

    private void promoteLastPhotoToGolden() {
        if (selectedSku == null || lastCapturedJpeg == null) return;
        saveGoldenForCurrentSku(lastCapturedJpeg);
    }

    /**
     * The selected SKU is captured first so a later reselection cannot redirect the save. A failed
     * local save stops with a toast. Upload failure is swallowed, so only the toast differs.
     * Afterwards the screen switches to golden mode if that SKU is still selected.
     */
    private void saveGoldenForCurrentSku(byte[] jpegBytes) {
        final Models.SkuItem current = selectedSku;
        executor.execute(() -> {
            try { repo.saveGoldenBytes(current.id, jpegBytes); } catch (Exception e) { mainHandler.post(() -> toast("标准样保存失败: " + e.getMessage())); return; }
            current.localGoldenPath = repo.getGoldenFile(current.id).getAbsolutePath();
            Bitmap gBmp = BitmapFactory.decodeFile(current.localGoldenPath); boolean uploadedGolden = false;
            try { ApiClient.uploadGoldenPhoto(repo.getServerUrl(), current.id, jpegBytes); uploadedGolden = true; } catch (Exception ignored) {}
            final boolean upOk = uploadedGolden;
            mainHandler.post(() -> { if (selectedSku != null && selectedSku.id == current.id) { currentGoldenBitmap = gBmp; inspectMode = "golden"; } updateTopStatusUi(); if (inFullscreenCamera) exitFullscreenCamera(); refreshLeftReferencePane(null); skuAdapter.notifyDataSetChanged(); toast(upOk ? "已设为本批标准实拍样并同步到后台" : "已保存为本机本批标准实拍样"); });
        });
    }

    /** 核心视觉比对动作与联动展示 */
    private void runOfflineInspection(Bitmap photoBitmap, byte[] rawJpegBytes) {
        // Standalone comparison always uses "design" mode, an empty ROI, "normal" sensitivity and
        // no expected barcode, since no SKU settings exist.
        if (standaloneMode) {
            if (standaloneRefBitmap == null) return;
            busyInspecting = true;
            lastCapturedJpeg = rawJpegBytes;
            final Bitmap baseRef = standaloneRefBitmap;
            executor.execute(() -> {
                try {
                    RgbImage refRgb = bitmapToRgb(baseRef); RgbImage photoRgb = bitmapToRgb(photoBitmap);
                    VisionEngine.RoiConfig emptyRoi = new VisionEngine.RoiConfig(); 
                    VisionEngine.Thresholds normalThresholds = VisionEngine.Thresholds.forSensitivity("normal");
                    VisionEngine.InspectionResult res = VisionEngine.inspect(refRgb, photoRgb, "design", emptyRoi, normalThresholds, "");
                    
                    // Converting results back to bitmaps happens on the worker, so the main thread
                    // only swaps references and builds the review layout.
                    Bitmap alignedBmp = rgbToBitmap(res.alignedPhoto); Bitmap refBmp = rgbToBitmap(res.refWork); Bitmap overlayBmp = rgbToBitmap(res.overlayImage);
                    mainHandler.post(() -> {
                        busyInspecting = false; resetCaptureButtons(); lastResult = res; reviewAlignedBmp = alignedBmp; reviewRefBmp = refBmp; reviewOverlayBmp = overlayBmp;
                        if (inFullscreenCamera) exitFullscreenCamera();
                        enterSplitReviewMode(res);
                    });
                } catch (Exception e) { mainHandler.post(() -> { busyInspecting = false; resetCaptureButtons(); toast("比对失败: " + e.getMessage()); }); }
            });
            return;
        }

        if (selectedSku == null) return;
        busyInspecting = true; lastCapturedJpeg = rawJpegBytes; final Models.SkuItem sku = selectedSku; String effectiveMode;
        // Golden mode is used only if the golden file still exists. Otherwise the comparison
        // silently falls back to the design drawing even when inspectMode says "golden".
        if ("golden".equals(inspectMode) && sku.localGoldenPath != null && new File(sku.localGoldenPath).exists()) effectiveMode = "golden";
        else effectiveMode = "design";
        final String baseFilePath = "golden".equals(effectiveMode) ? sku.localGoldenPath : sku.localDesignPath;

        executor.execute(() -> {
            try {
                // The base image is decoded from disk inside the task. A missing or corrupt file
                // becomes an exception and shows the failure toast.
                Bitmap baseBitmap = BitmapFactory.decodeFile(baseFilePath); if (baseBitmap == null) throw new Exception("基准图加载失败");
                VisionEngine.InspectionResult res = VisionEngine.inspect(bitmapToRgb(baseBitmap), bitmapToRgb(photoBitmap), effectiveMode, sku.roiConfig, sku.thresholds, sku.barcode);
                
                Bitmap alignedBmp = rgbToBitmap(res.alignedPhoto); Bitmap refBmp = rgbToBitmap(res.refWork); Bitmap overlayBmp = rgbToBitmap(res.overlayImage);
                mainHandler.post(() -> { busyInspecting = false; resetCaptureButtons(); lastResult = res; reviewAlignedBmp = alignedBmp; reviewRefBmp = refBmp; reviewOverlayBmp = overlayBmp; if (inFullscreenCamera) exitFullscreenCamera(); enterSplitReviewMode(res); });
            } catch (Exception e) { mainHandler.post(() -> { busyInspecting = false; resetCaptureButtons(); toast("比对失败: " + e.getMessage()); }); }
        });
    }

    // =================== 左右并排复核面板装配 ===================

    private void enterSplitReviewMode(VisionEngine.InspectionResult rz) {
        // Each new result starts on layer 0 with empty notes, so notes from a previous review are
        // never submitted with this one.
        inReviewMode = true; reviewLayer = 0; pendingNotes = "";
        splitPreviewBar.setVisibility(View.GONE); reviewBar.setVisibility(View.VISIBLE);

        // 联网主模式 vs 单机模式的底栏差异呈现
        if (standaloneMode) {
            // Standalone review hides OK/NG submission because no server record exists. It offers
            // re-picking the reference instead.
            btnSubmitOk.setVisibility(View.GONE); btnSubmitNg.setVisibility(View.GONE);
            btnStandalonePickRef.setVisibility(View.VISIBLE);
            btnRetake.setText("继续对比");
        } else {
            btnSubmitOk.setVisibility(View.VISIBLE); btnSubmitNg.setVisibility(View.VISIBLE);
            btnStandalonePickRef.setVisibility(View.GONE);
            btnRetake.setText("重拍");
        }

        // 左侧显示基准图并标出疵点
        leftRefView.setReferenceView(reviewRefBmp, rz.defects);
        refreshReviewLayer(); // 右侧按当前图层显示

        // Banner colour follows the verdict string. Any value other than "OK" or "WARN" is treated
        // as NG.
        if ("OK".equals(rz.verdict)) {
            tvVerdictBanner.setBackgroundColor(Color.rgb(21, 128, 61));
            tvVerdictBanner.setText("[合格 OK] 未发现印刷异常" + (!rz.barcodeDecoded.isEmpty() ? "（条码 " + rz.barcodeDecoded + " 一致）" : ""));
        } else if ("WARN".equals(rz.verdict)) {
            tvVerdictBanner.setBackgroundColor(Color.rgb(180, 83, 9));
            tvVerdictBanner.setText("[工艺预警 WARN] 发现 " + rz.warnCount + " 处轻微偏差（点击标记框 1:1 放大）");
        } else {
            tvVerdictBanner.setBackgroundColor(Color.rgb(185, 28, 28));
            tvVerdictBanner.setText("[不合格 NG] 发现 " + rz.hardCount + " 处异常（点击红框 1:1 放大查看）");
        }

        // 疵点按钮条
        llDefectChips.removeAllViews();
        // One chip per defect: HARD defects are red, all others amber. Each chip opens the zoom
        // dialog for the defect captured by its own lambda.
        if (rz.defects.isEmpty()) {
            hsvDefects.setVisibility(View.GONE);
        } else {
            hsvDefects.setVisibility(View.VISIBLE);
            for (VisionEngine.Defect d : rz.defects) {
                Button chip = new Button(this);
                boolean isH = "HARD".equals(d.severity);
                chip.setText("#" + d.id + " " + d.label); chip.setAllCaps(false); chip.setTextSize(12f); chip.setPadding(16, 0, 16, 0);
                chip.setTextColor(isH ? Color.rgb(185, 28, 28) : Color.rgb(180, 83, 9));
                chip.setBackgroundColor(isH ? Color.rgb(254, 226, 226) : Color.rgb(254, 243, 199));
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT); cp.setMargins(0, 0, 8, 0);
                chip.setLayoutParams(cp);
                chip.setOnClickListener(v -> showDefectZoomDialog(d));
                llDefectChips.addView(chip);
            }
        }
    }

    /**
     * Reads lastResult.defects, so it must only run after a result is stored. Both layers share
     * the same defect markers drawn over different images.
     */
    private void refreshReviewLayer() {
        if (reviewLayer == 0) { tvRightHeader.setText("实拍比对结果（点击红框 1:1 放大）"); overlayView.setReviewResult(reviewAlignedBmp, lastResult.defects); }
        else { tvRightHeader.setText("红青透视叠加（红=基准 / 青=实拍）"); overlayView.setReviewResult(reviewOverlayBmp, lastResult.defects); }
    }

    private void exitReviewMode() {
        // Returns to live preview and restores the reference pane and ghost guide for the current
        // mode.
        inReviewMode = false; reviewBar.setVisibility(View.GONE); splitPreviewBar.setVisibility(View.VISIBLE); tvRightHeader.setText("实时取景");
        if (standaloneMode) { leftRefView.setReferenceView(standaloneRefBitmap, null); overlayView.setPreviewGuide(standaloneRefBitmap, new VisionEngine.RoiConfig()); }
        else if (selectedSku != null) { refreshLeftReferencePane(null); overlayView.setPreviewGuide(currentDesignBitmap, selectedSku.roiConfig); }
    }

    /**
     * Crops the same box from the reference and the aligned photo in work-image coordinates,
     * padded and with a minimum size. For a defect at x 100–140, y 50–60: cx=120,
     * cw=max(40+80,170)=170 → l=35, r=205; cy=55, ch=max(10+50,80)=80 → t=15, b=95. The box is
     * clamped to workW×workH.
     */
    private void showDefectZoomDialog(VisionEngine.Defect d) {
        if (lastResult == null || lastResult.refWork == null || lastResult.alignedPhoto == null) return;
        int w = lastResult.workW, h = lastResult.workH; int cx = (d.x0 + d.x1) / 2, cy = (d.y0 + d.y1) / 2;
        int cw = Math.max(d.x1 - d.x0 + 80, 170), ch = Math.max(d.y1 - d.y0 + 50, 80);
        int l = Math.max(0, cx - cw / 2), r = Math.min(w, cx + cw / 2), t = Math.max(0, cy - ch / 2), b = Math.min(h, cy + ch / 2);
        View root = LayoutInflater.from(this).inflate(R.layout.dialog_defect_zoom, null);
        ((TextView) root.findViewById(R.id.tvZoomTitle)).setText("#" + d.id + " " + d.label); ((TextView) root.findViewById(R.id.tvZoomDetail)).setText(d.detail);
        ((ImageView) root.findViewById(R.id.ivZoomRef)).setImageBitmap(rgbToBitmap(lastResult.refWork.crop(l, t, r, b)));
        ((ImageView) root.findViewById(R.id.ivZoomPhoto)).setImageBitmap(rgbToBitmap(lastResult.alignedPhoto.crop(l, t, r, b)));
        new AlertDialog.Builder(this).setView(root).setPositiveButton("关闭", null).show();
    }

    // =================== 闭环上报接口与离线回退（带入批号） ===================

    private void onSubmitRecord(String finalVerdict) {
        // Fields are copied into finals before the task starts, so a reselection or a new capture
        // during the upload cannot change the record.
        if (selectedSku == null || lastResult == null) return;
        final Models.SkuItem sku = selectedSku; final VisionEngine.InspectionResult r = lastResult;
        final String batchNo = currentBatchNo;
        final byte[] jpegRaw = lastCapturedJpeg; final String notes = pendingNotes;
        // The evidence image is built on the main thread from the review bitmaps. When either
        // bitmap is missing, it is the aligned bitmap or null.
        final Bitmap sideEv = buildSideBySideEvidence(reviewRefBmp, reviewAlignedBmp, r);

        executor.execute(() -> {
            try {
                // Timestamps are stored in seconds; showLocalHistoryDialog multiplies by 1000 when
                // formatting.
                long ts = System.currentTimeMillis() / 1000L;
                JSONObject rec = new JSONObject();
                rec.put("sku_id", sku.id); rec.put("sku_code", sku.skuCode); rec.put("sku_name", sku.name);
                rec.put("sku_version", sku.version);
                rec.put("batch_no", batchNo); // 附带来料批次号
                rec.put("operator", repo.getOperator()); rec.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
                rec.put("mode", r.mode); rec.put("verdict", finalVerdict);
                rec.put("hard_defect_count", r.hardCount); rec.put("warn_defect_count", r.warnCount);
                rec.put("barcode_decoded", r.barcodeDecoded); rec.put("barcode_match", r.barcodeMatch);
                rec.put("elapsed_ms", r.elapsedMs); rec.put("notes", notes); rec.put("created_at", ts);

                JSONObject met = new JSONObject();
                met.put("max_faint_ghosting", r.maxFaintGhosting); met.put("worst_blur_drop_pct", r.worstBlurDropPct);
                met.put("worst_ink_fade_pct", r.worstInkFadePct); met.put("main_delta_e", r.mainDeltaE);
                rec.put("metrics", met);

                JSONArray defArr = new JSONArray();
                for (VisionEngine.Defect d : r.defects) {
                    JSONObject dej = new JSONObject(); dej.put("id", d.id); dej.put("severity", d.severity); dej.put("type", d.type); dej.put("label", d.label); dej.put("detail", d.detail); defArr.put(dej);
                }
                rec.put("defects", defArr);

                if (sideEv != null) {
                    ByteArrayOutputStream evBos = new ByteArrayOutputStream(); sideEv.compress(Bitmap.CompressFormat.JPEG, 85, evBos);
                    rec.put("annotated_base64", Base64.encodeToString(evBos.toByteArray(), Base64.NO_WRAP));
                }
                // The raw photo is attached only when it is non-empty and under 4 × 1024 × 1024 =
                // 4,194,304 bytes.
                if (jpegRaw != null && jpegRaw.length > 0 && jpegRaw.length < 4 * 1024 * 1024) rec.put("photo_base64", Base64.encodeToString(jpegRaw, Base64.NO_WRAP));

                String body = rec.toString(); boolean uploadServer = false;
                // A failed post queues the exact JSON body in the repository.
                // flushPendingRecordsAsync later resends it unchanged.
                try { ApiClient.postJson(repo.getServerUrl() + "/api/records", body); uploadServer = true; }
                catch (Exception netEx) { repo.enqueuePendingRecord(body); }

                // A local history entry is written whether or not the upload worked. Its synced
                // flag records which case happened.
                JSONObject hist = new JSONObject(); hist.put("time", ts); hist.put("sku_code", sku.skuCode); hist.put("batch_no", batchNo); hist.put("verdict", finalVerdict); hist.put("hard", r.hardCount); hist.put("warn", r.warnCount); hist.put("synced", uploadServer); hist.put("notes", notes);
                repo.appendLocalHistory(hist);

                final boolean up = uploadServer;
                mainHandler.post(() -> { updateTopStatusUi(); toast(up ? "已保存 (" + finalVerdict + ") 到来料检系统" : "离线已保存，联网后自动补传"); exitReviewMode(); });
            } catch (Exception e) { mainHandler.post(() -> toast("保存失败: " + e.getMessage())); }
        });
    }

    /**
     * Uploads queued records one file at a time and deletes each only after its post succeeds. The
     * first failure stops the loop, so the remaining files stay queued for the next attempt.
     */
    private void flushPendingRecordsAsync(final boolean notify) {
        executor.execute(() -> {
            File[] files = repo.getPendingRecordFiles(); int uploadedCount = 0;
            for (File f : files) { try { String jb = new String(LocalRepository.readBytes(f), StandardCharsets.UTF_8); ApiClient.postJson(repo.getServerUrl() + "/api/records", jb); f.delete(); uploadedCount++; } catch (Exception e) { break; } }
            final int ct = uploadedCount;
            mainHandler.post(() -> { updateTopStatusUi(); if (notify) toast(ct > 0 ? "已补传 " + ct + " 条离线记录" : "暂无待补传记录或网络未通"); });
        });
    }

    /**
     * Refreshes the top bar text. In connected mode it also shows the pending upload count on the
     * More button, e.g. "更多 (3)" with three queued files.
     */
    private void updateTopStatusUi() {
        if (standaloneMode) {
            tvActiveSku.setText(standaloneRefBitmap != null ? "单机对比 · " + standaloneRefName : "单机独立模式 · 请先选原图");
            tvModeTag.setText("仅出结果"); btnMoreMenu.setText("更多");
            return;
        }
        if (selectedSku != null) tvActiveSku.setText(selectedSku.skuCode + "  v" + selectedSku.version);
        else tvActiveSku.setText("已连服务端 · 请选受控图纸");
        String modeName = "design".equals(inspectMode) ? "设计图首检" : "本批标准样";
        String batchPart = currentBatchNo.isEmpty() ? modeName : modeName + " · " + currentBatchNo;
        tvModeTag.setText(batchPart);
        int pe = repo.getPendingRecordFiles().length;
        btnMoreMenu.setText(pe > 0 ? "更多 (" + pe + ")" : "更多");
    }

    /** 本机保存的检验记录（最多显示 30 条） */
    private void showLocalHistoryDialog() {
        // Lists at most the first 30 entries of the stored array. Each row shows verdict, time,
        // SKU code, optional batch number and sync state.
        JSONArray arr = repo.loadLocalHistory(); if (arr.length() == 0) { toast("本机暂无已保存记录"); return; }
        int showCount = Math.min(arr.length(), 30); String[] items = new String[showCount]; SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
        for (int i = 0; i < showCount; i++) { JSONObject o = arr.optJSONObject(i); String t = fmt.format(new Date(o.optLong("time") * 1000)); String syncTag = o.optBoolean("synced") ? "已入库✓" : "待补传"; String bNo = o.optString("batch_no"); items[i] = String.format("[%s] %s | %s%s | %s", o.optString("verdict"), t, o.optString("sku_code"), bNo.isEmpty() ? "" : "(" + bNo + ")", syncTag); }
        new AlertDialog.Builder(this).setTitle("本机来料检记录").setItems(items, null).setNeutralButton("补传离线队列", (d, w) -> flushPendingRecordsAsync(true)).setPositiveButton("关闭", null).show();
    }

    /**
     * The operator name is saved as soon as "connect" is pressed. The address is saved only if the
     * diagnosis passes.
     */
    private void showServerSettingsDialog() {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(44, 20, 44, 10);
        TextView t1 = new TextView(this); t1.setText("后台服务器地址:"); EditText eu = new EditText(this); eu.setText(repo.getServerUrl());
        TextView t2 = new TextView(this); t2.setText("检验员姓名:"); EditText eo = new EditText(this); eo.setText(repo.getOperator());
        l.addView(t1); l.addView(eu); l.addView(t2); l.addView(eo);
        new AlertDialog.Builder(this).setTitle("后台与检验员设置").setView(l)
                .setPositiveButton("检测并连接", (d, w) -> { repo.setOperator(eo.getText().toString()); connectToServerWithDiagnostics(eu.getText().toString(), false); })
                .setNeutralButton("扫码连接", (d, w) -> launchQrScanner())
                .setNegativeButton("取消", null).show();
    }

    // ======== 位图转换与证据图拼接 ========

    private static RgbImage bitmapToRgb(Bitmap src) { Bitmap im = src.getConfig() != Bitmap.Config.ARGB_8888 ? src.copy(Bitmap.Config.ARGB_8888, false) : src; int w = im.getWidth(), h = im.getHeight(); int[] px = new int[w * h]; im.getPixels(px, 0, w, 0, 0, w, h); return new RgbImage(w, h, px); }
    /**
     * Builds an ARGB_8888 bitmap from the packed pixel array, with the row stride equal to the
     * image width.
     */
    private static Bitmap rgbToBitmap(RgbImage rgb) { Bitmap bmp = Bitmap.createBitmap(rgb.width, rgb.height, Bitmap.Config.ARGB_8888); bmp.setPixels(rgb.pixels, 0, rgb.width, 0, 0, rgb.width, rgb.height); return bmp; }

    /**
     * Draws the reference and aligned photo side by side under a 40 px caption strip with a 12 px
     * gap. For 800×600 inputs, the output is 1612×640. Defect boxes are offset by the caption
     * height on both halves, and by width plus gap on the right.
     */
    private static Bitmap buildSideBySideEvidence(Bitmap ref, Bitmap aligned, VisionEngine.InspectionResult rz) {
        if (ref == null || aligned == null) return aligned; int w = aligned.getWidth(), h = aligned.getHeight(); int gap = 12; int headH = 40;
        Bitmap out = Bitmap.createBitmap(w * 2 + gap, h + headH, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(out); canvas.drawColor(Color.rgb(24, 32, 48));
        Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG); txt.setColor(Color.WHITE); txt.setTextSize(22f); txt.setFakeBoldText(true); canvas.drawText("1. 基准图", 12, 28, txt); canvas.drawText("2. 实拍对齐 (" + rz.verdict + " · " + rz.elapsedMs + "ms)", w + gap + 12, 28, txt);
        int ty = headH; canvas.drawBitmap(ref, 0, ty, null); canvas.drawBitmap(aligned, w + gap, ty, null);
        Paint st = new Paint(Paint.ANTI_ALIAS_FLAG); st.setStyle(Paint.Style.STROKE); st.setStrokeWidth(4f); Paint fi = new Paint(Paint.ANTI_ALIAS_FLAG); fi.setStyle(Paint.Style.FILL);
        // Each defect gets a blue box on the reference half and a red (HARD) or amber box on the
        // photo half. A filled badge with its number sits above the photo box, kept below the
        // caption strip.
        for (VisionEngine.Defect d : rz.defects) { boolean isH = "HARD".equals(d.severity); st.setColor(Color.rgb(59, 130, 246)); canvas.drawRect(d.x0 - 6, d.y0 + headH - 6, d.x1 + 6, d.y1 + headH + 6, st); int col = isH ? Color.rgb(239, 68, 68) : Color.rgb(245, 158, 11); st.setColor(col); float x0 = d.x0 + w + gap - 6, y0 = d.y0 + headH - 6; canvas.drawRect(x0, y0, d.x1 + w + gap + 6, d.y1 + headH + 6, st); fi.setColor(col); float bx = x0, by = Math.max(headH, y0 - 26); canvas.drawRect(bx, by, bx + 36, by + 24, fi); canvas.drawText("#" + d.id, bx + 4, Math.max(59, y0 - 7), txt); }
        return out;
    }

    private void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }

    /**
     * Renders filteredSkus. The row id is the SKU id, and the currently selected SKU is tinted.
     */
    private class SkuAdapter extends BaseAdapter {
        @Override public int getCount() { return filteredSkus.size(); }
        @Override public Object getItem(int p) { return filteredSkus.get(p); }
        @Override public long getItemId(int p) { return filteredSkus.get(p).id; }
        @Override public View getView(int p, View cv, ViewGroup pa) {
            View v = cv == null ? LayoutInflater.from(MainActivity.this).inflate(R.layout.item_sku, pa, false) : cv; Models.SkuItem s = filteredSkus.get(p);
            v.setBackgroundColor((selectedSku != null && selectedSku.id == s.id) ? Color.rgb(239, 246, 255) : Color.WHITE);
            ImageView iv = v.findViewById(R.id.ivSkuThumb); TextView ca = v.findViewById(R.id.tvSkuCode); TextView na = v.findViewById(R.id.tvSkuName); TextView me = v.findViewById(R.id.tvSkuMeta);
            ca.setText(s.skuCode + "  v" + s.version); na.setText(s.name); me.setText((s.localDesignPath != null ? "离线可用" : "待下载") + (s.localGoldenPath != null ? " · 有标准样" : ""));
            // Thumbnails decode at a quarter of each dimension (inSampleSize 4) to keep list
            // memory low. A missing file clears a recycled thumbnail.
            if (s.localDesignPath != null && new File(s.localDesignPath).exists()) { BitmapFactory.Options op = new BitmapFactory.Options(); op.inSampleSize = 4; iv.setImageBitmap(BitmapFactory.decodeFile(s.localDesignPath, op)); } else iv.setImageBitmap(null); return v;
        }
    }
}
