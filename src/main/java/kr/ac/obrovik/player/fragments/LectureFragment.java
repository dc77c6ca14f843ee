/*
 * Shows the header and the downloaded lectures of one course. The data comes from the query
 * parameters of the Intent passed in the arguments and from the download database. Each row plays
 * its lecture by building a JSON description of the local file, its subtitles, bookmarks and study
 * details. That JSON is URL-encoded into the query of a custom-scheme link and opened in
 * CustomPlayer. Back returns to the course box.
 */
package kr.ac.obrovik.player.fragments;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import kr.ac.obrovik.player.MainActivity;
import kr.ac.obrovik.player.R;
import kr.ac.obrovik.player.interfaces.IBackPressedListener;
import kr.ixtevio.lib.zoneplayer.CustomPlayer;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.util.Lib;

/**
 * A course's downloaded lectures. A tap plays the lecture offline through the player's
 * download-play link; a lecture whose certification period is over is refused.
 */
public class LectureFragment extends Fragment implements IBackPressedListener {

    /**
     * The course link; its query parameters name the course and feed both the header and the
     * database lookup.
     */
    private Uri uri;
    private LinearLayout layoutLecture;
    private View tvNoContents;

    public static LectureFragment getInstance(Bundle bundle) {
        LectureFragment fragment = new LectureFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lecture, container, false);
        Intent intent = getArguments() == null ? null : getArguments().getParcelable(MainActivity.KEY_INTENT);
        // Falls back to Uri.EMPTY so the query lookups below run on an empty URI instead of a null
        // reference.
        uri = intent == null || intent.getData() == null ? Uri.EMPTY : intent.getData();

        ((TextView) view.findViewById(R.id.tv_course_name)).setText(uri.getQueryParameter("course-name"));
        ((TextView) view.findViewById(R.id.tv_teacher_name)).setText(uri.getQueryParameter("teacher-name"));
        // The period line appears only when is-cert is exactly "1".
        if ("1".equals(uri.getQueryParameter("is-cert"))) {
            ((TextView) view.findViewById(R.id.tv_period)).setText(getString(R.string.course_period,
                    uri.getQueryParameter("end-time"), uri.getQueryParameter("remain-time")));
        }
        String image = uri.getQueryParameter("course-image");
        // The path may arrive as the text "null", which is skipped like a missing or empty value.
        if (image != null && !image.isEmpty() && !"null".equals(image)) {
            ((ImageView) view.findViewById(R.id.iv_course_image)).setImageBitmap(BitmapFactory.decodeFile(image));
        }
        layoutLecture = view.findViewById(R.id.layout_lecture);
        tvNoContents = view.findViewById(R.id.tv_no_contents);
        showLectures(inflater);
        return view;
    }

    private void showLectures(LayoutInflater inflater) {
        // Clears earlier rows so a second call does not duplicate the list.
        layoutLecture.removeAllViews();
        ArrayList<ZoneDownloadData> lectures = ContentsDatabase2.getInstance(getContext())
                .getFileInfoByCourseID(uri.getQueryParameter("site-id"), "", uri.getQueryParameter("course-id"));
        // The "no contents" text shows only when the lookup returns no lectures.
        tvNoContents.setVisibility(lectures.isEmpty() ? View.VISIBLE : View.GONE);
        for (final ZoneDownloadData lecture : lectures) {
            View row = inflater.inflate(R.layout.row_lecture, layoutLecture, false);
            ((TextView) row.findViewById(R.id.tv_lecture_name)).setText(lecture.lectureName);
            // Each row's lambda captures its own lecture object.
            row.setOnClickListener(v -> play(lecture));
            layoutLecture.addView(row);
        }
    }

    /**
     * Opens the lecture's file in the player, with its saved position, bookmarks and the study
     * details of its download.
     */
    private void play(ZoneDownloadData lecture) {
        // certEndTime is in seconds and is scaled to milliseconds before comparing. For example,
        // 100 becomes 100000 ms. The check is skipped when isCert or certEndTime is 0 or less.
        if (lecture.isCert > 0 && lecture.certEndTime > 0 && lecture.certEndTime * 1000 < System.currentTimeMillis()) {
            Lib.toaster(getContext(), R.string.message_cannot_expired);
            return;
        }
        try {
            JSONArray mrls = new JSONArray().put(new JSONObject()
                    .put("url", Uri.fromFile(new java.io.File(lecture.filePath)).toString())
                    .put("title", lecture.videoQualityName));
            JSONArray subtitles = new JSONArray();
            for (SubtitlesData item : lecture.arrayListSubtitles) {
                subtitles.put(new JSONObject().put("subtitles-title", item.subtitlesTitle).put("subtitles-url", item.subtitlesURL)
                        .put("subtitles-path", item.subtitlesPath).put("subtitles-charset", item.subtitlesCharSet));
            }
            JSONArray bookmarks = new JSONArray();
            for (BookmarkData item : lecture.arrayListBookmark) {
                bookmarks.put(new JSONObject().put("title", item.title).put("time", item.startTime));
            }
            JSONObject json = new JSONObject()
                    .put("site-id", lecture.siteID).put("user-id", lecture.userID)
                    .put("course-id", lecture.courseID).put("lecture-id", lecture.lectureID)
                    .put("file-id", String.valueOf(lecture.fileID)).put("play-title", lecture.lectureName)
                    .put("mrls", mrls).put("subtitles-list", subtitles).put("bookmark-list", bookmarks)
                    .put("lms-url", lecture.lmsURL).put("lms-time", lecture.lmsTime)
                    .put("play-cur-time", lecture.playCurTime).put("progress-time", lecture.progressTime)
                    .put("ext-info", lecture.extInfo).put("drm-url", lecture.drmURL).put("drm-time", lecture.drmTime)
                    .put("quiz-url", lecture.quizUrl).put("gyoan-url", lecture.gyoanUrl);
            // The whole JSON becomes the link's query after UTF-8 URL encoding (a space becomes
            // "+"), so the player must decode it before parsing.
            String link = getString(R.string.scheme_khcu) + "://" + getString(R.string.host_download_play) + "?"
                    + URLEncoder.encode(json.toString(), "UTF-8");
            // setClass sends the link to CustomPlayer directly rather than to whatever app handles
            // the scheme.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(requireContext(), CustomPlayer.class));
        } catch (JSONException | UnsupportedEncodingException e) {
            // On a failure the error is only logged and nothing is played.
            Lib.log("download-play: " + e);
        }
    }

    @Override
    public void onBackPressed() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).switchFragment(MainActivity.ID_BOX_COURSE, null);
        }
    }
}
