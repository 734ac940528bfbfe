/*
 * A stateless singleton listener that hands each timetable result, unchanged, to the static
 * ZalviTiaClientInterfaceImpl.forwardMessages. The private constructor makes instance the only
 * object.
 */
package zalvitia.client;

import app.model.timetable.ClassSchedule;

import java.util.List;

public final class StaticMessageForwarder implements TimetableListener {
    public static final StaticMessageForwarder instance = new StaticMessageForwarder();
    private StaticMessageForwarder() {}
    @Override
    public final void onTimetable(String resultCode, String resultMsg, List<ClassSchedule> timetable) {
        ZalviTiaClientInterfaceImpl.forwardMessages(resultCode, resultMsg, timetable);
    }
}
