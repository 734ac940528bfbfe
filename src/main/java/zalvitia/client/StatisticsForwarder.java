package zalvitia.client;

import app.model.timetable.ClassSchedule;

import java.util.List;

/**
 * Holds a client, a face score and a status code, which onTimetable reports through sendStatistics,
 * ahead of the received arguments.
 */
public final class StatisticsForwarder implements TimetableListener {
    public final ZalviTiaClientInterfaceImpl client;
    public final String faceScore;
    public final String statusCode;

    public StatisticsForwarder(
        final ZalviTiaClientInterfaceImpl client,
        final String faceScore,
        final String statusCode
    ) {
        this.client = client;
        this.faceScore = faceScore;
        this.statusCode = statusCode;
    }

    @Override
    public final void onTimetable(
        final String resultCode,
        final String resultMsg,
        final List<ClassSchedule> timetable
    ) {
        client.sendStatistics(faceScore, statusCode, resultCode, resultMsg, timetable);
    }
}
