/*
 * Hosts the app's single screen: it swaps a content fragment (home, course box, lecture list,
 * downloads, settings) and one of two bottom navigation bars. A deep link's host picks the first
 * screen, both on launch and when a running instance gets a new intent, and the push-registration
 * and badge-count links also run side jobs. switchFragment is the one path for changing screens:
 * it records the previous and current screen ids, routes back presses to the shown fragment, and
 * re-highlights both bars. Saved LMS playback records are posted to their server at startup and
 * deleted once the server answers with "ok".
 */
package kr.ac.obrovik.player;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.ac.obrovik.player.fragments.CourseFragment;
import kr.ac.obrovik.player.fragments.DownloadManager6;
import kr.ac.obrovik.player.fragments.HomeFragment;
import kr.ac.obrovik.player.fragments.LectureFragment;
import kr.ac.obrovik.player.fragments.SettingsFragment;
import kr.ac.obrovik.player.interfaces.IBackPressedListener;
import kr.ac.obrovik.player.utils.PreferenceUtil;
import kr.ac.obrovik.player.widgets.Util;
import kr.ixtevio.lib.zoneplayer.data.BaseProvider;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.LMSProvider;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.network.CustomHTTPClient;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * ZonePlayer SDK 라이브러리 기반 다운로드 관련 초기 작업
 */
public class MainActivity extends AppCompatActivity implements IntentDataDefine, AppInterface {

    /**
     * Bundle keys shared with the fragments: KEY_INTENT carries a parsed Intent to the download
     * and course screens, and KEY_ARG_WEB_URL carries a query string to the home screen.
     */
    public static final String KEY_REQUEST_URL = "request-url";
    public static final String KEY_DELETE_URL = "delete-url";
    public static final String KEY_INTENT = "intent";
    public static final String KEY_ARG_WEB_URL = "web_url";

    //홈 메뉴
    public static final int ID_HOME     = 1;
    public static final int ID_DOWNLOAD = 2;
    public static final int ID_SETTINGS = 3;

    //강좌 목록과 강의 목록
    public static final int ID_BOX_COURSE = 11;
    public static final int ID_BOX_LECTURE = 12;


    /**
     * Static, so both nested bottom bars read the shown screen's id without an activity reference;
     * switchFragment updates it on every switch.
     */
    public static int CURRENT_ID = ID_HOME;
    /**
     * Screen shown before the last switch; the course box uses it to pick its enter animation.
     */
    int PRE_ID = ID_BOX_COURSE;

    /**
     * Static, so a web view state handed over through setWebViewState outlives this activity
     * instance until it is replaced.
     */
    private static Bundle mWVState;

    /**
     * Request code for the overlay-permission settings screen opened by startOverlayWindowService.
     */
    public static final int REQUEST_CODE = 1004;

    //intent 데이터로 넘겨줄것들
    private static final String CLIENT_ID = "102";

    //메인 하단 네비게이션 프래그먼트
    public MainBottomFragment bottomFragment;

    //다운로드 하단 네비게이션 프래그먼트
    public DownloadBottomFragment downloadBottomFragment;

    //다운로드 화면 여부 : 강좌, 강의목록, 다운로드
    public boolean isDownloadMain;

    //백 키 시 필요
    private IBackPressedListener mBackPressedListener;

    /**
     * Non-null only while the first-run tap-target tour runs; onBackPressed ignores back presses
     * until the tour ends and clears it.
     */
    public TapTargetSequence tapTargetSequence;

    View ivHome;
    public TextView tvUserId;

    private ContentsDatabase2 mDB;


    /**
     * Bound to the main looper when the activity is built, so switchFragmentDelay runs its switch
     * on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Stays false until the first home screen is shown, so the home screen shown at launch appears
     * without a slide animation.
     */
    boolean isCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The database is also fetched again in existCourseInfo before course lookups.
        mDB = ContentsDatabase2.getInstance(getApplicationContext());

        initView();

