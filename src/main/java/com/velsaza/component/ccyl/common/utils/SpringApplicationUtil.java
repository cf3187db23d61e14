/*
 * Gives static code access to the Spring ApplicationContext. When Spring hands the context to an
 * instance of this class, it is stored in a static holder, and the getBean methods delegate to it.
 */
package com.velsaza.component.ccyl.common.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringApplicationUtil implements ApplicationContextAware {

    /**
     * One holder for the whole class, so the context given to any instance is seen by all static
     * calls, and a later one replaces an earlier one.
     */
    private static final Holder HOLDER = new Holder();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Until this has run the context is null, and every getBean call fails with
        // NullPointerException.
        HOLDER.initContext(applicationContext);
    }

    private static class Holder {

        public ApplicationContext getContext() {
            return context;
        }

        public void initContext(ApplicationContext context) {
            this.context = context;
        }

        private ApplicationContext context;


    }

    public static Object getBean(String name) {
        return HOLDER.getContext().getBean(name);
    }

    public static <T> T getBean(Class<T> clazz) {
        return HOLDER.getContext().getBean(clazz);
    }

    public static <T> T getBean(String name, Class<T> clazz) {
        return HOLDER.getContext().getBean(name, clazz);

    }

    /**
     * The args are explicit creation arguments passed on to Spring's getBean(Class, Object...).
     */
    public static <T> T getBean(Class<T> requiredType, Object... args) {
        return HOLDER.getContext().getBean(requiredType, args);
    }
}
