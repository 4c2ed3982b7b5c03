package com.galvibex;

import com.galvibex.standin.StandInServer;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * android-all carries 22 old org.apache.http classes (conn.ssl.*, conn.scheme.*, params.*) that shadow the app's
 * httpclient inside the sandbox (as the platform's do on a device). This runner lets the JVM class path supply them.
 * Use it on every test class: Robolectric reuses a sandbox whose configuration differs only in doNotAcquirePackage
 * (not part of InstrumentationConfiguration.equals), so mixing runners is order-dependent.
 * <p>It also starts the stand-in server for all outside hosts (StandInServer), once per JVM and before the first
 * sandbox: Robolectric (ConscryptMode ON, the default) puts Conscrypt first among the security providers, after which
 * the JDK's TLS server code (SunJSSE) fails to initialise (Conscrypt's EC AlgorithmParameters reject the sect*
 * curves: ExceptionInInitializerError in sun.security.ssl.NamedGroup, and the client hangs).
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            StandInServer.start();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("com.galvibex.standin.")   // one StandInServer per JVM, shared by all sandboxes
                .build();
    }
}
