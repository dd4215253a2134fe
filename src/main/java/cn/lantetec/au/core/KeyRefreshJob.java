/*
 * Quartz job that, on each run, calls refreshKeyGroup on the AuKey stored under "auKey" in its job
 * data map, which the scheduler must supply.
 */
package cn.lantetec.au.core;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyRefreshJob implements Job {
    private static final Logger log = LoggerFactory.getLogger(KeyRefreshJob.class);

    @Override
    public void execute(JobExecutionContext context) {
        AuKey auKey = (AuKey) context.getJobDetail().getJobDataMap().get("auKey");
        auKey.refreshKeyGroup();
    }
}
