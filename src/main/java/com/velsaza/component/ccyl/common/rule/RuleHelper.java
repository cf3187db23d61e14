/*
 * Runs Drools rules from DRL files in a directory against the caller's objects and returns how
 * many rules fired. getInstance hands out one helper per directory URL. Each fire call resolves
 * the DRL file, takes a compiled container from a per-helper cache keyed by absolute path, opens a
 * fresh session, inserts the facts, fires all rules and disposes the session. A cached container
 * is rebuilt whenever the file's last-modified time differs from the time recorded at build, so an
 * edited DRL file takes effect on the next fire without a restart.
 */
package com.velsaza.component.ccyl.common.rule;

import java.io.File;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.kie.api.io.Resource;
import org.kie.api.io.ResourceType;
import org.kie.api.runtime.KieContainer;
import org.kie.api.runtime.KieSession;
import org.kie.internal.io.ResourceFactory;
import org.kie.internal.utils.KieHelper;

/**
 * 规则引擎助手类
 * 
 *
 */
public class RuleHelper {

    private static final String SUFFIX_DRL_NAME                      = ".drl";

    /**
     * One helper per directory URL for the life of the class; ConcurrentHashMap rejects null keys,
     * so getInstance needs a non-null URL.
     */
    private static final Map    <URL,RuleHelper> HELPER_CACHE        = new ConcurrentHashMap    <URL, RuleHelper>();

    private URL                 url;

    /**
     * Compiled containers keyed by absolute DRL path, each paired with the file's modification
     * time at build; lookups and replacements happen under the helper's monitor in
     * getKieContainer.
     */
    private Map                 <String, KieContainerWrapper> kieContainerMap = new ConcurrentHashMap <String, KieContainerWrapper>();

    /**
     * 获取规则引擎助手对象
     *
     * @return 规则引擎助手类
     */
    public static RuleHelper getInstance(URL url) {

        RuleHelper helper = HELPER_CACHE.get(url);

        // When two threads race, putIfAbsent keeps whichever helper reached the cache first, and
        // the second get returns that one, so every caller for a URL shares one container cache.
        if(Objects.isNull(helper)){
            HELPER_CACHE.putIfAbsent(url,new RuleHelper(url));
        }
        return HELPER_CACHE.get(url);
    }

    private RuleHelper(URL url) {
        this.url = url;
    }

    /**
     * 使用DRL文件对传入的对象进行规则过滤
     * 
     * @param drlName
     *            规则名
     * @param objects
     *            待过滤对象
     * @return 触发的规则数
     */
    public int fire(String drlName, Object... objects) {
        return fire(this.url,drlName,objects);
    }

    private int fire(URL drlDirectory,String drlName, Object... objects){
        KieSession kieSession = getKieSession(drlDirectory,drlName);

        try {
            if (ArrayUtils.isNotEmpty(objects)) {
                for (Object object : objects) {
                    kieSession.insert(object);
                }
            }

            return kieSession.fireAllRules();
        } finally {
            // Disposing in finally frees the session even when insert or fireAllRules throws; each
            // call uses its own session, so facts never carry over between calls.
            kieSession.dispose();
        }
    }

    /**
     * 使用DRL文件对传入的集合进行规则过滤
     * 
     * @param drlName
     *            规则名
     * @param iterator
     *            待过滤对象集合
     * @return 触发的规则数
     */
    public int fire(String drlName, Iterator<?> iterator) {
        return fire(this.url,drlName,iterator);
    }

    private int fire(URL drlDirectory,String drlName, Iterator<?> iterator){

        KieSession kieSession = getKieSession(drlDirectory,drlName);

        try {
            // IteratorUtils.isEmpty accepts null and only checks hasNext; forEachRemaining then
            // consumes the iterator, so it cannot be reused after this call.
            if (!IteratorUtils.isEmpty(iterator)) {
                iterator.forEachRemaining(o -> kieSession.insert(o));
            }

            return kieSession.fireAllRules();
        } finally {
            kieSession.dispose();
        }
    }

    /**
     * 使用DRL文件对传入的集合进行规则过滤
     * 
     * @param drlName
     *            规则名
     * @param iterable
     *            待过滤集合
     * @return 触发的规则数
     */
    public int fire(String drlName, Iterable<?> iterable) {
        return fire(this.url,drlName,iterable);
    }

