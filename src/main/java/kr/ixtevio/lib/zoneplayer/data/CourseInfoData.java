package kr.ixtevio.lib.zoneplayer.data;

/**
 * A downloaded course. isCert, endTime, remainTime and noLecture are worked out from its lectures
 * when the course box lists it.
 */
public class CourseInfoData {
    public String siteID;
    public String courseID;
    public String courseName;
    public String teacherName;
    public String courseImagePath;
    public int courseSeq;

    public boolean isCert;
    public String endTime;
    public String remainTime;
    public int intRemainTime;
    public boolean noLecture;
}
