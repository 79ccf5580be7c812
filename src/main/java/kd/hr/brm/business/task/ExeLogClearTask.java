/*
 * Scheduled job that deletes every brm_exelog record whose exestarttime falls before midnight
 * fifteen days ago, then logs how many rows went and the cutoff used.
 */
package kd.hr.brm.business.task;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class ExeLogClearTask extends AbstractTask {

    private static final Log LOGGER               = LogFactory.getLog(ExeLogClearTask.class);
    private static final String ENTITY_RULE_EXE_LOG = "brm_exelog";
    private static final HRBaseServiceHelper EXE_LOG_HELPER = new HRBaseServiceHelper(ENTITY_RULE_EXE_LOG);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        // The time fields are zeroed before subtracting days, so the cutoff is a day boundary: a
        // run at 14:30 on day N gives 00:00 on day N-15. Calendar.add also rolls back across month
        // and year ends.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, -15);
        Date clearDate = new Date(calendar.getTimeInMillis());
        QFilter dateFilter = new QFilter("exestarttime", "<", clearDate);
        // The filter is strict, so records starting exactly at the cutoff midnight are kept; the
        // returned count feeds only the log line.
        int delSize = EXE_LOG_HELPER.deleteByFilter(new QFilter[]{dateFilter});
        LOGGER.info("clear brm_exelog success, delete seze: {} , exeStartTime less than : {} ", delSize, HRDateTimeUtils.format(clearDate));
    }
}
