/*
 * Destroys a bean and, recursively, the beans depending on it, so they are created again after a
 * reload. destroyBean starts the walk with a fresh CycleDetector; destroyBeansRecursively skips
 * beans this factory does not hold or whose class is not reloadable, destroys qualifying
 * dependents first and then the singleton itself, and the dependent pass repeats in each child
 * factory. Dependents left undestroyed are handed to JrBeanReloader.addNeedsAutowire. The
 * remaining public hooks are empty and shouldDestroySingleton always returns true; subclasses can
 * override them.
 */
package org.springframework.beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class JrConfigurationReloader {
    private static final Logger LOG = LoggerFactory.getLogger("Spring");

    public void prepareRunPostProcessor(JrBeanReloader reloader, JrDefaultListableBeanFactory bf) {
    }

    public void runPostProcessor(JrBeanReloader reloader, JrDefaultListableBeanFactory bf) {
    }

    public void beansChanged(JrDefaultListableBeanFactory bf, Collection names) {
    }

    public void checkForRemovedBeanConfiguration(JrDefaultListableBeanFactory bf, String beanName,
            RootBeanDefinition bd) {
    }

    public void destroyBean(JrDefaultListableBeanFactory bf, String name) {
        CycleDetector cycleDetector = new CycleDetector();
        destroyBeansRecursively(bf, name, cycleDetector);
    }

    /**
     * Recursively destroy given bean single and all dependencies.
     * 
     * @return false if the bean was skipped or a cyclic dependency was found, otherwise true
     */
    protected boolean destroyBeansRecursively(JrDefaultListableBeanFactory bf, String name, CycleDetector cycleDetector) {
        // A missing definition leaves def null, so the name is treated as a singleton and is
        // skipped unless this factory caches a singleton under it.
        BeanDefinition def = null;
        try {
            def = bf.jrGetMergedLocalBeanDefinition(name);
        } catch (NoSuchBeanDefinitionException e) {
            // def can be null
        }
        boolean isPrototype = def != null && !def.isSingleton();
        if (!isPrototype && !bf.containsSingleton(name)) {
            // skip singletons that are not held by this factory
            LOG.trace("Skip destroying factory bean: {}, it does not come from {}", name, MiscUtil.identityToString(bf));
            return false;
        }

        // bean is null when no singleton is cached, as for a prototype, and then both class
        // filters are skipped.
        Object bean = bf.getSingleton(name);
        if (bean != null && !JrFactoryBeanFilter.isReloadable(bean.getClass())) {
            // skip factory beans that are not reloadable
            LOG.trace("Skip destroying factory bean: {}", name);
            return false;
        }

        if (bean != null && !JrBeanTypeFilter.isReloadable(bean.getClass())) {
            // skip all non matching beans
            LOG.trace("Skip destroying non reloadable bean: {}", name);
            return false;
        }

        // The name is pushed before the check and popped in finally, so the stack always mirrors
        // the current recursion path even on an early return or an exception.
        cycleDetector.beanStart(name);
        try {
            if (cycleDetector.cycleExists()) {
                // found cyclic dependency no beans were actually destroyed
                LOG.warn("Found cyclic bean dependency: {}", cycleDetector);
                return false;
            }

            // For a prototype no instance is destroyed here; only its dependents and its
            // expression registration are handled.
            if (isPrototype || shouldDestroySingleton(bean)) {
                // destroy dependent beans before destroying the bean through which they are referenced
                destroyDependentBeansRecursively(bf, name, cycleDetector);

                JrBeanReloader reloader = bf.getReloader();
                if (reloader != null) {
                    reloader.getExpressionDependencyRegistry().unregisterBeanName(name);
                }

                if (!isPrototype) {
                    LOG.echo("Destroying singleton for re-registering: " + name);
                    // remove from spring cache
                    bf.jrDestroySingleton(name);

                    // clear resolved constructor arguments so they are resolved again when the singleton is re-created
                    if (def instanceof JrBeanDefinition) {
                        ((JrBeanDefinition) def).clearResolvedConstructorArguments();
                    }
                }
            }
        } finally {
            cycleDetector.beanEnd();
        }
        return true;
    }

    protected boolean shouldDestroySingleton(Object bean) {
        return true;
    }

    protected void destroyDependentBeansRecursively(JrDefaultListableBeanFactory bf, String name, CycleDetector cycleDetector) {
        List dependent = null;
        try {
            // Copied into a mutable list because expression dependents are appended and destroyed
            // entries are removed while iterating; on a NoSuchMethodError the pass ends without
            // visiting child factories.
            dependent = new ArrayList(Arrays.asList(bf.getDependentBeans(name)));
        } catch (NoSuchMethodError e) {
            LOG.info("Only Spring 2.5+ tracks bean dependencies, not destroying dependent beans of '{}'", name);
            return;
        }

        JrBeanReloader reloader = bf.getReloader();
        if (reloader != null) {
            reloader.getExpressionDependencyRegistry().populateList(name, dependent);
        }

        for (Iterator i = dependent.iterator(); i.hasNext();) {
            String dname = (String) i.next();
            try {
                BeanDefinition bd = bf.getBeanDefinition(dname);
                // A dependent is destroyed only when constructor reloading is on and it has
                // constructor arguments, or factory-bean reloading is on and its cached singleton
                // is a FactoryBean; all others keep their instance.
                boolean destroyConstructorBean = SpringPluginConfiguration.RELOAD_CONSTRUCTORS
                        && bd.getConstructorArgumentValues().getArgumentCount() > 0;
                boolean destroyFactoryBean = SpringPluginConfiguration.RELOAD_FACTORYBEANS
                        && bf.getSingleton(dname) instanceof FactoryBean;
                if (destroyConstructorBean || destroyFactoryBean) {
                    LOG.debug("Destroying dependent bean '{}'", dname);
                    if (destroyBeansRecursively(bf, dname, cycleDetector)) {
                        // simply remove all that have been affected by the destroy
                        i.remove();
                    }
                }
            } catch (NoSuchBeanDefinitionException e) {
                // A dependent without a definition is logged and stays in the list.
                LOG.warn("can't destroy dependent bean: '" + dname + "' is not found ", e);
            }
        }

        // What remains, dependents not destroyed or skipped, goes to addNeedsAutowire; e.g.
        // dependents [a, b] where only a was destroyed pass [b].
        JrBeanReloader.addNeedsAutowire(bf, dependent);

        // check all child factories in case they might have some of same dependencies
        checkChildFactoriesForDependentBeans(bf, name, cycleDetector);
    }

    /**
     * Goes through all child bean factories and destroys beans that depend on potentially refreshed bean.
     * Beans that are overridden in child bean factory are skipped.
     * @param bf
     * @param name bean name
     * @param cycleDetector cycle detector
     */
    private void checkChildFactoriesForDependentBeans(JrDefaultListableBeanFactory bf, String name, CycleDetector cycleDetector) {
        JrBeanReloader reloader = bf.getReloader();
        if (reloader == null) {
            return;
        }
        Collection children = reloader.getChildBeanFactories();
        // The children collection stays locked for the whole walk, and the shared cycle detector
        // also catches cycles that span factories.
        synchronized (children) {
            for (Iterator iter = children.iterator(); iter.hasNext();) {
                JrDefaultListableBeanFactory cbf = (JrDefaultListableBeanFactory) iter.next();
                LOG.debug("Checking child bean factory for dependent beans '{}'", MiscUtil.identityToString(cbf));
                if (!cbf.containsLocalBean(name)) {
                    destroyDependentBeansRecursively(cbf, name, cycleDetector);
                } else {
                    LOG.debug("Skipping child bean factory as it has a locally defined bean with same name: '{}' at '{}'",
                            name, MiscUtil.identityToString(cbf));
                }
            }
        }
    }

    /**
     * Helper class to detect cyclic dependencies and print them.
     */
    protected final static class CycleDetector {
        /**
         * Names on the current recursion path, oldest first; duplicates are allowed so a cycle
         * shows up as a repeated name.
         */
        private final ArrayList stack = new ArrayList();

        public CycleDetector() {
        }

        void beanStart(String bean) {
            this.stack.add(bean);
        }

        void beanEnd() {
            // Removes the newest entry; a call without a matching beanStart throws on an empty
            // stack.
            this.stack.remove(this.stack.size() - 1);
        }

        boolean cycleExists() {
            // A cycle exists when the newest name already appears earlier: for [a, b, a] indexOf
            // gives 0, below size-1 = 2, so true; for [a, b] it gives 1, not below 1, so false.
            // Called only after beanStart, since an empty stack would throw.
            int firstIndex = this.stack.indexOf(this.stack.get(this.stack.size() - 1));
            return 0 <= firstIndex && firstIndex < this.stack.size() - 1;
        }

        /**
         * Prints the path, e.g. "[ a -> b -> a ]" for a detected cycle.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("[ ");
            boolean isFirst = true;
            for (Iterator i = this.stack.iterator(); i.hasNext();) {
                if (!isFirst) {
                    sb.append(" -> ");
                }
                Object bean = i.next();
                sb.append(bean);
                isFirst = false;
            }
            sb.append(" ]");
            return sb.toString();
        }
    }
}
