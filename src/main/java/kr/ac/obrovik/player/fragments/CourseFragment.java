/*
 * Shows the courses stored locally for one site in a list with drag and swipe handling, reached
 * through a shared static instance. A launch intent's site-id query parameter selects the site;
 * initView reads that site's courses and their lecture files from ContentsDatabase2, takes
 * certification dates from each course's first lecture, and hands the list to CourseAdapter.
 * Selecting an unexpired course packs a lecture-list URI intent into a bundle and asks
 * MainActivity to switch fragments. Deleting goes through a confirmation dialog and a background
 * task that removes files and rows, while onPause writes the displayed order back as each course's
 * sequence number.
 */
package kr.ac.obrovik.player.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;

import kr.ac.obrovik.player.MainActivity;
import kr.ac.obrovik.player.R;
import kr.ac.obrovik.player.components.CourseAdapter;
import kr.ac.obrovik.player.components.DividerItemDecoration;
import kr.ac.obrovik.player.interfaces.IBackPressedListener;
import kr.ac.obrovik.player.widgets.CustomDialog;
import kr.ac.obrovik.player.widgets.ItemTouchHelperCallback;
import kr.ac.obrovik.player.widgets.ItemTouchHelperExtension;
import kr.ac.obrovik.player.widgets.ProgressDialog;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseFragment extends Fragment implements IBackPressedListener, IntentDataDefine, BaseInterface, BaseDialogListener, CourseAdapter.CourseAdapterListener {

    /**
     * Shared database handle, set in onCreateView before initView queries it.
     */
    ContentsDatabase2 mDB;
    View tvNoContents;
    /**
     * Waiting dialog shown by dialogWaiting; dismissWaiting closes it and resets this field to
     * null.
     */
    ProgressDialog mProgressingDialog;
    ItemTouchHelperExtension.Callback mHelperCallback;
    RecyclerView mCourseRecyclerView;
    CourseAdapter mAdapter;
    ItemTouchHelperExtension mItemTouchHelper;
    /**
     * Launch intent carrying the site-id URI; when it is null, initView loads no courses.
     */
    Intent mIntent = null;
    /**
     * Course rows handed to the adapter; initView appends to this list without clearing it,
     * relying on onDestroy to empty it.
     */
    ArrayList<CourseInfoData> mListCourse = new ArrayList<>();
    /**
     * One non-empty lecture list per course that has lectures, in course order; courses without
     * lectures have no entry, so indexes here need not match adapter positions.
     */
    ArrayList<ArrayList<ZoneDownloadData>> mLectureList = new ArrayList<ArrayList<ZoneDownloadData>>();
    /**
     * Single shared fragment returned by both getInstance methods, so field values persist across
     * uses until overwritten.
     */
    static CourseFragment instance = null;
    /**
     * Site ID read from the intent URI; it scopes the database queries and goes into each
     * lecture-list intent.
     */
    String mSiteID;
    MainActivity activity;

    /**
     * @return
     */
    public static CourseFragment getInstance() {
        // The first call creates the fragment; later calls reuse it and drop any earlier intent,
        // so an old site-id is not loaded again.
        if (null == instance) {
            instance = new CourseFragment();
        } else {
            instance.mIntent = null;
        }
        return instance;
    }

    /**
     * @param datas
     * @return
     */
    public static CourseFragment getInstance(Bundle datas) {
        // Goes through the no-argument getInstance, so mIntent is cleared first and stays null
        // when the bundle is null or lacks the key.
        instance = getInstance();
        if (null != datas) {
            instance.mIntent = datas.getParcelable(MainActivity.KEY_INTENT);
        }
        return instance;
    }

    /**
     * mDB must be set before initView runs, because initView queries it to build the course list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 데이터베이스
        mDB = ContentsDatabase2.getInstance(getContext());
        // 옵션 메뉴를 사용하도록 설정한다
        setHasOptionsMenu(true);
        return initView(inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mAdapter) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the thread pool rather than the default serial executor, so saving the order need
     * not wait behind other AsyncTasks.
     */
    @Override
    public void onPause() {
        super.onPause();
        // 수정된 이동 위치를 반영한다
        new UpdateItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAdapter.getCourseList());
    }

    /**
     * Emptying mListCourse matters because the static instance outlives this lifecycle and the
     * next initView appends to the same list.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mListCourse) {
            // 어레이 리스트 객체를 해제한다
            mListCourse.clear();
        }
        if (null != mAdapter) {
            // 사용자 어댑터를 해제한다
            mAdapter = null;
        }
    }

    /**
     * A back press on this screen is handed to MainActivity.finishApplicationProcess; nothing is
     * popped here.
     */
    @Override
    public void onBackPressed() {
        final MainActivity activity = (MainActivity) getActivity();
        if (null != activity) {
            activity.finishApplicationProcess();
        }
    }

    @Override
    public void onDialog(int type, int position, int result) {
        // Type 16 is the value dialogDeleteItem gives CustomDialog, so only that dialog's reply
        // with result 1 starts deletion, using the position the dialog hands back.
        if (16 == type && 1 == result) {
            new DeleteItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
        }
    }

    @Override
    public void onItemSelectedListener(int position, boolean hasDeleteIcon, int remainTime) {
        // A remaining time below one only shows the expired toast, and nothing is opened.
        if (remainTime < 1) {
            Lib.toaster(IMGApplication.getContext(), R.string.message_cannot_expired);
        } else {
            // Builds a lecture-list intent from the selected course's stored fields with an empty
            // user ID, then passes it to MainActivity.switchFragmentDelay with ID_BOX_LECTURE.
            final CourseInfoData courseInfo = mAdapter.getItem(position);
            if (null != courseInfo) {
                final Bundle extras = new Bundle();
                final Intent intent = makeContentIntent(mSiteID, "", courseInfo.courseID, courseInfo.teacherName, courseInfo.courseName, courseInfo.isCert, courseInfo.endTime, courseInfo.remainTime, courseInfo.courseImagePath);
                // The intent travels under KEY_INTENT, the same key getInstance(Bundle) reads.
                extras.putParcelable(MainActivity.KEY_INTENT, intent);
                ((MainActivity) getActivity()).switchFragmentDelay(MainActivity.ID_BOX_LECTURE, extras);
            }
        }
    }

    @Override
    public void onDeleteSelectedListener(int position) {
        // Deletion does not happen here; a confirmation dialog is shown first and its reply
        // arrives in onDialog.
        dialogDeleteItem(position);
    }

    /**
     * Layout 초기화
     * @param inflater
     */
    private View initView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false so the fragment framework attaches the returned view
        // itself.
        final View view = inflater.inflate(R.layout.fragment_box, container, false);
        activity = (MainActivity) getActivity();

        // 콘텐츠 목록을 표시하는 RecyclerView를 설정한다

        // 1. RecyclerView를 설정한다
        mCourseRecyclerView = view.findViewById(R.id.rv_course);
        // 구분선 decorator 설정
        // Decorator 객체 가져오기
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext());
        // RecyclerView에 적용
        mCourseRecyclerView.addItemDecoration(itemDecoration);
        // RecyclerView 크기 고정
        mCourseRecyclerView.setHasFixedSize(true);
        tvNoContents = view.findViewById(R.id.tv_no_contents);

        // 2. RecyclerView의 어댑터를 설정한다
        mAdapter = new CourseAdapter(getContext());
        mAdapter.setOnSelectedListener(this);
        mCourseRecyclerView.setAdapter(mAdapter);

        // 3. RecyclerView의 Layout 관리자를 설정한다
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mCourseRecyclerView.setLayoutManager(layoutManager);

        // 4. Item 애니메이션을 설정한다 (Default)
        mCourseRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // 5. Drag & swipe 핸들러 처리
        mHelperCallback = new ItemTouchHelperCallback();
        mItemTouchHelper = new ItemTouchHelperExtension(mHelperCallback);
        mItemTouchHelper.attachToRecyclerView(mCourseRecyclerView);

        // 과목 목록을 설정한다
        mAdapter.setCourseList(mListCourse);
        // Courses are loaded only when an intent with a URI is present; otherwise the adapter
        // keeps whatever mListCourse already holds and the empty view keeps its layout visibility.
        if (null != mIntent && null != mListCourse) {
            // 인텐트 정보를 이용해 최초 과목 정보를 구성한다
            final Uri uri = mIntent.getData();
            if (null != uri) {
                // getQueryParameter returns null when site-id is absent, and that null is passed
                // on to the database queries.
                mSiteID = uri.getQueryParameter("site-id");

                // 사용자가 구독하고 있는 과목 정보를 구한다
                final ArrayList<CourseInfoData> courseList = mDB.getCourseInfoDataBySiteID(mSiteID);
                if (null != courseList && courseList.size() > 0) {
                    tvNoContents.setVisibility(View.GONE);
                    // Cleared before refilling so that pos, counting from zero, matches this
                    // list's indexes.
                    mLectureList.clear();
                    // pos advances only for courses that have lectures, so it indexes
                    // mLectureList, which can be shorter than courseList.
                    int pos = 0;

                    // 구독 과목별 표시 이름을 구성한다
                    for (final CourseInfoData course : courseList) {
                        // 과목에 대한 콘텐츠 정보를 요청한다
                        final ArrayList<ZoneDownloadData> lectureList = mDB.getFileInfoByCourseID(mSiteID, "", course.courseID);
                        // Only non-empty lecture lists are stored, which is what lets later code
                        // read get(0) on every entry.
                        if (null != lectureList && lectureList.size() > 0) {
                            mLectureList.add(lectureList);
                            // 각 과목에 데이터가 존재하면 과목 할당된 차시들의 최초 파일 이수기간을 구성한다
                            if (null != mLectureList && mLectureList.size() > 0) {
                                // Example: courses A with two lectures, B with none and C with
                                // one; A reads index 0, B is skipped, C reads index 1, so pos ends
                                // at 2 while three courses are listed.
                                final ZoneDownloadData firstLecture = mLectureList.get(pos++).get(0);
                                // Certification data comes from the first lecture only, and any
                                // isCert value above zero counts as certified.
                                course.isCert = firstLecture.isCert > 0;
                                course.endTime = getFormatDate(firstLecture.certEndTime);
                                course.intRemainTime = getIntRemainTime(firstLecture.certEndTime);
                                course.remainTime = getRemainTime(firstLecture.certEndTime);
                            } else {
                                course.endTime = "";
                                course.remainTime = "";
                            }
                        } else {
                            // Courses without lectures keep their stored dates and are still
                            // listed, flagged noLecture.
                            course.noLecture = true;
                        }
                        // Every course is added, with or without lectures, so the adapter shows
                        // all courses the database returned for the site.
                        mListCourse.add(course);
                    }
                    mAdapter.updateList(mListCourse);
                } else {
                    // With no courses the list is hidden and the empty message is shown instead.
                    mCourseRecyclerView.setVisibility(View.GONE);
                    tvNoContents.setVisibility(View.VISIBLE);
                }
            }
        }
        return view;
    }

    /**
     * 이수기간 만료 일을 문자열로 변환한다
     * @param certEndTime - 만료 일
     * @return
     */
    private String getFormatDate(long certEndTime) {
        // Treats certEndTime as seconds since the epoch, hence the multiply by 1000, and formats
        // it in the default time zone as year.month.day with zero padding; zero or negative input
        // returns null.
        if (certEndTime > 0) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(certEndTime * 1000);
            final int year = calendar.get(Calendar.YEAR);
            final int month = calendar.get(Calendar.MONTH);
            final int date = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from zero, so one is added to print months 1 to 12.
            return String.format("%04d.%02d.%02d", year, (month + 1), date);
        }
        return null;
    }

    /**
     * 이수기간 만료일과 현재 일과의 차이(D-Day)를 정수로 구한다
     * @param certEndTime - 이수기간 만료 일
     * @return
     */
    private int getIntRemainTime(long certEndTime) {
        // Starts at 1, so a missing or non-positive end time yields 1.
        int intDDay = 1;
        if (certEndTime > 0) {
            final long DAY = 86400;
            final long now = System.currentTimeMillis() / 1000;
            // Whole days left plus one, with integer division truncating toward zero: 90000
            // seconds left gives 90000/86400 = 1, plus 1 is 2; 1000 seconds past the end gives 0 +
            // 1 = 1, and 90000 seconds past gives -1 + 1 = 0.
            intDDay = (int)((certEndTime - now) / DAY + 1);
        }
        return intDDay;
    }

    /**
     * 이수기간을 문자열로 구한다
     * @param certEndTime - 이수기간 만료 일
     * @return
     */
    private String getRemainTime(long certEndTime) {
        if (certEndTime > 0) {
            final long DAY = 86400;
            final long now = System.currentTimeMillis() / 1000;
            // Same day count without the plus one: 90000 seconds left gives "1" and 1000 seconds
            // past gives "0"; no end time returns null.
            return Long.toString((certEndTime - now) / DAY);
        }
        return null;
    }

    /**
     * 재생을 위한 Intent 객체를 구성한다
     * @return
     */
    private Intent makeContentIntent(String siteID, String userID, String courseID, String courseTeacherName, String courseName, boolean isCert, String endTime, String remainTime, String courseImagePath) {
        final Intent intent;
        // The scheme comes from resources, so the URI targets whatever R.string.scheme_khcu holds.
        final String scheme = getResources().getString(R.string.scheme_khcu);
        final String sIsCert = (true == isCert) ? "1" : "0";
        // Teacher name, course name and image path are percent-encoded with Uri.encode; the IDs,
        // cert flag and time strings are inserted as given.
        final String uri = String.format(scheme + "://lecture-list?site-id=%s&user-id=%s&course-id=%s&teacher-name=%s&course-name=%s&is-cert=%s&end-time=%s&remain-time=%s&course-image=%s", siteID, userID, courseID, Uri.encode(courseTeacherName), Uri.encode(courseName), sIsCert, endTime, remainTime, Uri.encode(courseImagePath));

        try {
            // With URI_INTENT_SCHEME, a URI that is not in intent: form, like this one, becomes a
            // VIEW intent whose data is the URI, which getInstance(Bundle) later reads back
            // through getData.
            intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra("com.android.browser.application_id", getActivity().getPackageName());
            // setPackage limits resolution to this app's own package, matching the application_id
            // extra set just above.
            intent.setPackage(getActivity().getPackageName());
            return intent;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // Reached only when the URI cannot be parsed.
        return null;
    }

    /**
     * 특정 과목에 어싸인된 정보와 파일들을 모두 삭제한다
     *
     * @param courseInfo - 과목 정보
     */
    private void deleteAllFileInfoInCourse(CourseInfoData courseInfo) {
		// 특정 과목에 어싸인 콘텐츠 정보를 구한다
		final ArrayList<ZoneDownloadData> list = ContentsDatabase2.getInstance(getActivity()).getFileInfoByCourseID(
				courseInfo.siteID, "", courseInfo.courseID);
		// Runs on the DeleteItemAsyncTask background thread; each file is removed from storage
		// before its database detail rows.
		for (final ZoneDownloadData fileInfo : list) {
			// 파일을 모두 삭제한다
			ContentFileManager.getInstance(getActivity()).deleteFile(fileInfo.filePath);

			// 파일에 대한 컨텐츠 이수기간 및 학습지 참조 정보를 모두 삭제한다
			ContentsDatabase2.getInstance(getActivity()).deleteFileInfoDetail(fileInfo);
			try {
				// Pauses 400 ms after each file, so a course with five files takes at least two
				// seconds to clear; an interrupt only cuts that pause short.
				Thread.sleep(400);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * request JSON 응답
	 *
	 * @param response
	 *            - string response from server
	 * @return
	 */
	private ZoneDownloadData parseRequestLectureInfo(String response) {
		// 문자열 응답을 JSON 형태로 파싱한다
		if (true == StringUtil.isBlank(response)) {
			// Blank input, unparseable JSON, a code of "0", a missing contents array or a first
			// entry without file-name all return null.
			return null;
		}
		JSONObject jsonResponse = null;
		try {
			jsonResponse = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		try {
			// parsing data
			final String code;
			final String siteID;
			final String userID;
			final String siteName;
			JSONArray contents = null;
			// 응답 코드
			code = (true == jsonResponse.has("code")) ? jsonResponse.getString("code") : null;
			// A code of "0" returns null whether or not the reply carries a message.
			if (true == StringUtil.equals("0", code)) {
				if (true == jsonResponse.has("message")) {
					final String message = jsonResponse.getString("message");
				} else {
					final String message = getString(R.string.message_cannot_service);
				}
				return null;
			}
			// 서버 고유 ID
			siteID = (true == jsonResponse.has("site-id")) ? jsonResponse.getString("site-id") : null;
			// 교육 사용자 ID
			userID = (true == jsonResponse.has("user-id")) ? jsonResponse.getString("user-id") : null;
			// 기관명
			siteName = (true == jsonResponse.has("site-name")) ? jsonResponse.getString("site-name") : null;
			// 차시 콘텐츠들에 대한 정보
			contents = (true == jsonResponse.has("contents")) ? jsonResponse.getJSONArray("contents") : null;
			if (null == contents) {
				return null;
			}
			// The loop runs once, for index 0; an empty contents array makes getJSONObject throw,
			// and the outer catch turns that into null.
			ZoneDownloadData content = null;
			// 첫 번째 콘텐츠만 파싱한다
			for (int loop = 0; loop < 1; loop++) {
				content = new ZoneDownloadData();
				content.siteID = siteID;
				content.userID = userID;
				content.siteName = siteName;
				JSONObject contentObject = contents.getJSONObject(loop);
				if (false == contentObject.has("file-name")) {
					return null;
				}
				content.fileName = contentObject.getString("file-name");
				if (true == contentObject.has("is-cert")) {
					try {
						// is-cert is read as a string and parsed to a byte; text that is not a
						// number, or falls outside -128 to 127, becomes 0.
						content.isCert = Byte.parseByte(contentObject.getString("is-cert"));
					} catch (NumberFormatException e) {
						e.printStackTrace();
						content.isCert = 0;
					} catch (JSONException e) {
						e.printStackTrace();
						content.isCert = 0;
					}
					try {
						// Start and end times are read only when is-cert exists; a missing or
						// unparseable value leaves the field as ZoneDownloadData created it.
						if (true == contentObject.has("cert-start-time")) {
							content.certStartTime = Long.parseLong(contentObject.getString("cert-start-time"));
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						if (true == contentObject.has("cert-end-time")) {
							content.certEndTime = Long.parseLong(contentObject.getString("cert-end-time"));
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					content.isCert = 0;
				}
				// Course and lecture fields are optional and stay unset when absent.
				if (true == contentObject.has("course-id")) {
					content.courseID = contentObject.getString("course-id");
				}
				if (true == contentObject.has("course-name")) {
					content.courseName = contentObject.getString("course-name");
				}
				if (true == contentObject.has("lecture-id")) {
					content.lectureID = contentObject.getString("lecture-id");
				}
				if (true == contentObject.has("lecture-name")) {
					content.lectureName = contentObject.getString("lecture-name");
				}
			}
			// Returns the single entry built from contents[0], carrying the top-level site ID,
			// user ID and site name.
			return content;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * 삭제 확인 다이얼로그를 표시한다
     *
     * @param position
     */
    private void dialogDeleteItem(int position) {
        // Does nothing when the fragment is detached, since the fragment manager comes from the
        // activity.
        if (null == getActivity()) {
            return;
        }
        // Type 16 and the position travel with the dialog and come back through onDialog.
        CustomDialog.getInstance(16, position, this).show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    /**
     * 다이얼로그를 시작한다
     *
     * @see ProgressDialog
     */
    private void dialogWaiting() {
        if (null == getActivity()) {
            return;
        }
        // Stored so dismissWaiting can close this same dialog instance.
        mProgressingDialog = ProgressDialog.getInstance(0);
        mProgressingDialog.show(getActivity().getSupportFragmentManager(), "progress-dialog");
    }

    /**
     * 다이얼로그를 종료한다
     *
     * @see ProgressDialog
     */
    private void dismissWaiting() {
        // Returns before dismissing when detached, so mProgressingDialog then stays set.
        if (null == getActivity()) {
            return;
        }
        if (null != mProgressingDialog) {
            mProgressingDialog.dismiss();
            // Reset to null so a second call does nothing.
            mProgressingDialog = null;
        }
    }

    /**
     * @class UpdateItemAsyncTask
     */
    private class UpdateItemAsyncTask extends AsyncTask<ArrayList<CourseInfoData>, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(@SuppressWarnings("unchecked") ArrayList<CourseInfoData>... input) {
            // Null input or a null first list writes nothing.
            if (null != input) {
                if (null != input[0]) {
                    int loop = 0;
                    // Iterates a shallow clone of the adapter's list in displayed order: three
                    // courses get courseSeq 0, 1 and 2, and each row is updated in turn.
                    for (CourseInfoData course : (ArrayList<CourseInfoData>) input[0].clone()) {
                        course.courseSeq = loop++;
                        mDB.updateCourseInfo(course);
                    }
                }
            }
            return null;
        }
    }

    /**
     * @class DeleteItemAsyncTask
     */
    private class DeleteItemAsyncTask extends AsyncTask<Integer, Void, ArrayList<CourseInfoData>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The waiting dialog is shown on the main thread before the background deletion starts
            // and is closed in onPostExecute.
            dialogWaiting();
        }

        @Override
        protected ArrayList<CourseInfoData> doInBackground(Integer... params) {
            // Holds at most the one deleted course, which onPostExecute removes from the adapter
            // on the main thread.
            ArrayList<CourseInfoData> courseList = new ArrayList<CourseInfoData>();
            // 선택한 아이템을 삭제한다
            CourseInfoData courseInfo = mAdapter.getItem(params[0]);
            // A position with no course leaves the list empty, so nothing is deleted or removed.
            if (null != courseInfo) {
                // 과목별 파일을 모두 지운다
                deleteAllFileInfoInCourse(courseInfo);
                // 해당 과목 정보를 삭제한다
                ContentsDatabase2.getInstance(getActivity()).deleteCourseInfo(courseInfo.siteID, courseInfo.courseID);
                // 삭제한 아이템을 목록에서 삭제하기 위해 어레이에 넣는다
                courseList.add(courseInfo);
                // 차시 목록에서 제거한다. Courses without lectures have no entry, so the entry is
                // found by its course id, not by the list position.
                for (int i = 0; i < mLectureList.size(); i++) {
                    // get(0) works on every entry because initView stores only non-empty lecture
                    // lists; break stops after the first match.
                    if (StringUtil.equals(mLectureList.get(i).get(0).courseID, courseInfo.courseID)) {
                        mLectureList.remove(i);
                        break;
                    }
                }
            }
            return courseList;
        }

        @Override
        protected void onPostExecute(ArrayList<CourseInfoData> result) {
            super.onPostExecute(result);
            // 어댑터에서 아이템을 제거한다
            if (null != result && null != mAdapter) {
                for (CourseInfoData courseInfo : result) {
                    mAdapter.removeItem(courseInfo);
                }
            }
            dismissWaiting();
            // The empty message appears once the last course is gone; the adapter null check
            // covers a fragment destroyed while the task ran, since onDestroy sets mAdapter to
            // null.
            if (null != mAdapter && mAdapter.getItemCount() < 1) {
                tvNoContents.setVisibility(View.VISIBLE);
            }
        }
    }

}