    private int fire(URL drlDirectory,String drlName, Iterable<?> iterable){
        KieSession kieSession = getKieSession(drlDirectory,drlName);

        try {
            // IterableUtils.isEmpty treats null as empty; a non-null iterable is iterated again
            // for insertion, so it must yield the same elements each time.
            if (!IterableUtils.isEmpty(iterable)) {
                iterable.forEach(o -> kieSession.insert(o));
            }

            return kieSession.fireAllRules();
        } finally {
            kieSession.dispose();
        }
    }

    /**
     * 检查DRL文件名
     * 
     * @param drlName
     * @return 正确的DRL文件名
     */
    private String checkDrlName(String drlName) {
        if (StringUtils.isBlank(drlName)) {
            throw new IllegalArgumentException("传入的DRL文件名为空!");
        }

        // Example: "discount" becomes "discount.drl", while "Discount.DRL" is returned unchanged
        // because the suffix check ignores case.
        if (StringUtils.endsWithIgnoreCase(drlName, SUFFIX_DRL_NAME)) {
            return drlName;
        } else {
            return StringUtils.join(drlName, SUFFIX_DRL_NAME);
        }
    }

    private KieSession getKieSession(URL drlDirectory,String drlName){
        String path = "";
        if(Objects.isNull(drlDirectory)){
            throw new IllegalArgumentException("传入的DRL文件目录路径为空!");
        }
        try {
            // new File(URI) accepts only file: URIs and throws IllegalArgumentException for
            // others; example: directory /opt/rules and name "discount" give
            // /opt/rules/discount.drl.
            File directory = new File(drlDirectory.toURI());
            path=StringUtils.join(directory.getAbsolutePath(),File.separator, checkDrlName(drlName));
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        KieContainer kieContainer=getKieContainer(path);

        // Taken from the knowledge base, not the container, so a rebuild that disposes the
        // container does not dispose a session another fire is still using.
        return kieContainer.getKieBase().newKieSession();
    }

    private KieContainer getKieContainer(String path){
        KieContainer kieContainer =null;
        File drlFile = new File(path);
        // File.lastModified returns 0 for a missing file; any difference from the recorded time,
        // earlier or later, triggers a rebuild.
        long lastTime = drlFile.lastModified();

        // Holding the helper's monitor serialises lookups and rebuilds, so two threads that see
        // the same changed file compile it only once.
        synchronized (this){
            KieContainerWrapper kieContainerWrapper = kieContainerMap.get(path);
            if (Objects.isNull(kieContainerWrapper) || lastTime != kieContainerWrapper.getLastTime()) {
                // The wrapper is null when the path is new, and releaseKieContainer skips it in
                // that case; otherwise the stale container is disposed before its replacement is
                // compiled.
                releaseKieContainer(kieContainerWrapper);
                KieHelper helper = new KieHelper();
                Resource resource = ResourceFactory.newFileResource(path);
                helper.addResource(resource, ResourceType.DRL);
                kieContainer = helper.getKieContainer();
                kieContainerWrapper =new KieContainerWrapper();
                kieContainerWrapper.setKieContainer(kieContainer);
                kieContainerWrapper.setLastTime(lastTime);
                kieContainerMap.put(path,kieContainerWrapper);
            }
            kieContainer = kieContainerWrapper.getKieContainer();
        }
        return kieContainer;
    }

    private void releaseKieContainer(KieContainerWrapper kieContainerWrapper){
        if(!Objects.isNull(kieContainerWrapper) && !Objects.isNull(kieContainerWrapper.getKieContainer())){
            kieContainerWrapper.getKieContainer().dispose();
        }
    }

    /**
     * Pairs a compiled container with the DRL file's modification time at build, which
     * getKieContainer compares to decide whether the cache entry is stale.
     */
    class KieContainerWrapper implements Serializable {
        private KieContainer kieContainer;
        private long lastTime;

        public KieContainer getKieContainer() {
            return kieContainer;
        }

        public void setKieContainer(KieContainer kieContainer) {
            this.kieContainer = kieContainer;
        }

        public long getLastTime() {
            return lastTime;
        }

        public void setLastTime(long lastTime) {
            this.lastTime = lastTime;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("KieContainerWrapper{");
            sb.append("kieContainer=").append(kieContainer);
            sb.append(", lastTime=").append(lastTime);
            sb.append('}');
            return sb.toString();
        }
    }
}
