/*
 * Registers a Quartz job for KeyRefreshJob and a trigger that repeats it without end, starting at
 * once. The AuKey bean reaches the job through its data map under "auKey", and the interval comes
 * from the configured refresh time parsed by AuUtil.
 */
package cn.lantetec.au.core;

import java.util.Collections;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KeyRefreshScheduler {
    private final AuConfig auConfig;
    @Autowired
    private AuKey auKey;

    public KeyRefreshScheduler(AuConfig auConfig) {
        this.auConfig = auConfig;
    }

    @Bean
    public JobDetail jobDetail() {
        // storeDurably keeps the job stored even while no trigger refers to it.
        return JobBuilder.newJob(KeyRefreshJob.class)
                .withIdentity("keyRefreshJob")
                .usingJobData(new JobDataMap(Collections.singletonMap("auKey", auKey)))
                .storeDurably()
                .build();
    }

    @Bean
    public Trigger trigger() {

        // Only a schedule template: getScheduleBuilder carries its interval and repeat count into
        // the built trigger, but not its name.
        SimpleTriggerImpl simpleTrigger = new SimpleTriggerImpl();
        simpleTrigger.setName("trigger_au_key_refresh");
        simpleTrigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
        simpleTrigger.setRepeatInterval(AuUtil.parseTimeValue(auConfig.getRefreshTime()));

        return TriggerBuilder.newTrigger()
                .forJob(jobDetail())
                .withIdentity("keyRefreshTrigger")
                .withSchedule(simpleTrigger.getScheduleBuilder())
                .startNow()
                .build();
    }
}
