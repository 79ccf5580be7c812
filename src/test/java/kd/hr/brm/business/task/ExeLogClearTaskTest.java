/*
 * Saves three brm_exelog records around a cutoff, runs ExeLogClearTask once with the current
 * RequestContext and an empty parameter map, then reads back which of the three ids survive.
 */
package kd.hr.brm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.TestData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class ExeLogClearTaskTest {

    @Test
    void deletesLogsStartedBeforeMidnightFifteenDaysAgo() {
        // The cutoff is today's midnight moved back 15 days: run at 14:30 on the 20th, it is
        // 00:00:00.000 on the 5th.
        Calendar cutoff = Calendar.getInstance();
        cutoff.set(Calendar.HOUR_OF_DAY, 0);
        cutoff.set(Calendar.MINUTE, 0);
        cutoff.set(Calendar.SECOND, 0);
        cutoff.set(Calendar.MILLISECOND, 0);
        cutoff.add(Calendar.DAY_OF_MONTH, -15);
        TestData.save("brm_exelog", "id", 11L, "exestarttime", new java.util.Date(cutoff.getTimeInMillis() - 1));
        // A record exactly at the cutoff must survive, so only start times strictly earlier than
        // it are deleted.
        TestData.save("brm_exelog", "id", 12L, "exestarttime", cutoff.getTime());
        TestData.save("brm_exelog", "id", 13L, "exestarttime", new java.util.Date());

        new ExeLogClearTask().execute(RequestContext.get(), new HashMap<>());

        Set<Long> left = Arrays.stream(new HRBaseServiceHelper("brm_exelog").query("id", new QFilter[]{new QFilter("id", "in", Arrays.asList(11L, 12L, 13L))}))
                .map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        assertEquals(new java.util.HashSet<>(Arrays.asList(12L, 13L)), left);
    }
}