        // 권한 요청
        String[] permissions = null;
        // Android 13 and later need the separate media read permissions; older releases ask for
        // external storage write. Both ranges below Android 13 request the same two permissions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[] {
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.CAMERA
            };
        }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            permissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA

            };
        }else{
            permissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA

            };
        }

            // Permission results only matter on denial, when a toast lists the denied permissions;
            // granting needs no follow-up here.
            TedPermission.create()
                    .setDeniedMessage(getString(R.string.message_permission_alert))
                    .setPermissions(permissions)
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {

                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            Lib.toaster(MainActivity.this, getString(R.string.message_permission_need) + " " + deniedPermissions.toString());
                        }

                    })
                    .check();

        Intent intent = getIntent();
        // A launch with no data URI opens the home screen; otherwise the URI host chooses the
        // first screen.
        if (intent != null && null != intent.getData()) {

            // A pending download request is kept as an intent URI string by
            // DownloadRequestActivity. It is parsed and then cleared, so it is handed to the
            // download screen once only.
            if (StringUtil.equals(intent.getData().getHost(), getString(R.string.host_download_working))) {

                String downloadIntent = DownloadRequestActivity.getDownloadReq(getApplicationContext());
                if (StringUtil.isNotBlank(downloadIntent)) {

                    Intent dIntent = null;
                    try {
                        // If parsing fails, dIntent stays null and the download screen gets a
                        // bundle holding a null intent.
                        dIntent = Intent.parseUri(downloadIntent, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException ex) {
                        ex.printStackTrace();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelable(KEY_INTENT, dIntent);

                    // Clearing the stored request before switching screens keeps a later
                    // download-host link from replaying the same request.
                    DownloadRequestActivity.setDownloadReq(getApplicationContext(), "");

                    switchFragment(MainActivity.ID_DOWNLOAD, bundle);
                } else {
                    switchFragment(MainActivity.ID_DOWNLOAD, null);
                }

            } else if (StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_push_registration))) {
                // The user id from the link is stored first, so registrationKey and later screens
                // can read it from preferences.
                String userID = intent.getData().getQueryParameter("userid");
                PreferenceUtil.getInstance(getApplicationContext()).putString(PreferenceKey.USER_ID, userID);
                registrationKey(userID);

                Lib.toaster(getApplicationContext(), getString(R.string.message_welcome_user, userID));
                switchFragment(ID_HOME, null);

            } else if (StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_badge_count))) {
                //넘어온 count 값으로 배지를 변경한다.
                String count = intent.getData().getQueryParameter("count");

                // setBadge treats a missing or non-numeric count as 0.
                setBadge(count);
                switchFragment(ID_HOME, null);

            } else if (StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_course_list))) {

                //요청된 강좌 정보가 저장되어 있는지 확인한다.
                boolean exist = existCourseInfo(intent);
                // The course box opens only if a saved course matches the link's site-id and
                // course-id; otherwise a toast explains and the home screen opens.
                if(!exist){
                    Lib.toaster(getApplicationContext(), getResources().getString(R.string.message_no_course_data));
                }
                switchFragment(exist ? ID_BOX_COURSE : ID_HOME, null);


            } else if (StringUtil.equals(intent.getData().getHost(), getString(R.string.host_web_url))) {
                //홈프레그먼트에 넣어준다.
                String noKeyURL = intent.getData().getEncodedQuery();
                // The raw encoded query, still percent-escaped, is passed on for
                // HomeFragment.getInstance to load.
                Bundle bundle = new Bundle();
                bundle.putString(KEY_ARG_WEB_URL, noKeyURL);

                switchFragment(ID_HOME, bundle);

            }
        } else {
            switchFragment(ID_HOME, null);
        }

        //저장된 LMS 데이터가 있으면 전송한다.
        if(Lib.isNetworkAvailable(getApplicationContext())) {
            // Saved LMS records are sent only when a network is up; the rest stay stored for a
            // later launch.
            requestSavedLmsData();
        }


    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Same host routing as onCreate, with these differences: a course-list link is not
        // handled, and push registration and badge updates leave the current screen in place.
        super.onNewIntent(intent);

        if (intent != null && null != intent.getData()) {

            if (StringUtil.equals(intent.getData().getHost(), getString(R.string.host_download_working))) {

                String downloadIntent = DownloadRequestActivity.getDownloadReq(getApplicationContext());
                if (StringUtil.isNotBlank(downloadIntent)) {

                    Intent dIntent = null;
                    try {
                        dIntent = Intent.parseUri(downloadIntent, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException ex) {
                        ex.printStackTrace();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelable(KEY_INTENT, dIntent);
                    DownloadRequestActivity.setDownloadReq(getApplicationContext(), "");
                    switchFragment(MainActivity.ID_DOWNLOAD, bundle);
                } else {
                    switchFragment(MainActivity.ID_DOWNLOAD, null);
                }

            } else if (StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_push_registration))) {
                String userID = intent.getData().getQueryParameter("userid");

                PreferenceUtil.getInstance(getApplicationContext()).putString(PreferenceKey.USER_ID, userID);
                registrationKey(userID);

                Lib.toaster(getApplicationContext(), getString(R.string.message_welcome_user, userID));

            } else if (StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_badge_count))) {
                //넘어온 count 값으로 배지를 변경한다.
                String count = intent.getData().getQueryParameter("count");

                setBadge(count);

            } else if (StringUtil.equals(intent.getData().getHost(), getString(R.string.host_web_url))) {
                //홈프레그먼트에 넣어준다.
                String noKeyURL = intent.getData().getEncodedQuery();
                Bundle bundle = new Bundle();
                bundle.putString(KEY_ARG_WEB_URL, noKeyURL);

                switchFragment(ID_HOME, bundle);

            }
        } else {
            switchFragment(ID_HOME, null);
        }

    }

    @Override
    public void onBackPressed() {
        // While the tap-target tour is showing, back presses are swallowed so the tour cannot be
        // skipped this way.
        if (null != tapTargetSequence) return;

            // The listener is the fragment last put in place by switchFragment; with none, the
            // system default back handling runs, which can close the activity.
            if(mBackPressedListener != null) {
                mBackPressedListener.onBackPressed();
            }else{
                super.onBackPressed();
            }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    void initView() {


        // This home icon sits in the activity layout, outside the bottom bars, and resets to the
        // home page from any screen.
        ivHome = findViewById(R.id.iv_home);
        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHomeProcess();
            }
        });


        tvUserId = findViewById(R.id.tv_user_id);

        // Both bars are built once and reused; switchFragment swaps them into layout_bottom as the
        // screen type changes.
        bottomFragment = new MainBottomFragment();
        downloadBottomFragment = new DownloadBottomFragment();


        // The download bar goes in first; the first call to switchFragment replaces it with the
        // main bar when the home screen is shown.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
        ft.replace(R.id.layout_bottom, downloadBottomFragment);
        ft.commit();


    }

    public void finishApplicationProcess() {
        //종료
        View vRoot = findViewById(R.id.layout_bottom);
        // First call shows a confirm snackbar for 4000 ms whose close action finishes the
        // activity; a call while it is showing dismisses it instead.
        if(Util.isSnack()){
            Util.dismissSnack();
        }else {
            Util.snack(vRoot, R.string.message_finish_confirm, 4000, R.string.close, v -> {
                finish();
            });
        }
    }

    public void switchFragmentDelay(int id, Bundle bundle) {
        // Runs switchFragment 200 ms later on the main thread, through the handler bound at
        // construction.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switchFragment(id, bundle);
            }
        }, 200);
    }

    public void switchFragment(int id, Bundle bundle) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The old fragment's back listener is dropped up front so a new one is set only by the
        // case for the chosen screen.
        if(mBackPressedListener != null){
            mBackPressedListener = null;
        }

        // PRE_ID is recorded before the switch statement so the course-box case sees the screen
        // being left. Example: lecture (12) to course box (11) gives PRE_ID 12 and a fade.
        PRE_ID = CURRENT_ID;
        CURRENT_ID = id;

        switch (id) {
            case ID_HOME:
                // Home is the only screen that clears isDownloadMain, which later selects the main
                // bar.
                isDownloadMain = false;
                String noKeyURL = null;
                if (null != bundle) {
                    noKeyURL = bundle.getString(KEY_ARG_WEB_URL);
                }

                HomeFragment homeFragment;
                // A non-blank web URL opens the home page at that address; otherwise the home
                // fragment's default page loads.
                if(StringUtil.isNotBlank(noKeyURL)) {
                    homeFragment = HomeFragment.getInstance(noKeyURL);
                }else{

                    homeFragment = HomeFragment.getInstance();
                }

                // The flag is set after the check, so only later returns to home slide in.
                if(isCreated) {
                    ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
                }
                isCreated = true;

                ft.replace(R.id.content, homeFragment);
                //백처리 있는 프래그먼트
                mBackPressedListener = homeFragment;

                break;
            case ID_DOWNLOAD:
                isDownloadMain = true;
                // The bundle goes to the download screen unchanged; it can be null or hold a
                // parsed download intent under KEY_INTENT.
                DownloadManager6 downloadFragment = DownloadManager6.getInstance(bundle);

                ft.replace(R.id.content, downloadFragment );

                //백처리 있는 프래그먼트
                mBackPressedListener = downloadFragment ;
                break;
            case ID_BOX_COURSE:
                isDownloadMain = true;
                Bundle bCourse = new Bundle();
                Intent intentCourse = makeCourseIntent(CLIENT_ID);
                bCourse.putParcelable(KEY_INTENT, intentCourse);

                CourseFragment courseFragment = CourseFragment.getInstance(bCourse);

                // Leaving the lecture list fades; leaving downloads or settings enters from the
                // left; any other screen, home included, enters from the right.
                if (PRE_ID == ID_BOX_LECTURE) {
                    ft.setCustomAnimations(R.anim.fade_in,R.anim.fade_out);
                } else if (PRE_ID == ID_DOWNLOAD || PRE_ID == ID_SETTINGS) {
                    ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                } else {
                    ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                }

                ft.replace(R.id.content, courseFragment);
                //백처리 있는 프래그먼트
                mBackPressedListener = courseFragment;
                break;
            case ID_BOX_LECTURE:

                isDownloadMain = true;

                LectureFragment lectureFragment = LectureFragment.getInstance(bundle);

                ft.setCustomAnimations(R.anim.fade_in,R.anim.fade_out);
                ft.replace(R.id.content, lectureFragment);
                //백처리 있는 프래그먼트
                mBackPressedListener = lectureFragment;
                break;
            case ID_SETTINGS:
                // Settings leaves isDownloadMain as it was, so it keeps the bar that was already
                // showing.
                SettingsFragment settingsFragment = new SettingsFragment();
                    ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                ft.replace(R.id.content, settingsFragment);
                //백처리 있는 프래그먼트
                mBackPressedListener = settingsFragment;
                break;
        }

        // The home screen has the page's bar; the box, downloads and settings have the download bar.
        Fragment bottom = isDownloadMain ? downloadBottomFragment : bottomFragment;
        // A bar already in layout_bottom is left in place; only a bar swap joins this transaction.
        if (!bottom.isAdded()) {
            ft.replace(R.id.layout_bottom, bottom);
            // A newly added bar has no views until it is created, so its highlight is set again
            // once the transaction commits.
            ft.runOnCommit(() -> {
                bottomFragment.setBottomMenu(CURRENT_ID);
                downloadBottomFragment.setBottomMenu(CURRENT_ID);
            });
        }

        // Allowing state loss lets a switch, such as a delayed one from switchFragmentDelay,
        // commit even after the activity state has been saved.
        ft.commitAllowingStateLoss();
        // Both bars are updated right away, but setBottomMenu returns early in a bar whose views
        // do not exist yet.
        bottomFragment.setBottomMenu(CURRENT_ID);
        downloadBottomFragment.setBottomMenu(CURRENT_ID);

    }

    public void goHomeProcess() {

        //초기화 해준다.
        switchFragment(ID_HOME, null);
        // After the home fragment is put in place, HomeFragment.goHome resets its page to the
        // start.
        HomeFragment.goHome();


    }



    // * 메인 하단 네비게이션
    public static class MainBottomFragment extends Fragment implements View.OnClickListener {

        View iv_home;
        View iv_back;
        View iv_refresh;
        View iv_box;
        View iv_settings;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_bottom_main, container, false);
            initView(view);
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            initTapTarget();
        }

        @Override
        public void onClick(View v) {

            // A click can arrive after the fragment is detached, when there is no activity to act
            // on.
            MainActivity activity = (MainActivity)getActivity();
            if(null == activity) return;

            switch (v.getId()) {
                case R.id.iv_home:
                    activity.goHomeProcess();
                    break;

                case R.id.iv_back:
                    // On the home screen, back steps the web page back; on any other screen it
                    // returns home.
                    if(CURRENT_ID == ID_HOME) {

                        HomeFragment.goBack();

                    }else{
                        activity.goHomeProcess();
                    }
                    break;
                case R.id.iv_refresh:
                    // Refresh only reloads the home page; on other screens it does nothing.
                    if(CURRENT_ID == ID_HOME) {
                        HomeFragment.refresh();
                    }
                    break;

                case R.id.iv_box:
                    activity.switchFragment(ID_BOX_COURSE, null);
                    break;

                case R.id.iv_settings:
                    activity.switchFragment(ID_SETTINGS, null);
                    break;
            }
        }

        private void initView(View view) {

            iv_home = view.findViewById(R.id.iv_home);
            iv_home.setOnClickListener(this);

            iv_back = view.findViewById(R.id.iv_back);
            iv_back.setOnClickListener(this);
            iv_refresh= view.findViewById(R.id.iv_refresh);
            iv_refresh.setOnClickListener(this);

            iv_box= view.findViewById(R.id.iv_box);
            iv_box.setOnClickListener(this);

            iv_settings = view.findViewById(R.id.iv_settings);
            iv_settings.setOnClickListener(this);

        }

        public void setBottomMenu(int menuId) {
            // Called before onCreateView has run, the views are still null and nothing is
            // highlighted.
            if (iv_home == null || iv_settings == null) return;
            iv_home.setBackgroundResource(R.color.gray_800);
            iv_settings.setBackgroundResource(R.color.gray_800);

            // Both icons are reset to gray_800 and the icon of the current screen is set to
            // gray_900; this bar highlights only home and settings.
            switch (menuId) {
                case ID_HOME:
                    iv_home.setBackgroundResource(R.color.gray_900);
                    break;
                case ID_SETTINGS:
                    iv_settings.setBackgroundResource(R.color.gray_900);
                    break;
            }
        }

        public void initTapTarget() {
            if(getActivity() == null) return;

            // The tour runs once: either end of the sequence sets USE_TAP_TARGET to true, and this
            // check skips it from then on.
            if (!PreferenceUtil.getInstance(getContext()).getBoolean(PreferenceKey.USE_TAP_TARGET, false)) {

                ((MainActivity)getActivity()).tapTargetSequence = new TapTargetSequence(getActivity()).targets(
                        TapTarget.forView(iv_home, getString(R.string.tap_target_home_title), getString(R.string.tap_target_home_desc))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.colorPrimary)
                                .outerCircleAlpha(0.90f)
                                .titleTextSize(20)
                                .titleTextColor(R.color.gray_100)
                                .descriptionTextSize(16)
                                .descriptionTextColor(R.color.gray_100)
                                .transparentTarget(true)
                                .cancelable(false)
                                .id(1),
                        TapTarget.forView(iv_box, getString(R.string.tap_target_box), getString(R.string.tap_target_box_desc))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.colorPrimary)
                                .outerCircleAlpha(0.90f)
                                .titleTextSize(20)
                                .titleTextColor(R.color.gray_100)
                                .descriptionTextSize(16)
                                .descriptionTextColor(R.color.gray_100)
                                .transparentTarget(true)
                                .cancelable(false)
                                .id(2)

                ).listener(new TapTargetSequence.Listener() {
                    // Finishing and cancelling do the same thing: the activity's field is cleared
                    // so back presses work again, and the tour is marked as seen.
                    @Override
                    public void onSequenceFinish() {
                        ((MainActivity)getActivity()).tapTargetSequence = null;
                        PreferenceUtil.getInstance(getContext()).putBoolean(PreferenceKey.USE_TAP_TARGET, true);
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        ((MainActivity)getActivity()).tapTargetSequence = null;
                        PreferenceUtil.getInstance(getContext()).putBoolean(PreferenceKey.USE_TAP_TARGET, true);
                    }
                });
                ((MainActivity)getActivity()).tapTargetSequence.start();

            }

        }

    }

    // * 다운로드 하단 네비게이션
    public static class DownloadBottomFragment extends Fragment implements View.OnClickListener {

        View ivHome;
        View ivBox;
        View ivDownload;
        View ivSettings;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_bottom_download, container, false);
            initView(view);
            return view;
        }

        @Override
        public void onClick(View v) {

            MainActivity activity = (MainActivity)getActivity();
            if(null == activity) return;

            switch (v.getId()) {
                case R.id.iv_home:

                    // Unlike the main bar, this home button switches screens without calling
                    // HomeFragment.goHome, so the home page is not reset to its start.
                    activity.switchFragment(ID_HOME, null);
                    break;

                case R.id.iv_back:
                    if(CURRENT_ID == ID_SETTINGS) {
                        activity.switchFragment(ID_BOX_COURSE, null);
                    }else{
                        activity.goHomeProcess();
                    }
                    break;


                case R.id.iv_box:
                    activity.switchFragment(ID_BOX_COURSE, null);
                    break;

                case R.id.iv_download:
                    activity.switchFragment(ID_DOWNLOAD, null);
                    break;

                case R.id.iv_settings:
                    activity.switchFragment(ID_SETTINGS, null);
                    break;
            }
        }

        private void initView(View view) {

            ivHome = view.findViewById(R.id.iv_home);
            ivBox = view.findViewById(R.id.iv_box);
            ivDownload = view.findViewById(R.id.iv_download);
            ivSettings = view.findViewById(R.id.iv_settings);

            ivHome.setOnClickListener(this);
            ivBox.setOnClickListener(this);
            ivDownload.setOnClickListener(this);
            ivSettings.setOnClickListener(this);

        }

        public void setBottomMenu(int menuId) {
            // Called before onCreateView, the views are null and nothing changes.
            if(ivHome == null || ivBox == null  || ivDownload == null || ivSettings == null) return;

            ivHome.setBackgroundResource(R.color.gray_800);
            ivBox.setBackgroundResource(R.color.gray_800);
            ivDownload.setBackgroundResource(R.color.gray_800);
            ivSettings.setBackgroundResource(R.color.gray_800);

            switch (menuId) {
                case ID_HOME:
                    ivHome.setBackgroundResource(R.color.gray_900);
                    break;
                case ID_DOWNLOAD:
                    ivDownload.setBackgroundResource(R.color.gray_900);
                    break;
                case ID_SETTINGS:
                    ivSettings.setBackgroundResource(R.color.gray_900);
                    break;
                // The course box and lecture list both highlight the box icon.
                case ID_BOX_COURSE:
                case ID_BOX_LECTURE:
                    ivBox.setBackgroundResource(R.color.gray_900);
                    break;
            }
        }

    }

    //강좌목록 화면 지정용 Intent를 만든다.

    private Intent makeCourseIntent(String clientId) {

        String courseUrl = String.format(getResources().getString(R.string.scheme_khcu) + "://courselist?site-id=%s&user-id=%s&request-url=%s&delete-url=%s&course-id=%s"
                , clientId, "", "", "", "");

        Intent intent = null;
        try {
            // If parsing throws, the method returns null and the course fragment gets a null
            // intent under KEY_INTENT.
            intent = Intent.parseUri(courseUrl, Intent.URI_INTENT_SCHEME);

            // The browser application id extra and the package restriction make the intent look
            // like it came from a browser link while resolving only within this app.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra("com.android.browser.application_id", getPackageName());
            intent.setPackage(getPackageName());

        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        }

        return intent;
    }

    public void startOverlayWindowService(Context context) {
        // On Android 6 and later, without overlay permission, the system screen for that
        // permission opens; with it already granted, or on older releases, nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * Whatever bundle is passed replaces the stored one, null included.
     */
    public static void setWebViewState(Bundle bundle){
        mWVState = bundle;
    }

    public static Bundle getWebViewState(){
        return mWVState;
    }


    private void registrationKey(String userID) {

        // If the package lookup fails, the version is sent as an empty string.
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        // The push key defaults to an empty string when none is stored, so registration still goes
        // out before a push key exists.
        HashMap<String, String> params = new HashMap<>();
        params.put(KEY_USER_ID, userID);
        params.put(KEY_PUSH_ID, PreferenceUtil.getInstance(getApplicationContext()).getString(PreferenceKey.PUSH_KEY, ""));
        params.put(KEY_DEVICE_ID, Lib.getAndroidID(getApplicationContext()));
        params.put(KEY_DEVICE_MODEL, android.os.Build.MODEL);
        params.put(KEY_DEVICE_APP_VER, versionName);
        params.put(KEY_DEVICE_OS, "android");

        boolean isPush = PreferenceUtil.getInstance(getApplicationContext()).getBoolean(PreferenceKey.USE_PUSH, false);
        // The push opt-in is sent as "1" or "0" from the USE_PUSH preference, which defaults to
        // off.
        params.put(KEY_USE, ((isPush) ? "1" : "0"));

        // The request is asynchronous and its outcome is only logged; a failed registration is not
        // retried here.
        CustomHTTPClient client = new CustomHTTPClient();
        client.getAsync(
                getResources().getString(R.string.url_key_registration), null, params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The callback runs off the caller's thread, so it only logs and touches
                        // no views.
                        if (response.isSuccessful()) {

                            String resBody = response.body().string();
                            Lib.log(resBody);

                        } else {
                            Lib.log(response.message());
                        }

                    }
                }
        );

    }

    private void setBadge(String count) {

        // The count falls back to 0 when parsing fails. Example: "5" gives 5, while "abc" or a
        // missing parameter (null) throws NumberFormatException and leaves 0.
        int badgeCount = 0;
        try {
            badgeCount = Integer.parseInt(count);
        } catch (NumberFormatException ignored) {

        }

        // Sent as a broadcast with the badge count and the SplashActivity class name built from
        // the package name; nothing here checks whether a receiver handles it.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", getPackageName());
        intent.putExtra("badge_count_class_name", getPackageName() + ".SplashActivity");
        sendBroadcast(intent);


    }

    //저장되어 있는 강좌 정보 중 intent의 course-id와 같은 강좌가 있는지 확인한다.
    private boolean existCourseInfo(Intent intent){
        // The database instance is fetched again before each lookup.
        mDB = ContentsDatabase2.getInstance(getApplicationContext());

        boolean isExist = false;
        // A null intent counts as no match.
        if(null == intent) return isExist;

        // Without a data URI, siteID stays null and the lookup runs with a null site id.
        String siteID = null == intent.getData() ? null : intent.getData().getQueryParameter("site-id");

        ArrayList<CourseInfoData> courses = mDB.getCourseInfoDataBySiteID(siteID);
        Uri uri = intent.getData();

        if(null != uri){
            String courseID = uri.getQueryParameter("course-id");
            // A link without course-id never matches; with one, the first saved course whose
            // courseID equals it ends the scan with true.
            if(null != courseID){
                for(int i=0; i < courses.size(); i++){
                    if(StringUtil.equals(courses.get(i).courseID, courseID)){
                        isExist = true;
                        break;
                    }
                }
            }
        }

        return isExist;
    }

    /**
     * Each saved playback record is posted to its own LMS URL, and a record is deleted only after
     * its own server replies with "ok"; others stay stored for the next launch.
     */
    void requestSavedLmsData(){
        LMSProvider provider = new LMSProvider(getApplicationContext());
        // The null first argument is passed to the provider's get; each call to onResult walks the
        // whole list it is given.
        provider.get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
            @Override
            public void onResult(List<LMSDTO> lmsDTOList) {
                for(LMSDTO lmsDTO : lmsDTOList){

                    // Records without an LMS URL are skipped and stay stored.
                    if(StringUtil.isBlank(lmsDTO.getLmsUrl()))continue;

                    // Each record gets its own handler, so a reply deletes only the record that
                    // was sent with it.
                    Handler handler = new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            int httpStatusCode = msg.arg1;
                            String response = null;
                            // A body is read only for status codes below 400 with result data
                            // present; otherwise response stays null and only the status is logged
                            // in debug mode.
                            if (httpStatusCode < 400 && null != msg.getData()) {

                                SimpleHttpResponse res = msg.getData().getParcelable(HttpUtil.ASYNC_RESULT);
                                if(null != res) {
                                    response = res.getHttpResponseBodyAsString();
                                    if (ConfigurationManager.getDebug(getApplicationContext()))
                                        Lib.log("response:" + response);
                                }

                            } else {
                                if (ConfigurationManager.getDebug(getApplicationContext()))
                                    Lib.log("httpStatusCode:" + httpStatusCode);
                            }

                            // The body is lowercased before the check, so "OK" and "ok" both count
                            // as success and the record is deleted.
                            if(StringUtil.contains(StringUtil.lowerCase(response), "ok")){
                                //성공적으로 저장시켰으면 값을 삭제한다.
                                LMSProvider provider = new LMSProvider(getApplicationContext());
                                provider.delete(lmsDTO);
                            }
                        }
                    };


                    HashMap<String, String> postParams = new HashMap<>();
                    // If the EUC-KR encoding throws, the params after ext-info are never added and
                    // the request is still sent with the shorter map.
                    try {
                        postParams.put("mode", lmsDTO.getPlayMode());
                        postParams.put("site-id", lmsDTO.getSiteId());
                        postParams.put("user-id", lmsDTO.getUserId());
                        // A blank ext-info is sent as an empty string; a filled one is URL-encoded
                        // with the EUC-KR charset before sending.
                        postParams.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(lmsDTO.getExtInfo()) ? lmsDTO.getExtInfo() : "", "EUC-KR"));
                        postParams.put("time-stamp", lmsDTO.getEndTimeStamp());
                        postParams.put("duration-time", String.valueOf(lmsDTO.getDurationTime()));
                        postParams.put("play-cur-time", String.valueOf(lmsDTO.getCurrentTime()));
                        postParams.put("normal-time", String.valueOf(lmsDTO.getNormalTime()));
                        postParams.put("rate-time", String.valueOf(lmsDTO.getRateTime()));

                        postParams.put("bookmark-list", lmsDTO.getBookmarkList());
                        postParams.put("rate", lmsDTO.getRate());
                        postParams.put("video-quality", lmsDTO.getVideoQuality());
                        postParams.put("subtitles-title", lmsDTO.getSubtitlesTitle());
                        postParams.put("device-info", lmsDTO.getDeviceInfo());

                        postParams.put("device-model", Lib.getModelName());
                        postParams.put("device-os", "android");
                        postParams.put("os-version", Lib.getOsName());
                        postParams.put("app-version", Lib.getAppVersionName(getApplicationContext()));

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // The map goes to getAsync, which is called with the handler, the record's
                    // URL, null and the params; the reply comes back through that handler.
                    HttpUtil.with().getAsync(handler, lmsDTO.getLmsUrl(), null, postParams);
                }
            }
        });
    }

}
