package zalvitia.client;

import app.model.timetable.ClassSchedule;

import java.util.List;

/**
 * Holds a client and a key/value pair. Each onTimetable call reports them through sendStatistics,
 * ahead of the received arguments.
 */
public final class TextMessageForwarder implements TimetableListener {
    public final ZalviTiaClientInterfaceImpl client;
    public final String key;
    public final String value;

    public TextMessageForwarder(
        final ZalviTiaClientInterfaceImpl client,
        final String key,
        final String value
    ) {
        this.client = client;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void onTimetable(
        final String resultCode,
        final String resultMsg,
        final List<ClassSchedule> timetable
    ) {
        client.sendStatistics(key, value, resultCode, resultMsg, timetable);
    }
}
