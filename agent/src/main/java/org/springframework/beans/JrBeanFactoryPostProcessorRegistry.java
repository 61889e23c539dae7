/*
 * Keeps the post-processors registered for one bean factory and re-runs each of them against that
 * factory with a map of changed bean definitions. The list is synchronized, and a re-run iterates
 * a snapshot, so registering during a re-run does not disturb the loop.
 */
package org.springframework.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class JrBeanFactoryPostProcessorRegistry {
    private static final Logger log = LoggerFactory.getLogger("Spring");

    private final ConfigurableListableBeanFactory factory;
    private final List postProcessors = Collections.synchronizedList(new ArrayList());

    public JrBeanFactoryPostProcessorRegistry(ConfigurableListableBeanFactory factory) {
        this.factory = factory;
    }

    public void registerPostProcessor(JrBeanFactoryPostProcessor postProcessor) {
        log.info("Registered post processors {} to factory {}", postProcessor, MiscUtil.identityToString(this.factory));
        this.postProcessors.add(postProcessor);
    }

    public void rerunPostProcessors(Map<String, BeanDefinition> changedBeanDefinitions) {
        // toArray on the synchronized list copies under its lock, so the loop calls out without
        // holding the lock, and a processor registered mid-loop waits for the next re-run.
        Object[] threadSafeCopy = this.postProcessors.toArray();
        for (int i = 0; i < threadSafeCopy.length; ++i) {
            JrBeanFactoryPostProcessor postProcessor = (JrBeanFactoryPostProcessor) threadSafeCopy[i];
            try {
                log.info("Re-running post processors {} for factory {}", postProcessor, MiscUtil.identityToString(this.factory));
                postProcessor.jrPostProcessBeanFactory(this.factory, changedBeanDefinitions);
            } catch (Exception e) {
                log.error(e);
            }
        }
    }
}
