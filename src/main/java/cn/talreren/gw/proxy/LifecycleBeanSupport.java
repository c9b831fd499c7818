/*
 * Base for Spring beans that need their bean name plus init and teardown hooks. The final
 * afterPropertiesSet and destroy methods log to the lo.lifecycle.logger logger. Around the
 * subclass's _init and _destroy, they move a volatile state through INIT, INITING, RUNNING,
 * DESTORYING and DESTORYED.
 */
package cn.talreren.gw.proxy;

import cn.talreren.exception.LOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * 所有需要知道自己在spring中的beanName，并需要初始化和销毁的对象可继承此类
 * 
 */

public abstract class LifecycleBeanSupport implements BeanNameAware, InitializingBean, DisposableBean {
    private final static int STATE_INIT = -1;
    private final static int STATE_INITING = 0;
    private final static int STATE_RUNNING = 1;
    private final static int STATE_DESTORYING = 2;
    private final static int STATE_DESTORYED = 3;

    // 与生命周期相关的logger统一输出到lo.lifecycle.logger
    private final Logger lifecycleLogger = LoggerFactory.getLogger("lo.lifecycle.logger");

    private String beanName;
    /**
     * volatile so that isRunning sees the latest state written from any thread.
     */
    private volatile int state = STATE_INIT;

    public void setBeanName(String name) {
        this.beanName = name;
    }

    protected String getBeanName() {
        return beanName;
    }

    @Override
    public final void afterPropertiesSet() throws Exception {
        state = STATE_INIT;
        lifecycleLogger.info("lo-gw LifecycleBean<{}> initializing...", beanName);
        state = STATE_INITING;
        // If _init throws, state stays INITING, isRunning returns false and the exception
        // propagates to Spring.
        _init();
        lifecycleLogger.info("lo-gw LifecycleBean<{}> initialized", beanName);
        state = STATE_RUNNING;
    }

    abstract protected void _init() throws LOException;

    @Override
    public final void destroy() throws Exception {
        state = STATE_DESTORYING;
        lifecycleLogger.info("lo-gw LifecycleBean<{}> finalizing...", beanName);
        // If _destroy throws, state stays DESTORYING and is never set to DESTORYED.
        _destroy();
        lifecycleLogger.info("lo-gw LifecycleBean<{}> destroyed", beanName);
        state = STATE_DESTORYED;
    }

    abstract protected void _destroy() throws LOException;

    public boolean isRunning() {
        if (state == STATE_RUNNING) {
            return true;
        }
        return false;
    }

    protected int getState() {
        return state;
    }
}
