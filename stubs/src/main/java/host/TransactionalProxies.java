/*
 * Stand-in host (not part of the plug-in): runs every public method of a component annotated
 * with Active Objects' @Transactional in one database transaction, as the host's Active Objects
 * does for the plug-in's components.
 */
package host;

import com.atlassian.activeobjects.tx.Transactional;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;

public class TransactionalProxies implements BeanPostProcessor {

    private final Database database;

    public TransactionalProxies(Database database) {
        this.database = database;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        // The host wraps a component through its interfaces: one that implements none is left as it is.
        if (AnnotationUtils.findAnnotation(bean.getClass(), Transactional.class) == null || bean.getClass().getInterfaces().length == 0) {
            return bean;
        }
        ProxyFactory factory = new ProxyFactory(bean);
        // Proxies by subclassing the bean, so the proxy still has the bean's class and every
        // public method runs in the transaction. Active Objects instead wraps the bean in a JDK
        // proxy over its interfaces.
        factory.setProxyTargetClass(true);
        factory.addAdvice((MethodInterceptor) invocation -> {
            try {
                return database.inTransaction(connection -> {
                    try {
                        return invocation.proceed();
                    } catch (RuntimeException | Error e) {
                        throw e;
                    } catch (Throwable e) {
                        throw new Checked(e);
                    }
                });
            } catch (Checked e) {
                throw e.getCause();
            }
        });
        return factory.getProxy(bean.getClass().getClassLoader());
    }

    /** Carries a checked exception of the method out of the transaction, which rolls back. */
    private static class Checked extends RuntimeException {
        Checked(Throwable cause) {
            super(cause);
        }
    }
}
