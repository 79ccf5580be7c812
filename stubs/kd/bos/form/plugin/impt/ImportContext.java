/*
 * Stand-in for the host platform's ImportContext: a logger and a data queue per imported file,
 * and the progress report, which this host writes to its log.
 */
package kd.bos.form.plugin.impt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.entity.plugin.ImportLogger;

import org.slf4j.LoggerFactory;

public class ImportContext {

    private final Map<String, ImportLogger> loggers = new ConcurrentHashMap<>();

    private final Map<String, LinkedBlockingQueue<ImportBillData>> dataQueues = new ConcurrentHashMap<>();

    public ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, key -> new ImportLogger());
    }

    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return dataQueues.computeIfAbsent(url, key -> new LinkedBlockingQueue<>());
    }

    public void feedbackProgress(int progress, ImportLogger logger, Object data) {
        LoggerFactory.getLogger(ImportContext.class).info("import progress: {} rows read", logger.getTotal());
    }
}
