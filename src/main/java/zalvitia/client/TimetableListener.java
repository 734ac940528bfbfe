package zalvitia.client;

import app.model.timetable.ClassSchedule;

import java.util.List;

/**
 * Receives the answer to the timetable request: its result code and message, and the timetable
 * (null when the request failed).
 */
public interface TimetableListener {
    void onTimetable(String resultCode, String resultMsg, List<ClassSchedule> timetable);
}
