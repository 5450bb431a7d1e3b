package org.briletia.mobile;

/**
 * Static bindings to libmain's patcher.
 */
final class Patcher {

    /** Job states as libmain reports them, in its own numbering. */
    static final int IDLE = 0;
    /**
     * These must equal libmain's numbering. Values from progress() are compared against them, so
     * changing any one misreads job state.
     */
    static final int RUNNING = 1;
    static final int DONE = 2;
    static final int FAILED = 3;

    /** Starts a patch job. */
    static native String start(String signaturePath, String packPath,
            String targetDir, boolean optional);

    /** The job's progress words. */
    static native long[] progress();

    /** The job's last error text. */
    static native String error();

    static {
        // Same libraries as Net. The second load is a no-op.
        System.loadLibrary("SDL3");
        System.loadLibrary("main");
    }
}
